// Stand-in for Google Mobile Ads' AdRequest: an empty request, built by its Builder.
package com.google.android.gms.ads;

/**
 * What an ad load asks for. It carries nothing here.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
