/*
 * Plays one video file full screen in a portrait activity using ExoPlayer. onCreate sets the theme
 * and window flags, reads the video_url extra and calls setUp. setUp builds the player and, only
 * when a URL was given, prepares a progressive media source that starts playing at once. The
 * activity listens to the player, showing a spinner while buffering and hiding it when ready.
 * onPause and onResume toggle playWhenReady on the same player, and onDestroy releases it.
 */
package lanritec.ir;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.ButterKnife;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerPortrait extends AppCompatActivity implements Player.EventListener {

    private SimpleExoPlayer player;
    private PlayerView videoFullScreenPlayer;
    private ProgressBar spinnerVideoDetails;
    private String videoUri;
    private Runnable mRunnable;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        Splash.setCustomTheme(this);
        // Window features must be requested before any content is set; calling this after
        // setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.video_player);
        // Keeps the screen from turning off while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoFullScreenPlayer = findViewById(R.id.videoFullScreenPlayer);
        spinnerVideoDetails = findViewById(R.id.spinnerVideoDetails);
        ButterKnife.bind(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if(getIntent().hasExtra("video_url")){
            videoUri = getIntent().getStringExtra("video_url");
            // Only spaces are escaped; for example, "my clip.mp4" becomes "my%20clip.mp4" and all
            // other characters pass through unchanged.
            videoUri = videoUri.replace(" ", "%20");
        }
        setUp();
    }



    private void setUp() {
        initializePlayer(); // initialising video player
        // With no URL, the player is still created and attached to the view, but nothing is
        // prepared, so it stays idle.
        if (videoUri == null) {
            return;
        }

        buildMediaSource(Uri.parse(videoUri)); // preparing video
    }

    private void initializePlayer() {
        // The guard stops a second call from building another player while one exists;
        // releasePlayer sets the field back to null.
        if (player == null) {
            // Keep 3 to 5 s of media buffered, start playing once 1.5 s is loaded, and wait for 3
            // s after a rebuffer. -1 leaves the byte target to the library default, and true lets
            // these time limits win over the size limit.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(3000, 5000, 1500, 3000).setTargetBufferBytes(-1).setPrioritizeTimeOverSizeThresholds(true).build();
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // creating a video track selection
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // Adaptive selection chooses among the available video tracks using bandwidth
            // estimates.
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // using a default renderer, supplying video track selection
            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                    .setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
            // Attaching the player here lets the view show video and controls once a source is
            // prepared.
            videoFullScreenPlayer.setPlayer(player);
        }
    }

    private void buildMediaSource(Uri uri) {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // DefaultBandwidthMeter also implements TransferListener, so the cast lets this meter
        // observe the source's transfers. It is a new meter, separate from the player's. The user
        // agent is built from the app name.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)), (TransferListener) bandwidthMeter);
        // A progressive source reads a single media file, such as an MP4, rather than a streaming
        // manifest.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
        // From this point the activity receives state changes, which drive the spinner in
        // onPlayerStateChanged.
        player.addListener(this);
    }

    private void releasePlayer() {
        // The null check lets releasePlayer run more than once. Setting the field to null stops
        // later pause or resume calls from reaching a released player.
        if (player != null) {
            player.release();
            player = null;
        }

    }

    private void pausePlayer() {
        if (player != null) {
            // Pausing keeps the player and its buffered media; only playWhenReady changes.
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
        pausePlayer();
        if(mRunnable != null){
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    protected void onResume() {
        // Playback paused in onPause starts again whenever the screen comes back to the front.
        super.onResume();
        resumePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the decoders and loading resources the player holds.
        releasePlayer();
    }

    /**
     * These player events are left empty; only onPlayerStateChanged reacts to the player.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only BUFFERING and READY change the spinner; IDLE and ENDED leave it in its last state.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                spinnerVideoDetails.setVisibility(View.VISIBLE);
                break;

            case ExoPlayer.STATE_READY:
                spinnerVideoDetails.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Playback errors are neither shown nor handled, so the spinner keeps whatever visibility it
     * had.
     */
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
