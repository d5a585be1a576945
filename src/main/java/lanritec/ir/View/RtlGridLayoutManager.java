/*
 * Overrides GridLayoutManager's right-to-left check with a constant true; the constructor's
 * arguments pass straight to the parent.
 */
package lanritec.ir.View;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A GridLayoutManager that always lays out its columns from right to left, whatever the layout
 * direction of the RecyclerView.
 */
public class RtlGridLayoutManager extends GridLayoutManager {

    public RtlGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}
