/*
 * Mutable serializable bean for one origin shown in a list. Its setters store values as given,
 * with no checks.
 */
package shared.core.entities;

import java.io.Serializable;

import shared.core.model.FavoriteLevel;

/**
 * An origin as listed by the app, with its favorite level, read state and name count.
 */
public class OriginItem implements Serializable {
    private int id;
    private String name;
    /**
     * Null until setFavorite is called, so readers of getFavorite must allow for null.
     */
    private FavoriteLevel favorite;
    private boolean read;
    /**
     * Stored as set; nothing here counts names to fill it.
     */
    private int nameCount;

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public FavoriteLevel getFavorite() {
        return this.favorite;
    }

    public void setFavorite(final FavoriteLevel favorite) {
        this.favorite = favorite;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    public int getNameCount() {
        return this.nameCount;
    }

    public void setNameCount(final int nameCount) {
        this.nameCount = nameCount;
    }
}
