package com.miui.radio;

import android.app.Application;

import com.miui.radio.utils.ApplicationHelper;

/**
 * The app's Application: hands the process's start and memory trims to ApplicationHelper.
 */
public class RadioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationHelper.instance().onApplicationCreate(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ApplicationHelper.instance().onTrimMemory(level);
    }
}
