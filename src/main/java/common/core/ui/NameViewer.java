/*
 * Starts the details screen for one name, handing the name over as a serialized intent extra under
 * "NAME", the key that screen reads back.
 */
package common.core.ui;

import android.app.Activity;
import android.content.Intent;

import shared.core.entities.BabyName;
import telnotia.babynames.activities.NameActivity;

/**
 * Opens the details screen of a name.
 */
public class NameViewer {

    public static void show(final Activity activity, final BabyName name) {
        final Intent intent = new Intent(activity, NameActivity.class);
        intent.putExtra("NAME", name);
        activity.startActivity(intent);
    }
}
