/*
 * Tests WallpaperDetails against the local API replacement, opening it with the exact intent that
 * a tap on the search grid starts, so the extras are the adapter's own. The helpers wait for the
 * load_image flag, then tap buttons and idle the main looper so that work posted by each tap can
 * run. Results are read from outside the screen: Robolectric's shadows for toasts, dialogs,
 * started activities and the WallpaperManager, plus the favourites table, files in the public
 * Pictures folder, the preview's colour filter and the API's view count. Featured posts go through
 * a prompt, and an ad reward from that prompt lets one gated action run.
 */
package com.evviro.minimalistwallpapers.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evviro.minimalistwallpapers.Config;
import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.TestSupport;
import com.evviro.minimalistwallpapers.helper.DatabaseHelper;
import com.evviro.minimalistwallpapers.helper.SharedPref;
import com.google.android.material.slider.Slider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper screen, opened the way a tap on the search grid opens it. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailsTest {
    // "koi" finds only post 47 (not featured); "aurora" only post 24 (featured).
    private static final String PLAIN = "koi", FEATURED = "aurora";

    /**
     * Uses the same shared server as the search tests; startServer leaves a running server alone.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    // ---- helpers ----

    /** Launcher with a search, grid filled, first thumbnail tapped: the intent it starts. */
    private static Intent tapInGrid(String query) {
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class,
                TestSupport.launcherIntent().putExtra("search", query)).setup().get();
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        // Waits until the first result is bound, so that its click listener exists.
        TestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(search).getNextStartedActivity();
        // Checks that the tap opened this screen before its intent is reused.
        assertEquals(WallpaperDetails.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static WallpaperDetails open(Intent intent) {
        return Robolectric.buildActivity(WallpaperDetails.class, intent).setup().get();
    }

    private static WallpaperDetails openLoaded(Intent intent) {
        WallpaperDetails d = open(intent);
        // load_image turns true only once the image has loaded; the failed-download test shows it
        // stays false after a 404.
        TestSupport.waitFor(() -> d.load_image);
        return d;
    }

    private static void premium() {
        // SUBS set to false marks a premium user; mode 0 is MODE_PRIVATE, the same file that
        // SharedPref reads.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPref.PREFS, 0).edit()
                .putBoolean(SharedPref.SUBS, false).commit();
    }

    private static void tap(WallpaperDetails d, int id) {
        d.findViewById(id).performClick();
        // 400 ms of looper time lets the work posted by the tap run before the next assertion.
        TestSupport.idle(400);
    }

    private static int visibility(WallpaperDetails d, int id) {
        return d.findViewById(id).getVisibility();
    }

    private static String text(WallpaperDetails d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void awaitToast(String message) {
        TestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static File[] savedPictures() {
        // Only files whose names start with image_ count. listFiles returns null when the folder
        // does not exist yet, and that becomes an empty array.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.startsWith("image_"));
        return files == null ? new File[0] : files;
    }

    private static int[] pixels(Bitmap b) {
        // Row-major ARGB values, so two bitmaps match only if their sizes and every pixel agree.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private static Bitmap serverImage(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap shown(WallpaperDetails d) {
        // Assumes the image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) d.findViewById(R.id.image_view)).getDrawable()).getBitmap();
    }

    /** The 20 values of the colour matrix the preview is drawn through (identity without filter). */
    private static float[] previewMatrix(WallpaperDetails d) {
        ColorMatrix m = new ColorMatrix();
        // Without a filter the matrix stays the identity, so an untinted preview reads as distance
        // 0.
        ColorMatrixColorFilter f = (ColorMatrixColorFilter) ((ImageView) d.findViewById(R.id.image_view)).getColorFilter();
        if (f != null) {
            f.getColorMatrix(m);
        }
        return m.getArray();
    }

    private static float distanceFromIdentity(float[] matrix) {
        float[] identity = new ColorMatrix().getArray();
        float sum = 0;
        for (int i = 0; i < identity.length; i++) {
            // Sums the absolute differences over all 20 entries; 0 means the preview is drawn
            // unchanged.
            sum += Math.abs(matrix[i] - identity[i]);
        }
        return sum;
    }

    private static int favResource(WallpaperDetails d) {
        // Robolectric's shadow records which drawable resource the favourite icon was created
        // from.
        return shadowOf(((ImageView) d.findViewById(R.id.favBtn)).getDrawable()).getCreatedFromResId();
    }

    private static int favouriteRows(String imageUrl) {
        int n = 0;
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).readAllData()) {
            while (c.moveToNext()) {
                // Counts every row stored for this image URL, so a duplicate insert would show up
                // as 2.
                n += imageUrl.equals(c.getString(4)) ? 1 : 0;
            }
        }
        return n;
    }

    /** The post's view count as the API reports it. */
    private static int views(String query) throws Exception {
        // Unlike the app's request, this one sets no order; the regex takes the first "views"
        // value in the reply, which for these queries belongs to their only post.
        try (InputStream in = new URL(Config.MAN + "get_search&count=42&page=1&search=" + query).openStream()) {
            Matcher m = Pattern.compile("\"views\":\"(\\d+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return Integer.parseInt(m.group(1));
        }
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static boolean promptShown() {
        // Any shown dialog with a remove_ads button counts as the premium prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.remove_ads) != null) {
                return true;
            }
        }
        return false;
    }

    /** Taps "watch ad" on the featured prompt; with no ad loaded the first tap only loads one. */
    private static void watchAd(Dialog prompt) {
        prompt.findViewById(R.id.watch_ads_to_action).performClick();
        TestSupport.idle(200);
        // If the first tap only loaded an ad, the prompt is still up, and a second tap shows the
        // ad.
        if (prompt.isShowing()) {
            prompt.findViewById(R.id.watch_ads_to_action).performClick();
            TestSupport.idle(200);
        }
        assertFalse(prompt.isShowing());
    }

    // ---- Open ----

    @Test
    public void openDownloadsImageWithPercentageFadesItInAndCountsAView() throws Exception {
        Intent intent = tapInGrid(PLAIN);
        // Read before opening, so the view counted on opening shows up as one more.
        int before = views(PLAIN);

        WallpaperDetails d = openLoaded(intent);
        // 1100 ms of looper time lets the fade-in finish before alpha is checked.
        TestSupport.idle(1100);

        assertEquals("100%", text(d, R.id.percentage));
        assertEquals(View.GONE, visibility(d, R.id.load));
        assertEquals(View.VISIBLE, visibility(d, R.id.image_view));
        assertEquals(1f, d.findViewById(R.id.image_view).getAlpha(), 0.001f);
        // The preview holds exactly the server's image, pixel for pixel.
        assertArrayEquals(pixels(serverImage(intent.getStringExtra("u"))), pixels(shown(d)));
        assertEquals("SET", text(d, R.id.btn_set));
        // The count is raised by a separate update_view request, so the test polls the API until
        // it has risen by one.
        TestSupport.waitFor(() -> {
            try {
                return views(PLAIN) == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void imageSentWithoutALengthStillReaches100AndClearsTheOverlay() throws Exception {
        Intent intent = tapInGrid(PLAIN);
        byte[] png;
        try (InputStream in = new URL(intent.getStringExtra("u")).openStream()) {
            png = in.readAllBytes();
        }
        // Port 0 asks the system for any free port, which is read back when the URL is built.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // 0: chunked, no Content-Length
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
        });
        chunked.start();
        try {
            // Only the image URL changes; the other extras still describe post 47.
            WallpaperDetails d = openLoaded(intent.putExtra("u", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/47.png"));
            TestSupport.idle(1100);
            assertEquals("100%", text(d, R.id.percentage));
            // The loading overlay must clear even though no total length was known.
            assertEquals(View.GONE, visibility(d, R.id.load));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void failedImageDownloadLeavesGatedButtonsOnTheWhenAvailableToast() throws InterruptedException {
        // A 404 from the API replacement, so no image ever loads.
        Intent intent = tapInGrid(PLAIN).putExtra("u", "http://127.0.0.1:8089/images/999.png");
        WallpaperDetails d = open(intent);
        for (int i = 0; i < 10; i++) { // let the 404 come back
            Thread.sleep(50);
            TestSupport.idle(50);
        }
        // The failed download leaves the flag false, and that flag gates the buttons below.
        assertFalse(d.load_image);

        String whenAvailable = d.getString(R.string.when_available);
        // Each action that needs the image answers with the same when_available toast; none opens
        // a dialog or a panel, and none stores a favourite or a file.
        for (int id : new int[]{R.id.btn_info, R.id.btn_download, R.id.btn_set, R.id.btn_edit, R.id.favBtn}) {
            ShadowToast.reset();
            tap(d, id);
            assertEquals(whenAvailable, ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, visibility(d, R.id.blurview2));
        assertEquals(View.GONE, visibility(d, R.id.blurview3));
        assertEquals(0, favouriteRows(intent.getStringExtra("u")));
        assertEquals(0, savedPictures().length);
    }

    // ---- Favourite ----

    @Test
    public void favouriteIsStoredAndRemovedAndReopeningShowsTheStoredState() {
        Intent intent = tapInGrid(PLAIN);
        String url = intent.getStringExtra("u");
        WallpaperDetails d = openLoaded(intent);
        // showingFirst being true goes with the border icon, meaning the wallpaper is not yet a
        // favourite.
        assertTrue(d.showingFirst);
        assertEquals(R.drawable.ic_baseline_favorite_border_24, favResource(d));

        tap(d, R.id.favBtn);
        // One tap on the empty heart stores exactly one row and reports it in a snackbar.
        assertEquals(1, favouriteRows(url));
        assertEquals(d.getString(R.string.added_to_fav),
                text(d.snackbar.getView(), com.google.android.material.R.id.snackbar_text));

        // A new screen for the same intent reads the stored favourite and starts with the filled
        // icon.
        WallpaperDetails reopened = openLoaded(intent);
        assertFalse(reopened.showingFirst);
        assertEquals(R.drawable.ic_favorite_vd_theme_24px, favResource(reopened));

        tap(reopened, R.id.favBtn);
        // A tap on the filled heart deletes the row.
        assertEquals(0, favouriteRows(url));
        assertEquals(reopened.getString(R.string.remove_from_fav),
                text(reopened.snackbar.getView(), com.google.android.material.R.id.snackbar_text));

        // After removal, a new screen starts with the empty icon again.
        WallpaperDetails third = openLoaded(intent);
        assertTrue(third.showingFirst);
        assertEquals(R.drawable.ic_baseline_favorite_border_24, favResource(third));
    }

    // ---- Info ----

    @Test
    public void infoPanelShowsSwatchesNameTypeAndSizeAndCopiesACode() {
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN));
        tap(d, R.id.btn_info);
        // With no featured gate, the info panel opens straight away.
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview3));
        // Polled because the resolution and the last swatch fill in after the panel opens; 180 x
        // 320 is the resolution the panel shows for post 47.
        TestSupport.waitFor(() -> text(d, R.id.res_size).equals("180 x 320") && !text(d, R.id.materialButton9).isEmpty());

        int[] swatches = {R.id.materialButton4, R.id.materialButton5, R.id.materialButton6,
                R.id.materialButton7, R.id.materialButton8, R.id.materialButton9};
        for (int id : swatches) {
            // Each swatch shows an uppercase six-digit hex colour code.
            assertTrue(text(d, id).matches("#[0-9A-F]{6}"));
        }
        assertEquals("Koi Pond", text(d, R.id.wallpaper_name));
        assertEquals("png", text(d, R.id.image_type));

        d.findViewById(R.id.materialButton5).performClick();
        ClipboardManager clipboard = d.getSystemService(ClipboardManager.class);
        // Tapping a swatch copies exactly its text as the clipboard's first item.
        assertEquals(text(d, R.id.materialButton5), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- Download ----

    @Test
    public void downloadSavesTheShownImageAsPngInPictures() throws Exception {
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN));
        tap(d, R.id.btn_download);
        awaitToast("Wallpaper saved successfully");

        File[] saved = savedPictures();
        // One download writes exactly one picture.
        assertEquals(1, saved.length);
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(saved[0])) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes of any PNG file are 0x89 followed by P, N and G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        // Decoded back, the file matches the preview pixel for pixel.
        assertArrayEquals(pixels(shown(d)), pixels(BitmapFactory.decodeFile(saved[0].getPath())));
    }

    // ---- Set wallpaper ----

    @Test
    public void setDialogSetsHomeLockAndBothThroughWallpaperManager() throws Exception {
        Intent intent = tapInGrid(PLAIN);
        WallpaperDetails d = openLoaded(intent);
        WallpaperManager wm = WallpaperManager.getInstance(d);
        int[] expected = pixels(serverImage(intent.getStringExtra("u")));

        // button_first sets the home screen only, button_mid sets the lock screen, and button_end
        // sets both with one bitmap.
        int[] buttons = {R.id.button_first, R.id.button_mid, R.id.button_end};
        for (int button : buttons) {
            tap(d, R.id.btn_set);
            Dialog chooser = latestDialog();
            // Reset so that the success toast must come from this press.
            ShadowToast.reset();
            chooser.findViewById(button).performClick();
            // Any choice closes the chooser dialog.
            assertFalse(chooser.isShowing());
            awaitToast("Wallpaper set successfully!");
            if (button == R.id.button_first) {
                assertArrayEquals(expected, pixels(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)));
                // Home only: no lock wallpaper has been set yet at this point.
                assertNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));
            } else if (button == R.id.button_mid) {
                assertArrayEquals(expected, pixels(shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK)));
                // The lock screen gets its own bitmap, not the one set for home.
                assertNotSame(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM), shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));
            } else {
                // Both screens share the same bitmap object.
                assertSame(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM), shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));
            }
        }
    }

    @Test
    public void setWithHandsTheImageToAnAttachDataChooser() {
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN));
        tap(d, R.id.btn_set);
        // button_set_with hands the image to another app instead of to the WallpaperManager.
        latestDialog().findViewById(R.id.button_set_with).performClick();
        TestSupport.idle(200);

        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertNotNull("no chooser started (MediaStore.Images.Media.insertImage returned null)", chooser);
        // The image leaves as a content URI inside an ACTION_CHOOSER that wraps
        // ACTION_ATTACH_DATA.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals("content", attach.getData().getScheme());
    }

    // ---- Edit ----

    @Test
    public void editSlidersTintThePreviewAndResetButAFreeUserCannotCommit() {
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN));
        tap(d, R.id.btn_edit);
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview2));

        // Each slider in turn must tint the preview away from the identity, and set_default must
        // bring it back.
        int[] sliders = {R.id.hue_sliderbar, R.id.brightnesss_sliderbar, R.id.saturation_sliderbar};
        float[] values = {90f, 50f, 0f};
        for (int i = 0; i < sliders.length; i++) {
            ((Slider) d.findViewById(sliders[i])).setValue(values[i]);
            assertNotEquals(0f, distanceFromIdentity(previewMatrix(d)), 0.01f);
            tap(d, R.id.set_default);
            assertEquals(0f, distanceFromIdentity(previewMatrix(d)), 0.01f);
        }

        ((Slider) d.findViewById(R.id.saturation_sliderbar)).setValue(0f);
        tap(d, R.id.btn_up);
        // A free user's commit is refused: edited stays false and the premium prompt opens.
        assertFalse(d.edited);
        Dialog prompt = latestDialog();
        assertNotNull(prompt.findViewById(R.id.remove_ads));
        // On this prompt the ad button reads CANCEL and only closes the prompt.
        assertEquals("CANCEL", text(prompt.findViewById(android.R.id.content), R.id.watch_ads_to_action));
        prompt.findViewById(R.id.remove_ads).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        prompt.findViewById(R.id.watch_ads_to_action).performClick();
        assertFalse(prompt.isShowing());

        tap(d, R.id.image_view); // closing the panel drops the uncommitted edit
        assertEquals(View.GONE, visibility(d, R.id.blurview2));
        assertEquals(0f, distanceFromIdentity(previewMatrix(d)), 0.01f);
    }

    @Test
    public void premiumUserCommitsAnEditThatOutlivesThePanelAndIsSaved() {
        premium();
        // A premium user on a featured post, so the gate is also checked here.
        WallpaperDetails d = openLoaded(tapInGrid(FEATURED));
        tap(d, R.id.btn_edit);
        ((Slider) d.findViewById(R.id.saturation_sliderbar)).setValue(0f);
        tap(d, R.id.btn_up);
        // A premium commit sets edited and confirms it with a toast.
        assertTrue(d.edited);
        assertEquals("Wallpaper Updated Successfully", ShadowToast.getTextOfLatestToast());

        tap(d, R.id.image_view);
        assertEquals(View.GONE, visibility(d, R.id.blurview2));
        // Saturation 0 gives a greyscale matrix whose second entry is the green weight 0.715, so
        // the committed tint survives closing the panel.
        assertEquals(0.715f, previewMatrix(d)[1], 0.01f);

        // featured, but no prompt for a premium user; the edited image is saved
        tap(d, R.id.btn_download);
        awaitToast("Wallpaper saved successfully");
        assertFalse(promptShown());
        assertEquals(1, savedPictures().length);
    }

    // ---- Share ----

    @Test
    public void shareSendsTheStoreLinkAsText() {
        // Sharing needs no loaded image, so the test does not wait for one.
        WallpaperDetails d = open(tapInGrid(PLAIN));
        tap(d, R.id.btn_share);
        Intent sent = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text is the app's promotion line followed by its store listing link, checked
        // exactly.
        assertEquals("Find clean, minimal wallpapers with the Minimalist Wallpapers app!\n"
                + "https://play.google.com/store/apps/details?id=com.evviro.minimalistwallpapers",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- Featured gate ----

    @Test
    public void featuredInfoForAFreeUserNeedsAnAdWhichOpensThePanelOnce() {
        WallpaperDetails d = openLoaded(tapInGrid(FEATURED));

        tap(d, R.id.btn_info);
        Dialog prompt = latestDialog();
        // The prompt opens instead of the panel.
        assertEquals(View.GONE, visibility(d, R.id.blurview3));
        prompt.findViewById(R.id.cancel).performClick();
        // Cancel only closes the prompt.
        assertFalse(prompt.isShowing());

        tap(d, R.id.btn_info);
        prompt = latestDialog();
        // remove_ads starts PremiumActivity.
        prompt.findViewById(R.id.remove_ads).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

        // watchAd loads and shows the ad, then asserts that the prompt is gone.
        watchAd(prompt);
        // The ad's reward opens the info panel, which then fills in.
        TestSupport.waitFor(() -> text(d, R.id.res_size).equals("180 x 320"));
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview3));

        tap(d, R.id.image_view);
        tap(d, R.id.btn_info); // the reward was used up
        // A new prompt is shown, and the panel stays closed.
        assertNotSame(prompt, latestDialog());
        assertTrue(latestDialog().isShowing());
        assertEquals(View.GONE, visibility(d, R.id.blurview3));
    }

    @Test
    public void featuredDownloadAndSetForAFreeUserRunOncePerAd() {
        WallpaperDetails d = openLoaded(tapInGrid(FEATURED));

        tap(d, R.id.btn_download);
        // A free user on a featured post gets the prompt, labelled for the action it gates.
        assertEquals("WATCH AD TO DOWNLOAD", text(latestDialog().findViewById(android.R.id.content), R.id.watch_ads_to_action));
        // Nothing is saved until an ad has been watched.
        assertEquals(0, savedPictures().length);
        watchAd(latestDialog());
        awaitToast("Wallpaper saved successfully");
        assertEquals(1, savedPictures().length);
        tap(d, R.id.btn_download); // the reward was used up
        Dialog again = latestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.cancel).performClick();
        // A full second with no further file shows that cancel saved nothing.
        TestSupport.idle(1000);
        assertEquals(1, savedPictures().length);

        tap(d, R.id.btn_set);
        Dialog prompt = latestDialog();
        assertEquals("WATCH AD TO SET", text(prompt.findViewById(android.R.id.content), R.id.watch_ads_to_action));
        watchAd(prompt);
        // After the ad, the set chooser opens; it is recognised by button_first.
        assertNotNull(latestDialog().findViewById(R.id.button_first));
        assertTrue(latestDialog().isShowing());
    }

    // ---- Screen ----

    @Test
    public void tapOnImageTogglesControlsOrClosesThePanelAndBackLeaves() {
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN));
        // The desktop buttons stay hidden in the mobile layout.
        assertEquals(View.GONE, visibility(d, R.id.btn_infos));
        assertEquals(View.GONE, visibility(d, R.id.btn_set_d));
        // The first tap hides the controls in blurview, and the second brings them back fully
        // opaque.
        tap(d, R.id.image_view);
        assertEquals(View.GONE, visibility(d, R.id.blurview));
        tap(d, R.id.image_view);
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview));
        assertEquals(1f, d.findViewById(R.id.blurview).getAlpha(), 0.001f);

        tap(d, R.id.btn_info);
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview3));
        // While the info panel is open, a tap on the image closes the panel and leaves the
        // controls shown.
        tap(d, R.id.image_view);
        assertEquals(View.GONE, visibility(d, R.id.blurview3));
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview));

        // btn_back finishes the screen.
        tap(d, R.id.btn_back);
        assertTrue(d.isFinishing());

        // The toolbar's navigation button is an ImageButton child; clicking every such child must
        // finish the screen.
        WallpaperDetails other = open(tapInGrid(PLAIN));
        ViewGroup toolbar = other.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(other.isFinishing());
    }

    @Test
    public void desktopEntryShowsTheDesktopButtonsWhichOpenInfoAndSet() {
        // "desktop" hides the mobile buttons and shows btn_infos and btn_set_d, which open the
        // same panel and chooser.
        WallpaperDetails d = openLoaded(tapInGrid(PLAIN).putExtra("which_one", "desktop"));
        for (int id : new int[]{R.id.btn_info, R.id.btn_set, R.id.btn_edit, R.id.favBtn}) {
            assertEquals(View.GONE, visibility(d, id));
        }
        assertEquals(View.VISIBLE, visibility(d, R.id.btn_infos));
        assertEquals(View.VISIBLE, visibility(d, R.id.btn_set_d));

        tap(d, R.id.btn_infos);
        assertEquals(View.VISIBLE, visibility(d, R.id.blurview3));
        // The info panel fills in just as it does on mobile.
        TestSupport.waitFor(() -> text(d, R.id.res_size).equals("180 x 320"));

        tap(d, R.id.btn_set_d);
        assertNotNull(latestDialog().findViewById(R.id.button_first));
        assertTrue(latestDialog().isShowing());
    }
}
