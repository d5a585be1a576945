/*
 * Shows the user's bookmarked music and movies in two grids, one per tab, filled from the server.
 * The local DataBase supplies the bookmarked post IDs for a type, Request_Content posts them to
 * the "bookmark" endpoint, and the JSON array it gets back is turned into MusicData or MovieData
 * items and added to the list behind that type's adapter. Music is requested in onCreate, and
 * movies only when the first tab is first selected. The LoadMusic and LoadMovie flags let each
 * type load once, and they are set only after a response has been fully parsed.
 */
package lanritec.ir;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.MovieAdapterCategory;
import lanritec.ir.Adapter.MusicAdapterCategory;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataModel.MovieData;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.View.RtlGridLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both grids and their lists live for the whole activity; switching tabs only changes which
 * container is visible, so loaded items are kept.
 */
public class Bookmark extends AppCompatActivity {

    /**
     * Static, but assigned again in every onCreate before any bookmark list is read from it.
     */
    public static DataBase db;
    /**
     * Music uses a 3-column grid and movies a 2-column grid.
     */
    private int spanCountMusic = 3 , spanCountMovie = 2;
    private RecyclerView loadcntmusic , loadcntmovie;
    private ImageView ic_back;
    private GridLayoutManager layoutManager , layoutManagerMovie;
    private List<MusicData> allmusic;
    private List<MovieData> allmovie;
    private MusicAdapterCategory madapter;
    private MovieAdapterCategory movieadapter;
    private TabLayout tabLayout;
    /**
     * Each flag becomes true only after that type's response has been parsed, so a failed or
     * unparsable request leaves it false and a later tab switch sends the request again.
     */
    private boolean LoadMusic = false , LoadMovie = false;

    @Override
    protected void onCreate(Bundle SavedBundle) {
        super.onCreate(SavedBundle);
        Splash.setCustomTheme(Bookmark.this);
        setContentView(R.layout.bookmark);
        loadcntmusic = findViewById(R.id.loadcntmusic);
        loadcntmovie = findViewById(R.id.loadcntmovie);
        // Both grids scroll vertically and are not reversed; each gets its own layout manager,
        // since a RecyclerView cannot share one.
        layoutManager = new RtlGridLayoutManager(this, spanCountMusic, GridLayoutManager.VERTICAL, false);
        layoutManagerMovie = new RtlGridLayoutManager(this, spanCountMovie, GridLayoutManager.VERTICAL, false);
        allmusic = new ArrayList<>();
        allmovie = new ArrayList<>();
        // The adapters keep the very lists that Request_Content clears and refills, which is why
        // notifyDataSetChanged alone updates the screen.
        madapter = new MusicAdapterCategory(Bookmark.this, allmusic);
        movieadapter = new MovieAdapterCategory(Bookmark.this, allmovie);
        loadcntmusic.setHasFixedSize(true);
        loadcntmusic.setLayoutManager(layoutManager);
        loadcntmovie.setHasFixedSize(true);
        loadcntmovie.setLayoutManager(layoutManagerMovie);
        loadcntmusic.setAdapter(madapter);
        loadcntmovie.setAdapter(movieadapter);
        // Must be created before the first ShowBookMarkList call at the end of onCreate.
        db = new DataBase(Bookmark.this);
        ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon closes the activity with the same fade as the system back button.
                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are added in a fixed order: position 0 is the movie section and position 1 is the
        // music section, and HideAllTab depends on these positions.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("بخش فیلم");
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setText("بخش موزیک");
        tabLayout.addTab(tab);
        // The music tab is selected before the listener is attached, so HideAllTab does not run
        // for it; this is why music is requested directly at the end of onCreate.
        tabLayout.getTabAt(1).select();
        // The first color is for unselected tabs (red) and the second is for the selected tab
        // (blue).
        tabLayout.setTabTextColors(Color.parseColor("#FF0000"), Color.parseColor("#0000FF"));
        // Every tab added above, two in all, gets its own inflated TextView with 16 sp text as its
        // custom view.
        for (int k = 0; k < tabLayout.getTabCount(); k++) {
            TextView tv = (TextView) LayoutInflater.from(Bookmark.this).inflate(R.layout.custom_tablayout, null);
            tv.setTextSize(16);
            tabLayout.getTabAt(k).setCustomView(tv);
        }
        // Only a new selection triggers a switch; selecting the current tab again does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                HideAllTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // LoadMusic is still false here on a fresh activity, so the first music request is always
        // sent.
        if(!LoadMusic)
            Request_Content("music", db.ShowBookMarkList("music"));
    }

    /**
     * Type must be "music" or "movie" to have any effect on the lists; PostIDs is sent unchanged
     * as the "postsid" form field.
     */
    private void Request_Content(final String Type, final String PostIDs) {
        StringRequest StringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("bookmark"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Cleared on each answer, so a second request sent before the first answered
                    // does not add the same items twice.
                    if (Type.equals("music"))
                        allmusic.clear();
                    if (Type.equals("movie"))
                        allmovie.clear();
                    // Every listed key is read with getString, so a missing key throws
                    // JSONException, the rest of the array is skipped, and the adapter is not
                    // notified.
                    if (Type.equals("music")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MusicData muz = new MusicData();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            muz.setPostID(jsonObject.getString("id"));
                            muz.setArtistFa(jsonObject.getString("artistfa"));
                            muz.setArtistEn(jsonObject.getString("artisten"));
                            muz.setTrackFa(jsonObject.getString("trackfa"));
                            muz.setTrackEn(jsonObject.getString("tracken"));
                            muz.setImage(jsonObject.getString("image"));
                            muz.setImageThumb(jsonObject.getString("imagethumb"));
                            muz.setLike(jsonObject.getString("like"));
                            muz.setCM(jsonObject.getString("comment"));
                            muz.setPostView(jsonObject.getString("view"));
                            allmusic.add(muz);
                        }
                        // Called once after the loop rather than once per item.
                        madapter.notifyDataSetChanged();
                    }
                    if (Type.equals("movie")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MovieData Movie = new MovieData();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Movie.setPostID(jsonObject.getString("id"));
                            Movie.setName(jsonObject.getString("name"));
                            Movie.setPrice(jsonObject.getString("price"));
                            Movie.setImage(jsonObject.getString("image"));
                            Movie.setImageThumb(jsonObject.getString("imagethumb"));
                            Movie.setUrl(jsonObject.getString("url"));
                            Movie.setSubtitle(jsonObject.getString("subtitle"));
                            Movie.setDubbed(jsonObject.getString("dubbed"));
                            Movie.setCM(jsonObject.getString("comment"));
                            Movie.setLike(jsonObject.getString("like"));
                            Movie.setIMDB(jsonObject.getString("imdb"));
                            Movie.setDesc(jsonObject.getString("desc"));
                            Movie.setPostView(jsonObject.getString("view"));
                            allmovie.add(Movie);
                        }
                        movieadapter.notifyDataSetChanged();
                    }
                    // Reached only if parsing finished without an exception, so a bad response
                    // leaves the type open to a new request.
                    if (Type.equals("music"))
                        LoadMusic = true;
                    if (Type.equals("movie"))
                        LoadMovie = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows a toast on a network or server error and leaves the load flags unchanged.
                Toast.makeText(Bookmark.this, "مشکل در اتصال به سرور", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields; device_id and version come from static values on
                // Splash.
                Map<String, String> params = new HashMap<>();
                params.put("type", Type);
                params.put("postsid", PostIDs);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        // Sets a 15000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        StringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(StringRequest);
        // VolleyLog.DEBUG is static, so this turns off Volley debug logging for the whole app.
        VolleyLog.DEBUG = false;
    }

    /**
     * Hides both containers first, then shows the one for the given tab position; any other
     * position leaves both hidden.
     */
    private void HideAllTab(int position) {
        LinearLayout showmusic = findViewById(R.id.ShowMusic);
        LinearLayout showmovie = findViewById(R.id.ShowMovie);

        showmusic.setVisibility(View.GONE);
        showmovie.setVisibility(View.GONE);

        if (position == 0)
        {
            showmovie.setVisibility(View.VISIBLE);
            // Movies are fetched lazily on the first selection of tab 0, and again on later
            // selections only while LoadMovie is still false.
            if(!LoadMovie)
                Request_Content("movie", db.ShowBookMarkList("movie"));
        }
        // Music is usually loaded by onCreate already, so here it is only requested again if that
        // first load did not complete.
        if (position == 1) {
            if(!LoadMusic)
                Request_Content("music", db.ShowBookMarkList("music"));
            showmusic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the activity with the same fade as the back icon instead of the default
        // transition.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs MultiDex support as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }
}
