/*
 * Shows a list of MusicData as RecyclerView rows built from the item_other_music layout: cover
 * image, post id, artist, track and view count. Each ViewHolder, when built, stores the shared
 * Volley ImageLoader from AppSingleton in the adapter's imageLoader field. onBindViewHolder then
 * passes that loader to the NetworkImageView. A holder is always created before it is bound, so
 * the field is set by the first bind. Clicking a row reads the post id back from its bound text
 * and opens SingleMusic with it under a fade animation.
 */
package lanritec.ir.Adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.R;
import lanritec.ir.SingleMusic;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    public ImageLoader imageLoader;
    public Context context;
    /**
     * Held by reference: getItemCount and onBindViewHolder both read this list, so the row count
     * and content follow its contents at the moment the RecyclerView asks.
     */
    public List<MusicData> plist;

    public MusicAdapter(Context context, List<MusicData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

        View v = LayoutInflater.from(context).inflate(R.layout.item_other_music, null);
        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MusicData pos = plist.get(position);

        holder.Image.setImageUrl(pos.getImage(), imageLoader);
        holder.PostID.setText(pos.getPostID());
        holder.Artist.setText(pos.getArtistFa());
        holder.Track.setText(pos.getTrackFa());
        // The view count is joined with a fixed suffix; for example a count of "120" shows as
        // "120", a space, the suffix and a trailing space.
        holder.View.setText(pos.getPostView() + " بازدید ");
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView PostID;
        public NetworkImageView Image;
        public TextView Artist;
        public TextView Track;
        public TextView View;

        public ViewHolder(View item_view) {
            super(item_view);

            // Every new holder overwrites the adapter-wide loader with the same AppSingleton
            // loader.
            imageLoader = AppSingleton.getInstance().getImageLoader();
            PostID = (TextView) item_view.findViewById(R.id.PostID);
            Image = (NetworkImageView) item_view.findViewById(R.id.Image);
            Artist = (TextView) item_view.findViewById(R.id.Artist);
            Track = (TextView) item_view.findViewById(R.id.Track);
            View = (TextView) item_view.findViewById(R.id.View);

            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is set once per holder, so it reads the id from the text view
                    // instead of capturing a position; after recycling it gets whichever row was
                    // bound last.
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
