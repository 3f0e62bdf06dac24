package cn.lorreren.octopus.aspirit.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.lorreren.octopus.aspirit.bean.LogInfoBean;
import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;

/**
 * Tracks the running task: when each step happened and the log that is uploaded at its end.
 */
public class a_2 {
    private static a_2 instance = new a_2();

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

    public static a_2 b() {
        return instance;
    }

    /**
     * Starts a fresh record for a new task.
     */
    public static void reset() {
        instance = new a_2();
    }

    public void a(Context context, int stage) {
        logInfo.stage = TextUtils.isEmpty(logInfo.stage) ? "" + stage : logInfo.stage + "," + stage;
    }

    public void a(CrawledInfoBean info, Context context) {
        logInfo.crawled_infos.add(info);
    }

    public LogInfoBean c() {
        return logInfo;
    }
}
