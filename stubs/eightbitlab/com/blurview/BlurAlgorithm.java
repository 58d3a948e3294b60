// Stand-in for the BlurView library's blur-algorithm type, taken by BlurView.setupWith (WallpaperDetails).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
