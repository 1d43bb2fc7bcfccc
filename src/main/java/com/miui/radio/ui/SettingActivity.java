/*
 * Adds SettingFragment to the content view only on first creation; after a recreate the fragment
 * manager restores it, so adding it again would stack a second copy.
 */
package com.miui.radio.ui;

import android.app.Fragment;
import android.os.Bundle;

import miui.app.Activity;

/**
 * Hosts the settings screen, SettingFragment.
 */
public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, Fragment.instantiate(this, SettingFragment.class.getName()))
                    .commit();
        }
    }
}
