package shared.core.entities;

import java.io.Serializable;

import shared.core.model.Sex;

/**
 * An origin of a name, or a related name (then with its sex).
 */
public class Origin implements Serializable {
    private int id;
    private String name;
    private Sex sex;

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSex(final Sex sex) {
        this.sex = sex;
    }
}
