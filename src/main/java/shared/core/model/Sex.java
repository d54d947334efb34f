package shared.core.model;

import telnotia.babynames.R;

/**
 * Sex of a name; its code is the value stored in the database.
 */
public enum Sex {
    MALE(1, R.string.male),
    FEMALE(2, R.string.female),
    UNISSEX(3, R.string.unissex);

    private int code;
    private int labelRes;

    Sex(final int code, final int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Returns a constant using the given code, or null if none has this code.
     */
    public static Sex fromCode(final int code) {
        for (final Sex sex : Sex.values()) {
            if (sex.getCode() == code) {
                return sex;
            }
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }

    public int getLabelRes() {
        return this.labelRes;
    }
}
