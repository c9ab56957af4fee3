package com.dc.angry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dc.angry.env.UnityBridge;

/**
 * The game's activity in tests: starts the bridge and forwards its activity results.
 */
public class GameActivity extends Activity {
    public final UnityBridge bridge = new UnityBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
