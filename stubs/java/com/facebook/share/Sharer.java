/*
 * Stand-in for com.facebook.share.Sharer of the Facebook Android SDK (not served as a usable jar).
 * Written from its callers in this app: Sharer.Result, the result of a share with its post id.
 */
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
