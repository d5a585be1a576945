/*
 * Lists MusicData rows with image, post id, artist, track, view count, like count, type and a
 * bookmark toggle. It keeps one DataBase helper, created in the constructor, for bookmark lookups.
 * On each bind the helper checks whether the post is bookmarked under the "music" kind and picks
 * the filled or empty icon. Tapping the icon re-reads that state through SetBookMarkBool, calls
 * AddRemoveBookMark, then swaps the icon and shows a toast. The IsBookMark flag is one field
 * shared by all rows. Tapping anywhere else on the row opens SingleMusic with the row's post id.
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
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataModel.MusicData;
import lanritec.ir.R;
import lanritec.ir.SingleMusic;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ViewHolder> {

    public ImageLoader imageLoader;
    public Context context;
    public List<MusicData> plist;
    /**
     * One helper serves every bind and click. It is closed after each lookup and used again on the
     * next call.
     */
    private DataBase db;
    /**
     * A single flag for the whole adapter, not for each row. Bind writes it for the row just
     * bound, and the bookmark click re-reads it for the tapped row before acting.
     */
    private boolean IsBookMark;

    public MusicListAdapter(Context context, List<MusicData> plist) {
        this.context = context;
        this.plist = plist;
        db = new DataBase(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

        View v = LayoutInflater.from(context).inflate(R.layout.item_list_music, null);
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
        holder.View.setText(pos.getPostView()+" بازدید ");
        // Like and Type are set as text straight from the data object, with no suffix.
        holder.Like.setText(pos.getLike());
        holder.Type.setText(pos.getType());

        //---------------- Book Mark Action -----------------
        if(db.CheckBookMark(pos.getPostID(), "music")) {
            IsBookMark = true;
            holder.ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
        }
        else {
            IsBookMark = false;
            holder.ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
        }
        db.close();
        //---------------- End Book Mark Action -------------
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    /**
     * Sets IsBookMark from a fresh database check for this id under the "music" kind, then closes
     * the helper; the click handler calls it so the flag describes the tapped row and not the last
     * bound one.
     */
    public void SetBookMarkBool(String ID){
        if(db.CheckBookMark(ID, "music")) {IsBookMark = true;}
        else {IsBookMark = false;}
        db.close();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView PostID;
        public NetworkImageView Image;
        public TextView Artist;
        public TextView Track;
        public TextView View;
        public TextView Like;
        public TextView Type;
        private ImageView ic_bookmark;

        public ViewHolder(View item_view) {
            super(item_view);

            imageLoader = AppSingleton.getInstance().getImageLoader();
            PostID = (TextView) item_view.findViewById(R.id.PostID);
            Image = (NetworkImageView) item_view.findViewById(R.id.Image);
            Artist = (TextView) item_view.findViewById(R.id.Artist);
            Track = (TextView) item_view.findViewById(R.id.Track);
            Like = item_view.findViewById(R.id.Like);
            // The field named View is bound to R.id.PostView here, and onBindViewHolder writes the
            // view count into it.
            View = item_view.findViewById(R.id.PostView);
            Type = (TextView) item_view.findViewById(R.id.Type);

            //---------------- Post Click Action -----------------------
            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String pid = PostID.getText().toString();
                    Intent intent = new Intent(context, SingleMusic.class);
                    intent.putExtra("pid", pid);
                    final ActivityOptions activityOptions =
                            ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold);
                    context.startActivity(intent, activityOptions.toBundle());
                }
            });
            //---------------- End Post Click Action --------------------

            //---------------- Book Mark Action -------------------------
            ic_bookmark = (ImageView) item_view.findViewById(R.id.ic_bookmark);
            ic_bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh the shared flag for this row before branching. Example: post "17"
                    // already bookmarked gives true, so the icon turns empty, AddRemoveBookMark is
                    // called and the flag becomes false.
                    SetBookMarkBool(PostID.getText().toString());
                    if(IsBookMark) {
                        ic_bookmark.setImageResource(R.drawable.ic_bookmark_no);
                        // Both branches make the same AddRemoveBookMark call; only the icon, the
                        // toast and the new flag value show which way it went.
                        db.AddRemoveBookMark(PostID.getText().toString(),"music");
                        Toast.makeText(context,"از لیست علاقه مندی ها حذف شد", Toast.LENGTH_SHORT).show();
                        IsBookMark = false;
                    }
                    else {
                        ic_bookmark.setImageResource(R.drawable.ic_bookmark_yes);
                        db.AddRemoveBookMark(PostID.getText().toString(),"music");
                        Toast.makeText(context,"به لیست علاقه مندی ها اضافه شد", Toast.LENGTH_SHORT).show();
                        IsBookMark = true;
                    }
                }
            });
            //---------------- End Book Mark Action ----------------------
        }
    }

}
