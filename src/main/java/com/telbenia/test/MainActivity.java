/*
 * The app's start: prepares the web bundle for this cold start, then registers the four plugins
 * and lets the Bridge serve the page.
 */
package com.telbenia.test;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // prepareBoot must run before the Bridge exists, since the Bridge reads the start path.
        WebUpdatePlugin.prepareBoot(this);
        registerPlugin(WebUpdatePlugin.class);
        registerPlugin(HapticsPlugin.class);
        registerPlugin(FrameRatePlugin.class);
        registerPlugin(PowerThermalPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
