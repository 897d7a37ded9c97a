package app.sollania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches MainActivity as the Android host does, on a device with a WebView package. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Set before the activity is built, since setup() creates the bridge and its WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through creation, start and resume, so the bridge exists on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startBringsUpTheBridgeWithThePluginAndLoadsTheApp() {
        Bridge bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("InstallAttribution"));
        assertEquals("https://localhost", bridge.getAppUrl());
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
