/*
 * Shows one playlist screen. onCreate reads the playlist id from the "plid" intent extra, attaches
 * an adapter to the still-empty allPlayList, and posts a "playlist" request. The response callback
 * sets the header title and background image and appends one MusicData per track, while also
 * collecting the track ids, in the same order, into the static ListPlayMusicPlaylist. While the
 * screen is resumed, a broadcast receiver redraws the list on request; a failed request or
 * unparsable reply puts the error text in the title.
 */
package lanritec.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.PlaylistAdapter;
import lanritec.ir.DataModel.MusicData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePlaylist extends AppCompatActivity {

    /**
     * This is the same list object that is handed to the adapter, so rows appended here show up
     * only after notifyDataSetChanged is called.
     */
    private List<MusicData> allPlayList;
    private RecyclerView LoadContent;
    private PlaylistAdapter playlistAdapter;
    private TextView Title;
    private NetworkImageView bg;
    private String PlayListID;
    private ImageView ic_back, ic_share;
    private ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
    /**
     * The list is static, so every screen in the process sees the same id list. onCreate clears
     * it, so each newly opened playlist replaces the ids of the one before.
     */
    public static ArrayList<String> ListPlayMusicPlaylist = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(this);
        setContentView(R.layout.single_playlist);

        // Cleared before the request goes out, so ids from an earlier visit never mix with this
        // playlist's ids.
        ListPlayMusicPlaylist.clear();

        Title = (TextView) findViewById(R.id.Title);
        bg = (NetworkImageView) findViewById(R.id.Background);

        // The launching intent must carry extras with a "plid" string; with no extras at all,
        // getExtras() returns null and this line throws.
        PlayListID = getIntent().getExtras().getString("plid");

        LoadContent = findViewById(R.id.LoadContent);
        allPlayList = new ArrayList<>();
        allPlayList.clear();
        // The adapter is attached before any data exists, so the list stays empty until the
        // response arrives and notifies it.
        playlistAdapter = new PlaylistAdapter(SinglePlaylist.this, allPlayList);
        LoadContent.setAdapter(playlistAdapter);
        LinearLayoutManager layout = new LinearLayoutManager(SinglePlaylist.this, LinearLayoutManager.VERTICAL, false);
        LoadContent.setLayoutManager(layout);

        // This must run after the adapter is created, because the response callback calls
        // notifyDataSetChanged on it. Volley delivers callbacks on the main thread, so they may
        // touch views.
        RequestForInfo(Home.RequestURL("playlist"));

        //دکمه ها
        ic_back = findViewById(R.id.ic_back);
        ic_share = findViewById(R.id.ic_share);

        // The back icon goes through onBackPressed so that it gets the same fade-out transition as
        // the system back key.
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /////////////////////////////////////////////////////////
    //////////////////// اطلاعات نوار بالا //////////////////
    /////////////////////////////////////////////////////////

    private void RequestForInfo(String RequestURL) {
        // POST request whose form body comes from getParams below.
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Title.setText(jsonObject.getString("Title"));
                    bg.setImageUrl(jsonObject.getString("Image"), imageLoader);

                    // MusicList is read as text and then parsed. org.json's getString returns the
                    // JSON text of a nested array, so the server may send either a real array or a
                    // string holding one.
                    JSONArray array = new JSONArray(jsonObject.getString("MusicList"));
                    for (int i = 0; i < array.length(); i++) {
                        MusicData allData = new MusicData();
                        JSONObject object = array.getJSONObject(i);
                        allData.setPostID(object.getString("id"));
                        // The id is recorded before the other fields are read. If, for example,
                        // the third track lacks "image", the id list holds 3 ids, allPlayList
                        // holds 2 rows, and the catch runs without notifying the adapter.
                        ListPlayMusicPlaylist.add(object.getString("id"));
                        allData.setArtistFa(object.getString("artistfa"));
                        allData.setArtistEn(object.getString("artisten"));
                        allData.setTrackFa(object.getString("trackfa"));
                        allData.setTrackEn(object.getString("tracken"));
                        allData.setImage(object.getString("image"));
                        allData.setImageThumb(object.getString("imagethumb"));
                        allData.setPlayLink(object.getString("playlink"));
                        allPlayList.add(allData);
                    }

                    // One notify after the loop redraws all appended rows at once.
                    playlistAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Title.setText("مشکل در اتصال به سرور");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Title.setText("مشکل در اتصال به سرور");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("plid", PlayListID);
                param.put("show", "true");
                param.put("device_id", Splash.AndroidID);
                param.put("version", Splash.AppVersionCodeName);
                param.put("device", "android");
                return param;
            }
        };

        // 15 s timeout with Volley's default single retry, whose timeout doubles to 30 s, so a
        // dead server reports an error after about 45 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().

                addToRequestQueue(request);
        // Turns off Volley's debug logging for the whole process, not only for this request.
        VolleyLog.DEBUG = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the two calls stay paired. Unregistering
        // a receiver that was never registered throws. The notify redraws rows in case something
        // changed while the screen was paused.
        registerReceiver(broadcastReceiver, new IntentFilter("lanritec.app.mprevicer"));
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String UpdatePlaylistPage = intent.getStringExtra("UpdatePlaylistPage");

            // A missing extra becomes an empty string, so equals below cannot throw.
            if (UpdatePlaylistPage == null)
                UpdatePlaylistPage = "";
            if (UpdatePlaylistPage.equals("true"))
                playlistAdapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onBackPressed() {
        // finish comes first, then the fade animations replace the default exit transition.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex is installed as soon as the base context is attached, before any class from a
        // secondary dex file is needed.
        MultiDex.install(this);
    }
}
