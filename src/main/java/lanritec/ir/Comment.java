/*
 * Shows the comments of one post and lets the user send a new comment or a reply to one. onCreate
 * reads postid, title and type from the intent extras, wires the views and asks for page 1. The
 * endless scroll listener then asks for later pages, and each response is appended to all_comment
 * before the adapter is told to refresh. The send button may first demand a name and email in a
 * bottom sheet, then calls SendCM, which ReadyCM limits to one request in flight. A reply
 * broadcast, heard only between onResume and onPause, sets ParentID, and CancelReply clears it.
 */
package lanritec.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanritec.ir.Adapter.CommentListAdapter;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.DataModel.CommentListData;
import lanritec.ir.View.EndlessRecyclerViewScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends AppCompatActivity {

    private TextView subject, SendCM;
    /**
     * PostID and Type are sent with every list and send request. Title goes back into the toolbar
     * after each page load ends.
     */
    private String Title, PostID, Type;
    private ImageView ic_back;
    private RecyclerView LoadCommentList;
    private List<CommentListData> all_comment;
    private CommentListAdapter cmadapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private DataBase db;
    private BottomSheetDialog BSDialog;

    /**
     * True while no send is pending. SendCM sets it false, and both of its listeners set it back
     * to true.
     */
    private boolean ReadyCM = true;
    private TextView Replytxt;
    private ImageView IcCloseRelpy;
    private EditText CommentTxt;
    /**
     * Static, so it is shared by every instance and reassigned in each onCreate.
     */
    private static InputMethodManager imm;
    /**
     * Empty means the next comment is top-level. ReplyCM sets it to the target comment id, and
     * CancelReply or a successful send clears it.
     */
    private String ParentID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(Comment.this);
        setContentView(R.layout.comment);

        Bundle extras = getIntent().getExtras();
        // The activity must be started with string extras under the keys postid, title and type.
        PostID = extras.getString("postid");
        Title = extras.getString("title");
        Type = extras.getString("type");

        // Find View
        Replytxt = findViewById(R.id.Replytxt);
        IcCloseRelpy = findViewById(R.id.IcCloseRelpy);
        IcCloseRelpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing "Close" makes CancelReply only hide the keyboard rather than refocus the
                // input.
                CancelReply("Close");
            }
        });
        Replytxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelReply("Close");
            }
        });

        // Input Method Manager
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Open DataBase
        db = new DataBase(this);

        // The device id is read once and cached in Splash.AndroidID. Every request here sends it
        // as device_id.
        if (Splash.AndroidID.isEmpty()) {
            // Get Device ID
            Splash.AndroidID = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        // Set Bottom Sheet Dialog
        final View ViewCMBS = getLayoutInflater().inflate(R.layout.comment_bottomsheet, null);
        BSDialog = new BottomSheetDialog(Comment.this);
        BSDialog.setContentView(ViewCMBS);
        // Not cancelable, so the sheet closes only through the save button with valid input.
        BSDialog.setCancelable(false);

        // Send Comment Button
        SendCM = findViewById(R.id.SendCM);
        CommentTxt = findViewById(R.id.CommentTxt);
        SendCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty comment only shows a toast. Without saved info the sheet opens and
                // nothing is sent. Otherwise SendCM runs.
                if (CommentTxt.getText().toString().isEmpty()) {
                    Toast.makeText(Comment.this, "نظر خود را بنویسید", Toast.LENGTH_SHORT).show();
                } else {
                    if (!db.InfoIsSave()) {
                        // Open Input Info
                        BSDialog.show();
                    } else {
                        String hash = db.getHash();
                        // A null hash becomes empty so that the isEmpty check cannot throw. With
                        // an empty hash the saved name and email are sent. With a hash, only the
                        // hash is sent and name and email go as blanks.
                        if (hash == null) hash = "";
                        String NmCM, EmCM;
                        if (hash.isEmpty()) {
                            NmCM = db.getInfoCM(DbContract.Options.NAME);
                            EmCM = db.getInfoCM(DbContract.Options.EMAIL);
                        } else {
                            NmCM = "";
                            EmCM = "";
                        }
                        // The ParentID value at the moment of the tap decides whether this is a
                        // reply.
                        SendCM(CommentTxt.getText().toString(), NmCM, EmCM, hash, ParentID);
                    }
                }
            }
        });

        // Save Name and Email
        RelativeLayout SvCMInfo = ViewCMBS.findViewById(R.id.SvCmInfo);
        SvCMInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText EdName = ViewCMBS.findViewById(R.id.InfoName);
                EditText EdEmail = ViewCMBS.findViewById(R.id.InfoEmail);
                String name = EdName.getText().toString();
                String email = EdEmail.getText().toString();
                // If either field is empty, the first toast shows. If both are filled but
                // Home.isEmailValid rejects the email, the second toast shows. Only a valid pair
                // is saved.
                if (name.isEmpty() || email.isEmpty() || !Home.isEmailValid(email)) {
                    if(name.isEmpty() || email.isEmpty()) {
                        Toast.makeText(Comment.this, "اطلاعات مورد نیاز را وارد کنید", Toast.LENGTH_SHORT).show();
                    } else if(!Home.isEmailValid(email)) {
                        Toast.makeText(Comment.this, "آدرس ایمیل وارد شده صحیح نمی باشد", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Saving only closes the sheet. The comment is not sent until the send button
                    // is tapped again.
                    db.saveCmInfo(name, email);
                    BSDialog.dismiss();
                }
            }
        });

        // Set Toolbar
        subject = findViewById(R.id.subject);
        subject.setText(Title);
        ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Load Data
        LoadCommentList = findViewById(R.id.LoadCommentList);
        LoadCommentList.setHasFixedSize(true);
        all_comment = new ArrayList<>();
        all_comment.clear();
        cmadapter = new CommentListAdapter(this, all_comment);
        LoadCommentList.setAdapter(cmadapter);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LoadCommentList.setLayoutManager(categoryLayoutManager);

        // Request for Comment
        RequestForMusicCM(Home.RequestURL("comment"), 1);

        // Remember current Page
        scrollListener = new EndlessRecyclerViewScrollListener(categoryLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The loading text replaces the title until a listener in RequestForMusicCM
                // restores it.
                subject.setText("در حال بارگذاری ...");
                // Sends page + 1 as page_number. For example, page 1 from the listener asks the
                // server for page_number 2.
                RequestForMusicCM(Home.RequestURL("comment"), (page + 1));
            }
        };
        LoadCommentList.addOnScrollListener(scrollListener);
    }

    /**
     * Switches the input to reply mode: it stores the target id, shows the reply label and close
     * icon, then focuses the input.
     */
    private void ReplyCM(String name, String id) {
        ParentID = id;
        IcCloseRelpy.setVisibility(View.VISIBLE);
        Replytxt.setVisibility(View.VISIBLE);
        Replytxt.setText("پاسخ به نظر \"" + name + "\"");
        CommentTxt.requestFocus();
        // The keyboard is hidden first and then shown implicitly once focus has moved to the
        // comment input.
        imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
        imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaves reply mode: it clears the label, hides both reply views and empties ParentID.
     */
    private void CancelReply(String from) {
        Replytxt.setText("");
        IcCloseRelpy.setVisibility(View.GONE);
        Replytxt.setVisibility(View.GONE);
        ParentID = "";

        // Only an empty argument refocuses the input and shows the keyboard. Every call shown
        // passes "Close", which only hides it.
        if (from.isEmpty()) {
            CommentTxt.requestFocus();
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
            imm.showSoftInput(CommentTxt, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(CommentTxt.getWindowToken(), 0);
        }
    }

    private void RequestForMusicCM(String url, final int PageNumber) {
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON array of objects, each with all six cm_
                            // string keys. A non-array body or a missing key throws JSONException,
                            // which is caught and logged.
                            JSONArray jsonResponse = new JSONArray(response);
                            for (int i = 0; i < jsonResponse.length(); i++) {
                                CommentListData item = new CommentListData();
                                JSONObject json = jsonResponse.getJSONObject(i);
                                item.setComment(json.getString("cm_comment"));
                                item.setType(json.getString("cm_type"));
                                item.setId(json.getString("cm_id"));
                                item.setIc_name(json.getString("cm_ic_name"));
                                item.setName(json.getString("cm_name"));
                                item.setTime(json.getString("cm_time"));
                                // The list is only appended to, never cleared, so pages pile up in
                                // the order their responses arrive.
                                all_comment.add(item);
                            }
                            cmadapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("JSON ERROR!", e.toString());
                        }
                        // Runs after both success and parse failure, so the loading text never
                        // stays.
                        subject.setText(Title);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!", error.toString());
                        subject.setText(Title);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", PostID);
                params.put("type", Type);
                // The page number is sent as a decimal string, for example "2".
                params.put("page_number", PageNumber + "");
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        // Adding request to request queue
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Queued on the queue held by AppSingleton. Volley delivers both listeners on the main
        // thread, so they may touch views.
        AppSingleton.getInstance().addToRequestQueue(strReq);
        // A static flag that turns off Volley debug logging for the whole process, not just this
        // request.
        VolleyLog.DEBUG = false;
    }

    // Send Comment
    private void SendCM(final String PostCM,
                        final String UserCM,
                        final String UserEmail,
                        final String hash,
                        String ParentField) {
        // While a send is pending, taps reach here and are ignored without any message.
        if(ReadyCM) {
            SendCM.setText("در حال ارسال نظر شما");
            ReadyCM = false;
            // An empty ParentID is sent as parent "0". A reply sends the target id, for example
            // "57".
            if(ParentField.isEmpty()) ParentField = "0";
            final String finalParentField = ParentField;
            StringRequest strReq = new StringRequest(Request.Method.POST, Home.RequestURL("send_comment"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                AlertDialog ADialog;
                                JSONObject jsonObject = new JSONObject(response);
                                // The response must be a JSON object with string fields status and
                                // txt. A missing field goes to the catch block.
                                final String cmStatus = jsonObject.getString("status");
                                final String cmText = jsonObject.getString("txt");
                                ADialog = new AlertDialog.Builder(Comment.this).create();
                                // Any status other than "error" counts as success. That clears the
                                // input and leaves reply mode.
                                if(cmStatus.equals("error")) {
                                    ADialog.setTitle("Error");
                                } else {
                                    ADialog.setTitle("Success");
                                    CommentTxt.setText("");
                                    CancelReply("Close");
                                }
                                ADialog.setMessage(cmText);
                                ADialog.setButton(AlertDialog.BUTTON_NEUTRAL, "باشه", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            } });
                                // Only the button closes the result dialog. A screen already
                                // left shows none.
                                ADialog.setCancelable(false);
                                if (!isFinishing()) ADialog.show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Comment.this, "مشکل در اتصال به سرور", Toast.LENGTH_SHORT).show();
                            }
                            // Placed after the try/catch so that both parsed and unparsable
                            // responses free the button for another send.
                            ReadyCM = true;
                            SendCM.setText("ارسال نظر");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("JSON ERROR!!", error.toString());
                            // A network failure also frees the button, but only logs the error and
                            // shows the user nothing.
                            ReadyCM = true;
                            SendCM.setText("ارسال نظر");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("post_id", PostID);
                    params.put("comment", PostCM);
                    params.put("type", Type);
                    params.put("user_name", UserCM);
                    params.put("user_email", UserEmail);
                    params.put("user_hash", hash);
                    // Captured as a final copy because ParentField is reassigned above.
                    params.put("parent", finalParentField);
                    params.put("show", "true");
                    params.put("device_id", Splash.AndroidID);
                    params.put("version", Splash.AppVersionCodeName);
                    params.put("device", "android");
                    return params;
                }
            };

            // Adding request to request queue
            int socketTimeout = 15000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            strReq.setRetryPolicy(policy);
            AppSingleton.getInstance().addToRequestQueue(strReq);
            VolleyLog.DEBUG = false;
        }
    }

    // Reply To Comment BroadcastReceiver
    private BroadcastReceiver broadcastReceiverCM = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry the name under CM_NAME and the comment id under CM_ID.
            String name = intent.getStringExtra("CM_NAME");
            String id = intent.getStringExtra("CM_ID");
            ReplyCM(name, id);
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        // Registered on each resume and unregistered on each pause. Replies are only heard while
        // the screen is in front, and registrations never stack.
        registerReceiver(broadcastReceiverCM, new IntentFilter("lanritec.appment.reply"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiverCM);
    }

    /**
     * Close with fade animation
     */
    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish so that the fade animations apply to this exit.
        overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    /**
     * MultiDex Support
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
