/*
 * Shows one movie post and lets the user act on it. onCreate wires the views, then
 * RequestForInfoMovie POSTs the post ID and fills the header fields, description, share text,
 * comment count and download links from one JSON object. A three-tab bar switches between the
 * subtitle, comment and download panels through HideAllTab, which loads subtitles and the first
 * comment page only when their tab is first visited. Likes and comments are POSTed through
 * AppSingleton's request queue, and the flags LoadCM, LoadSub and ReadyCM are shared between click
 * handlers and the asynchronous Volley callbacks. A reply target arrives as a broadcast, received
 * only between onResume and onPause, and sets ParentID for the next SendCM.
 */
package lanritec.ir;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.CommentListAdapter;
import lanritec.ir.Adapter.DownloadListAdapter;
import lanritec.ir.Adapter.SubTitleAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.DataModel.CommentListData;
import lanritec.ir.DataModel.DownloadListData;
import lanritec.ir.DataModel.SubTitleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMovie extends AppCompatActivity {
    /**
     * Bottom sheet that asks for a name and an email. The send button shows it when the DataBase
     * has no saved comment info. It is not cancelable, so it closes only after its save button
     * validates and stores both values.
     */
    private BottomSheetDialog BSDialog;
    private EditText CommentTxt;
    /**
     * SendCM is both the send button and its status label, because its text changes while a send
     * is in flight. DontSubTitle becomes visible only when the subtitle reply is an empty array.
     */
    private TextView SendCM, DontSubTitle;
    /**
     * ic_like and ic_unlike are a pair, and setLikeIcn keeps exactly one of them visible. The
     * visible one is the action the user can take next.
     */
    private ImageView ic_like, ic_unlike,ic_back, ic_share, ic_bookmark;
    private NetworkImageView Image;
    private TextView Description, mName, mLine1, mLine2, mLine3, mLine4, mLine5, mLine6, TxtMoreCm;
    private ProgressBar loadingcm, loadingsubtitle;
    private RecyclerView LoadDownloadList, LoadCommentList, LoadSubTitleList;
    /**
     * Each list is given to its adapter in onCreate and then filled in place. Responses append to
     * the same instance and notify the adapter instead of replacing the list.
     */
    private List<DownloadListData> all_linkdl;
    private List<CommentListData> all_comment;
    private List<SubTitleData> all_subtitle;
    private DownloadListAdapter dladapter;
    private CommentListAdapter cmadapter;
    private SubTitleAdapter subtitleadapter;
    /**
     * Fetched when the activity object is constructed, before onCreate. Image.setImageUrl uses it
     * to load the poster from the URL in the info reply.
     */
    private ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
    private DataBase db;
    /**
     * PostID comes from the "pid" extra. Title is null until the info reply sets it, so the
     * more-comments intent carries whatever Title holds at tap time.
     */
    private String PostID , Title;
    /**
     * LoadCM and LoadSub stay true until their list is requested. HideAllTab requests data only
     * while the flag is true, and a failed load sets it back, so it is tried again on the next visit
     * to the tab.
     */
    private boolean LoadCM = true, LoadSub = true, IsBookMark;
    /**
     * Assigned in onCreate and used by ReplyCM and CancelReply to show or hide the keyboard for
     * CommentTxt.
     */
    private static InputMethodManager imm;
    /**
     * Empty means the next comment is top level, and SendCM then sends "0" as parent. ReplyCM sets
     * it to a comment ID and CancelReply clears it.
     */
    private String ParentID = "";
    private TextView Replytxt;
    private ImageView IcCloseRelpy;
    /**
     * Stays empty until the info reply arrives. The share button refuses to open the chooser while
     * it is null or empty.
     */
    private String ShareText = "";
    /**
     * Total comment count from the info reply. It only decides whether TxtMoreCm appears after the
     * first comment page loads.
     */
    private int CmCount = 0;
    /**
     * True while no comment send is in flight. SendCM clears it, and both callbacks restore it, so
     * taps during a send are ignored rather than queued.
     */
    private boolean ReadyCM = true;
    private TabLayout tabLayout;
    /**
     * Either "Iran" or "Foreign", decided once in onCreate and sent as user_location with the info
     * request.
     */
    private String UserLoc = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView inflates the layout, so the inflated views
        // pick up its attributes.
        Splash.setCustomTheme(this);
        setContentView(R.layout.single_movie);
        db = new DataBase(this);
        // Copies the saved music and movie download-type options into Home's static fields before
        // any list on this screen is built.
        Home.TypeDlFileMusic = db.getInfo(DbContract.Options.DLMusic);
        Home.TypeDlFileMovie = db.getInfo(DbContract.Options.DLMovie);
        //////////////////////////////////////////////////////////////////////
        Image = findViewById(R.id.Image);
        Description = findViewById(R.id.Description);
        // Every request on this screen sends this value as post_id. The activity must be started
        // with a "pid" string extra.
        PostID = getIntent().getExtras().getString("pid");
        // Filled here when empty, before any request's getParams reads it as device_id.
        if(Splash.AndroidID.isEmpty())
            Splash.AndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        //////////////////////////////////////////////////////////////////////
        DontSubTitle = findViewById(R.id.DontSubTitle);

        //////////////////////////////////////////////////////////////////////
        mName = findViewById(R.id.mName);
        mLine1 = findViewById(R.id.mLine1);
        mLine2 = findViewById(R.id.mLine2);
        mLine3 = findViewById(R.id.mLine3);
        mLine4 = findViewById(R.id.mLine4);
        mLine5 = findViewById(R.id.mLine5);
        mLine6 = findViewById(R.id.mLine6);
        // Reads the saved country up to three times. A value such as "germany" gives "Foreign",
        // while null, "" or "iran" give "Iran".
        if(db.getInfo(DbContract.Options.UserCountry) != null && !db.getInfo(DbContract.Options.UserCountry).isEmpty() && !db.getInfo(DbContract.Options.UserCountry).equals("iran")){
            UserLoc = "Foreign";
        }else{
            UserLoc = "Iran";
        }
        //////////////////////////////////////////////////////////////////////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                Splash.PermWrite = false;
            } else {
                Splash.PermWrite = true;
            }
        } else {
            Splash.PermWrite = true;
        }
        //////////////////////////////////////////////////////////////////////
        Replytxt = findViewById(R.id.Replytxt);
        IcCloseRelpy = findViewById(R.id.IcCloseRelpy);
        // Both the close icon and the reply label call CancelReply with an empty string. That
        // drops the reply target but keeps focus and the keyboard on CommentTxt.
        IcCloseRelpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelReply("");
            }
        });
        Replytxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelReply("");
            }
        });
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //////////////////////////////////////////////////////////////////////
        final View ViewCMBS = getLayoutInflater().inflate(R.layout.comment_bottomsheet, null);
        BSDialog = new BottomSheetDialog(this);
        BSDialog.setContentView(ViewCMBS);
        BSDialog.setCancelable(false);
        //////////////////////////////////////////////////////////////////////
        SendCM = findViewById(R.id.SendCM);
        CommentTxt = findViewById(R.id.CommentTxt);
        SendCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order. Empty text shows a toast and stops. Missing saved info
                // opens the bottom sheet and stops. Only then is the request built.
                String InTxt = CommentTxt.getText().toString();
                if (InTxt.isEmpty()){
                    Toast.makeText(SingleMovie.this, "نظر خود را بنویسید", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!db.InfoIsSave()){
                    BSDialog.show();
                    return;
                }
                // A null hash becomes "". With a hash, empty name and email are sent. Without one,
                // the stored name and email go instead.
                String gethash = db.getHash();
                String UserHash = gethash == null ? "" : gethash;
                String UserName = "", UserEmail = "";
                if(UserHash.isEmpty()){
                    UserName = db.getInfoCM(DbContract.Options.NAME);
                    UserEmail = db.getInfoCM(DbContract.Options.EMAIL);
                }
                // ParentID is read at tap time, so a reply chosen through the broadcast applies to
                // this send.
                SendCM(InTxt, UserName, UserEmail, UserHash, ParentID);
            }
        });
        //////////////////////////////////////////////////////////////////////
        RelativeLayout svcminfo = ViewCMBS.findViewById(R.id.SvCmInfo);
        // Saves only when both fields are non-empty and Home.isEmailValid accepts the email.
        // Otherwise the toast names either the missing fields or the bad address, and the sheet
        // stays open because it is not cancelable.
        svcminfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText InfoName = ViewCMBS.findViewById(R.id.InfoName);
                EditText InfoEmail = ViewCMBS.findViewById(R.id.InfoEmail);
                String Name = InfoName.getText().toString();
                String Email = InfoEmail.getText().toString();
                if (Name.isEmpty() || Email.isEmpty() || !Home.isEmailValid(Email)) {
                    if(Name.isEmpty() || Email.isEmpty())
                        Toast.makeText(SingleMovie.this, "اطلاعات مورد نیاز را وارد کنید", Toast.LENGTH_LONG).show();
                    else
                        if (!Home.isEmailValid(Email))
                            Toast.makeText(SingleMovie.this, "آدرس ایمیل وارد شده صحیح نمی باشد", Toast.LENGTH_LONG).show();
                    return;
                }
                db.saveCmInfo(Name,Email);
                BSDialog.dismiss();
            }
        });
        //////////////////////////////////////////////////////////////////////
        TxtMoreCm = findViewById(R.id.TxtMoreCm);
        TxtMoreCm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full comment screen for this post with type "movie" and the current
                // Title, using a fade-in animation.
                Intent intent = new Intent(SingleMovie.this, Comment.class);
                intent.putExtra("postid", PostID);
                intent.putExtra("type", "movie");
                intent.putExtra("title",Title);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SingleMovie.this, R.anim.fade_in, R.anim.fade_hold);
                startActivity(intent, options.toBundle());
            }
        });
        //////////////////////////////////////////////////////////////////////
        ic_like = findViewById(R.id.ic_like);
        ic_unlike = findViewById(R.id.ic_unlike);
        // The initial state comes from the DataBase. A liked post calls setLikeIcn("like"), which
        // shows ic_unlike.
        if(db.CheckLike(PostID, "movie"))
            setLikeIcn("like");
        else
            setLikeIcn("unlike");
        // The icon flips before the request is sent. ReqLikes then confirms the state from the
        // reply or restores the previous icon on a network error.
        ic_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLikeIcn("like");
                ReqLikes(PostID, "like");
            }
        });
        ic_unlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLikeIcn("unlike");
                ReqLikes(PostID, "unlike");
            }
        });
        //////////////////////////////////////////////////////////////////////
        ic_back = findViewById(R.id.ic_back);
        // Finishes with the same fade animation as onBackPressed.
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleMovie.this.finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });
        ic_share = findViewById(R.id.ic_share);
        ic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends ShareText as plain text through the system chooser once the info reply has
                // filled it.
                if (ShareText == null || ShareText.isEmpty())
                    Toast.makeText(SingleMovie.this, "تا نمایش اطلاعات پست منتظر باشید", Toast.LENGTH_SHORT).show();
                else {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share post from LanriTec");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                    startActivity(Intent.createChooser(sharingIntent, "Share post from LanriTec"));
                }
            }
        });
        //////////////////////////////////////////////////////////////////////
        ic_bookmark = findViewById(R.id.ic_bookmark);
        // The initial bookmark state comes from the DataBase and is mirrored in IsBookMark for the
        // click handler.
        if (db.CheckBookMark(PostID, "movie")) {
            IsBookMark = true;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
        } else {
            IsBookMark = false;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
        }
        ic_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddRemoveBookMark is called the same way in both branches. IsBookMark alone
                // decides which icon and toast appear, and it is flipped after the call.
                if (IsBookMark) {
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
                    db.AddRemoveBookMark(PostID, "movie");
                    Toast.makeText(SingleMovie.this, "از لیست علاقه مندی ها حذف شد", Toast.LENGTH_LONG).show();
                    IsBookMark = false;
                } else {
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
                    db.AddRemoveBookMark(PostID, "movie");
                    Toast.makeText(SingleMovie.this, "به لیست علاقه مندی ها اضافه شد", Toast.LENGTH_LONG).show();
                    IsBookMark = true;
                }
            }
        });
        //////////////////////////////////////////////////////////////////////
        loadingcm = findViewById(R.id.loadingcm);
        loadingsubtitle = findViewById(R.id.loadingsubtitle);
        //////////////////////////////////////////////////////////////////////
        tabLayout = findViewById(R.id.tab_layout);
        // Tabs are added in the order that gives position 0 to the subtitle panel, 1 to comments
        // and 2 to download links, matching the position checks in HideAllTab.
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText("زیرنویس");
        tabLayout.addTab(firstTab);
        //------------------------------------------------------------------
        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText("نظرات");
        tabLayout.addTab(secondTab);
        //------------------------------------------------------------------
        TabLayout.Tab thirdTab = tabLayout.newTab();
        thirdTab.setText("لینک دانلود");
        tabLayout.addTab(thirdTab);
        //------------------------------------------------------------------
        tabLayout.getTabAt(2).select();
        // The first color is for unselected tab text and the second for the selected tab.
        tabLayout.setTabTextColors(Color.parseColor("#FF0000"), Color.parseColor("#0000FF"));
        //------------------------------------------------------------------
        for(int i=0;i < tabLayout.getTabCount(); i++){
            TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tablayout, null);
            tabLayout.getTabAt(i).setCustomView(tab);
        }
        //------------------------------------------------------------------
        HideAllTab(2);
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
        //////////////////////////////////////////////////////////////////////
        LoadDownloadList = findViewById(R.id.LoadDownloadList);
        // Declares that the RecyclerView's size does not depend on its adapter's content, so item
        // changes do not trigger a relayout of the list itself.
        LoadDownloadList.setHasFixedSize(true);
        RecyclerView.LayoutManager linkdlsManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        all_linkdl = new ArrayList<>();
        all_linkdl.clear();
        dladapter = new DownloadListAdapter(this, all_linkdl);
        LoadDownloadList.setAdapter(dladapter);
        LoadDownloadList.setLayoutManager(linkdlsManager);
        //////////////////////////////////////////////////////////////////////
        LoadCommentList = findViewById(R.id.LoadCommentList);
        LoadCommentList.setHasFixedSize(true);
        all_comment = new ArrayList<>();
        all_comment.clear();
        cmadapter = new CommentListAdapter(this, all_comment);
        LoadCommentList.setAdapter(cmadapter);
        RecyclerView.LayoutManager CommentManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LoadCommentList.setLayoutManager(CommentManager);
        //////////////////////////////////////////////////////////////////////
        LoadSubTitleList = findViewById(R.id.LoadSubTitleList);
        LoadSubTitleList.setHasFixedSize(true);
        all_subtitle = new ArrayList<>();
        all_subtitle.clear();
        subtitleadapter = new SubTitleAdapter(this, all_subtitle);
        LoadSubTitleList.setAdapter(subtitleadapter);
        RecyclerView.LayoutManager SubTitleManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LoadSubTitleList.setLayoutManager(SubTitleManager);
        //////////////////////////////////////////////////////////////////////
        String RMI = Home.RequestURL("movie-more");
        RequestForInfoMovie(RMI);
    }

    //Functions  -------------------------------------------------------------------------------------------------------------------------
    private void RequestForInfoMovie(String url) {
        // Volley delivers responses on the main thread, so this listener can update views
        // directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be one JSON object. A missing key makes getString throw,
                    // which stops filling at that point; fields set earlier stay set, and
                    // ShareText may stay empty.
                    JSONObject result = new JSONObject(response);
                    //--------------------------
                    Image.setImageUrl(result.getString("Image"), imageLoader);
                    // Converts the HTML description into styled text. It is applied to Description
                    // only after the header fields and counters are set.
                    Spanned mDescription = Html.fromHtml(result.getString("Description"));
                    Title = result.getString("Name");
                    mName.setText(result.getString("Name"));
                    mLine1.setText(result.getString("Line1"));
                    mLine2.setText(result.getString("Line2"));
                    mLine3.setText(result.getString("Line3"));
                    mLine4.setText(result.getString("Line4"));
                    mLine5.setText(result.getString("Line5"));
                    mLine6.setText(result.getString("Line6"));
                    // The counter views are looked up here on each reply rather than kept as
                    // fields.
                    TextView mLike = findViewById(R.id.LikeCount);
                    TextView mView = findViewById(R.id.ViewCount);
                    TextView mTime = findViewById(R.id.ViewDate);
                    mLike.setText(result.getString("Like"));
                    mView.setText(result.getString("View"));
                    mTime.setText(result.getString("Date"));
                    ShareText = result.getString("ShareText");
                    // Dots are stripped before parsing, so "1.234" becomes 1234 and a plain "37"
                    // stays 37.
                    CmCount = Integer.parseInt(result.getString("Comment").replace(".",""));
                    //--------------------------
                    Description.setText(mDescription);
                    //--------------------------
                    JSONArray dllinkjs = result.getJSONArray("link_download");
                    for (int i = 0; i < dllinkjs.length(); i++) {
                        DownloadListData dlListData = new DownloadListData();
                        JSONObject dldata = dllinkjs.getJSONObject(i);
                        dlListData.setTitle(dldata.getString("link_title"));
                        dlListData.setUrl(dldata.getString("link_url"));
                        dlListData.setType("");
                        dlListData.setTypeCat("movie");
                        dlListData.setAction(dldata.getString("link_action"));
                        all_linkdl.add(dlListData);
                    }
                    dladapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
            }
        }) {
            // Volley calls getParams when it builds the body, so PostID, UserLoc and
            // Splash.AndroidID are read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> SendParam = new HashMap<>();
                SendParam.put("post_id", PostID);
                SendParam.put("user_location", UserLoc);
                SendParam.put("show", "true");
                SendParam.put("device_id", Splash.AndroidID);
                SendParam.put("version", Splash.AppVersionCodeName);
                SendParam.put("device", "android");
                return SendParam;
            }
        };
        // 15000 ms socket timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        // VolleyLog.DEBUG is a static switch, so this turns off Volley debug logging for the whole
        // process, not just this request.
        VolleyLog.DEBUG = false;
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void HideAllTab(int position) {
        LinearLayout LoadDownload = findViewById(R.id.DownloadLayer);
        LinearLayout LoadComment = findViewById(R.id.LoadComment);
        LinearLayout LoadSubTitle = findViewById(R.id.SubTitleLayer);
        LoadDownload.setVisibility(View.GONE);
        LoadComment.setVisibility(View.GONE);
        LoadSubTitle.setVisibility(View.GONE);
        if (position == 2)
            LoadDownload.setVisibility(View.VISIBLE);
        if (position == 1) {
            LoadComment.setVisibility(View.VISIBLE);
            // The flag is cleared before sending, so reselecting the tab while a request is in
            // flight sends no duplicate. The callbacks set it back on failure.
            if (LoadCM) {
                LoadCM = false;
                String RMCM = Home.RequestURL("comment");
                // Only the first page is requested here. Further comments are reached through
                // TxtMoreCm.
                RequestForMovieCM(RMCM, "1");
            }
        }
        if (position == 0) {
            LoadSubTitle.setVisibility(View.VISIBLE);
            if (LoadSub) {
                LoadSub = false;
                RequestSubtitle();
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void setLikeIcn(String state) {
        if (state.equals("like")) {
            ic_like.setVisibility(View.GONE);
            ic_unlike.setVisibility(View.VISIBLE);
        }
        if (state.equals("unlike")) {
            ic_like.setVisibility(View.VISIBLE);
            ic_unlike.setVisibility(View.GONE);
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void ReqLikes(String ID, String Status) {
        String urlLikes = Home.RequestURL("like");
        StringRequest likeRequest = new StringRequest(Request.Method.POST, urlLikes, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                TextView mLike = findViewById(R.id.LikeCount);
                try {
                    JSONObject obj = new JSONObject(response);
                    // The reply must have status, txt and icn. icn names the button to show next:
                    // "unlike" means the post is now liked.
                    String st = obj.getString("status");
                    String txt = obj.getString("txt");
                    String icn = obj.getString("icn");
                    // On "ok", the DataBase records like or unlike to match icn and LikeCount
                    // shows the server's likecount. likecount is read only in this branch.
                    if (st.equals("ok")) {
                        if (icn.equals("unlike")) {
                            setLikeIcn("like");
                            db.Like(PostID,"movie","like");
                            Toast.makeText(SingleMovie.this, "ثبت شد", Toast.LENGTH_LONG).show();
                        }
                        if (icn.equals("like")) {
                            setLikeIcn("unlike");
                            db.Like(PostID,"movie","unlike");
                            Toast.makeText(SingleMovie.this, "شما لایک خود را از این پست حذف کردید", Toast.LENGTH_LONG).show();
                        }
                        mLike.setText(obj.getString("likecount"));
                    } else {
                        // On "error", the icon is set from icn without touching the DataBase. Any
                        // status other than "ok", including "error", shows the server's txt.
                        if (st.equals("error")) {
                            if (icn.equals("unlike"))
                                setLikeIcn("like");
                            if (icn.equals("like"))
                                setLikeIcn("unlike");
                        }
                        Toast.makeText(SingleMovie.this, txt, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // An unparsable reply shows the like button again. A network error puts back
                    // the icon the tap changed.
                    setLikeIcn("unlike");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                // Restores the icon shown before the tap. For example, a failed "like" tap calls
                // setLikeIcn("unlike"), bringing ic_like back.
                setLikeIcn(Status.equals("like") ? "unlike" : "like");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postsparam = new HashMap<>();
                postsparam.put("post_id", ID);
                postsparam.put("type", "movie");
                postsparam.put("status", Status);
                postsparam.put("show", "true");
                postsparam.put("device_id", Splash.AndroidID);
                postsparam.put("version", Splash.AppVersionCodeName);
                postsparam.put("device", "android");
                return postsparam;
            }
        };
        likeRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(likeRequest);
        VolleyLog.DEBUG = false;
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void RequestForMovieCM(String url, String paged) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be a JSON array of comment objects. Each one becomes one
                    // CommentListData row.
                    JSONArray postJsonArray = new JSONArray(response);
                    for (int i = 0; i < postJsonArray.length(); i++) {
                        CommentListData cmsListData = new CommentListData();
                        JSONObject postData = postJsonArray.getJSONObject(i);
                        cmsListData.setComment(postData.getString("cm_comment"));
                        cmsListData.setType(postData.getString("cm_type"));
                        cmsListData.setId(postData.getString("cm_id"));
                        cmsListData.setIc_name(postData.getString("cm_ic_name"));
                        cmsListData.setName(postData.getString("cm_name"));
                        cmsListData.setTime(postData.getString("cm_time"));
                        // Comments are appended. LoadCM turned false when the request was sent,
                        // so the list is filled once per screen.
                        all_comment.add(cmsListData);
                    }
                    cmadapter.notifyDataSetChanged();
                    LoadCM = false;
                    loadingcm.setVisibility(View.GONE);
                    // The more-comments link appears only when the total exceeds 50: a CmCount of
                    // 51 shows it, while 50 leaves it hidden. CmCount is still 0 if the info reply
                    // has not arrived yet.
                    if (CmCount > 50)
                        TxtMoreCm.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Restoring the flag lets the next visit to the comment tab request the page
                    // again. The spinner is hidden either way.
                    LoadCM = true;
                    loadingcm.setVisibility(View.GONE);
                    Log.e("JSON ERROR!", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                LoadCM = true;
                loadingcm.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> SendParam = new HashMap<>();
                SendParam.put("post_id", PostID);
                SendParam.put("type", "movie");
                SendParam.put("page_number", paged);
                SendParam.put("show", "true");
                SendParam.put("device_id", Splash.AndroidID);
                SendParam.put("version", Splash.AppVersionCodeName);
                SendParam.put("device", "android");
                return SendParam;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void RequestSubtitle() {
        String LSub = Home.RequestURL("subtitle");
        StringRequest request = new StringRequest(Request.Method.POST, LSub, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray postJsonArray = new JSONArray(response);
                    for (int i = 0; i < postJsonArray.length(); i++) {
                        SubTitleData subListData = new SubTitleData();
                        JSONObject postData = postJsonArray.getJSONObject(i);
                        subListData.setName(postData.getString("sub_name"));
                        subListData.setUrl(postData.getString("sub_url"));
                        subListData.setLang(postData.getString("sub_lang"));
                        all_subtitle.add(subListData);
                    }
                    subtitleadapter.notifyDataSetChanged();
                    // An empty array shows the no-subtitle message. Nothing in this code hides it
                    // again.
                    if (postJsonArray.length() == 0)
                        DontSubTitle.setVisibility(View.VISIBLE);
                    LoadSub = false;
                    loadingsubtitle.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    LoadSub = true;
                    loadingsubtitle.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                LoadSub = true;
                loadingsubtitle.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> SendParam = new HashMap<>();
                SendParam.put("post_id", PostID);
                SendParam.put("show", "true");
                SendParam.put("device_id", Splash.AndroidID);
                SendParam.put("version", Splash.AppVersionCodeName);
                SendParam.put("device", "android");
                return SendParam;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void SendCM(String Comment, String UserName, String UserEmail, String UserHash, String Parent) {
        if(ReadyCM) {
            // The button text switches to a sending message until a callback restores it.
            SendCM.setText("در حال ارسال نظر شما");
            ReadyCM = false;
            String url = Home.RequestURL("send_comment");
            // An empty parent becomes "0", marking a top-level comment. Otherwise the comment ID
            // from ReplyCM is sent.
            String Par = Parent.isEmpty() ? "0" : Parent;
            StringRequest cmrequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String st = obj.getString("status");
                        String txt = obj.getString("txt");
                        // Any status other than "error" counts as success. It clears the input and
                        // calls CancelReply("Close"), which hides the keyboard and drops the reply
                        // target.
                        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(SingleMovie.this).create();
                        if (st.equals("error"))
                            dialog.setTitle("Error");
                        else {
                            dialog.setTitle("Success");
                            CommentTxt.setText("");
                            CancelReply("Close");
                        }
                        dialog.setMessage(txt);
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "باشه", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The result dialog closes only through its button. A screen that has
                        // closed shows none.
                        dialog.setCancelable(false);
                        if (!isFinishing())
                            dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Placed after the try block, so a reply that fails to parse still unlocks
                    // sending and restores the button text.
                    ReadyCM = true;
                    SendCM.setText("ارسال نظر");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error, the typed comment and reply target are kept and no
                    // dialog is shown. Only the send button is unlocked.
                    Log.e("JSON ERROR!!", error.toString());
                    ReadyCM = true;
                    SendCM.setText("ارسال نظر");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> cmparam = new HashMap<>();
                    cmparam.put("post_id", PostID);
                    cmparam.put("comment", Comment);
                    cmparam.put("type", "movie");
                    cmparam.put("user_name", UserName);
                    cmparam.put("user_email", UserEmail);
                    cmparam.put("user_hash", UserHash);
                    cmparam.put("parent", Par);
                    cmparam.put("show", "true");
                    cmparam.put("device_id", Splash.AndroidID);
                    cmparam.put("version", Splash.AppVersionCodeName);
                    cmparam.put("device", "android");
                    return cmparam;
                }
            };
            cmrequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppSingleton.getInstance().addToRequestQueue(cmrequest);
            VolleyLog.DEBUG = false;
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void ReplyCM(String Name, String ID) {
        ParentID = ID;
        IcCloseRelpy.setVisibility(View.VISIBLE);
        Replytxt.setVisibility(View.VISIBLE);
        Replytxt.setText("پاسخ به نظر \"" + Name + "\"");
        CommentTxt.requestFocus();
        // The keyboard is hidden first and then requested again with SHOW_IMPLICIT, in that order,
        // after focus moves to CommentTxt.
        imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
        imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void CancelReply(String txt) {
        Replytxt.setText("");
        IcCloseRelpy.setVisibility(View.GONE);
        Replytxt.setVisibility(View.GONE);
        ParentID = "";
        if (txt.isEmpty()) {
            CommentTxt.requestFocus();
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
            imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
        } else
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
    }
    //Receivers  -------------------------------------------------------------------------------------------------------------------------
    private BroadcastReceiver broadcastReceiverCM = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Name = intent.getStringExtra("CM_NAME");
            String ID = intent.getStringExtra("CM_ID");
            ReplyCM(Name, ID);
        }
    };
    //Cycle ------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Registered as not exported, so only broadcasts sent from within the app reach it. It is
        // registered on each resume, so replies are handled only while this screen is in the
        // foreground.
        ContextCompat.registerReceiver(this, broadcastReceiverCM, new IntentFilter("lanritec.appment.reply"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, and the pairing ensures each unregister
        // follows a register.
        unregisterReceiver(broadcastReceiverCM);
    }
    //Back Button ------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Finishes directly with the fade-out animation, the same as the back icon, instead of
        // calling the superclass.
        SingleMovie.this.finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installs MultiDex as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }
}
