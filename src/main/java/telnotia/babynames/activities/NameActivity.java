/*
 * Reads the name passed as the "NAME" extra and fills the title and three text views from it. An
 * optional "PRE_TITLE" extra is placed in front of the title.
 */
package telnotia.babynames.activities;

import android.os.Bundle;
import android.widget.TextView;

import shared.core.entities.BabyName;
import shared.core.entities.Origin;

import telnotia.babynames.R;

/**
 * Shows the details of a name: its meaning, origins and related names.
 */
public class NameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);

        // The extra must be present; without it, name is null and the lines after this throw.
        BabyName name = (BabyName) getIntent().getSerializableExtra("NAME");
        CharSequence preTitle = getIntent().getCharSequenceExtra("PRE_TITLE");
        // With pre-title "Origins" and name "Ana", the title is "Origins > Ana".
        setTitle(preTitle != null ? preTitle + " > " + name.getName() : name.getName());

        ((TextView) findViewById(R.id.txt_meaning)).setText(name.getMeaning() != null
                ? name.getMeaning() : getString(R.string.created_by_you));
        ((TextView) findViewById(R.id.txt_origins)).setText(joinNames(name.getOrigins()));
        ((TextView) findViewById(R.id.txt_related_names)).setText(joinNames(name.getRelatedNames()));
    }

    /**
     * Joins the names with ", " and returns an empty string for a null or empty array; {Latin,
     * Greek} gives "Latin, Greek".
     */
    private String joinNames(Origin[] items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Origin item : items) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(item.getName());
            }
        }
        return sb.toString();
    }
}
