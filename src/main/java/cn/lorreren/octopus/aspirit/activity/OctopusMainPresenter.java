package cn.lorreren.octopus.aspirit.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.lorreren.octopus.aspirit.R;
import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;
import cn.lorreren.octopus.aspirit.utils.i;
import cn.lorreren.octopus.aspirit.utils.SharedPreferencesUtil;
import cn.lorreren.octopus.aspirit.utils.TaskTracker;

/**
 * Runs one task for OctopusMainActivity: asks the task server for the channel, follows the login
 * flow, creates the task on the server once the user has logged in and starts the crawl stage.
 * Server calls run on their own thread and their answers come back on the main thread.
 */
public class OctopusMainPresenter {
    private OctopusMainActivity activity;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stopped;
    private String channelCode;
    private String loginUrl;
    private String successUrl;
    private String crawlUrl;

    public OctopusMainPresenter(OctopusMainActivity activity) {
        this.activity = activity;
    }

    /**
     * The page scripts' "bridge": a login click counts as the login being submitted.
     */
    public class JsBridge {
        @JavascriptInterface
        public void loginClick() {
            markLoginSubmitted();
        }
    }

    public void startTask(String channelCode, String appName) {
        this.channelCode = channelCode;
        activity.setTitle(appName);
        request("/channel?channel_code=" + encode(channelCode), null, new Answer() {
            @Override
            public void run(JSONObject json) {
                loginUrl = json.optString("login_url");
                successUrl = json.optString("success_url");
                activity.loadUrl(loginUrl);
            }
        });
    }

    /**
     * A page started loading: the first one after the login page has loaded means the user
     * submitted the login.
     */
    public void markLoginSubmitted() {
        TaskTracker tracker = TaskTracker.getInstance();
        if (tracker.b != 0 && tracker.c == 0) {
            tracker.c = System.currentTimeMillis();
        }
    }

    public void onPageStarted(String url) {
        log("0", "onPageStarted:" + url, null);
    }

    public void onPageFinished(String url) {
        log("0", "onPageFinished:" + url, null);
        TaskTracker tracker = TaskTracker.getInstance();
        if (isSuccessUrl(url) && tracker.d == 0) {
            tracker.d = System.currentTimeMillis();
            createTask();
        }
    }

    public void onReceivedError(String url, int code, String desc) {
        log("" + code, "onReceivedError:" + url, desc);
    }

    /**
     * A crawl page finished. The success URL here means the user logged in again after the crawl
     * fell back on the login page, so the crawl resumes.
     */
    public void onH5PageFinished(String url) {
        if (isSuccessUrl(url)) {
            activity.setWebViewNoImg();
            activity.setWebViewState(View.GONE);
            activity.loadUrl(crawlUrl);
        }
    }

    /**
     * The login URL when url falls back on the login page, else "".
     */
    public String getLoginFallbackUrl(String url) {
        return loginUrl != null && url != null && url.startsWith(loginUrl) ? loginUrl : "";
    }

    public void loadLogin() {
        activity.setWebViewLoadImg();
        activity.setWebViewState(View.VISIBLE);
        activity.loadUrl(loginUrl);
    }

    public void stop() {
        stopped = true;
    }

    public void detach() {
        activity = null;
    }

    public void showProtocol(OctopusMainActivity activity) {
        activity.setJsCallBack(new JsBridge());
        activity.showProtocolDialog();
    }

    public void reloadFinishUrl(OctopusMainActivity activity) {
        activity.loadUrl(activity.finishUrl);
    }

    private boolean isSuccessUrl(String url) {
        return successUrl != null && url != null && url.startsWith(successUrl);
    }

    private void createTask() {
        TaskTracker.getInstance().f = System.currentTimeMillis();
        request("/task", "channel_code=" + encode(channelCode), new Answer() {
            @Override
            public void run(JSONObject json) {
                String taskId = json.optString("task_id");
                activity.setTaskId(taskId);
                new SharedPreferencesUtil(activity).putString("octopus_taskid", taskId);
                crawlUrl = json.optString("crawl_url");
                TaskTracker.getInstance().e = System.currentTimeMillis();
                activity.removeMenu();
                activity.setWebViewNoImg();
                activity.setWebViewState(View.GONE);
                activity.loadCircleViewProgress();
                activity.setH5WebVeiwClient();
                activity.loadUrl(crawlUrl);
            }
        });
    }

    private void log(String code, String url, String message) {
        CrawledInfoBean info = new CrawledInfoBean();
        info.code = code;
        info.url = url;
        info.message = message;
        TaskTracker.getInstance().addCrawledInfo(info, activity);
        i.b(url);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private interface Answer {
        void run(JSONObject json);
    }

    /**
     * GET path (POST when form is not null) on the task server. The answer reaches the main thread
     * unless the task has stopped by then; a failed call shows the data error and leaves the task
     * to its timeout.
     */
    private void request(final String path, final String form, final Answer answer) {
        final String server = cn.lorreren.octopus.aspirit.b.a_2.a().getServerUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                    if (form != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    json = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    i.b("request " + path + " failed: " + e);
                }
                final JSONObject result = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped || activity == null) {
                            return;
                        }
                        if (result == null) {
                            activity.showMsg(activity.getString(R.string.octopus_data_error));
                        } else {
                            answer.run(result);
                        }
                    }
                });
            }
        }).start();
    }
}
