/*
 * Checks the start screen and what opens from it under Robolectric: the first-start import of the
 * data files chosen by the device locale, the cards and menu that open other screens, the rate
 * prompt whose answers are stored through the dao, and the about screen's text and links. The
 * intents that activities start are read back from Robolectric and started by hand when a test
 * needs the next screen.
 */
package telnotia.babynames;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import shared.core.model.Comment;
import shared.core.model.FavoriteLevel;
import shared.core.model.FavoriteSource;
import shared.core.model.Sex;
import telnotia.babynames.activities.AboutActivity;
import telnotia.babynames.activities.FavoritesActivity;
import telnotia.babynames.activities.MainActivity;
import telnotia.babynames.activities.NamesActivity;
import telnotia.babynames.activities.OriginsActivity;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.NameDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telnotia.babynames.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final NameDao dao = new NameDao(RuntimeEnvironment.getApplication());

    /**
     * Counts name records in the given raw data files, the lines that begin with N and a tab, so
     * the expected total follows the bundled files.
     */
    private static int namesIn(int... files) throws Exception {
        int count = 0;
        for (int file : files) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    RuntimeEnvironment.getApplication().getResources().openRawResource(file)));
            count += (int) reader.lines().filter(l -> l.startsWith("N\t")).count();
        }
        return count;
    }

    private static ActivityController<MainActivity> startMain() throws InterruptedException {
        return start(MainActivity.class, new Intent());
    }

    private static RecyclerView cards(MainActivity main) {
        return main.findViewById(R.id.card_list);
    }

    /** The rate dialog, if it is showing (the start-up progress dialog aside). */
    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded to keep the start-up progress
        // dialog from being taken for the rate prompt.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static void answer(int button) throws InterruptedException {
        // Fails with a NullPointerException when no rate dialog is showing.
        rateDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void firstStartImportsEnglishNamesAndShowsTheCards() throws Exception {
        MainActivity main = startMain().get();

        assertEquals(Arrays.asList("Girls", "Boys", "All", "By origin"), titles(cards(main)));
        // On a default device all eight English data files are imported, and the version ends at
        // 10.
        assertEquals(namesIn(R.raw.data_enus_v1, R.raw.data_enus_v2, R.raw.data_enus_v3, R.raw.data_enus_v4,
                R.raw.data_enus_v5, R.raw.data_enus_v6, R.raw.data_enus_v7, R.raw.data_enus_v8),
                queryLong("SELECT COUNT(*) FROM NAME"));
        assertEquals(10, queryLong("PRAGMA user_version"));
        // William must be stored exactly once across all the files.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM NAME WHERE NAME = 'William'"));
        assertTrue(dao.getFirstAppStart() > 0);
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void firstStartOnAPortugueseDeviceImportsPortugueseNames() throws Exception {
        startMain();

        assertEquals(namesIn(R.raw.data_ptbr_v1, R.raw.data_ptbr_v2, R.raw.data_ptbr_v3),
                queryLong("SELECT COUNT(*) FROM NAME"));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM NAME WHERE NAME = 'João'"));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM NAME WHERE NAME = 'William'"));
        // The record with id 682 must end up stored as unisex.
        assertEquals(Sex.UNISSEX.getCode(), queryLong("SELECT SEX FROM NAME WHERE ID = 682"));
    }

    @Test
    public void cardsAndMenuOpenTheirScreens() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        RecyclerView cards = cards(main);

        // Robolectric records started activities instead of launching them, so each card click is
        // checked through the next started intent: Girls and Boys pass the sex, and All passes
        // none.
        row(cards, 0).performClick();
        assertEquals(Sex.FEMALE, shadowOf(main).getNextStartedActivity().getSerializableExtra("SEX"));
        row(cards, 1).performClick();
        assertEquals(Sex.MALE, shadowOf(main).getNextStartedActivity().getSerializableExtra("SEX"));
        row(cards, 2).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(NamesActivity.class.getName(), all.getComponent().getClassName());
        assertNull(all.getSerializableExtra("SEX"));
        row(cards, 3).performClick();
        next(main, OriginsActivity.class);
        select(main, menu(main), R.id.action_about);
        next(main, AboutActivity.class);

        // a favorite makes the Favorites card appear when the screen is shown again
        dao.setFavoriteLevel(265, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        // Running the lifecycle back to resumed shows the screen again, which must put a Favorites
        // card first and move the others down by one.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(Arrays.asList("Favorites", "Girls", "Boys", "All", "By origin"), titles(cards));
        row(cards, 0).performClick();
        next(main, FavoritesActivity.class);
    }

    @Test
    public void ratePromptStoresEachAnswer() throws Exception {
        dao.setFavoriteLevel(265, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        dao.setFavoriteLevel(259, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        startMain();
        // Two favorites are not enough for the prompt.
        assertNull("fewer than 3 favorites", rateDialog());

        dao.setFavoriteLevel(50, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        startMain();
        // The positive button means ask later: the answer and the current time are stored, and the
        // next start shows no prompt.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Comment.REMEMBER_LATER, dao.getCommentGooglePlay());
        assertTrue(System.currentTimeMillis() - dao.getCommentGooglePlayMillis() < 60000);

        startMain();
        assertNull("asked again too soon", rateDialog());

        // Moving the stored time three days back makes the prompt return; the L keeps the
        // millisecond product in long arithmetic.
        dao.setCommentGooglePlayMillis(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        startMain();
        // The neutral button records that the user already rated, and the prompt does not come
        // back.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Comment.ALREADY_COMMENTED, dao.getCommentGooglePlay());
        startMain();
        assertNull(rateDialog());

        dao.setCommentGooglePlay(Comment.DIDNT_COMMENT);
        MainActivity main = startMain().get();
        // The negative button also records the prompt as done and opens the app's store page.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Comment.ALREADY_COMMENTED, dao.getCommentGooglePlay());
        assertEquals("market://details?id=com.example.babynames",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsVersionAndOpensItsPages() throws Exception {
        AboutActivity about = start(AboutActivity.class, new Intent()).get();
        PackageInfo pkg = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);

        String text = ((TextView) about.findViewById(R.id.txtAbout)).getText().toString();
        // The about text must hold the version name and the last update time as formatted by
        // AppUtils.
        assertTrue(text, text.contains(pkg.versionName) && text.contains(AppUtils.formatDateMillis(pkg.lastUpdateTime)));

        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText appends to the list, so the more-apps button is at index 0 and the
        // privacy-policy button at index 1.
        about.getWindow().getDecorView().findViewsWithText(buttons, "More apps", View.FIND_VIEWS_WITH_TEXT);
        about.getWindow().getDecorView().findViewsWithText(buttons, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", intent.getDataString());
        buttons.get(1).performClick();
        assertEquals(about.getString(R.string.url_privay_policy), shadowOf(about).getNextStartedActivity().getDataString());
    }
}
