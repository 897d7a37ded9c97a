/*
 * Starts the Capacitor bridge activity with the install attribution plugin registered so JS can
 * call getToken.
 */
package app.sollania.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which builds the bridge from the plugins
        // registered so far.
        registerPlugin(InstallAttributionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
