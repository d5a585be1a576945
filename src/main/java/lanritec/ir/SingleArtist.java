/*
 * Shows one artist's profile: name, biography, images, follower, view and like counts, and three
 * tabbed lists of posts (albums, music videos, single tracks). onCreate wires the views and reads
 * the artist id from the launching intent. It sets the follow and like buttons from the local
 * database, then queues one profile request whose reply fills the header and the first items of
 * each list. More items come from per-type paged requests fired by endless-scroll listeners, which
 * append to the lists the adapters were built on. Follow taps go through the local database and
 * then a request made by Home; like taps switch the icon at once and post to the server, whose
 * reply confirms or reverts it.
 */
package lanritec.ir;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.MusicListAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.View.CircularNetworkImageView;
import lanritec.ir.View.EndlessRecyclerViewScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleArtist extends AppCompatActivity {

    private Context context;
    /**
     * Opened in onCreate and used for the follow and like records; ReqLikes closes it after each
     * like it writes.
     */
    private DataBase db;

    /**
     * ArtistID comes from the "aid" intent extra and keys every local and remote call below;
     * ShareText stays empty until the profile reply sets it, and the share button refuses to share
     * while it is empty.
     */
    private String ArtistID, ShareText = "";
    private RelativeLayout BioRL;
    private ImageView ic_bio_close, ic_bio_open, ic_back, ic_share, ic_like, ic_unlike;
    private TextView icn_follow, CountFollower, ViewText, LikeText, BioText, ArtistName;
    private TabLayout tabLayout;
    private NetworkImageView Image_Poster;
    private CircularNetworkImageView Image;
    private RecyclerView LoadMusic, LoadAlbum, LoadVideo;
    private LinearLayout LyMusic, LyAlbum, LyVideo;

    /**
     * Each of these is made visible only when the profile reply gives a count of zero for its
     * type.
     */
    private TextView TxtNfAlbum, TxtNfMusic, TxtNfVideo;

    /**
     * Item totals per type from the profile reply; a total of zero skips reading that type's
     * nested list and shows its not-found text instead.
     */
    private int CountMusic, CountAlbum, CountVideo;
    private LinearLayoutManager layoutManagerMusic, layoutManagerAlbum, layoutManagerVideo;

    private EndlessRecyclerViewScrollListener scrollListenerMusic, scrollListenerAlbum, scrollListenerVideo;

    /**
     * Set only by the profile reply and passed with every follow request, so it is still null if
     * the follow button is tapped before that reply has been handled.
     */
    private String ArtHashID;
    /**
     * Whether the biography text is open; it starts false, so the screen opens with the biography
     * hidden, and each BioRL tap flips it.
     */
    private boolean ShowBioArtist = false;

    /**
     * Each adapter is built over one of the three lists below; every response appends items to its
     * list and then notifies the matching adapter.
     */
    private MusicListAdapter musicadapter, albumadapter, videoadapter;
    private List<MusicData> ArtistArchiveMusic = new ArrayList<>();
    private List<MusicData> ArtistArchiveVideo = new ArrayList<>();
    private List<MusicData> ArtistArchiveAlbum = new ArrayList<>();

    /**
     * Paging switches, one per type. Each turns false the first time a page request for its type
     * returns an empty array, and nothing in this class sets it back, so that type makes no
     * further page requests.
     */
    private boolean BLoadMusic = true, BLoadAlbum = true, BLoadVideo = true;

    public SingleArtist() {
        // Make sure the shared image loader is created early
        AppSingleton.getInstance().getImageLoader();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any theme it applies is in effect for the inflated views
        // and for the theme attributes resolved further down.
        Splash.setCustomTheme(SingleArtist.this);
        setContentView(R.layout.single_artist);

        context = SingleArtist.this;

        BioRL = (RelativeLayout) findViewById(R.id.BioRL);
        ic_bio_close = (ImageView) findViewById(R.id.ic_bio_close);
        ic_bio_open = (ImageView) findViewById(R.id.ic_bio_open);

        CountFollower = (TextView) findViewById(R.id.CountFollower);

        TxtNfMusic = (TextView) findViewById(R.id.TxtNfMusic);
        TxtNfVideo = (TextView) findViewById(R.id.TxtNfVideo);
        TxtNfAlbum = (TextView) findViewById(R.id.TxtNfAlbum);

        LyMusic = (LinearLayout) findViewById(R.id.LyMusic);
        LyVideo = (LinearLayout) findViewById(R.id.LyVideo);
        LyAlbum = (LinearLayout) findViewById(R.id.LyAlbum);

        icn_follow = (TextView) findViewById(R.id.icn_follow);
        ViewText = (TextView) findViewById(R.id.ViewText);
        LikeText = (TextView) findViewById(R.id.LikeText);

        // Placeholders that stay until the profile reply writes the real view and like counts.
        ViewText.setText("-");
        LikeText.setText("-");

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras holding an "aid" string; that value becomes
        // ArtistID.
        ArtistID = bundle.getString("aid");

        db = new DataBase(SingleArtist.this);

        // Both theme attributes are read as strings and later handed to Color.parseColor, so each
        // must resolve to a color string such as "#FF0000"; the "" + prefix turns the CharSequence
        // into a String.
        TypedValue UnFollow = new TypedValue();
        getTheme().resolveAttribute(R.attr.UnFollowerButton, UnFollow, true);
        final CharSequence colorUnFollowerButton = UnFollow.string;


        TypedValue Follow = new TypedValue();
        getTheme().resolveAttribute(R.attr.FollowerButton, Follow, true);
        final CharSequence colorFollowerButton = Follow.string;


        // The adapters exist before any request, but each is attached to its RecyclerView only
        // when the profile reply reports items of that type.
        musicadapter = new MusicListAdapter(SingleArtist.this, ArtistArchiveMusic);
        videoadapter = new MusicListAdapter(SingleArtist.this, ArtistArchiveVideo);
        albumadapter = new MusicListAdapter(SingleArtist.this, ArtistArchiveAlbum);

        TypedValue styleValue = new TypedValue();
        final int sdk = Build.VERSION.SDK_INT;

        // When the local database reports this artist as followed, the button gets follow_style
        // and the follow string; otherwise it gets unfollow_style and the unfollow string. The
        // click handler below applies the same styling after each tap.
        if (db.CheckFollow(ArtistID)) {

            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {

                context.getTheme().resolveAttribute(R.attr.follow_style, styleValue, true);
                // A style attribute can resolve to a drawable resource (non-zero resourceId) or to
                // a raw color held in data, so the background is set from whichever one is
                // present.
                if (styleValue.resourceId != 0) {
                    icn_follow.setBackgroundResource(styleValue.resourceId);
                } else {
                    icn_follow.setBackgroundColor(styleValue.data);
                }
                icn_follow.setText(R.string.follow);
                icn_follow.setTextColor(Color.parseColor("" + colorFollowerButton));
            } else {

                context.getTheme().resolveAttribute(R.attr.follow_style, styleValue, true);
                if (styleValue.resourceId != 0) {
                    icn_follow.setBackgroundResource(styleValue.resourceId);
                } else {
                    icn_follow.setBackgroundColor(styleValue.data);
                }
                icn_follow.setText(R.string.follow);
                icn_follow.setTextColor(Color.parseColor("" + colorFollowerButton));
            }
        } else {

            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {

                context.getTheme().resolveAttribute(R.attr.unfollow_style, styleValue, true);
                if (styleValue.resourceId != 0) {
                    icn_follow.setBackgroundResource(styleValue.resourceId);
                } else {
                    icn_follow.setBackgroundColor(styleValue.data);
                }
                icn_follow.setText(R.string.unfollow);
                icn_follow.setTextColor(Color.parseColor("" + colorUnFollowerButton));
            } else {

                context.getTheme().resolveAttribute(R.attr.unfollow_style, styleValue, true);
                if (styleValue.resourceId != 0) {
                    icn_follow.setBackgroundResource(styleValue.resourceId);
                } else {
                    icn_follow.setBackgroundColor(styleValue.data);
                }
                icn_follow.setText(R.string.unfollow);
                icn_follow.setTextColor(Color.parseColor("" + colorUnFollowerButton));
            }
        }

        // Guests are refused; for signed-in users the local database toggles first, and the button
        // style and the remote request both follow the value it returns.
        icn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int sdk = Build.VERSION.SDK_INT;

                // An empty LoginHash means no signed-in user: the tap only shows a snackbar and
                // leaves both the local record and the button unchanged.
                if (Splash.LoginHash.isEmpty()) {

                    Snackbar snackbar = Snackbar.make(icn_follow, "فقط کاربران امکان دنبال کردن دارند!", Snackbar.LENGTH_LONG)
                            .setAction("اوکی", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    // The snackbar view is laid out right-to-left and its message and action both
                    // use the behdad.ttf asset font. The action listener is empty, so tapping the
                    // action only dismisses the snackbar.
                    ViewCompat.setLayoutDirection(snackbar.getView(), ViewCompat.LAYOUT_DIRECTION_RTL);


                    TextView txt = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    TextView action = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                    // The font file is loaded from the assets again on every guest tap that
                    // reaches this point.
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "behdad.ttf");
                    txt.setTypeface(typeface);
                    action.setTypeface(typeface);

                    snackbar.show();
                } else {

                    String FName = "";
                    try {
                        // AddRemoveFollows toggles the local follow record and returns the new
                        // state. If it throws, nothing changed, so the button stays and nothing is
                        // sent.
                        FName = db.AddRemoveFollows(ArtistID);
                    } catch (Exception e) {
                        return;
                    }

                    // A fresh TypedValue for this tap. The FName returned by the database decides
                    // which style is applied and which word, "follow" or "unfollow", is sent
                    // through Home.SendRequestArtistFollow.
                    TypedValue styleValue = new TypedValue();

                    // Only the exact string "follow" takes this branch; any other returned value
                    // is handled as an unfollow.
                    if (FName.equals("follow")) {

                        if(sdk<Build.VERSION_CODES.JELLY_BEAN){

                            context.getTheme().resolveAttribute(R.attr.follow_style, styleValue, true);
                            if(styleValue.resourceId != 0){
                                icn_follow.setBackgroundResource(styleValue.resourceId);
                            }else{
                                icn_follow.setBackgroundColor(styleValue.data);
                            }
                            icn_follow.setText(R.string.follow);
                            icn_follow.setTextColor(Color.parseColor("" + colorFollowerButton));
                        }else{

                            context.getTheme().resolveAttribute(R.attr.follow_style, styleValue, true);
                            if(styleValue.resourceId != 0){
                                icn_follow.setBackgroundResource(styleValue.resourceId);
                            }else{
                                icn_follow.setBackgroundColor(styleValue.data);
                            }
                            icn_follow.setText(R.string.follow);
                            icn_follow.setTextColor(Color.parseColor("" + colorFollowerButton));
                        }

                        // The remote request goes out only after the local toggle succeeded, and
                        // it carries ArtistID together with ArtHashID from the profile reply.
                        Home.SendRequestArtistFollow("follow", ArtistID, ArtHashID);
                    } else {

                        if(sdk<Build.VERSION_CODES.JELLY_BEAN){

                            context.getTheme().resolveAttribute(R.attr.unfollow_style, styleValue, true);
                            if(styleValue.resourceId != 0){
                                icn_follow.setBackgroundResource(styleValue.resourceId);
                            }else{
                                icn_follow.setBackgroundColor(styleValue.data);
                            }
                            icn_follow.setText(R.string.unfollow);
                            icn_follow.setTextColor(Color.parseColor("" + colorUnFollowerButton));
                        }else{

                            context.getTheme().resolveAttribute(R.attr.unfollow_style, styleValue, true);
                            if(styleValue.resourceId != 0){
                                icn_follow.setBackgroundResource(styleValue.resourceId);
                            }else{
                                icn_follow.setBackgroundColor(styleValue.data);
                            }
                            icn_follow.setText(R.string.unfollow);
                            icn_follow.setTextColor(Color.parseColor("" + colorUnFollowerButton));
                        }
                        Home.SendRequestArtistFollow("unfollow", ArtistID, ArtHashID);
                    }
                }
            }
        });

        ic_like = (ImageView) findViewById(R.id.ic_like);
        ic_unlike = (ImageView) findViewById(R.id.ic_unlike);

        // The like icons start from the local like record for this artist under the type "artist";
        // the server is not asked at this point.
        boolean CheckLike = db.CheckLike(ArtistID, "artist");
        if (CheckLike) {
            setLikeIcn("like");
        } else {
            setLikeIcn("unlike");
        }


        // Each icon swaps the pair at once, before the request, and ReqLikes then keeps or reverts
        // the swap from the reply. For example, tapping ic_like sends "like" and shows ic_unlike
        // in its place.
        ic_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLikeIcn("like");
                ReqLikes(ArtistID, "like");
            }
        });

        ic_unlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLikeIcn("unlike");
                ReqLikes(ArtistID, "unlike");
            }
        });

        ArtistName = (TextView) findViewById(R.id.ArtistName);
        BioText = (TextView) findViewById(R.id.BioText);

        Image_Poster = (NetworkImageView) findViewById(R.id.Image_Poster);
        Image = (CircularNetworkImageView) findViewById(R.id.Image);

        LoadMusic = (RecyclerView) findViewById(R.id.LoadMusic);
        LoadVideo = (RecyclerView) findViewById(R.id.LoadVideo);
        LoadAlbum = (RecyclerView) findViewById(R.id.LoadAlbum);

        /****** Tab Layout ******/
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Tabs are added as album, video, single track, giving positions 0, 1 and 2;
        // HideAllTabArtist relies on this order.
        TabLayout.Tab tab_album = tabLayout.newTab();
        tab_album.setText("آلبوم");
        tabLayout.addTab(tab_album);

        TabLayout.Tab tab_video = tabLayout.newTab();
        tab_video.setText("موزیک ویدئو");
        tabLayout.addTab(tab_video);

        TabLayout.Tab tab_music = tabLayout.newTab();
        tab_music.setText("تک آهنگ");
        tabLayout.addTab(tab_music);
        /****** Tab Layout ******/

        TabLayout.Tab tab_music_select = tabLayout.getTabAt(2);
        tab_music_select.select();


        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tab_index = tab.getPosition();
                // The position of the newly selected tab picks which of the three list layouts
                // stays visible.
                HideAllTabArtist(tab_index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The cast requires the root of custom_tablayout to be a TextView; a different root type
        // would throw here.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tablayout, null);
            tabLayout.getTabAt(i).setCustomView(tabView);
        }

        // ShowBioArtist is still false at this point, so the else branch runs: ic_bio_close is
        // shown, while ic_bio_open and the biography text are hidden.
        if (ShowBioArtist) {
            ic_bio_open.setVisibility(View.VISIBLE);
            ic_bio_close.setVisibility(View.GONE);
            BioText.setVisibility(View.VISIBLE);
        } else {
            ic_bio_open.setVisibility(View.GONE);
            ic_bio_close.setVisibility(View.VISIBLE);
            BioText.setVisibility(View.GONE);
        }

        // Each tap on the biography row flips ShowBioArtist and swaps the two icons together with
        // the text's visibility.
        BioRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShowBioArtist) {
                    ic_bio_open.setVisibility(View.GONE);
                    ic_bio_close.setVisibility(View.VISIBLE);
                    BioText.setVisibility(View.GONE);
                    ShowBioArtist = false;
                } else {
                    ic_bio_open.setVisibility(View.VISIBLE);
                    ic_bio_close.setVisibility(View.GONE);
                    BioText.setVisibility(View.VISIBLE);
                    ShowBioArtist = true;
                }
            }
        });

        ic_back = (ImageView) findViewById(R.id.ic_back);
        ic_share = (ImageView) findViewById(R.id.ic_share);

        ic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ShareText is empty until the profile reply arrives, so early taps only show a
                // wait message.
                if (ShareText == null || ShareText.isEmpty()) {
                    Toast.makeText(SingleArtist.this, "تا نمایش اطلاعات پست منتظر باشید", Toast.LENGTH_SHORT).show();
                } else {
                    // The plain-text share goes through a chooser, so the receiving app is picked
                    // on every share.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share post from LanriTec");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                    startActivity(Intent.createChooser(sendIntent, "Share post from LanriTec"));
                }
            }
        });

        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });

        // The call only queues the request. Its reply handler attaches the layout managers created
        // just below, so they must be assigned here in onCreate, before any reply can be handled.
        String PageProfile = Home.RequestURL("artist_profile");
        RequestForInfoArtist(PageProfile);

        layoutManagerMusic = new LinearLayoutManager(SingleArtist.this, LinearLayoutManager.VERTICAL, false);
        layoutManagerAlbum = new LinearLayoutManager(SingleArtist.this, LinearLayoutManager.VERTICAL, false);
        layoutManagerVideo = new LinearLayoutManager(SingleArtist.this, LinearLayoutManager.VERTICAL, false);

        // onLoadMore's page is sent one higher as artist_page; for example, page 1 is requested as
        // "2". The first items come from the profile reply, not from this listener. While
        // BLoadMusic is false the callback sends nothing.
        scrollListenerMusic = new EndlessRecyclerViewScrollListener(layoutManagerMusic) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list

                if (BLoadMusic) {
                    int NewPage = page + 1;
                    RequestForPostArtist(ArtistID, "music", "" + NewPage);
                }
            }
        };

        LoadMusic.addOnScrollListener(scrollListenerMusic);

        // Same paging as the music list, for type "video", gated by BLoadVideo.
        scrollListenerVideo = new EndlessRecyclerViewScrollListener(layoutManagerVideo) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list

                if (BLoadVideo) {
                    int NewPage = page + 1;
                    RequestForPostArtist(ArtistID, "video", "" + NewPage);
                }
            }
        };

        LoadVideo.addOnScrollListener(scrollListenerVideo);

        // Same paging as the music list, for type "album", gated by BLoadAlbum.
        scrollListenerAlbum = new EndlessRecyclerViewScrollListener(layoutManagerAlbum) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list

                if (BLoadAlbum) {
                    int NewPage = page + 1;
                    RequestForPostArtist(ArtistID, "album", "" + NewPage);
                }
            }
        };

        LoadAlbum.addOnScrollListener(scrollListenerAlbum);

    }

    /**
     * Fetches one more page of one post type from the artist_profile URL. Type chooses both the
     * list that receives the items and the flag cleared on an empty reply; any Type other than
     * "video" or "album" fills the music list. Page is sent exactly as given.
     */
    private void RequestForPostArtist(final String AID, final String Type, final String Page) {

        Request<String> request = new StringRequest(Request.Method.POST, Home.RequestURL("artist_profile"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The paged reply is a bare JSON array of posts, unlike the profile reply from
                    // the same URL, which is a single object.
                    JSONArray jsonArray = new JSONArray(response);

                    // An empty array marks the end for that type; for example, a reply "[]" to
                    // Type "album" sets BLoadAlbum false, so the album listener stops requesting.
                    if (Type.equals("music") && jsonArray.length() == 0){
                        BLoadMusic = false;
                    }

                    if (Type.equals("video") && jsonArray.length() == 0){
                        BLoadVideo = false;
                    }

                    if (Type.equals("album") && jsonArray.length() == 0){
                        BLoadAlbum = false;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MusicData MD = new MusicData();

                        // getString throws when a key is missing. That jumps to the catch after
                        // the earlier items of this page were already appended, so the adapter is
                        // not notified for them.
                        MD.setPostID(jsonObject.getString("id"));
                        MD.setArtistFa(jsonObject.getString("artistfa"));
                        MD.setArtistEn(jsonObject.getString("artisten"));
                        MD.setTrackFa(jsonObject.getString("trackfa"));
                        MD.setTrackEn(jsonObject.getString("tracken"));
                        MD.setImage(jsonObject.getString("image"));
                        MD.setImageThumb(jsonObject.getString("imagethumb"));
                        MD.setLike(jsonObject.getString("like"));
                        MD.setCM(jsonObject.getString("comment"));
                        MD.setPostView(jsonObject.getString("view"));
                        MD.setType(jsonObject.getString("type"));

                        // Append to the list of the requested type
                        if (Type.equals("video")) {
                            ArtistArchiveVideo.add(MD);
                        } else if (Type.equals("album")) {
                            ArtistArchiveAlbum.add(MD);
                        } else {
                            ArtistArchiveMusic.add(MD);
                        }
                    }

                    // The matching adapter is notified once, after every item of the page has been
                    // appended.
                    if (Type.equals("video")) {
                        videoadapter.notifyDataSetChanged();
                    } else if (Type.equals("album")) {
                        albumadapter.notifyDataSetChanged();
                    } else {
                        musicadapter.notifyDataSetChanged();
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.e("JSON ERROR!", je.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or timeout is only logged; the list and its BLoad flag are
                // left as they were.
                Log.e("JSON ERROR!!", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("artist_id", AID);
                params.put("artist_type", Type);
                params.put("artist_page", Page);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        // A 15000 ms initial timeout with Volley's default retry count and backoff multiplier; the
        // other two requests here use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));


        AppSingleton.getInstance().addToRequestQueue(request);
        // VolleyLog.DEBUG is a static switch, so this turns off Volley debug logging for the whole
        // process, not only for this request.
        VolleyLog.DEBUG = false;
    }

    /**
     * Hides all three list layouts, then shows the one for the tab index: 2 music, 1 video, 0
     * album; any other index leaves all three hidden.
     */
    private void HideAllTabArtist(int ind) {

        LyMusic.setVisibility(View.GONE);
        LyVideo.setVisibility(View.GONE);
        LyAlbum.setVisibility(View.GONE);

        if (ind == 2) {
            LyMusic.setVisibility(View.VISIBLE);
        }

        if (ind == 1) {
            LyVideo.setVisibility(View.VISIBLE);
        }

        if (ind == 0) {
            LyAlbum.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "like" hides ic_like and shows ic_unlike, "unlike" does the reverse, and any other value
     * changes nothing. The argument names the state just reached, not the icon left visible.
     */
    private void setLikeIcn(String Type) {

        if (Type.equals("like")) {
            ic_like.setVisibility(View.GONE);
            ic_unlike.setVisibility(View.VISIBLE);
        }

        if (Type.equals("unlike")) {
            ic_like.setVisibility(View.VISIBLE);
            ic_unlike.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a like or unlike for this artist with the type "artist". The count text is saved and
     * replaced by "..." while the request runs, then set from the reply or restored from the saved
     * copy.
     */
    private void ReqLikes(final String ID, final String Status) {

        final String LkTXT = LikeText.getText().toString();
        LikeText.setText("...");

        Request<String> request = new StringRequest(Request.Method.POST, Home.RequestURL("like"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The reply must hold status, txt and icn, or the catch below runs; likecount
                    // is read only when status is "ok".
                    String S = jsonObject.getString("status");
                    String TXT = jsonObject.getString("txt");
                    String ICN = jsonObject.getString("icn");

                    if (S.equals("ok")) {

                        // For example, an "ok" reply with icn "unlike" shows ic_unlike and stores
                        // a "like" record locally, while icn "like" shows ic_like and stores
                        // "unlike". The database is closed after either write.
                        if (ICN.equals("unlike")) {
                            setLikeIcn("like");
                            db.Like(ArtistID, "artist", "like");
                            db.close();
                            Toast.makeText(SingleArtist.this, "ثبت شد", Toast.LENGTH_LONG).show();
                        }

                        if (ICN.equals("like")) {
                            setLikeIcn("unlike");
                            db.Like(ArtistID, "artist", "unlike");
                            db.close();
                            Toast.makeText(SingleArtist.this, "شما لایک خود را از این هنرمند برداشتید", Toast.LENGTH_LONG).show();
                        }
                        LikeText.setText(jsonObject.getString("likecount"));
                    } else {

                        // Any status other than "ok" restores the saved count and toasts the
                        // server's txt. Only "error" also sets the icons from icn; other statuses
                        // keep whatever icon the tap set.
                        if (S.equals("error")) {
                            if (ICN.equals("unlike"))
                                setLikeIcn("like");
                            if (ICN.equals("like"))
                                setLikeIcn("unlike");
                        }
                        LikeText.setText(LkTXT);
                        Toast.makeText(SingleArtist.this, TXT, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException je) {
                    // Unparseable replies force the unliked look, whatever the user tapped, and
                    // put back the count.
                    je.printStackTrace();
                    setLikeIcn("unlike");
                    LikeText.setText(LkTXT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                // Nothing was saved: the count and the icon the tap switched are put back.
                LikeText.setText(LkTXT);
                setLikeIcn(Status.equals("like") ? "unlike" : "like");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("post_id", ID);
                // The type is fixed to "artist", the same type used for the local like record.
                params.put("type", "artist");
                params.put("status", Status);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));


        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }

    /**
     * Loads the whole profile in one POST to the given URL, sending only artist_id and the shared
     * fields; the reply is one JSON object. It fills the header text and images and saves
     * ArtHashID and ShareText. For each type with a positive count it attaches the adapter and
     * layout manager and loads the first items.
     */
    private void RequestForInfoArtist(String url) {

        Request<String> StringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject JS = new JSONObject(response);
                    ArtistName.setText(JS.getString("name"));
                    BioText.setText(JS.getString("bio"));

                    // Both images load through the shared image loader that the constructor
                    // created.
                    Image.setImageUrl(JS.getString("image"), AppSingleton.getInstance().getImageLoader());
                    Image_Poster.setImageUrl(JS.getString("image_poster"), AppSingleton.getInstance().getImageLoader());

                    // Counts arrive as strings and are parsed to ints; only a count above zero
                    // makes the nested list for that type be read.
                    CountMusic = Integer.parseInt(JS.getString("count_music"));
                    CountVideo = Integer.parseInt(JS.getString("count_video"));
                    CountAlbum = Integer.parseInt(JS.getString("count_album"));

                    // The follower number is shown followed by a space and a fixed Persian label.
                    CountFollower.setText(JS.getString("follower") + " دنبال کننده");

                    ViewText.setText(JS.getString("view"));
                    LikeText.setText(JS.getString("like"));

                    ArtHashID = JS.getString("art_notif_id");

                    ShareText = JS.getString("sharetext");

                    if (CountMusic > 0) {
                        //----------------MUSIC-----------------
                        JSONArray array_music = new JSONArray(JS.getString("music"));

                        // Clearing first means a second profile reply replaces the music list
                        // instead of duplicating it.
                        ArtistArchiveMusic.clear();

                        // The adapter and layout manager are attached only here, so a type with a
                        // zero count never gets either on its RecyclerView.
                        LoadMusic.setHasFixedSize(true);
                        LoadMusic.setAdapter(musicadapter);
                        LoadMusic.setLayoutManager(layoutManagerMusic);


                        for (int i = 0; i < array_music.length(); i++) {

                            JSONObject jsonObject = array_music.getJSONObject(i);
                            MusicData MD = new MusicData();

                            MD.setPostID(jsonObject.getString("id"));
                            MD.setArtistFa(jsonObject.getString("artistfa"));
                            MD.setArtistEn(jsonObject.getString("artisten"));
                            MD.setTrackFa(jsonObject.getString("trackfa"));
                            MD.setTrackEn(jsonObject.getString("tracken"));
                            MD.setImage(jsonObject.getString("image"));
                            MD.setImageThumb(jsonObject.getString("imagethumb"));
                            MD.setLike(jsonObject.getString("like"));
                            MD.setCM(jsonObject.getString("comment"));
                            MD.setPostView(jsonObject.getString("view"));
                            MD.setType(jsonObject.getString("type"));

                            ArtistArchiveMusic.add(MD);
                        }

                        musicadapter.notifyDataSetChanged();
                    } else {

                        TxtNfMusic.setVisibility(View.VISIBLE);
                    }

                    if (CountVideo > 0) {
                        //----------------VIDEO-----------------
                        JSONArray array_video = new JSONArray(JS.getString("video"));

                        ArtistArchiveVideo.clear();

                        LoadVideo.setHasFixedSize(true);
                        LoadVideo.setAdapter(videoadapter);
                        LoadVideo.setLayoutManager(layoutManagerVideo);

                        // Video entries here are read without a "comment" key, so the profile's
                        // video objects need none, while the paged video reply does read it.
                        for (int i = 0; i < array_video.length(); i++) {

                            JSONObject jsonObject = array_video.getJSONObject(i);
                            MusicData MD = new MusicData();

                            MD.setPostID(jsonObject.getString("id"));
                            MD.setArtistFa(jsonObject.getString("artistfa"));
                            MD.setArtistEn(jsonObject.getString("artisten"));
                            MD.setTrackFa(jsonObject.getString("trackfa"));
                            MD.setTrackEn(jsonObject.getString("tracken"));
                            MD.setImage(jsonObject.getString("image"));
                            MD.setImageThumb(jsonObject.getString("imagethumb"));
                            MD.setLike(jsonObject.getString("like"));
                            MD.setPostView(jsonObject.getString("view"));
                            MD.setType(jsonObject.getString("type"));

                            ArtistArchiveVideo.add(MD);
                        }
                        videoadapter.notifyDataSetChanged();
                    } else {

                        TxtNfVideo.setVisibility(View.VISIBLE);
                    }

                    if (CountAlbum > 0) {
                        //----------------ALBUM-----------------
                        JSONArray array_album = new JSONArray(JS.getString("album"));

                        // Cleared before filling, like the music and video lists above, so a
                        // repeated reply does not duplicate albums.
                        ArtistArchiveAlbum.clear();

                        LoadAlbum.setHasFixedSize(true);
                        LoadAlbum.setAdapter(albumadapter);
                        LoadAlbum.setLayoutManager(layoutManagerAlbum);

                        for (int i = 0; i < array_album.length(); i++) {

                            JSONObject jsonObject = array_album.getJSONObject(i);
                            MusicData MD = new MusicData();

                            MD.setPostID(jsonObject.getString("id"));
                            MD.setArtistFa(jsonObject.getString("artistfa"));
                            MD.setArtistEn(jsonObject.getString("artisten"));
                            MD.setTrackFa(jsonObject.getString("trackfa"));
                            MD.setTrackEn(jsonObject.getString("tracken"));
                            MD.setImage(jsonObject.getString("image"));
                            MD.setImageThumb(jsonObject.getString("imagethumb"));
                            MD.setLike(jsonObject.getString("like"));
                            MD.setCM(jsonObject.getString("comment"));
                            MD.setPostView(jsonObject.getString("view"));
                            MD.setType(jsonObject.getString("type"));

                            ArtistArchiveAlbum.add(MD);
                        }
                        albumadapter.notifyDataSetChanged();

                    } else {
                        TxtNfAlbum.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.e("JSON ERROR!", je.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed profile request is only logged; the "-" placeholders remain and the
                // share button keeps asking the user to wait.
                Log.e("JSON ERROR!!", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("artist_id", ArtistID);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        StringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        AppSingleton.getInstance().addToRequestQueue(StringRequest);
        VolleyLog.DEBUG = false;
    }

    /**
     * Back closes the screen with the same fade transition that ic_back uses.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

}
