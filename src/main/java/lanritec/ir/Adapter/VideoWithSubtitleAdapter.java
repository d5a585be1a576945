/*
 * Fills RecyclerView rows with VideoWithSubtitleData items, showing a thumbnail, id, artist, track
 * and view count, and launches SingleVideows with the row's id when it is tapped. Each ViewHolder
 * constructor copies the Volley ImageLoader from AppSingleton into the adapter's imageLoader
 * field, which onBindViewHolder then passes to NetworkImageView. Holder creation always comes
 * before binding, so the field is set in time. The id sent in the "pid" extra is read from the
 * row's ID TextView, so it reflects the item last bound.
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

public class VideoWithSubtitleAdapter extends RecyclerView.Adapter<VideoWithSubtitleAdapter.ViewHolder> {
    public Context context;
    public List<VideoWithSubtitleData> plist;
    /**
     * Null until the first ViewHolder is built; every later holder overwrites it with the same
     * singleton loader.
     */
    public ImageLoader imageLoader;

    public VideoWithSubtitleAdapter(Context context, List<VideoWithSubtitleData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @NonNull
    @Override
    public VideoWithSubtitleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_videosubtitle, null);
        return new VideoWithSubtitleAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final VideoWithSubtitleAdapter.ViewHolder holder, int position) {
        final VideoWithSubtitleData c = plist.get(position);
        // NetworkImageView loads the picture through the shared loader, and rebinding a recycled
        // row with a new URL replaces the earlier request.
        holder.Image.setImageUrl(c.getImage(), imageLoader);
        holder.ID.setText(c.getID());
        holder.Artist.setText(c.getArtist());
        holder.Track.setText(c.getTrack());
        // The count is joined to a fixed suffix label before display.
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
         * The parameter type is fully qualified here, and the listener type below must be, because
         * a bare View inside this class resolves to the TextView field named View.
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
                    // The id is taken from the displayed text, not from plist, so it matches the
                    // last bind of this recycled row.
                    String line = ID.getText().toString();
                    Intent i = new Intent(context, SingleVideows.class);
                    i.putExtra("pid", line);
                    // The fade animations are passed as an options bundle along with the intent.
                    ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(context,
                            R.anim.fade_in, R.anim.fade_hold);

                    context.startActivity(i, activityOptions.toBundle());
                }
            });
        }
    }
}
