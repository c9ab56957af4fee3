// Stands in for the Facebook SDK's ShareDialog (com.facebook.android:facebook-share), which Maven
// Central does not serve as a jar: starts the share screen for a result with the link or the
// pictures, and turns the result Intent that the host forwards (through a CallbackManager) into the
// registered callback's outcome. The screen answers RESULT_OK with the post id (or an error) in the
// extras named here, or RESULT_CANCELED when the user backs out. Content without a link or picture
// fails at once, as the SDK's validation does.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {

    public static final int DEFAULT_REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_PHOTO_COUNT = "photoCount";
    /** Result extras. */
    public static final String EXTRA_POST_ID = "postId";
    public static final String EXTRA_ERROR = "error";

    private final Activity activity;
    private int requestCode = DEFAULT_REQUEST_CODE;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.requestCode = requestCode;
        this.callback = callback;
        callbackManager.registerCallback(requestCode, (resultCode, data) -> onResult(resultCode, data, callback));
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(activity.getPackageName());
        if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getContentUrl() != null) {
            intent.putExtra(EXTRA_LINK, ((ShareLinkContent) content).getContentUrl().toString());
        } else if (content instanceof SharePhotoContent && hasPictures((SharePhotoContent) content)) {
            intent.putExtra(EXTRA_PHOTO_COUNT, ((SharePhotoContent) content).getPhotos().size());
        } else {
            if (callback != null) {
                callback.onError(new FacebookException("nothing to share in " + content));
            }
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static boolean hasPictures(SharePhotoContent content) {
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null) {
                return false;
            }
        }
        return !content.getPhotos().isEmpty();
    }

    private static void onResult(int resultCode, Intent data, FacebookCallback<Sharer.Result> callback) {
        if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
        }
    }
}
