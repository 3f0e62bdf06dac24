package cn.lorreren.octopus.aspirit.b;

import android.content.Context;
import android.content.Intent;

import cn.lorreren.octopus.aspirit.activity.OctopusMainActivity;
import cn.lorreren.octopus.aspirit.utils.TaskTracker;

/**
 * The SDK's entry for the host app: its theme, its callback, the task server, and the start of a
 * task. Each theme value is a resource id; 0 keeps the SDK's own look.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    private int toolbarBackground;
    private int navigationIcon;
    private int titleColor;
    private int titleSize;
    private int titleGravity;
    private int bodyColor;
    private boolean confirmExit = true;
    private b callBack;
    private String serverUrl;

    public static a_2 a() {
        return instance;
    }

    /**
     * Starts a task for a channel; the callback set by setCallBack gets its result code and task
     * id.
     */
    public void startTask(Context context, String channelCode, String appName) {
        TaskTracker.reset();
        Intent intent = new Intent(context, OctopusMainActivity.class);
        intent.putExtra("octopus_intent_data", channelCode);
        intent.putExtra("cotopus_intent_app_name", appName);
        context.startActivity(intent);
    }

    public int g() {
        return toolbarBackground;
    }

    public int h() {
        return navigationIcon;
    }

    public int i() {
        return titleColor;
    }

    public int j() {
        return titleSize;
    }

    public int k() {
        return titleGravity;
    }

    public int l() {
        return bodyColor;
    }

    public boolean m() {
        return confirmExit;
    }

    public b n() {
        return callBack;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setToolbarBackground(int toolbarBackground) {
        this.toolbarBackground = toolbarBackground;
    }

    public void setNavigationIcon(int navigationIcon) {
        this.navigationIcon = navigationIcon;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
    }

    public void setBodyColor(int bodyColor) {
        this.bodyColor = bodyColor;
    }

    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }

    public void setCallBack(b callBack) {
        this.callBack = callBack;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
