// Stand-in for the Google Mobile Ads SDK class AdRequest (used by ActivitySearch and WallpaperDetails); carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
