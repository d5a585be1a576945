/*
 * Lists the MusicData tracks of a playlist, with play and pause buttons on each row. Binding
 * writes the image URL, list position, English names and play link into text views, which the
 * click handlers later read back. Binding also shows Pause only on the row whose post id matches
 * the service's PlayPostID while it reports "play". Tapping Play sets SingleMusic's queue and
 * index, stores the link in Splash, starts MusicNotificationService with the start-foreground
 * action, then broadcasts a play intent to MusicPlayerReceiver. Tapping Pause only broadcasts a
 * pause intent. Tapping the row opens SingleMusic.
 */
package lanritec.ir.Adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.R;
import lanritec.ir.Receiver.MusicPlayerReceiver;
import lanritec.ir.Service.MusicNotificationService;
import lanritec.ir.SingleMusic;
import lanritec.ir.SinglePlaylist;
import lanritec.ir.Splash;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public ImageLoader imageLoader;
    public Context context;
    public List<MusicData> plist;

    public PlaylistAdapter(Context context, List<MusicData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

        View v = LayoutInflater.from(context).inflate(R.layout.item_playlist, null);
        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MusicData pos = plist.get(position);

        holder.Image.setImageUrl(pos.getImage(), imageLoader);
        // The URL is stored as text so the Play handler can pass it as the PlayImage extra.
        holder.ImageURL.setText(pos.getImage());
        holder.PostID.setText(pos.getPostID());
        // The position becomes a string, for example 3 becomes "3".
        holder.Position.setText(""+position);
        holder.Artist.setText(pos.getArtistFa());
        holder.ArtistEn.setText(pos.getArtistEn());
        holder.Track.setText(pos.getTrackFa());
        holder.TrackEn.setText(pos.getTrackEn());
        // Holds the stream link that the Play handler copies into Splash.PlayOnlineMP3.
        holder.PlayOnline.setText(pos.getPlayLink());

        // Throws if the post id or PlayStatus is null. At bind time only the post matching
        // PlayPostID while PlayStatus is "play" switches to Pause. Every other row is reset to
        // Play, because recycled holders keep the previous row's visibility.
        if(pos.getPostID().equals(MusicNotificationService.PlayPostID)) {
            if(MusicNotificationService.PlayStatus.equals("play")) {
                holder.Play.setVisibility(View.GONE);
                holder.Pause.setVisibility(View.VISIBLE);
            }
            else {
                holder.Play.setVisibility(View.VISIBLE);
                holder.Pause.setVisibility(View.GONE);
            }
        }
        else {
            holder.Play.setVisibility(View.VISIBLE);
            holder.Pause.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView PostID;
        public TextView ImageURL;
        public TextView Position;
        public NetworkImageView Image;
        public TextView Artist;
        public TextView ArtistEn;
        public TextView Track;
        public TextView TrackEn;
        public TextView PlayOnline;
        private ImageView Play,Pause;

        public ViewHolder(View item_view) {
            super(item_view);

            imageLoader = AppSingleton.getInstance().getImageLoader();
            PostID = (TextView) item_view.findViewById(R.id.PostID);
            ImageURL = (TextView) item_view.findViewById(R.id.ImageURL);
            Position = (TextView) item_view.findViewById(R.id.Position);
            Image = (NetworkImageView) item_view.findViewById(R.id.Image);
            Artist = (TextView) item_view.findViewById(R.id.Artist);
            ArtistEn = (TextView) item_view.findViewById(R.id.ArtistEn);
            Track = (TextView) item_view.findViewById(R.id.Track);
            TrackEn = (TextView) item_view.findViewById(R.id.TrackEn);
            PlayOnline = (TextView) item_view.findViewById(R.id.PlayOnline);
            Play = (ImageView) item_view.findViewById(R.id.Play);
            Pause = (ImageView) item_view.findViewById(R.id.Pause);

            //---------------- Play Action ----------------------
            Play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // If this track is not in the current queue, a copy of the playlist's list
                    // becomes the queue, so clearing either list later leaves the other as it is.
                    if(!SingleMusic.ListPlayMusic.contains(PostID.getText().toString())){
                        SingleMusic.ListPlayMusic.clear();
                        SingleMusic.ListPlayMusic = new ArrayList<>(SinglePlaylist.ListPlayMusicPlaylist);
                        // The index is -1 if the id is absent from the playlist list.
                        SingleMusic.currentPlayMusic = SinglePlaylist.ListPlayMusicPlaylist.indexOf(PostID.getText().toString());
                    }
                    else {
                        // The track is found in the queue that plays, whatever list that is.
                        SingleMusic.currentPlayMusic = SingleMusic.ListPlayMusic.indexOf(PostID.getText().toString());
                    }

                    // The buttons are swapped at once in this row only; other rows change only
                    // when they are bound again.
                    Play.setVisibility(View.GONE);
                    Pause.setVisibility(View.VISIBLE);

                    // These static fields are set before the service starts, so they are in place
                    // when the service receives the start intent.
                    Splash.PlayOnlineMP3 = PlayOnline.getText().toString();
                    // The item id is set to the fixed value "0" for playlist playback.
                    Splash.PlayOnlineItemID = "0";
                    Intent intentPlay = new Intent(context, MusicNotificationService.class);
                    intentPlay.setAction("lanritec.notify.action.startforeground");
                    context.startService(intentPlay);

                    // The play broadcast carries the post id, English artist and track, image URL,
                    // and fixed type "music" and source "playlist", all read from text views
                    // filled at bind time.
                    Intent intent = new Intent(context, MusicPlayerReceiver.class);
                    intent.setAction("lanritec.app.play");
                    intent.putExtra("playPostID", PostID.getText().toString());
                    intent.putExtra("PlayArtist", ArtistEn.getText().toString());
                    intent.putExtra("PlayTrack", TrackEn.getText().toString());
                    intent.putExtra("PlayImage", ImageURL.getText().toString());
                    intent.putExtra("PlayType", "music");
                    intent.putExtra("PlayFrom", "playlist");
                    context.sendBroadcast(intent);
                }
            });
            //---------------- End Play Action ----------------------

            //---------------- Pause Action ----------------------
            Pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pause swaps the icons in this row and sends only an action, with no extras
                    // naming the track.
                    Play.setVisibility(View.VISIBLE);
                    Pause.setVisibility(View.GONE);

                    Intent intent = new Intent(context, MusicPlayerReceiver.class);
                    intent.setAction("lanritec.app.pause");
                    context.sendBroadcast(intent);
                }
            });
            //---------------- End Pause Action ----------------------

            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row click opens the track's detail screen; the Play and Pause icons have
                    // their own listeners for playback.
                    String pid = PostID.getText().toString();
                    Intent intent = new Intent(context, SingleMusic.class);
                    intent.putExtra("pid", pid);
                    final ActivityOptions activityOptions =
                            ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold);
                    context.startActivity(intent, activityOptions.toBundle());
                }
            });
        }
    }

}
