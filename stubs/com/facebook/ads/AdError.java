// Stand-in for the Audience Network SDK class of this name (not served by any registry):
// the error a failed load reports.
package com.facebook.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
