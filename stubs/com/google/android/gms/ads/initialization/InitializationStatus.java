// Stand-in for the Google Mobile Ads SDK interface InitializationStatus; callers read nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
