package shared.core.favorites;

import android.app.Activity;

import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;
import shared.core.model.FavoriteLevel;
import telnotia.babynames.persistence.AppUtils;

/**
 * Tells the user that a name or origin rose to a higher favorite level.
 */
public class FavoriteUpgradeHandler {

    public static void handleNameUpgrade(final Activity ctx, final BabyName name, final FavoriteLevel level) {
        AppUtils.showFavoriteToast(ctx, level);
    }

    public static void handleOriginUpgrade(final Activity ctx, final OriginItem origin, final FavoriteLevel level) {
        AppUtils.showFavoriteToast(ctx, level);
    }
}
