package shared.core.model;

import telnotia.babynames.R;

/**
 * Whether a name was read or not; its code is the value stored in the params.
 */
public enum ReadKind {
    READ(1, R.string.read),
    UNREAD(2, R.string.unread);

    private int code;
    private int labelRes;

    ReadKind(final int code, final int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Returns a constant using the given code, or null if none has this code.
     */
    public static ReadKind fromCode(final int code) {
        for (final ReadKind kind : ReadKind.values()) {
            if (kind.getCode() == code) {
                return kind;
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
