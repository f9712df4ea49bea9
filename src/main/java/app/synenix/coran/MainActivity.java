/*
 * Registers the Maj update plugin with the Capacitor bridge before the bridge activity
 * initializes.
 */
package app.synenix.coran;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MajPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
