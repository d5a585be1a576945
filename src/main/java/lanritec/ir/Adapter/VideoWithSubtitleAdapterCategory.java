/*
 * Binds VideoWithSubtitleData items into rows inflated from the category layout, showing a
 * thumbnail, id, artist, track and view count, and opens SingleVideows with the row's id when it
 * is tapped. The Volley ImageLoader comes from AppSingleton and is stored in the adapter field by
 * each ViewHolder constructor. Because RecyclerView creates a holder before binding it, the loader
 * is present when onBindViewHolder gives it to NetworkImageView. The click handler reads the id
 * back from the ID TextView, so it always sends the id last bound to that row.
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
import lanritec.ir.DataModel.VideoWithSubtitleData;
import lanritec.ir.R;
import lanritec.ir.SingleVideows;

public class VideoWithSubtitleAdapterCategory extends RecyclerView.Adapter<VideoWithSubtitleAdapterCategory.ViewHolder> {
    public Context context;
    public List<VideoWithSubtitleData> plist;
    /**
     * Stays null until a ViewHolder is constructed, then holds the singleton loader for all rows.
     */
    public ImageLoader imageLoader;

    public VideoWithSubtitleAdapterCategory(Context context, List<VideoWithSubtitleData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @NonNull
    @Override
    public VideoWithSubtitleAdapterCategory.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category_videows, null);
        return new VideoWithSubtitleAdapterCategory.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final VideoWithSubtitleAdapterCategory.ViewHolder holder, int position) {
        // The position indexes plist directly; changing the list without notifying the adapter can
        // make get throw.
        final VideoWithSubtitleData c = plist.get(position);
        holder.Image.setImageUrl(c.getImage(), imageLoader);
        holder.ID.setText(c.getID());
        holder.Artist.setText(c.getArtist());
        holder.Track.setText(c.getTrack());
        // The view count is joined to a fixed suffix label.
        holder.View.setText(c.getCount() + " بازدید ");


    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ID, Artist, Track, View;
        public NetworkImageView Image;


        /**
         * The parameter type is fully qualified, and the listener type below must be, because
         * inside this class a bare View names the TextView field called View.
         */
        public ViewHolder(@NonNull android.view.View itemView) {
            super(itemView);

            imageLoader = AppSingleton.getInstance().getImageLoader();

            ID = (TextView) itemView.findViewById(R.id.ID);
            Artist = (TextView) itemView.findViewById(R.id.Artist);
            Track = (TextView) itemView.findViewById(R.id.Track);
            View = (TextView) itemView.findViewById(R.id.View);
            Image = (NetworkImageView) itemView.findViewById(R.id.Image);

            itemView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // The id comes from the displayed text rather than from the data list, so a
                    // recycled row passes the id it currently shows.
                    String line = ID.getText().toString();
                    Intent i = new Intent(context, SingleVideows.class);
                    i.putExtra("pid", line);
                    // Fade-in and hold animations are supplied as an options bundle for the new
                    // activity.
                    ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(context,
                            R.anim.fade_in, R.anim.fade_hold);

                    context.startActivity(i, activityOptions.toBundle());
                }
            });
        }
    }
}
