/*
 * Shows the user's favorite origins and names in a paged RecyclerView, filtered by sex and by a
 * super-favorite flag. Both filters are stored through NameDao and restored at creation.
 * reloadList resets all paging state, bumps loadGeneration and starts loadPageInBackground, whose
 * thread calls fetchPage under the activity's lock. fetchPage lists origins first and fills the
 * rest of a page with names only after the origins run out. appendItems adds the results on the UI
 * thread and refreshes the empty-state panel, and onPause saves the scroll position that the next
 * reloadList restores.
 */
package telnotia.babynames.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.core.ui.EndlessScrollListener;
import shared.core.model.FavoriteSource;
import shared.core.model.Sex;
import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;

import java.util.ArrayList;
import java.util.List;

import telnotia.babynames.R;
import telnotia.babynames.adapters.CardAdapter;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.NameDao;

public class FavoritesActivity extends BaseActivity {

    /**
     * Page size: each scroll-triggered load asks for this many rows, and reloadList multiplies it
     * to load enough pages to reach a restored position.
     */
    private static final int QTY_ITEMS = 30;

    private RecyclerView listView;
    private CardAdapter adapter;

    private MenuItem malesItem;
    private MenuItem femalesItem;
    private MenuItem superFavItem;

    private EndlessScrollListener scrollListener;
    private LinearLayout listLayout;
    private LinearLayout emptyLayout;
    private TextView notFoundText;
    private Button clearFiltersButton;

    /**
     * Set by fetchPage when a query returns fewer rows than asked; once both flags are true,
     * loadPageInBackground starts no more threads. Only reloadList clears them.
     */
    private boolean originsExhausted;
    private boolean namesExhausted;
    /**
     * Running total of origin rows fetched since the last reload, which fetchPage uses to turn the
     * overall offset into an offset within the names query.
     */
    private int originCount;
    /**
     * Rows added or removed since the last reload; fetchPage shifts its offset by added minus
     * removed.
     */
    private int addedCount;
    private int removedCount;
    /**
     * Incremented by reloadList under the activity's lock; a load whose captured value no longer
     * matches is discarded.
     */
    private int loadGeneration;

    /**
     * Tagged item of the view whose context menu is open; set in onCreateContextMenu and cleared
     * after a removal.
     */
    private Object contextItem;
    /**
     * UNISSEX means no sex filter; null means both sex menu items are unchecked, which
     * buildEmptyMessage shows as none.
     */
    private Sex sexFilter;
    private boolean superFavOnly;
    private ProgressDialog loadingDialog;
    /**
     * Backing list shared with the adapter built in bindViews; it is changed in place and the
     * adapter is notified, never replaced.
     */
    private List<Object> items = new ArrayList<Object>();

    /**
     * Resets both filters to their unfiltered values and reloads, then persists them so the next
     * onCreate also starts unfiltered.
     */
    public void btnClearFiltersClicked(View target) {
        sexFilter = Sex.UNISSEX;
        superFavOnly = false;
        updateMenuCheckmarks();
        reloadList();
        getNameDao().setLastFavoriteSex(sexFilter);
        getNameDao().setLastOnlySuperFav(superFavOnly);
    }

    /**
     * Each call moves later page offsets back by one; see fetchPage.
     */
    public void onItemRemoved() {
        removedCount++;
    }

    /**
     * Each call moves later page offsets forward by one; see fetchPage.
     */
    public void onItemAdded() {
        addedCount++;
    }

    public boolean isSuperFavOnly() {
        return superFavOnly;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts only on the remove action, and only when a context menu target was captured.
        if (item.getItemId() == R.id.action_remove && contextItem != null) {
            if (contextItem instanceof OriginItem) {
                OriginItem origin = (OriginItem) contextItem;
                getNameDao().removeFavorite(origin.getId(), FavoriteSource.ORIGIN);
            } else if (contextItem instanceof BabyName) {
                BabyName name = (BabyName) contextItem;
                // A name with no origins is removed as a custom name; any other name is removed as
                // a regular name favorite.
                getNameDao().removeFavorite(name.getId(), (name.getOrigins() == null ? FavoriteSource.CUSTOM_NAME : FavoriteSource.NAME));
            }

            // Looked up with equals in the backing list; a removal also bumps removedCount, which
            // fetchPage subtracts from its next offset.
            int pos = items.indexOf(contextItem);
            if (pos >= 0 && pos < items.size()) {
                items.remove(pos);
                removedCount++;
                adapter.notifyItemRemoved(pos);
                updateEmptyState();
            }
            contextItem = null;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        setTitle(R.string.favorites);
        setActionBarBackground(R.drawable.texture_green);

        // Filters are restored before bindViews and reloadList, because reloadList queries with
        // them.
        NameDao dao = getNameDao();
        sexFilter = dao.getLastFavoriteSex();
        superFavOnly = dao.isLastOnlySuperFav();

        bindViews();
        reloadList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorite_context_menu, menu);

        // The tag of the long-pressed view is kept so onContextItemSelected knows which origin or
        // name to remove.
        contextItem = AppUtils.findItemTag(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorites_menu, menu);

        // Kept so the sex and super-favorite toggles can be read and rechecked later.
        malesItem = menu.findItem(R.id.action_fav_males);
        femalesItem = menu.findItem(R.id.action_fav_females);
        superFavItem = menu.findItem(R.id.action_fav_superfavorites);

        updateMenuCheckmarks();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Guarded because the adapter is created only in bindViews.
        if (adapter != null)
            adapter.unregister();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_fav_males:
                // The tapped item's check state is flipped by hand and the filter is rebuilt from
                // both sex items. Unchecking males while both are checked gives FEMALE; unchecking
                // the only checked item gives null.
                malesItem.setChecked(!malesItem.isChecked());
                updateSexFromMenu();
                break;
            case R.id.action_fav_females:
                femalesItem.setChecked(!femalesItem.isChecked());
                updateSexFromMenu();
                break;
            case R.id.action_fav_superfavorites:
                superFavItem.setChecked(!superFavItem.isChecked());
                toggleSuperFav();
                break;
        }

        // Re-derives every checkmark from the filter fields so the menu matches the state actually
        // applied.
        updateMenuCheckmarks();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stores the scroll position together with the current filters, so reloadList can look it
        // up with the same filter arguments.
        saveFilters();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the UI thread. The empty-state panel is refreshed here only when no loading
        // dialog is up; otherwise the pending load refreshes it when it appends.
        runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.sleepSafely(100);
                if(loadingDialog == null) {
                    updateEmptyState();
                }
            }
        });
    }

    /**
     * Runs on the loader thread while holding the activity's lock. Example: start 30, one page, no
     * edits gives limit 30 and offset 30. If origins had returned 30 and then 10 rows, originCount
     * is 40, so offset 30 is not past it and names start at offset 0 with a limit of 20.
     */
    private List<Object> fetchPage(int start, int pages) {
        int limit = QTY_ITEMS * pages;
        // Shifts the position by the net edits made since the reload.
        int offset = start + addedCount - removedCount;
        List<Object> pageItems = new ArrayList<Object>();

        if (!originsExhausted) {
            List<OriginItem> originItems = getNameDao().listOriginSummaries(limit, offset);
            originCount += originItems.size();
            if (originItems.size() < limit) {
                originsExhausted = true;
            }
            pageItems.addAll(originItems);
        }

        // Returns origins alone while more of them may follow, or whatever was gathered if names
        // are already done.
        if (!originsExhausted || namesExhausted) {
            return pageItems;
        }

        // The part of the overall offset beyond all origin rows, floored at zero.
        int nameOffset = offset > originCount ? offset - originCount : 0;
        int nameLimit = limit - pageItems.size();
        List<BabyName> nameItems = getNameDao()
                .listFavoriteNamesPage(sexFilter, superFavOnly, nameLimit, nameOffset);
        if (nameItems.size() < nameLimit) {
            namesExhausted = true;
        }
        pageItems.addAll(nameItems);
        return pageItems;
    }

    /**
     * start is the overall row offset, pages is the number of QTY_ITEMS pages to fetch, and
     * scrollTo is a position to jump to afterwards, or -1 for none.
     */
    private void loadPageInBackground(final int start, final int pages, final int scrollTo) {
        if (originsExhausted && namesExhausted) {
            return;
        }

        // Captures the generation at request time so work queued before a reload is recognised as
        // stale.
        final int generation = loadGeneration;
        Thread task = new Thread(new Runnable() {
            public void run() {
                // The lock serialises page fetches with one another and with reloadList's
                // generation bump, so two loads never change the paging fields at once.
                synchronized (FavoritesActivity.this) {
                    // a load asked for before the list was reloaded is dropped
                    if (generation != loadGeneration) {
                        return;
                    }
                    final List<Object> results = fetchPage(start, pages);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread, because a reload may have run
                            // between the fetch and this post.
                            if (generation != loadGeneration) {
                                return;
                            }
                            try {
                                appendItems(results);
                                // Scrolls only to a position the adapter actually holds after the
                                // append.
                                if (scrollTo >= 0 && scrollTo < adapter.getItemCount()) {
                                    listView.scrollToPosition(scrollTo);
                                }
                            } finally {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                            }
                        }
                    });
                }
            }
        });
        task.start();
    }

    /**
     * Reloads before persisting, the same order toggleSuperFav uses.
     */
    private void setSexFilter(Sex s) {
        sexFilter = s;
        reloadList();
        getNameDao().setLastFavoriteSex(sexFilter);
    }

    /**
     * Skips any item the adapter already lists, so overlapping pages do not create duplicate rows.
     * New rows always go at the end, so the inserted range starts at the old size and spans the
     * number actually added.
     */
    private void appendItems(List<Object> newItems) {
        int startPos = items.size();
        int added = 0;
        for (Object o : newItems) {
            if (adapter.indexOfItem(o) == -1) {
                items.add(o);
                added++;
            }
        }
        adapter.notifyItemRangeInserted(startPos, added);
        updateEmptyState();
    }

    /**
     * Lists the active filters: a Sex line only when the filter is not UNISSEX, and the
     * super-favorite note when that flag is set.
     */
    private String buildEmptyMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.msg_fav_not_found));
        builder.append(":\n\n");
        if (sexFilter != Sex.UNISSEX) {
            builder.append(getString(R.string.sex));
            builder.append(": ");
            builder.append(getString(sexFilter == null ? R.string.none : sexFilter.getLabelRes()));
            builder.append("\n");
        }

        if (superFavOnly) {
            builder.append(getString(R.string.only_superfavs));
        }
        return builder.toString();
    }

    private void bindViews() {
        listLayout = (LinearLayout) findViewById(R.id.favorites_list_layout);
        emptyLayout = (LinearLayout) findViewById(R.id.favorites_empty_list_layout);
        notFoundText = (TextView) findViewById(R.id.txt_favorites_not_found);
        clearFiltersButton = (Button) findViewById(R.id.btn_clear_filters);
        listView = (RecyclerView) findViewById(R.id.favorites_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        adapter = new CardAdapter(this, items, CardAdapter.ViewMode.FAVORITES);
        listView.setAdapter(adapter);
        // Each load-more asks for one page, starting at the count of items already listed, with no
        // scroll.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPageInBackground(totalItemsCount, 1, -1);
            }
        };
        listView.addOnScrollListener(scrollListener);
    }

    private void reloadList() {
        // Looks up the position saved by saveFilters for the same filter arguments; a negative
        // result means none and starts at the top.
        int pos = getNameDao().findPosition(sexFilter, null, null, null, true, superFavOnly);
        if (pos < 0) {
            pos = 0;
        }

        // A position of 90 or more shows a blocking, non-cancelable dialog while the pages load.
        // Any dialog left from an earlier reload is dismissed first.
        if (pos >= 90 && loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (pos >= 90) {
            loadingDialog = ProgressDialog.show(FavoritesActivity.this,
                    getString(R.string.msg_wait), getString(R.string.msg_scrolling));
            loadingDialog.setCancelable(false);
        }

        // Taking the lock waits for any running fetch, and the bump makes its pending results be
        // dropped.
        synchronized (this) {
            loadGeneration++;
        }
        originsExhausted = false;
        namesExhausted = false;
        originCount = 0;
        addedCount = 0;
        removedCount = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();

        // Loads enough pages to include pos. Example: pos 95 gives 1 + 96 / 30 = 4 pages, 120
        // rows, and then a scroll to 95.
        int pages = pos > 0 ? 1 + ((pos + 1) / QTY_ITEMS) : 1;
        loadPageInBackground(0, pages, pos);
    }

    private void updateMenuCheckmarks() {
        // UNISSEX checks both sex items; null checks neither.
        malesItem.setChecked(sexFilter == Sex.MALE || sexFilter == Sex.UNISSEX);
        femalesItem.setChecked(sexFilter == Sex.FEMALE || sexFilter == Sex.UNISSEX);
        superFavItem.setChecked(superFavOnly);
    }

    private void updateEmptyState() {
        if (items.isEmpty()) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // With no filter active, an empty list means there are no favorites at all, so the
            // clear-filters button is hidden.
            if (sexFilter == Sex.UNISSEX && !superFavOnly) {
                // no favorite, showing simple message to user
                notFoundText.setText(R.string.msg_no_favorite);
                clearFiltersButton.setVisibility(View.GONE);
            } else {
                // no favorite matches the filters, show them to the user
                notFoundText.setText(buildEmptyMessage());
                clearFiltersButton.setVisibility(View.VISIBLE);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        }
    }

    private void toggleSuperFav() {
        // Reads the item state that onOptionsItemSelected already flipped.
        superFavOnly = superFavItem.isChecked();
        reloadList();
        getNameDao().setLastOnlySuperFav(superFavOnly);
    }

    private void updateSexFromMenu() {
        // Stays null when neither sex item is checked.
        Sex sex = null;
        if (malesItem.isChecked() && femalesItem.isChecked())
            sex = Sex.UNISSEX;
        else if (malesItem.isChecked())
            sex = Sex.MALE;
        else if (femalesItem.isChecked())
            sex = Sex.FEMALE;

        setSexFilter(sex);
    }

    private void saveFilters() {
        int pos = scrollListener.getCurrentPosition();
        getNameDao().savePosition(pos, sexFilter, null, null, null, true, superFavOnly);
    }

}
