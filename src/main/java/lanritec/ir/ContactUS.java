/*
 * A contact form that checks name, email and message, then posts them to the contact_us endpoint
 * and shows the server's answer in a dialog. The click handler copies the three inputs into fields
 * and marks each bad one with an error. Only when all three pass does it disable the button and
 * call SendContactUS, whose getParams reads those fields. Both the response and error listeners
 * restore and re-enable the button, so only one message is in flight at a time.
 */
package lanritec.ir;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUS extends AppCompatActivity {

    /**
     * Static, so it is shared across instances and reassigned in each onCreate.
     */
    private static InputMethodManager imm;
    private ImageView ic_back;
    private EditText C_Name, C_Email, C_Text;
    private TextView C_Send;
    /**
     * True only when the latest tap passed all three checks.
     */
    private boolean SendReq = true;
    /**
     * Hold the values from the latest tap, which getParams reads when Volley builds the request
     * body.
     */
    private String Name, Email, Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(ContactUS.this);
        setContentView(R.layout.contactus);

        // Find View
        C_Name = findViewById(R.id.C_Name);
        C_Email = findViewById(R.id.C_Email);
        C_Text = findViewById(R.id.C_Text);
        C_Send = findViewById(R.id.C_Send);
        ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Input Method Manager
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        C_Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Name = C_Name.getText().toString();
                Email = C_Email.getText().toString();
                Text = C_Text.getText().toString();

                // Reset on every tap, so a failure on an earlier tap does not block this one.
                SendReq = true;
                // The checks run one after another without stopping, so every bad field shows its
                // error on the same tap.
                if (Name.isEmpty()) {
                    C_Name.setError("نام خود را وارد کنید");
                    SendReq = false;
                }
                // An empty email and one that Home.isEmailValid rejects get the same error.
                if (Email.isEmpty() || !Home.isEmailValid(Email)) {
                    C_Email.setError("ایمیل خود را به درستی وارد کنید");
                    SendReq = false;
                }
                if (Text.isEmpty()) {
                    C_Text.setError("پیام خود را وارد کنید");
                    SendReq = false;
                }

                if (SendReq) {
                    C_Send.setText("در حال ارسال پیام ...");
                    // No further taps until this send is answered.
                    C_Send.setEnabled(false);
                    // The keyboard is hidden for each of the three fields, because any one of them
                    // may hold focus.
                    imm.hideSoftInputFromWindow(C_Name.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(C_Email.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(C_Text.getWindowToken(), 0);
                    SendContactUS();
                }
            }
        });

    }

    private void SendContactUS() {
        StringRequest strReq = new StringRequest(Request.Method.POST, Home.RequestURL("contact_us"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            AlertDialog ADialog;
                            JSONObject jsonObject = new JSONObject(response);
                            // The response must be a JSON object with string fields status and
                            // txt. Anything else goes to the catch block and a toast.
                            final String cmStatus = jsonObject.getString("status");
                            final String cmText = jsonObject.getString("txt");
                            ADialog = new AlertDialog.Builder(ContactUS.this).create();
                            // The inputs are cleared only when the status is not "error", so a
                            // rejected message can be edited and sent again.
                            if(cmStatus.equals("error")) {
                                ADialog.setTitle("Error");
                            } else {
                                ADialog.setTitle("Success");
                                C_Name.setText("");
                                C_Email.setText("");
                                C_Text.setText("");
                            }
                            ADialog.setMessage(cmText);
                            ADialog.setButton(AlertDialog.BUTTON_NEUTRAL, "باشه", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                } });
                            ADialog.setCancelable(false);
                            // A screen already left shows no dialog.
                            if (!isFinishing()) ADialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ContactUS.this, "مشکل در اتصال به سرور", Toast.LENGTH_SHORT).show();
                        }
                        // Outside the try/catch, so the button comes back after a parse failure
                        // too.
                        C_Send.setText("ارسال پیام");
                        C_Send.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("JSON ERROR!!!!", error.toString());
                        // A network failure only logs and restores the button. No dialog or toast
                        // is shown.
                        C_Send.setText("ارسال پیام");
                        C_Send.setEnabled(true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", Name);
                params.put("email", Email);
                params.put("text", Text);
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
        // A static flag that turns off Volley debug logging for the whole process.
        VolleyLog.DEBUG = false;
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
