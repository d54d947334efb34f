/*
 * Shows origins as a vertically scrolling list of cards, loaded in pages of 20 and sorted by name.
 * A reload clears the list and fetches page 0, and the scroll listener asks for later pages. Each
 * page is queried on a new background thread and then appended on the UI thread. A page shorter
 * than 20 sets endReached, after which further load requests return at once.
 */
package telnotia.babynames.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.core.ui.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import telnotia.babynames.R;
import telnotia.babynames.adapters.CardAdapter;
import telnotia.babynames.persistence.SortField;

public class OriginsActivity extends BaseActivity {
    private CardAdapter adapter;
    private RecyclerView originsList;
    private List<Object> origins = new ArrayList<Object>();
    private EndlessScrollListener scrollListener;
    private boolean endReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origins);

        // The PRE_TITLE extra is optional and becomes a breadcrumb prefix: "Boys" gives "Boys > "
        // followed by the origins string.
        CharSequence preTitle = (CharSequence) getIntent().getSerializableExtra("PRE_TITLE");
        preTitle = preTitle != null ? preTitle + " > " : "";

        setActionBarBackground(R.drawable.texture_green);
        setTitle(preTitle + getString(R.string.origins));

        initViews();
        reloadOrigins();
    }

    private void initViews() {
        originsList = (RecyclerView) findViewById(R.id.origins_list);

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        originsList.setLayoutManager(manager);
        // The adapter is given this same list, so appending to origins and then notifying the
        // adapter is enough to show new rows.
        adapter = new CardAdapter(this, origins, CardAdapter.ViewMode.ORIGINS);
        originsList.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                loadOrigins(page);
            }
        };
        originsList.addOnScrollListener(scrollListener);
    }

    private void reloadOrigins() {
        endReached = false;
        // Clearing and notifying before the first load keeps old rows off screen and makes inserts
        // start at index 0.
        origins.clear();
        adapter.notifyDataSetChanged();
        loadOrigins(0);
    }

    private void loadOrigins(int page) {
        if (endReached) {
            return;
        }

        // Page size 20 must match the query limit and the end check below: page 2 reads rows 40 to
        // 59.
        final int offset = page * 20;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Locking on the activity lets only one page query run at a time when scroll
                // events overlap.
                synchronized (OriginsActivity.this) {
                    final List list = getNameDao().listOriginsSorted(SortField.NAME, 20L, offset);
                    // A short page, including an empty one, means there are no more rows: 7
                    // results stop all further loads.
                    if (list.size() < 20) {
                        endReached = true;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // oldSize is read before addAll to give the insert start: 20 existing
                            // rows plus 20 new ones notifies positions 20 to 39.
                            int oldSize = origins.size();
                            origins.addAll(list);
                            adapter.notifyItemRangeInserted(oldSize, list.size());
                        }
                    });
                }
            }
        };

        new Thread(r).start();
    }
}
