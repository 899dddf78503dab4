package pl.pelvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        kontroler = Robolectric.buildActivity(MainActivity.class).setup();
        aktywnosc = kontroler.get();
    }

    private String ostatniAdres() {
        return shadowOf(aktywnosc.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startWczytujeSerwisZWtyczkaNatywne() {
        assertNotNull(aktywnosc.getBridge().getPlugin("Natywne"));
        assertEquals(SERWER, ostatniAdres());
    }
}
