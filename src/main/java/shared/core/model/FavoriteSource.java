package shared.core.model;

/**
 * What a favorite refers to.
 */
public enum FavoriteSource {
    NAME, ORIGIN, CUSTOM_NAME
}
