// Stands in for android.support.multidex.MultiDex (com.android.support:multidex, not served on
// Maven Central). On the JVM there is no dex, so installing secondary dex files does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
