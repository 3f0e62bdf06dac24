/*
 * Holds one process-wide weak reference to an activity; each setActivity replaces it, and the
 * reference does not keep the activity alive by itself.
 */
package cn.lorreren.octopus.aspirit.view;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen of the running task.
 */
public class ActivityHolder {
    private static final ActivityHolder instance = new ActivityHolder();
    private WeakReference<Activity> activity;

    public static ActivityHolder getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
