package android.app.wallpaper;

// Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class; android-all 35 lacks it.
public final class WallpaperDescription {}
