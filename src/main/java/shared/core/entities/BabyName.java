/*
 * Mutable bean for one name, passed between screens as a serialized intent extra, so every field
 * type is itself serializable: primitives, String, enums and Origin arrays. Setters store strings
 * and arrays as given, without copying, so callers holding the same array see each other's
 * changes. Only the fields are kept; no setter checks or derives anything.
 */
package shared.core.entities;

import java.io.Serializable;

import shared.core.model.FavoriteLevel;
import shared.core.model.ReadKind;
import shared.core.model.Sex;

/**
 * A name as shown by the app, with its favorite level, read state, origins and related names.
 */
public class BabyName implements Serializable {
    private int id;
    private String name;
    private Sex sex;
    /**
     * When null, NameActivity shows a "created by you" string resource in place of the meaning.
     */
    private String meaning;
    private int popularity;
    /**
     * Stored as set; nothing here keeps it equal to the character count of the name.
     */
    private int length;
    private FavoriteLevel favorite;
    private boolean read;
    private boolean editing;
    /**
     * Both arrays may stay null; NameActivity then shows an empty text for them.
     */
    private Origin[] origins;
    private Origin[] relatedNames;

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

    public Sex getSex() {
        return this.sex;
    }

    public void setSex(final Sex sex) {
        this.sex = sex;
    }

    /**
     * Returns the meaning, or null for a name created by the user.
     */
    public String getMeaning() {
        return this.meaning;
    }

    public void setMeaning(final String meaning) {
        this.meaning = meaning;
    }

    public void setPopularity(final int popularity) {
        this.popularity = popularity;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public FavoriteLevel getFavorite() {
        return this.favorite;
    }

    public void setFavorite(final FavoriteLevel favorite) {
        this.favorite = favorite;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    /**
     * Derived from the read flag alone: true gives READ and false gives UNREAD, so the result is
     * never null.
     */
    public ReadKind getReadKind() {
        return this.read ? ReadKind.READ : ReadKind.UNREAD;
    }

    public boolean isEditing() {
        return this.editing;
    }

    public Origin[] getOrigins() {
        return this.origins;
    }

    public void setOrigins(final Origin[] origins) {
        this.origins = origins;
    }

    public Origin[] getRelatedNames() {
        return this.relatedNames;
    }

    public void setRelatedNames(final Origin[] relatedNames) {
        this.relatedNames = relatedNames;
    }
}
