// Stands in for the Facebook SDK's FacebookException (com.facebook.android:facebook-core): a failure
// reported by the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
