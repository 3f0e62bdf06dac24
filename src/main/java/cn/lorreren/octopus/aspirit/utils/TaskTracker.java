package cn.lorreren.octopus.aspirit.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.lorreren.octopus.aspirit.bean.LogInfoBean;
import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;

/**
 * Tracks the running task: when each step happened and the log that is uploaded at its end.
 */
public class TaskTracker {
    private static TaskTracker instance = new TaskTracker();

    // 任务开始
    public long a;
    // 登录页面加载完成
    public long b;
    // 用户提交登录
    public long c;
    // 登录成功
    public long d;
    // 开始爬取，-1 表示还没有开始
    public long e = -1;
    // 开始创建任务
    public long f;
    private LogInfoBean logInfo = new LogInfoBean();

    public static TaskTracker getInstance() {
        return instance;
    }

    /**
     * Starts a fresh record for a new task.
     */
    public static void reset() {
        instance = new TaskTracker();
    }

    public void addStage(Context context, int stage) {
        logInfo.stage = TextUtils.isEmpty(logInfo.stage) ? "" + stage : logInfo.stage + "," + stage;
    }

    public void addCrawledInfo(CrawledInfoBean info, Context context) {
        logInfo.crawled_infos.add(info);
    }

    public LogInfoBean getLogInfo() {
        return logInfo;
    }
}
