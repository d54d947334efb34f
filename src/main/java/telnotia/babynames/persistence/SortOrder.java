package telnotia.babynames.persistence;

import telnotia.babynames.R;

/**
 * Possible sorting orders that'll be used in the app.
 */
public enum SortOrder {
    NAME(1, R.string.order_by_name),
    NAME_REV(2, R.string.order_by_name_reverse),
    POPULARITY(3, R.string.more_popular),
    POPULARITY_REV(4, R.string.less_popular),
    LENGTH(5, R.string.shorter),
    LENGTH_REV(6, R.string.longer);

    private int code;

    SortOrder(final int code, final int stringRes) {
        this.code = code;
    }

    /**
     * Returns a constant using the given code, or null if none has this code.
     */
    public static SortOrder fromCode(final int code) {
        for (final SortOrder option : SortOrder.values()) {
            if (option.getCode() == code) {
                return option;
            }
        }
        return null;
    }

    /**
     * Returns the integer code of this sorting order.
     */
    public int getCode() {
        return this.code;
    }
}
