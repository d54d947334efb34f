package telnotia.babynames.persistence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import shared.core.model.FavoriteLevel;
import shared.core.model.FavoriteSource;
import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;
import shared.core.favorites.FavoriteUpgradeHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.adapters.CardAdapter;

/**
 * Assorted utility methods.
 */
public class AppUtils {
    /**
     * This flag lives only for the process. After a restart the instructions can show again if no
     * favorites exist at that moment.
     */
    private static boolean instructionsShown = false;

    /**
     * Returns the number of days between the given dates.
     */
    public static long daysBetween(final Date date1, final Date date2) {
        final long mill1 = date1.getTime(), mill2 = date2.getTime();
        // 86,400,000 ms per day fits in int. Integer division truncates toward zero, so 36 hours
        // gives 1, and date2 before date1 gives a negative count. A 23-hour day at a clock change
        // gives 0.
        return (mill2 - mill1) / (1000 * 60 * 60 * 24);
    }

    /**
     * Returns the favorite source used by the given name.
     */
    public static FavoriteSource nameType(final BabyName name) {
        final String meaning = firstNonNull(name.getMeaning(), "");
        // Both null and empty meanings count as a user-created name, which is stored under
        // CUSTOM_NAME instead of NAME.
        return meaning.isEmpty() ? FavoriteSource.CUSTOM_NAME : FavoriteSource.NAME;
    }

    /**
     * Returns the BabyName or OriginItem instance stored in the given view's tag, or in some parent's tag.
     */
    public static Object findItemTag(final View view) {
        // Only BabyName or OriginItem tags count. The climb stops at the root, whose parent is not
        // a View, and returns null there.
        final Object tag = view.getTag();
        if (tag instanceof BabyName) {
            return view.getTag();
        } else if (view.getTag() instanceof OriginItem) {
            return view.getTag();
        } else {
            final ViewParent parent = view.getParent();
            return parent instanceof View ? findItemTag((View) parent) : null;
        }
    }

    /**
     * Returns the first non-null values in the given list, or null of there is none.
     */
    @SafeVarargs
    public static <T> T firstNonNull(final T... values) {
        // No arguments, or all null arguments, give null.
        for (final T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns ISO 639-1 two-letter identifier for the current user's default locale.
     */
    public static String currentLanguage() {
        return AppUtils.lowerOrNull(Locale.getDefault().getLanguage());
    }

    /**
     * Formats the given time in milliseconds as a date.
     */
    public static String formatDateMillis(final long millis) {
        return AppUtils.formatDate(new Date(millis));
    }

    /**
     * Capitalizes the given name.
     */
    public static String capitalize(final String name) {
        // Case conversion uses the default locale. "mARIA" becomes "Maria", and "anne-marie"
        // becomes "Anne-marie".
        return name == null || name.length() == 0 ? name : name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }

    /**
     * Formats the given Date for use in the app.
     */
    public static String formatDate(final Date date) {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe. Day
        // and month are always two digits.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Opens the developer page on the Play Store.
     */
    public static void openDeveloperPage(final Activity ctx) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"));
        ctx.startActivity(intent);
    }

    private static void removeFavorite(final Activity ctx, final int id, final FavoriteSource type) {
        final NameDao dao = new NameDao(ctx);
        dao.removeFavorite(id, type);
    }

    // shows a message explaining "favorites" instructions if this is the first time the user is
    // favoriting a name
    private static void storeFavoriteAndNotify(final Activity ctx, final int id, final FavoriteSource type, final FavoriteLevel f) {
        // The count is read before storing, so "first favorite" means none existed before this
        // one. runOnUiThread lets this be called off the main thread; on the main thread the
        // dialog shows at once.
        final NameDao dao = new NameDao(ctx);
        final int count = dao.countFavorites();
        dao.setFavoriteLevel(id, type, f);
        if (count == 0 && !AppUtils.instructionsShown) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showDialogRes(ctx, R.string.fav_instructions_title, R.string.fav_instructions_msg);
                    // The flag is set only when the dialog actually runs, not when it is posted.
                    AppUtils.instructionsShown = true;
                }
            });
        }
    }

    /**
     * Sets the favorite level of the given name to the given value.
     */
    public static synchronized void setNameFavorite(final Activity ctx, final BabyName name, final FavoriteLevel favorite) {
        // The level is set on the instance before persisting, so refreshAll sees it. An upgrade
        // means a higher ordinal, which ties the upgrade handlers to FavoriteLevel's declaration
        // order. A null old level never counts as an upgrade. This should run on the main thread,
        // since refreshAll notifies adapters.
        final FavoriteLevel oldFav = name.getFavorite();
        name.setFavorite(favorite);
        if (favorite == FavoriteLevel.NOT_FAVORITE) {
            AppUtils.removeFavorite(ctx, name.getId(), AppUtils.nameType(name));
        } else {
            AppUtils.storeFavoriteAndNotify(ctx, name.getId(), AppUtils.nameType(name), favorite);
            if (oldFav != null && favorite != null && oldFav.ordinal() < favorite.ordinal()) {
                FavoriteUpgradeHandler.handleNameUpgrade(ctx, name, favorite);
            }
        }

        // notify all live adapters that this favorite changed, so they can update themselves
        CardAdapter.refreshAll(name);
    }

    /**
     * Sets the favorite level of the given origin to the given value.
     */
    public static synchronized void setOriginFavorite(final Activity ctx, final OriginItem origin, final FavoriteLevel favorite) {
        final FavoriteLevel oldFav = origin.getFavorite();
        origin.setFavorite(favorite);
        if (favorite == FavoriteLevel.NOT_FAVORITE) {
            AppUtils.removeFavorite(ctx, origin.getId(), FavoriteSource.ORIGIN);
        } else {
            AppUtils.storeFavoriteAndNotify(ctx, origin.getId(), FavoriteSource.ORIGIN, favorite);
            if (oldFav != null && favorite != null && oldFav.ordinal() < favorite.ordinal()) {
                FavoriteUpgradeHandler.handleOriginUpgrade(ctx, origin, favorite);
            }
        }

        // notify all live adapters that this favorite changed, so they can update themselves
        CardAdapter.refreshAll(origin);
    }

    /**
     * Opens the app store page of the given app on this device.
     */
    public static void openPlayStoreApp(final Activity ctx, final String appId) {
        try {
            // The market scheme needs a store app to handle it. Without one,
            // ActivityNotFoundException falls back to the web page, which can still throw if no
            // browser is installed.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (final android.content.ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * Shows an AlertDialog with the given title and message.
     */
    public static void showDialogRes(final Context ctx, final int titleStrRes, final int msgStrRes) {
        AppUtils.showDialog(ctx, ctx.getString(titleStrRes), ctx.getString(msgStrRes));
    }

    /**
     * Displays a toast appropriate for the given FavoriteLevel.
     */
    public static void showFavoriteToast(final Context ctx, final FavoriteLevel favoriteLevel) {
        int msgRes;
        // A null level throws NullPointerException at this switch. Any other unlisted level shows
        // no toast.
        switch (favoriteLevel) {
            case NOT_FAVORITE:
                msgRes = R.string.removed_from_favorites;
                break;
            case FAVORITE:
                msgRes = R.string.added_to_favorites;
                break;
            case SUPER_FAVORITE:
                msgRes = R.string.added_to_superfavorites;
                break;
            default:
                return;
        }

        Toast.makeText(ctx, msgRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an AlertDialog with the given title and message.
     */
    public static void showDialog(final Context ctx, final String title, final String msg) {
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        dialog.setCancelable(true);
        dialog.setTitle(title);
        dialog.setMessage(msg);

        // configures the OK button
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // setting the size of the message text
        final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(15);
    }

    /**
     * Returns true if the given strings are both null or are equal.
     */
    public static boolean equalsNullSafe(final String s1, final String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Returns the given string lowercased, or null if it was null.
     */
    public static String lowerOrNull(final String input) {
        return input == null ? null : input.toLowerCase();
    }

    /**
     * Sleeps for the given amount of millis and returns true, or false if the sleep was interrupted.
     */
    public static boolean sleepSafely(final long millis) {
        try {
            // When interrupted, the thread's interrupt status stays cleared after the false
            // return.
            Thread.sleep(millis);
            return true;
        } catch (final InterruptedException e) {
            return false;
        }
    }
}
