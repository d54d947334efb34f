/*
 * Shows a paged, scrollable list of baby names filtered by sex, origin, read status and typed
 * text, in a chosen sort order. onCreate reads intent extras and the last saved choices from the
 * name DAO, builds the views, then calls reloadNames, which clears the list and calls loadNames.
 * loadNames queries the DAO on a background thread in pages of 30 and appends the rows on the UI
 * thread. Each reload bumps a generation counter so that older loads throw away their results.
 * Menu actions change one filter field, save it and the scroll position through the DAO, and
 * reload.
 */
package telnotia.babynames.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.core.ui.EndlessScrollListener;
import common.core.ui.NameViewer;
import shared.core.model.CustomName;
import shared.core.model.FavoriteLevel;
import shared.core.model.ReadKind;
import shared.core.model.Sex;
import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;

import java.util.ArrayList;
import java.util.List;

import telnotia.babynames.R;
import telnotia.babynames.adapters.CardAdapter;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.SortOrder;

public class NamesActivity extends BaseActivity {
    /**
     * Null means no sex filter; UNISSEX checks both sex menu items.
     */
    private Sex sex;
    /**
     * Null means read and unread names are both listed.
     */
    private ReadKind readStatus;
    private SortOrder sortOrder;
    private OriginItem origin;
    /**
     * Trimmed text from the filter box, kept as null rather than empty; while it is non-null,
     * scroll positions are neither restored nor saved.
     */
    private String filterText;
    /**
     * Set false in onCreate and read only by updateMenuChecks to show or hide the filter action.
     */
    private boolean hideFilterMenu;

    /**
     * The menu item fields stay null until onCreateOptionsMenu assigns them, and updateMenuChecks
     * dereferences every one of them.
     */
    private MenuItem maleMenuItem;
    private MenuItem femaleMenuItem;
    private MenuItem readMenuItem;
    private MenuItem unreadMenuItem;
    private MenuItem orderByNameMenuItem;
    private MenuItem orderByNameRevMenuItem;
    private MenuItem morePopularMenuItem;
    private MenuItem lessPopularMenuItem;
    private MenuItem shorterMenuItem;
    private MenuItem longerMenuItem;
    private MenuItem filterMenuItem;
    /**
     * Shown only while a saved position of 90 or more is being restored; the next load result or
     * load failure dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Crumb prefix from the intent, stored with a trailing " > " so updateTitle can prepend it
     * directly.
     */
    private String preTitle;

    private RecyclerView nameList;
    private CardAdapter adapter;
    private EndlessScrollListener scrollListener;
    /**
     * Set when a query returns fewer than 30 rows; loadNames then does nothing until reloadNames
     * clears it.
     */
    private boolean endReached;
    /**
     * Incremented under the activity's monitor on every reload; each load captures it and drops
     * its rows if it has changed.
     */
    private int loadGeneration;

    private EditText filterEdit;
    private View filterLayout;
    private View nameListLayout;
    private View emptyListLayout;
    private TextView notFoundText;
    private Button customNameButton;

    /**
     * Backing list shared with the adapter; it is cleared and appended only on the UI thread, so
     * adapter notifications match its contents.
     */
    private List<Object> names = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_names);

        Intent intent = getIntent();
        origin = (OriginItem) intent.getSerializableExtra("ORIGIN");
        sex = (Sex) intent.getSerializableExtra("SEX");
        preTitle = (String) intent.getSerializableExtra("PRE_TITLE");
        if (preTitle != null) {
            preTitle = preTitle + " > ";
        }

        // Origin lists get the green texture; otherwise pink for FEMALE and blue for any other
        // sex, null included.
        if (origin != null) {
            setActionBarBackground(R.drawable.texture_green);
        } else {
            setActionBarBackground(sex == Sex.FEMALE ? R.drawable.texture_pink : R.drawable.texture_blue);
        }

        sortOrder = getNameDao().getLastOrder();

        filterText = null;
        hideFilterMenu = false;

        // For origin lists the intent's SEX is replaced by the last sex the user picked from the
        // menu.
        if (origin != null) {
            sex = getNameDao().getLastSex();
        }

        readStatus = getNameDao().getLastReadKind();
        // initViews must run before reloadNames, which uses the adapter and the scroll listener it
        // creates.
        initViews();
        reloadNames();
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if onCreate did not reach initViews.
        if (adapter != null) {
            adapter.unregister();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.names_menu, menu);

        maleMenuItem = menu.findItem(R.id.action_males);
        femaleMenuItem = menu.findItem(R.id.action_females);
        readMenuItem = menu.findItem(R.id.action_read);
        unreadMenuItem = menu.findItem(R.id.action_unread);
        orderByNameMenuItem = menu.findItem(R.id.action_order_by_name);
        orderByNameRevMenuItem = menu.findItem(R.id.action_order_by_name_reverse);
        morePopularMenuItem = menu.findItem(R.id.action_more_popular);
        lessPopularMenuItem = menu.findItem(R.id.action_less_popular);
        shorterMenuItem = menu.findItem(R.id.action_shorter);
        longerMenuItem = menu.findItem(R.id.action_longer);
        filterMenuItem = menu.findItem(R.id.action_filter);

        // The sex toggles are shown only for origin lists; other lists keep the sex passed in the
        // intent.
        maleMenuItem.setVisible(origin != null);
        femaleMenuItem.setVisible(origin != null);

        updateMenuChecks();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toggle items flip their own check first; the apply methods then derive the filter from
        // both checks together.
        if (id == R.id.action_males) {
            maleMenuItem.setChecked(!maleMenuItem.isChecked());
            applySexFilter();
        } else if (id == R.id.action_females) {
            femaleMenuItem.setChecked(!femaleMenuItem.isChecked());
            applySexFilter();
        } else if (id == R.id.action_read) {
            readMenuItem.setChecked(!readMenuItem.isChecked());
            applyReadFilter();
        } else if (id == R.id.action_unread) {
            unreadMenuItem.setChecked(!unreadMenuItem.isChecked());
            applyReadFilter();
        } else if (id == R.id.action_order_by_name) {
            setSortOrder(SortOrder.NAME);
        } else if (id == R.id.action_order_by_name_reverse) {
            setSortOrder(SortOrder.NAME_REV);
        } else if (id == R.id.action_more_popular) {
            setSortOrder(SortOrder.POPULARITY);
        } else if (id == R.id.action_less_popular) {
            setSortOrder(SortOrder.POPULARITY_REV);
        } else if (id == R.id.action_shorter) {
            setSortOrder(SortOrder.LENGTH);
        } else if (id == R.id.action_longer) {
            setSortOrder(SortOrder.LENGTH_REV);
        } else if (id == R.id.action_filter) {
            setFilterVisible(true);
        }

        // Re-derives every check from the fields, so a check state the filter did not accept is
        // overwritten.
        updateMenuChecks();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stores the current position so the same filter combination reopens where the user left
        // it.
        saveScrollState();
        super.onPause();
    }

    private void initViews() {
        nameList = (RecyclerView) findViewById(R.id.name_list);

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        nameList.setLayoutManager(manager);
        adapter = new CardAdapter(this, names, CardAdapter.ViewMode.NAMES);
        nameList.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                // Requests one more page starting after the rows already held, with no scroll
                // target.
                loadNames(totalItemsCount, 1, -1);
            }
        };
        nameList.addOnScrollListener(scrollListener);

        filterEdit = (EditText) findViewById(R.id.edit_filter_name);

        TextWatcher filterTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box itself rather than s; text that trims to empty is stored as null
                // so it counts as no filter.
                filterText = filterEdit.getText().toString().trim();
                if (filterText.isEmpty()) {
                    filterText = null;
                }
                // Every keystroke starts a fresh load from the top.
                reloadNames();
            }
        };
        filterEdit.addTextChangedListener(filterTextWatcher);

        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action hides the box and keyboard but keeps the typed text and its
                // results.
                setFilterVisible(false);
                return true;
            }
        });

        filterLayout = findViewById(R.id.filter_layout);
        nameListLayout = findViewById(R.id.name_list_layout);
        emptyListLayout = findViewById(R.id.name_empty_list_layout);
        notFoundText = (TextView) findViewById(R.id.txt_msg_name_not_found);
        customNameButton = (Button) findViewById(R.id.btn_favorite_custom_name);
    }

    public void closeFilterClicked(View v) {
        if (v.getId() == R.id.btn_close_filter) {
            setFilterVisible(false);
            // Clearing the box fires the text watcher, and that watcher performs the reload; when
            // no filter was set nothing reloads.
            if (filterText != null) {
                filterText = null;
                filterEdit.setText("");
            }
        }
    }

    public void btnFavoriteCustomClicked(View v) {
        // A sex must be chosen first when the list has no sex or a unisex one.
        if (sex == null || sex == Sex.UNISSEX) {
            showSexDialog();
        } else {
            addFavorite(sex, FavoriteLevel.FAVORITE);
        }
    }

    private void reloadNames() {
        // Restore the saved position only when no name filter is active
        int position;
        // A negative result from findPosition means nothing was saved; with a text filter the DAO
        // is not consulted and the list starts at the top.
        if (filterText != null || (position = getNameDao().findPosition(sex, origin, readStatus, sortOrder, false, false)) < 0) {
            position = 0;
        }

        // Positions of 90 or more need at least four pages loaded at once, so a blocking wait
        // dialog is shown.
        if (position >= 90) {
            if (progressDialog != null) {
                // An earlier dialog is dismissed so only one stays on screen.
                try { progressDialog.dismiss(); } catch (Throwable t) {}
            }
            progressDialog = ProgressDialog.show(this, getString(R.string.msg_wait), getString(R.string.msg_scrolling));
            progressDialog.setCancelable(false);
        }

        // Shares the monitor the loader thread holds, so this increment waits while a query is
        // running.
        synchronized (this) {
            loadGeneration++;
        }
        // Resets the end flag, rows, adapter and endless-scroll counters so paging restarts from
        // offset 0.
        endReached = false;
        names.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();
        updateTitle();
        // Loads enough pages to contain the saved index, e.g. position 45 gives 1 + 46/30 = 2
        // pages, 60 rows, then scrolls to 45; position 0 loads one page.
        loadNames(0, position > 0 ? 1 + ((position + 1) / 30) : 1, position);
    }

    private boolean loadNames(int lastPosition, final int page, final int scrollTo)  {
        // Returns false without starting a thread once the end was reached.
        if (endReached) {
            return false;
        }

        // Loaded names that no longer match the read filter shift the offset
        final int hiddenCount = countHiddenNames();
        // With an UNREAD filter and 30 rows loaded, of which 4 were since marked read, the
        // database now skips only 26 matching rows, so the offset becomes 26.
        final int start = lastPosition - hiddenCount;
        // Captured on the UI thread so the worker and the posted result can tell whether a reload
        // happened meanwhile.
        final int generation = loadGeneration;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the activity's monitor runs queries one at a time and keeps the
                // generation check and query together.
                synchronized (NamesActivity.this) {
                    // a load asked for before the list was reloaded is dropped
                    if (isFinishing() || generation != loadGeneration) {
                        return;
                    }

                    final List list;
                    try {
                        // Asks for page * 30 rows from offset start under the current filters.
                        list = getNameDao().listNames(sex, origin, readStatus, filterText,
                                sortOrder, page * 30, start);
                        // Only a result shorter than 30 rows marks the end, whatever number of
                        // pages was asked for.
                        if (list.size() < 30) {
                            endReached = true;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because a reload can happen after the
                            // query finished but before this runs.
                            if (generation != loadGeneration) {
                                return;
                            }
                            try {
                                int oldSize = names.size();
                                names.addAll(list);
                                adapter.notifyItemRangeInserted(oldSize, list.size());

                                // The list is still empty after appending only when the whole
                                // query matched nothing, which swaps in the not-found layout.
                                if (names.isEmpty()) {
                                    nameListLayout.setVisibility(View.GONE);
                                    emptyListLayout.setVisibility(View.VISIBLE);
                                    notFoundText.setText(buildNotFoundMessage());

                                    // Saving the typed text as a custom name is offered only when
                                    // there is typed text.
                                    if (filterText != null) {
                                        customNameButton.setVisibility(View.VISIBLE);
                                        customNameButton.setText(getString(R.string.favorite_custom_name,
                                                AppUtils.capitalize(filterText)));
                                    } else {
                                        customNameButton.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    emptyListLayout.setVisibility(View.GONE);
                                    nameListLayout.setVisibility(View.VISIBLE);

                                    // The saved index is applied only if enough rows arrived to
                                    // contain it.
                                    if (scrollTo >= 0 && scrollTo < adapter.getItemCount()) {
                                        nameList.scrollToPosition(scrollTo);
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                // Runs on success and on failure, so a restore dialog never stays
                                // on screen.
                                if (progressDialog != null) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Throwable t) {}

                                    progressDialog = null;
                                }
                            }
                        }
                    });
                }
            }
        });
        t.start();

        return true;
    }

    private void addFavorite(Sex sex, FavoriteLevel level) {
        // Relies on filterText being non-null, which holds whenever the custom-name button is
        // visible.
        CustomName name = getNameDao().saveCustomName(AppUtils.capitalize(filterText), sex, level);
        AppUtils.showFavoriteToast(this, FavoriteLevel.FAVORITE);
        // Opens the new custom name straight after saving it.
        NameViewer.show(this, name);
    }

    private String buildNotFoundMessage() {
        // Lists each active filter, then picks a tip text according to whether typed text is part
        // of the filter.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.msg_name_not_found)).append(":\n\n");

        if (sex != null) {
            sb.append(getString(R.string.sex)).append(": ").append(getString(sex.getLabelRes())).append("\n");
        }

        if (origin != null) {
            sb.append(getString(R.string.origin)).append(": ").append(origin.getName()).append("\n");
        }

        if (readStatus != null) {
            sb.append(getString(R.string.only) + " " + getString(readStatus.getLabelRes()));
        }

        if (filterText != null) {
            sb.append("\n").append(getString(R.string.msg_starting_with)).append(" \"").append(AppUtils.capitalize(filterText)).append("\"");
            sb.append("\n\n").append(getString(R.string.msg_name_not_found_tips));
        } else {
            sb.append("\n\n").append(getString(R.string.msg_no_name_found_tips));
        }

        return sb.toString();
    }

    private void showSexDialog() {
        // The negative, neutral and positive buttons save the name as FEMALE, UNISSEX and MALE
        // respectively.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.which_sex);
        dialog.setMessage(getString(R.string.define_sex_for_name));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.female), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addFavorite(Sex.FEMALE, FavoriteLevel.FAVORITE);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.unissex), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addFavorite(Sex.UNISSEX, FavoriteLevel.FAVORITE);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.male), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addFavorite(Sex.MALE, FavoriteLevel.FAVORITE);
            }
        });
        dialog.show();
    }

    private void updateTitle() {
        // Builds the crumb title, e.g. preTitle "A" becomes "A > ", then the origin name, sex
        // label or all-names text, then " > " and the capitalized filter text.
        String title = AppUtils.firstNonNull(preTitle, "");
        title += origin != null ? origin.getName() :
                (sex != null ? getString(sex.getLabelRes()) : getString(R.string.all_names));

        if (filterText != null) {
            title += " > " + AppUtils.capitalize(filterText);
        }

        setTitle(title);
    }

    private void updateMenuChecks() {
        // Null sex leaves both sex items unchecked and UNISSEX checks both, while a null read
        // status checks both read items.
        maleMenuItem.setChecked(sex == Sex.MALE || sex == Sex.UNISSEX);
        femaleMenuItem.setChecked(sex == Sex.FEMALE || sex == Sex.UNISSEX);
        readMenuItem.setChecked(readStatus == ReadKind.READ || readStatus == null);
        unreadMenuItem.setChecked(readStatus == ReadKind.UNREAD || readStatus == null);
        // The current sort order's item is disabled instead of checked, so it cannot be picked
        // again.
        orderByNameMenuItem.setEnabled(sortOrder != SortOrder.NAME);
        orderByNameRevMenuItem.setEnabled(sortOrder != SortOrder.NAME_REV);
        morePopularMenuItem.setEnabled(sortOrder != SortOrder.POPULARITY);
        lessPopularMenuItem.setEnabled(sortOrder != SortOrder.POPULARITY_REV);
        shorterMenuItem.setEnabled(sortOrder != SortOrder.LENGTH);
        longerMenuItem.setEnabled(sortOrder != SortOrder.LENGTH_REV);
        filterMenuItem.setVisible(!hideFilterMenu);
    }

    private void setSortOrder(SortOrder order) {
        // Saves the position under the old order first, since positions are keyed by sex, origin,
        // read status and order.
        saveScrollState();
        sortOrder = order;
        getNameDao().setLastOrder(order);
        reloadNames();
    }

    private void applyReadFilter() {
        // Both checked or both unchecked means no read filter; exactly one checked selects that
        // kind.
        if (readMenuItem.isChecked() && unreadMenuItem.isChecked()
                || (!readMenuItem.isChecked() && !unreadMenuItem.isChecked())) {
            setReadStatus(null);
        } else if (readMenuItem.isChecked()) {
            setReadStatus(ReadKind.READ);
        } else if (unreadMenuItem.isChecked()) {
            setReadStatus(ReadKind.UNREAD);
        }
    }

    private void applySexFilter() {
        // Same rule as the read filter: with male unchecked and female checked the list is
        // restricted to FEMALE.
        if (maleMenuItem.isChecked() && femaleMenuItem.isChecked()
                || (!maleMenuItem.isChecked() && !femaleMenuItem.isChecked())) {
            setSex(null);
        } else if (maleMenuItem.isChecked()) {
            setSex(Sex.MALE);
        } else if (femaleMenuItem.isChecked()) {
            setSex(Sex.FEMALE);
        }
    }

    private void setReadStatus(ReadKind readStatus) {
        // Saves, changes the field, persists it, then reloads; setSex follows the same order.
        saveScrollState();
        this.readStatus = readStatus;
        getNameDao().setLastReadKind(readStatus);
        reloadNames();
    }

    private void setSex(Sex sex) {
        saveScrollState();
        this.sex = sex;
        getNameDao().setLastSex(sex);
        reloadNames();
    }

    private int countHiddenNames() {
        // Without a read filter no loaded row can stop matching, so nothing shifts the offset.
        if (readStatus == null) {
            return 0;
        }

        int count = 0;
        // Treats every list entry as a BabyName and counts those whose read kind no longer equals
        // the filter.
        for (BabyName name : (List<BabyName>) (List) names) {
            if (name.getReadKind() != readStatus) {
                count++;
            }
        }

        return count;
    }

    private void saveScrollState() {
        // Positions reached while text-filtered are not saved, so they never overwrite the
        // unfiltered position.
        if (filterText == null) {
            int scrollPosition = scrollListener.getCurrentPosition();
            getNameDao().savePosition(scrollPosition, sex, origin, readStatus, sortOrder, false, false);
        }
    }

    private void setFilterVisible(boolean visible) {
        filterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            // Saves the unfiltered position before the first keystroke replaces the list.
            if (filterText == null) {
                saveScrollState();
            }

            filterLayout.requestFocus();
        }

        toggleKeyboard(visible);
    }

    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // SHOW_IMPLICIT toggling shows the keyboard when it is hidden; hiding uses the
            // window's token so any focused view loses it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }
}
