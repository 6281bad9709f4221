/*
 * Shows the about screen: after inflating the layout, it appends the device's Android release to
 * the text already in one label and writes the app's version name, prefixed with "V ", into
 * another.
 */
package com.quavelor.iris.fullwave.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quavelor.iris.fullwave.R;

/**
 * The about Activity
 */
public class AboutActivity extends AppCompatActivity {

    private TextView androidRelease;
    private TextView aboutVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        androidRelease = findViewById(R.id.android_release_v);
        aboutVersion = findViewById(R.id.numberVersion);
        // Appends instead of replacing, so the layout's own text stays in front of the release
        // string as its label.
        androidRelease.setText(androidRelease.getText() + Build.VERSION.RELEASE);

        try {
            // Looks up this app's own package; if the lookup throws, the version label keeps the
            // text from the layout.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            aboutVersion.setText("V " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

    }
}
