/*
 * Shared base for the app's activities: it plays slide-in animations when an activity is created
 * and slide-out animations on back press, lets subclasses swap the action bar background, and
 * hands out a fresh NameDao on each call. The menu callbacks report a menu as shown but add no
 * items of their own.
 */
package telnotia.babynames.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import telnotia.babynames.R;
import telnotia.babynames.persistence.NameDao;

public class BaseActivity extends AppCompatActivity {

    /**
     * Does nothing when the activity has no support action bar, for instance under a theme without
     * one.
     */
    protected void setActionBarBackground(int image) {
        Drawable backgroundDrawable = getResources().getDrawable(image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * Each call builds a new NameDao, so callers on different threads each work with their own
     * instance.
     */
    protected NameDao getNameDao() {
        return new NameDao(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate so the enter animation replaces the default launch
        // transition.
        overridePendingTransition(R.anim.slide_enter_in, R.anim.slide_enter_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the exit animation applies to the finish that the back press
        // triggers.
        overridePendingTransition(R.anim.slide_exit_in, R.anim.slide_exit_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
