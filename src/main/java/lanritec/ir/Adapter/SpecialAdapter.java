/*
 * Binds a list of MusicData items into RecyclerView rows that show a cover image, post id, artist,
 * track, likes, comments and views, and opens SingleMusic when a row is tapped. Each ViewHolder
 * constructor stores the Volley ImageLoader from AppSingleton in the adapter-wide imageLoader
 * field. RecyclerView always creates a holder before it binds one, so that field is set by the
 * time onBindViewHolder hands it to NetworkImageView. The tap handler reads the post id back from
 * the row's own TextView, so it sends the id of the item last bound to that row.
 */
package lanritec.ir.Adapter;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.R;
import lanritec.ir.SingleMusic;

public class SpecialAdapter extends RecyclerView.Adapter<SpecialAdapter.ViewHolder> {
    public Context context;
    public List<MusicData> plist;
    /**
     * Shared by every row; the constructor leaves it null and it is filled when the first
     * ViewHolder is created.
     */
    public ImageLoader imageLoader;

    public SpecialAdapter(Context context, List<MusicData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @NonNull
    @Override
    public SpecialAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_special_music, null);
        return new SpecialAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final SpecialAdapter.ViewHolder holder, int position) {
        // The position indexes plist directly, so plist must not change size without notifying the
        // adapter, or get can throw.
        final MusicData c = plist.get(position);
        holder.Image.setImageUrl(c.getImage(), imageLoader);

        holder.PostID.setText(c.getPostID());
        holder.Artist.setText(c.getArtistFa());
        holder.Track.setText(c.getTrackFa());
        holder.Like.setText(c.getLike());
        holder.Comment.setText(c.getCM());
        // The view count is joined to a fixed suffix label before display.
        holder.View.setText(c.getPostView() + " بازدید ");


    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView PostID, Artist, Track, Like, Comment, View;
        public NetworkImageView Image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Each new holder assigns the same singleton loader again, which is harmless but is
            // what makes the field non-null before the first bind.
            imageLoader = AppSingleton.getInstance().getImageLoader();

            PostID = (TextView) itemView.findViewById(R.id.PostID);
            Image = (NetworkImageView) itemView.findViewById(R.id.Image);
            Artist = (TextView) itemView.findViewById(R.id.Artist);
            Track = (TextView) itemView.findViewById(R.id.Track);
            Like = (TextView) itemView.findViewById(R.id.Like);
            Comment = (TextView) itemView.findViewById(R.id.Comment);
            View = (TextView) itemView.findViewById(R.id.View);

            // The listener type is written out in full because a bare View here would resolve to
            // the TextView field named View, not the Android class.
            itemView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // The id comes from the displayed text rather than from plist, so it matches
                    // whatever onBindViewHolder last wrote into this recycled row.
                    String line = PostID.getText().toString();
                    Intent i = new Intent(context, SingleMusic.class);
                    i.putExtra("pid", line);
                    // The fade-in and hold animations travel as an options bundle passed to
                    // startActivity.
                    ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(context,
                            R.anim.fade_in, R.anim.fade_hold);

                    context.startActivity(i, activityOptions.toBundle());
                }
            });

        }
    }
}
