/*
 * Binds a list of MovieData into item_other_movie rows and opens SingleMovie for the tapped row.
 * Each row shows a network image, title, price, optional description, like, comment, IMDb and view
 * counts. The ViewHolder constructor fills the adapter's imageLoader from AppSingleton.
 * RecyclerView always creates a holder before binding it, so onBindViewHolder finds the loader
 * already set. The post id travels from the bound data to the click listener through the PostID
 * TextView.
 */
package lanritec.ir.Adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataModel.MovieData;
import lanritec.ir.R;
import lanritec.ir.SingleMovie;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.ViewHolder> {

    public Context context;
    public List<MovieData> plist;
    /**
     * Null until the first ViewHolder is built; every holder construction reassigns it from
     * AppSingleton.
     */
    public ImageLoader imageLoader;

    public MovieAdapter(Context context, List<MovieData> plist)
    {
        this.context = context;
        this.plist = plist;
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Every row uses the same layout, so viewType is ignored.
        itemView = inflater.inflate(R.layout.item_other_movie, null);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        MovieData data = plist.get(position);

        // NetworkImageView fetches the image URL through the shared Volley ImageLoader.
        holder.Image.setImageUrl(data.getImage(), imageLoader);
        holder.PostID.setText(data.getPostID());
        holder.Title.setText(data.getName());

        // A price of "رایگان" takes the layout's text color, the one Title keeps. Any other price
        // is shown in green.
        if(data.getPrice().equals("رایگان")){
            holder.Price.setText(data.getPrice());
            holder.Price.setTextColor(holder.Title.getTextColors());
        }
        else{
            holder.Price.setText(data.getPrice());
            int selectedColor = Color.parseColor("#00bc3a");
            holder.Price.setTextColor(selectedColor);

        }
        // An empty description hides its whole layout. Both branches set visibility because a
        // recycled holder may still show a previous row's description. getDesc() must not be null
        // here.
        if(data.getDesc().isEmpty()){ holder.DescLayout.setVisibility(View.GONE);}else{holder.DescLayout.setVisibility(View.VISIBLE); holder.Desc.setText(data.getDesc());}

        holder.Like.setText(data.getLike());
        holder.Comment.setText(data.getCM());
        holder.IMDB.setText(data.getIMDB());
        String pv=data.getPostView();
        // The view count is followed by a fixed label.
        holder.View.setText(pv+" بازدید ");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView Image;
        public TextView PostID,Title,Price,View,Like,Comment,IMDB,Desc;
        public RelativeLayout DescLayout;

        public ViewHolder(@NonNull android.view.View itemView) {
            super(itemView);

            // Runs once per created holder and writes the adapter-wide field, so all rows share
            // one loader.
            imageLoader = AppSingleton.getInstance().getImageLoader();

            Image = (NetworkImageView) itemView.findViewById(R.id.Image);
            PostID = (TextView) itemView.findViewById(R.id.PostID);
            Title = (TextView) itemView.findViewById(R.id.Title);
            Price = (TextView) itemView.findViewById(R.id.Price);
            View = (TextView) itemView.findViewById(R.id.View);
            Like = (TextView) itemView.findViewById(R.id.Like);
            Comment = (TextView) itemView.findViewById(R.id.Comment);
            IMDB = (TextView) itemView.findViewById(R.id.imdb_rate);
            Desc = (TextView) itemView.findViewById(R.id.movie_description);
            DescLayout = (RelativeLayout) itemView.findViewById(R.id.layout_description);

            // Tapping anywhere on the row opens SingleMovie with the row's post id under "pid",
            // using the fade_in/fade_hold transition.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String pid = PostID.getText().toString();
                    Intent intent = new Intent(context, SingleMovie.class);
                    intent.putExtra("pid",pid);
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold);
                    context.startActivity(intent, options.toBundle());

                }
            });
        }
    }
}
