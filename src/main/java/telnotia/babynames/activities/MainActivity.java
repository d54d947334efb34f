/*
 * Home screen listing sections as cards; tapping a card opens the matching names, origins or
 * favorites screen. Startup work runs as a queue of Runnables in pendingActions. onStart adds the
 * tasks and runs the first, and each task starts the next only when it finishes, so the steps run
 * one after another even though database setup uses a worker thread and the rating prompt waits on
 * dialog buttons. Database setup and the rating prompt are queued only on a fresh launch; later
 * onStart calls just rebuild the cards.
 */
package telnotia.babynames.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import shared.core.model.Comment;
import shared.core.model.Sex;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DatabaseHelper;
import telnotia.babynames.persistence.NameDao;

public class MainActivity extends BaseActivity {

    private RecyclerView cardList;
    private RecyclerView.Adapter cardAdapter;
    /**
     * Handed to the adapter on the first refresh and then changed in place, so the adapter keeps
     * seeing the same instance.
     */
    private List<Section> cards;

    /**
     * Each queued step must call runNextPendingAction when it is done, or the queue stalls.
     */
    private LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();
    /**
     * True only until the first onStart after a creation without saved state.
     */
    boolean firstLaunch = true;

    private void openGirlsNames() {
        Intent intent = new Intent(this, NamesActivity.class);
        intent.putExtra("SEX", Sex.FEMALE);
        startActivity(intent);
    }

    /**
     * The first call creates the list and adapter; later calls refill the same list and notify, so
     * the favorites card appears or disappears after returning from other screens.
     */
    private void refreshCards() {
        if (cards == null) {
            cards = buildCards();
            cardAdapter = new CardAdapter(cards);
            cardList.setAdapter(cardAdapter);
        } else {
            cards.clear();
            cards.addAll(buildCards());
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On a fresh launch the queue holds database setup, card refresh and the rating prompt, in
     * that order; otherwise it holds only the card refresh.
     */
    private void queueStartupTasks(boolean firstLaunch) {
        if (firstLaunch) {
            pendingActions.add(this::initDatabase);
        }
        pendingActions.add(this::refreshCardsAndContinue);
        if (firstLaunch) {
            pendingActions.add(this::maybeShowRatingDialog);
        }
    }

    private List<Section> buildCards() {
        List<Section> sections = new ArrayList<Section>();
        // The favorites card is listed first, and only when at least one favorite exists.
        if (getNameDao().countFavorites() > 0) {
            sections.add(Section.FAVORITES);
        }
        sections.add(Section.GIRLS);
        sections.add(Section.BOYS);
        sections.add(Section.ALL);
        sections.add(Section.BY_ORIGIN);
        return sections;
    }

    private void initCardList() {
        cardList = (RecyclerView) findViewById(R.id.card_list);
        cardList.setHasFixedSize(true);
        cardList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Shows a blocking dialog, opens and closes the database on a worker thread so it is created
     * if needed, then returns to the UI thread to run the next queued step.
     */
    private void initDatabase() {
        final ProgressDialog pd = ProgressDialog.show(MainActivity.this,
                getString(R.string.msg_wait), getString(R.string.msg_db_init));
        pd.setCancelable(false);

        new Thread() {
            public void run() {
                // just creates the DB if needed
                try {
                    DatabaseHelper helper = new DatabaseHelper(MainActivity.this);
                    SQLiteDatabase database = helper.getReadableDatabase();
                    database.close();

                    System.out.println("Inicializado com sucesso.");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("InitDatabase", (e.getMessage() == null ? "null" : e.getMessage()));
                    // showToast posts to the UI thread, since this code runs on the worker thread.
                    showToast(getString(R.string.msg_db_init_error), Toast.LENGTH_LONG);

                    // ensures any toast will be shown before return
                    try {
                        // Waits on the worker thread before finishing, so the toast is not dropped
                        // along with the activity.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }

                    // On failure the queue is not advanced: the activity finishes, and the finally
                    // block still dismisses the dialog.
                    finish();
                    return;
                } finally {
                    pd.dismiss();
                }

                runOnUiThread(MainActivity.this::runNextPendingAction);
            }
        }.start();
    }

    /**
     * Prompts for a store rating when at least three favorites exist and the user either never
     * answered or chose remember later and AppUtils.daysBetween reports more than two days since.
     * The queue continues exactly once: at once when no dialog is shown, otherwise from the
     * pressed button.
     */
    private void maybeShowRatingDialog() {
        boolean showing = false;

        NameDao dao = getNameDao();
        final long count = dao.countFavorites();
        if (count >= 3) {
            Comment comment = dao.getCommentGooglePlay();
            long millis = dao.getCommentGooglePlayMillis();
            Date lastTime = new Date(millis);
            Date now = new Date();

            if (comment == Comment.DIDNT_COMMENT
                    || (comment == Comment.REMEMBER_LATER && AppUtils.daysBetween(lastTime, now) > 2)) {
                showing = true;
                // show a dialog asking to rate app on Google Play
                AlertDialog alert = new AlertDialog.Builder(this).create();
                // Not cancelable, so the dialog closes only through a button, and each button
                // advances the queue.
                alert.setCancelable(false);
                alert.setTitle(R.string.title_comment_play);
                alert.setMessage(getString(R.string.msg_comment_play));
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_comment),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppUtils.openPlayStoreApp(MainActivity.this, "com.example.babynames");
                                getNameDao().setCommentGooglePlay(Comment.ALREADY_COMMENTED);
                                runNextPendingAction();
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_already_commented),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getNameDao().setCommentGooglePlay(Comment.ALREADY_COMMENTED);
                                runNextPendingAction();
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_remember_later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Remember later also stores the current time, which the two-day
                                // check reads on a later launch.
                                getNameDao().setCommentGooglePlay(Comment.REMEMBER_LATER);
                                getNameDao().setCommentGooglePlayMillis(new Date().getTime());
                                runNextPendingAction();
                            }
                        });

                alert.show();
                // The message view exists only after show, so the text size is set afterwards.
                TextView message = (TextView) alert.findViewById(android.R.id.message);
                message.setTextSize(15);
            }
        }

        if(!showing) {
            runNextPendingAction();
        }
    }

    private void refreshCardsAndContinue() {
        refreshCards();
        runNextPendingAction();
    }

    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void openAllNames() {
        Intent intent = new Intent(this, NamesActivity.class);
        // null is cast so the Serializable overload of putExtra is chosen; the SEX extra is null
        // here, unlike on the girls and boys screens.
        intent.putExtra("SEX", (Serializable) null);
        startActivity(intent);
    }

    private void openBoysNames() {
        Intent intent = new Intent(this, NamesActivity.class);
        intent.putExtra("SEX", Sex.MALE);
        startActivity(intent);
    }

    private void openOrigins() {
        Intent intent = new Intent(this, OriginsActivity.class);
        startActivity(intent);
    }

    private void openFavorites() {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    public void onCardSelected(Section section) {
        switch (section) {
            case FAVORITES:
                openFavorites();
                break;
            case GIRLS:
                openGirlsNames();
                break;
            case BOYS:
                openBoysNames();
                break;
            case ALL:
                openAllNames();
                break;
            case BY_ORIGIN:
                openOrigins();
                break;
        }
    }

    /**
     * Posts to the UI thread so it can be called from the database worker thread.
     */
    public void showToast(final String msg, final int duration) {
        runOnUiThread(() -> {
            Toast.makeText(MainActivity.this, msg, duration).show();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // No saved state marks a fresh launch rather than a recreation, which decides whether the
        // startup queue includes database setup and the rating prompt.
        firstLaunch = savedInstanceState == null;
        initCardList();

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        MobileAds.setAppVolume(0.9f);

        AppLovinSdk.initializeSdk(this);

        getNameDao().recordAppStart(firstLaunch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_about) {
            openAbout();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared right after queuing, so later onStart calls, such as returning from another
        // screen, only refresh the cards.
        queueStartupTasks(firstLaunch);
        firstLaunch = false;
        runNextPendingAction();
    }

    /**
     * Removes the head of the queue before posting it to the UI thread, so a step never runs
     * twice; an empty queue does nothing.
     */
    protected void runNextPendingAction() {
        if (!pendingActions.isEmpty()) {
            runOnUiThread(pendingActions.removeFirst());
        }
    }

    /**
     * Each section pairs a title string resource with an icon drawable resource.
     */
    enum Section {

        FAVORITES(R.string.favorites, R.drawable.favs),
        GIRLS(R.string.females, R.drawable.girl),
        BOYS(R.string.males, R.drawable.boy),
        ALL(R.string.all, R.drawable.all),
        BY_ORIGIN(R.string.by_origin, R.drawable.origin);

        private int iconRes;
        private int titleRes;

        Section(int title, int icon) {
            titleRes = title;
            iconRes = icon;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

    }

    /**
     * An inner class, so bound rows can call the activity's getString and onCardSelected; it holds
     * the same list object as the activity's cards field.
     */
    class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        private List<Section> items;

        public CardAdapter(List<Section> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, final int position) {
            final Section section = items.get(position);
            holder.titleView.setText(getString(section.getTitleRes()));
            holder.iconView.setImageResource(section.getIconRes());
            // The listener is set on every bind, because a recycled holder may show a different
            // section.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCardSelected(section);
                }
            });
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, since RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_card,
                    parent, false);
            return new CardViewHolder(view);
        }

        class CardViewHolder extends RecyclerView.ViewHolder {

            public final ImageView iconView;
            public final TextView titleView;

            public CardViewHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.img_thumbnail);
                titleView = (TextView) view.findViewById(R.id.txt_title);
            }
        }
    }

}
