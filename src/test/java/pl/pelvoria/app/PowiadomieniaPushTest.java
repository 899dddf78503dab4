/*
 * Exercises PowiadomieniaPush by calling onMessageReceived directly with hand-built Firebase data
 * messages and inspecting the notifications it posts. A message with a title produces one
 * notification on channel KANAL, created with high importance. Its tap intent opens MainActivity
 * with ACTION_VIEW, and a relative address is resolved against the site's base. A message without
 * a title posts nothing, and an address not starting with a slash leaves the intent without data.
 */
package pl.pelvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowiadomieniaPushTest {

    private PowiadomieniaPush usluga;
    private NotificationManager menedzer;

    @Before
    public void utworz() {
        // Only onCreate runs; no Firebase connection is made, so messages are delivered by calling
        // the handler directly.
        usluga = Robolectric.buildService(PowiadomieniaPush.class).create().get();
        menedzer = usluga.getSystemService(NotificationManager.class);
    }

    /** Komunikat, jaki dostarczyłaby chmura Firebase: pary pole, wartość. */
    private static RemoteMessage wiadomosc(final String... pola) {
        final RemoteMessage.Builder budowa = new RemoteMessage.Builder("serwis@fcm.googleapis.com");
        // Arguments alternate key and value, so an odd count would fail at pola[i + 1].
        for (int i = 0; i < pola.length; i += 2) budowa.addData(pola[i], pola[i + 1]);
        return budowa.build();
    }

    private Intent wejscie(final Notification powiadomienie) {
        // The shadow returns the Intent the notification's PendingIntent was built from, which is
        // what a tap would send.
        return shadowOf(powiadomienie.contentIntent).getSavedIntent();
    }

    @Test
    public void powiadomienieOtwieraWskazanaStrone() {
        // tak Firebase znajduje usługę aplikacji
        assertNotNull(usluga.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(usluga.getPackageName()), 0));
        usluga.onMessageReceived(wiadomosc("tytul", "Zatwierdzono", "tresc", "Punkt jest na mapie", "adres", "/punkt/5"));
        assertEquals(1, shadowOf(menedzer).size());
        final Notification powiadomienie = shadowOf(menedzer).getAllNotifications().get(0);
        assertEquals(PowiadomieniaPush.KANAL, powiadomienie.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            menedzer.getNotificationChannel(PowiadomieniaPush.KANAL).getImportance());
        assertEquals("Zatwierdzono", String.valueOf(powiadomienie.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Punkt jest na mapie", String.valueOf(powiadomienie.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.ic_powiadomienie, powiadomienie.getSmallIcon().getResId());
        // Checks both the icon id and that it resolves to the ic_powiadomienie drawable entry.
        assertEquals("ic_powiadomienie", usluga.getResources().getResourceEntryName(R.drawable.ic_powiadomienie));
        final Intent wejscie = wejscie(powiadomienie);
        assertEquals(MainActivity.class.getName(), wejscie.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, wejscie.getAction());
        assertEquals(Uri.parse("https://serwis.example/punkt/5"), wejscie.getData());
    }

    @Test
    public void bezTytuluNicAAdresBezUkosnikaBezDanych() {
        // Without tytul the message is dropped entirely, even though it has content and an
        // address.
        usluga.onMessageReceived(wiadomosc("tresc", "bez tytułu", "adres", "/punkt/5"));
        assertEquals(0, shadowOf(menedzer).size());
        // A full URL to another host still yields a notification, but its intent only opens
        // MainActivity, with no address.
        usluga.onMessageReceived(wiadomosc("tytul", "Nowość", "adres", "https://obcy.example/x"));
        final Intent wejscie = wejscie(shadowOf(menedzer).getAllNotifications().get(0));
        assertEquals(MainActivity.class.getName(), wejscie.getComponent().getClassName());
        assertNull(wejscie.getData());
    }
}
