/*
 * Shows one playlist: it reads a playlist id from the launching intent, POSTs it through the
 * shared Volley queue, and turns the JSON reply into MusicData rows in a list that the
 * RecyclerView adapter reads. The adapter is refreshed when the reply arrives, on every resume,
 * and when a matching broadcast asks for it. The receiver is registered only between onResume and
 * onPause. The back arrow and the system back key both close the screen with the same fade.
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

public class PlayList extends AppCompatActivity {

    /**
     * This same list instance is handed to the adapter, and rows are appended to it in place; the
     * adapter only shows them after notifyDataSetChanged.
     */
    private List<MusicData> allPlayList;
    private RecyclerView LoadContent;
    private PlaylistAdapter playlistAdapter;
    private TextView Title;
    private NetworkImageView bg;
    private String PlayListID;
    private ImageView ic_back,ic_share;
    /**
     * Initialised during field setup, before onCreate runs, from the app-wide singleton.
     */
    private ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(PlayList.this);
        setContentView(R.layout.single_playlist);
        Title = (TextView) findViewById(R.id.Title);
        bg = (NetworkImageView) findViewById(R.id.Background);

        // The launching intent must carry an extras bundle holding "plid"; the value is read
        // later, when Volley builds the request body.
        PlayListID = getIntent().getExtras().getString("plid");

        LoadContent = (RecyclerView) findViewById(R.id.LoadContent);
        allPlayList = new ArrayList<>();
        allPlayList.clear();
        playlistAdapter = new PlaylistAdapter(PlayList.this, allPlayList);
        LoadContent.setAdapter(playlistAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PlayList.this, LinearLayoutManager.VERTICAL, false);
        LoadContent.setLayoutManager(linearLayoutManager);

        // The request goes out only after the adapter is attached, so the response callback always
        // finds an adapter to notify.
        RequestForInfo(Home.RequestURL("playlist"));

        ic_back = (ImageView) findViewById(R.id.ic_back);
        ic_share = (ImageView) findViewById(R.id.ic_share);

        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });
    }

    private void RequestForInfo(String URL) {

        // Volley sends the map from getParams below as the POST form body, and it delivers both
        // callbacks on the main thread, so they can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // The reply must be an object with "Title", "Image" and "MusicList";
                            // getString coerces the value, so MusicList may be a real array or a
                            // string holding one.
                            JSONObject jsonObject = new JSONObject(response);

                            Title.setText(jsonObject.getString("Title"));

                            bg.setImageUrl(jsonObject.getString("Image"), imageLoader);

                            JSONArray MusicList = new JSONArray(jsonObject.getString("MusicList"));

                            // Every key is required; if item 3 lacks "image", items 0 to 2 stay in
                            // the list, the loop stops, notifyDataSetChanged is skipped, and the
                            // catch branch replaces the title.
                            for (int i = 0; i < MusicList.length(); i++) {

                                MusicData musicData = new MusicData();

                                JSONObject ePost = MusicList.getJSONObject(i);
                                musicData.setPostID(ePost.getString("id"));
                                musicData.setArtistFa(ePost.getString("artistfa"));
                                musicData.setArtistEn(ePost.getString("artisten"));
                                musicData.setTrackFa(ePost.getString("trackfa"));
                                musicData.setTrackEn(ePost.getString("tracken"));
                                musicData.setImage(ePost.getString("image"));
                                musicData.setImageThumb(ePost.getString("imagethumb"));
                                musicData.setPlayLink(ePost.getString("playlink"));

                                allPlayList.add(musicData);

                            }

                            playlistAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure shows the same message as a network error.
                            Title.setText("مشکل در اتصال به سرور");
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Title.setText("مشکل در اتصال به سرور");

            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("plid", PlayListID);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }

        };

        // Each attempt waits up to 15000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
        // This switches off Volley's debug logging for the whole process, not just for this
        // request.
        VolleyLog.DEBUG = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("lanritec.app.mprevicer");
        // Registration here is paired with unregistration in onPause. The notify call below
        // redraws rows that broadcasts may have changed while the screen was paused.
        registerReceiver(broadcastReceiver, intentFilter);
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

            // Only an extra equal to "true" triggers a redraw; any other value or a missing extra
            // is ignored.
            String UpdatePlaylistPage = intent.getStringExtra("UpdatePlaylistPage");
            // player broadcasts without this extra must not crash the page
            if ("true".equals(UpdatePlaylistPage)) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context that super.attachBaseContext has just attached.
        MultiDex.install(this);
    }

}
