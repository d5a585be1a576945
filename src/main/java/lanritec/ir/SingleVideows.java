/*
 * Shows one video post and lets the user play it, share it, bookmark it, like it and comment on
 * it. onCreate reads bookmark, like and country state from the local DataBase, wires every button,
 * and then posts an info request whose response fills the title, counts, lyrics, playable URL,
 * share text and download list. Three tabs switch between the lyrics, comments and download
 * panels, and the comments are fetched only the first time their tab is opened. Every network call
 * is a Volley POST queued on AppSingleton that carries the post id, device id, app version and
 * "android". A settings ContentObserver keeps a volume seek bar in step with the music stream.
 */
package lanritec.ir;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lanritec.ir.Adapter.CommentListAdapter;
import lanritec.ir.Adapter.DownloadListAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.DataModel.CommentListData;
import lanritec.ir.DataModel.DownloadListData;
import lanritec.ir.Receiver.MusicPlayerReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleVideows extends AppCompatActivity {

    private NetworkImageView Image;
    /**
     * Total comment count, parsed from the "Comment" key of the info response; RequestForCM shows
     * the "more comments" link only when it exceeds 50.
     */
    private int CmCount;
    private String PostID;
    private ImageView ic_bookmark,ic_share;
    /**
     * Picks the bookmark icon and toast. The click handler calls AddRemoveBookMark with the same
     * arguments in both branches, so whether the post is added or removed is decided by that
     * database method, and this flag only follows along.
     */
    private boolean IsBookMark;
    private RecyclerView LoadDownloadList;
    private RecyclerView LoadCommentList;
    /**
     * Backing lists handed to the two adapters; responses append to them in place and then call
     * notifyDataSetChanged, so they must not be replaced by new list objects.
     */
    private ArrayList<DownloadListData> all_linkdl;
    private ArrayList<CommentListData> all_comment;
    private DownloadListAdapter dladapter;
    private CommentListAdapter cmadapter;
    private TextView SendCM,Lyrics,Title,TxtMoreCm;
    private EditText CommentTxt;
    /**
     * ParentID is this screen's reply target. "" means the next comment is top-level.
     */
    private String ParentID="";
    private ImageView IcCloseRelpy;
    private TextView Replytxt;
    /**
     * UserLoc is "Iran" or "Foreign" and is sent as user_location. ShareText starts as "" and
     * FileUrl starts as null; both stay that way until the info response arrives, and the share
     * and play buttons check for this.
     */
    private String UserLoc,ShareText,FileUrl;
    private TabLayout tabLayout;
    /**
     * Static, so it is shared by all instances of this screen; it is set in onCreate before any
     * reply-cancel handler can run.
     */
    private static InputMethodManager imm;
    private ProgressBar loadingcm;
    private DataBase db;
    private NestedScrollView scroll;
    private ImageLoader imageLoader;
    private BottomSheetDialog BSDialog;
    /**
     * True while the comments still have to be fetched; HideAllTab clears it before requesting,
     * and a failed request sets it back to true.
     */
    private boolean LoadCM;
    /**
     * True when no comment send is in flight; SendCM clears it and both response listeners restore
     * it.
     */
    private boolean ReadyCM;
    private ImageView ic_play;
    private ImageView ic_back;
    private ImageView ic_like, ic_unlike;
    private ImageView ic_repeat,ic_repeat_act,ic_repeat_one;
    /**
     * Both are set by initControls, which runs first from LoadCntVm and again on every settings
     * change.
     */
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; its onChange re-runs initControls.
     */
    private SettingsContentObserver mSettingsContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the theme chosen by Splash is already in place when the
        // layout is inflated.
        Splash.setCustomTheme(this);
        setContentView(R.layout.single_videows);

        // Both flags start true, so the first opening of the comment tab loads page "1" and the
        // first send tap is accepted.
        LoadCM=true;
        ReadyCM=true;
        ShareText="";
        imageLoader = AppSingleton.getInstance().getImageLoader();
        // The launching intent must carry a "pid" extra; getExtras returns null for an intent with
        // no extras, which would end onCreate with an exception.
        PostID =getIntent().getExtras().getString("pid");

        Title = findViewById(R.id.Title);
        db = new DataBase(SingleVideows.this);
        // Copies the stored download-type options into static fields on Home, where other code
        // reads them.
        Home.TypeDlFileMusic=db.getInfo(DbContract.Options.DLMusic);
        Home.TypeDlFileMovie=db.getInfo(DbContract.Options.DLMovie);
        // An empty stored country or "iran" gives "Iran"; any other value, for example "germany",
        // gives "Foreign".
        if(db.getInfo(DbContract.Options.UserCountry).isEmpty() ||
                db.getInfo(DbContract.Options.UserCountry)==null ||
                db.getInfo(DbContract.Options.UserCountry).equals("iran")){
            UserLoc="Iran";
        }else {
            UserLoc="Foreign";
        }
        Image = findViewById(R.id.Image);
        ic_bookmark = findViewById(R.id.ic_bookmark);
        ic_share = findViewById(R.id.ic_share);
        if(db.CheckBookMark(PostID,"videos")){
            IsBookMark = true;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
        }else {
            IsBookMark = false;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
        }

        // The Handler is created on the main thread here, so the observer's onChange, and the
        // initControls call it makes, run on the main looper.
        mSettingsContentObserver = new SettingsContentObserver( new Handler() );
        // Watches all Settings.System URIs (descendants included) so a volume change made with the
        // hardware keys resyncs the seek bar through initControls. onDestroy unregisters it.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );

        // Performs the first volume seek bar setup; later setups come from the settings observer.
        new LoadCntVm().execute();

        ic_play = findViewById(R.id.ic_play);
        ic_play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // FileUrl is filled from the info response, and is null until it arrives. An empty
                // value means the post has no playable link.
                if (FileUrl == null || FileUrl.isEmpty()) {
                    Toast.makeText(SingleVideows.this, "متاسفانه لینکی برای پخش ویدئو پیدا نشد، شرمنده ایم!", Toast.LENGTH_LONG).show();
                } else {
                    // Sends the "lanritec.app.stop" action to MusicPlayerReceiver before the video
                    // player opens.
                    Intent intentStop = new Intent(getApplicationContext(), MusicPlayerReceiver.class);
                    intentStop.setAction("lanritec.app.stop");
                    sendBroadcast(intentStop);

                    // VideoPlayerPortrait receives the stream address as the "video_url" extra and
                    // opens with a fade-in animation.
                    Intent i = new Intent(SingleVideows.this, VideoPlayerPortrait.class);
                    i.putExtra("video_url", FileUrl);
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(SingleVideows.this, R.anim.fade_in, R.anim.fade_hold);
                    startActivity(i, options.toBundle());
                }
            }
        });

        Lyrics = findViewById(R.id.lyrics);
        scroll=findViewById(R.id.scrollView);
        loadingcm=findViewById(R.id.loadingcm);
        //Tablayout
        tabLayout = findViewById(R.id.tab_layout);

        // Tab positions 0, 1 and 2 are the lyrics, comments and download tabs, matching the
        // position tests in HideAllTab.
        tabLayout.addTab(tabLayout.newTab().setText("متن ترانه"));
        tabLayout.addTab(tabLayout.newTab().setText("نظرات"));
        tabLayout.addTab(tabLayout.newTab().setText("لینک دانلود"));
        // The download tab is selected before the listener below is added, so this selection does
        // not call HideAllTab; which panel is visible at first comes from the layout.
        tabLayout.getTabAt(2).select();
        // The first colour is for unselected tabs and the second for the selected one.
        tabLayout.setTabTextColors(Color.parseColor("#FF0000"),Color.parseColor("#0000FF"));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Each tab gets its own inflated TextView as a custom view, so the tab look comes from
            // the custom_tablayout layout.
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tablayout, null);
            tabLayout.getTabAt(i).setCustomView(tv);
        }

        // Listener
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

        ic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ShareText stays empty until the info response has set it, so a tap made earlier
                // only shows a "please wait" toast.
                if(ShareText!=null && !ShareText.isEmpty()){
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Share post from LanriTec");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,ShareText);
                    startActivity(Intent.createChooser(shareIntent, "Share post from LanriTec"));
                }else{
                    Toast.makeText(SingleVideows.this, "تا نمایش اطلاعات پست منتظر باشید",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This check runs after the "videos" check above and sets the same flag and icon again, so
        // the state under "videows", the type the click handler writes, is what the screen starts
        // with.
        if(db.CheckBookMark(PostID,"videows")){
            IsBookMark = true;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
        }else {
            IsBookMark = false;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
        }
        ic_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(IsBookMark){
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
                    db.AddRemoveBookMark(PostID,"videows");
                    Toast.makeText(SingleVideows.this, "از لیست علاقه مندی ها حذف شد",
                            Toast.LENGTH_SHORT).show();
                    IsBookMark=false;
                }else {
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
                    db.AddRemoveBookMark(PostID,"videows");
                    Toast.makeText(SingleVideows.this, "به لیست علاقه مندی ها اضافه شد",
                            Toast.LENGTH_LONG).show();
                    IsBookMark=true;
                }
            }
        });

        ic_back=findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });

        ic_like = findViewById(R.id.ic_like);
        ic_unlike = findViewById(R.id.ic_unlike);
        // The stored like state picks which of the two like buttons is visible at start.
        if(db.CheckLike(PostID,"videows")) {
            setLikeIcn("like");
        }else {
            setLikeIcn("unlike");
        }

        ic_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The icon is switched before the request as soon as the user taps; ReqLikes then
                // sets it from the server's reply, or switches it back on a network error.
                setLikeIcn("like");
                ReqLikes(PostID,"like");
            }
        });

        ic_unlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setLikeIcn("unlike");
                ReqLikes(PostID,"unlike");
            }
        });
        ic_repeat = findViewById(R.id.ic_repeat);
        ic_repeat_act = findViewById(R.id.ic_repeat_act);
        ic_repeat_one = findViewById(R.id.ic_repeat_one);
        // RepeatStatus is a static field on Splash, so the repeat mode set here is shared with
        // other screens. Taps cycle repeat to repeat_act, repeat_act to repeat, and repeat_one to
        // repeat.
        setRepeatIcn(Splash.RepeatStatus);
        ic_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Splash.RepeatStatus="repeat_act";
                setRepeatIcn(Splash.RepeatStatus);
            }
        });
        ic_repeat_act.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Splash.RepeatStatus="repeat";
                setRepeatIcn(Splash.RepeatStatus);
            }
        });
        ic_repeat_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Splash.RepeatStatus="repeat";
                setRepeatIcn(Splash.RepeatStatus);
            }
        });

        // Closes the database after the start-up reads; the click handlers below call db again
        // later and close it after their own use.
        db.close();

        TxtMoreCm=findViewById(R.id.TxtMoreCm);
        TxtMoreCm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The full comment list opens in the Comment screen with the post id, the
                // "videows" type and the title currently shown.
                Intent i = new Intent(SingleVideows.this, Comment.class);
                i.putExtra("postid", PostID);
                i.putExtra("type", "videows");
                i.putExtra("title", Title.getText().toString());
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SingleVideows.this, R.anim.fade_in, R.anim.fade_hold);
                startActivity(i,options.toBundle());

            }
        });

        //Download List
        LoadDownloadList = findViewById(R.id.LoadDownloadList);
        // The list declares fixed size and shares the activity's scroll view, so the list itself
        // does not scroll.
        LoadDownloadList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        all_linkdl = new ArrayList<>();
        all_linkdl.clear();
        dladapter = new DownloadListAdapter(this, all_linkdl);
        LoadDownloadList.setAdapter(dladapter);
        LoadDownloadList.setLayoutManager(mLayoutManager);

        //Comment List
        LoadCommentList = findViewById(R.id.LoadCommentList);
        LoadCommentList.setHasFixedSize(true);
        all_comment = new ArrayList<>();
        all_comment.clear();
        cmadapter = new CommentListAdapter(this, all_comment);
        LoadCommentList.setAdapter(cmadapter);
        RecyclerView.LayoutManager mLayoutManager2 =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LoadCommentList.setLayoutManager(mLayoutManager2);

        // The device id is read only once per process and kept in Splash.AndroidID, which every
        // request here sends as device_id.
        if(Splash.AndroidID.isEmpty()){
            Splash.AndroidID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        // The bottom sheet for name and e-mail is inflated once and reused. Because it cannot be
        // cancelled, only a valid save dismisses it.
        View ViewCMBS = getLayoutInflater().inflate(R.layout.comment_bottomsheet, null);
        BSDialog = new BottomSheetDialog(this);
        BSDialog.setContentView(ViewCMBS);
        BSDialog.setCancelable(false);

        SendCM = findViewById(R.id.SendCM);
        CommentTxt = findViewById(R.id.CommentTxt);
        SendCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a completely empty field is rejected; whitespace-only text is sent.
                if (CommentTxt.getText().toString().isEmpty()){
                    Toast.makeText(SingleVideows.this, "نظر خود را بنویسید",
                            Toast.LENGTH_LONG).show();
                }else {
                    String UserName="";
                    String UserEmail="";
                    // With no saved commenter info the sheet is shown and nothing is sent, so the
                    // user has to tap send again after saving.
                    if(!db.InfoIsSave()){
                        BSDialog.show();
                    }else{
                        // A null hash is turned into "" so that the isEmpty test and the user_hash
                        // request parameter never see null.
                        String UserHash =db.getHash();
                        if(UserHash==null) UserHash="";
                        // Name and e-mail are only sent when no user hash is stored
                        if(UserHash.isEmpty()){
                            UserName =db.getInfoCM(DbContract.Options.NAME);
                            UserEmail =db.getInfoCM(DbContract.Options.EMAIL);
                        }
                        // ParentID "" makes SendCM send parent "0", meaning a top-level comment.
                        SendCM(CommentTxt.getText().toString(),UserName,UserEmail,UserHash,ParentID);
                    }
                    db.close();
                }
            }
        });

        Replytxt=findViewById(R.id.Replytxt);
        IcCloseRelpy=findViewById(R.id.IcCloseRelpy);
        // Both the close icon and the reply text clear the reply target and hide the keyboard
        // through CancelReply("Close").
        IcCloseRelpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CancelReply("Close");
            }
        });

        Replytxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CancelReply("Close");
            }
        });

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        RelativeLayout SvCmInfo =ViewCMBS.findViewById(R.id.SvCmInfo);
        SvCmInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText InfoCMName = ViewCMBS.findViewById(R.id.InfoName);
                EditText InfoCMEmail = ViewCMBS.findViewById(R.id.InfoEmail);
                String Name= InfoCMName.getText().toString();
                String Email=InfoCMEmail.getText().toString();
                // An empty name or e-mail shows one toast; otherwise an e-mail that
                // Home.isEmailValid rejects shows another. Only when both checks pass is the info
                // saved and the sheet closed.
                if(Name.isEmpty() || Email.isEmpty() || !Home.isEmailValid(Email)) {
                    if(Name.isEmpty() || Email.isEmpty()){
                        Toast.makeText(SingleVideows.this, "اطلاعات مورد نیاز را وارد کنید",
                                Toast.LENGTH_LONG).show();
                    }else if(!Home.isEmailValid(Email)){
                        Toast.makeText(SingleVideows.this, "آدرس ایمیل وارد شده صحیح نمی باشد",
                                Toast.LENGTH_LONG).show();
                    }
                }else {
                    // Once saved, db.InfoIsSave lets the next send tap go straight to SendCM.
                    db.saveCmInfo(Name,Email);
                    db.close();
                    BSDialog.dismiss();
                }
            }
        });

        //Request
        RequestForInfo(Home.RequestURL("videows-more"));

    }

    /**
     * "like" hides ic_like and shows ic_unlike, so after liking the visible button is the one that
     * undoes it; "unlike" does the reverse, and any other string changes nothing.
     */
    private void setLikeIcn(String Status) {
        if(Status.equals("like")) {
            ic_like.setVisibility(View.GONE);
            ic_unlike.setVisibility(View.VISIBLE);
        }
        if(Status.equals("unlike")) {
            ic_like.setVisibility(View.VISIBLE);
            ic_unlike.setVisibility(View.GONE);

        }
    }

    /**
     * All three repeat icons are hidden first, then the one matching Status is shown; an unknown
     * status leaves all three hidden.
     */
    private void setRepeatIcn(String Status) {
        ic_repeat.setVisibility(View.GONE);
        ic_repeat_act.setVisibility(View.GONE);
        ic_repeat_one.setVisibility(View.GONE);
        if(Status.equals("repeat")) {
            ic_repeat.setVisibility(View.VISIBLE);
        }
        if(Status.equals("repeat_act")) {
            ic_repeat_act.setVisibility(View.VISIBLE);
        }
        if(Status.equals("repeat_one")) {
            ic_repeat_one.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts a like or unlike for ID, where St is "like" or "unlike". The server's "icn" field, not
     * St, decides the final icon and what is stored locally.
     */
    private void ReqLikes(final String ID, final String St){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("like"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            TextView LikeCount = findViewById(R.id.LikeCount);
                            JSONObject jObj = new JSONObject(response);
                            final String status = jObj.getString("status");
                            final String txt = jObj.getString("txt");
                            final String icn = jObj.getString("icn");
                            if(status.equals("ok")){

                                // An icn of "unlike" means the like was recorded: the unlike
                                // button is shown and "like" is stored. An icn of "like" means the
                                // like was removed and "unlike" is stored.
                                if (icn.equals("unlike")){
                                    setLikeIcn("like");
                                    db.Like(PostID,"videows","like");
                                    db.close();
                                    Toast.makeText(SingleVideows.this, "ثبت شد",
                                            Toast.LENGTH_LONG).show();
                                }
                                if (icn.equals("like")) {
                                    setLikeIcn("unlike");
                                    db.Like(PostID,"videows","unlike");
                                    db.close();
                                    Toast.makeText(SingleVideows.this, "شما لایک خود را از این پست برداشتید",
                                            Toast.LENGTH_LONG).show();
                                }
                                // likecount is read only when status is "ok"; if it is missing,
                                // the JSON catch below runs and resets the icon.
                                LikeCount.setText(jObj.getString("likecount"));
                            }else {
                                // On "error" the icon still follows icn, but nothing is stored.
                                // Any status other than "ok" shows the server's txt as a toast.
                                if (status.equals("error")) {
                                    if (icn.equals("unlike")){
                                        setLikeIcn("like");
                                    }
                                    if (icn.equals("like")) {
                                        setLikeIcn("unlike");
                                    }
                                }
                                Toast.makeText(SingleVideows.this, txt,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // A response that cannot be parsed leaves the screen showing the like
                            // button.
                            setLikeIcn("unlike");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!", error.toString());
                        // Nothing was recorded, so the icon the tap switched is put back.
                        setLikeIcn(St.equals("like") ? "unlike" : "like");
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id",ID);
                params.put("type","videows");
                params.put("status",St);
                params.put("show","true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device","android");
                return params;
            }
        };
        // 15 000 ms socket timeout with Volley's default retry count and backoff; the other
        // requests in this class use the same policy.
        int MY_SOCKET_TIMEOUT_MS=15000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);

        // Turns off Volley debug logging after each request is queued.
        VolleyLog.DEBUG = false;
    }

    /**
     * posTab is the tab position: 0 shows lyrics, 1 comments, 2 downloads. All panels are hidden
     * first, so exactly one is visible for these three positions.
     */
    private void HideAllTab(int posTab) {
        LinearLayout LoadDownloadLayer = findViewById(R.id.DownloadLayer);
        LinearLayout LoadComment = findViewById(R.id.LoadComment);
        RelativeLayout LoadLyrics = findViewById(R.id.LoadLyrics);
        LoadDownloadLayer.setVisibility(View.GONE);
        LoadComment.setVisibility(View.GONE);
        LoadLyrics.setVisibility(View.GONE);
        if (posTab==2) {
            LoadDownloadLayer.setVisibility(View.VISIBLE);
            // Scrolls the outer NestedScrollView to the bottom so the panel that was just revealed
            // below the header comes into view.
            scroll.fullScroll(View.FOCUS_DOWN);
        }
        if (posTab==1) {
            LoadComment.setVisibility(View.VISIBLE);
            // LoadCM turns false when page "1" is requested and back to true if that fails, so
            // reselecting the tab fetches again only after a failure, and the list is not filled
            // with duplicates.
            if (LoadCM) {
                LoadCM=false;
                RequestForCM(Home.RequestURL("comment"),"1");
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        }
        if (posTab==0) {
            LoadLyrics.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts post_id and user_location and fills the header, counts, lyrics, FileUrl, ShareText and
     * the download list from one JSON object.
     */
    private void RequestForInfo(String ReqURL) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ReqURL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Every key is read with getString, which throws if the key is
                            // missing; the catch then skips everything after that point, so
                            // FileUrl and ShareText can stay unset.
                            String Artist = jObj.getString("Artist");
                            String Track = jObj.getString("Track");
                            TextView LikeCount = findViewById(R.id.LikeCount);
                            TextView ViewCount = findViewById(R.id.ViewCount);
                            TextView ViewDate = findViewById(R.id.ViewDate);
                            Image.setImageUrl(jObj.getString("Image"), imageLoader);
                            LikeCount.setText(jObj.getString("Like"));
                            ViewCount.setText(jObj.getString("View"));
                            ViewDate.setText(jObj.getString("Date"));
                            FileUrl=jObj.getString("FileUrl");
                            CmCount=Integer.parseInt(jObj.getString("Comment"));
                            ShareText = jObj.getString("ShareText");
                            String txtLyrics = jObj.getString("Lyrics");
                            // The server sends "nf" when there are no lyrics; a placeholder
                            // message is shown instead.
                            if(txtLyrics.equals("nf")) txtLyrics="متن ترانه موجود نیست";
                            Lyrics.setText(txtLyrics);
                            Title.setText(Artist + " - " +Track);
                            // link_download holds the array as a JSON string, so it is parsed a
                            // second time; an empty string means no download links and leaves the
                            // list empty.
                            if(!jObj.getString("link_download").isEmpty()){
                                JSONArray jsonArr = new JSONArray(jObj.getString("link_download"));
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    DownloadListData datadl = new DownloadListData();
                                    JSONObject jsonOBJDL = jsonArr.getJSONObject(i);
                                    datadl.setTitle(jsonOBJDL.getString("link_title"));
                                    datadl.setFileName(jsonOBJDL.getString("link_file_name"));
                                    datadl.setUrl(jsonOBJDL.getString("link_url"));
                                    datadl.setType(jsonOBJDL.getString("link_type"));
                                    datadl.setAction(jsonOBJDL.getString("link_action"));
                                    // Every entry gets TypeCat "music" and this post's id,
                                    // whatever its link_type is.
                                    datadl.setTypeCat("music");
                                    datadl.setPostID(PostID);
                                    all_linkdl.add(datadl);
                                }
                                dladapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure only the title shows an error text; the play and
                        // share buttons keep their "not loaded" toasts.
                        Title.setText("مشکل در اتصال به سرور");
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", PostID);
                params.put("user_location", UserLoc);
                params.put("show","true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device","android");
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS=15000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
        VolleyLog.DEBUG = false;
    }

    /**
     * Fetches one page of comments (Page is sent as page_number) and appends them to all_comment;
     * this screen only ever requests page "1".
     */
    private void RequestForCM(String ReqURL, final String Page) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ReqURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a top-level JSON array with one object per
                            // comment; an empty array adds nothing but still hides the loader.
                            JSONArray jsonArrCM = new JSONArray(response);
                            for (int i = 0; i < jsonArrCM.length(); i++) {
                                CommentListData datacm = new CommentListData();
                                JSONObject jsonOBJCM = jsonArrCM.getJSONObject(i);
                                datacm.setComment(jsonOBJCM.getString("cm_comment"));
                                datacm.setType(jsonOBJCM.getString("cm_type"));
                                datacm.setId(jsonOBJCM.getString("cm_id"));
                                datacm.setIc_name(jsonOBJCM.getString("cm_ic_name"));
                                datacm.setName(jsonOBJCM.getString("cm_name"));
                                datacm.setTime(jsonOBJCM.getString("cm_time"));
                                all_comment.add(datacm);
                            }
                            cmadapter.notifyDataSetChanged();
                            // After a network or JSON error, LoadCM is set back to true, so
                            // choosing the tab again retries the request.
                            LoadCM=false;
                            loadingcm.setVisibility(View.GONE);
                            // For example, CmCount 51 shows the link to the full comment screen
                            // and 50 does not; only page 1 is shown here.
                            if(CmCount>50) {
                                TxtMoreCm.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            LoadCM=true;
                            loadingcm.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!", error.toString());
                        LoadCM=true;
                        loadingcm.setVisibility(View.GONE);
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", PostID);
                params.put("type","videows");
                params.put("page_number", Page);
                params.put("show","true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device","android");
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS=15000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
        VolleyLog.DEBUG = false;
    }

    /**
     * Sends one comment with name, e-mail and hash as given. While ReadyCM is false, further calls
     * return at once without feedback, so a double tap sends only once.
     */
    private void SendCM(final String cm, final String name, final String email,final String hash,final String parent){

        if(ReadyCM){
            SendCM.setText("در حال ارسال نظر شما");
            ReadyCM=false;

            final String ParentNum;
            // An empty parent becomes "0", marking a top-level comment; otherwise the reply target
            // id is sent.
            if (parent.isEmpty()){
                ParentNum = "0";
            }else {
                ParentNum = parent;
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("send_comment") , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);

                        String status = jObj.getString("status");
                        String txt = jObj.getString("txt");
                        AlertDialog alertDialog = new AlertDialog.Builder(SingleVideows.this).create();
                        // Only status "error" is treated as a failure; any other status is shown
                        // as success, clears the input and drops the reply target.
                        if(status.equals("error")){
                            alertDialog.setTitle("Error");
                        }else {
                            alertDialog.setTitle("Success");
                            CommentTxt.setText("");
                            CancelReply("Close");
                        }
                        alertDialog.setMessage(txt);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "باشه",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setCancelable(false);
                        // A screen that has closed shows no dialog.
                        if (!isFinishing())
                            alertDialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Reached after both a parsed response and a JSONException, so the send button
                    // is usable again in every case.
                    ReadyCM=true;
                    SendCM.setText("ارسال نظر");
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("JSON ERROR!!", error.toString());
                    ReadyCM=true;
                    SendCM.setText("ارسال نظر");
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("post_id",PostID);
                    params.put("comment",cm);
                    params.put("type","videows");
                    params.put("user_name",name);
                    params.put("user_email",email);
                    params.put("user_hash",hash);
                    params.put("parent",ParentNum);
                    params.put("show","true");
                    params.put("device_id", Splash.AndroidID);
                    params.put("version", Splash.AppVersionCodeName);
                    params.put("device","android");
                    return params;
                }
            };

            int MY_SOCKET_TIMEOUT_MS=15000;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppSingleton.getInstance().addToRequestQueue(stringRequest);
            VolleyLog.DEBUG = false;
        }
    }

    /**
     * Clears the reply target so the next comment is top-level. An empty type refocuses the input
     * and reopens the keyboard; any other value only hides it, and every call in this class passes
     * "Close".
     */
    private void CancelReply(String type) {
        Replytxt.setText("");
        IcCloseRelpy.setVisibility(View.GONE);
        Replytxt.setVisibility(View.GONE);
        ParentID="";
        if (type.isEmpty()){
            CommentTxt.requestFocus();
            // The keyboard is hidden first and then asked to show again, so it opens on the input
            // that was just focused.
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
            imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
        }else {
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
        }
    }

    /**
     * Runs initControls off the main thread through AsyncTask; any exception is recorded to
     * Crashlytics, and nothing is done before or after.
     */
    public class LoadCntVm extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                initControls();
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {}
    }

    /**
     * Sets the seek bar range to the music stream's maximum volume and its position to the current
     * volume. Each call replaces the listener, so only one listener is active at a time.
     */
    private void initControls() {
        try {
            volumeSeekbar = (SeekBar)findViewById(R.id.seekbarVolume);
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Flags 0 change the music stream volume without showing the system volume
                    // panel; this fires for programmatic setProgress calls as well as for user
                    // drags.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reacts to any change under Settings.System, which includes volume changes, by resyncing the
     * seek bar through initControls.
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {super(handler);}

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            initControls();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer from the application context it was registered with, so it no
        // longer calls back into this finished activity.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }
    @Override
    public void onBackPressed() {

        // Back acts like the back icon: the screen finishes with the same fade-out animation.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs MultiDex right after the base context is attached, before onCreate runs any
        // code for this activity.
        MultiDex.install(this);
    }
}
