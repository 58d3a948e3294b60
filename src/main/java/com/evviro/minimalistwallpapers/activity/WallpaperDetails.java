/*
 * Shows one wallpaper full screen and lets the user set it, save it, share it, mark it as a
 * favourite, recolour it and read its details. onCreate reads the wallpaper's fields from the
 * launching Intent, downloads image_url through OkHttp with a body that reports progress, and
 * turns load_image true once the image arrives; the edit, info, download, set and favourite
 * buttons answer with a toast until then. The hue, brightness and saturation sliders feed
 * applyColorFilter, which rebuilds colorFilterMatrix. Once the user confirms with the update
 * button, edited is true and every save or set path redraws the shown bitmap through that matrix.
 * When sharedPref.getSubs() is true and the f extra is "yes", gated actions go through a premium
 * dialog and a rewarded ad, with dialog_value naming the action to resume.
 */
package com.evviro.minimalistwallpapers.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.evviro.minimalistwallpapers.Config;
import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.helper.DatabaseHelper;
import com.evviro.minimalistwallpapers.helper.SharedPref;
import com.evviro.minimalistwallpapers.helper.ZoomableImageView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class WallpaperDetails extends AppCompatActivity {
    /**
     * Filled from the extras c, c_name, comparedvalue and testingFull in onCreate. collection_name
     * is also stored with a favourite and shown as the top title.
     */
    String sku_id,collection_name, testingFull, productIdsString;
    /**
     * Picks the layout. "desktop" hides the mobile-only buttons in onCreate, and slideDown shows
     * btn_set again only for "mobile". It is compared with equals, so the extra has to be present.
     */
    String which_one;
    String image_upload;
    String image_id;
    String thumb_url;
    String image_url;
    /**
     * Read from the same "f" extra as the f field below, and the gating checks read f.
     */
    String is_featured;
    String wallpaper_name_str;
    String author_name_str;
    String datenew;
    /**
     * Built only by setWith when edited is false, from the current slider fields, and used there
     * to draw the copy handed to another app.
     */
    ColorMatrix colorFilterMatrix2;
    MaterialTextView wallpaper_name;
    private MaterialToolbar materialToolbar;
    /**
     * Set to true by the update button in the edit panel, and nothing in this class sets it back.
     * From then on downloads, wallpaper setting and palette extraction draw the shown bitmap
     * through colorFilterMatrix instead of using the raw pixels.
     */
    boolean edited = false;
    SharedPref sharedPref;
    RelativeLayout relativeLayout;
    /**
     * Becomes true when the progress listener reaches 100 or onResponse has set the decoded
     * bitmap. Gated buttons show the when_available toast while it is false.
     */
    boolean load_image = false;
    ZoomableImageView zoomableImageView;
    /**
     * True while this wallpaper is not a favourite. onCreate sets it by looking up image_url in
     * the favourites table, and each favourite tap flips it.
     */
    boolean showingFirst = true;
    String type, resolution, size, mime, downloads, f, tags, category_id,views;
    Snackbar snackbar;
    String check;
    /**
     * Makes image taps alternate between fullScreenMode(false) and fullScreenMode(true). It starts
     * true, so the first plain tap hides the controls.
     */
    boolean flag = true;
    BlurView blurView;
    BlurView blurView2;
    BlurView blurView3;
    /**
     * True while the edit panel (blurview2) or the info panel (blurview3) was opened by a button.
     * A tap on the image, or leaving overlay mode, closes the panel and clears the flag.
     */
    boolean isOpen = false;
    private final String TAG = "MainActivity";
    private InterstitialAd mInterstitialAd;
    /**
     * The info, download and set buttons check this before showing the premium dialog, so a reward
     * earned earlier lets the next gated tap go through.
     */
    boolean checkRewardAds = false;
    private RewardedAd mRewardedAd;
    /**
     * showPremiumGoDialog and showRewardAd compare this against five literals. The buttons in
     * onCreate assign "bottom_sheet", "download" or "setwallpaper" before opening the dialog.
     */
    String dialog_value;
    /**
     * Shared by showPremiumGoDialog, which builds a new Dialog into it on each call, and
     * showRewardAd, which dismisses it after a reward. onCreate assigns an empty Dialog first, so
     * the field is not null before the first premium prompt.
     */
    Dialog dialog;
    MaterialTextView bitmap_update;
    ShapeableImageView resetButton;
    Slider hueSlider;
    Slider brightnessSlider;
    Slider saturationSlider;
    /**
     * Starting slider values. With hue 0, brightness 0 and saturation 1, each part of the colour
     * matrix is the identity, so colours are unchanged.
     */
    float defaultHue = 0;
    float defaultBrightness = 0;
    float defaultSaturation = 1;
    CircularProgressIndicator circularProgressIndicator;
    MaterialTextView percentage;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Preference file and key holding the interstitial counter as a string.
     * showInterstitialAdNetwork reads it, increments it and clears it.
     */
    public static final String SHARED_PREFS = "sharedPrefsDetail";
    public static final String TEXT = "text";
    private static final String TAGS = "DownloadManager";

    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    /**
     * Current slider values read by applyColorFilter and setWith. hue is in slider degrees,
     * brightness is added to each colour channel, and saturation goes to
     * ColorMatrix.setSaturation.
     */
    private float hue = 0;
    private float brightness = 0;
    private float saturation = 1;
    /**
     * Rebuilt on every applyColorFilter call and read whenever edited is true. It is null until
     * applyColorFilter first runs, and the update button runs it right after setting edited.
     */
    ColorMatrix colorFilterMatrix;

    /**
     * Clamps p_val into the range from -p_limit to p_limit. For example, cleanValue(190, 180)
     * gives 180, cleanValue(-200, 180) gives -180, and cleanValue(45, 180) gives 45.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }


    /**
     * Hands a bitmap to SaveBitmapTask, which writes it under Pictures. Both branches cast the
     * image view's drawable to BitmapDrawable, so a bitmap must already be showing; every caller
     * checks load_image first.
     */
    private void downloadImage() {
        if (!edited) {
            // Get the Bitmap of the image
            Bitmap bitmap = ((BitmapDrawable) zoomableImageView.getDrawable()).getBitmap();
            // Copy the Bitmap to software mode
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Create a Canvas to draw on the Bitmap
            Canvas canvas = new Canvas(bitmap);
            // Create a Paint to draw with
            Paint paint = new Paint();

            // If colors are not applied, draw the Bitmap as is
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // The task opens its own progress dialog in onPreExecute and writes the file off the
            // main thread.
            new SaveBitmapTask(WallpaperDetails.this, bitmap).execute();
        } else {
            // Get the Bitmap of the image
            Bitmap bitmap = ((BitmapDrawable) zoomableImageView.getDrawable()).getBitmap();
            // Create a new Bitmap with the same dimensions and configuration as the original
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            // Create a Canvas to draw on the new Bitmap
            Canvas canvas = new Canvas(newBitmap);
            // Create a Paint to draw with
            Paint paint = new Paint();
            // Apply the color filter to the Paint

            paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));

            // Draw the modified Bitmap
            canvas.drawBitmap(bitmap, 0, 0, paint);
            new SaveBitmapTask(WallpaperDetails.this, newBitmap).execute();
        }
    }

    /**
     * Sets alpha to 0 before animating to 1 over 300 ms. A view left at alpha 0 and GONE by
     * fadeOut therefore fades back in instead of appearing at once.
     */
    private void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Fades to alpha 0 over 300 ms and sets GONE only in the end action, so the view keeps its
     * layout space until the fade finishes.
     */
    private void fadeOut(View view) {
        view.animate().alpha(0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /**
     * Inserts the bitmap into the MediaStore images collection with image_id as its title and
     * parses the returned path string into a Uri. setWith hands that Uri to other apps.
     */
    private Uri getImageUri(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, image_id, null);
        return Uri.parse(path);
    }

    /**
     * Hides the status and navigation bars in immersive mode while keeping the layout drawn behind
     * them, so showing or hiding the bars does not shift the content.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );
    }

    /**
     * Runs when the controls return. It animates tikdiview's top margin from 0 to 90 dp and the
     * card's top corners from 0 to corner_radius, both over 300 ms at the same time, and keeps the
     * bottom corners square. imagenonfit plays the reverse.
     */
    private void imagefit() {
        int top = 0;
        // 90 dp in pixels for this screen. For example, at density 3.0 it gives 270 px, so the
        // margin animates from 0 to 270.
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

        RelativeLayout tikdiview = findViewById(R.id.tikdiview);

        ValueAnimator marginAnimator = ValueAnimator.ofInt(top, bottom);
        marginAnimator.setDuration(300);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int marginValue = (int) animator.getAnimatedValue();
                // The cast requires tikdiview to be a direct child of a CoordinatorLayout. Setting
                // the params again on each frame triggers the relayout that moves the image.
                CoordinatorLayout.LayoutParams updatedLayoutParams = (CoordinatorLayout.LayoutParams) tikdiview.getLayoutParams();
                updatedLayoutParams.setMargins(0, marginValue, 0, 0);
                tikdiview.setLayoutParams(updatedLayoutParams);
            }
        });
        marginAnimator.start();

        MaterialCardView cardView = findViewById(R.id.mtd_imgview);

        float topCornerDefault = getResources().getDimensionPixelSize(R.dimen.corner_radius);
        float bottomCornerDefault = 0.0f;

        // The starting shape is set once before the animation. Each frame below starts from the
        // card's current model and replaces only the four corners.
        ShapeAppearanceModel defaultShapeAppearance = cardView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, topCornerDefault).setTopRightCorner(CornerFamily.ROUNDED, topCornerDefault).setBottomLeftCorner(CornerFamily.ROUNDED, bottomCornerDefault).setBottomRightCorner(CornerFamily.ROUNDED, bottomCornerDefault).build();

        cardView.setBackground(new MaterialShapeDrawable(defaultShapeAppearance));

        ValueAnimator animator = ValueAnimator.ofFloat(bottomCornerDefault, topCornerDefault);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float topCornerValue = (float) animation.getAnimatedValue();
                // Each frame builds a new MaterialShapeDrawable and sets it as the card
                // background, replacing whatever background the card had before.
                ShapeAppearanceModel shapeAppearanceModel = cardView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, topCornerValue).setTopRightCorner(CornerFamily.ROUNDED, topCornerValue).setBottomLeftCorner(CornerFamily.ROUNDED, bottomCornerDefault).setBottomRightCorner(CornerFamily.ROUNDED, bottomCornerDefault).build();
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
                cardView.setBackground(shapeDrawable);
            }
        });
        animator.start();
    }

    /**
     * The reverse of imagefit, for hiding the controls. The margin animates from 90 dp back to 0
     * and the top corners from corner_radius to 0 over 300 ms, so the image ends up edge to edge
     * with square corners.
     */
    private void imagenonfit() {
        int top = 0;
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

        RelativeLayout tikdiview = findViewById(R.id.tikdiview);

        ValueAnimator marginAnimator = ValueAnimator.ofInt(bottom, top);
        marginAnimator.setDuration(300);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int marginValue = (int) animator.getAnimatedValue();
                CoordinatorLayout.LayoutParams updatedLayoutParams = (CoordinatorLayout.LayoutParams) tikdiview.getLayoutParams();
                updatedLayoutParams.setMargins(0, marginValue, 0, 0);
                tikdiview.setLayoutParams(updatedLayoutParams);
            }
        });
        marginAnimator.start();

        MaterialCardView cardView = findViewById(R.id.mtd_imgview);

        float topCornerDefault = 0.0f;
        float bottomCornerDefault = 0.0f;

        float topCornerTargetValue = getResources().getDimensionPixelSize(R.dimen.corner_radius);

        ShapeAppearanceModel defaultShapeAppearance = cardView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, topCornerDefault).setTopRightCorner(CornerFamily.ROUNDED, topCornerDefault).setBottomLeftCorner(CornerFamily.ROUNDED, bottomCornerDefault).setBottomRightCorner(CornerFamily.ROUNDED, bottomCornerDefault).build();

        cardView.setBackground(new MaterialShapeDrawable(defaultShapeAppearance));

        ValueAnimator animator = ValueAnimator.ofFloat(topCornerTargetValue, topCornerDefault);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float topCornerValue = (float) animation.getAnimatedValue();
                ShapeAppearanceModel shapeAppearanceModel = cardView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, topCornerValue).setTopRightCorner(CornerFamily.ROUNDED, topCornerValue).setBottomLeftCorner(CornerFamily.ROUNDED, bottomCornerDefault).setBottomRightCorner(CornerFamily.ROUNDED, bottomCornerDefault).build();
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
                cardView.setBackground(shapeDrawable);
            }
        });
        animator.start();
    }

    /**
     * Loads one interstitial into mInterstitialAd. When a shown ad is dismissed, it loads the
     * next, so an ad is usually ready for the next count of six. On a load failure the field stays
     * null, and only a later onCreate tries again.
     */
    private void loadInterstitialAdNetwork() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(WallpaperDetails.this, getResources().getString(R.string.admob_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Reloading on dismissal keeps mInterstitialAd filled for
                        // showInterstitialAdNetwork, which does nothing while the field is null.
                        loadInterstitialAdNetwork();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.

                        Log.d("Interstitial", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        // Set the ad reference to null so you don't show the ad a second time.

                        mInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }
                });

                Log.i("Interstitial", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i("Interstitial", loadAdError.getMessage());
                // With the field null, showInterstitialAdNetwork skips both showing and counting.
                mInterstitialAd = null;

                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }

    /**
     * Fills mRewardedAd when a rewarded ad loads and clears it on failure. showRewardAd calls this
     * again when it finds no ad, and its dismiss callback also sets the field to null, so each ad
     * is shown at most once.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getResources().getString(R.string.admob_reward_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d(TAG, loadAdError.getMessage());
                mRewardedAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                Log.d(TAG, "Ad was loaded.");
            }
        });
    }

    /**
     * Sets the wallpaper for "Home Screen", "Lock Screen" or "Both"; any other text sets nothing.
     * With edits it uses the shown bitmap filtered through colorFilterMatrix. Without edits it
     * fetches image_url again through Glide and uses the raw result. On the edited path, the home
     * and lock choices are skipped below API 24, because the flagged setBitmap needs it.
     */
    private void setWallpaper(String screenType) {
        if (edited) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            Bitmap bitmap = ((BitmapDrawable) zoomableImageView.getDrawable()).getBitmap();
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            try {
                if (screenType.equals("Home Screen")) {
                    // Set the wallpaper for the Home Screen
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(newBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    }
                } else if (screenType.equals("Lock Screen")) {
                    // Set the wallpaper for the Lock Screen
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(newBitmap, null, true, WallpaperManager.FLAG_LOCK);
                    }
                } else if (screenType.equals("Both")) {
                    // Set the wallpaper for both Home and Lock Screens
                    wallpaperManager.setBitmap(newBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // A delay of 0 on a Handler bound to the current thread's looper runs the Glide
            // request on a later pass of that looper, not inline.
            new Handler().postDelayed(() -> {
                Glide.with(WallpaperDetails.this)
                        .load(image_url.replace(" ", "%20"))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
                            }

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // Glide is expected to deliver a BitmapDrawable for a plain image
                                // URL, and its bitmap is set as is, with no filter.
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                try {
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperDetails.this);
                                    if (screenType.equals("Home Screen")) {
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                    } else if (screenType.equals("Lock Screen")) {
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                    } else if (screenType.equals("Both")) {
                                        wallpaperManager.setBitmap(bitmap);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }, 0);
        }
    }

    /**
     * Shows a dialog with four choices. The first three dismiss it and start SetImage with
     * "HomeScreen", "LockScreen" or "Both", which downloads image_url again in the background. The
     * fourth goes to setWith. The Dialog here is local, so showRewardAd's dismiss of the field
     * never closes it.
     */
    private void setWallpaperMainMethod() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.set_wallpaper_dialog, null);
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.button_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // SetImage compares against these exact strings, which have no spaces, unlike the
                // strings setWallpaper expects.
                new SetImage("HomeScreen", zoomableImageView)
                        .execute(image_url);
            }
        });

        dialog.findViewById(R.id.button_mid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new SetImage("LockScreen", zoomableImageView)
                        .execute(image_url);
            }
        });

        dialog.findViewById(R.id.button_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new SetImage("Both", zoomableImageView)
                        .execute(image_url);
            }
        });

        dialog.findViewById(R.id.button_set_with).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setWith(zoomableImageView);
            }
        });

        dialog.show();
    }


    /**
     * Sets or clears bits in the window flags and leaves the other bits as they were. For example,
     * flags 0b0110 with bits 0b0010 give 0b0110 when on is true and 0b0100 when on is false.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * Hands the picture to another app through ACTION_ATTACH_DATA. Through API 32 (S_V2),
     * WRITE_EXTERNAL_STORAGE is checked first. If it is missing, the request dialog is started and
     * this returns, so the user has to tap again after granting. From API 33 no check is made.
     * Everything after the check sits inside catch(Exception), so any failure, including a null
     * Uri from getImageUri, ends with the "Failed to set wallpaper!" toast.
     */
    private void setWith(ZoomableImageView imageView) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                return;
            }
        }

        if (edited) {
            try {
                // The hint is shown before the chooser opens. The cast needs Snackbar to have
                // attached under a CoordinatorLayout; if the cast fails, the catch below shows the
                // failure toast. A bottom margin of 450 px lifts the hint off the bottom edge.
                Snackbar mSnackbar = Snackbar.make(findViewById(R.id.blurview), "Choose Google Photos for setting the wallpaper.", Snackbar.LENGTH_SHORT);
                View mView = mSnackbar.getView();
                CoordinatorLayout.LayoutParams mParams = (CoordinatorLayout.LayoutParams) mView.getLayoutParams();
                mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin, 450);
                mView.setLayoutParams(mParams);
                mSnackbar.show();

                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // The filtered copy goes into the gallery, so the receiving app gets a content Uri
                // instead of raw pixels.
                Uri uri = getImageUri(newBitmap);

                // ACTION_ATTACH_DATA asks an app to use the image, for example as a wallpaper.
                // createChooser makes the system ask which app every time, even when a default is
                // set.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                startActivity(Intent.createChooser(intent, "Attach image"));

            } catch (Exception e) {
                Toast.makeText(WallpaperDetails.this, "Failed to set wallpaper!", Toast.LENGTH_SHORT).show();
            }

        } else {
            // With no confirmed edits, the current slider values still apply. This repeats
            // applyColorFilter's hue, brightness, saturation, hue chain into colorFilterMatrix2,
            // so moving the sliders without pressing update still changes the image handed on.
            float h = cleanValue(hue, 180f) / 180f * (float) Math.PI;
            float hueCos = (float) Math.cos(h);
            float hueSin = (float) Math.sin(h);
            float[] hueMatrix = new float[25];
            hueMatrix[0] = 0.213f + hueCos * 0.787f + hueSin * -0.213f;
            hueMatrix[1] = 0.715f + hueCos * -0.715f + hueSin * -0.715f;
            hueMatrix[2] = 0.072f + hueCos * -0.072f + hueSin * 0.928f;
            hueMatrix[3] = 0.0f;
            hueMatrix[4] = 0.0f;
            hueMatrix[5] = 0.213f + hueCos * -0.213f + hueSin * 0.143f;
            hueMatrix[6] = 0.715f + hueCos * 0.28500003f + hueSin * 0.140f;
            hueMatrix[7] = 0.072f + hueCos * -0.072f + hueSin * -0.283f;
            hueMatrix[8] = 0.0f;
            hueMatrix[9] = 0.0f;
            hueMatrix[10] = 0.213f + hueCos * -0.213f + hueSin * -0.787f;
            hueMatrix[11] = 0.715f + hueCos * -0.715f + hueSin * 0.715f;
            hueMatrix[12] = 0.072f + hueCos * 0.928f + hueSin * 0.072f;
            hueMatrix[13] = 0.0f;
            hueMatrix[14] = 0.0f;
            hueMatrix[15] = 0.0f;
            hueMatrix[16] = 0.0f;
            hueMatrix[17] = 0.0f;
            hueMatrix[18] = 1.0f;
            hueMatrix[19] = 0.0f;
            hueMatrix[20] = 0.0f;
            hueMatrix[21] = 0.0f;
            hueMatrix[22] = 0.0f;
            hueMatrix[23] = 0.0f;
            hueMatrix[24] = 1.0f;

            ColorMatrix brightnessMatrix = new ColorMatrix();
            // Entries 4, 9 and 14 add brightness to red, green and blue, the same as in
            // applyColorFilter.
            brightnessMatrix.set(new float[]{1.0f, 0.0f, 0.0f, 0.0f, brightness, 0.0f, 1.0f, 0.0f, 0.0f, brightness, 0.0f, 0.0f, 1.0f, 0.0f, brightness, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});

            // saturation
            ColorMatrix saturationMatrix = new ColorMatrix();
            saturationMatrix.setSaturation(saturation);

            colorFilterMatrix2 = new ColorMatrix();
            colorFilterMatrix2.postConcat(new ColorMatrix(hueMatrix));
            colorFilterMatrix2.postConcat(brightnessMatrix);
            colorFilterMatrix2.postConcat(saturationMatrix);
            colorFilterMatrix2.postConcat(new ColorMatrix(hueMatrix));

            // The same filter also goes on the on-screen view, so after this call the preview
            // matches what was handed to the other app.
            imageView.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix2));


            try {
                Snackbar mSnackbar = Snackbar.make(findViewById(R.id.blurview), "Choose Google Photos for setting the wallpaper.", Snackbar.LENGTH_SHORT);
                View mView = mSnackbar.getView();
                CoordinatorLayout.LayoutParams mParams = (CoordinatorLayout.LayoutParams) mView.getLayoutParams();
                mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin, 450);
                mView.setLayoutParams(mParams);
                mSnackbar.show();

                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint();
                // colorFilterMatrix2 is drawn here rather than colorFilterMatrix, because this
                // branch runs only when the update button was never pressed.
                paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix2));
                canvas.drawBitmap(bitmap, 0, 0, paint);
                Uri uri = getImageUri(newBitmap);

                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                startActivity(Intent.createChooser(intent, "Attach image"));

            } catch (Exception e) {
                Toast.makeText(WallpaperDetails.this, "Failed to set wallpaper!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the info panel. A Glide load of thumb_url shows the thumbnail and extracts six palette
     * swatches onto buttons 4 to 9. Each button shows its colour as #RRGGBB and copies that text
     * on tap. The same load fills the name and file-type labels. A second Glide load of image_url
     * sets the full bitmap and writes its pixel size into res_size.
     */
    private void showBottomSheetDialog() {
        Glide.with(this).asBitmap().load(thumb_url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ((ZoomableImageView) findViewById(R.id.image_view)).setImageBitmap(resource);
                // With confirmed edits, the swatches come from a filtered copy of the shown
                // bitmap, so they match the recoloured image rather than the thumbnail.
                if (!edited) {
                    // The listener form runs palette extraction in the background and calls back
                    // on the main thread. The synchronous generate inside then computes the
                    // palette from the same bitmap again on the main thread.
                    Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                        public void onGenerated(@Nullable Palette p) {
                            if (p != null) {
                                Palette palette = Palette.from(resource).generate();
                                // The six buttons take the light vibrant, vibrant, dark vibrant,
                                // light muted, muted and dark muted swatches in order. When the
                                // image lacks a swatch, the value passed in is returned instead.
                                findViewById(R.id.materialButton4).setBackgroundColor(palette.getLightVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton5).setBackgroundColor(palette.getVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton6).setBackgroundColor(palette.getDarkVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton7).setBackgroundColor(palette.getLightMutedColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton8).setBackgroundColor(palette.getMutedColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton9).setBackgroundColor(palette.getDarkMutedColor(R.attr.colorPrimary));

                                // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six
                                // hex digits. For example, 0xFF3A7BD5 becomes "#3A7BD5", and
                                // 0xFF00000A becomes "#00000A".
                                String materialButton4_hex = String.format("#%06X", (0xFFFFFF & palette.getLightVibrantColor(R.attr.colorPrimary)));
                                String materialButton5_hex = String.format("#%06X", (0xFFFFFF & palette.getVibrantColor(R.attr.colorPrimary)));
                                String materialButton6_hex = String.format("#%06X", (0xFFFFFF & palette.getDarkVibrantColor(R.attr.colorPrimary)));
                                String materialButton7_hex = String.format("#%06X", (0xFFFFFF & palette.getLightMutedColor(R.attr.colorPrimary)));
                                String materialButton8_hex = String.format("#%06X", (0xFFFFFF & palette.getMutedColor(R.attr.colorPrimary)));
                                String materialButton9_hex = String.format("#%06X", (0xFFFFFF & palette.getDarkMutedColor(R.attr.colorPrimary)));

                                MaterialButton materialButton4 = findViewById(R.id.materialButton4);
                                MaterialButton materialButton5 = findViewById(R.id.materialButton5);
                                MaterialButton materialButton6 = findViewById(R.id.materialButton6);
                                MaterialButton materialButton7 = findViewById(R.id.materialButton7);
                                MaterialButton materialButton8 = findViewById(R.id.materialButton8);
                                MaterialButton materialButton9 = findViewById(R.id.materialButton9);

                                materialButton4.setText(materialButton4_hex);
                                materialButton5.setText(materialButton5_hex);
                                materialButton6.setText(materialButton6_hex);
                                materialButton7.setText(materialButton7_hex);
                                materialButton8.setText(materialButton8_hex);
                                materialButton9.setText(materialButton9_hex);

                                findViewById(R.id.materialButton4).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        // Only the hex text ends up in the clipboard. The label is
                                        // a fixed description that paste targets ignore.
                                        ClipData clip = ClipData.newPlainText("label", materialButton4_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton5).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton5_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton6).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton6_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton7).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton7_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton8).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton8_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton9).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton9_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });


                                ((MaterialTextView) findViewById(R.id.wallpaper_name)).setText(wallpaper_name_str);

                                // The text after the last dot in image_url becomes the type label.
                                // For ".../sky.png" it gives "png", which setAllCaps shows as PNG.
                                // Anything after the dot, such as a query string, is included.
                                String type = image_url.substring(image_url.lastIndexOf(".")).substring(1);
                                MaterialTextView image_type = findViewById(R.id.image_type);
                                image_type.setText(type);
                                image_type.setAllCaps(true);

                            }
                        }
                    });
                } else {
                    // A filtered copy of the shown bitmap, built only so the palette sees the
                    // edited colours. The image view itself is not changed.
                    Bitmap bitmap = ((BitmapDrawable) zoomableImageView.getDrawable()).getBitmap();
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(newBitmap);
                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    // Same swatch, label and clipboard wiring as the unedited branch, but reading
                    // newBitmap.
                    Palette.from(newBitmap).generate(new Palette.PaletteAsyncListener() {
                        public void onGenerated(@Nullable Palette p) {
                            if (p != null) {
                                Palette palette = Palette.from(newBitmap).generate();
                                findViewById(R.id.materialButton4).setBackgroundColor(palette.getLightVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton5).setBackgroundColor(palette.getVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton6).setBackgroundColor(palette.getDarkVibrantColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton7).setBackgroundColor(palette.getLightMutedColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton8).setBackgroundColor(palette.getMutedColor(R.attr.colorPrimary));
                                findViewById(R.id.materialButton9).setBackgroundColor(palette.getDarkMutedColor(R.attr.colorPrimary));

                                String materialButton4_hex = String.format("#%06X", (0xFFFFFF & palette.getLightVibrantColor(R.attr.colorPrimary)));
                                String materialButton5_hex = String.format("#%06X", (0xFFFFFF & palette.getVibrantColor(R.attr.colorPrimary)));
                                String materialButton6_hex = String.format("#%06X", (0xFFFFFF & palette.getDarkVibrantColor(R.attr.colorPrimary)));
                                String materialButton7_hex = String.format("#%06X", (0xFFFFFF & palette.getLightMutedColor(R.attr.colorPrimary)));
                                String materialButton8_hex = String.format("#%06X", (0xFFFFFF & palette.getMutedColor(R.attr.colorPrimary)));
                                String materialButton9_hex = String.format("#%06X", (0xFFFFFF & palette.getDarkMutedColor(R.attr.colorPrimary)));

                                MaterialButton materialButton4 = findViewById(R.id.materialButton4);
                                MaterialButton materialButton5 = findViewById(R.id.materialButton5);
                                MaterialButton materialButton6 = findViewById(R.id.materialButton6);
                                MaterialButton materialButton7 = findViewById(R.id.materialButton7);
                                MaterialButton materialButton8 = findViewById(R.id.materialButton8);
                                MaterialButton materialButton9 = findViewById(R.id.materialButton9);

                                materialButton4.setText(materialButton4_hex);
                                materialButton5.setText(materialButton5_hex);
                                materialButton6.setText(materialButton6_hex);
                                materialButton7.setText(materialButton7_hex);
                                materialButton8.setText(materialButton8_hex);
                                materialButton9.setText(materialButton9_hex);

                                findViewById(R.id.materialButton4).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton4_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton5).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton5_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton6).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton6_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton7).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton7_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton8).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton8_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });
                                findViewById(R.id.materialButton9).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", materialButton9_hex);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                });

                                ((MaterialTextView) findViewById(R.id.wallpaper_name)).setText(wallpaper_name_str);
                                // Same file-type label as the unedited branch: the text after the
                                // last dot in image_url, shown in capitals.
                                String image_types = image_url.substring(image_url.lastIndexOf(".")).substring(1);
                                MaterialTextView image_type = findViewById(R.id.image_type);
                                image_type.setText(image_types);
                                image_type.setAllCaps(true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

        // CENTER_CROP fills the view. When the full image arrives, its width and height go into
        // res_size, for example "1080 x 2400".
        zoomableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(this).asBitmap().load(image_url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ((ZoomableImageView) findViewById(R.id.image_view)).setImageBitmap(resource);
                int width = resource.getWidth();
                int height = resource.getHeight();
                MaterialTextView resolution = findViewById(R.id.res_size);
                resolution.setText(width + " x " + height);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

    }

    /**
     * Opens the edit controls. Hue runs from 0 to 190, brightness from -100 to 100 and saturation
     * from 0 to 2. Each slider is reset along with its field, and each change then updates the
     * field and calls applyColorFilter. btn_up replaces btn_set while the panel is open. The
     * update button sets edited when getSubs() is false and otherwise shows the premium prompt.
     */
    private void showBtEditDialog() {
        hueSlider.setValueFrom(0f);
        // cleanValue clamps hue to 180 in applyColorFilter, so slider values from 180 to 190 give
        // the same colours.
        hueSlider.setValueTo(190f);
        hueSlider.setValue(defaultHue);
        hue = defaultHue;
        brightnessSlider.setValueFrom(-100f);
        brightnessSlider.setValueTo(100f);
        // The midpoint of -100 and 100 is 0, so brightness starts with no offset. Below, the
        // midpoint of 0 and 2 is 1, which leaves saturation unchanged.
        brightnessSlider.setValue((brightnessSlider.getValueFrom() + brightnessSlider.getValueTo()) / 2);
        brightness = defaultBrightness;
        saturationSlider.setValueFrom(0f);
        saturationSlider.setValueTo(2f);
        saturationSlider.setValue((saturationSlider.getValueFrom() + saturationSlider.getValueTo()) / 2);
        saturation = defaultSaturation;
        // These listeners ignore fromUser, so setValue calls from the reset button, an image tap
        // or fullScreenMode also recolour the preview.
        hueSlider.addOnChangeListener((slider, value, fromUser) -> {
            hue = value;
            applyColorFilter();
        });
        brightnessSlider.addOnChangeListener((slider, value, fromUser) -> {
            brightness = value;
            applyColorFilter();
        });
        saturationSlider.addOnChangeListener((slider, value, fromUser) -> {
            saturation = value;
            applyColorFilter();
        });
        findViewById(R.id.btn_up).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set).setVisibility(View.GONE);
        bitmap_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With getSubs() true the edit is not confirmed. The user gets the premium prompt
                // instead, and edited stays as it was.
                if (sharedPref.getSubs()) {
                    // Ask the user to go premium
                    showPremiumGoDialogs(WallpaperDetails.this);
                } else {
                    edited = true;
                    applyColorFilter();
                    Toast.makeText(WallpaperDetails.this, "Wallpaper Updated Successfully", Toast.LENGTH_SHORT).show();
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmed edits, reset puts hue at 1, brightness at 0 and saturation at 1.
                // Before any confirmation, it uses defaultHue, the brightness midpoint and
                // defaultSaturation. Each setValue fires the listeners above.
                if (edited) {
                    hueSlider.setValue(1f);
                    brightnessSlider.setValue(0f);
                    saturationSlider.setValue(1f);
                } else {
                    hueSlider.setValue(defaultHue);
                    brightnessSlider.setValue((brightnessSlider.getValueFrom() + brightnessSlider.getValueTo()) / 2);
                    saturationSlider.setValue(defaultSaturation);
                }
            }
        });
    }

    /**
     * One second after the call, if an interstitial is loaded, bumps a counter kept as a string.
     * The counter starts as "1" when absent. Calls one to five raise it to 6, the sixth call finds
     * 6, shows the ad and clears the file, and the count starts over. With no ad loaded, nothing
     * is counted.
     */
    private void showInterstitialAdNetwork() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (mInterstitialAd != null) {
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                int counter = Integer.parseInt(sharedPreferences.getString(TEXT, "1"));
                if (counter == 6) {
                    mInterstitialAd.show(this);
                    // clear() removes every key in this preference file, and this class stores
                    // only the counter there.
                    sharedPreferences.edit().clear().apply();
                } else {
                    counter++;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(TEXT, String.valueOf(counter));
                    editor.apply();
                }
            }
        }, 1000);
    }

    /**
     * Builds the premium prompt into the dialog field, which is the one showRewardAd dismisses
     * once a reward is earned. dialog_value chooses the button text and must be set before this
     * call.
     */
    private void showPremiumGoDialog() {

        dialog = new Dialog(WallpaperDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_remove_ads);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Copies the dialog's current window attributes so that only width and height change. They
        // are applied after show(), as the comment below notes.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // In amoled mode the dialog body gets the dark shadow colour.
        if (sharedPref.loadAmoled()) {
            dialog.findViewById(R.id.prem_fun_dialog).setBackgroundColor(getResources().getColor(R.color.md_theme_dark_shadow));
        }

        // check dialogType
        if (dialog_value == "share") {
            // Each branch gives the ad button a label for its action and routes it to
            // showRewardAd. What happens after the reward is decided there from dialog_value.
            dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd();
                }
            });
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO SHARE");

        } else if (dialog_value == "bottom_sheet") {
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO ABOUT");
            dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd();
                }
            });

        } else if (dialog_value == "download") {
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO ABOUT");
            dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd();
                }
            });
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO DOWNLOAD");
        } else if (dialog_value == "favBox") {
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO ABOUT");
            dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd();
                }
            });
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO ACCESS FAVORITE");
        } else if (dialog_value == "setwallpaper") {
            ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("WATCH AD TO SET");
            dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd();
                }
            });
        }

        // Closing this dialog spends nothing. dialog_value stays set and checkRewardAds stays
        // false, so the next gated tap opens a new prompt.
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Opens PremiumActivity and leaves the dialog open behind it.
        dialog.findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WallpaperDetails.this, PremiumActivity.class);
                startActivity(intent);
            }
        });

        // Apply the window attributes once the dialog is showing
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * A simpler premium prompt used by the edit panel's update button. It offers no reward: the ad
     * button is relabelled CANCEL and only closes the dialog. It uses a local Dialog, so the
     * dialog field and dialog_value are untouched.
     */
    private void showPremiumGoDialogs(Activity context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_remove_ads_p);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PremiumActivity.class);
                context.startActivity(intent);
            }
        });

        ((MaterialButton) dialog.findViewById(R.id.watch_ads_to_action)).setText("CANCEL");

        dialog.findViewById(R.id.watch_ads_to_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Apply the window attributes once the dialog is showing
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Plays the rewarded ad and, on reward, runs the action named by dialog_value. checkRewardAds
     * is true while that action runs and false again after it, so one reward unlocks one action.
     * If no ad is loaded, this only starts a load, and the user has to ask again.
     */
    private void showRewardAd() {
        if (mRewardedAd != null) {
            mRewardedAd.show(WallpaperDetails.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d(TAG, "The user earned the reward.");
                    checkRewardAds = true;
                    // Dismisses the premium prompt that led here before running the action the
                    // reward paid for.
                    dialog.dismiss();

                    // dialog_value is compared with ==, so it matches only because every
                    // assignment in this class uses these same string literals. A value built at
                    // runtime with equal text would fall through every branch here and in
                    // showPremiumGoDialog.
                    if (dialog_value == "share") {
                        if (load_image) {
                            // Loads image_url again, writes the bitmap to the gallery with an
                            // empty title, and shares that Uri as EXTRA_STREAM along with a text
                            // link to this package's store page.
                            Glide.with(WallpaperDetails.this).asBitmap().load(image_url).into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, "Check out more amazing wallpaper from here " + Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", null)));
                                    share.setType("image/*");
                                    startActivity(Intent.createChooser(share, "Share image via..."));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });


                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        checkRewardAds = false;
                    } else if (dialog_value == "bottom_sheet") {
                        if (load_image) {
                            // Same steps as the info button: shows the info panel, hides the edit
                            // panel and fills the details.
                            slideUp(findViewById(R.id.blurview3));
                            slideDown(findViewById(R.id.blurview2));
                            isOpen = true;
                            showBottomSheetDialog();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        checkRewardAds = false;

                    } else if (dialog_value == "download") {
                        if (load_image) {
                            // If the permission request starts here, the return skips clearing
                            // checkRewardAds. It stays true, so the next download tap goes through
                            // without another ad.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                                if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                                    return;
                                }
                            }
                            downloadImage();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        checkRewardAds = false;
                    } else if (dialog_value == "favBox") {
                        if (showingFirst) {
                            ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.iv_favorite_vd_theme_light);
                            DatabaseHelper db = new DatabaseHelper(WallpaperDetails.this);
                            snackbar = Snackbar.make(relativeLayout, R.string.added_to_fav, Snackbar.LENGTH_SHORT);
                            snackbar.setAnchorView(R.id.lnr_ind);
                            snackbar.show();
                            // Stores every field of this wallpaper so the favourites list can
                            // rebuild it without a network call.
                            db.addWallpaper(image_id, wallpaper_name_str, image_upload, image_url, thumb_url, type, resolution, size, mime, downloads, f, tags, category_id, collection_name,views);
                            showingFirst = false;
                        } else {
                            ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.ic_baseline_favorite_border_24);
                            DatabaseHelper db = new DatabaseHelper(WallpaperDetails.this);
                            snackbar = Snackbar.make(relativeLayout, R.string.remove_from_fav, Snackbar.LENGTH_SHORT);
                            snackbar.setAnchorView(R.id.lnr_ind);
                            snackbar.show();
                            // Removal is by image_id, while onCreate finds favourites by comparing
                            // image_url.
                            db.deleteOneRowbyName(image_id);
                            findViewById(R.id.favBtn).setTag(70);
                            showingFirst = true;
                        }
                        checkRewardAds = false;

                    } else if (dialog_value == "setwallpaper") {

                        if (load_image) {
                            // Opens the same four-way choice dialog the set button opens.
                            setWallpaperMainMethod();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        checkRewardAds = false;

                    }
                }
            });

            // Registered after show(). The dismiss callback clears mRewardedAd, so each reward
            // needs a fresh ad, and the next showRewardAd call starts that load when it finds
            // null.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "Ad was dismissed.");
                    mRewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "Ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad was shown.");
                }
            });

        } else {
            loadRewardedAd();
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Drops the hide flags and keeps only the layout flags, so the bars reappear while content
     * still draws behind them.
     */
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Despite the name, this fades the view to alpha 0 over 150 ms and then sets GONE. Every call
     * also hides btn_up and, in the "mobile" layout, shows btn_set again, whichever view is
     * passed.
     */
    private void slideDown(View view) {
        findViewById(R.id.btn_up).setVisibility(View.GONE);
        if (which_one.equals("mobile"))
            findViewById(R.id.btn_set).setVisibility(View.VISIBLE);
        view.animate().alpha(0f).setDuration(150).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /**
     * Fades the view in from alpha 0 over 150 ms. Unlike slideDown, it does not touch btn_up or
     * btn_set.
     */
    private void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(150).setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Lets content draw behind both bars and makes them fully transparent. The translucent flags
     * are cleared, because the colours set afterwards take effect only without them.
     */
    public static void transparentStatusBarNavigation(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Builds a 4x5 colour matrix from hue, brightness and saturation, stores it in
     * colorFilterMatrix for later saves, and puts it on the image view. postConcat applies each
     * added matrix after the ones already there, so the order is hue, then brightness, then
     * saturation, then hue again.
     */
    private void applyColorFilter() {
        // hue
        float h = cleanValue(hue, 180f) / 180f * (float) Math.PI;
        float hueCos = (float) Math.cos(h);
        float hueSin = (float) Math.sin(h);
        float[] hueMatrix = new float[25];
        // At hue 0 (cos 1, sin 0), the three rows reduce to 1,0,0 / 0,1,0 / 0,0,1, so this step
        // changes nothing. For any angle, the first three terms of each row add up to 1, so greys
        // stay grey.
        hueMatrix[0] = 0.213f + hueCos * 0.787f + hueSin * -0.213f;
        hueMatrix[1] = 0.715f + hueCos * -0.715f + hueSin * -0.715f;
        hueMatrix[2] = 0.072f + hueCos * -0.072f + hueSin * 0.928f;
        hueMatrix[3] = 0.0f;
        hueMatrix[4] = 0.0f;
        hueMatrix[5] = 0.213f + hueCos * -0.213f + hueSin * 0.143f;
        hueMatrix[6] = 0.715f + hueCos * 0.28500003f + hueSin * 0.140f;
        hueMatrix[7] = 0.072f + hueCos * -0.072f + hueSin * -0.283f;
        hueMatrix[8] = 0.0f;
        hueMatrix[9] = 0.0f;
        hueMatrix[10] = 0.213f + hueCos * -0.213f + hueSin * -0.787f;
        hueMatrix[11] = 0.715f + hueCos * -0.715f + hueSin * 0.715f;
        hueMatrix[12] = 0.072f + hueCos * 0.928f + hueSin * 0.072f;
        hueMatrix[13] = 0.0f;
        hueMatrix[14] = 0.0f;
        // ColorMatrix copies only the first 20 values, a 4x5 layout. The offsets at 4, 9, 14 and
        // 19 are 0, and 18 passes alpha through, so entries 20 to 24 have no effect.
        hueMatrix[15] = 0.0f;
        hueMatrix[16] = 0.0f;
        hueMatrix[17] = 0.0f;
        hueMatrix[18] = 1.0f;
        hueMatrix[19] = 0.0f;
        hueMatrix[20] = 0.0f;
        hueMatrix[21] = 0.0f;
        hueMatrix[22] = 0.0f;
        hueMatrix[23] = 0.0f;
        hueMatrix[24] = 1.0f;

        // brightness
        ColorMatrix brightnessMatrix = new ColorMatrix();
        // Entries 4, 9 and 14 add brightness to red, green and blue on the 0 to 255 scale, and
        // ColorMatrix clamps the result. At 100, a channel of 180 becomes 255; at -100 it becomes
        // 80.
        brightnessMatrix.set(new float[]{1.0f, 0.0f, 0.0f, 0.0f, brightness, 0.0f, 1.0f, 0.0f, 0.0f, brightness, 0.0f, 0.0f, 1.0f, 0.0f, brightness, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});

        // saturation
        ColorMatrix saturationMatrix = new ColorMatrix();
        // setSaturation(0) gives greyscale, 1 leaves colours as they are, and 2 pushes them
        // further from grey.
        saturationMatrix.setSaturation(saturation);

        // combine matrices
        colorFilterMatrix = new ColorMatrix();
        colorFilterMatrix.postConcat(new ColorMatrix(hueMatrix));
        colorFilterMatrix.postConcat(brightnessMatrix);
        colorFilterMatrix.postConcat(saturationMatrix);
        colorFilterMatrix.postConcat(new ColorMatrix(hueMatrix));

        // apply color filter matrix to ImageView
        zoomableImageView.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));
    }

    /**
     * Posts image_id as the form field image_id to Config.MAN + "update_view" through Volley. The
     * response and any error are only logged, and a new request queue is created on each call.
     */
    private void updateview(String imageId) {
        RequestQueue queue = Volley.newRequestQueue(WallpaperDetails.this);
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, Config.MAN + "update_view", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("VolleyResponse", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                Log.e("VolleyError", "Error occurred: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("image_id", imageId);
                return params;
            }
        };

        queue.add(request);
    }


    /**
     * When the permission is denied, the system request starts with requestCode and false is
     * returned immediately, so a grant only takes effect on a later call.
     */
    public boolean checkPermissions(String permission, int requestCode) {
        int checkSelfPermission = ContextCompat.checkSelfPermission(this, permission);
        if (checkSelfPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * With true, brings the overlay back: fades in the bars and the buttons that suit which_one,
     * and widens the top margin through imagefit. With false, it first closes any open panel
     * (resetting the sliders if nothing is confirmed), then hides both the mobile and the desktop
     * controls and runs imagenonfit.
     */
    public void fullScreenMode(boolean isFullscreen) {
        if (isFullscreen) {
            fadeIn(findViewById(R.id.blurview));
            slideUp(findViewById(R.id.featured_content));
            fadeIn(findViewById(R.id.btn_back));
            if (!which_one.equals("desktop")) {
                fadeIn(findViewById(R.id.btn_info));
                fadeIn(findViewById(R.id.favBtn));
                fadeIn(findViewById(R.id.btn_edit));
                fadeIn(findViewById(R.id.btn_set));
            }
            if (which_one.equals("desktop")) {
                fadeIn(findViewById(R.id.btn_infos));
            }
            fadeIn(findViewById(R.id.btn_share));
            fadeIn(findViewById(R.id.wallpaper_name_top));
            imagefit();
        } else {
            // The open panel is closed before the rest fades out. The sliders go back to their
            // start values only when no edit has been confirmed.
            if (isOpen) {
                slideDown(findViewById(R.id.blurview2));
                slideDown(findViewById(R.id.blurview3));
                // Set default values
                if (!edited) {
                    hueSlider.setValue(defaultHue);
                    brightnessSlider.setValue((brightnessSlider.getValueFrom() + brightnessSlider.getValueTo()) / 2);
                    saturationSlider.setValue(defaultSaturation);
                }
                isOpen = false;
            }
            imagenonfit();
            fadeOut(findViewById(R.id.blurview));
            slideDown(findViewById(R.id.featured_content));
            fadeOut(findViewById(R.id.btn_set));
            fadeOut(findViewById(R.id.btn_back));
            fadeOut(findViewById(R.id.btn_edit));
            fadeOut(findViewById(R.id.btn_info));
            fadeOut(findViewById(R.id.btn_infos));
            fadeOut(findViewById(R.id.favBtn));
            fadeOut(findViewById(R.id.btn_share));
            fadeOut(findViewById(R.id.btn_info));
            fadeOut(findViewById(R.id.wallpaper_name_top));
        }
    }


    /**
     * Finishes with a slide transition and deletes Pictures/<image_id>.jpg if it exists, then
     * hands on to the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // The same delete of Pictures/<image_id>.jpg runs in onResume, onStop and onDestroy.
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(dirPath);
        File file = new File(dir, image_id + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        super.onBackPressed();
    }


    /**
     * Sets up the window, finds the views, wires every button, starts the image download and
     * checks the favourites table. The Intent extras are read after the first listeners are wired,
     * but clicks can only arrive after onCreate returns, so those listeners always see the fields
     * filled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots of this screen and blanks its preview in the recent-apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the image
        // can sit under the bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_wallpaper_detail_main);
        transparentStatusBarNavigation(WallpaperDetails.this);

        hueSlider = findViewById(R.id.hue_sliderbar);
        brightnessSlider = findViewById(R.id.brightnesss_sliderbar);
        saturationSlider = findViewById(R.id.saturation_sliderbar);
        bitmap_update = findViewById(R.id.btn_up);
        resetButton = findViewById(R.id.set_default);

        circularProgressIndicator = findViewById(R.id.progress_bar);
        percentage = findViewById(R.id.percentage);

        sharedPref = new SharedPref(this);
        blurView = findViewById(R.id.blurview);
        blurView2 = findViewById(R.id.blurview2);
        blurView3 = findViewById(R.id.blurview3);
        // Gives dialog a value so that showRewardAd can dismiss it even if no premium prompt has
        // been built yet.
        dialog = new Dialog(this);
        relativeLayout = findViewById(R.id.relative_layout);
        zoomableImageView = findViewById(R.id.image_view);

        if (sharedPref.loadAmoled()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (load_image) {
                    slideUp(findViewById(R.id.blurview2));
                    slideDown(findViewById(R.id.blurview3));
                    isOpen = true;

                    showBtEditDialog();
                } else
                    Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the edit panel (blurview2), hides the info panel, and resets the sliders through
        // showBtEditDialog. Before the image has loaded, it only shows the toast.
        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (load_image) {
                    slideUp(findViewById(R.id.blurview2));
                    slideDown(findViewById(R.id.blurview3));
                    isOpen = true;

                    showBtEditDialog();
                } else
                    Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
            }
        });

        View decorView = getWindow().getDecorView();
// ViewGroup you want to start blur from. Choose root as close to BlurView in hierarchy as possible.
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
// Set drawable to draw in the beginning of each blurred frame.
// Can be used in case your layout has a lot of transparent space and your content
// gets lost after blur is applied.
        Drawable windowBackground = decorView.getBackground();

        // Each blur view samples rootView at radius 19 and redraws on every frame.
        // windowBackground fills each frame first, so transparent areas blur against the window
        // colour.
        blurView.setupWith(rootView, new RenderScriptBlur(this)).setFrameClearDrawable(windowBackground).setBlurRadius(19f).setBlurAutoUpdate(true);

        blurView2.setupWith(rootView, new RenderScriptBlur(this)).setFrameClearDrawable(windowBackground).setBlurRadius(19f).setBlurAutoUpdate(true);

        blurView3.setupWith(rootView, new RenderScriptBlur(this)).setFrameClearDrawable(windowBackground).setBlurRadius(19f).setBlurAutoUpdate(true);

        // Clipping to the outline makes each blur follow the shape of its background drawable. The
        // providers below copy that shape at full alpha.
        blurView.setClipToOutline(true);
        blurView2.setClipToOutline(true);
        blurView3.setClipToOutline(true);

        blurView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                blurView.getBackground().getOutline(outline);
                outline.setAlpha(1f);
            }
        });

        blurView2.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                blurView2.getBackground().getOutline(outline);
                outline.setAlpha(1f);
            }
        });

        blurView3.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                blurView3.getBackground().getOutline(outline);
                outline.setAlpha(1f);
            }
        });

        // With getSubs() true, each tap also counts toward the interstitial. When f is "yes" and
        // getSubs() is true, the info panel opens only while checkRewardAds is true; otherwise the
        // premium prompt opens with "bottom_sheet". In every other case the panel opens once
        // load_image is true.
        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sharedPref.getSubs()) {
                    showInterstitialAdNetwork();
                }

                // & evaluates both sides, but for booleans the result equals &&. Only wallpapers
                // whose f extra is "yes" are gated.
                if (f.equals("yes") & sharedPref.getSubs()) {
                    if (checkRewardAds) {

                        if (load_image) {
                            ((MaterialTextView) findViewById(R.id.btn_set)).setText("SET");
                            ((MaterialTextView) findViewById(R.id.btn_set)).setTextSize(15);

                            if (load_image) {
                                slideUp(findViewById(R.id.blurview3));
                                slideDown(findViewById(R.id.blurview2));
                                isOpen = true;

                                showBottomSheetDialog();
                            } else
                                Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();

                    } else {
                        // Names the action the reward resumes: showRewardAd opens the info panel
                        // for "bottom_sheet".
                        dialog_value = "bottom_sheet";
                        showPremiumGoDialog();
                    }
                } else {
                    if (load_image) {
                        ((MaterialTextView) findViewById(R.id.btn_set)).setText("SET");
                        ((MaterialTextView) findViewById(R.id.btn_set)).setTextSize(15);

                        if (load_image) {
                            slideUp(findViewById(R.id.blurview3));
                            slideDown(findViewById(R.id.blurview2));
                            isOpen = true;
                            showBottomSheetDialog();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Same gating as the info button, ending in downloadImage. Through API 32, a missing
        // storage permission starts the system request and returns, so the user taps again after
        // granting.
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sharedPref.getSubs()) {
                    showInterstitialAdNetwork();
                }

                if (f.equals("yes") & sharedPref.getSubs()) {
                    if (checkRewardAds) {
                        if (load_image) {
                            if (load_image) {
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                                    if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                                        return;
                                    }
                                }
                                downloadImage();
                            } else
                                Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                    } else {
                        // After the reward, showRewardAd downloads for "download".
                        dialog_value = "download";
                        showPremiumGoDialog();
                    }
                } else {
                    if (load_image) {
                        if (load_image) {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                                if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                                    return;
                                }
                            }
                            downloadImage();
                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Desktop info button: opens the info panel once load_image is true, with no premium
        // gating and no interstitial count.
        findViewById(R.id.btn_infos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MaterialTextView) findViewById(R.id.btn_set)).setText("SET");
                ((MaterialTextView) findViewById(R.id.btn_set)).setTextSize(15);

                if (load_image) {
                    slideUp(findViewById(R.id.blurview3));
                    slideDown(findViewById(R.id.blurview2));
                    isOpen = true;
                    showBottomSheetDialog();
                } else
                    Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
            }
        });

        // Ads load only when getSubs() is true. The interstitial count call waits one second, and
        // if the ad has not loaded by then, that call counts nothing.
        if (sharedPref.getSubs()) {
            loadRewardedAd();
            loadInterstitialAdNetwork();
            showInterstitialAdNetwork();
        }

        setTheme(R.style.AppTheme);
        setSupportActionBar(materialToolbar);
        wallpaper_name = findViewById(R.id.wallpaper_name);

        sharedPref = new SharedPref(this);
        // Amoled takes precedence over night mode. Otherwise setDefaultNightMode switches the
        // whole app to the night setting from loadNightModeState().
        if (sharedPref.loadAmoled()) {
            setTheme(R.style.amoled_theme);
        } else if (sharedPref.loadNightModeState()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (!sharedPref.loadNightModeState()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        Intent intent = getIntent();
        // Short keys such as w, t and u fill wallpaper_name_str, thumb_url and image_url, and "f"
        // fills both is_featured and f. which_one, image_url and f are used with equals later, so
        // the launcher has to send them.
        which_one = intent.getStringExtra("which_one");
        wallpaper_name_str = intent.getStringExtra("w");
        image_id = intent.getStringExtra("id");
        author_name_str = intent.getStringExtra("a");
        thumb_url = intent.getStringExtra("t");
        image_url = intent.getStringExtra("u");
        is_featured = intent.getStringExtra("f");
        sku_id = intent.getStringExtra("c");
        collection_name = intent.getStringExtra("c_name");
        productIdsString = intent.getStringExtra("comparedvalue");
        testingFull = intent.getStringExtra("testingFull");
        image_upload = intent.getStringExtra("image_upload");
        type = intent.getStringExtra("type");
        resolution = intent.getStringExtra("resolution");
        size = intent.getStringExtra("size");
        mime = intent.getStringExtra("mime");
        downloads = intent.getStringExtra("downloads");
        f = intent.getStringExtra("f");
        tags = intent.getStringExtra("tags");
        category_id = intent.getStringExtra("category_id");
        check = intent.getStringExtra("check");
        views = intent.getStringExtra("views");
        // Reports a view for image_id once each time onCreate runs, including after a recreation.
        updateview(image_id);


        MaterialTextView titleTextView = findViewById(R.id.wallpaper_name_top);
        // The top title shows the collection name. The wallpaper's own name goes into the info
        // panel.
        titleTextView.setText(collection_name);

        materialToolbar = findViewById(R.id.toolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // ACTION
        if (!which_one.equals("desktop")) {
            // Mobile layout: btn_set and btn_info are shown, the desktop set button and btn_infos
            // are hidden, and the top title is disabled. The desktop branch hides edit, favourite
            // and the mobile buttons, moves the back button 150 px in, and makes the title answer
            // with a toast.
            findViewById(R.id.btn_set_d).setVisibility(View.GONE);
            findViewById(R.id.btn_set).setVisibility(View.VISIBLE);
            findViewById(R.id.wallpaper_name_top).setEnabled(false);
            findViewById(R.id.btn_infos).setVisibility(View.GONE);
            findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
            zoomableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.btn_back).getLayoutParams();
            params.setMarginStart(150);
            findViewById(R.id.btn_back).setLayoutParams(params);
            findViewById(R.id.btn_set).setVisibility(View.GONE);
            findViewById(R.id.btn_infos).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.GONE);
            findViewById(R.id.btn_edit).setVisibility(View.GONE);
            findViewById(R.id.favBtn).setVisibility(View.GONE);
            findViewById(R.id.wallpaper_name_top).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(WallpaperDetails.this, "Sorry, only available for mobile wallpapers.", Toast.LENGTH_SHORT).show();
                }
            });
        }



        // Shares a text invitation with this package's store link, not the image. Without a
        // chooser, the system may go straight to a default app.
        View.OnClickListener share = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getString(R.string.app_name) + " app!\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                startActivity(intent);
            }
        };

        // Same gating as the info and download buttons, ending in setWallpaperMainMethod. Both
        // panels are hidden before the choice dialog opens.
        findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (sharedPref.getSubs()) {
                    showInterstitialAdNetwork();
                }

                if (f.equals("yes") & sharedPref.getSubs()) {
                    if (checkRewardAds) {
                        if (load_image) {
                            slideDown(findViewById(R.id.blurview2));
                            slideDown(findViewById(R.id.blurview3));

                            if (load_image) {
                                setWallpaperMainMethod();
                            } else
                                Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();

                        } else
                            Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                    } else {
                        // After the reward, showRewardAd opens the same choice dialog for
                        // "setwallpaper".
                        dialog_value = "setwallpaper";
                        showPremiumGoDialog();
                    }


                } else {
                    slideDown(findViewById(R.id.blurview2));
                    slideDown(findViewById(R.id.blurview3));

                    if (load_image) {
                        setWallpaperMainMethod();
                    } else
                        Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Desktop set button: it hides both panels and opens the choice dialog once load_image is
        // true, with no premium gating.
        findViewById(R.id.btn_set_d).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                slideDown(findViewById(R.id.blurview2));
                slideDown(findViewById(R.id.blurview3));

                if (load_image) {
                    setWallpaperMainMethod();
                } else
                    Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(share);

        // Toggles the favourite state from showingFirst. Adding stores every field of this
        // wallpaper through addWallpaper, and removing deletes by image_id. The icon and the
        // snackbar, anchored above lnr_ind, show the new state.
        findViewById(R.id.favBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (load_image) {
                    if (showingFirst) {
                        ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.ic_favorite_vd_theme_24px);
                        DatabaseHelper db = new DatabaseHelper(WallpaperDetails.this);
                        snackbar = Snackbar.make(relativeLayout, R.string.added_to_fav, Snackbar.LENGTH_SHORT);
                        snackbar.setAnchorView(R.id.lnr_ind);
                        snackbar.show();
                        db.addWallpaper(image_id, wallpaper_name_str, image_upload, image_url, thumb_url, type, resolution, size, mime, downloads, f, tags, category_id, collection_name,views);
                        showingFirst = false;
                    } else {
                        ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.ic_baseline_favorite_border_24);
                        DatabaseHelper db = new DatabaseHelper(WallpaperDetails.this);
                        snackbar = Snackbar.make(relativeLayout, R.string.remove_from_fav, Snackbar.LENGTH_SHORT);
                        snackbar.setAnchorView(R.id.lnr_ind);
                        snackbar.show();
                        db.deleteOneRowbyName(image_id);
                        findViewById(R.id.favBtn).setTag(70);
                        showingFirst = true;
                    }
                } else
                    Toast.makeText(WallpaperDetails.this, getResources().getString(R.string.when_available), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // cache on offline
        Cache cache = new Cache(getCacheDir(), 10 * 1024 * 1024); // 10MB cache size
        // The progress wrapper is a network interceptor, so it runs only when bytes come from the
        // network. When the 10 MB disk cache answers, the listener never fires, and onResponse
        // alone hides the bar and sets load_image.
        OkHttpClient client = new OkHttpClient.Builder().cache(cache).addNetworkInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            // Replacing the body with ProgressResponseBody makes the listener fire as the body is
            // consumed. That happens while onResponse reads bytes(), on an OkHttp worker thread,
            // so every UI change below goes through runOnUiThread. An error response keeps its own
            // body, so closing it (which drains it into the cache) reports no progress.
            return !response.isSuccessful() ? response : response.newBuilder().body(new ProgressResponseBody(response.body(), (bytesRead, contentLength, done) -> {
                // The percentage is worked out in long arithmetic before the int cast. For a
                // 3,145,728-byte body with 1,572,864 bytes read it gives 50, and it reaches 100
                // only once every byte is in. contentLength() is -1 when the server sends no
                // length (0 for an empty body): then it stays 0 until the end of the stream.
                int progress = contentLength > 0 ? (int) ((bytesRead * 100) / contentLength) : done ? 100 : 0;
                runOnUiThread(() -> {
                    // Each callback shows the percentage and the load overlay again, so they stay
                    // visible until the 100 case below hides them.
                    percentage.setText(progress + "%");
                    percentage.setVisibility(View.VISIBLE);
                    findViewById(R.id.load).setVisibility(View.VISIBLE);
                    ((LinearProgressIndicator) findViewById(R.id.lnr_ind)).setProgressCompat(progress, true);
                    // At 100 the spinner, percentage and overlay are hidden and load_image turns
                    // true. The decoded bitmap itself is set by onResponse after bytes() returns.
                    if (progress == 100) {

                        ((LinearProgressIndicator) findViewById(R.id.lnr_ind)).setProgress(progress);
                        circularProgressIndicator.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        findViewById(R.id.load).setVisibility(View.GONE);

                        load_image = true;

                        // Wait for 0.3 seconds before updating the text view
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 300 ms later, btn_set fades in over 490 ms with its text set to
                                // SET.
                                Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                                fadeInAnimation.setDuration(490);
                                findViewById(R.id.btn_set).startAnimation(fadeInAnimation);
                                ((MaterialTextView) findViewById(R.id.btn_set)).setText("SET");
                            }
                        }, 300);

                        ((LinearProgressIndicator) findViewById(R.id.lnr_ind)).setProgress(100);
                        // zoom_in runs on lnr_ind and hides the bar when it ends. onResponse
                        // starts the same animation again after decoding.
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);

                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                findViewById(R.id.lnr_ind).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        findViewById(R.id.lnr_ind).startAnimation(fadeOutAnimation);
                    }
                    circularProgressIndicator.setVisibility(View.GONE);
                });
            })).build();
        }).build();
        // max-age=3600 lets the disk cache answer with a stored copy up to an hour old, so
        // reopening the same wallpaper within that time skips the download.
        Request request = new Request.Builder().url(image_url)
        .header("Cache-Control", "max-age=3600")
        .build();
        // A failed request stops the spinner and says so. load_image stays false, so every gated
        // button keeps answering with the when_available toast.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    circularProgressIndicator.setVisibility(View.GONE);
                    Toast.makeText(WallpaperDetails.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Only the byte array crosses to the UI thread, where it is decoded. If
                    // BitmapFactory cannot decode the data, it returns null and the view stays
                    // empty, yet load_image still turns true below.
                    byte[] imageData = response.body().bytes();
                    runOnUiThread(() -> {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // The view is made INVISIBLE right after getting the bitmap and VISIBLE on
                        // the first animation frame, so the one-second fade starts from alpha 0
                        // instead of flashing the full image first.
                        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(zoomableImageView, "alpha", 0f, 1f);
                        fadeInAnimation.setDuration(1000);
                        fadeInAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                zoomableImageView.setVisibility(View.VISIBLE);
                            }
                        });
                        zoomableImageView.setImageBitmap(bitmap);
                        zoomableImageView.setVisibility(View.INVISIBLE);
                        fadeInAnimation.start();
                        ((MaterialTextView) findViewById(R.id.btn_set)).setText("SET");
                        ((LinearProgressIndicator) findViewById(R.id.lnr_ind)).setProgress(100);
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(WallpaperDetails.this, R.anim.zoom_in);
                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                findViewById(R.id.lnr_ind).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        findViewById(R.id.lnr_ind).startAnimation(fadeOutAnimation);
                        load_image = true;
                    });
                } else {
                    // Closing releases the connection. No toast is shown here, and the progress
                    // listener never ran, because the interceptor passes error bodies through
                    // unwrapped.
                    response.close();
                }
            }
        });

        // cache on offline end
        DatabaseHelper db = new DatabaseHelper(WallpaperDetails.this);
        // Scans every favourites row and compares column 4 with image_url. A match sets the filled
        // icon and showingFirst to false and stops. With no rows, the icon keeps its layout
        // default and showingFirst stays true.
        Cursor cursor = db.readAllData();

        while (cursor.moveToNext()) {
            String img_url = cursor.getString(4);

            if (image_url.equals(img_url)) {
                ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.ic_favorite_vd_theme_24px);
                showingFirst = false;
                break;
            } else {
                ((ImageView) findViewById(R.id.favBtn)).setImageResource(R.drawable.ic_baseline_favorite_border_24);
                showingFirst = true;
            }
        }
        cursor.close();
        db.close();

        // Three cases in order. An open panel closes (sliders reset if nothing is confirmed) and
        // featured_content hides. A visible edit panel without isOpen closes the same way.
        // Otherwise the tap toggles the overlay through fullScreenMode, alternating on flag.
        findViewById(R.id.image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    slideDown(findViewById(R.id.blurview2));
                    slideDown(findViewById(R.id.blurview3));

                    if (!edited) {
                        hueSlider.setValue(defaultHue);
                        brightnessSlider.setValue((brightnessSlider.getValueFrom() + brightnessSlider.getValueTo()) / 2);
                        saturationSlider.setValue(defaultSaturation);
                    }

                    isOpen = false;

                    slideDown(findViewById(R.id.featured_content));
                } else if (findViewById(R.id.blurview2).getVisibility() == View.VISIBLE) {
                    slideDown(findViewById(R.id.blurview2));
                    slideDown(findViewById(R.id.blurview3));

                    if (!edited) {
                        hueSlider.setValue(defaultHue);
                        brightnessSlider.setValue((brightnessSlider.getValueFrom() + brightnessSlider.getValueTo()) / 2);
                        saturationSlider.setValue(defaultSaturation);
                    }

                    slideDown(findViewById(R.id.featured_content));
                } else {
                    if (flag) {
                        fullScreenMode(false);
                        flag = false;
                    } else {
                        fullScreenMode(true);
                        flag = true;
                    }
                }
            }
        });
    }

    /**
     * Wraps a response body so that reading it reports progress. Type and length come straight
     * from the wrapped body. source() builds its counting source once and returns the same
     * buffered source afterwards, so all reads add to one running total.
     */
    public static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                // Built on first use, so repeated source() calls share one buffer and one byte
                // count instead of restarting at 0.
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    // super.read returns -1 at end of stream, which adds 0 and is reported as
                    // done. For example, reads of 8192, 8192 and 100 bytes followed by -1 give
                    // totals of 8192, 16384, 16484, and 16484 with done true.
                    long bytesRead = super.read(sink, byteCount);
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    if (progressListener != null) {
                        progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Deletes Pictures/<image_id>.jpg if present, like onBackPressed. The finish and transition
     * calls here run after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(dirPath);
        File file = new File(dir, image_id + ".jpg");
        if (file.exists()) {
            file.delete();
        }
    }


    /**
     * Runs the same delete each time the screen comes to the foreground, including the first start
     * after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(dirPath);
        File file = new File(dir, image_id + ".jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Runs the same delete again whenever the screen leaves view, so the file is removed even if
     * the activity is never destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(dirPath);
        File file = new File(dir, image_id + ".jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Called after every read with the running byte total, the length the body declared, and
     * whether the end of the stream was reached.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    public enum WindowSizeClass {
        COMPACT, MEDIUM, EXPANDED
    }

    /**
     * Downloads a URL in doInBackground and sets the wallpaper in onPostExecute for "HomeScreen",
     * "LockScreen" or "Both". Any other value sets nothing but still reports success. A
     * non-cancellable dialog opens in onPreExecute, and success, an IOException and a null bitmap
     * each dismiss it.
     */
    public class SetImage extends AsyncTask<String, Integer, Bitmap> {
        String screenType;
        ZoomableImageView imageView;
        Dialog dialog;
        View customView;
        CircularProgressIndicator mProgressBar;

        public SetImage(String screenType, ZoomableImageView imageView) {
            this.screenType = screenType;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Reads the whole stream through a plain URLConnection. An IOException is printed and
            // leaves the bitmap null, which onPostExecute reports as a fetch failure. The stream
            // closes in every case.
            String url = params[0];
            Bitmap bitmap = null;
            try {
                URL imageUrl = new URL(url);
                try (InputStream in = imageUrl.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperDetails.this);
                // Without edits, the downloaded bitmap becomes the wallpaper. With edits, the
                // download only has to succeed: the shown bitmap, filtered through
                // colorFilterMatrix, is set instead.
                if (!edited) {
                    try {
                        if (screenType.equals("HomeScreen")) {
                            // The home and lock targets need API 24 for the flagged setBitmap.
                            // Below that level, these choices change nothing but still show the
                            // success toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            }
                        } else if (screenType.equals("LockScreen")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            }
                        } else if (screenType.equals("Both")) {
                            // setBitmap without flags applies the image to both the home and the
                            // lock screen.
                            wallpaperManager.setBitmap(bitmap);
                        }
                        dialog.dismiss();
                        Toast.makeText(WallpaperDetails.this, "Wallpaper set successfully!", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(WallpaperDetails.this, "Failed to set wallpaper!", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    try {
                        // Get the Bitmap of the image
                        Bitmap bitmap2 = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        // Create a new Bitmap with the same dimensions and configuration as the original
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), bitmap2.getConfig());
                        // Create a Canvas to draw on the new Bitmap
                        Canvas canvas = new Canvas(newBitmap);
                        // Create a Paint to draw with
                        Paint paint = new Paint();
                        // Apply the color filter to the Paint

                        paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));

                        // Draw the modified Bitmap
                        canvas.drawBitmap(bitmap2, 0, 0, paint);
                        if (screenType.equals("HomeScreen")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setBitmap(newBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            }
                        } else if (screenType.equals("LockScreen")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setBitmap(newBitmap, null, true, WallpaperManager.FLAG_LOCK);
                            }
                        } else if (screenType.equals("Both")) {
                            wallpaperManager.setBitmap(newBitmap);
                        }
                        dialog.dismiss();
                        Toast.makeText(WallpaperDetails.this, "Wallpaper set successfully!", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(WallpaperDetails.this, "Failed to set wallpaper!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                dialog.dismiss();
                Toast.makeText(WallpaperDetails.this, "Failed to fetch image!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LayoutInflater inflater = LayoutInflater.from(WallpaperDetails.this);
            sharedPref = new SharedPref(WallpaperDetails.this);
            customView = inflater.inflate(R.layout.set_dialog, null);
            mProgressBar = customView.findViewById(R.id.progress_bar);
            dialog = new Dialog(WallpaperDetails.this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(customView);
            // Not cancellable, so the user waits for onPostExecute, which dismisses the dialog on
            // every path it takes.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * A dialog built from set_dialog with an indeterminate spinner and the given message in white
     * on a dark card. The constructor does not show it; whoever creates it calls show() and
     * dismiss().
     */
    public class GlideLoadDialog extends Dialog {
        @SuppressLint("UseCompatLoadingForDrawables")
        public GlideLoadDialog(Context context, String message) {
            super(context);
            setContentView(R.layout.set_dialog);
            CircularProgressIndicator progressBar = findViewById(R.id.progress_bar);
            MaterialTextView textView = findViewById(R.id.text_view);
            MaterialCardView cardDialog = findViewById(R.id.download_dialog);

            cardDialog.setCardBackgroundColor(getResources().getColor(R.color.md_theme_dark_shadow));
            textView.setTextColor(Color.WHITE);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressBar.setIndeterminate(true);
            textView.setText(message);
        }
    }

    /**
     * Compresses the bitmap to a new file in the public Pictures directory, asks the media scanner
     * to index it, and reports the result by toast. A non-cancellable progress dialog stays open
     * from onPreExecute until onPostExecute.
     */
    public class SaveBitmapTask extends AsyncTask<Void, Integer, Boolean> {
        private final Context context;
        private final Bitmap bitmap;
        private Dialog dialog;
        private LinearProgressIndicator mProgressBar;
        private MaterialTextView mTextView;
        private MaterialTextView mTextViewSize;
        private long fileLength;
        private long downloaded;
        private View customView;

        public SaveBitmapTask(Context context, Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            OutputStream output = null;
            try {
                // The name comes from the current time in milliseconds, so each save creates a new
                // file unless two saves fall in the same millisecond.
                String filename = "image_" + System.currentTimeMillis() + ".jpg";
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename);
                output = new FileOutputStream(file);

                // Compress the bitmap to the output stream
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
                // The stream is closed here and again in finally. Closing a FileOutputStream that
                // is already closed does nothing, so the second close is harmless on success and
                // still runs on failure.
                output.close();

                // Notify the media scanner that a new image file has been created
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Show a success message
                Toast.makeText(context, "Wallpaper saved successfully", Toast.LENGTH_SHORT).show();
            } else {
                // Show an error message
                Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show();
            }
            // onPreExecute assigns dialog before the background work starts, so it is set here,
            // and a dialog that is no longer showing is left alone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            customView = LayoutInflater.from(context).inflate(R.layout.download_dialog, null);
            mProgressBar = customView.findViewById(R.id.linear_progress);
            mTextView = customView.findViewById(R.id.progress);
            mTextViewSize = customView.findViewById(R.id.file_size);
            dialog = new Dialog(context);
            dialog.setContentView(customView);
            // The bar runs from 0 to 100, matching the percentages onProgressUpdate writes to both
            // the bar and the text.
            mProgressBar.setMax(100);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.show();

        }

        /**
         * Puts the first value on the bar and into the "Saving N%" label. It runs only for values
         * published from doInBackground.
         */
        protected void onProgressUpdate(Integer... progress) {
            mProgressBar.setProgress(progress[0]);
            mProgressBar.invalidate();
            mTextView.setText("Saving " + progress[0] + "%");
        }
    }

}
