/*
 * Feeds a ViewPager from a list of SliderData. Each page is inflated from the slider layout and
 * filled with artist, track, a link and an action string, and Glide loads its image. The inflated
 * View is itself the page's key object: instantiateItem adds and returns it, isViewFromObject
 * compares against it, and destroyItem removes it. Tapping a page reads its link and action back
 * from its text views and passes them with the context to Splash.GoToActions.
 */
package lanritec.ir.Adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import lanritec.ir.DataModel.SliderData;
import lanritec.ir.R;
import lanritec.ir.Splash;

public class SliderAdapter extends PagerAdapter {

    private List<SliderData> urls;
    private Context context;
    private LayoutInflater inflater;

    public SliderAdapter(Context context, List<SliderData> urls) {
        this.context = context;
        this.urls = urls;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SliderData pos = urls.get(position);
        // Inflated without attaching so the page can be added to the container explicitly below.
        View view = inflater.inflate(R.layout.slider, container, false);
        RelativeLayout BaseLayout = (RelativeLayout) view.findViewById(R.id.BaseLayout);
        ImageView Image = (ImageView) view.findViewById(R.id.Image);
        TextView Artist = (TextView) view.findViewById(R.id.Artist);
        TextView Track = (TextView) view.findViewById(R.id.Track);
        TextView Link_ID = view.findViewById(R.id.Link_ID);
        TextView BgAction = view.findViewById(R.id.BgAction);

        Artist.setText(pos.getArtist());
        Track.setText(pos.getTrack());
        Link_ID.setText(pos.getLinkURL());
        BgAction.setText(pos.getBgAction());

        Glide.with(context).load(pos.getImageURL()).into(Image);

        // Index 0 inserts the page at the front of the container's children; the pager places
        // pages by position, not by child order.
        container.addView(view, 0);

        BaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookups start from the clicked BaseLayout, so they search only its subtree
                // for the link and action views set above.
                TextView Link_ID = v.findViewById(R.id.Link_ID);
                TextView BgAction = v.findViewById(R.id.BgAction);

                String strLink = Link_ID.getText().toString();

                Splash.GoToActions(BgAction.getText().toString(),strLink,context);
            }
        });

        // Returning the view itself lets isViewFromObject match pages with a plain equals check.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null together with the empty restoreState means the adapter keeps no state of
        // its own across pager save and restore.
        return null;
    }

};
