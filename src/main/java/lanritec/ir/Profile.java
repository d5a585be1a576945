/*
 * Shows and edits the signed-in user's profile. On creation it posts a details request and fills
 * the name, email and number fields from the JSON reply. It closes the screen if that request
 * fails or the reply can't be parsed. The save button checks the four fields locally and, only
 * when all pass, posts them with a details_update action to the same user URL. Both requests carry
 * the login hash, device id and version from Splash and go through the AppSingleton queue. A
 * successful update shows the server's message and closes the screen, and every close uses the
 * same fade_hold/fade_out transition.
 */
package lanritec.ir;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    private ImageView ic_back;
    private RelativeLayout QSvInfo;
    private TextView Subj;
    private EditText C_Name, C_Email, C_Number, C_Password;
    /**
     * Reset to true at each save click and cleared by any failing check, so after the checks it
     * tells whether this click's input passed.
     */
    private boolean saveD = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it changes on the activity is in place before
        // the layout is inflated.
        Splash.setCustomTheme(this);

        setContentView(R.layout.profile);

        // Go back
        ic_back = (ImageView) findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Profile.this.finish();
                Profile.this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
            }
        });

        // Show User Information
        Subj = (TextView) findViewById(R.id.subject);
        C_Name = (EditText) findViewById(R.id.C_Name);
        C_Email = (EditText) findViewById(R.id.C_Email);
        C_Number = (EditText) findViewById(R.id.C_Number);
        C_Password = (EditText) findViewById(R.id.C_Password);

        // This subject text stays until the details reply arrives, when the success listener
        // replaces it.
        Subj.setText("در حال دریافت اطلاعات");
        // Asynchronous: the request is only queued here, and Volley fills the fields later on the
        // main thread when the reply arrives.
        ShowUserDetails();

        // Save Information
        QSvInfo = (RelativeLayout) findViewById(R.id.QSvInfo);
        QSvInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Must be reset here, or a failure from an earlier click would block every later
                // save even after the user corrects the input.
                saveD = true;

                String sName = C_Name.getText().toString();
                String sEmail = C_Email.getText().toString();
                String sNumber = C_Number.getText().toString();
                String sPass = C_Password.getText().toString();

                // Check Name
                if (sName.length() < 3) {
                    C_Name.setError("نام شما باید بیشتر از 3 حرف باشه");
                    saveD = false;
                } else {
                    C_Name.setError(null);
                }

                // Check Email
                if (!Home.isEmailValid(sEmail)) {
                    C_Email.setError("آدرس ایمیل صحیح نیست");
                    saveD = false;
                } else {
                    C_Email.setError(null);
                }

                // Check Number
                if (!sNumber.isEmpty() && sNumber.length() != 11) {
                    C_Number.setError("شماره موبایل صحیح نیست");
                    saveD = false;
                } else {
                    C_Number.setError(null);
                }

                // Check Password
                if (!sPass.isEmpty()) {
                    if (sPass.length() < 5) {
                        C_Password.setError("رمز عبور صحیح نیست - رمز عبور 5 یا بیشتر از 5 حرف باید باشه");
                        saveD = false;
                    } else {
                        C_Password.setError(null);
                    }
                }

                // All four checks run before this test, so every invalid field shows its error at
                // the same time rather than only the first one.
                if (saveD) {
                    UpdateUserInfo(sName, sEmail, sNumber, sPass);
                }
            }
        });
    }

    /**
     * Posts the edited values. A JSON reply whose response is "error" or "success" shows its
     * result text in a toast, and only "success" closes the screen; any other response value shows
     * nothing and leaves the screen open.
     */
    private void UpdateUserInfo(final String sName, final String sEmail, final String sNumber, final String sPass) {
        StringRequest request = new StringRequest(Request.Method.POST, Home.RequestURL("user"),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            // A body that is not JSON, or that lacks the response or result key,
                            // throws JSONException and ends in the connection-error toast in the
                            // catch below.
                            JSONObject login = new JSONObject(response);
                            if (login.getString("response").equals("error")) {
                                Toast.makeText(Profile.this, login.getString("result"), Toast.LENGTH_LONG).show();
                            }

                            if (login.getString("response").equals("success")) {
                                Toast.makeText(Profile.this, login.getString("result"), Toast.LENGTH_LONG).show();

                                Profile.this.finish();
                                Profile.this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Profile.this, "مشکل در اتصال به سرور", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP failure the screen stays open with the edits, so
                        // the user can save again.
                        Log.e("JSON ERROR!!!!", error.toString());
                        Toast.makeText(Profile.this, "مشکل در اتصال به سرور", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("hash", Splash.LoginHash);
                params.put("user", sName);
                params.put("email", sEmail);
                params.put("number", sNumber);
                params.put("password", sPass);
                params.put("action", "details_update");
                params.put("show", "true");
                // Default Values
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");
                return params;
            }
        };

        // Sets a 15000 ms initial timeout with Volley's default retry count and backoff
        // multiplier, so a slow server is retried before onErrorResponse runs.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(request);
        // VolleyLog.DEBUG is a static flag, so this turns Volley's debug logging off for the whole
        // app, not just this request.
        VolleyLog.DEBUG = false;
    }

    /**
     * Fetches the current details to fill the form. An HTTP error or an unparseable reply finishes
     * the screen. Only name, email and number are set; the password field is not touched here.
     */
    private void ShowUserDetails() {
        StringRequest request = new StringRequest(Request.Method.POST, Home.RequestURL("user"),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        // A plain "error" body is not JSON either, so after this finish the parse
                        // below also fails and goes to the catch.
                        if (response.equals("error")) {
                            Profile.this.finish();
                            Profile.this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
                        }

                        try {
                            JSONObject login = new JSONObject(response);
                            C_Name.setText(login.getString("user"));
                            C_Email.setText(login.getString("email"));
                            C_Number.setText(login.getString("number"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Profile.this.finish();
                            Profile.this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
                        }
                        // Runs on both paths, after the fields are filled or after finish has been
                        // requested.
                        Subj.setText("پروفایل کاربری");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!!!", error.toString());
                        Profile.this.finish();
                        Profile.this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("hash", Splash.LoginHash);
                // UpdateUserInfo posts to the same URL with details_update, so this action value
                // is what tells the two requests apart.
                params.put("action", "details");
                params.put("show", "true");
                // Default Values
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
        this.finish();
        this.overridePendingTransition(R.anim.fade_hold, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs as soon as the base context is attached, so any secondary dex files are loaded
        // before onCreate runs.
        MultiDex.install(this);
    }
}
