package telnotia.babynames;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telnotia.babynames.persistence.DatabaseHelper;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: running the app's background work, menus, lists and the database. */
public class TestSupport {

    /** Lets the app's background threads finish and runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Unnamed threads get default names of the form "Thread-N", so this matches only
                // the app's own background threads. Each join waits at most 10 s, and a thread
                // still alive after that keeps the loop going.
                if (t.getName().startsWith("Thread-") && t.isAlive()) {
                    t.join(10000);
                    busy = true;
                }
            }
        } while (busy);
        // Runs whatever the last threads posted before they ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts the given activity as the app would, then settles. */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return controller;
    }

    /** Starts the activity that the given one asked to start. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If nothing was started, intent is null and this line throws NullPointerException instead
        // of the assertion below.
        if (!intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("Started " + intent.getComponent().getClassName());
        }
        return start(cls, intent).get();
    }

    /** Inflates the activity's options menu into a menu of our own, as the action bar would. */
    public static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static void select(Activity activity, Menu menu, int itemId) throws InterruptedException {
        activity.onOptionsItemSelected(menu.findItem(itemId));
        settle();
    }

    /** Titles of the rows that the list's adapter holds, as bound to row views. */
    public static List<String> titles(RecyclerView list) {
        List<String> result = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position binds every row, including rows off screen, at the cost
            // of one view per item.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            result.add(((TextView) holder.itemView.findViewById(R.id.txt_title)).getText().toString());
        }
        return result;
    }

    /** The row view showing the given position, scrolled into view. */
    public static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        settle();
        // Null if the position was not laid out after scrolling.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Scrolls to the end of the list, so that it loads its next page. */
    public static void scrollToEnd(RecyclerView list) throws InterruptedException {
        // An empty list scrolls to -1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    public static int firstVisible(RecyclerView list) {
        // Gives RecyclerView.NO_POSITION (-1) when nothing is visible.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The first column of the first row of the query on the app's database. */
    public static long queryLong(String sql) {
        // Opens a new helper for each call and closes it afterwards, so no database handle stays
        // open between tests.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try {
            return queryLong(db, sql);
        } finally {
            db.close();
        }
    }

    public static long queryLong(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // -1 when the query returns no rows, which looks the same as a stored value of -1.
            return cursor.moveToNext() ? cursor.getLong(0) : -1;
        }
    }
}
