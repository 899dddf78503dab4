/*
 * Exercises MainActivity under Robolectric: its Capacitor bridge and WebView, the addresses it
 * loads, images shared to it, window insets and WebView downloads. Before each test a fresh
 * activity is set up. Helpers then feed it intents through the controller, call the Natywne plugin
 * the way the page would, and read results from the shadow WebView, the cache directory,
 * DownloadManager and toasts. Work that the activity posts back to the main thread only shows up
 * after the main looper is idled, so every helper does that before returning.
 */
package pl.pelvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base address the activity is expected to load at start; every expected URL in these tests is
     * built on it.
     */
    static final String SERWER = "https://serwis.example";

    private ActivityController<MainActivity> kontroler;
    private MainActivity aktywnosc;

    @Before
    public void uruchom() {
        // Robolectric nie ma WebView z Play: urządzenie dostaje jego pakiet, jak telefon
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible. The bridge and
        // WebView therefore exist before any test touches them, and the fake WebView package has
        // to be set first.
        kontroler = Robolectric.buildActivity(MainActivity.class).setup();
        aktywnosc = kontroler.get();
    }

    private WebView webView() {
        return aktywnosc.getBridge().getWebView();
    }

    private String ostatniAdres() {
        // Navigation is observed only through the last URL passed to the WebView's load calls, so
        // an intent that loads nothing leaves the previous value in place.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private void otworz(final String adres) {
        // The intent reaches the already running activity as a new intent rather than starting
        // another one. Idling the main looper then runs anything it posted.
        kontroler.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(adres)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Zdjęcie pod adresem content:, którego strumień da się (albo nie) otworzyć. */
    private Uri zdjecie(final String nazwa, final boolean czytelne) {
        final Uri uri = Uri.parse("content://galeria/" + nazwa);
        // An unreadable image is one with no registered stream, so opening it fails. A readable
        // one yields the bytes of its name.
        if (czytelne) {
            shadowOf(aktywnosc.getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(nazwa.getBytes()));
        }
        return uri;
    }

    /** Udostępnia zdjęcia jak menu Udostępnij i czeka na wątek kopiujący. */
    private void udostepnij(final Uri... uriki) throws InterruptedException {
        // One image goes as ACTION_SEND with a single EXTRA_STREAM. Several go as
        // ACTION_SEND_MULTIPLE with an ArrayList, the two shapes the share menu produces.
        final Intent intent = new Intent(uriki.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
            .setType("image/jpeg");
        if (uriki.length == 1) intent.putExtra(Intent.EXTRA_STREAM, uriki[0]);
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uriki)));
        // Threads alive before the intent are remembered. Any thread that appears afterwards is
        // taken to be the copier and joined for up to 5 s each, and the main looper is idled last
        // so results posted back from it are applied.
        final Set<Thread> przed = Thread.getAllStackTraces().keySet();
        kontroler.newIntent(intent);
        for (final Thread watek : Thread.getAllStackTraces().keySet()) {
            if (!przed.contains(watek)) watek.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] przyjete() {
        final String[] pliki = new File(aktywnosc.getCacheDir(), "udostepnione").list();
        // File.list gives no fixed order; sorting makes index 0 the lowest-numbered file.
        Arrays.sort(pliki);
        return pliki;
    }

    /** Woła metodę wtyczki Natywne jak strona: JSON do androidBridge, odpowiedź z fromNative. */
    private JSObject wywolaj(final String metoda) throws Exception {
        // nanoTime makes the callback id unique, so replies to earlier calls, still visible as the
        // last evaluated JavaScript, are not mistaken for this one.
        final String id = metoda + System.nanoTime();
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(new JSObject()
            .put("callbackId", id).put("pluginId", "Natywne").put("methodName", metoda)
            .put("options", new JSObject()).toString());
        // metoda biegnie na wątku wtyczek, odpowiedź wraca przez główny wątek
        String js = "";
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time because the
        // reply is evaluated from there.
        for (int n = 0; n < 500 && !js.contains(id); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript());
        }
        assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains(id));
        // Strips "window.Capacitor.fromNative(" and the final ")" and keeps the "data" object. For
        // example, a reply carrying "data":{"dostepne":true} returns {"dostepne":true}.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSObject("data");
    }

    @Test
    public void startWczytujeSerwisZWtyczkaNatywne() {
        assertNotNull(aktywnosc.getBridge().getPlugin("Natywne"));
        assertEquals(SERWER, ostatniAdres());
    }

    @Test
    public void czyPushOdpowiadaDostepne() throws Exception {
        assertTrue(wywolaj("czyPush").getBoolean("dostepne"));
    }

    @Test
    public void linkiSerwisuWczytujaAktualnyAdres() {
        // The manifest must route BROWSABLE VIEW links for the old host to the app.
        assertNotNull(aktywnosc.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://stary-serwis.example/punkt/5")).addCategory(Intent.CATEGORY_BROWSABLE), 0));
        // Only the host is swapped; path and query survive, so /punkt/5?x=1 on the old host
        // becomes SERWER + "/punkt/5?x=1".
        otworz("https://stary-serwis.example/punkt/5?x=1");
        assertEquals(SERWER + "/punkt/5?x=1", ostatniAdres());
        otworz(SERWER + "/zglos");
        assertEquals(SERWER + "/zglos", ostatniAdres());
        // link do obcego hosta niczego nie wczytuje
        otworz("https://obcy.example/punkt/7");
        assertEquals(SERWER + "/zglos", ostatniAdres());
    }

    @Test
    public void udostepnioneZdjeciaTrafiajaDoStronyRaz() throws Exception {
        assertNotNull(aktywnosc.getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"), 0));
        // The second share replaces the first. Its marker is read from the /zglos?udostepnione=
        // address the page is sent to, and file names are expected as
        // marker-index-zdjecie-number.jpg whatever the source name was.
        udostepnij(zdjecie("a.jpg", true), zdjecie("b.png", true), zdjecie("c.jpg", true));
        udostepnij(zdjecie("d.jpg", true));
        final String znacznik = ostatniAdres().substring((SERWER + "/zglos?udostepnione=").length());
        // pliki poprzedniego udostępnienia są usunięte
        assertEquals(znacznik + "-0-zdjecie-1.jpg", String.join(",", przyjete()));

        // Each entry carries a file: URI into the cache directory, a display name, a MIME type and
        // a positive modification time.
        final JSONArray pliki = wywolaj("pobierzUdostepnione").getJSONArray("pliki");
        assertEquals(1, pliki.length());
        final JSONObject plik = pliki.getJSONObject(0);
        assertEquals(Uri.fromFile(new File(aktywnosc.getCacheDir(), "udostepnione/" + przyjete()[0])).toString(),
            plik.getString("sciezka"));
        assertEquals("zdjecie-1.jpg", plik.getString("nazwa"));
        assertEquals("image/jpeg", plik.getString("typ"));
        assertTrue(plik.getLong("zmieniono") > 0);
        // drugie wywołanie nie oddaje ich ponownie
        assertEquals(0, wywolaj("pobierzUdostepnione").getJSONArray("pliki").length());
    }

    @Test
    public void udostepnianieBierzeDziesiecCzytelnychZdjec() throws Exception {
        // Thirteen images: the first unreadable, twelve readable. Only ten files are expected, so
        // there is a cap on count, and the unreadable one is skipped before numbering.
        final Uri[] uriki = new Uri[13];
        uriki[0] = zdjecie("zepsute", false);
        for (int i = 1; i < uriki.length; i++) uriki[i] = zdjecie("z" + i, true);
        udostepnij(uriki);
        final String[] pliki = przyjete();
        assertEquals(10, pliki.length);
        // zepsute zdjęcie nie zajmuje miejsca: numeracja zaczyna się od 0
        assertTrue(pliki[0], pliki[0].endsWith("-0-zdjecie-1.jpg"));
        assertEquals(10, wywolaj("pobierzUdostepnione").getJSONArray("pliki").length());
    }

    @Test
    public void nieczytelneZdjeciaNieOtwierajaStrony() throws Exception {
        // When nothing can be copied, the page stays at its start address and the directory is
        // left empty.
        udostepnij(zdjecie("zepsute1", false), zdjecie("zepsute2", false));
        assertEquals(SERWER, ostatniAdres());
        assertEquals(0, przyjete().length);
    }

    private static WindowInsetsCompat wciecia(final int klawiatura) {
        // System bars take 10 on the left, 24 on top and 48 at the bottom; the keyboard takes only
        // the bottom, with the given height.
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, klawiatura))
            .build();
    }

    @Test
    public void wcieciaSaPaddingiemTresci() {
        final View tresc = aktywnosc.findViewById(android.R.id.content);
        final WindowInsetsCompat wynik = ViewCompat.dispatchApplyWindowInsets(tresc, wciecia(300));
        // With a 300 keyboard the bottom padding is 300 rather than the bar's 48, while left and
        // top come from the system bars.
        assertEquals("10,24,0,300", tresc.getPaddingLeft() + "," + tresc.getPaddingTop() + ","
            + tresc.getPaddingRight() + "," + tresc.getPaddingBottom());
        // The insets come back consumed, so views below the content do not apply them a second
        // time.
        assertEquals(Insets.NONE, wynik.getInsets(WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime()));
        // bez klawiatury dół to pasek nawigacji
        ViewCompat.dispatchApplyWindowInsets(tresc, wciecia(0));
        assertEquals(48, tresc.getPaddingBottom());
    }

    @Test
    public void pobranieIdzieDoDownloadManageraZCiasteczkiem() {
        final String adres = SERWER + "/plik.pdf";
        // This cookie is expected to be copied onto the download request as a Cookie header.
        CookieManager.getInstance().setCookie(adres, "sesja=abc");
        final DownloadListener sluchacz = shadowOf(webView()).getDownloadListener();
        // The file name in Content-Disposition becomes the request title and the toast text. The
        // user agent is forwarded as a header.
        sluchacz.onDownloadStart(adres, "Przegladarka/1.0", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        final ShadowDownloadManager menedzer = shadowOf(aktywnosc.getSystemService(DownloadManager.class));
        assertEquals(1, menedzer.getRequestCount());
        final ShadowDownloadManager.ShadowRequest zadanie = shadowOf(menedzer.getRequest(0));
        assertEquals(Uri.parse(adres), zadanie.getUri());
        assertEquals("a.pdf", zadanie.getTitle().toString());
        assertEquals("application/pdf", zadanie.getMimeType().toString());
        assertTrue(zadanie.getRequestHeaders().contains(Pair.create("User-Agent", "Przegladarka/1.0")));
        assertTrue(zadanie.getRequestHeaders().contains(Pair.create("Cookie", "sesja=abc")));
        assertEquals("Pobieranie: a.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pobranieNieSieciowegoAdresuNicNieRobi() {
        // A blob: address is not fetched over the network, so neither a DownloadManager request
        // nor a toast is expected; getTextOfLatestToast returns null when none was shown.
        shadowOf(webView()).getDownloadListener()
            .onDownloadStart("blob:" + SERWER + "/1", "Przegladarka/1.0", null, "application/pdf", 10);
        assertEquals(0, shadowOf(aktywnosc.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
