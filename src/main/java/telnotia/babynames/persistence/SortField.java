package telnotia.babynames.persistence;

/**
 * Specifies what will be used as the basis for defining the order of keys.
 */
public enum SortField {
	NAME, POPULARITY;
}
