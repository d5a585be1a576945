/*
 * Shows one category of content as a grid that loads page by page as the user scrolls. The title,
 * content type ("videows", "music" or "movie") and category come from intent extras. Page 1 is
 * requested in onCreate, and EndlessRecyclerViewScrollListener then asks for further pages. Each
 * response is parsed into the list for the active type and appended to it. An empty page sets
 * LoadCnt to false, which stops further requests. The Subject header shows the title, a loading
 * message while a page is pending, or an error message.
 */
package lanritec.ir;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.MovieAdapterCategory;
import lanritec.ir.Adapter.MusicAdapterCategory;
import lanritec.ir.Adapter.VideoWithSubtitleAdapterCategory;
import lanritec.ir.DataModel.MovieData;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.DataModel.VideoWithSubtitleData;
import lanritec.ir.View.EndlessRecyclerViewScrollListener;
import lanritec.ir.View.RtlGridLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the list and adapter that match Type are used; the other two stay empty.
 */
public class Category extends AppCompatActivity {

    private String Type, Category , Title;
    private int spanCount = 3;
    private RecyclerView loadcnt;
    private ImageView ic_back;
    private GridLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    private List<MusicData> allmusic;
    private List<MovieData> allmovie;
    private List<VideoWithSubtitleData> allvideows;
    private MusicAdapterCategory madapter;
    private MovieAdapterCategory movieadapter;
    private VideoWithSubtitleAdapterCategory vwsadapter;
    /**
     * Starts true and is set to false only when a page comes back empty, so after that no more
     * pages are requested for this activity.
     */
    private boolean LoadCnt = true;
    private TextView Subject;

    @Override
    protected void onCreate(Bundle SavedBundle) {
        super.onCreate(SavedBundle);
        Splash.setCustomTheme(Category.this);
        setContentView(R.layout.category);
        Bundle extras = getIntent().getExtras();
        // The extras must exist and must include "type", because Type.equals is called on it
        // without a null check.
        Title = extras.getString("title");
        Type = extras.getString("type");
        Category = extras.getString("category");
        Subject = findViewById(R.id.subject);
        Subject.setText(Title);
        // All three known types set 3 columns, the same as the field's default, so any type gives
        // a 3-column grid.
        if (Type.equals("videows"))
            spanCount = 3;
        if (Type.equals("music"))
            spanCount = 3;
        if (Type.equals("movie"))
            spanCount = 3;
        ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });
        loadcnt = findViewById(R.id.loadcnt);
        // The scroll listener is built on this same layout manager, so it must be created before
        // the listener.
        layoutManager = new RtlGridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        allvideows = new ArrayList<>();
        allmusic = new ArrayList<>();
        allmovie = new ArrayList<>();
        madapter = new MusicAdapterCategory(Category.this, allmusic);
        movieadapter = new MovieAdapterCategory(Category.this, allmovie);
        vwsadapter = new VideoWithSubtitleAdapterCategory(Category.this, allvideows);
        loadcnt.setHasFixedSize(true);
        loadcnt.setLayoutManager(layoutManager);
        // Exactly one adapter is attached for a known type; with an unknown type no adapter is set
        // and responses add nothing.
        if (Type.equals("videows"))
            loadcnt.setAdapter(vwsadapter);
        if (Type.equals("music"))
            loadcnt.setAdapter(madapter);
        if (Type.equals("movie"))
            loadcnt.setAdapter(movieadapter);
        // The first page is requested directly; the scroll listener only asks for pages after it.
        Request_Content(Type, Category, 1);
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (LoadCnt) {
                    Subject.setText("در حال بارگذاری ...");
                    // The page the listener reports is shifted by one, so a reported page 1
                    // requests page_number 2, following the page 1 sent from onCreate.
                    Request_Content(Type, Category, page + 1);
                }
            }
        };
        loadcnt.addOnScrollListener(scrollListener);
    }

    /**
     * Type and Category are the same values stored in the fields; the parameters shadow those
     * fields and are captured by the anonymous callbacks.
     */
    private void Request_Content(final String Type, final String Category, final int PageNumber) {
        StringRequest StringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("category"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Puts the title back before parsing, so the loading message is cleared even if
                // the JSON cannot be read.
                Subject.setText(Title);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array marks the end of the content; a non-empty page keeps paging
                    // enabled.
                    if(jsonArray.length() == 0)
                        LoadCnt = false;
                    // Video items use capitalized keys ("ID", "Artist", and so on), unlike the
                    // lowercase keys used for music and movies.
                    if (Type.equals("videows")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            VideoWithSubtitleData videows = new VideoWithSubtitleData();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            videows.setID(jsonObject.getString("ID"));
                            videows.setArtist(jsonObject.getString("Artist"));
                            videows.setTrack(jsonObject.getString("Track"));
                            videows.setImage(jsonObject.getString("Image"));
                            videows.setCount(jsonObject.getString("View"));
                            // Items are only appended and never cleared, so each new page adds to
                            // the ones already shown.
                            allvideows.add(videows);
                        }
                        vwsadapter.notifyDataSetChanged();
                    }
                    if (Type.equals("music")) {
                        // A missing key throws JSONException, which stops the loop; items added up
                        // to that point stay in the list, but the adapter is not notified.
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
                        // One notify call per page refreshes the whole grid.
                        movieadapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text replaces the header, and LoadCnt is left as it was.
                Subject.setText("مشکل در اتصال به سرور");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", Type);
                params.put("category", Category);
                // The page number is sent as text; for example, 2 becomes "2".
                params.put("page_number", ""+PageNumber);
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
        VolleyLog.DEBUG = false;
    }

    @Override
    public void onBackPressed() {
        // Closes the activity with the same fade animation as the back icon.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs MultiDex support before the activity's own onCreate runs.
        MultiDex.install(this);
    }
}
