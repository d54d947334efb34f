/*
 * Immutable value for one parsed name line. The id arrays are kept by reference, so a change to an
 * array returned by a getter shows in the record.
 */
package shared.core.model;

/**
 * A name read from a data file.
 */
public class NameRecord {
    private final int id;
    private final String name;
    private final Sex sex;
    private final String meaning;
    private final int popularity;
    private final int[] originIds;
    private final int[] relatedIds;

    /**
     * The parameter order differs from the file's column order: meaning comes before popularity
     * here.
     */
    public NameRecord(final int id, final String name, final Sex sex, final String meaning, final int popularity,
                      final int[] originIds, final int[] relatedIds) {
        this.id = id;
        this.name = name;
        this.sex = sex;
        this.meaning = meaning;
        this.popularity = popularity;
        this.originIds = originIds;
        this.relatedIds = relatedIds;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Sex getSex() {
        return this.sex;
    }

    public String getMeaning() {
        return this.meaning;
    }

    /**
     * Popularity rank: 1 is the most popular.
     */
    public int getPopularity() {
        return this.popularity;
    }

    /**
     * Computed on each call as the name's count of UTF-16 chars, so "Zoë" with a precomposed ë
     * gives 3.
     */
    public int getLength() {
        return this.name.length();
    }

    public int[] getOriginIds() {
        return this.originIds;
    }

    public int[] getRelatedIds() {
        return this.relatedIds;
    }
}
