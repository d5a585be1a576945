/*
 * Watches a RecyclerView's scrolling and asks for the next page through onLoadMore once the last
 * visible row comes within a threshold of the item count. A loading flag blocks further requests
 * until the item count grows, and a shrinking count sends paging back to the start.
 */
package lanritec.ir.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within visibleThreshold items of its end. The
 * first page is loaded by the caller, so the page counter starts at 0 and the first call passes
 * page 1; callers request page + 1 from the server.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // The minimum number of items below the last visible one before more are loaded
    private int visibleThreshold = 5;
    // The last page handed to onLoadMore
    private int currentPage = 0;
    // The item count after the last load
    private int previousTotalItemCount = 0;
    // True while waiting for the last requested page to add items
    private boolean loading = true;

    /**
     * Held as the base type; onScrolled casts it to LinearLayoutManager, which GridLayoutManager
     * extends, so both constructors work.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // A grid shows several items per row, so the threshold counts rows
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        // The list got shorter, so it was cleared: start again from the first page
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An empty list waits for its first page as a fresh listener does, so the next growth
            // ends a load instead of starting one.
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The requested page has added items, so loading is over
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Near the end and not loading: ask for the next page. Until it adds items no other page
        // is asked for.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // Example: with 20 items, the last visible at position 16 and a threshold of 5, 21 >
            // 20 so the next page is asked for; with the last visible at 14, 19 is not above 20
            // and nothing happens.
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
