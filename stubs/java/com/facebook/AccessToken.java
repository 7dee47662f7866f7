// Stand-in for Facebook's access token: the signed-in user's token and profile, set by a login.
package com.facebook;

public class AccessToken {
    /**
     * The current token lives only in this static field, so it is gone when the process ends,
     * unlike the Facebook SDK, which caches the current token across app launches.
     */
    private static AccessToken current;

    private final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }
}
