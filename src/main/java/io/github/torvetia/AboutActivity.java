/*
 * Builds the about screen through AboutPage in onCreate and hands it a callback that starts
 * LicensesActivity when invoked.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 关于页面 Activity，将页面构建委托给 AboutPage。
public final class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AboutPage.buildAboutScreen(
                this, () -> startActivity(new Intent(this, LicensesActivity.class))));
    }
}
