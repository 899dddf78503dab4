package pl.pelvoria.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.CapConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Odbiera komunikaty FCM (pola danych tytul, tresc, adres) i pokazuje je
 * jako powiadomienia systemowe. Stuknięcie otwiera wskazaną stronę.
 */
public class PowiadomieniaPush extends FirebaseMessagingService {

    /**
     * Android keeps the user's channel settings under this id. A new id creates a separate
     * channel.
     */
    static final String KANAL = "zabytkuj";

    @Override
    public void onMessageReceived(final RemoteMessage wiadomosc) {
        final var dane = wiadomosc.getData();
        final String tytul = dane.get("tytul");
        // Messages without tytul are dropped without showing anything.
        if (tytul == null) return;
        final String tresc = dane.get("tresc");
        final String adres = dane.get("adres"); // ścieżka do otwarcia

        final var menedzer = ContextCompat.getSystemService(this, NotificationManager.class);
        // Channels exist only from API 26 onward. The channel is created once, and later runs
        // leave the existing one unchanged.
        if (menedzer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && menedzer.getNotificationChannel(KANAL) == null) {
            final var kanal = new NotificationChannel(KANAL, "Zabytkuj", NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription("Zatwierdzone zgłoszenia i punkty");
            menedzer.createNotificationChannel(kanal);
        }

        // Stuknięcie w powiadomienie — wchodzimy do aplikacji na właściwej podstronie
        final var wejscie = new Intent(this, MainActivity.class);
        // Only paths starting with "/" are added to the server URL, for example "/punkt/5" becomes
        // serverUrl + "/punkt/5". Any other value opens the app with no address.
        if (adres != null && adres.startsWith("/")) {
            wejscie.setAction(Intent.ACTION_VIEW);
            wejscie.setData(Uri.parse(
                CapConfig.loadDefault(this).getServerUrl() + adres));
        }
        // SINGLE_TOP — działająca już aktywność dostaje intent w onNewIntent
        wejscie.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // id powiadomienia z bieżącego czasu, by kolejne się nie nadpisywały
        final int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // The id is also the request code, so every notification keeps its own intent. The value
        // is in the range 0 to Integer.MAX_VALUE − 1. FLAG_IMMUTABLE is required from API 31
        // onward.
        final var pendingWejscie = PendingIntent.getActivity(this, id, wejscie,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Jednokolorowa ikona powiadomienia, zabarwiona kolorem akcentu
        final var powiadomienie = new NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_powiadomienie)
            .setColor(ContextCompat.getColor(this, R.color.akcent))
            .setContentTitle(tytul)
            .setContentText(tresc)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(tresc))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true) // znika po stuknięciu
            .setContentIntent(pendingWejscie);
        try {
            // From API 33 onward, posting without the notification permission throws
            // SecurityException.
            NotificationManagerCompat.from(this).notify(id, powiadomienie.build());
        } catch (final SecurityException brakZgody) {
            // bez zgody użytkownika na powiadomienia nic nie pokazujemy
        }
    }
}
