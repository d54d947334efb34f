package shared.core.model;

import shared.core.entities.BabyName;

/**
 * A name typed by the user, with no meaning nor origins.
 */
public class CustomName extends BabyName {
}
