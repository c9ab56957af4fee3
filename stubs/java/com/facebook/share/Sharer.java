// Stands in for the Facebook SDK's Sharer (com.facebook.android:facebook-share): the result of a
// share, the id of the post made (null when the app may not read it).
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
