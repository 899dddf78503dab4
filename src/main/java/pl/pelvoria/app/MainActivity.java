/*
 * Hosts the Capacitor web app in an edge-to-edge window and adds three native paths around its
 * WebView. Service links that arrive as VIEW intents are rebuilt on the current server address and
 * loaded. Images shared from other apps are copied to the cache on a background thread and stored
 * in NatywnePlugin. Only then is the report page opened with the batch marker, so the page can
 * collect the files. Downloads started in the WebView go to the system DownloadManager, carrying
 * the WebView's cookies.
 */
package pl.pelvoria.app;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Poprzedni host serwisu — linki z nim też są przyjmowane
     * i przenoszone na aktualny adres.
     */
    private static final String STARY_HOST = "stary-serwis.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which builds the bridge, so the page can
        // call Natywne from its first load.
        registerPlugin(NatywnePlugin.class);
        super.onCreate(savedInstanceState);
        // Krawędź-do-krawędzi: treść sięga pod pasek stanu i pasek nawigacji,
        // więc wcięcia (także klawiatury) nakładamy ręcznie jako padding widoku.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final var korzen = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(korzen, (v, okna) -> {
            final int paski = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();
            // The bottom padding takes the larger of the navigation bar and the keyboard; with a
            // 48 px bar and an 800 px keyboard it is 800, so the keyboard never covers the
            // content.
            final var bary = okna.getInsets(paski);
            final var klawa = okna.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bary.left, bary.top, bary.right,
                Math.max(bary.bottom, klawa.bottom));
            // Bar, cutout and keyboard insets are zeroed in the returned insets, so child views do
            // not apply them a second time on top of this padding.
            return new WindowInsetsCompat.Builder(okna)
                .setInsets(paski, Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build();
        });
        // WebView sam nie zapisuje pobrań — przekazujemy je do systemowego DownloadManagera
        getBridge().getWebView().setDownloadListener(
            (url, userAgent, dyspozycja, typMime, rozmiar) ->
                pobierz(url, userAgent, dyspozycja, typMime));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Without a bridge there is no WebView to load into, so the intent is ignored.
        if (intent == null || getBridge() == null) return;
        final String action = intent.getAction();
        final Uri dane = intent.getData();
        // A link is accepted if its host matches either the current server's host or the old host.
        if (Intent.ACTION_VIEW.equals(action) && dane != null
            && dane.getHost() != null
            && (dane.getHost().equals(Uri.parse(getBridge().getServerUrl()).getHost())
            || dane.getHost().equals(STARY_HOST))) {
            // Link serwisu — ujednolicony do aktualnego adresu
            final String q = dane.getEncodedQuery();
            // Only the path and query are kept, so a link to the old host such as /a/b?x=1 becomes
            // serverUrl + "/a/b?x=1"; a missing path becomes "/" and the fragment is dropped.
            wczytaj(getBridge().getServerUrl()
                + (dane.getEncodedPath() != null ? dane.getEncodedPath() : "/")
                + (q != null ? "?" + q : ""));
        } else if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
            && intent.getType() != null && intent.getType().startsWith("image/")) {
            // Zdjęcia udostępnione z zewnątrz (menu Udostępnij)
            final List<Uri> uriki = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(action)) {
                final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) uriki.add(uri);
            } else {
                final ArrayList<Uri> lista = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (lista != null) uriki.addAll(lista);
            }
            // Kopiowanie plików poza wątkiem interfejsu
            if (!uriki.isEmpty()) {
                // Copying runs off the interface thread; the later page load returns to it through
                // wczytaj.
                new Thread(() -> przyjmijZdjecia(uriki)).start();
            }
        }
    }

    /** Wczytuje adres w WebView na wątku interfejsu. */
    private void wczytaj(final String url) {
        // loadUrl has to run on the WebView's thread, so the call is posted there, which lets
        // background threads use this method.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }

    /**
     * Odbiera zdjęcia przekazane do aplikacji przez menu Udostępnij —
     * kopiuje do 10 z nich do pamięci podręcznej aplikacji, przekazuje
     * je wtyczce Natywne (pobierzUdostepnione) i otwiera stronę zgłoszenia.
     */
    private void przyjmijZdjecia(final List<Uri> uris) {
        final File przyjete = new File(getCacheDir(), "udostepnione");
        final File[] stare = przyjete.listFiles();
        // Files from earlier shares are deleted first, so the folder only ever holds the latest
        // batch.
        if (stare != null) for (final File f : stare) f.delete(); // nie gromadzimy śmieci z poprzednich udostępnień
        przyjete.mkdirs();
        final ContentResolver resolver = getContentResolver();
        final List<JSObject> pliki = new ArrayList<>();
        // The timestamp prefixes every file name in this batch and is passed to the page as the
        // udostepnione value.
        final long taSeria = System.currentTimeMillis();
        int i = 0; // liczba przyjętych zdjęć
        for (final Uri uri : uris) {
            // i counts only successful copies, so up to 10 images are accepted even if some
            // earlier ones fail.
            if (i >= 10) break;
            String typ = resolver.getType(uri);
            if (typ == null || !typ.startsWith("image/")) typ = "image/jpeg";
            final int nr = i + 1;
            String nazwa = "zdjecie-" + nr + ".jpg";
            try (var kursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (kursor != null && kursor.moveToFirst() && kursor.getString(0) != null) nazwa = kursor.getString(0);
            } catch (final Exception ignorowane) {
                // bez nazwy pliku też się obejdzie
            }
            // Characters other than letters, digits, dot, underscore and dash become "_", so "moje
            // zdjęcie.png" turns into "moje_zdj_cie.png". The batch-and-index prefix keeps names
            // unique when two sources report the same name.
            final File cel = new File(przyjete, taSeria + "-" + i + "-" + nazwa.replaceAll("[^A-Za-z0-9._-]", "_"));
            try (var wej = resolver.openInputStream(uri);
                 var wyj = new FileOutputStream(cel)) {
                if (wej == null) continue;
                final byte[] bufor = new byte[65536];
                int n;
                while ((n = wej.read(bufor)) > 0) wyj.write(bufor, 0, n);
                pliki.add(new JSObject()
                    .put("sciezka", Uri.fromFile(cel).toString())
                    .put("nazwa", nazwa)
                    .put("typ", typ)
                    .put("zmieniono", cel.lastModified()));
                // The counter advances only after the copy and its entry are complete.
                i = nr;
            } catch (final Exception e) {
                Log.w("Zabytkuj", "Nie udało się przyjąć udostępnionego zdjęcia " + uri, e);
                // A failed copy has its partial file removed.
                cel.delete();
            }
        }
        // If no image was accepted, the plugin's earlier list is left alone and no page is opened.
        if (pliki.isEmpty()) return;
        // The list is stored before the page loads, so pobierzUdostepnione finds it when the page
        // asks.
        NatywnePlugin.ustawUdostepnione(pliki);
        wczytaj(getBridge().getServerUrl() + "/zglos?udostepnione=" + taSeria);
    }

    /**
     * Pobiera plik do folderu Pobrane przez systemowy DownloadManager.
     */
    private void pobierz(final String url, final String userAgent,
                         final String dyspozycja, final String typMime) {
        // Tylko linki sieciowe
        if (!URLUtil.isNetworkUrl(url)) return;
        // Any failure here, such as a bad address or unavailable storage, ends in the failure
        // toast instead of a crash.
        try {
            final String nazwa = URLUtil.guessFileName(url, dyspozycja, typMime);
            final DownloadManager.Request zadanie = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(typMime)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(nazwa)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nazwa);
            // Menedżer niesie ciasteczka z WebView, żeby pobrać pliki dostępne po zalogowaniu
            final String cookie = CookieManager.getInstance().getCookie(url);
            // Without the WebView's cookies, the separate download request would reach files
            // behind a login as a logged-out client.
            if (cookie != null) zadanie.addRequestHeader("Cookie", cookie);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(zadanie);
            Toast.makeText(this, "Pobieranie: " + nazwa, Toast.LENGTH_SHORT).show();
        } catch (final Exception e) {
            Toast.makeText(this, "Nie udało się pobrać pliku.", Toast.LENGTH_LONG).show();
        }
    }
}
