package common.core.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page of a list when the user scrolls near its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** How close to the end (in rows) the last visible row must come to load more. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage;
    private int previousTotalItemCount;
    private boolean loading;

    public EndlessScrollListener(final LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        resetState();
    }

    /**
     * Loads the given page (1, 2, ... after a reset); totalItemsCount is the size of the list now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(final RecyclerView view, final int dx, final int dy) {
        final int totalItemCount = this.layoutManager.getItemCount();
        if (totalItemCount < this.previousTotalItemCount) {
            resetState();
        }
        if (this.loading && totalItemCount > this.previousTotalItemCount) {
            this.loading = false;
            this.previousTotalItemCount = totalItemCount;
        }
        if (!this.loading && this.layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            this.currentPage++;
            this.loading = true;
            onLoadMore(this.currentPage, totalItemCount, view);
        }
    }

    /**
     * Starts counting pages again, for a list that is loaded anew.
     */
    public void resetState() {
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * Returns the position of the first visible row.
     */
    public int getCurrentPosition() {
        return this.layoutManager.findFirstVisibleItemPosition();
    }
}
