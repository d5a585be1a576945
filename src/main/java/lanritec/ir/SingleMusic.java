/*
 * Shows one post loaded from the server by post id (a music track, an album or a video) with its
 * artwork, lyrics, counts, download links, related posts and a first page of comments. It does not
 * drive the player directly. It sends broadcasts to MusicPlayerReceiver and follows the player's
 * state through broadcastReceiverPlay, which is registered only between onResume and onPause.
 * onCreate wires the views and starts LoadContentSingle, whose RequestForInfoMusic response fills
 * every list and can start playback. The static ListPlayMusic, currentPlayMusic and NextPrevStatus
 * form a playlist shared across instances, which the next and previous buttons step through.
 */
package lanritec.ir;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.CommentListAdapter;
import lanritec.ir.Adapter.DownloadListAdapter;
import lanritec.ir.Adapter.MusicListAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract.Options;
import lanritec.ir.DataModel.CommentListData;
import lanritec.ir.DataModel.DownloadListData;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.Receiver.MusicPlayerReceiver;
import lanritec.ir.Service.MusicNotificationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMusic extends AppCompatActivity {

    /**
     * Set from the ArtistEn, TrackEn and ImageThumb fields of each parsed info response. They are
     * passed as extras in every "lanritec.app.play" broadcast sent from here.
     */
    public  static String TrackName;
    public  static String ArtistName;
    public  static String ImageUrl;
    /**
     * Shared list of post ids that next and previous step through. The play button replaces the
     * reference with a copy of ListPlayMusics. onCreate clears it when auto-play-next is off, so
     * stepping then finds an empty list and only shows a toast.
     */
    public static ArrayList<String> ListPlayMusic = new ArrayList<>();
    /**
     * Index into ListPlayMusic that wraps at both ends. With three ids, next from 2 goes to 0 and
     * previous from 0 goes to 2. It is reset to 0 whenever the playlist is replaced.
     */
    public static int currentPlayMusic = 0;
    /**
     * True only while next and previous may act. RequestForInfoMusic clears it while a request is
     * in flight, and onCreate sets it only when the auto-play-next option is on.
     */
    public static boolean NextPrevStatus=false;
    /**
     * ShareText and VideoOnlineUrl stay empty until a response fills them. The share and video
     * branches check for empty before using them.
     */
    private String PostID, ShareText = "", VideoOnlineUrl = "";
    private ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
    private NetworkImageView Image;
    private TextView all_time, UrlFile, TxtMoreCm, current_time, SendCM;
    private ImageView play, pause, ic_refresh, ic_back;
    private ImageView IcCloseRelpy;
    private RecyclerView LoadRelatedList, LoadCommentList, LoadDownloadList;
    private NestedScrollView scroll;
    private List<MusicData> all_related;
    private List<DownloadListData> all_linkdl;
    private List<CommentListData> all_comment;
    private TextView Title, Lyrics;
    private RelativeLayout content_loading;
    private ProgressBar loadingcm;
    private CommentListAdapter cmadapter;
    private MusicListAdapter rldadapter;
    private DownloadListAdapter dladapter;
    private SeekBar seekBar;
    /**
     * Taken from Home.mediaPlayer, or created when that is null. Here it is only asked isPlaying()
     * to pick the play or pause icon after a load.
     */
    public static  MediaPlayer mediaPlayer;
    /**
     * Empty until the first parsed response, so the play button does nothing before then. The
     * server's value picks the "music", "album" or "video" branch.
     */
    private String PostType = "";
    /**
     * True while the current post's first comment page is still needed. It is reset for each new
     * post and cleared only after a parsed comment response.
     */
    private boolean LoadCM = true;
    private String ParentID = "";
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Total comment count from the info response. Above 50, the link to the full Comment screen is
     * shown.
     */
    private int CmCount = 0;
    /**
     * Allows only one comment send in flight. It is cleared at send time and restored on any
     * response or error.
     */
    private boolean ReadyCM = true;
    private static InputMethodManager imm;
    private EditText CommentTxt;
    private BottomSheetDialog BSDialog;
    private TextView Replytxt;
    private TabLayout tabLayout;
    private DataBase db;
    /**
     * True only while the player's latest broadcast concerns this screen's PostID. It gates the
     * 15-second seek buttons.
     */
    private boolean ChangeSecSeek = false;
    private ImageView ic_repeat, ic_repeat_act, ic_repeat_one, ic_next, ic_prev, ic_prev15sec, ic_next15sec;
    private String UserLoc = "";
    /**
     * Per-instance candidate playlist, built from the first post-info response. A copy of it becomes
     * the shared playlist when play is pressed on a music post that is not already in it.
     */
    private ArrayList<String> ListPlayMusics = new ArrayList<>();
    /**
     * "yes" until the first successfully parsed info response, then "no". This means
     * ListPlayMusics is built only once per instance, from the first post and its related music.
     */
    private String statusAddMusic = "yes";
    private ImageView ic_bookmark, ic_share, ic_like, ic_unlike;
    private boolean IsBookMark;
    /**
     * Becomes "yes" once play is pressed on a post that is in the shared playlist. After that, an
     * auto-advance report from the player makes this screen follow to the next post.
     */
    private String ChangeNextUI="no";
    private SettingsContentObserver mSettingsContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(this);
        setContentView(R.layout.single_music);
        final Intent intent = getIntent();
        Bundle args = intent.getExtras();
        PostID = args.getString("pid");
        ChangeNextUI="no";
        ChangeSecSeek=false;
        PostType = "";
        db = new DataBase(this);
        // Copies the saved download-type preferences into Home's statics, where other code reads
        // them.
        Home.TypeDlFileMusic = db.getInfo(Options.DLMusic);
        Home.TypeDlFileMovie = db.getInfo(Options.DLMovie);
        // UserLoc goes out as user_location in the info request. It is "Iran" when the saved
        // country is empty or "iran", and "Foreign" otherwise.
        if (db.getInfo(Options.UserCountry).isEmpty() || db.getInfo(Options.UserCountry) == null || db.getInfo(Options.UserCountry).equals("iran"))
            UserLoc = "Iran";
        else
            UserLoc = "Foreign";

        Image = (NetworkImageView) findViewById(R.id.Image);
        TxtMoreCm = (TextView) findViewById(R.id.TxtMoreCm);
        // Opens the Comment screen for the full comment list, passing the post id, the type
        // "music" and the title shown.
        TxtMoreCm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SingleMusic.this, Comment.class);
                intent.putExtra("postid", PostID);
                intent.putExtra("type", "music");
                intent.putExtra("title", Title.getText().toString());
                ActivityOptions options = ActivityOptions.makeCustomAnimation(SingleMusic.this, R.anim.fade_in, R.anim.fade_hold);
                startActivity(intent, options.toBundle());
            }
        });


        Replytxt = (TextView) findViewById(R.id.Replytxt);
        IcCloseRelpy = (ImageView) findViewById(R.id.IcCloseRelpy);
        // The close icon and the reply label both cancel a reply. The "Close" status makes
        // CancelReply hide the keyboard instead of refocusing the field.
        IcCloseRelpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelReply("Close");
            }
        });
        Replytxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelReply("Close");
            }
        });
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        ic_next = (ImageView) findViewById(R.id.ic_next);
        ic_prev = (ImageView) findViewById(R.id.ic_prev);
        ic_next15sec = (ImageView) findViewById(R.id.ic_next15sec);
        ic_prev15sec = (ImageView) findViewById(R.id.ic_prev15sec);
        // Moves forward through the shared playlist, wrapping from the last id back to index 0,
        // then reloads with "play" so the response starts the new post. For example, with ids [a,
        // b, c] and index 2, next loads a.
        ic_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NextPrevStatus && !ListPlayMusic.isEmpty())
                {
                    if(currentPlayMusic>=ListPlayMusic.size()-1)
                        currentPlayMusic=0;
                    else
                        currentPlayMusic=currentPlayMusic+1;
                    PostID=ListPlayMusic.get(currentPlayMusic);
                    new SingleMusic.LoadContentSingle().execute("play");
                }
                else
                    Toast.makeText(SingleMusic.this, "لطفا چند لحضه دیگر برای پخش آهنگ بعدی کلیک کنید / اطلاعات پخش پخش کامل بارگذاری نشده است", Toast.LENGTH_SHORT).show();

            }
        });
        // Mirror of next. Previous from index 0 jumps to the last id, so with [a, b, c] it loads
        // c.
        ic_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NextPrevStatus && !ListPlayMusic.isEmpty())
                {
                    if(currentPlayMusic<=0)
                        currentPlayMusic=ListPlayMusic.size()-1;
                    else
                        currentPlayMusic=currentPlayMusic-1;
                    PostID=ListPlayMusic.get(currentPlayMusic);
                    new SingleMusic.LoadContentSingle().execute("play");
                }
                else
                    Toast.makeText(SingleMusic.this, "لطفا چند لحضه دیگر برای پخش آهنگ قبلی کلیک کنید / اطلاعات پخش پخش کامل بارگذاری نشده است", Toast.LENGTH_SHORT).show();

            }
        });
        // The AutoPlayNext option, when unset or "yes", shows track stepping. Any other value
        // swaps in the 15-second seek buttons and empties the shared playlist. In that case
        // NextPrevStatus stays at whatever value other code left it.
        if(db.getInfo(Options.AutoPlayNext).isEmpty() || db.getInfo(Options.AutoPlayNext) == null || db.getInfo(Options.AutoPlayNext).equals("yes"))
        {
            ic_next.setVisibility(View.VISIBLE);
            ic_prev.setVisibility(View.VISIBLE);
            ic_next15sec.setVisibility(View.GONE);
            ic_prev15sec.setVisibility(View.GONE);
            NextPrevStatus=true;
        }
        else
        {
            ic_next.setVisibility(View.GONE);
            ic_prev.setVisibility(View.GONE);
            ic_next15sec.setVisibility(View.VISIBLE);
            ic_prev15sec.setVisibility(View.VISIBLE);
            ListPlayMusic.clear();
        }

        // Each seek button sends "lanritec.app.secseek" with action "next" or "prev". The receiver
        // does the actual jump. The buttons only act while the player is reporting this post.
        ic_next15sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChangeSecSeek) {
                    Intent seek = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                    seek.setAction("lanritec.app.secseek");
                    seek.putExtra("action", "next");
                    SingleMusic.this.sendBroadcast(seek);
                } else
                    Toast.makeText(SingleMusic.this, "فقط هنگام پخش موزیک در پست مربوطه امکان استفاده از این دکمه ها وجود دارد", Toast.LENGTH_SHORT).show();

            }
        });
        ic_prev15sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChangeSecSeek) {
                    Intent seek = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                    seek.setAction("lanritec.app.secseek");
                    seek.putExtra("action", "prev");
                    SingleMusic.this.sendBroadcast(seek);
                } else
                    Toast.makeText(SingleMusic.this, "فقط هنگام پخش موزیک در پست مربوطه امکان استفاده از این دکمه ها وجود دارد", Toast.LENGTH_SHORT).show();

            }
        });
        Title = (TextView) findViewById(R.id.Title);
        Lyrics = (TextView) findViewById(R.id.lyrics);
        UrlFile = (TextView) findViewById(R.id.UrlFile);
        all_time = (TextView) findViewById(R.id.all_time);
        current_time = (TextView) findViewById(R.id.current_time);
        content_loading = (RelativeLayout) findViewById(R.id.content_loading);
        ic_refresh = (ImageView) findViewById(R.id.ic_refresh);
        // Reloads the current post with "pause", so the page refreshes without sending a play
        // command.
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SingleMusic.LoadContentSingle().execute("pause");
            }
        });
        // The device id is filled once from Settings.Secure when still empty. Every request in
        // this screen sends it as device_id.
        if (Splash.AndroidID.isEmpty()) {
            Splash.AndroidID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // The bottom sheet asks for a name and email when none are saved. Because it is not
        // cancelable, the save action below is the only code here that dismisses it.
        final View ViewCMBS = getLayoutInflater().inflate(R.layout.comment_bottomsheet, null);
        BSDialog = new BottomSheetDialog(this);
        BSDialog.setContentView(ViewCMBS);
        BSDialog.setCancelable(false);
        SendCM = (TextView) findViewById(R.id.SendCM);
        CommentTxt = (EditText) findViewById(R.id.CommentTxt);
        // An empty comment only shows a toast. Without saved commenter info, the info sheet opens
        // instead of sending. With a stored hash, the name and email are sent empty. ParentID
        // makes the comment a reply when one is active.
        SendCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommentTxt.getText().toString().isEmpty())
                    Toast.makeText(SingleMusic.this, "نظر خود را بنویسید", Toast.LENGTH_LONG).show();
                else {
                    if (!db.InfoIsSave())
                        BSDialog.show();
                    else {
                        String hash = db.getHash();
                        if (hash == null) hash = "";
                        String name = "", email = "";
                        if (hash.isEmpty()) {
                            name = db.getInfoCM(Options.NAME);
                            email = db.getInfoCM(Options.EMAIL);
                        }
                        SendCM(CommentTxt.getText().toString(), name, email, hash,ParentID);
                    }
                    db.close();
                }
            }
        });
        // Saves the name and email only when both are filled and the email passes
        // Home.isEmailValid. Otherwise a toast names the missing or invalid field, and the sheet
        // stays open.
        RelativeLayout SvCmInfo = (RelativeLayout) ViewCMBS.findViewById(R.id.SvCmInfo);
        SvCmInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText InfoName = (EditText) ViewCMBS.findViewById(R.id.InfoName);
                EditText InfoEmail = (EditText) ViewCMBS.findViewById(R.id.InfoEmail);
                String InfoName_Text = InfoName.getText().toString();
                String InfoEmail_Text = InfoEmail.getText().toString();
                if ((InfoName_Text.isEmpty() || InfoEmail_Text.isEmpty()) || (!Home.isEmailValid(InfoEmail_Text))) {
                    if (InfoName_Text.isEmpty() || InfoEmail_Text.isEmpty())
                        Toast.makeText(SingleMusic.this, "اطلاعات مورد نیاز را وارد کنید", Toast.LENGTH_LONG).show();
                    else if (!Home.isEmailValid(InfoEmail_Text))
                        Toast.makeText(SingleMusic.this, "آدرس ایمیل وارد شده صحیح نمی باشد", Toast.LENGTH_LONG).show();
                } else {
                    db.saveCmInfo(InfoName_Text, InfoEmail_Text);
                    db.close();
                    BSDialog.dismiss();
                }

            }
        });



        // Any change under Settings.System reruns initControls, so the volume bar follows the
        // system music volume. The observer is registered on the application context and removed
        // in onDestroy.
        mSettingsContentObserver = new SettingsContentObserver(new Handler());
        this.getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
        mediaPlayer=Home.mediaPlayer;
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        ic_like = (ImageView) findViewById(R.id.ic_like);
        ic_unlike = (ImageView) findViewById(R.id.ic_unlike);
        // The first like icon comes from the locally stored like state, not from the server.
        if (db.CheckLike(PostID, "music"))
            setLikeIcn("like");
        else
            setLikeIcn("unlike");
        // The icon flips at once, before the request returns. ReqLikes's response then sets the
        // final state, or restores it on a server error.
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
        ic_repeat = (ImageView) findViewById(R.id.ic_repeat);
        ic_repeat_act = (ImageView) findViewById(R.id.ic_repeat_act);
        ic_repeat_one = (ImageView) findViewById(R.id.ic_repeat_one);
        // Repeat state lives in Splash.RepeatStatus, shared with the rest of the app. Clicks cycle
        // repeat to repeat_act and back. repeat_one, when set elsewhere, also returns to repeat.
        setRepeatIcn(Splash.RepeatStatus);
        ic_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Splash.RepeatStatus = "repeat_act";
                setRepeatIcn("repeat_act");
            }
        });
        ic_repeat_act.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Splash.RepeatStatus = "repeat";
                setRepeatIcn("repeat");
            }
        });
        ic_repeat_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Splash.RepeatStatus = "repeat";
                setRepeatIcn("repeat");
            }
        });

        ic_bookmark = (ImageView) findViewById(R.id.ic_bookmark);
        ic_share = (ImageView) findViewById(R.id.ic_share);
        ic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareText == null || ShareText.isEmpty()) {
                    Toast.makeText(SingleMusic.this, "تا نمایش اطلاعات پست منتظر باشید", Toast.LENGTH_SHORT).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share post from LanriTec");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
                    startActivity(Intent.createChooser(sendIntent, "Share post from LanriTec"));
                }
            }
        });
        // AddRemoveBookMark is called the same way to add and to remove. IsBookMark tracks which
        // of the two happened, so the icon and toast match.
        if (db.CheckBookMark(PostID, "music")) {
            IsBookMark = true;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
        } else {
            IsBookMark = false;
            ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
        }
        ic_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsBookMark) {
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
                    db.AddRemoveBookMark(PostID, "music");
                    Toast.makeText(SingleMusic.this, "از لیست علاقه مندی ها حذف شد", Toast.LENGTH_LONG).show();
                    IsBookMark = false;

                } else {
                    ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
                    db.AddRemoveBookMark(PostID, "music");
                    Toast.makeText(SingleMusic.this, "به لیست علاقه مندی ها اضافه شد", Toast.LENGTH_LONG).show();
                    IsBookMark = true;
                }
            }
        });
        // Runs initControls once through an AsyncTask to set up the volume bar.
        new SingleMusic.LoadCntVm().execute();
        ic_back = (ImageView) findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar stays disabled until play is pressed or the player reports this post.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded as "lanritec.app.changeseek" with the progress as
                // a string. Updates made by broadcastReceiverPlay have fromUser false, so they are
                // not echoed back to the player.
                if (fromUser) {
                    Intent in = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                    in.setAction("lanritec.app.changeseek");
                    in.putExtra("progress", progress + "");
                    SingleMusic.this.sendBroadcast(in);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        scroll = (NestedScrollView) findViewById(R.id.scrollView);
        loadingcm = (ProgressBar) findViewById(R.id.loadingcm);

        play = (ImageView) findViewById(R.id.ic_play);
        pause = (ImageView) findViewById(R.id.ic_pause);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For music, this starts the foreground notification service, streams the URL held
                // in UrlFile (the last download link parsed) and marks the item id as "0", meaning
                // a single track rather than an album entry.
                if (PostType.equals("music")) {
                    StartNotificationMusic();
                    seekBar.setEnabled(true);
                    ChangePlayStatusIcon("play");

                    Splash.PlayOnlineMP3 = UrlFile.getText().toString();
                    Splash.PlayOnlineItemID = "0";
                    Intent play = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                    play.setAction("lanritec.app.play");
                    play.putExtra("playPostID", PostID);
                    play.putExtra("PlayArtist", ArtistName);
                    play.putExtra("PlayTrack", TrackName);
                    play.putExtra("PlayImage", ImageUrl);
                    play.putExtra("PlayType", "music");
                    play.putExtra("PlayFrom", "singlemusic");
                    SingleMusic.this.sendBroadcast(play);

                    // Switch the shared playlist to this post's list if the post isn't in it yet
                    if(!ListPlayMusic.contains(PostID) )
                    {
                        ListPlayMusic.clear();
                        ListPlayMusic=new ArrayList<>(ListPlayMusics);
                        currentPlayMusic=0;
                        // The copied list holds this post only if it came from this instance's
                        // first load. When it does not, auto-advance stays off for this screen.
                        if(ListPlayMusic.contains(PostID))
                            ChangeNextUI="yes";

                    }
                    else
                        ChangeNextUI="yes";
                }

                // Album playback needs an album item already chosen from the list below:
                // PlayOnlineItemID non-empty and not "0". The receiver then plays that stored
                // item, so this broadcast carries no track extras.
                if (PostType.equals("album")) {
                    if (!Splash.PlayOnlineMP3.isEmpty() && !Splash.PlayOnlineItemID.isEmpty() && !Splash.PlayOnlineItemID.equals("0")) {
                        Intent play = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                        play.setAction("lanritec.app.play.album");
                        play.putExtra("PlayType", "music");
                        play.putExtra("PlayFrom", "singlemusic");
                        SingleMusic.this.sendBroadcast(play);

                    } else
                        Toast.makeText(SingleMusic.this, "از لیست پایین یکی از آهنگ ها را پلی کنید", Toast.LENGTH_LONG).show();
                }
                // For video, any audio is stopped through the receiver before VideoPlayer opens
                // with the best URL found by the info response.
                if (PostType.equals("video")) {
                    if (VideoOnlineUrl.isEmpty())
                        Toast.makeText(SingleMusic.this, "متاسفانه لینکی برای پخش ویدئو پیدا نشد، شرمنده ایم!", Toast.LENGTH_LONG).show();
                    else {
                        Intent stop = new Intent(getApplicationContext(), MusicPlayerReceiver.class);
                        stop.setAction("lanritec.app.stop");
                        SingleMusic.this.sendBroadcast(stop);
                        Intent intent = new Intent(SingleMusic.this, VideoPlayer.class);
                        intent.putExtra("video_url", VideoOnlineUrl);
                        ActivityOptions options = ActivityOptions.makeCustomAnimation(SingleMusic.this, R.anim.fade_in, R.anim.fade_hold);
                        startActivity(intent, options.toBundle());
                    }
                }

            }
        });
        // Shows the play button at once and sends "lanritec.app.pause". The receiver's next report
        // confirms the state.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePlayStatusIcon("pause");
                Intent pause = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                pause.setAction("lanritec.app.pause");
                SingleMusic.this.sendBroadcast(pause);
            }
        });

        // Tab order matters. HideAllTab maps 0 to related, 1 to lyrics, 2 to comments and 3 to
        // downloads.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        TabLayout.Tab first = tabLayout.newTab();
        first.setText("مطالب مرتبط");
        tabLayout.addTab(first);

        TabLayout.Tab twoTab = tabLayout.newTab();
        twoTab.setText("متن ترانه");
        tabLayout.addTab(twoTab);

        TabLayout.Tab threeTab = tabLayout.newTab();
        threeTab.setText("نظرات");
        tabLayout.addTab(threeTab);

        TabLayout.Tab fourTab = tabLayout.newTab();
        fourTab.setText("لینک دانلود");
        tabLayout.addTab(fourTab);

        // This selection happens before the listener is attached, so it does not run HideAllTab.
        // The panels keep their layout's initial visibility until the user picks a tab.
        tabLayout.getTabAt(3).select();

        // Each adapter is given its list once. Later loads clear and refill these same list
        // objects and then call notifyDataSetChanged, so the lists must never be reassigned.
        LoadDownloadList = (RecyclerView) findViewById(R.id.LoadDownloadList);
        LoadDownloadList.setHasFixedSize(true);
        final LinearLayoutManager ld = new LinearLayoutManager(SingleMusic.this, RecyclerView.VERTICAL, false);
        all_linkdl = new ArrayList<>();
        all_linkdl.clear();
        LoadRelatedList = (RecyclerView) findViewById(R.id.LoadRelatedList);
        all_related = new ArrayList<>();
        all_related.clear();
        rldadapter = new MusicListAdapter(this, all_related);
        LoadRelatedList.setAdapter(rldadapter);
        LinearLayoutManager lr = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        LoadRelatedList.setLayoutManager(lr);
        dladapter = new DownloadListAdapter(this, all_linkdl);
        LoadDownloadList.setAdapter(dladapter);
        LoadDownloadList.setLayoutManager(ld);
        LoadCommentList = (RecyclerView) findViewById(R.id.LoadCommentList);
        LoadCommentList.setHasFixedSize(true);
        all_comment = new ArrayList<>();
        all_comment.clear();
        cmadapter = new CommentListAdapter(this, all_comment);
        LoadCommentList.setAdapter(cmadapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SingleMusic.this, RecyclerView.VERTICAL, false);
        LoadCommentList.setLayoutManager(linearLayoutManager);
        tabLayout.setTabTextColors(Color.parseColor("#FF0000"), Color.parseColor("#0000FF"));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tablayout, null);
            tabLayout.getTabAt(i).setCustomView(tab);
        }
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
        db.close();
        // The first load uses "pause", so opening the screen never starts playback by itself.
        new SingleMusic.LoadContentSingle().execute("pause");
        // On Android M and later, write storage is requested when it is missing. Splash.PermWrite
        // records whether it was already granted at this point. It is false while a request is
        // pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                Splash.PermWrite=false;
            }
            else
                Splash.PermWrite=true;
        else
            Splash.PermWrite=true;
    }

    /**
     * Observes system settings on the Handler created in onCreate. Each change refreshes the
     * volume controls through initControls.
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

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

    /**
     * The one parameter is "play" or "pause" and is passed through to RequestForInfoMusic.
     * doInBackground only queues a Volley request, whose callbacks run later on the main thread.
     * For that reason onPostExecute has nothing to do.
     */
    public class LoadContentSingle extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the error view before a new attempt. A failed response or parse shows it
            // again.
            content_loading.setVisibility(View.GONE);
            // Downloads and related posts are cleared here, before the request, so a failed load
            // leaves these lists empty instead of showing the previous post's data.
            all_linkdl.clear();
            all_related.clear();
            dladapter.notifyDataSetChanged();
            rldadapter.notifyDataSetChanged();
            // The comments of the previous post go too; they load again for the new post.
            all_comment.clear();
            cmadapter.notifyDataSetChanged();
            TxtMoreCm.setVisibility(View.GONE);
            LoadCM = true;
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                RequestForInfoMusic(Home.RequestURL("music-more"), params[0]);
            } catch (Exception ex) {
                // Errors while queueing the request are only recorded with Crashlytics. The screen
                // shows nothing for them.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Asks MusicNotificationService to enter the foreground before a play broadcast is sent.
     */
    private void StartNotificationMusic() {
        Intent notify = new Intent(this, MusicNotificationService.class);
        notify.setAction("lanritec.notify.action.startforeground");
        startService(notify);
    }

    /**
     * Status is "like" or "unlike". On "ok", a returned icn of "unlike" means the like was
     * recorded: the liked state is shown and stored locally, and "like" means it was removed. The
     * count is then taken from likecount. On "error", the icon is restored from icn. A JSON
     * failure shows the unliked state. A network error leaves the icon as set when clicked.
     */
    private void ReqLikes(final String ID, final String Status) {
        StringRequest request = new StringRequest(Request.Method.POST, Home.RequestURL("like"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    TextView LCount = (TextView) findViewById(R.id.LikeCount);
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    String txt = obj.getString("txt");
                    String icn = obj.getString("icn");
                    if (status.equals("ok")) {
                        if (icn.equals("unlike")) {
                            setLikeIcn("like");
                            db.Like(PostID, "music", "like");
                            db.close();
                            Toast.makeText(SingleMusic.this, "ثبت شد", Toast.LENGTH_LONG).show();

                        }
                        if (icn.equals("like")) {
                            setLikeIcn("unlike");
                            db.Like(PostID, "music", "unlike");
                            db.close();
                            Toast.makeText(SingleMusic.this, "شما لایک خود را از این پست برداشتید", Toast.LENGTH_LONG).show();
                        }
                        LCount.setText(obj.getString("likecount"));
                    } else {
                        if (status.equals("error")) {
                            if (icn.equals("unlike")) setLikeIcn("like");
                            if (icn.equals("like")) setLikeIcn("unlike");
                        }
                        Toast.makeText(SingleMusic.this, txt, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setLikeIcn("unlike");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", ID);
                params.put("type", "music");
                params.put("status", Status);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        // 15-second timeout with Volley's default retry count and backoff. The same policy is used
        // for every request in this screen.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }


    /**
     * "like" means the post is liked: the like button is hidden and the unlike button shown. Any
     * value other than "like" or "unlike" changes nothing.
     */
    private void setLikeIcn(String type) {
        if (type.equals("like")) {
            ic_like.setVisibility(View.GONE);
            ic_unlike.setVisibility(View.VISIBLE);
        }
        if (type.equals("unlike")) {
            ic_like.setVisibility(View.VISIBLE);
            ic_unlike.setVisibility(View.GONE);
        }
    }

    /**
     * Hides all three icons, then shows the one matching the status. An unknown status leaves none
     * visible.
     */
    private void setRepeatIcn(String type) {
        ic_repeat.setVisibility(View.GONE);
        ic_repeat_act.setVisibility(View.GONE);
        ic_repeat_one.setVisibility(View.GONE);
        if (type.equals("repeat"))
            ic_repeat.setVisibility(View.VISIBLE);
        if (type.equals("repeat_act"))
            ic_repeat_act.setVisibility(View.VISIBLE);
        if (type.equals("repeat_one"))
            ic_repeat_one.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all four panels, then shows the one for the given tab index. The download and comment
     * tabs scroll to the bottom. The comment tab also loads page 1 while LoadCM is still true.
     */
    private void HideAllTab(int tab) {
        RelativeLayout related = (RelativeLayout) findViewById(R.id.LoadRelated);
        LinearLayout download = (LinearLayout) findViewById(R.id.DownloadLayer);
        LinearLayout comment = (LinearLayout) findViewById(R.id.LoadComment);
        RelativeLayout lirics = (RelativeLayout) findViewById(R.id.LoadLyrics);
        download.setVisibility(View.GONE);
        comment.setVisibility(View.GONE);
        lirics.setVisibility(View.GONE);
        related.setVisibility(View.GONE);
        if (tab == 3) {
            download.setVisibility(View.VISIBLE);
            scroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
        if (tab == 2) {
            comment.setVisibility(View.VISIBLE);
            // Comments load once per post. LoadCM turns false only after a parsed response, so a
            // failed load is retried on the next visit to the tab.
            if (LoadCM) {
                RequestForMusicCM(Home.RequestURL("comment"), "1");
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
        if (tab == 1)
            lirics.setVisibility(View.VISIBLE);
        if (tab == 0)
            related.setVisibility(View.VISIBLE);
    }

    /**
     * Receives reply requests sent from the comment list on "lanritec.appment.reply".
     */
    private BroadcastReceiver broadcastReceiverCM = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("CM_NAME");
            String id = intent.getStringExtra("CM_ID");
            ReplyCM(name, id);
        }
    };

    /**
     * "play" means audio is playing, so the pause button is shown. "pause" shows the play button.
     * Any other status, such as "stop" or "null", leaves both unchanged. INVISIBLE keeps the
     * buttons' layout space.
     */
    private void ChangePlayStatusIcon(String type) {
        if (type.equals("play")) {
            play.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.VISIBLE);
        }
        if (type.equals("pause")) {
            play.setVisibility(View.VISIBLE);
            pause.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Player state from MusicPlayerReceiver on "lanritec.app.mprevicer". Missing extras are
     * turned into empty strings before use.
     */
    private BroadcastReceiver broadcastReceiverPlay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String TimeSeekbar = intent.getStringExtra("UpdateSeekbar");
            String PlayerPostID = intent.getStringExtra("PlayerPostID");
            String PlayerTime = intent.getStringExtra("PlayerTime");
            String PlayerTitle = intent.getStringExtra("PlayerTitle");
            String PlayerStatus = intent.getStringExtra("PlayerStatus");
            String PlayerTimeCurrent = intent.getStringExtra("PlayerTimeCurrent");
            String PlayerTimeDuration = intent.getStringExtra("PlayerTimeDuration");
            String PlayerItemID = intent.getStringExtra("PlayerItemID");
            String Updatedlalist = intent.getStringExtra("UpdateDownloadlist");
            String PlayerNextPlay = intent.getStringExtra("PlayerNextPlay");
            if (PlayerStatus == null) PlayerStatus = "";
            if (PlayerNextPlay == null) PlayerNextPlay = "";
            // An auto-advance report from the player makes an opted-in screen switch to the post
            // it reports. The reload uses "pause" because the player is already playing that post.
            if (PlayerNextPlay.equals("true") && ChangeNextUI.equals("yes"))
            {
                PostID = intent.getStringExtra("PostID");
                new SingleMusic.LoadContentSingle().execute("pause");
            }
            if (Updatedlalist == null) Updatedlalist = "";
            // The player asks for the download list to redraw, and the adapter re-reads the same
            // data.
            if (Updatedlalist.equals("true")) {
                dladapter.notifyDataSetChanged();
            }
            if (PlayerStatus == null) PlayerStatus = "null";
            if (PlayerPostID == null) PlayerPostID = "";
            // Progress, times and icon come from the player only when the report is about this
            // screen's post. Otherwise the 15-second seek buttons are disabled.
            if (PlayerPostID.equals(PostID)) {
                ChangeSecSeek = true;
                // UpdateSeekbar is parsed as an int and applied as progress in whatever units the
                // receiver sends. The listener above ignores it because it is not a user change.
                seekBar.setProgress(Integer.parseInt(TimeSeekbar));
                seekBar.setEnabled(true);
                all_time.setText(PlayerTimeDuration);
                current_time.setText(PlayerTimeCurrent);
                ChangePlayStatusIcon(PlayerStatus);
            } else
                ChangeSecSeek = false;

            // A stop report resets the bar and times whatever post it names.
            if (PlayerStatus.equals("stop")) {
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                current_time.setText("00:00");
                ChangePlayStatusIcon("pause");
            }
        }
    };

    /**
     * The reply target stays set until CancelReply or a successful send clears it.
     */
    private void ReplyCM(String Name, String ID) {
        // The keyboard is hidden and then requested again with SHOW_IMPLICIT on the focused
        // comment field.
        ParentID = ID;
        IcCloseRelpy.setVisibility(View.VISIBLE);
        Replytxt.setVisibility(View.VISIBLE);
        Replytxt.setText("پاسخ به نظر \"" + Name + "\"");
        CommentTxt.requestFocus();
        imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
        imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the reply target so the next send is a top-level comment. An empty status refocuses
     * the field with the keyboard. Every caller here passes "Close", which only hides the
     * keyboard.
     */
    private void CancelReply(String Status) {
        Replytxt.setText("");
        IcCloseRelpy.setVisibility(View.GONE);
        Replytxt.setVisibility(View.GONE);
        ParentID = "";
        if (Status.isEmpty()) {
            CommentTxt.requestFocus();
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
            imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
        } else
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
    }

    /**
     * statusPlay "play" starts playback after a successful parse. Any other value only fills the
     * page.
     */
    private void RequestForInfoMusic(final String urlRequest, final String statusPlay) {
        // Next and previous are blocked from here until a response or an error arrives.
        NextPrevStatus=false;
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, urlRequest, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Set first thing, so even a response that then fails to parse unblocks next
                    // and previous.
                    NextPrevStatus=true;
                    JSONObject obj = new JSONObject(response);
                    String ArtistFa = obj.getString("ArtistFa");
                    String TrackFa = obj.getString("TrackFa");
                    String Lirc = obj.getString("Lyrics");
                    ArtistName = obj.getString("ArtistEn");
                    TrackName = obj.getString("TrackEn");
                    ImageUrl = obj.getString("ImageThumb");
                    PostType = obj.getString("PostType");

                    // The opening post is the first candidate, but only on the first successful
                    // response and only for a music post.
                    if(PostType.equals("music") && statusAddMusic.equals("yes"))
                        ListPlayMusics.add(PostID);

                    TextView LCount = (TextView) findViewById(R.id.LikeCount);
                    TextView Vcount = (TextView) findViewById(R.id.ViewCount);
                    TextView VDate = (TextView) findViewById(R.id.ViewDate);
                    LCount.setText(obj.getString("Like"));
                    Vcount.setText(obj.getString("View"));
                    VDate.setText(obj.getString("Date"));
                    CmCount = Integer.parseInt(obj.getString("Comment"));
                    // The comment tab may already be open, and tab selection will not fire again.
                    // In that case, comments for this post are requested here.
                    if (LoadCM && tabLayout.getSelectedTabPosition() == 2)
                        RequestForMusicCM(Home.RequestURL("comment"), "1");
                    ShareText = obj.getString("ShareText");

                    Title.setText(ArtistFa + " - " + TrackFa);
                    // Video URLs fall back from 480 to 720 to 1080 when the better-supported one
                    // is empty. If all three are empty, the play button shows a toast.
                    if (PostType.equals("video")) {
                        VideoOnlineUrl = obj.getString("Video480");
                        if (VideoOnlineUrl.isEmpty())
                            VideoOnlineUrl = obj.getString("Video720");
                        if (VideoOnlineUrl.isEmpty())
                            VideoOnlineUrl = obj.getString("Video1080");
                    }
                    // Icons are updated only while the shared player is playing. This post gets
                    // the pause button only if the notification service is playing it.
                    if (mediaPlayer.isPlaying()) {
                        if (MusicNotificationService.PlayPostID.equals(PostID))
                            ChangePlayStatusIcon("play");
                        else
                            ChangePlayStatusIcon("pause");
                    }
                    // The server sends "nf" when no lyrics exist.
                    if (Lirc.equals("nf"))
                        Lyrics.setText("متن ترانه موجود نیست");
                    else
                        Lyrics.setText(Lirc);
                    Image.setImageUrl(obj.getString("Image"), imageLoader);

                    // Links are listed only when PermDownload is "0". Any other value shows the
                    // no-download notice instead.
                    Boolean PermD = obj.getString("PermDownload").equals("0");
                    if (PermD == false)
                        ((TextView) findViewById(R.id.DontDownload)).setVisibility(View.VISIBLE);
                    else {
                        // link_download is a JSON array inside a string. Each entry becomes a
                        // download row tagged with this post. UrlFile is overwritten on each
                        // entry, so it ends up holding the last link, which play uses as the
                        // stream URL. With two links, the second is streamed.
                        if (!obj.getString("link_download").isEmpty()) {
                            JSONArray jsonarray = new JSONArray(obj.getString("link_download"));
                            for (int i = 0; i < jsonarray.length(); i++)
                            {
                                DownloadListData ld = new DownloadListData();
                                JSONObject jsobj = jsonarray.getJSONObject(i);
                                ld.setTitle(jsobj.getString("link_title"));
                                ld.setFileName(jsobj.getString("link_file_name"));
                                ld.setUrl(jsobj.getString("link_url"));
                                ld.setType(jsobj.getString("link_type"));
                                ld.setAction(jsobj.getString("link_action"));
                                ld.setTypeCat("music");
                                ld.setPostID(PostID);
                                all_linkdl.add(ld);
                                UrlFile.setText(jsobj.getString("link_url"));

                            }
                            dladapter.notifyDataSetChanged();
                        }
                    }
                    // Every related post is listed. On the first response only, those whose type
                    // is one of the three music labels are also added to the candidate playlist
                    // after the opening post.
                    JSONArray jsonarray = new JSONArray(obj.getString("relatedpost"));
                    for (int i = 0; i < jsonarray.length(); i++)
                    {
                        MusicData md = new MusicData();
                        JSONObject jsobj = jsonarray.getJSONObject(i);
                        md.setPostID(jsobj.getString("id"));
                        md.setArtistFa(jsobj.getString("artistfa"));
                        md.setArtistEn(jsobj.getString("artisten"));
                        md.setTrackFa(jsobj.getString("trackfa"));
                        md.setTrackEn(jsobj.getString("tracken"));
                        md.setImage(jsobj.getString("image"));
                        md.setImageThumb(jsobj.getString("imagethumb"));
                        md.setLike(jsobj.getString("like"));
                        md.setPostView(jsobj.getString("view"));
                        md.setType(jsobj.getString("type"));
                        if(statusAddMusic.equals("yes") && (jsobj.getString("type").equals("تک آهنگ")||jsobj.getString("type").equals("music")||jsobj.getString("type").equals("mp3")))
                            ListPlayMusics.add(jsobj.getString("id"));
                        all_related.add(md);
                    }
                    rldadapter.notifyDataSetChanged();

                    // Reached only after a full parse. A failed first load therefore leaves "yes",
                    // and a later successful load can still build the list.
                    if(statusAddMusic.equals("yes"))
                    {
                        statusAddMusic="no";
                    }
                    // Same play broadcast as the play button's music branch, used after next or
                    // previous. It does not touch the shared playlist or ChangeNextUI.
                    if (statusPlay.equals("play")) {

                        StartNotificationMusic();
                        seekBar.setEnabled(true);
                        ChangePlayStatusIcon("play");
                        Splash.PlayOnlineMP3 = UrlFile.getText().toString();
                        Splash.PlayOnlineItemID = "0";
                        Intent play = new Intent(SingleMusic.this, MusicPlayerReceiver.class);
                        play.setAction("lanritec.app.play");
                        play.putExtra("playPostID", PostID);
                        play.putExtra("PlayArtist", ArtistName);
                        play.putExtra("PlayTrack", TrackName);
                        play.putExtra("PlayImage", ImageUrl);
                        play.putExtra("PlayType", "music");
                        play.putExtra("PlayFrom", "singlemusic");
                        SingleMusic.this.sendBroadcast(play);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    // Shows the error view so the user can retry with the refresh button.
                    content_loading.setVisibility(View.VISIBLE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request also unblocks next and previous.
                NextPrevStatus=true;
                content_loading.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // PostID is read when Volley builds the body, not when the request is queued.
                params.put("post_id", PostID);
                params.put("user_location", UserLoc);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(mStringRequest);
        VolleyLog.DEBUG = false;
    }

    /**
     * Appends one page of comments to the list. Only page "1" is requested here; the rest are
     * reached through the Comment screen. A page that arrives after next or previous moved to
     * another post is dropped, so it neither shows nor stops that post's comments from loading.
     */
    private void RequestForMusicCM(final String urlRequest, final String PageNumber) {
        // The post id is captured at request time. It is used both in the body and to drop
        // responses for a post the screen has since left.
        final String CmPostID = PostID;
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, urlRequest, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!CmPostID.equals(PostID)) return;
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        CommentListData cd = new CommentListData();
                        JSONObject jsobj = jsonarray.getJSONObject(i);
                        cd.setComment(jsobj.getString("cm_comment"));
                        cd.setType(jsobj.getString("cm_type"));
                        cd.setId(jsobj.getString("cm_id"));
                        cd.setIc_name(jsobj.getString("cm_ic_name"));
                        cd.setName(jsobj.getString("cm_name"));
                        cd.setTime(jsobj.getString("cm_time"));
                        all_comment.add(cd);
                    }
                    cmadapter.notifyDataSetChanged();
                    LoadCM = false;
                    loadingcm.setVisibility(View.GONE);
                    // The link to the full comment screen appears only when the post has more than
                    // 50 comments. For example, 51 shows it and 50 does not.
                    if (CmCount > 50)
                        TxtMoreCm.setVisibility(View.VISIBLE);

                } catch (JSONException ex) {
                    // A parse failure leaves LoadCM true, so opening the comment tab again
                    // retries.
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    loadingcm.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingcm.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", CmPostID);
                params.put("type", "music");
                params.put("page_number", PageNumber);
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(mStringRequest);
        VolleyLog.DEBUG = false;
    }

    /**
     * Only one send runs at a time. A click while ReadyCM is false does nothing. An empty Parent
     * is sent as "0", meaning a top-level comment.
     */
    private void SendCM(final String Comment, final String Name, final String Email, final String Hash,String Parent) {
        if (ReadyCM) {
            SendCM.setText("در حال ارسال نظر شما");
            ReadyCM = false;
            final String ParentNum;
            if (Parent.isEmpty())
                ParentNum = "0";
            else ParentNum = Parent;
            StringRequest mStringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("send_comment"), new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");
                        String txt = obj.getString("txt");
                        // The server's "txt" is shown in a dialog titled by status. Success clears
                        // the text box and any reply target. The dialog is skipped if the activity
                        // is finishing.
                        AlertDialog alertDialog = new AlertDialog.Builder(SingleMusic.this).create();
                        if (status.equals("error"))
                            alertDialog.setTitle("Error");
                        else {
                            alertDialog.setTitle("Success");
                            CommentTxt.setText("");
                            CancelReply("Close");
                        }
                        alertDialog.setMessage(txt);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "باشه", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setCancelable(false);
                        if (!isFinishing())
                            alertDialog.show();

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // Re-enables sending after any response, including an unparsable one.
                    ReadyCM = true;
                    SendCM.setText("ارسال نظر");
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ReadyCM = true;
                    SendCM.setText("ارسال نظر");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("post_id", PostID);
                    params.put("comment", Comment);
                    params.put("type", "music");
                    params.put("user_name", Name);
                    params.put("user_email", Email);
                    params.put("user_hash", Hash);
                    params.put("parent", ParentNum);
                    params.put("show", "true");
                    params.put("device_id", Splash.AndroidID);
                    params.put("version", Splash.AppVersionCodeName);
                    params.put("device", "android");
                    return params;
                }
            };
            mStringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppSingleton.getInstance().addToRequestQueue(mStringRequest);
            VolleyLog.DEBUG = false;
        }
    }


    /**
     * Sizes the volume bar to the music stream's maximum and sets it to the current level. Each
     * drag sets that stream's volume with no flags. Each call attaches a new listener, and errors
     * are only recorded.
     */
    private void initControls() {
        try {
            volumeSeekbar = (SeekBar)findViewById(R.id.seekbarVolume);
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Player and reply broadcasts are missed while paused. The next report after onResume
        // brings the bar up to date.
        unregisterReceiver(broadcastReceiverPlay);
        unregisterReceiver(broadcastReceiverCM);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered as not exported and are paired with the unregister calls
        // in onPause.
        ContextCompat.registerReceiver(this, broadcastReceiverPlay, new IntentFilter("lanritec.app.mprevicer"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiverCM, new IntentFilter("lanritec.appment.reply"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        // Same exit as the back icon, including the fade transition.
        finish();
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must use the application context's resolver, because the observer was registered there
        // in onCreate.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex for this activity's context as it is attached.
        MultiDex.install(this);
    }

    /**
     * Runs initControls once from doInBackground. Any exception is only recorded with Crashlytics.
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
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
}
