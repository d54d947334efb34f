package shared.core.model;

/**
 * The user's answer to the request to rate the app.
 */
public enum Comment {
    DIDNT_COMMENT("0"),
    REMEMBER_LATER("1"),
    ALREADY_COMMENTED("2");

    private String value;

    Comment(final String value) {
        this.value = value;
    }

    /**
     * Returns the constant stored as the given value, or null if none is.
     */
    public static Comment fromValue(final String value) {
        for (final Comment comment : Comment.values()) {
            if (comment.getValue().equals(value)) {
                return comment;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
