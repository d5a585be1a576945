/*
 * Shows PlayListIndData entries as RecyclerView rows from the playlist layout, with a cover image,
 * an id and a title. Creating a holder stores the AppSingleton ImageLoader in the adapter field,
 * which binding then passes to the NetworkImageView. Tapping a row reads the playlist id back from
 * its text view and opens SinglePlaylist with it under a fade animation.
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
import lanritec.ir.DataModel.PlayListIndData;
import lanritec.ir.R;
import lanritec.ir.SinglePlaylist;

public class PlayListIndAdapter extends RecyclerView.Adapter<PlayListIndAdapter.ViewHolder> {

    public ImageLoader imageLoader;
    public Context context;
    public List<PlayListIndData> plist;

    public PlayListIndAdapter(Context context, List<PlayListIndData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

        View v = LayoutInflater.from(context).inflate(R.layout.playlist, null);
        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PlayListIndData pos = plist.get(position);

        holder.Image.setImageUrl(pos.getImage(), imageLoader);
        // The id is kept in a text view so the click listener, set once per holder, can read the
        // row that is bound now.
        holder.ID.setText(pos.getID());
        holder.Title.setText(pos.getTitle());
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView ID;
        public NetworkImageView Image;
        public TextView Title;

        public ViewHolder(View item_view) {
            super(item_view);

            imageLoader = AppSingleton.getInstance().getImageLoader();
            Image = (NetworkImageView) item_view.findViewById(R.id.Image);
            ID = (TextView) item_view.findViewById(R.id.ID);
            Title = (TextView) item_view.findViewById(R.id.Title);

            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The local String ID hides the field of the same name, so the field is
                    // reached through the qualified outer instance.
                    String ID = PlayListIndAdapter.ViewHolder.this.ID.getText().toString();
                    Intent intent = new Intent(context, SinglePlaylist.class);
                    // The extra key here is "plid", not the "pid" used for single tracks.
                    intent.putExtra("plid", ID);
                    final ActivityOptions activityOptions =
                            ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold);
                    context.startActivity(intent, activityOptions.toBundle());
                }
            });
        }
    }

}
