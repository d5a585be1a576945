/*
 * Fills a RecyclerView list of artists and keeps each row's follow button in step with a local
 * DataBase. onCreateViewHolder inflates a row, and the ViewHolder constructor wires two click
 * handlers. onBindViewHolder copies one ArtistData into the row's views and styles the button from
 * db.CheckFollow. A tap on the row opens SingleArtist for the ID shown in that row. A tap on the
 * button by a logged-in user toggles the stored state through db.AddRemoveFollows, restyles the
 * button in place and reports the change with Home.SendRequestArtistFollow. The shared imageLoader
 * is set each time a holder is built, which happens before any bind reads it.
 */
package lanritec.ir.Adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataModel.ArtistData;
import lanritec.ir.Home;
import lanritec.ir.R;
import lanritec.ir.SingleArtist;
import lanritec.ir.Splash;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    /**
     * The caller's own list object, not a copy; getItemCount and onBindViewHolder read it
     * directly, so changes to it appear once the caller notifies the adapter.
     */
    public List<ArtistData> plist;
    public Context context;
    /**
     * Assigned from AppSingleton in the ViewHolder constructor; RecyclerView only binds holders it
     * has already created, so the loader is set before setImageUrl uses it.
     */
    public ImageLoader imageLoader;
    /**
     * One DataBase per adapter, opened from the given context and shared by binding and by the
     * follow button's click handler.
     */
    private DataBase db;

    public ArtistAdapter( Context context, List<ArtistData> list){
        this.context = context;
        this.plist = list;

        db = new DataBase(context);
    }

    @Override
    public ArtistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_artist_list,null);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(ArtistAdapter.ViewHolder view, int position) {
        // Besides showing data, the ID and hash TextViews act as storage: the click handlers read
        // the artist ID and hash back from them at tap time.
        final ArtistData pl = plist.get(position);
        view.Image.setImageUrl(pl.getImage(),imageLoader);
        view.ArtistID.setText(pl.getID());
        view.ArtistName.setText(pl.getName());
        view.Expertise.setText(pl.getExpertise());
        view.Follower.setText(pl.getFollower());
        view.ArtHashID.setText(pl.getArtHash());

        // The UnFollowerButton and FollowerButton theme attributes hold text colors as strings,
        // with references resolved to the final value. A value such as #FFFFFF parses. If the
        // attribute is missing, the string becomes the text null, which parseColor rejects with
        // IllegalArgumentException.
        TypedValue UnFollow = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.UnFollowerButton, UnFollow, true);
        CharSequence UnFollowTxt = UnFollow.string;

        TypedValue Follow = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.FollowerButton, Follow, true);
        CharSequence FollowTxt = Follow.string;

        // Reused for whichever of the two style attributes the branch below resolves.
        TypedValue buttonInLayout = new TypedValue();
        // When CheckFollow returns true, the row gets follow_style and the follow label; otherwise
        // it gets unfollow_style and the unfollow label. The SDK check splits into branches that
        // run the same steps, so a change must go into both.
        if(db.CheckFollow(pl.getID())){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                context.getTheme().resolveAttribute(R.attr.follow_style, buttonInLayout, true);
                // A style attribute that points to a resource, such as a drawable, gives a nonzero
                // resourceId. A plain color literal gives resourceId 0, with the color packed in
                // data.
                if(buttonInLayout.resourceId != 0){
                    view.Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                }else {
                    view.Follow_icn.setBackgroundColor(buttonInLayout.data);
                }
                view.Follow_icn.setText(R.string.follow);
                view.Follow_icn.setTextColor(Color.parseColor(""+FollowTxt));
            }else {
                context.getTheme().resolveAttribute(R.attr.follow_style, buttonInLayout, true);
                if(buttonInLayout.resourceId != 0){
                    view.Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                }else {
                    view.Follow_icn.setBackgroundColor(buttonInLayout.data);
                }
                view.Follow_icn.setText(R.string.follow);
                view.Follow_icn.setTextColor(Color.parseColor(""+FollowTxt));
            }
        }else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                context.getTheme().resolveAttribute(R.attr.unfollow_style, buttonInLayout, true);
                if(buttonInLayout.resourceId != 0){
                    view.Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                }else {
                    view.Follow_icn.setBackgroundColor(buttonInLayout.data);
                }
                view.Follow_icn.setText(R.string.unfollow);
                view.Follow_icn.setTextColor(Color.parseColor(""+UnFollowTxt));
            }else {
                context.getTheme().resolveAttribute(R.attr.unfollow_style, buttonInLayout, true);
                if(buttonInLayout.resourceId != 0){
                    view.Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                }else {
                    view.Follow_icn.setBackgroundColor(buttonInLayout.data);
                }
                view.Follow_icn.setText(R.string.unfollow);
                view.Follow_icn.setTextColor(Color.parseColor(""+UnFollowTxt));
            }
        }
        db.close();

    }
    @Override
    public int getItemCount() {
        return plist.size();
    }
    /**
     * Holds one row's views. As an inner class it reaches the adapter's context, db and
     * imageLoader. Its listeners are set once, at creation, so they read the row's current text
     * rather than a position captured at that time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView Image;
        public TextView ArtistID;
        public TextView ArtistName;
        public TextView Expertise;
        public TextView Follower;
        public TextView Follow_icn;
        public TextView ArtHashID;
        public ViewHolder(View v) {
            super(v);
            // Every new holder reassigns the adapter-wide loader from the singleton, which is how
            // the field gets its value before the first bind.
            imageLoader = AppSingleton.getInstance().getImageLoader();
            Image = v.findViewById(R.id.Image);
            ArtistID = v.findViewById(R.id.ArtistID);
            ArtistName = v.findViewById(R.id.Artist);
            Expertise = v.findViewById(R.id.Expertise);
            Follow_icn = v.findViewById(R.id.Follow_icn);
            Follower = v.findViewById(R.id.Follower);
            ArtHashID = v.findViewById(R.id.ArtHashID);
            // Each item layout must contain a view with id itemlayout, or root is null and
            // setOnClickListener throws.
            RelativeLayout root = v.findViewById(R.id.itemlayout);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ID is read at click time, so a recycled holder opens the artist it
                    // currently shows, not the one it was created for.
                    String aid = ArtistID.getText().toString();

                    Intent i = new Intent(context, SingleArtist.class);
                    i.putExtra("aid",aid);
                    // fade_in animates the opening SingleArtist screen while fade_hold animates
                    // the screen being left.
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(context,
                            R.anim.fade_in, R.anim.fade_hold);
                    context.startActivity(i, options.toBundle());
                }
            });
            Follow_icn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty LoginHash means no user is logged in. The handler shows a
                    // right-to-left Snackbar and returns before any database change or request.
                    if (Splash.LoginHash.isEmpty()) {

                        Snackbar snackbar = Snackbar.make(Follow_icn, "فقط کاربران امکان دنبال کردن دارند!", Snackbar.LENGTH_LONG)
                                .setAction("اوکی", new View.OnClickListener() {
                                    // The empty listener exists only to give the bar its action
                                    // button; Snackbar dismisses itself when that action is
                                    // tapped.
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                        ViewCompat.setLayoutDirection(snackbar.getView(), ViewCompat.LAYOUT_DIRECTION_RTL);
                        // The Snackbar's own text and action views are looked up by id so both can
                        // use the bundled font.
                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        TextView ac = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                        // The font asset is loaded again on every such tap.
                        Typeface face = Typeface.createFromAsset(context.getAssets(), "behdad.ttf");
                        tv.setTypeface(face);
                        ac.setTypeface(face);
                        snackbar.show();
                        return;
                    }
                    // If AddRemoveFollows throws, nothing changed, so the button stays and no
                    // request is sent.
                    String FollowStatOut = "";
                    try {
                        FollowStatOut = db.AddRemoveFollows(""+ArtistID.getText().toString());
                    }catch (Exception e){ return; }
                    // Repeats the theme color lookup from onBindViewHolder so the button can be
                    // restyled in place without waiting for a rebind.
                    TypedValue UnFollow = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.UnFollowerButton, UnFollow, true);
                    CharSequence UnFollowTxt = UnFollow.string;

                    TypedValue Follow = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.FollowerButton, Follow, true);
                    CharSequence FollowTxt = Follow.string;

                    TypedValue buttonInLayout = new TypedValue();
                    // AddRemoveFollows returns the new state. Exactly "follow" applies the follow
                    // style and sends a follow request; any other returned string applies the
                    // unfollow style and sends an unfollow request.
                    if(FollowStatOut.equals("follow")){
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            context.getTheme().resolveAttribute(R.attr.follow_style, buttonInLayout, true);
                            if(buttonInLayout.resourceId != 0){
                                Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                            }else {
                                Follow_icn.setBackgroundColor(buttonInLayout.data);
                            }
                            Follow_icn.setText(R.string.follow);
                            Follow_icn.setTextColor(Color.parseColor(""+FollowTxt));
                        }else {
                            context.getTheme().resolveAttribute(R.attr.follow_style, buttonInLayout, true);
                            if(buttonInLayout.resourceId != 0){
                                Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                            }else {
                                Follow_icn.setBackgroundColor(buttonInLayout.data);
                            }
                            Follow_icn.setText(R.string.follow);
                            Follow_icn.setTextColor(Color.parseColor(""+FollowTxt));
                        }
                        // The server is told after the local change, using the artist ID and hash
                        // held in this row's TextViews.
                        Home.SendRequestArtistFollow("follow",ArtistID.getText().toString(),ArtHashID.getText().toString());
                    }else {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            context.getTheme().resolveAttribute(R.attr.unfollow_style, buttonInLayout, true);
                            if(buttonInLayout.resourceId != 0){
                                Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                            }else {
                                Follow_icn.setBackgroundColor(buttonInLayout.data);
                            }
                            Follow_icn.setText(R.string.unfollow);
                            Follow_icn.setTextColor(Color.parseColor(""+UnFollowTxt));
                        }else {
                            context.getTheme().resolveAttribute(R.attr.unfollow_style, buttonInLayout, true);
                            if(buttonInLayout.resourceId != 0){
                                Follow_icn.setBackgroundResource(buttonInLayout.resourceId);
                            }else {
                                Follow_icn.setBackgroundColor(buttonInLayout.data);
                            }
                            Follow_icn.setText(R.string.unfollow);
                            Follow_icn.setTextColor(Color.parseColor(""+UnFollowTxt));
                        }
                        Home.SendRequestArtistFollow("unfollow",ArtistID.getText().toString(),ArtHashID.getText().toString());
                    }

                }
            });
            db.close();
        }

    }

}
