/*
 * Runs a web login task in a WebView that OctopusMainPresenter drives, and ends it by sending a
 * result code through passResult. onCreate stores the start time in TaskTracker, starts a timeout
 * check that runs every 10 s on handleData, reads the channel code, and builds the toolbar and the
 * WebView. initView then starts the task, either at once or after a location-permission request.
 * MainWebViewClient passes page events to the presenter; H5WebViewClient, installed by
 * setH5WebVeiwClient, adds each load to TaskTracker and turns a task-id URL into the result.
 * isTaskFinish is the shared flag: passResult sets it, and the timer runnables, the network
 * receiver and the WebView callbacks check it so they stop once a result is sent. passResult then
 * tears down the WebView and presenter, starts OctopusIntentService and calls the callback from
 * a_2.a().n() before finishing.
 */
package cn.lorreren.octopus.aspirit.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorreren.octopus.aspirit.R;
import cn.lorreren.octopus.aspirit.bean.LogInfoBean;
import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;
import cn.lorreren.octopus.aspirit.net.OctopusIntentService;
import cn.lorreren.octopus.aspirit.utils.f;
import cn.lorreren.octopus.aspirit.utils.i;
import cn.lorreren.octopus.aspirit.utils.SharedPreferencesUtil;
import cn.lorreren.octopus.aspirit.utils.TaskTracker;
import cn.lorreren.octopus.aspirit.view.ActivityHolder;
import cn.lorreren.octopus.aspirit.view.CircleProgerssView;
import cn.lorreren.octopus.aspirit.view.LoadingDialog;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OctopusMainActivity extends AppCompatActivity {

    public WebView mWebView;
    public String channelCode;
    public String app_name;
    public String finishUrl;
    public Toolbar mToolBar;
    public ProgressBar mWebVPb;
    public TextView mTitleTv;
    /**
     * Created in onCreate before initView uses it and nulled in onDestroy. After that,
     * MainWebViewClient finishes the activity instead of passing events on.
     */
    public OctopusMainPresenter presenter;
    public boolean isShowSSL = false;
    /**
     * Cleared only by onPermission for request code 101. The timeout runnable in calTimeout then
     * stops at its next run.
     */
    public boolean isContinue = true;
    /**
     * Set first thing in passResult. After that, the WebView clients, both timer runnables and
     * networkReceiver return early instead of acting.
     */
    public boolean isTaskFinish = false;
    // 流程走到哪一步
    public int currentStage = 169;
    /**
     * Makes MainWebViewClient stamp tracker.b only for the first page that finishes, not for later
     * pages.
     */
    public boolean isFirstFinish = false;
    /**
     * Shared by the runnable in loadCircleViewProgress, the message-1 branch of handleData and
     * passResult, which pins it at 100.
     */
    public int progress = 0;
    public LoadingDialog dialog;
    public LinearLayout mLoadProgressLayout;
    public CircleProgerssView mCircleView;
    // 结果返回时使用的 taskId
    public String taskId;

    /**
     * Runs on the thread that constructs the activity. Message 0 is one timeout check, sent by
     * calTimeout on every tick; message 1 pushes progress into the circle view. The branches are
     * tried in order and at most one reports per check. The branches for 21, 22, 27 and 28 also
     * record their code as a stage; the branch for 23 does not.
     */
    public Handler handleData = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                TaskTracker tracker = TaskTracker.getInstance();
                long time = System.currentTimeMillis();
                // Matches while tracker.b is still 0, which MainWebViewClient changes on the first
                // finished page. 120000 ms is 2 minutes after the start time onCreate put in
                // tracker.a. With checks at 0, 10, 20 s and so on, a page that never finishes is
                // reported at the check at 120 s. Overwriting tracker.b keeps this branch from
                // matching again.
                if (tracker.b == 0 && (time - tracker.a) >= 120000) {
                    i.b("超时线程(登陆页面加载超时)--mLoginPageFinished:" + tracker.b);
                    tracker.b = time;
                    passResult(21);
                    TaskTracker.getInstance().addStage(OctopusMainActivity.this, 21);
                    return false;
                } else if (tracker.c == 0 && tracker.b != 0 && (time - tracker.b) >= 300000) {
                    i.b("超时线程已处理(登陆页面加载完成，但是用户没有点击登陆按钮)--mLoginBtnClickTime:" + tracker.c);
                    tracker.c = time;
                    passResult(22);
                    TaskTracker.getInstance().addStage(OctopusMainActivity.this, 22);
                    return false;
                } else if (tracker.d == 0 && tracker.c != 0 && (time - tracker.c) >= 300000) {
                    i.b("超时线程已处理(用户点击了登陆按钮，但是一直没有登陆成功)--mLoginSuccessTime:" + tracker.d);
                    tracker.d = time;
                    passResult(27);
                    TaskTracker.getInstance().addStage(OctopusMainActivity.this, 27);
                    return false;
                } else if (tracker.e >= 0) {
                    i.b("超时线程已处理(本地浏览器爬取超时)--mLoginAchieveTime");
                    if ((time - tracker.e) >= 480000) {
                        tracker.e = time;
                        passResult(28);
                        TaskTracker.getInstance().addStage(OctopusMainActivity.this, 28);
                        return false;
                    }
                } else if (tracker.f != 0 && (time - tracker.f) >= 720000) {
                    i.b("超时线程已处理(任务创建接口超时了)--mLoginAchieveTime  not");
                    passResult(23);
                    return false;
                }
            } else if (msg.what == 1) {
                // Clamps the shared counter so the circle view never receives more than 100.
                if (progress >= 100) {
                    progress = 100;
                }
                setmCircleViewProgress(progress);
            }
            return false;
        }
    });

    /**
     * Drives the thin top progress bar: hidden at 100, shown again and updated for any lower
     * value. It does nothing once the task has finished.
     */
    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isTaskFinish) {
                return;
            }
            super.onProgressChanged(view, newProgress);
            if (mWebVPb != null) {
                if (newProgress == 100) {
                    mWebVPb.setVisibility(View.GONE);
                } else {
                    if (mWebVPb.getVisibility() == View.GONE) {
                        mWebVPb.setVisibility(View.VISIBLE);
                    }
                    mWebVPb.setProgress(newProgress);
                }
            }
        }
    }


    /**
     * Used by the loading dialog so Back still reaches showWarnDialog while the dialog covers the
     * page. Only the first key down of a press counts, so one press acts once.
     */
    DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                i.b("fragment keyback");
                showWarnDialog();
                return true;
            }
            return false;
        }
    };

    /**
     * Client that initView installs for the login pages. Each page event goes to the presenter. If
     * the presenter has already been nulled, the activity finishes instead.
     */
    private class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (isTaskFinish) {
                return;
            }
            i.b("onPageFinished:" + System.currentTimeMillis() + "==" + url);
            finishUrl = url;
            if (presenter != null) {
                presenter.onPageFinished(url);
            } else {
                finish();
            }
            // Only the first finished page stamps tracker.b. That disables the first timeout
            // branch in handleData and starts the 5-minute clock of the second.
            if (!isFirstFinish) {
                TaskTracker.getInstance().b = System.currentTimeMillis();
                isFirstFinish = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // markLoginSubmitted runs before the isTaskFinish check, so it is also called for
            // pages that start after a result was sent.
            if (presenter != null) {
                presenter.markLoginSubmitted();
            }
            if (isTaskFinish) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            if (presenter != null) {
                presenter.onPageStarted(url);
            } else {
                finish();
            }
            i.b("onPageStarted:" + url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (isTaskFinish) {
                return;
            }
            if (presenter != null) {
                presenter.onReceivedError(failingUrl, errorCode, description);
            } else {
                finish();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // After a result, returning false lets the WebView load the URL itself, and nothing is
            // added to TaskTracker.
            if (isTaskFinish) {
                return false;
            }
            // Every intercepted navigation is added to TaskTracker with code 0 and a prefixed URL,
            // and the default handling then decides.
            CrawledInfoBean crawledInfoBean = new CrawledInfoBean();
            crawledInfoBean.code = "0";
            crawledInfoBean.url = "shouldOverrideUrlLoading:" + url;
            TaskTracker.getInstance().addCrawledInfo(crawledInfoBean, OctopusMainActivity.this);
            i.b("shouldOverrideUrlLoading:" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            if (isTaskFinish) {
                return;
            }
            super.onReceivedSslError(view, handler, error);
            i.b("onReceivedSslError:" + view.getUrl());
        }
    }

    /**
     * Client installed by setH5WebVeiwClient. It shows the loading dialog while a page loads and
     * adds start, finish, error and navigation entries to TaskTracker with elapsed times. A
     * navigation to the task-id URL becomes the final result.
     */
    private class H5WebViewClient extends WebViewClient {

        /**
         * Time of the latest onPageStarted in this client instance; cost_time on finish and on
         * error is measured from it.
         */
        private long startTime;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isTaskFinish) {
                return;
            }
            if (presenter != null) {
                presenter.onH5PageFinished(url);
            }
            // Hides the loading dialog that onPageStarted showed for this load.
            setDialogState(View.GONE, -1);
            Long endTime = System.currentTimeMillis();
            CrawledInfoBean info = new CrawledInfoBean();
            info.code = "0";
            info.url = "H5onFinishLoadUrl:" + view.getUrl();
            info.cost_time = "" + (endTime - startTime);
            TaskTracker.getInstance().addCrawledInfo(info, OctopusMainActivity.this);

            i.b("h5 onPageFinished:" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (presenter != null) {
                presenter.markLoginSubmitted();
            }
            if (isTaskFinish) {
                return;
            }
            CrawledInfoBean info = new CrawledInfoBean();
            info.code = "0";
            info.url = "H5onStartLoadUrl:" + url;
            TaskTracker.getInstance().addCrawledInfo(info, OctopusMainActivity.this);
            startTime = System.currentTimeMillis();
            setDialogState(View.VISIBLE, -1);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (isTaskFinish) {
                return;
            }
            // An error also hides the dialog. It records errorCode as the code, along with the
            // description and the time since the page started.
            setDialogState(View.GONE, -1);
            Long endTime = System.currentTimeMillis();
            CrawledInfoBean info = new CrawledInfoBean();
            info.code = "" + errorCode;
            info.url = "H5onReceivedError:" + failingUrl;
            info.message = description;
            info.cost_time = "" + (endTime - startTime);
            TaskTracker.getInstance().addCrawledInfo(info, OctopusMainActivity.this);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // After a result, returning true cancels every further navigation.
            if (isTaskFinish) {
                return true;
            }
            CrawledInfoBean info = new CrawledInfoBean();
            info.code = "0";
            info.url = "H5shouldOverrideUrlLoading:" + url;
            TaskTracker.getInstance().addCrawledInfo(info, OctopusMainActivity.this);
            String fixURL = presenter.getLoginFallbackUrl(url);
            // A non-empty fall-back URL restarts the login and cancels this navigation.
            if (!TextUtils.isEmpty(fixURL)) {
                i.b("H5  shouldOverrideUrlLoading:" + url + ", fixURL=>" + fixURL);
                loadLogin();
                return true;
            }
            if (url != null && url.startsWith("https://taskid")) {
                String[] data = url.split("&");
                if (data.length >= 2 && data[1] != null && !"".equals(data[1])) {
                    String[] taskData = data[1].split("=");
                    if (taskData.length >= 2) {
                        taskId = taskData[1];
                        passResult(0);
                        i.b("taskId" + taskData[1]);
                        return true;
                    }
                }
                passResult(26);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Kept from onCreateOptionsMenu so removeMenu can clear the toolbar items.
     */
    private Menu menu;

    /**
     * 是否有网络
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi is checked first, and mobile only when Wi-Fi is not available. If neither is
            // available before a result exists, the task ends with code 10. A null
            // ConnectivityManager leaves the task untouched.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            boolean hasNetwork = false;
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null) {
                    hasNetwork = info.isAvailable();
                }

                if (!hasNetwork) {
                    info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (info != null) {
                        hasNetwork = info.isAvailable();
                    }
                }

                if (!hasNetwork && !isTaskFinish) {
                    passResult(10);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录开始时间
        TaskTracker.getInstance().a = System.currentTimeMillis();
        setContentView(R.layout.activity_fragment);
        // calTimeout starts before the intent is checked, so the timeout chain also exists for an
        // activity that finishes just below; onDestroy removes it.
        calTimeout();
        Intent intent = getIntent();
        // channelCode is checked only when the extra is present; without the extra it stays null
        // and setup continues.
        if (intent != null && intent.hasExtra("octopus_intent_data")) {
            channelCode = intent.getStringExtra("octopus_intent_data");
            if (channelCode == null || "".equals(channelCode)) {
                showMsg(getResources().getString(R.string.octopus_data_error));
                finish();
                return;
            }
        }
        app_name = intent.getStringExtra("cotopus_intent_app_name");
        presenter = new OctopusMainPresenter(this);
        i.b("OctopusMainActivity onCreate");
        ActivityHolder.getInstance().setActivity(OctopusMainActivity.this);
        initNav();
        initView();
    }

    // 流程计时
    public void calTimeout() {
        // Only the first run is on the new thread. After that, postDelayed reschedules the
        // runnable every 10 s on handleData's thread. The chain stops once the task finishes,
        // isContinue is cleared or onDestroy removes it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both flags are read on every run, so setting either one stops the chain without
                // removing it from handleData.
                if (isTaskFinish) {
                    return;
                }
                if (!isContinue) {
                    return;
                }
                handleData.sendEmptyMessage(0);
                handleData.postDelayed(this, 10 * 1000);
            }
        }).start();
    }

    /**
     * Builds the toolbar. The navigation button and Back both lead to showWarnDialog, and the
     * refresh item restarts the login. Each appearance value returned by a_2.a() is applied only
     * when greater than zero, so zero or a negative value keeps the layout default.
     */
    public void initNav() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The translucent status flag is set only on API 19 and 20. From 21 on, the status bar
        // colour comes from bodyBg below.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mTitleTv = (TextView) findViewById(R.id.webview_title_tv);
        mToolBar.setTitle("");
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWarnDialog();
            }
        });
        mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_refresh) {
                    loadLogin();
                }
                return false;
            }
        });
        int navIcon = cn.lorreren.octopus.aspirit.b.a_2.a().h();
        if (navIcon > 0) {
            mToolBar.setNavigationIcon(navIcon);
        }
        int toolbarBg = cn.lorreren.octopus.aspirit.b.a_2.a().g();
        if (toolbarBg > 0)
            mToolBar.setBackgroundResource(toolbarBg);
        int bodyBg = cn.lorreren.octopus.aspirit.b.a_2.a().l();
        if (bodyBg > 0) {
            findViewById(R.id.webview_bg).setBackgroundResource(bodyBg);
            // The same bodyBg resource serves as the body background and, on API 21 and up, as the
            // status bar colour.
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setStatusBarColor(getResources().getColor(bodyBg));
        }

        int titleTextColor = cn.lorreren.octopus.aspirit.b.a_2.a().i();
        if (titleTextColor > 0) {
            mTitleTv.setTextColor(getResources().getColor(titleTextColor));
        }
        int titleTextSize = cn.lorreren.octopus.aspirit.b.a_2.a().j();
        if (titleTextSize > 0) {
            mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        }
        int titleGravity = cn.lorreren.octopus.aspirit.b.a_2.a().k();
        if (titleGravity > 0) {
            // Gravity needs new Toolbar layout params with wrap-content size; the returned value
            // is used as it is.
            Toolbar.LayoutParams toolbarLayParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbarLayParams.gravity = titleGravity;
            mTitleTv.setLayoutParams(toolbarLayParams);
        }
    }

    /**
     * Registers the connectivity receiver, builds the WebView in code, adds it to webview_layout
     * and then starts the task. Cookies and web storage are wiped and caching is turned off before
     * any page loads; passResult wipes them again at the end.
     */
    public void initView() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        dialog = new LoadingDialog(this);
        // The loading dialog gets onKeyListener so Back still works while the dialog covers the
        // page.
        dialog.setOnKeyListener(onKeyListener);
        mWebView = new WebView(OctopusMainActivity.this);
        if (Build.VERSION.SDK_INT >= 19) {
            //关闭WebView 的硬件加速
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mLoadProgressLayout = findViewById(R.id.load_progress_view);
        mCircleView = findViewById(R.id.progress_view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        LinearLayout webviewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        mWebVPb = (ProgressBar) findViewById(R.id.web_pro);
        webviewLayout.addView(mWebView);
        WebSettings settings = mWebView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        //允许JS打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().removeAllCookie();
        WebStorage.getInstance().deleteAllData();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= 21)
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        MainWebViewClient webClient = new MainWebViewClient();
        mWebView.setWebViewClient(webClient);
        mWebView.setWebChromeClient(new ProgressChromeClient());
        // f.d is set to 0 here; passResult sets it to 1.
        f.d = 0;
        // Below API 23 the task starts right away. From 23 on, it starts in onPermission with
        // request code 100 after the location request, whether or not the user grants it.
        if (Build.VERSION.SDK_INT < 23) {
            // 从外部应用返回时不重新开始任务
            if (isAccessTask(getIntent())) {
                return;
            }
            presenter.startTask(channelCode, app_name);
        } else {
            requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
        // On API levels below 23, the early return for an intent carrying the result-code extra
        // skips this call. Otherwise showProtocol runs right after the task start or the
        // permission request.
        presenter.showProtocol(this);
    }

    /**
     * 判断当前Activity是否为从whatapp返回
     */
    public boolean isAccessTask(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Any intent carrying this extra returns true, so the caller starts no new task; false
        // means a fresh start. Codes 60 to 63 and 66 end the task with that code at full progress.
        // Codes 64, 65 and 0 record the stage and ask the presenter to reload the finished URL.
        // Any other value returns true with no action.
        if (intent.hasExtra("octopus_whatapp_result_code")) {

            int stage = intent.getIntExtra("octopus_whatapp_result_code", -1);
            switch (stage) {
                case 60:
                case 61:
                case 62:
                case 63:
                case 66:
                    setmCircleViewProgress(100);
                    passResult(stage);
                    return true;
                case 64:
                case 65:
                    setCurrentStage(stage);
                    presenter.reloadFinishUrl(this);
                    return true;
                case 0:
                    setCurrentStage(stage);
                    presenter.reloadFinishUrl(this);
                    return true;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Used by the refresh item and by the fall-back path in H5WebViewClient; does nothing once
     * onDestroy has nulled the presenter.
     */
    public void loadLogin() {
        if (presenter != null) {
            presenter.loadLogin();
        }
    }

    /**
     * Null or empty URLs are ignored, and so is any call made when there is no WebView.
     */
    public void loadUrl(String url) {
        i.b("webView loadURL=>" + url);
        if (mWebView != null && url != null && !"".equals(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.octopus_menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        i.b("main activity --onDestroy");
        // initView registers the receiver; an empty channel code finishes before it runs.
        if (intentFilter != null)
            unregisterReceiver(networkReceiver);
        networkReceiver = null;
        // Ends the timeout and progress ticks: a task that finished without passResult reports nothing later.
        handleData.removeCallbacksAndMessages(null);
        // The presenter is stopped here as well as in passResult, so an activity closed without a
        // result still stops it.
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }

        // Dropping these references makes later calls such as loadUrl, setDialogState and
        // setmCircleViewProgress do nothing.
        if (null != dialog) {
            dialog = null;
        }
        if (mWebVPb != null) {
            mWebVPb = null;
        }
        if (mCircleView != null) {
            mCircleView = null;
        }
        if (mWebView != null) {
            mWebView = null;
        }
    }

    //点击返回上一页面而不是退出浏览器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key-down events also reach showWarnDialog here, unlike onKeyListener, which
        // takes only the first.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            i.b("activity keyback");
            showWarnDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        i.b("onRestoreInstanceState----");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        i.b("onNewIntent-------");
        // The return value is ignored: a reused activity only handles the result-code extra and
        // never starts a new task from here.
        isAccessTask(intent);
    }

    /**
     * Exposes the presenter's bridge to page JavaScript under the name bridge; needs initView to
     * have created mWebView first.
     */
    public void setJsCallBack(OctopusMainPresenter.JsBridge callBack) {
        if (callBack != null) {
            mWebView.addJavascriptInterface(callBack, "bridge");
        }
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    /**
     * Asks only for permissions not yet granted. When
     * all are held, onPermission runs at once with a null denied list.
     */
    public void requestPermission(String[] permissions, final int requestCode) {
        if (permissions == null) return;
        if (permissions.length == 0) return;
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0, len = permissions.length; i < len; i++) {
            int state = android.support.v4.app.ActivityCompat.checkSelfPermission(this, permissions[i]);
            if (state == PackageManager.PERMISSION_DENIED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), requestCode);
        } else {
            onPermission(null, requestCode);
        }
    }

    public void removeMenu() {
        if (menu != null) {
            menu.clear();
        }

    }

    /**
     * Updates currentStage, which forceExit reports as the result code, and adds the stage to
     * TaskTracker.
     */
    public void setCurrentStage(int stage) {
        currentStage = stage;
        TaskTracker.getInstance().addStage(this, stage);
    }

    public int getCurrentState() {
        return currentStage;
    }

    public View getWebView() {
        return mWebView;
    }

    public String getWebViewUserAgent() {
        if (mWebView == null) {
            return "";
        }
        return mWebView.getSettings().getUserAgentString();
    }

    /**
     * Replaces MainWebViewClient for later loads. Each call creates a new H5WebViewClient, so its
     * start time begins unset.
     */
    public void setH5WebVeiwClient() {
        mWebView.setWebViewClient(new H5WebViewClient());
        mWebView.setWebChromeClient(new ProgressChromeClient());
    }

    /**
     * Blocks network images and automatic image loading; setWebViewLoadImg undoes both.
     */
    public void setWebViewNoImg() {
        if (mWebView == null) {
            return;
        }
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.getSettings().setLoadsImagesAutomatically(false);
    }

    public void setWebViewLoadImg() {
        if (mWebView == null) {
            return;
        }
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
    }

    public void setWebViewState(int visibility) {
        if (mWebView != null) {
            mWebView.setVisibility(visibility);
        }
    }

    /**
     * Appends ,cancel to the stage text of the TaskTracker log info, then ends with currentStage
     * as the result code. That code is 169 unless setCurrentStage has run.
     */
    public void forceExit() {
        LogInfoBean info = TaskTracker.getInstance().getLogInfo();
        info.stage += ",cancel";
        passResult(currentStage);
    }

    public void setWebViewUserAgent(String userAgent) {
        if (mWebView == null) {
            return;
        }
        mWebView.getSettings().setUserAgentString(userAgent);
    }

    /**
     * VISIBLE shows the dialog with the string resourceID, or with the default loading text when
     * resourceID is zero or less; callers here pass -1. Any other visibility dismisses the dialog.
     */
    public void setDialogState(int visibility, int resourceID) {
        if (dialog != null) {
            if (visibility == View.VISIBLE) {
                String dialogMsg = resourceID > 0 ? getResources().getString(resourceID) : getResources().getString(R.string.octopus_loading_data);
                dialog.show(dialogMsg);
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Non-null only after initView has registered networkReceiver; onDestroy uses it as the test
     * for registration.
     */
    IntentFilter intentFilter;

    /**
     * The denied list is passed to i.b only and otherwise ignored. Request 100 starts the task
     * unless the intent carries the result-code extra; 101 clears isContinue.
     */
    public void onPermission(String[] deniedPermsions, int requestCode) {
        i.b("onPermission, deniedPermsions==>" + Arrays.toString(deniedPermsions));
        switch (requestCode) {
            case 100:
                if (!isAccessTask(getIntent())) {
                    presenter.startTask(channelCode, app_name);
                }
                break;
            case 101:
                isContinue = false;
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the all-granted path in requestPermission, this always passes an array, which is
     * empty when nothing was denied. permissions and grantResults are read pairwise by index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denyPerms = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                denyPerms.add(permissions[i]);
            }
        }
        onPermission(denyPerms.toArray(new String[denyPerms.size()]), requestCode);
    }

    private android.app.AlertDialog exitDialog = null;
    private Dialog protocolDialog = null;

    /**
     * Web history is used first. When there is none, a_2.a().m() decides whether to exit at once
     * through forceExit or ask first. The confirm dialog is built once and reused; confirming
     * calls forceExit, and cancelling only dismisses it.
     */
    public void showWarnDialog() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        if (!cn.lorreren.octopus.aspirit.b.a_2.a().m()) {
            forceExit();
            return;
        }
        if (exitDialog == null) {
            AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
            dialogBuild.setMessage(getResources().getString(R.string.octopus_task_canclemsg));
            dialogBuild.setTitle(getResources().getString(R.string.octopus_task_dialogtitle));
            dialogBuild.setPositiveButton(getResources().getString(R.string.octopus_task_dialogconfirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            forceExit();
                        }
                    });
            dialogBuild.setNegativeButton(getResources().getString(R.string.octopus_task_dialogcancle), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            exitDialog = dialogBuild.create();
        }
        exitDialog.show();
        i.b("dialog show something");
    }

    /**
     * Creates the dialog once and shows the same instance on later calls.
     */
    public void showProtocolDialog() {
        if (protocolDialog != null) {
            protocolDialog.show();
            return;
        }
        protocolDialog = new AlertDialog.Builder(this).create();
        // show() comes before setContentView because an AlertDialog builds its own content when
        // first shown, which would replace a layout set earlier. The findViewById calls below also
        // need the layout in place.
        protocolDialog.show();
        Window window = protocolDialog.getWindow();
        window.setContentView(R.layout.dialog_protocal);
        window.setBackgroundDrawableResource(R.drawable.bg_round_bg);
        protocolDialog.findViewById(R.id.protocol_cancle).setOnClickListener(protocolClickListener);
        protocolDialog.findViewById(R.id.protocol_confirm).setOnClickListener(protocolClickListener);
        // Neither outside touches nor Back can close it, so the user must choose a button.
        protocolDialog.setCanceledOnTouchOutside(false);
        protocolDialog.setCancelable(false);
        PackageManager pm = getPackageManager();
        // The title is formatted with the app's label resource. If the package lookup fails, the
        // title and content keep their layout text and the content gets no click listener.
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            int appNameId = info.applicationInfo.labelRes;
            String appName = getResources().getString(appNameId);
            TextView title = protocolDialog.findViewById(R.id.dialog_title);
            title.setText(String.format(getString(R.string.octopus_protocal_permission), appName));
            TextView content = protocolDialog.findViewById(R.id.dialog_content);
            content.setOnClickListener(protocolClickListener);
            content.setText(Html.fromHtml(getString(R.string.octopus_protocal)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel ends the task with -2. Confirm only closes the dialog and lets the flow continue.
     * Tapping the content text opens ProtocolActivity and leaves the dialog open.
     */
    private View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.protocol_cancle) {
                protocolDialog.dismiss();
                passResult(-2);
            } else if (id == R.id.protocol_confirm) {
                protocolDialog.dismiss();

            } else if (id == R.id.dialog_content) {
                Intent intent = new Intent(OctopusMainActivity.this, ProtocolActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Shows the progress layout and starts a counter that reschedules itself like calTimeout: the
     * first run is on a new thread, later runs on handleData's thread, each sending message 1.
     * Example: values 1 to 5 wait 1 s, 6 to 79 wait 2 s, 80 to 90 wait 4 s and 91 to 96 wait 6 s,
     * so 97 arrives after 5 + 148 + 44 + 36 = 233 s. From then on it waits 30 s and stays at 100.
     */
    public void loadCircleViewProgress() {
        if (mLoadProgressLayout != null) {
            mLoadProgressLayout.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only isTaskFinish or onDestroy stops this chain; isContinue has no effect on it.
                if (isTaskFinish) {
                    return;
                }
                progress++;
                int time = 1;
                if (progress >= 100) {
                    progress = 100;
                }
                // 进度越高，刷新间隔越长
                if (progress >= 97) {
                    time = 30;
                } else if (progress > 90) {
                    time = 6;
                } else if (progress >= 80) {
                    time = 4;
                } else if (progress > 5) {
                    time = 2;
                }
                handleData.sendEmptyMessage(1);
                handleData.postDelayed(this, time * 1000);
            }
        }).start();
    }

    public void setmCircleViewProgress(int circleProgress) {
        if (mCircleView != null) {
            mCircleView.setProgress(circleProgress);
        }
    }

    /**
     * isTaskFinish is set before anything else so every callback and runnable that checks it stops
     * during the teardown below. The WebView is cleared and destroyed, but the field keeps the
     * reference. Cookies and web storage are wiped as they were at start.
     */
    public void passResult(int resultCode) {
        isTaskFinish = true;
        progress = 100;
        setmCircleViewProgress(progress);
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        TaskTracker.getInstance().addStage(this, resultCode);
        CookieManager.getInstance().removeAllCookie();
        WebStorage.getInstance().deleteAllData();
        if (presenter != null) {
            presenter.stop();
            presenter.detach();
        }
        setDialogState(View.GONE, -1);
        f.d = 1;
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
            mWebView.clearHistory();
            mWebView.destroy();
        }
        // An empty taskId falls back to the saved octopus_taskid value, and if that is empty too,
        // to the current time in milliseconds as text.
        SharedPreferencesUtil sharePreference = new SharedPreferencesUtil(this);
        if (taskId == null || "".equals(taskId)) {
            taskId = sharePreference.getString("octopus_taskid", "");
        }
        if ("".equals(taskId)) {
            taskId = "" + System.currentTimeMillis();
        }
        TaskTracker.getInstance().getLogInfo().task_id = taskId;
        // From Android O the service is started with startForegroundService, because background
        // service starts are restricted there.
        Intent intent = new Intent(this, OctopusIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // When a_2.a().n() returns an object, it receives the result code and the final taskId
        // before the activity finishes.
        cn.lorreren.octopus.aspirit.b.b callBack = cn.lorreren.octopus.aspirit.b.a_2.a().n();
        if (callBack != null) {
            i.b("taskCallBack---resultCode->:" + resultCode);
            callBack.a(resultCode, taskId);
        }
        finish();
        System.gc();
        i.b("Over---resultCode->:" + resultCode);
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
