package cn.lorreren.octopus.aspirit.bean;

import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of one task: the stages and result codes it went through, comma separated, its task
 * id and its page events.
 */
public class LogInfoBean {
    public String stage = "";
    public String task_id;
    public List<CrawledInfoBean> crawled_infos = new ArrayList<>();
}
