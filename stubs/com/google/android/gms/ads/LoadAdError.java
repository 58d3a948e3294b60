// Stand-in for the Google Mobile Ads SDK class LoadAdError. The stand-in's loads always succeed,
// so none is ever delivered.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
