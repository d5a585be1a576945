/*
 * Shows search results in a paged grid, either for a keyword passed in the launching intent or for
 * a movie filter form shown in a bottom sheet. onCreate reads the intent extras, picks the grid
 * width and adapter, builds the form, and then either opens the form or starts the keyword search.
 * Both searches POST to the same endpoint through the shared request queue and append parsed items
 * to the list behind the current adapter. An endless-scroll listener asks for the next page until
 * a page comes back empty, which clears LoadCnt. The Subject header shows a loading text during a
 * request and goes back to Title when it ends.
 */
package lanritec.ir;

import android.app.ActivityOptions;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.MovieAdapterCategory;
import lanritec.ir.Adapter.MusicAdapterCategory;
import lanritec.ir.DataModel.MovieData;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.View.EndlessRecyclerViewScrollListener;
import lanritec.ir.View.RtlGridLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity {
    
    /**
     * Texts, Types and Action come from the intent extras and are never null after onCreate; Title
     * keeps the header text as the layout first sets it, so responses can restore it.
     */
    private String Texts, Types, Action, Title;
    private TextView SearchText, Subject, search_start, search_cancel;
    private ImageView ic_back;
    
    /**
     * Each list is owned by the adapter built on it below, so items must be added to the list and
     * the same adapter notified.
     */
    private List<MusicData> allmusic;
    private List<MovieData> allmovie;
    private MusicAdapterCategory madapter;
    private MovieAdapterCategory movieadapter;
    
    private GridLayoutManager layoutManager;
    private RecyclerView loadcnt;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Three columns by default; onCreate lowers it to two for movie-like types and for the
     * advanced form, before the layout manager is built.
     */
    private int spanCount = 3;
    
    private RelativeLayout textSearch,amSearch;
    
    /**
     * Stays true until a page returns no items; while false, scrolling sends no more requests.
     * Only a new advanced search sets it back to true.
     */
    private boolean LoadCnt = true;
    /**
     * Selects which parser Request_Search uses: "music", "movie", or empty when Types matches no
     * known group, in which case no list is filled.
     */
    private String TypeSearch = "";

    private BottomSheetDialog BSDialog;

    private TextView search_field;
    private MaterialSpinner spinner_type, spinner_rate, spinner_genre1, spinner_genre2;
    /**
     * The first entry "-" in each spinner list means no choice; the search button tests the
     * spinner text against "-" to tell whether a filter was set.
     */
    private static final String[] Spinner_TYPE =  new String[]{"-", "فیلم", "سریال", "انیمیشن", "مستند"};
    private static final String[] Spinner_RATE =  new String[]{"-", "بالاتر از 9", "بالاتر از 8", "بالاتر از 7", "بالاتر از 6", "بالاتر از 5", "بالاتر از 4"};
    private static final String[] Spinner_GENRE =  new String[]{"-", "اسرارآمیز", "اجتماعی", "علمی", "تاریخی", "خانوادگی", "عاشقانه", "کمدی", "بیوگرافی", "موزیکال", "اکشن", "تخیلی", "ماجراجویی", "جنایی", "ترسناک", "انیمیشن", "هیجان انگیز", "وسترن", "مستند", "فانتزی", "ورزشی", "آموزشی", "فیلم کوتاه", "انیمیشن کوتاه", "درام", "جنگی"};
    /**
     * Set once the filter sheet has been shown; in the shown code only ChangeToAdvancedSearch
     * reads or writes it.
     */
    private boolean LoadAdvanced = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView, because views inflated afterwards
        // take their styling from the theme active when they are inflated.
        Splash.setCustomTheme(this);
        setContentView(R.layout.search);
    
        final Bundle b = getIntent().getExtras();
        
        Texts = b.getString("text");
        Types = b.getString("type");
        Action = b.getString("action");
    
        // Missing extras become empty strings, so the equals checks below never run on null.
        if (Texts == null) Texts = "";
        if (Types == null) Types = "";
        if (Action == null) Action = "";
    
        // Movie-like types get two columns instead of three, for example Types "serial" gives
        // spanCount 2 while "album" keeps 3.
        if(Types.equals("movie") || Types.equals("serial") || Types.equals("animation") || Types.equals("documentary")) spanCount = 2;
        if(Action.equals("advanced")) spanCount = 2;
        
        AppSingleton.getInstance().getImageLoader();
        
        loadcnt = findViewById(R.id.loadcnt);
        // spanCount must already be final here; changing it later has no effect on this manager.
        layoutManager = new RtlGridLayoutManager(Search.this, spanCount, GridLayoutManager.VERTICAL, false);
        
        allmusic = new ArrayList<>();
        allmovie = new ArrayList<>();
        madapter = new MusicAdapterCategory(Search.this,allmusic);
        movieadapter = new MovieAdapterCategory(Search.this,allmovie);
        
        loadcnt.setHasFixedSize(true);
        loadcnt.setLayoutManager(layoutManager);
        
        // These checks run in order, so for Action "advanced" the last block wins and the movie
        // adapter is used whatever Types holds.
        if(Types.equals("mp3") || Types.equals("music") || Types.equals("album") || Types.equals("video")) {
        
            loadcnt.setAdapter(madapter);
            TypeSearch = "music";
        
        }
    
        if(Types.equals("movie") || Types.equals("serial") || Types.equals("animation") || Types.equals("documentary")) {
        
            loadcnt.setAdapter(movieadapter);
            TypeSearch = "movie";
        
        }
    
        if(Action.equals("advanced")) {
        
            loadcnt.setAdapter(movieadapter);
            TypeSearch = "movie";
        
        }
        
        ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_hold);
    
    
        // The form is inflated with no parent and attached to a bottom sheet once, so its fields
        // keep their values between openings.
        View view = this.getLayoutInflater().inflate(R.layout.advanced_search_movie,null);
        BSDialog = new BottomSheetDialog(Search.this);
        BSDialog.setContentView(view);
        // With cancel-on-outside turned off, the sheet closes only through the cancel button or
        // after an advanced request succeeds or fails.
        BSDialog.setCancelable(false);
    
        search_field = view.findViewById(R.id.search_field);
        spinner_type = view.findViewById(R.id.spinner_type);
        spinner_rate = view.findViewById(R.id.spinner_rate);
        spinner_genre1 = view.findViewById(R.id.spinner_genre1);
        spinner_genre2 = view.findViewById(R.id.spinner_genre2);
    
        spinner_type.setItems(Spinner_TYPE);
        spinner_rate.setItems(Spinner_RATE);
        spinner_genre1.setItems(Spinner_GENRE);
        spinner_genre2.setItems(Spinner_GENRE);
        
        search_start = view.findViewById(R.id.search_start);
        search_cancel = view.findViewById(R.id.search_cancel);
        
        search_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View _view) {
            
                // The values are read once per click and captured by the scroll listener below, so
                // later pages repeat this exact query.
                String srch_field = search_field.getText().toString();
                String srch_type = spinner_type.getText().toString();
                String srch_rate = spinner_rate.getText().toString();
                String srch_genre1 = spinner_genre1.getText().toString();
                String srch_genre2 = spinner_genre2.getText().toString();
            
                // The search runs when the text has at least three characters or any spinner holds
                // something other than "-"; for example text "ab" with every spinner on "-" only
                // shows a toast, while "abc" alone starts a search.
                if (srch_field.length() < 3 && srch_type.equals("-") && srch_rate.equals("-") && srch_genre1.equals("-") && srch_genre2.equals("-")) {
    
                    Toast.makeText(Search.this, "فرم جستجو رو پر کنید", Toast.LENGTH_SHORT).show();
            
                } else {
                
                    // Old results are cleared and the movie adapter set again, so a new query
                    // replaces the grid even if it was showing music results; the column count
                    // stays whatever onCreate chose.
                    allmovie.clear();
                    loadcnt.setAdapter(movieadapter);
                    // Reset so paging works again after an earlier query ran out of pages.
                    LoadCnt = true;
                    Advanced_Movie_Search(srch_field, srch_type, srch_rate, srch_genre1, srch_genre2, 1);
                
                    // Drop the previous paging listener so pages are not loaded twice
                    if (scrollListener != null) {
                        loadcnt.removeOnScrollListener(scrollListener);
                    }
                    scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            if (LoadCnt) {
                                Subject.setText("در حال بارگذاری ...");
                                // Later pages use the values submitted above, whatever the form
                                // holds at scroll time.
                                Advanced_Movie_Search(srch_field, srch_type, srch_rate, srch_genre1, srch_genre2, page + 1);
                            }
                        }
                    };
                
                    loadcnt.addOnScrollListener(scrollListener);
                
                }
            }
        });
        
        search_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View _view) {
                BSDialog.cancel();
            }
        });
        
        Subject = findViewById(R.id.subject);
        // Read after the layout is set and before any loading text is written, so Title holds the
        // layout's own header text.
        Title = Subject.getText().toString();
    
        ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_hold,R.anim.fade_out);
            }
        });
    
        textSearch = findViewById(R.id.textSearch);
    
        amSearch = findViewById(R.id.amSearch);
        amSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeToAdvancedSearch();
            }
        });
    
        // In advanced mode no keyword request or scroll listener is set up here; paging starts
        // only after the form is submitted.
        if(Action.equals("advanced")) {
            
            ChangeToAdvancedSearch();
        
        } else {
            
            textSearch.setVisibility(View.VISIBLE);
    
            SearchText = findViewById(R.id.SearchText);
            SearchText.setText("جستجوی واژه \"" + Texts + "\"");
            
            Subject.setText("در حال بارگذاری ...");
            // The first page is requested directly as page 1; the listener below sends page + 1
            // for each later load.
            Request_Search(Texts, Types, 1);
            
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (LoadCnt){
                        Subject.setText("در حال بارگذاری ...");
                        Request_Search(Texts, Types, page + 1);
                    }
                }
            };
            
            loadcnt.addOnScrollListener(scrollListener);
            
        
        }
        
    }
    
    /**
     * Hides the keyword header and shows the filter sheet; both branches do the same work, and the
     * first one also leaves LoadAdvanced true.
     */
    private void ChangeToAdvancedSearch() {
        
        if(LoadAdvanced) {
    
            textSearch.setVisibility(View.GONE);
            BSDialog.show();
            
        } else {
    
            textSearch.setVisibility(View.GONE);
            BSDialog.show();
    
            LoadAdvanced = true;
    
        }
    
    }
    
    /**
     * Sends the filter values and page number and appends matching movies to allmovie; the bottom
     * sheet is closed when the request ends, whether it succeeded, failed, or returned unreadable
     * JSON.
     */
    private void Advanced_Movie_Search(final String Text, final String Type, final String Rate, final String Genre1, final String Genre2, final int PageNumber) {
        
        Subject.setText("در حال جستجو ...");
        
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("search"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            
                            Subject.setText(Title);
                            
                            JSONArray arrayObject = new JSONArray(response);
    
                            // An empty page ends paging; the "nothing found" toast only shows for
                            // page 1, so running off the end of a long result list is silent.
                            if(arrayObject.length() == 0) {
                                LoadCnt = false;
                                if(PageNumber == 1) Toast.makeText(Search.this,"متاسفانه چیزی یافت نشد",Toast.LENGTH_LONG).show();
                            }
                            
                            // getString throws JSONException when any listed key is missing, which
                            // ends the loop and jumps to the catch block; items added before that
                            // point stay in the list.
                            for (int i = 0; i < arrayObject.length(); i++) {
                                
                                MovieData data = new MovieData();
                                final JSONObject object = arrayObject.getJSONObject(i);
                                data.setPostID(object.getString("id"));
                                data.setName(object.getString("name"));
                                data.setPrice(object.getString("price"));
                                data.setImage(object.getString("image"));
                                data.setImageThumb(object.getString("imagethumb"));
                                data.setUrl(object.getString("url"));
                                data.setSubtitle(object.getString("subtitle"));
                                data.setDubbed(object.getString("dubbed"));
                                data.setCM(object.getString("comment"));
                                data.setLike(object.getString("like"));
                                data.setIMDB(object.getString("imdb"));
                                data.setDesc(object.getString("desc"));
                                data.setPostView(object.getString("view"));
                                
                                allmovie.add(data);
                                
                            }
    
                            // One notify after the whole page is added, since the list only grows
                            // by appending here.
                            movieadapter.notifyDataSetChanged();
    
                            // Closing here, and not on click, keeps the form open with its values
                            // while the request is in flight.
                            BSDialog.cancel();
                            
                        } catch (JSONException e) {
                            
                            e.printStackTrace();
                            Log.e("JSON ERROR!",e.toString());
                            
                            Subject.setText(Title);
                            BSDialog.cancel();
                            
                        }
                    }
                },
                
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        
                        Subject.setText(Title);
                        Log.e("JSON ERROR!!",error.toString());
                        BSDialog.cancel();
                        
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                
                Map<String, String> paramV = new HashMap<>();
                paramV.put("text", Text);
                paramV.put("type", Type);
                paramV.put("rate", Rate);
                paramV.put("genre1", Genre1);
                paramV.put("genre2",  Genre2);
    
                // Sent as a decimal string, for example page 3 becomes "3".
                paramV.put("pagenumber", PageNumber+"");
                paramV.put("types", "advanced");
                paramV.put("show", "true");
                paramV.put("device_id", Splash.AndroidID);
                paramV.put("version", Splash.AppVersionCodeName);
                paramV.put("device", "android");
                return paramV;
                
            }
        };
    
        // Each attempt may wait 15000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
    
        // This is a global Volley flag, so setting it here affects logging for every request in
        // the app, not just this one.
        VolleyLog.DEBUG = false;
        
    }
    
    /**
     * Keyword search: sends the text, the category taken from Types, and the page, then parses the
     * reply into music or movie items depending on TypeSearch.
     */
    private void Request_Search(final String Text, final String Cat, final int PageNumber) {
    
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("search"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                        
                            Subject.setText(Title);
                        
                            JSONArray arrayObject = new JSONArray(response);
    
                            // Any empty page stops paging, including the first one; unlike the
                            // advanced search, no toast is shown here.
                            if(arrayObject.length() == 0) LoadCnt = false;
    
                            // TypeSearch is fixed in onCreate, so every page of one search uses
                            // the same parser and adapter.
                            if(TypeSearch.equals("music")) {
                                for (int i = 0; i < arrayObject.length(); i++) {
    
                                    MusicData data = new MusicData();
                                    final JSONObject object = arrayObject.getJSONObject(i);
                                    data.setPostID(object.getString("id"));
                                    data.setArtistFa(object.getString("artistfa"));
                                    data.setArtistEn(object.getString("artisten"));
                                    data.setTrackFa(object.getString("trackfa"));
                                    data.setTrackEn(object.getString("tracken"));
                                    data.setImage(object.getString("image"));
                                    data.setImageThumb(object.getString("imagethumb"));
                                    data.setLike(object.getString("like"));
                                    data.setCM(object.getString("comment"));
                                    data.setPostView(object.getString("view"));
                                
                                
                                    allmusic.add(data);
                                
                                }
    
                                // Only the music adapter is notified here, matching the list that
                                // was just appended to.
                                madapter.notifyDataSetChanged();
                            }
    
                            if(TypeSearch.equals("movie")) {
                                for (int i = 0; i < arrayObject.length(); i++) {
    
                                    MovieData data = new MovieData();
                                    final JSONObject object = arrayObject.getJSONObject(i);
                                    data.setPostID(object.getString("id"));
                                    data.setName(object.getString("name"));
                                    data.setPrice(object.getString("price"));
                                    data.setImage(object.getString("image"));
                                    data.setImageThumb(object.getString("imagethumb"));
                                    data.setUrl(object.getString("url"));
                                    data.setSubtitle(object.getString("subtitle"));
                                    data.setDubbed(object.getString("dubbed"));
                                    data.setCM(object.getString("comment"));
                                    data.setLike(object.getString("like"));
                                    data.setIMDB(object.getString("imdb"));
                                    data.setDesc(object.getString("desc"));
                                    data.setPostView(object.getString("view"));
                                    
                                    allmovie.add(data);
                                
                                }
    
                                // Same field mapping as in Advanced_Movie_Search; a change to one
                                // parser usually needs the same change in the other.
                                movieadapter.notifyDataSetChanged();
                            }
                        
                        } catch (JSONException e) {
                        
                            e.printStackTrace();
                            Log.e("JSON ERROR!",e.toString());
                        
                            // Only the header is reset on a parse error; LoadCnt stays as it was,
                            // so scrolling can request the next page again.
                            Subject.setText(Title);
                        
                        }
                    }
                },
            
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    
                        // A failed request leaves LoadCnt unchanged, so a later scroll can try
                        // again.
                        Subject.setText(Title);
                        Log.e("JSON ERROR!!",error.toString());
                    
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
            
                Map<String, String> paramV = new HashMap<>();
                paramV.put("text", Text);
                // Cat carries the intent's "type" extra, for example "mp3" or "movie".
                paramV.put("cat", Cat);
                paramV.put("pagenumber", PageNumber+"");
                paramV.put("types", "more");
                paramV.put("show", "true");
                paramV.put("device_id", Splash.AndroidID);
                paramV.put("version", Splash.AppVersionCodeName);
                paramV.put("device", "android");
                return paramV;
            
            }
        };
    
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
    
        VolleyLog.DEBUG = false;
    
    }
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_hold,R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed while the base context is attached, before the rest of the
        // activity's code runs.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
