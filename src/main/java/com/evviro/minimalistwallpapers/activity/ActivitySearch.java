/*
 * Searches a remote wallpaper server and shows the results in a two-column staggered grid, loading
 * more pages as the user scrolls. The query comes from the launching intent or from the search
 * field. It is split into a fixed prefix QR1 and a query-bearing QR2 so the page number can go
 * last, and jsonRequest, jsonUpdated and parseWalls all build their URLs from these parts. Each
 * response handler parses the posts array into Image objects and appends them to the shared mData
 * list, which initComponent binds to a fresh adapter. Banner and interstitial ads load only when
 * the stored getSubs flag is true.
 */
package com.evviro.minimalistwallpapers.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.evviro.minimalistwallpapers.Config;
import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.adapter.CategoryWallpapersAdapter;
import com.evviro.minimalistwallpapers.helper.Helper;
import com.evviro.minimalistwallpapers.helper.MySingleton;
import com.evviro.minimalistwallpapers.helper.SharedPref;
import com.evviro.minimalistwallpapers.model.Image;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks share state through fields: page and the URL parts decide what the next request
 * fetches, and mData holds every result loaded for the current query.
 */
public class ActivitySearch extends AppCompatActivity {
    private LinearProgressIndicator linearProgressIndicator;
    private CircularProgressIndicator circularProgressIndicator;
    private JsonObjectRequest request;
    private EditText et_search;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Image> mData;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    MaterialToolbar materialToolbar;
    /**
     * page is the last page requested. It starts at 1 and parseWalls raises it before each
     * request. The three counts are scratch values that onScrolled overwrites on every call.
     */
    int page, visibleItemCount, totalItemCount, pastVisiblesItems;
    String search, bt_search, cat_name, URL, QR1, QR2;
    SharedPref sharedPref;
    /**
     * Set by a drag and cleared when a page load starts, so each further load needs a new drag.
     */
    Boolean isScrolling = false;
    /**
     * SHARED_PREFS and TEXT name the preferences file and key of the interstitial counter, which
     * is stored as a decimal string.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TEXT = "text";


    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The text is trimmed, so a field holding only spaces hides the clear button. The
            // search action below compares the untrimmed text, so such a query is still sent.
            if (charSequence.toString().trim().length() == 0) {
                findViewById(R.id.bt_clear).setVisibility(View.GONE);
            } else {
                findViewById(R.id.bt_clear).setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The order matters. Views are looked up only after setContentView, mData exists before
        // the search action or a refresh can use it, and jsonRequest runs last, once URL and the
        // list are ready.
        super.onCreate(savedInstanceState);
        Helper.transparentStatusBarNavigation(this);
        setContentView(R.layout.activity_search);
        sharedPref = new SharedPref(this);
        // AMOLED mode paints the app bar, toolbar and search background with the amoled colour
        // before the font theme is chosen.
        if (sharedPref.loadAmoled()) {
            AppBarLayout appBarLayout = findViewById(R.id.appbarlayout);
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.amoled_color));
            MaterialToolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getResources().getColor(R.color.amoled_color));
            RelativeLayout relativeLayout = findViewById(R.id.relative_search_bg);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.amoled_color));
            setTheme(R.style.amoled_theme);
            Helper.amoledStatusBarNavigation(this);
        }
        // The four alternatives cover both values of each flag, so this block always runs. A font
        // name outside the six listed leaves the theme unchanged.
        if (sharedPref.loadNightModeState() | !sharedPref.loadNightModeState() | sharedPref.loadAmoled() |
                !sharedPref.loadAmoled()) {
            if (sharedPref.getFont().equals("unisans")) {
                setTheme(R.style.uni_sans);
            } else if (sharedPref.getFont().equals("helvetica")) {
                setTheme(R.style.helvetica);
            } else if (sharedPref.getFont().equals("lato")) {
                setTheme(R.style.lato);
            } else if (sharedPref.getFont().equals("manrope")) {
                setTheme(R.style.manrope);
            } else if (sharedPref.getFont().equals("titillium")) {
                setTheme(R.style.titleium);
            } else if (sharedPref.getFont().equals("nothing")) {
                setTheme(R.style.nothing);
            }
        }
        linearProgressIndicator = findViewById(R.id.progress_bar);
        et_search = findViewById(R.id.et_search);
        et_search.addTextChangedListener(textWatcher);
        // Returning true consumes the IME search action. Any other action returns false and keeps
        // its default handling.
        et_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An empty query sends no request and just empties the list and the grid.
                if (et_search.getText().toString().equals("")) {
                    hideKeyboard();
                    mData.clear();
                    initComponent(mData);
                } else {

                    Log.d("Changed", String.valueOf(et_search.getText()));
                    hideKeyboard();
                    // jsonUpdated also resets page and rewrites QR1 and QR2, so later scroll loads
                    // and refreshes follow the typed query.
                    jsonUpdated(String.valueOf(et_search.getText()));
                    // Volley delivers the response later on the main thread, so this clear runs
                    // before the new results are added. The list ends up holding only the new
                    // query's posts, and the grid shows the emptied list until then.
                    mData.clear();
                    initComponent(mData);



                }
                return true;
            }
            return false;


        });

        // Clearing the text fires the watcher, which then hides the button.
        findViewById(R.id.bt_clear).setOnClickListener(view -> et_search.setText(""));
        // The button starts hidden. The setText further down runs after this, and the watcher
        // shows the button again when the initial query is not empty.
        findViewById(R.id.bt_clear).setVisibility(View.GONE);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads only when getSubs() returns true. Otherwise its view is removed from
        // the layout.
        if (sharedPref.getSubs()) {
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        if (sharedPref.getSubs()) {
            loadInterstitialAdNetwork();
            // The show step waits one second. The interstitial appears only if loading has
            // finished by then; otherwise mInterstitialAd is still null and nothing is shown or
            // counted.
            showInterstitialAdNetwork();
        }



        Intent intent = getIntent();
        search = intent.getStringExtra("search");
        bt_search = intent.getStringExtra("bt_search");

        // Missing extras become empty strings so the concatenations below never insert the text
        // "null" into the field, the title or the URL.
        if (search == null) {
            search = "";
        }
        if (bt_search == null) {
            bt_search = "";
        }

        // The query is both extras joined. For example, search "sky" with no bt_search gives
        // "sky". This setText also fires the watcher.
        et_search.setText(search + bt_search);
        page = 1;
        QR1 = "get_search&order=ORDER%20BY%20g.id%20DESC&count=";
        // Uri.encode escapes spaces and reserved characters, so "blue sky" is sent as
        // "blue%20sky".
        QR2 = "&search=" + Uri.encode(search + bt_search) + "&page=";
        // The URL is Config.MAN, then QR1, the literal 42, QR2, and the page number. The page is
        // always last, so paging only has to append a different number.
        URL = Config.MAN + QR1 + 42 + QR2 + page;


        circularProgressIndicator = findViewById(R.id.circular_indicator);
        swipeRefreshLayout = findViewById(R.id.swiperefreshlayout);
        // This single list is shared by every handler and adapter. It is only cleared, never
        // replaced.
        mData = new ArrayList<>();

        materialToolbar = findViewById(R.id.toolbar);
        materialToolbar.setTitle(search+bt_search);

        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon acts as the back button.
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 1 makes the next scroll load ask for page 2 again.
                page = 1;
                // QR1 and QR2 hold the latest search, so a typed query is refreshed, not the first.
                URL = Config.MAN + QR1 + 42 + QR2 + page;

                initComponent(mData);
                jsonRequest();
                // As with the search action, this clear runs before the response arrives, so after
                // a refresh the list holds only the fresh page 1.
                mData.clear();
                // The spinner is stopped at once instead of waiting for the response.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        sharedPref = new SharedPref(this);
        // This second AMOLED block also paints the grid background, which the first block could
        // not reach.
        if (sharedPref.loadAmoled()) {

            AppBarLayout appBarLayout = findViewById(R.id.appbarlayout);
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.amoled_color));
            recyclerView.setBackgroundColor(getResources().getColor(R.color.amoled_color));
            setTheme(R.style.amoled_theme);
            Helper.amoledStatusBarNavigation(this);
        }

        // Loads the first page for the query from the intent.
        jsonRequest();
    }


    /**
     * Uses the focused view's window token. With no focused view there is nothing to hide, and
     * nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a new adapter and layout manager on each call, bound to the list passed in. Every
     * caller passes mData, so items added to it later reach the adapter once it is notified.
     */
    private void initComponent(List<Image> list) {
        CategoryWallpapersAdapter recyclerViewAdapter = new CategoryWallpapersAdapter(this, list);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Setting the pool size for view type 0 to zero discards rows that scroll out instead of
        // reusing them.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only a user drag sets the flag. Flings and programmatic scrolls alone never
                // start a page load.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = staggeredGridLayoutManager.getChildCount();
                totalItemCount = staggeredGridLayoutManager.getItemCount();
                // This is the first visible position in span 0 only. The other column of the
                // staggered grid may start at a different position.
                pastVisiblesItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(null)[0];

                // Load the next page once the user has scrolled to the end of the list
                if (isScrolling && (visibleItemCount + pastVisiblesItems == totalItemCount)) {
                    // The flag is cleared first so later onScrolled calls in the same drag do not
                    // start a second load. Example: 42 items, 10 attached children and first
                    // visible position 32 give 10 + 32 == 42, so the load starts.
                    isScrolling = false;

                    // The bar is hidden again by parseWalls once a response is handled.
                    linearProgressIndicator.setVisibility(View.VISIBLE);


                    // This adapter is passed in so parseWalls notifies the one currently bound to
                    // the grid.
                    parseWalls(recyclerViewAdapter);
                }
            }
        });
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }



    /**
     * Starts a page-1 request for a new query. It stores the new QR1 and QR2 so that later paging
     * and refreshes use the same query.
     */
    private void jsonUpdated(String query) {
        page = 1;
        QR1 = "get_search&order=ORDER%20BY%20g.id%20DESC&count=";
        QR2 = "&search=" + Uri.encode(query) + "&page=";
        String url = Config.MAN + QR1 + 42 + QR2 + page;

        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(JSONObject response) {
                // Any earlier "no results" message is hidden before the new posts are checked.
                findViewById(R.id.no_found_anim).setVisibility(View.GONE);
                findViewById(R.id.no_found_walls).setVisibility(View.GONE);

                try {
                    // A response with no "posts" key throws here and goes to the catch below.
                    JSONArray jsonArray = response.getJSONArray("posts");
                    // An empty array shows the no-results views. The loop then adds nothing and
                    // the grid is rebound to the empty list.
                    if (jsonArray.length() == 0) {
                        findViewById(R.id.no_found_anim).setVisibility(View.VISIBLE);
                        findViewById(R.id.no_found_walls).setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonSectionObject = jsonArray.getJSONObject(i);
                        Image image = new Image();
                        image.setImage_id(jsonSectionObject.getString("image_id"));
                        image.setImage_name(jsonSectionObject.getString("image_name"));
                        image.setImage_upload(jsonSectionObject.getString("image_upload"));
                        image.setImage_url(jsonSectionObject.getString("image_url"));
                        image.setThumb_url(jsonSectionObject.getString("thumb_url"));
                        image.setType(jsonSectionObject.getString("type"));
                        image.setResolution(jsonSectionObject.getString("resolution"));
                        image.setSize(jsonSectionObject.getString("size"));
                        image.setMime(jsonSectionObject.getString("mime"));
                        image.setDownloads(jsonSectionObject.getString("downloads"));
                        image.setFeatured(jsonSectionObject.getString("featured"));
                        image.setTags(jsonSectionObject.getString("tags"));
                        image.setCategory_id(jsonSectionObject.getString("category_id"));
                        image.setCategory_name(jsonSectionObject.getString("category_name"));
                        image.setViews_count(jsonSectionObject.getString("views"));



                        mData.add(image);
                        // This runs inside the loop, so the spinner is hidden only when at least
                        // one post parses.
                        circularProgressIndicator.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                } catch (JSONException e) {
                    // If any field of a post is missing, getString throws. Posts parsed before it
                    // stay in mData, the rest are skipped, and the spinner is shown.
                    circularProgressIndicator.setVisibility(View.VISIBLE);

                }

                // The grid is rebound to a new adapter even when no post was added.
                initComponent(mData);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error shows only the spinner, with no message.
                circularProgressIndicator.setVisibility(View.VISIBLE);


            }
        });

        MySingleton.getInstance(ActivitySearch.this).addToRequestQueue(request);
    }

    /**
     * Loading is asynchronous. mInterstitialAd is set only in onAdLoaded and becomes null again on
     * a load failure.
     */
    private void loadInterstitialAdNetwork() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.admob_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Once an ad is dismissed, the next one starts loading so a later show has
                        // one ready.
                        loadInterstitialAdNetwork();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("Interstitial", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The ad is cleared once shown so it cannot be shown twice. A failed show
                        // leaves it set.
                        mInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }

                });
                Log.i("Interstitial", "onAdLoaded");

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                Log.i("Interstitial", loadAdError.getMessage());
                mInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");

            }
        });
    }

    /**
     * Waits one second, then fetches the next page for the current QR1 and QR2, appends its posts
     * to mData and notifies the given adapter.
     */
    private void parseWalls(CategoryWallpapersAdapter adapter) {

        // The no-argument Handler uses the calling thread's looper. It is called from onScrolled,
        // so the delayed work runs on the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // page is raised before the response is known. An empty or failed page still
                // counts, and the next scroll load asks for the page after it.
                page++;
                request = new JsonObjectRequest(Request.Method.GET, Config.MAN + QR1 + 42 + QR2 + page, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // This is a text match on the serialized response. It holds only when
                            // "status":"ok" is directly followed by a count of 0.
                            if (String.valueOf(response).contains("{\"status\":\"ok\",\"count\":0")) {
                                Log.d("Limit", "Empty ");
                                Toast.makeText(ActivitySearch.this, "No Found", Toast.LENGTH_LONG).show();

                                linearProgressIndicator.setVisibility(View.GONE);
                                // The early return skips notifyDataSetChanged because nothing was
                                // added.
                                return;
                            } else {

                                linearProgressIndicator.setVisibility(View.GONE);
                                JSONArray jsonArray = response.getJSONArray("posts");
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonSectionObject = jsonArray.getJSONObject(i);
                                    Image image = new Image();
                                    image.setImage_id(jsonSectionObject.getString("image_id"));
                                    image.setImage_name(jsonSectionObject.getString("image_name"));
                                    image.setImage_upload(jsonSectionObject.getString("image_upload"));
                                    image.setImage_url(jsonSectionObject.getString("image_url"));
                                    image.setThumb_url(jsonSectionObject.getString("thumb_url"));
                                    image.setType(jsonSectionObject.getString("type"));
                                    image.setResolution(jsonSectionObject.getString("resolution"));
                                    image.setSize(jsonSectionObject.getString("size"));
                                    image.setMime(jsonSectionObject.getString("mime"));
                                    image.setDownloads(jsonSectionObject.getString("downloads"));
                                    image.setFeatured(jsonSectionObject.getString("featured"));
                                    image.setTags(jsonSectionObject.getString("tags"));
                                    image.setCategory_id(jsonSectionObject.getString("category_id"));
                                    image.setCategory_name(jsonSectionObject.getString("category_name"));
                                    image.setViews_count(jsonSectionObject.getString("views"));

                                    // mData is the list the adapter holds, so these items show up
                                    // after the notify below.
                                    mData.add(image);
                                    circularProgressIndicator.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Posts parsed before the failing one remain in mData. The catch skips
                            // the notify, so they appear only when the adapter is next refreshed.
                            circularProgressIndicator.setVisibility(View.VISIBLE);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A request error hides the circular indicator.
                        circularProgressIndicator.setVisibility(View.GONE);

                    }

                });
                MySingleton.getInstance(ActivitySearch.this).addToRequestQueue(request);
                // This runs right after the request is queued and before any response, so it only
                // redraws the current list.
                adapter.notifyDataSetChanged();
            }
        }, 1000);

    }


    // Shows the interstitial on every sixth call, counting calls in shared preferences
    private void showInterstitialAdNetwork() {
        // Runs on the main looper after one second, which gives the load started just before it a
        // chance to finish.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // Null means the ad has not loaded yet or was already shown. Such a call does not
            // advance the counter.
            if (mInterstitialAd != null) {
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                // Falls back to "1" when the key is absent, as on first use or after the clear
                // below.
                String text_update = sharedPreferences.getString(TEXT,"1");
                int number = Integer.parseInt(text_update);
                // Trace from an empty file: calls one to five store 2, 3, 4, 5 and 6, and the
                // sixth call reads 6 and shows the ad.
                if (number == 6) {
                    mInterstitialAd.show(ActivitySearch.this);
                    SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                    // This clears every key in the SHARED_PREFS file, not only TEXT. The next
                    // read then falls back to "1" and the cycle restarts.
                    preferences.edit().clear().apply();
                } else {
                    number++;
                    String new_text = String.valueOf(number);
                    // The incremented count is written back as a string, matching how it is read
                    // above.
                    SharedPreferences.Editor editor= getSharedPreferences(SHARED_PREFS,MODE_PRIVATE).edit();
                    editor.putString(TEXT,new_text);
                    editor.apply();

                }
            }
        }, 1000);
    }

    /**
     * Fetches whatever the URL field holds; this method does not rebuild it. The posts are
     * appended to mData and the grid is rebound.
     */
    protected void jsonRequest() {
        request = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONObject response) {

                // Both the spinner and any earlier no-results views are hidden before the response
                // is read.
                circularProgressIndicator.setVisibility(View.GONE);
                findViewById(R.id.no_found_anim).setVisibility(View.GONE);
                findViewById(R.id.no_found_walls).setVisibility(View.GONE);


                try {
                    // The same serialized-text check for an empty result as in parseWalls.
                    if (String.valueOf(response).contains("{\"status\":\"ok\",\"count\":0")) {


                        Toast.makeText(ActivitySearch.this, "No Found", Toast.LENGTH_SHORT).show();

                        findViewById(R.id.no_found_anim).setVisibility(View.VISIBLE);
                        findViewById(R.id.no_found_walls).setVisibility(View.VISIBLE);

                        linearProgressIndicator.setVisibility(View.GONE);
                        circularProgressIndicator.setVisibility(View.GONE);
                        // Returning here skips initComponent, so the grid keeps its current
                        // adapter and list.
                        return;
                    } else {
                        JSONArray jsonArray = response.getJSONArray("posts");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonSectionObject = jsonArray.getJSONObject(i);
                            Image image = new Image();
                            image.setImage_id(jsonSectionObject.getString("image_id"));
                            image.setImage_name(jsonSectionObject.getString("image_name"));
                            image.setImage_upload(jsonSectionObject.getString("image_upload"));
                            image.setImage_url(jsonSectionObject.getString("image_url"));
                            image.setThumb_url(jsonSectionObject.getString("thumb_url"));
                            image.setType(jsonSectionObject.getString("type"));
                            image.setResolution(jsonSectionObject.getString("resolution"));
                            image.setSize(jsonSectionObject.getString("size"));
                            image.setMime(jsonSectionObject.getString("mime"));
                            image.setDownloads(jsonSectionObject.getString("downloads"));
                            image.setFeatured(jsonSectionObject.getString("featured"));
                            image.setTags(jsonSectionObject.getString("tags"));
                            image.setCategory_id(jsonSectionObject.getString("category_id"));
                            image.setCategory_name(jsonSectionObject.getString("category_name"));
                            image.setViews_count(jsonSectionObject.getString("views"));

                            mData.add(image);
                            circularProgressIndicator.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);

                        }
                    }


                } catch (JSONException e) {
                    // A missing field stops the loop. Posts parsed so far stay in mData and are
                    // still shown by initComponent below.
                    circularProgressIndicator.setVisibility(View.VISIBLE);

                }

                // Rebinds the grid to a new adapter over mData after every parsed response.
                initComponent(mData);
            }
        }, new Response.ErrorListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request reuses the no-results views with a connection message. No retry
                // is scheduled.
                circularProgressIndicator.setVisibility(View.GONE);
                findViewById(R.id.no_found_walls).setVisibility(View.VISIBLE);

                ((MaterialTextView) findViewById(R.id.no_found_walls)).setText("Check Your Internet Connection");
                findViewById(R.id.no_found_anim).setVisibility(View.VISIBLE);


            }
        });
        // Requests go through the shared queue held by MySingleton.
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    @Override
    protected void onStart() {
        // Makes sure the pull-to-refresh spinner is not left running when the screen becomes
        // visible again.
        swipeRefreshLayout.setRefreshing(false);
        super.onStart();
    }
}
