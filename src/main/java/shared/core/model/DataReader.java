/*
 * Parses the whole stream line by line into one ImportedData, adding origins and names in file
 * order. Blank or whitespace-only lines are skipped. Any other line that is not a well-formed
 * record, or that holds a non-numeric number, stops the read with an IOException, so no partial
 * result is returned. The stream is closed when reading ends.
 */
package shared.core.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a name data file: UTF-8 text, one tab-separated record a line, either
 * "O id name" for an origin or "N id name sex popularity originIds relatedIds meaning"
 * for a name (ids comma-separated, possibly none).
 */
public class DataReader {

    public static ImportedData read(final InputStream input) throws IOException {
        final ImportedData data = new ImportedData();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a name with an empty meaning still
                // splits into 8 fields.
                final String[] f = line.split("\t", -1);
                try {
                    if (f[0].equals("O") && f.length == 3) {
                        data.getOrigins().add(new OriginRecord(Integer.parseInt(f[1]), f[2]));
                    } else if (f[0].equals("N") && f.length == 8) {
                        // An unknown sex code makes Sex.fromCode return null, and the record is
                        // kept with a null sex.
                        data.getNames().add(new NameRecord(Integer.parseInt(f[1]), f[2],
                                Sex.fromCode(Integer.parseInt(f[3])), f[7], Integer.parseInt(f[4]),
                                readIds(f[5]), readIds(f[6])));
                    } else if (!line.trim().isEmpty()) {
                        throw new IOException("Invalid record: " + line);
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid number in record: " + line, e);
                }
            }
        }
        return data;
    }

    private static int[] readIds(final String field) {
        if (field.isEmpty()) {
            return new int[0];
        }
        final String[] parts = field.split(",");
        final int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part is trimmed, so "3, 5" gives {3, 5}; an empty part, as in "3,,5", throws,
            // and read turns that into an IOException.
            ids[i] = Integer.parseInt(parts[i].trim());
        }
        return ids;
    }
}
