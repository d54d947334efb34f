package shared.core.model;

/**
 * Favorite levels, from the lowest to the highest.
 */
public enum FavoriteLevel {
    NOT_FAVORITE, FAVORITE, SUPER_FAVORITE
}
