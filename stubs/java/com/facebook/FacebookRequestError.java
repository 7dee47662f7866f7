// Stand-in for a failed Graph request's error.
package com.facebook;

public class FacebookRequestError {
    private final String message;

    public FacebookRequestError(String message) {
        this.message = message;
    }

    public FacebookException getException() {
        return new FacebookException(message);
    }

    public String getErrorMessage() {
        return message;
    }
}
