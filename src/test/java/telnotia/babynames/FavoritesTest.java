/*
 * Drives the favorites features through real activities under Robolectric: paging and opening the
 * origins list, toggling favorites by click and long press, the favorites screen with its filters
 * and removal, and paging that stays whole after rows are removed. Favorites are set either
 * through the UI or with the dao before an activity starts, and results are checked on screen and
 * with dao reads or SQL counts.
 */
package telnotia.babynames;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import shared.core.model.FavoriteLevel;
import shared.core.model.FavoriteSource;
import shared.core.model.Sex;
import telnotia.babynames.activities.FavoritesActivity;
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
public class FavoritesTest {

    private final NameDao dao = new NameDao(RuntimeEnvironment.getApplication());

    private static RecyclerView list(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static FavoritesActivity openFavorites() throws InterruptedException {
        return start(FavoritesActivity.class, new Intent()).get();
    }

    /**
     * Builds a context menu for the row at the given position, picks its remove item, then settles
     * so the list reflects the deletion before the caller checks it.
     */
    private static void removeRow(FavoritesActivity favorites, int position) throws InterruptedException {
        ContextMenu menu = new ContextMenuBuilder(favorites);
        row(list(favorites, R.id.favorites_list), position).createContextMenu(menu);
        favorites.onContextItemSelected(menu.findItem(R.id.action_remove));
        settle();
    }

    /**
     * Gives the drawable resource the row's favorite icon was created from, so a test can tell the
     * star from the heart.
     */
    private static int favoriteIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void originsListPagesAndOpensTheNamesOfAnOrigin() throws Exception {
        OriginsActivity origins = start(OriginsActivity.class, new Intent()).get();
        RecyclerView list = list(origins, R.id.origins_list);
        // The origins list shows 20 rows at first, in alphabetical order from Arabic; scrolling to
        // the end loads every origin.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Arabic", titles(list).get(0));
        scrollToEnd(list);
        assertEquals(queryLong("SELECT COUNT(*) FROM ORIGIN"), list.getAdapter().getItemCount());
        View hebrew = row(list, titles(list).indexOf("Hebrew"));
        // Hebrew is origin 2 here, and its subtitle is its number of name links followed by the
        // word names.
        assertEquals(queryLong("SELECT COUNT(*) FROM NAME_ORIGIN WHERE ORIGIN_ID = 2") + " names",
                ((TextView) hebrew.findViewById(R.id.txt_subtitle)).getText().toString());

        hebrew.performClick();
        NamesActivity names = next(origins, NamesActivity.class);
        assertEquals("Hebrew", names.getTitle());
        RecyclerView nameList = list(names, R.id.name_list);
        scrollToEnd(nameList);
        assertEquals(queryLong("SELECT COUNT(*) FROM NAME_ORIGIN WHERE ORIGIN_ID = 2"), nameList.getAdapter().getItemCount());

        // The males item keeps male and unisex names, as the join on sex codes 1 and 3 counts.
        select(names, menu(names), R.id.action_males);
        List<String> males = titles(nameList);
        assertEquals(queryLong("SELECT COUNT(*) FROM NAME_ORIGIN NO JOIN NAME N ON N.ID = NO.NAME_ID "
                + "WHERE NO.ORIGIN_ID = 2 AND N.SEX IN (1, 3)"), males.size());
        assertTrue(males.contains("Samuel") && !males.contains("Elizabeth"));
        // Opening Hebrew again gives a new names screen that already holds the same male list, so
        // the chosen sex filter is kept.
        row(list, titles(list).indexOf("Hebrew")).performClick();
        assertEquals(males, titles(list(next(origins, NamesActivity.class), R.id.name_list)));
    }

    @Test
    public void starsAndLongPressSetFavoritesAndUpdateLiveLists() throws Exception {
        // Clears the private static flag by reflection so the instructions dialog appears on this
        // test's first star click.
        java.lang.reflect.Field shown = AppUtils.class.getDeclaredField("instructionsShown");
        shown.setAccessible(true);
        shown.set(null, false);
        FavoritesActivity favorites = openFavorites();
        // The favorites screen is opened while still empty and left open, so the checks below show
        // it updating without being reopened.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorites_empty_list_layout).getVisibility());
        NamesActivity names = start(NamesActivity.class, new Intent().putExtra("SEX", Sex.FEMALE)).get();
        // Row 0 of the female list is Olivia, id 259, the most popular name.
        View olivia = row(list(names, R.id.name_list), 0);

        olivia.findViewById(R.id.img_favorite).performClick();
        settle();
        assertEquals("Favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(FavoriteLevel.FAVORITE, dao.getFavoriteLevel(259, FavoriteSource.NAME));
        assertEquals(R.drawable.star_on, favoriteIcon(row(list(names, R.id.name_list), 0)));
        assertEquals(Arrays.asList("Olivia"), titles(list(favorites, R.id.favorites_list)));

        // A second click on the star clears the favorite instead of raising it.
        olivia.findViewById(R.id.img_favorite).performClick();
        settle();
        assertEquals(FavoriteLevel.NOT_FAVORITE, dao.getFavoriteLevel(259, FavoriteSource.NAME));
        assertEquals(0, list(favorites, R.id.favorites_list).getAdapter().getItemCount());

        // Resetting forgets the earlier dialog, so a null latest dialog proves the long press
        // showed none.
        ShadowAlertDialog.reset();
        // A long press goes straight to super-favorite, shown by the heart icon.
        olivia.findViewById(R.id.img_favorite).performLongClick();
        settle();
        assertNull("instructions shown once", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Added to super-favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(FavoriteLevel.SUPER_FAVORITE, dao.getFavoriteLevel(259, FavoriteSource.NAME));
        assertEquals(R.drawable.heart_on, favoriteIcon(row(list(names, R.id.name_list), 0)));

        OriginsActivity origins = start(OriginsActivity.class, new Intent()).get();
        // The first origin row, Arabic with id 8, is starred, and the open favorites list adds it
        // after Olivia.
        row(list(origins, R.id.origins_list), 0).findViewById(R.id.img_favorite).performClick();
        settle();
        assertEquals(FavoriteLevel.FAVORITE, dao.getFavoriteLevel(8, FavoriteSource.ORIGIN));
        assertEquals(Arrays.asList("Olivia", "Arabic"), titles(list(favorites, R.id.favorites_list)));
    }

    @Test
    public void favoritesScreenListsFiltersSwitchesAndRemoves() throws Exception {
        FavoritesActivity favorites = openFavorites();
        assertEquals(favorites.getString(R.string.msg_no_favorite),
                ((TextView) favorites.findViewById(R.id.txt_favorites_not_found)).getText().toString());

        // These favorites are written after the first screen was started, so a new screen is
        // started to list them.
        dao.setFavoriteLevel(3, FavoriteSource.ORIGIN, FavoriteLevel.FAVORITE);
        dao.setFavoriteLevel(265, FavoriteSource.NAME, FavoriteLevel.FAVORITE);     // William, male
        dao.setFavoriteLevel(259, FavoriteSource.NAME, FavoriteLevel.FAVORITE);     // Olivia, female
        dao.setFavoriteLevel(50, FavoriteSource.NAME, FavoriteLevel.SUPER_FAVORITE); // Emma, female
        dao.setFavoriteLevel(10, FavoriteSource.NAME, FavoriteLevel.FAVORITE);      // Harper, unisex
        dao.saveCustomName("Zelda", Sex.FEMALE, FavoriteLevel.FAVORITE);
        ActivityController<FavoritesActivity> controller = start(FavoritesActivity.class, new Intent());
        favorites = controller.get();
        RecyclerView list = list(favorites, R.id.favorites_list);
        // The expected order puts the origin first and Harper, the unisex name, last.
        assertEquals(Arrays.asList("Greek", "William", "Emma", "Olivia", "Zelda", "Harper"), titles(list));

        // Row 3 is Olivia; on this screen clicking a favorite's icon raises it to super-favorite.
        row(list, 3).findViewById(R.id.img_favorite).performClick(); // heart: Olivia becomes super-favorite
        settle();
        assertEquals(FavoriteLevel.SUPER_FAVORITE, dao.getFavoriteLevel(259, FavoriteSource.NAME));

        Menu menu = menu(favorites);
        // This item hides male names, leaving female and unisex ones.
        select(favorites, menu, R.id.action_fav_males); // only females (and unisex)
        assertEquals(Arrays.asList("Greek", "Emma", "Olivia", "Zelda", "Harper"), titles(list));
        // Only super-favorite names remain, yet Greek stays although it is a plain favorite, so
        // this filter leaves origins alone.
        select(favorites, menu, R.id.action_fav_superfavorites);
        assertEquals(Arrays.asList("Greek", "Emma", "Olivia"), titles(list));
        // Pausing and opening a fresh screen shows that both filters are kept.
        controller.pause();
        favorites = openFavorites();
        list = list(favorites, R.id.favorites_list);
        assertEquals(Arrays.asList("Greek", "Emma", "Olivia"), titles(list));

        // Removing the three remaining rows empties the filtered list; the clear-filters button
        // and a message naming the active filter then appear.
        removeRow(favorites, 0);
        removeRow(favorites, 0);
        removeRow(favorites, 0);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.btn_clear_filters).getVisibility());
        assertTrue(((TextView) favorites.findViewById(R.id.txt_favorites_not_found)).getText().toString()
                .contains("Only super-favorites"));
        favorites.findViewById(R.id.btn_clear_filters).performClick();
        settle();
        assertEquals(Arrays.asList("William", "Zelda", "Harper"), titles(list));
        // With the filters cleared, William, Zelda and Harper are left; removing Zelda, a typed
        // name, also deletes her CUSTOM_NAME row and leaves two favorites.
        removeRow(favorites, 1);
        assertEquals(0, queryLong("SELECT COUNT(*) FROM CUSTOM_NAME"));
        assertEquals(2, dao.countFavorites());
    }

    @Test
    public void removingOneOfManyFavoritesKeepsTheNextPageWhole() throws Exception {
        // Forty name favorites: 30 load first, and after one is removed the rest must arrive with
        // none skipped or repeated; a next page read at offset 30 would skip the favorite that
        // moved up to position 29.
        for (int id = 1; id <= 40; id++) {
            dao.setFavoriteLevel(id, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        }
        FavoritesActivity favorites = openFavorites();
        RecyclerView list = list(favorites, R.id.favorites_list);
        assertEquals(30, list.getAdapter().getItemCount());
        removeRow(favorites, 0);
        scrollToEnd(list);
        List<String> titles = titles(list);
        assertEquals(39, titles.size());
        assertEquals(39, new HashSet<>(titles).size());
    }

    @Test
    public void removingFavoriteOriginsKeepsTheFavoriteNamesWhole() throws Exception {
        // 23 origin and 40 name favorites, 63 in all; origins come first, so the first page of 30
        // holds the 23 origins and 7 names.
        for (int id = 1; id <= 40; id++) {
            if (id <= 23) {
                dao.setFavoriteLevel(id, FavoriteSource.ORIGIN, FavoriteLevel.FAVORITE);
            }
            dao.setFavoriteLevel(id, FavoriteSource.NAME, FavoriteLevel.FAVORITE);
        }
        FavoritesActivity favorites = openFavorites();
        for (int i = 0; i < 4; i++) {
            removeRow(favorites, 0); // 19 origins and 7 names left on the first page
        }
        RecyclerView list = list(favorites, R.id.favorites_list);
        // After four origins are removed, 33 names remain unloaded, more than one page of 30,
        // hence two scrolls; 59 distinct titles means nothing was lost or doubled.
        scrollToEnd(list);
        scrollToEnd(list);
        List<String> titles = titles(list);
        assertEquals(59, titles.size());
        assertEquals(59, new HashSet<>(titles).size());
    }
}
