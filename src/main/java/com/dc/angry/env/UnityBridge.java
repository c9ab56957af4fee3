/*
 * Gives the platform bridge a fixed engine platform object and hands it to the base class during
 * init.
 */
package com.dc.angry.env;

import android.app.Activity;

import com.dc.angry.api.abs.AbsEnginePlatform;
import com.dc.angry.api.abs.AbsPlatformBridge;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;

public class UnityBridge extends AbsPlatformBridge {

    /**
     * Created with the bridge, before init, so init always passes the same instance.
     */
    private IEnginePlatform enginePlatform = new UnityPlatform();

    @Override
    public void init(Activity activity) {
        super.init(activity);
        setEnginePlatform(this.enginePlatform);
    }

    Object consume() {
        // The cast holds because enginePlatform is only ever assigned a UnityPlatform here.
        return ((UnityPlatform) this.enginePlatform).provide();
    }

    private class UnityPlatform extends AbsEnginePlatform {

    }
}
