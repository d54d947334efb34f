package shared.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The origins and names read from a data file.
 */
public class ImportedData {
    private final List<OriginRecord> origins = new ArrayList<>();
    private final List<NameRecord> names = new ArrayList<>();

    public List<OriginRecord> getOrigins() {
        return this.origins;
    }

    public List<NameRecord> getNames() {
        return this.names;
    }
}
