/*
 * Drives ActivitySearch in Robolectric against the local API replacement, which TestSupport starts
 * on the port Config.MAN points at. Each test opens the screen from the launcher intent and waits
 * on the main looper until a reply sets a new grid adapter. It then reads the shown image ids by
 * reflection from the adapter's list. Other private state is reached the same way:
 * SwipeRefreshLayout's listener to trigger a refresh, and MySingleton's queue to watch which
 * requests are sent. Ads are counted from log lines, and settings are written straight into the
 * SharedPref file.
 */
package com.evviro.minimalistwallpapers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evviro.minimalistwallpapers.Config;
import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.TestSupport;
import com.evviro.minimalistwallpapers.helper.MySingleton;
import com.evviro.minimalistwallpapers.helper.SharedPref;
import com.evviro.minimalistwallpapers.model.Image;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchTest {
    /**
     * The first page of the newest-first listing for an empty query, 42 posts per page; the tap
     * test fetches it directly to compare extras against.
     */
    private static final String PAGE_1 = "get_search&order=ORDER%20BY%20g.id%20DESC&count=42&search=&page=1";

    @Before
    public void setUp() throws Exception {
        // startServer starts a server only when none is running; it runs before every test because
        // serverDownShowsConnectionMessage stops it.
        TestSupport.startServer();
    }

    @Test
    public void launchShowsQueryAndNewestPageInTwoColumnGrid() throws Exception {
        ActivitySearch a = open(TestSupport.launcherIntent());
        assertEquals("", field(a));
        assertEquals("", title(a));
        RecyclerView rv = loaded(a, null);
        // With no query, the first page is ids 50 down to 9: 50 - 9 + 1 = 42 posts, the page size.
        assertEquals(desc(50, 9), ids(rv));
        StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
        assertEquals(2, lm.getSpanCount());
        assertEquals(StaggeredGridLayoutManager.VERTICAL, lm.getOrientation());

        // Both extra keys are read as the starting query, and each fills the field and the toolbar
        // title alike.
        for (String key : new String[] {"search", "bt_search"}) {
            ActivitySearch b = open(TestSupport.launcherIntent().putExtra(key, "aurora"));
            assertEquals(key, "aurora", field(b));
            assertEquals(key, "aurora", title(b));
            assertEquals(key, List.of("24"), ids(loaded(b, null)));
        }
        ActivitySearch c = open(TestSupport.launcherIntent().putExtra("search", "red fox"));
        assertEquals("red fox", title(c));
        // A two-word query still finds exactly post 42.
        assertEquals(List.of("42"), ids(loaded(c, null)));
    }

    @Test
    public void noPostsShowToastAndEmptyState() {
        ActivitySearch a = open(TestSupport.launcherIntent().putExtra("search", "qxzvkw"));
        TextView walls = a.findViewById(R.id.no_found_walls);
        // Waits on the empty-state text, because this reply never sets an adapter.
        TestSupport.waitFor(() -> walls.getVisibility() == View.VISIBLE);
        assertEquals("No Found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_found_anim).getVisibility());
        assertNull(grid(a).getAdapter());
    }

    @Test
    public void serverDownShowsConnectionMessage() throws Exception {
        // With the server down the request fails, and the finally block restarts the server so
        // that later tests find it.
        TestSupport.stopServer();
        try {
            ActivitySearch a = open(TestSupport.launcherIntent());
            TextView walls = a.findViewById(R.id.no_found_walls);
            TestSupport.waitFor(() -> walls.getVisibility() == View.VISIBLE);
            assertEquals("Check Your Internet Connection", walls.getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.no_found_anim).getVisibility());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void imeSearchReplacesGridWithThatQuerysPosts() throws Exception {
        ActivitySearch a = open(TestSupport.launcherIntent());
        RecyclerView rv = loaded(a, null);
        // The grid must have laid out its rows before the search, so that the scroll below acts on
        // real children.
        TestSupport.waitFor(() -> rv.getChildCount() > 0 && !rv.isLayoutRequested());
        EditText et = a.findViewById(R.id.et_search);
        et.setText("Night Skyline");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rv.scrollBy(0, 3000); // before the reply: the emptied list must not be scrolled into
        assertEquals(List.of("31"), ids(loaded(a, rv.getAdapter())));

        pullToRefresh(a); // reloads the typed query, not the one the screen opened with
        assertEquals(List.of("31"), ids(loaded(a, rv.getAdapter())));
    }

    @Test
    public void emptyQuerySendsNoRequestAndEmptiesList() throws Exception {
        ActivitySearch a = open(TestSupport.launcherIntent().putExtra("search", "aurora"));
        RecyclerView rv = loaded(a, null);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The listener records every request queued while the empty query is submitted; the
        // finally block removes it even if the submission throws.
        RequestQueue queue = requestQueue();
        List<Request<?>> queued = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.add(request);
            }
        };
        queue.addRequestEventListener(listener);
        try {
            EditText et = a.findViewById(R.id.et_search);
            et.setText("");
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } finally {
            queue.removeRequestEventListener(listener);
        }
        assertEquals(List.of(), queued);
        // The empty query must empty the list itself, not just skip the request.
        assertEquals(0, rv.getAdapter().getItemCount());
        TestSupport.idle(100);
        assertEquals(0, rv.getChildCount()); // the grid was told, so no stale thumbnail stays
    }

    @Test
    public void clearButtonShowsForNonBlankTextAndClears() {
        ActivitySearch a = open(TestSupport.launcherIntent());
        EditText et = a.findViewById(R.id.et_search);
        View clear = a.findViewById(R.id.bt_clear);
        assertEquals(View.GONE, clear.getVisibility());
        // Blank text keeps the clear button hidden; any non-blank text, even with a leading space,
        // shows it.
        et.setText("   ");
        assertEquals(View.GONE, clear.getVisibility());
        et.setText(" sky");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", et.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void scrollAppendsPagesAndPullToRefreshReloadsPageOne() throws Exception {
        ActivitySearch a = open(TestSupport.launcherIntent());
        RecyclerView rv = loaded(a, null);
        // One drag to the end loads page 2, ids 8 to 1, so the list grows from 42 to 50 posts.
        dragToEnd(rv);
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == 50);
        assertEquals(desc(50, 1), ids(rv));

        pullToRefresh(a);
        // The refresh sets a new adapter that holds only page 1 again.
        assertEquals(desc(50, 9), ids(loaded(a, rv.getAdapter())));

        // paging starts over from page 2, and past the last page only the toast answers
        dragToEnd(rv);
        // A second drag after the refresh loads page 2 again, bringing the list back to 50 posts.
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == 50);
        dragToEnd(rv);
        // The next page has nothing, so the list stays at ids 50 to 1 and only the toast answers.
        TestSupport.waitFor(() -> "No Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(desc(50, 1), ids(rv));
    }

    @Test
    public void tapOpensWallpaperDetailsWithThatPostsExtras() throws Exception {
        ActivitySearch a = open(TestSupport.launcherIntent());
        RecyclerView rv = loaded(a, null);
        // Waits until position 1 is bound, so that its cell has a click listener.
        TestSupport.waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperDetails.class.getName(), next.getComponent().getClassName());

        JSONObject post;
        // Fetched outside the app as the reference; index 1 of page 1 is post 49.
        try (InputStream in = new URL(Config.MAN + PAGE_1).openStream()) {
            post = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("posts").getJSONObject(1);
        }
        assertEquals("49", post.getString("image_id"));
        assertEquals("mobile", next.getStringExtra("which_one"));
        // Pairs of extra key and API key: "w" carries image_name, "id" image_id, "t" thumb_url,
        // "u" image_url, "f" featured and "c_name" category_name; the rest keep the API's key.
        String[] extraToKey = {"w", "image_name", "id", "image_id", "t", "thumb_url", "u", "image_url",
            "f", "featured", "c_name", "category_name", "image_upload", "image_upload", "type", "type",
            "resolution", "resolution", "size", "size", "mime", "mime", "downloads", "downloads",
            "tags", "tags", "category_id", "category_id", "views", "views"};
        for (int i = 0; i < extraToKey.length; i += 2) {
            assertEquals(extraToKey[i], post.getString(extraToKey[i + 1]), next.getStringExtra(extraToKey[i]));
        }
    }

    @Test
    public void freeUserHasBannerAndInterstitialOnEverySixthOpening() {
        List<Integer> shownAt = new ArrayList<>();
        // Opens the screen twelve times and records each opening at which a new interstitial was
        // logged; only the sixth and the twelfth may show one.
        for (int n = 1; n <= 12; n++) {
            ActivitySearch a = open(TestSupport.launcherIntent());
            assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
            // 1100 ms of looper time gives any delayed ad time to show and log before the count is
            // read.
            TestSupport.idle(1100);
            if (adsShown() > shownAt.size()) {
                shownAt.add(n);
            }
        }
        assertEquals(List.of(6, 12), shownAt);
    }

    @Test
    public void premiumUserHasNoBannerAndNoInterstitial() {
        // SUBS set to false marks a premium user; SharedPref's default of true is the free one.
        settings().edit().putBoolean(SharedPref.SUBS, false).commit();
        ActivitySearch a = open(TestSupport.launcherIntent());
        TestSupport.idle(1100);
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(0, adsShown());
        SharedPreferences counter = a.getSharedPreferences(ActivitySearch.SHARED_PREFS, Context.MODE_PRIVATE);
        // The opening counter stored under ActivitySearch.TEXT is never written for a premium
        // user.
        assertNull(counter.getString(ActivitySearch.TEXT, null));
    }

    @Test
    public void amoledAndFontSettingsRestyleTheScreen() {
        settings().edit().putBoolean(SharedPref.AMOLED, true).commit();
        ActivitySearch a = open(TestSupport.launcherIntent());
        int amoled = a.getColor(R.color.amoled_color);
        for (int id : new int[] {R.id.appbarlayout, R.id.toolbar, R.id.relative_search_bg, R.id.recyclerView}) {
            // Each of the four views gets a plain ColorDrawable in the AMOLED colour; the resource
            // entry name labels a failure.
            assertEquals(a.getResources().getResourceEntryName(id), Integer.valueOf(amoled), color(a, id));
        }
        String lato = a.obtainStyledAttributes(R.style.lato, new int[] {android.R.attr.fontFamily}).getString(0);
        assertNotNull(lato);
        // With no font setting, the theme's font family differs from the one the lato style sets.
        assertNotEquals(lato, fontFamily(a));

        settings().edit().putBoolean(SharedPref.AMOLED, false).putString(SharedPref.FONT, "lato").commit();
        ActivitySearch b = open(TestSupport.launcherIntent());
        assertEquals(lato, fontFamily(b));
        // With AMOLED off, the grid has no colour background, so color() returns null.
        assertNull(color(b, R.id.recyclerView));
    }

    // ---- helpers ----

    private static ActivitySearch open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
    }

    private static RecyclerView grid(ActivitySearch a) {
        return a.findViewById(R.id.recyclerView);
    }

    /** Waits until a response has set a grid adapter other than {@code old}; returns the grid. */
    private static RecyclerView loaded(ActivitySearch a, RecyclerView.Adapter<?> old) {
        RecyclerView rv = grid(a);
        // Compared by identity because each reply installs a new adapter; passing the previous
        // adapter waits for the next reply.
        TestSupport.waitFor(() -> rv.getAdapter() != null && rv.getAdapter() != old);
        return rv;
    }

    /** Image ids of the list the grid's adapter shows, in order. */
    @SuppressWarnings("unchecked")
    private static List<String> ids(RecyclerView rv) throws Exception {
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        // Takes the first List field declared by the adapter's class, which in
        // CategoryWallpapersAdapter is its data.
        for (Field f : adapter.getClass().getDeclaredFields()) {
            if (List.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                List<String> ids = new ArrayList<>();
                for (Image image : (List<Image>) f.get(adapter)) {
                    ids.add(image.getImage_id());
                }
                // Guards against reading a list other than the one the adapter counts.
                assertEquals(adapter.getItemCount(), ids.size());
                return ids;
            }
        }
        throw new AssertionError("adapter holds no list");
    }

    private static List<String> desc(int from, int to) {
        List<String> ids = new ArrayList<>();
        // Counts down inclusively: desc(50, 9) gives "50", "49" through "9", which is 42 strings.
        for (int id = from; id >= to; id--) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    private static String field(ActivitySearch a) {
        return ((EditText) a.findViewById(R.id.et_search)).getText().toString();
    }

    private static String title(ActivitySearch a) {
        return String.valueOf(((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    /** Drags the grid upwards with the finger until it can scroll no further, then lifts it. */
    private static void dragToEnd(RecyclerView rv) {
        // Waits for laid-out rows, so that canScrollVertically reflects the content.
        TestSupport.waitFor(() -> rv.getChildCount() > 0 && !rv.isLayoutRequested());
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f;
        // One pixel above the bottom edge, so the down event lands inside the grid.
        float y = rv.getHeight() - 1;
        touch(rv, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Moves the finger up 100 px per 10 ms of event time while the grid can still scroll down,
        // with at most 199 moves.
        for (int i = 1; i < 200 && rv.canScrollVertically(1); i++) {
            y -= 100;
            touch(rv, t, t + i * 10L, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(rv, t, t + 5000, MotionEvent.ACTION_UP, x, y);
    }

    private static void pullToRefresh(ActivitySearch a) throws Exception {
        // Triggers the refresh through the listener the activity registered, without a pull
        // gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swiperefreshlayout))).onRefresh();
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        // Built at (x, y) with no meta state, and recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static RequestQueue requestQueue() throws Exception {
        MySingleton singleton = MySingleton.getInstance(RuntimeEnvironment.getApplication());
        for (Field f : MySingleton.class.getDeclaredFields()) {
            // Found by type, since MySingleton has a single RequestQueue field.
            if (f.getType() == RequestQueue.class) {
                f.setAccessible(true);
                return (RequestQueue) f.get(singleton);
            }
        }
        throw new AssertionError("no request queue");
    }

    private static long adsShown() {
        // Only log lines under the tag Interstitial with exactly this message count as a shown ad.
        return ShadowLog.getLogsForTag("Interstitial").stream()
                .filter(item -> "The ad was shown.".equals(item.msg)).count();
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SharedPref.PREFS, Context.MODE_PRIVATE);
    }

    private static Integer color(ActivitySearch a, int id) {
        Drawable bg = a.findViewById(id).getBackground();
        // Null for any background that is not a plain colour, including no background at all.
        return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : null;
    }

    private static String fontFamily(ActivitySearch a) {
        return a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.fontFamily}).getString(0);
    }
}
