package pl.pelvoria.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Wtyczka Capacitor „Natywne” — most między stroną a natywną częścią aplikacji.
 *
 * pobierzUdostepnione: oddaje (jednorazowo) zdjęcia udostępnione aplikacji,
 * które MainActivity zapisała przed wczytaniem strony z ?udostepnione=<znacznik>.
 * czyPush: mówi, czy powiadomienia push są dostępne.
 */
@CapacitorPlugin(name = "Natywne")
public class NatywnePlugin extends Plugin {

    /** Udostępnione w ostatnim przekazaniu: { sciezka, nazwa, typ, zmieniono } */
    private static final List<JSObject> udostepnione = new ArrayList<>();

    /**
     * The list is replaced, not extended. It is synchronized because it is written from the
     * copying thread and read from the plugin call thread.
     */
    static synchronized void ustawUdostepnione(final List<JSObject> pliki) {
        udostepnione.clear();
        udostepnione.addAll(pliki);
    }

    /**
     * The list is copied and then cleared, so a second call returns an empty list.
     */
    private static synchronized List<JSObject> zabierzUdostepnione() {
        final List<JSObject> wynik = new ArrayList<>(udostepnione);
        udostepnione.clear();
        return wynik;
    }

    @PluginMethod
    public void pobierzUdostepnione(final PluginCall wywolanie) {
        final var pliki = new JSArray();
        for (final JSObject plik : zabierzUdostepnione()) {
            pliki.put(plik);
        }
        // The call always resolves. When there is nothing to hand over, pliki is an empty array.
        wywolanie.resolve(new JSObject().put("pliki", pliki));
    }

    /** Push jest dostępny, gdy w zasobach jest google_app_id (konfiguracja Firebase). */
    @PluginMethod
    public void czyPush(final PluginCall wywolanie) {
        // getIdentifier returns 0 when the resource does not exist.
        final int id = getContext().getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        wywolanie.resolve(new JSObject().put("dostepne", id != 0));
    }
}
