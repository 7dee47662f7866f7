// Stand-in for Twitter Kit's user token (V: the token text, as the app reads it).
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String V;

    public TwitterAuthToken(String token) {
        V = token;
    }
}
