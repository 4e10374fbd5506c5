// Stand-in for the Facebook Audience Network class com.facebook.ads.AdError, written for this
// project (not the vendor's code). Holds an error message.
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
