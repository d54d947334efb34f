/*
 * Immutable id and name for one parsed origin line; a name record's origin ids refer to this id.
 */
package shared.core.model;

/**
 * An origin read from a data file.
 */
public class OriginRecord {
    private final int id;
    private final String name;

    public OriginRecord(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
