// Stand-in for Twitter Kit's configuration: keeps the app key and secret (logging and debug
// settings have no effect here).
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    public final TwitterAuthConfig authConfig;

    TwitterConfig(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static class Builder {
        private TwitterAuthConfig authConfig;

        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        /**
         * Without twitterAuthConfig this keeps null, whereas Twitter Kit falls back to the key and
         * secret in the app's string resources.
         */
        public TwitterConfig build() {
            return new TwitterConfig(authConfig);
        }
    }
}
