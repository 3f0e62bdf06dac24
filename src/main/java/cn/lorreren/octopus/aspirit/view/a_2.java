package cn.lorreren.octopus.aspirit.view;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen of the running task.
 */
public class a_2 {
    private static final a_2 instance = new a_2();
    private WeakReference<Activity> activity;

    public static a_2 d() {
        return instance;
    }

    public void a(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
