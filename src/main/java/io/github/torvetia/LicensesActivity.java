/*
 * An activity whose whole screen is the licenses view that AboutPage builds for it.
 */
package io.github.torvetia;

import android.app.Activity;
import android.os.Bundle;

public final class LicensesActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AboutPage.buildLicensesScreen(this));
    }
}
