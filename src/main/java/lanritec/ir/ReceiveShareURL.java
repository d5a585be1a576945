/*
 * Handles an incoming link. It reads up to three path segments as the content type, the id and an
 * optional notification id. Music, video or album opens SingleMusic; movie, serial, animation or
 * documentary opens SingleMovie; both get the id and notification id as extras. A link that lacks
 * either of the first two segments closes this screen and opens Splash. This screen sets no layout
 * and stays under the one it opened, and coming back to it later sends the user to Splash.
 */
package lanritec.ir;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ReceiveShareURL extends AppCompatActivity {
    /**
     * Kept per instance, so a new link starts at "0" whatever an earlier instance did.
     */
    private String StatusP = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receive Share URL
        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();

        appLinkData.getScheme();
        appLinkData.getHost();
        // Segments are the decoded path parts after the host; for example, the path /music/42/7
        // gives type music, id 42 and notification id 7.
        List<String> params = appLinkData.getPathSegments();

        String PlayType = params.size() > 0 ? params.get(0) : "";
        String PlayPID = params.size() > 1 ? params.get(1) : "";
        String NotifyID = "";
        if (params.size() > 2) {
            NotifyID = params.get(2);
        }

        // Check Error
        if (PlayType.equals("") || PlayPID.equals("")) {
            ReceiveShareURL.this.finish();
            ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(ReceiveShareURL.this, R.anim.fade_in, R.anim.fade_hold);
            startActivity(new Intent(ReceiveShareURL.this, Splash.class), activityOptions.toBundle());
            return;
        }

        // Music, Video and Album Intent
        if (PlayType.equals("music") || PlayType.equals("video") || PlayType.equals("album")) {
            Intent intent = new Intent(ReceiveShareURL.this, SingleMusic.class);
            intent.putExtra("pid", PlayPID);
            intent.putExtra("notifyID", NotifyID);
            startActivity(intent, ActivityOptions.makeCustomAnimation(ReceiveShareURL.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
        }

        // movie, serial, animation, documentary Intent
        if (PlayType.equals("movie") || PlayType.equals("serial") || PlayType.equals("animation") || PlayType.equals("documentary")) {
            Intent intent = new Intent(ReceiveShareURL.this, SingleMovie.class);
            intent.putExtra("pid", PlayPID);
            intent.putExtra("notifyID", NotifyID);
            startActivity(intent, ActivityOptions.makeCustomAnimation(ReceiveShareURL.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
        }
    }

    /**
     * onRestart runs only when this stopped screen comes back to the front, for example after the
     * opened player closes. That return goes to Splash instead of showing this layout-less screen.
     */
    public void onRestart() {
        super.onRestart();
        ReceiveShareURL.this.finish();
        ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(ReceiveShareURL.this, R.anim.fade_in, R.anim.fade_hold);
        startActivity(new Intent(ReceiveShareURL.this, Splash.class), activityOptions.toBundle());
    }

    public void onResume() {
        super.onResume();
        // onRestart may already have finished this screen and opened Splash.
        if (StatusP.equals("1") && !isFinishing()) {
            ReceiveShareURL.this.finish();
            ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(ReceiveShareURL.this, R.anim.fade_in, R.anim.fade_hold);
            startActivity(new Intent(ReceiveShareURL.this, Splash.class), activityOptions.toBundle());
        }
    }

    public void onPause() {
        super.onPause();
        // After the first pause, every onResume of this instance redirects to Splash.
        StatusP = "1";
    }
}
