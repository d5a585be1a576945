/*
 * Plays one video full screen from the URL in the "video_url" intent extra. onCreate calls setUp,
 * which builds a single ExoPlayer through initializePlayer; buildMediaSource then prepares a
 * progressive stream, starts playback and registers the activity as the player's listener.
 * Buffering state changes from the player show and hide the spinner. The lifecycle methods pause
 * playback in onPause, resume it in onResume, and release the player in onDestroy.
 */
package lanritec.ir;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.ButterKnife;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayer extends AppCompatActivity implements Player.EventListener {

    private SimpleExoPlayer player;
    private PlayerView videoFullScreenPlayer;
    private ProgressBar spinnerVideoDetails;
    private String videoUri;
    private Handler mHandler;
    private Runnable mRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Splash.setCustomTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoFullScreenPlayer = (PlayerView) findViewById(R.id.videoFullScreenPlayer);
        spinnerVideoDetails = (ProgressBar) findViewById(R.id.spinnerVideoDetails);

        ButterKnife.bind(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (getIntent().hasExtra("video_url")) {
            videoUri = getIntent().getStringExtra("video_url");
            // Only spaces are escaped: "a b.mp4" becomes "a%20b.mp4" before Uri.parse, and other
            // characters are left unchanged.
            videoUri = videoUri.replace(" ", "%20");
        }

        setUp();
    }

    private void setUp() {
        initializePlayer();
        // Without the extra, the player is still created and attached to the view, but no media is
        // ever prepared.
        if (videoUri == null) {
            return;
        }
        buildMediaSource(Uri.parse(videoUri));
    }

    private void initializePlayer() {
        // The null check makes repeated calls reuse one player; releasePlayer resets the field to
        // null so a later call would build a new one.
        if (player == null) {
            // Keeps 3–5 s of media buffered ahead. Playback starts once 1.5 s is buffered, and
            // after a stall it resumes at 3 s. -1 leaves the byte target unset, so the limits are
            // time-based, and time takes priority over size.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(3000, 5000, 1500, 3000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            // This meter feeds AdaptiveTrackSelection, which uses measured bandwidth to choose
            // among tracks of different bitrates.
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);
            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
            // Attaching the player to the PlayerView gives it a surface and the default playback
            // controls.
            videoFullScreenPlayer.setPlayer(player);
        }

    }

    private void buildMediaSource(Uri mUri) {
        // A second meter is passed to the data source factory, so it measures the transfers of
        // this stream.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mUri);

        // playWhenReady is true, so playback starts once the load control's 1.5 s start threshold
        // is buffered. The listener is added right after, and state changes are delivered later on
        // the main looper, so the spinner still sees the buffering and ready states.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(this);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Setting the field to null turns later pause or resume calls into no-ops after
            // release.
            player = null;
        }
    }

    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only clears playWhenReady; the buffered media and the playback position are kept
        // for onResume.
        pausePlayer();
        if (mRunnable != null)
            mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback paused in onPause starts again whenever the screen comes back to the front.
        resumePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the decoders and the network connection; it runs on every destroy,
        // including a configuration change.
        releasePlayer();
    }


    /**
     * This and the other empty callbacks ignore their events. As a result, a playback error, for
     * example, changes nothing on screen, and the spinner keeps its last state.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only the ready and buffering states change the spinner; the idle and ended states leave
        // it unchanged.
        switch (playbackState) {
            case Player.STATE_READY:
                spinnerVideoDetails.setVisibility(View.GONE);
                break;
            case Player.STATE_BUFFERING:
                spinnerVideoDetails.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
