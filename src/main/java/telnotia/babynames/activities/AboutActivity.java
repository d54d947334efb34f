/*
 * Shows the about screen, filling an HTML text with the installed package's version name and last
 * update date, and handles two buttons that open the developer page and a privacy policy link in
 * an external viewer.
 */
package telnotia.babynames.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;

public class AboutActivity extends BaseActivity {

    public void btnMoreAppsClicked(View target) {
        AppUtils.openDeveloperPage(this);
    }

    public void btnPrivacyPolicyClicked(View target) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privay_policy)));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.title_activity_about);

        PackageInfo pkg;
        try {
            // Looks up this app's own package; if the lookup fails, both version and date fall
            // back to empty strings rather than aborting the screen.
            pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pkg = null;
        }

        String version = pkg == null ? "" : pkg.versionName;
        String date = pkg == null ? "" : AppUtils.formatDateMillis(pkg.lastUpdateTime);

        // set "about" text
        TextView about = (TextView) findViewById(R.id.txtAbout);
        // The about_text resource gets version as its first format argument and date as its
        // second, then is rendered as HTML.
        about.setText(Html.fromHtml(getString(R.string.about_text, version, date)));
    }

}
