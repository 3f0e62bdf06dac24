package cn.lorreren.octopus.aspirit.bean.base;

/**
 * One page event of a task, as it goes into the uploaded log.
 */
public class CrawledInfoBean {
    public String code;
    public String url;
    public String message;
    // 页面加载耗时（毫秒）
    public String cost_time;
}
