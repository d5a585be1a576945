/*
 * Builds the main screen once per creation: it applies the stored theme, loads the settings-backed
 * statics, wires every button and bottom sheet, then fires RequestHome, whose answer clears and
 * refills the lists the adapters already hold. All server calls go through Volley via AppSingleton
 * with the same device fields and a 15 second timeout, and their address comes from RequestURL.
 * Login state lives in Splash.LoginHash and the database; login and logout change both and update
 * the logout icon. Saving settings recreates the activity so the theme and download choices are
 * read again.
 */
package lanritec.ir;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.ArtistAdapter;
import lanritec.ir.Adapter.MovieAdapter;
import lanritec.ir.Adapter.MusicAdapter;
import lanritec.ir.Adapter.PlayListIndAdapter;
import lanritec.ir.Adapter.SliderAdapter;
import lanritec.ir.Adapter.SpecialAdapter;
import lanritec.ir.Adapter.VideoWithSubtitleAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.DataModel.ArtistData;
import lanritec.ir.DataModel.MovieData;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.DataModel.PlayListIndData;
import lanritec.ir.DataModel.SliderData;
import lanritec.ir.DataModel.VideoWithSubtitleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the home lists from the server, search, the other screens' entries, login and
 * settings. The statics below are used by the other screens.
 */
public class Home extends AppCompatActivity {

    /**
     * The player shared with SingleMusic and MusicPlayerReceiver; null until one is set.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * The stored download settings (DbContract.Options.DLMusic / DLMovie), set by the Single*
     * screens: null, "" or "out" sends a download to an outside app, any other value ("in") uses
     * DownloadManager.
     */
    public static String TypeDlFileMusic, TypeDlFileMovie;

    /**
     * Full address of a backend request: MainURL (set to the first server if still empty), "/" and
     * the request name.
     */
    public static String RequestURL(String name) {
        // SetMainURL runs on every call, so the address is never built from an unset MainURL; for
        // a MainURL X and name home the result is X/home.
        Splash.SetMainURL();
        return Splash.MainURL + "/" + name;
    }

    public static boolean isEmailValid(String email) {
        // The whole string must match the pattern, so trailing text after a valid address fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Tells the server that the logged-in user follows or unfollows an artist. The callers have
     * already changed the local database and the button, so the answer is only logged.
     */
    public static void SendRequestArtistFollow(final String action, final String artistId, final String artHash) {
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL("follow"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Both status and txt must be present; a missing key goes to the
                            // JSONException branch, which only logs.
                            String S = jsonObject.getString("status");
                            String TXT = jsonObject.getString("txt");
                            Log.i("Follow", S + ": " + TXT);
                        } catch (JSONException e) {
                            Log.e("JSON ERROR!", e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", action);
                params.put("artist_id", artistId);
                params.put("art_hash", artHash);
                // The login hash tells the server who is following; logout in Home clears it.
                params.put("hash", Splash.LoginHash);
                // show, device_id, version and device go with every request in this class.
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        // Each attempt waits up to 15000 ms, with Volley's default retry count and backoff
        // multiplier on top.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        AppSingleton.getInstance().addToRequestQueue(request);
        // A static flag, so Volley's debug logging stays off for all later requests too.
        VolleyLog.DEBUG = false;
    }

    private ViewPager slider;
    private RecyclerView LoadSpecial, LoadMusic, LoadMovie, LoadArtist, LoadPlaylist, LoadVideows;
    private List<SliderData> allslider;
    private List<MusicData> allspecial, allmusic;
    private List<MovieData> allmovie;
    private List<ArtistData> allartist;
    private List<PlayListIndData> allplaylist;
    private List<VideoWithSubtitleData> allvideows;
    private RelativeLayout content_loading;
    private ImageView ic_refresh;
    private TextView ic_profile, ic_logout;
    private EditText SearchText;
    private BottomSheetDialog LoginDialog, SettingsDialog;
    private DataBase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before any view is inflated, which is what lets recreate() after a settings save
        // show a new theme.
        Splash.setCustomTheme(Home.this);
        setContentView(R.layout.home);

        // The player is static, so a recreated Home reuses the one already shared with the music
        // screens.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        db = new DataBase(Home.this);
        // Read on every creation, so after a settings save and recreate the Single* screens see
        // the new choices.
        TypeDlFileMusic = db.getInfo(DbContract.Options.DLMusic);
        TypeDlFileMovie = db.getInfo(DbContract.Options.DLMovie);
        // Receiver/IncomingCall hears a call only with this permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 2);

        content_loading = findViewById(R.id.content_loading);
        ic_refresh = findViewById(R.id.ic_refresh);
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel before retrying; RequestHome shows it again if this
                // attempt fails too.
                content_loading.setVisibility(View.GONE);
                RequestHome();
            }
        });

        slider = findViewById(R.id.slider);
        // These lists are made once and handed to the adapters below; RequestHome only clears and
        // refills them, so a new list assigned to a field would leave its adapter showing the old
        // one.
        allslider = new ArrayList<>();
        allspecial = new ArrayList<>();
        allmusic = new ArrayList<>();
        allmovie = new ArrayList<>();
        allartist = new ArrayList<>();
        allplaylist = new ArrayList<>();
        allvideows = new ArrayList<>();
        LoadSpecial = SetList(R.id.LoadSpecial, new SpecialAdapter(Home.this, allspecial));
        LoadMusic = SetList(R.id.LoadMusic, new MusicAdapter(Home.this, allmusic));
        LoadMovie = SetList(R.id.LoadMovie, new MovieAdapter(Home.this, allmovie));
        LoadArtist = SetList(R.id.LoadArtist, new ArtistAdapter(Home.this, allartist));
        LoadPlaylist = SetList(R.id.LoadPlaylist, new PlayListIndAdapter(Home.this, allplaylist));
        LoadVideows = SetList(R.id.LoadVideows, new VideoWithSubtitleAdapter(Home.this, allvideows));

        // Opens Category with the shown label as title; for example MoreMovie sends type movie and
        // category new.
        SetMore(R.id.MoreSpecial, "آهنگ های ویژه", "music", "special");
        SetMore(R.id.MoreMusic, "آهنگ های جدید", "music", "new");
        SetMore(R.id.MoreMovie, "فیلم های جدید", "movie", "new");
        SetMore(R.id.MoreVideows, "ویدیو های جدید", "videows", "new");

        SearchText = findViewById(R.id.SearchText);
        // Both search buttons read the same text field; only the type sent to Search differs.
        SetSearch(R.id.SearchMusic, "music");
        SetSearch(R.id.SearchMovie, "movie");

        SetOpen(R.id.ic_bookmark, Bookmark.class);
        SetOpen(R.id.ic_contact, ContactUS.class);

        ic_logout = findViewById(R.id.ic_logout);
        // Shown only while a login hash is held; SendLogin shows it and logout hides it.
        ic_logout.setVisibility(Splash.LoginHash.isEmpty() ? View.GONE : View.VISIBLE);
        ic_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeHash and the reset below clear both copies of the login hash, stored and
                // in memory.
                db.removeHash();
                Splash.LoginHash = "";
                ic_logout.setVisibility(View.GONE);
                Toast.makeText(Home.this, "از حساب خود خارج شدید", Toast.LENGTH_SHORT).show();
            }
        });

        final View ViewLogin = getLayoutInflater().inflate(R.layout.login_bottomsheet, null);
        LoginDialog = new BottomSheetDialog(this);
        LoginDialog.setContentView(ViewLogin);
        RelativeLayout LoginSend = ViewLogin.findViewById(R.id.LoginSend);
        LoginSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time from the inflated sheet, so the current text is read.
                EditText LoginEmail = ViewLogin.findViewById(R.id.LoginEmail);
                EditText LoginPassword = ViewLogin.findViewById(R.id.LoginPassword);
                // An empty field shows a toast and nothing is sent.
                if (LoginEmail.getText().toString().isEmpty() || LoginPassword.getText().toString().isEmpty())
                    Toast.makeText(Home.this, "اطلاعات مورد نیاز را وارد کنید", Toast.LENGTH_LONG).show();
                else
                    SendLogin(LoginEmail.getText().toString(), LoginPassword.getText().toString());
            }
        });
        ic_profile = findViewById(R.id.ic_profile);
        ic_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged out opens the login sheet; logged in goes to Profile with the fade
                // animation.
                if (Splash.LoginHash.isEmpty())
                    LoginDialog.show();
                else
                    startActivity(new Intent(Home.this, Profile.class),
                            ActivityOptions.makeCustomAnimation(Home.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
            }
        });

        final View ViewSettings = getLayoutInflater().inflate(R.layout.settings_bottomsheet, null);
        SettingsDialog = new BottomSheetDialog(this);
        SettingsDialog.setContentView(ViewSettings);
        // Each spinner pairs its labels, in order, with a values array; saving maps the selected
        // index straight into that array, so both must keep the same order.
        final MaterialSpinner spinner_theme = SetSpinner(ViewSettings, R.id.spinner_theme, DbContract.Options.Theme, Themes, "روز", "شب", "آبی تیره");
        final MaterialSpinner spinner_dl_music = SetSpinner(ViewSettings, R.id.spinner_dl_music, DbContract.Options.DLMusic, DownloadTypes, "با برنامه دیگر", "با دانلودر برنامه");
        final MaterialSpinner spinner_dl_movie = SetSpinner(ViewSettings, R.id.spinner_dl_movie, DbContract.Options.DLMovie, DownloadTypes, "با برنامه دیگر", "با دانلودر برنامه");
        final MaterialSpinner spinner_country = SetSpinner(ViewSettings, R.id.spinner_country, DbContract.Options.UserCountry, Countries, "ایران", "خارج از ایران");
        final MaterialSpinner spinner_play_next = SetSpinner(ViewSettings, R.id.spinner_play_next, DbContract.Options.AutoPlayNext, PlayNext, "بله", "خیر");
        RelativeLayout SvSettings = ViewSettings.findViewById(R.id.SvSettings);
        SvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves every option in one call, passing name and email back unchanged; theme
                // index 2 stores darkblue, dl_music index 1 stores in.
                db.saveInfo(db.getInfo(DbContract.Options.NAME), db.getInfo(DbContract.Options.EMAIL),
                        DownloadTypes[spinner_dl_music.getSelectedIndex()], DownloadTypes[spinner_dl_movie.getSelectedIndex()],
                        Countries[spinner_country.getSelectedIndex()], Themes[spinner_theme.getSelectedIndex()],
                        PlayNext[spinner_play_next.getSelectedIndex()]);
                SettingsDialog.dismiss();
                // The theme is set before setContentView, so the screen is built again to show it.
                recreate();
            }
        });
        findViewById(R.id.ic_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialog.show();
            }
        });

        // Started last, once every list and adapter exists, since its answer fills them.
        RequestHome();
    }

    /**
     * Stored values per setting; index 0 is what SetSpinner picks for an empty or unknown value,
     * and out matches how TypeDlFile* treat null or empty.
     */
    private static final String[] Themes = {"day", "night", "darkblue"};
    private static final String[] DownloadTypes = {"out", "in"};
    private static final String[] Countries = {"iran", "foreign"};
    private static final String[] PlayNext = {"yes", "no"};

    /**
     * Fills a settings spinner and selects the stored value; an empty or unknown value selects the
     * first item, which is the default the other screens assume.
     */
    private MaterialSpinner SetSpinner(View view, int id, String col, String[] values, String... labels) {
        MaterialSpinner spinner = view.findViewById(id);
        spinner.setItems(labels);
        // indexOf gives -1 for a value not in the array and max turns that into 0: stored night
        // selects 1, darkblue 2, an empty value 0.
        spinner.setSelectedIndex(Math.max(0, Arrays.asList(values).indexOf(db.getInfo(col))));
        return spinner;
    }

    private RecyclerView SetList(int id, RecyclerView.Adapter adapter) {
        RecyclerView list = findViewById(id);
        // Horizontal with the reverse flag set, so item 0 is laid out from the end edge rather
        // than the start.
        list.setLayoutManager(new LinearLayoutManager(Home.this, LinearLayoutManager.HORIZONTAL, true));
        list.setAdapter(adapter);
        return list;
    }

    private void SetMore(int id, final String title, final String type, final String category) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, Category.class);
                intent.putExtra("title", title);
                intent.putExtra("type", type);
                intent.putExtra("category", category);
                startActivity(intent, ActivityOptions.makeCustomAnimation(Home.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
            }
        });
    }

    private void SetSearch(int id, final String type) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, Search.class);
                // Sends the text as typed, even when empty, along with the chosen type.
                intent.putExtra("text", SearchText.getText().toString());
                intent.putExtra("type", type);
                startActivity(intent, ActivityOptions.makeCustomAnimation(Home.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
            }
        });
    }

    private void SetOpen(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, screen),
                        ActivityOptions.makeCustomAnimation(Home.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
            }
        });
    }

    private void RequestHome() {
        // Sends only the device fields; no login hash goes with the home request.
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL("home"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Cleared first so a refresh replaces content instead of appending to it.
                    allslider.clear();
                    allspecial.clear();
                    allmusic.clear();
                    allmovie.clear();
                    allartist.clear();
                    allplaylist.clear();
                    allvideows.clear();
                    // getJSONArray and getString throw on a missing key, so every field read here
                    // is required and one missing field aborts the whole parse into the catch.
                    JSONArray sliders = jsonObject.getJSONArray("slider");
                    for (int i = 0; i < sliders.length(); i++) {
                        JSONObject item = sliders.getJSONObject(i);
                        SliderData sld = new SliderData();
                        sld.setImageURL(item.getString("image"));
                        sld.setArtist(item.getString("artist"));
                        sld.setTrack(item.getString("track"));
                        sld.setBgAction(item.getString("action"));
                        sld.setLinkURL(item.getString("link"));
                        allslider.add(sld);
                    }
                    // The slider gets a fresh adapter on each answer rather than a change
                    // notification.
                    slider.setAdapter(new SliderAdapter(Home.this, allslider));
                    // Special and new songs share one parser because both arrays carry the same
                    // music fields.
                    ReadMusic(jsonObject.getJSONArray("special"), allspecial);
                    ReadMusic(jsonObject.getJSONArray("music"), allmusic);
                    JSONArray movies = jsonObject.getJSONArray("movie");
                    for (int i = 0; i < movies.length(); i++) {
                        JSONObject item = movies.getJSONObject(i);
                        MovieData Movie = new MovieData();
                        Movie.setPostID(item.getString("id"));
                        Movie.setName(item.getString("name"));
                        Movie.setPrice(item.getString("price"));
                        Movie.setImage(item.getString("image"));
                        Movie.setImageThumb(item.getString("imagethumb"));
                        Movie.setUrl(item.getString("url"));
                        Movie.setSubtitle(item.getString("subtitle"));
                        Movie.setDubbed(item.getString("dubbed"));
                        Movie.setCM(item.getString("comment"));
                        Movie.setLike(item.getString("like"));
                        Movie.setIMDB(item.getString("imdb"));
                        Movie.setDesc(item.getString("desc"));
                        Movie.setPostView(item.getString("view"));
                        allmovie.add(Movie);
                    }
                    JSONArray artists = jsonObject.getJSONArray("artist");
                    for (int i = 0; i < artists.length(); i++) {
                        JSONObject item = artists.getJSONObject(i);
                        ArtistData artist = new ArtistData();
                        artist.setID(item.getString("id"));
                        artist.setName(item.getString("name"));
                        artist.setNameEn(item.getString("nameen"));
                        artist.setImage(item.getString("image"));
                        artist.setExpertise(item.getString("expertise"));
                        artist.setFollower(item.getString("follower"));
                        artist.setArtHash(item.getString("art_hash"));
                        allartist.add(artist);
                    }
                    JSONArray playlists = jsonObject.getJSONArray("playlist");
                    for (int i = 0; i < playlists.length(); i++) {
                        JSONObject item = playlists.getJSONObject(i);
                        PlayListIndData playlist = new PlayListIndData();
                        playlist.setID(item.getString("id"));
                        playlist.setTitle(item.getString("title"));
                        playlist.setImage(item.getString("image"));
                        playlist.setCount(item.getString("count"));
                        allplaylist.add(playlist);
                    }
                    JSONArray videows = jsonObject.getJSONArray("videows");
                    for (int i = 0; i < videows.length(); i++) {
                        JSONObject item = videows.getJSONObject(i);
                        VideoWithSubtitleData video = new VideoWithSubtitleData();
                        // This array uses capitalised keys, ID, Artist, Track, Image and View,
                        // unlike the others; View fills the count field.
                        video.setID(item.getString("ID"));
                        video.setArtist(item.getString("Artist"));
                        video.setTrack(item.getString("Track"));
                        video.setImage(item.getString("Image"));
                        video.setCount(item.getString("View"));
                        allvideows.add(video);
                    }
                    // Adapters are told of the change only after every array has been read.
                    for (RecyclerView list : new RecyclerView[]{LoadSpecial, LoadMusic, LoadMovie, LoadArtist, LoadPlaylist, LoadVideows})
                        list.getAdapter().notifyDataSetChanged();
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A parse failure goes to Crashlytics and shows the panel whose refresh icon
                    // retries.
                    content_loading.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                // A network failure shows the same retry panel.
                content_loading.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }

    private void ReadMusic(JSONArray jsonArray, List<MusicData> list) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            MusicData muz = new MusicData();
            // Every value is read as a string, counts included, so like, comment and view reach
            // MusicData as text.
            muz.setPostID(item.getString("id"));
            muz.setArtistFa(item.getString("artistfa"));
            muz.setArtistEn(item.getString("artisten"));
            muz.setTrackFa(item.getString("trackfa"));
            muz.setTrackEn(item.getString("tracken"));
            muz.setImage(item.getString("image"));
            muz.setImageThumb(item.getString("imagethumb"));
            muz.setLike(item.getString("like"));
            muz.setCM(item.getString("comment"));
            muz.setPostView(item.getString("view"));
            list.add(muz);
        }
    }

    private void SendLogin(final String email, final String password) {
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL("login"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a response of success logs in: hash, user and email are stored, the
                    // static hash is set, the logout icon shown and the sheet closed.
                    if (jsonObject.getString("response").equals("success")) {
                        String hash = jsonObject.getString("hash");
                        db.saveHash(hash, jsonObject.getString("user"), jsonObject.getString("email"));
                        Splash.LoginHash = hash;
                        ic_logout.setVisibility(View.VISIBLE);
                        LoginDialog.dismiss();
                    }
                    // The server's result text is shown for both outcomes; if it is missing after
                    // a success, the login was already saved before the exception.
                    Toast.makeText(Home.this, jsonObject.getString("result"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, timeouts after the retries included, gives the same connection
                // message.
                Toast.makeText(Home.this, "مشکل در اتصال به سرور", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                // The password goes as a form field of the POST body.
                params.put("password", password);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }

    @Override
    public void onBackPressed() {
        // Back finishes Home with a fade instead of the default transition.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installed as soon as a base context exists, before onCreate.
        MultiDex.install(this);
    }
}
