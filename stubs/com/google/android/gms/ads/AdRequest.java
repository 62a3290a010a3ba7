// Stand-in for the ad SDK's AdRequest: a request for one ad, made with AdRequest.Builder. It
// carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
