/*
 * Drives the SDK under Robolectric through the manager singleton and the activity's fields. Each
 * test gets a new TaskServer and a callback that stores the last result code and task id, which
 * the assertions read; null code means no result was reported. Server calls answer on background
 * threads, so tests wait with await, which idles the main looper until a condition holds or about
 * 5 s pass. Robolectric's WebView loads no pages, so tests call the WebViewClient and
 * WebChromeClient callbacks by hand and compare the last URL handed to loadUrl.
 */
package cn.lorreren.octopus.aspirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.lorreren.octopus.aspirit.activity.OctopusMainActivity;
import cn.lorreren.octopus.aspirit.activity.ProtocolActivity;
import cn.lorreren.octopus.aspirit.net.OctopusIntentService;
import cn.lorreren.octopus.aspirit.utils.SharedPreferencesUtil;
import cn.lorreren.octopus.aspirit.utils.TaskTracker;
import taskserver.TaskServer;

/**
 * A host app's tasks, started through the manager and run against the stand-in task server.
 */
@RunWith(RobolectricTestRunner.class)
public class OctopusTaskTest {
    /**
     * These must equal the login_url and success_url the server returns for channel "bank"; loaded
     * URLs are compared with them exactly.
     */
    private static final String LOGIN = "https://bank.example.com/login";
    private static final String SUCCESS = "https://bank.example.com/account";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private TaskServer server;
    private ActivityController<OctopusMainActivity> controller;
    private OctopusMainActivity activity;
    /**
     * Boxed so that null means the host callback has not fired.
     */
    private Integer code;
    private String taskId;

    @Before
    public void setUp() throws Exception {
        server = new TaskServer(0);
        // The manager is a process-wide singleton, so each setting a test may change is set again
        // here.
        manager().setServerUrl(server.url());
        manager().setConfirmExit(true);
        manager().setCallBack((resultCode, id) -> {
            code = resultCode;
            taskId = id;
        });
        // Granted up front so a started task goes on to the channel request without a permission
        // prompt; one test denies it again.
        shadowOf(app).grantPermissions(LOCATION);
        // The host keeps the TBS SDK from sending requests of its own: no server but the stand-in is reached.
        QbSdk.initTbsSettings(new HashMap<>(Collections.singletonMap(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false")));
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one starts with a new server.
        server.stop();
    }

    private static cn.lorreren.octopus.aspirit.b.a_2 manager() {
        return cn.lorreren.octopus.aspirit.b.a_2.a();
    }

    private static TaskTracker tracker() {
        return TaskTracker.getInstance();
    }

    private OctopusMainActivity start(Intent intent) {
        // setup() runs create, start and resume, so the activity has read its intent and begun the
        // task by the time this returns.
        controller = Robolectric.buildActivity(OctopusMainActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** Starts a task as the host app's screen does. */
    private Intent startTask(String channel) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager().startTask(host, channel, "App");
        // The intent Robolectric recorded is the one the manager built; callers either check it or
        // launch it.
        return shadowOf(host).getNextStartedActivity();
    }

    private OctopusMainActivity start(String channel) {
        return start(startTask(channel));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about 5 s, idling the main looper so answers posted
        // from the presenter's threads are delivered; the assert below fails the test on timeout.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private WebView web() {
        return (WebView) activity.mWebView.getView();
    }

    private String url() {
        // Only the last URL given to loadUrl, since nothing really loads.
        return shadowOf(web()).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private void login() throws Exception {
        start("bank");
        await(() -> LOGIN.equals(url()));
    }

    /** Login page loaded, a navigation, the success page: the crawl stage follows. */
    private void crawl() throws Exception {
        login();
        // Order matters: the login page must finish first, so the next page start counts as a
        // submit; the success page finishing then creates the task.
        client().onPageFinished(web(), LOGIN);
        client().onPageStarted(web(), SUCCESS, null);
        client().onPageFinished(web(), SUCCESS);
        // The task answer's crawl_url points at the server's /crawl path.
        await(() -> url().startsWith(server.url() + "/crawl"));
    }

    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void managerStartsTaskWithChannelAndFreshRecord() {
        // The record is dirtied first so that the asserts prove startTask replaced the tracker; e
        // back at -1 means the crawl has not started.
        tracker().b = 5;
        Intent intent = startTask("bank");
        assertEquals(OctopusMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bank", intent.getStringExtra("octopus_intent_data"));
        assertEquals("App", intent.getStringExtra("cotopus_intent_app_name"));
        assertEquals(0, tracker().b);
        assertEquals(-1, tracker().e);
    }

    @Test
    public void emptyChannelShowsDataErrorAndFinishes() throws Exception {
        // With an empty channel code the activity shows the data error toast and finishes without
        // calling the server.
        start("");
        assertEquals(app.getString(R.string.octopus_data_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Thread.sleep(200);
        // The pause gives background work time to finish before the activity is torn down.
        controller.pause().stop().destroy();
        // A start stamp of 0 makes the task look very old, so any timeout tick still queued would
        // end it; idling 10 s then shows no result reaches the host after destroy.
        tracker().a = 0;
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(code);
    }

    @Test
    public void locationPermissionThenLoginPageUnderAppName() throws Exception {
        // Denied before the start, so the activity must ask, with request code 100.
        shadowOf(app).denyPermissions(LOCATION);
        start("bank");
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Nothing loads while the permission answer is still pending.
        assertNull(url());
        // Fine location granted and coarse denied still lets the task go on to the login page.
        activity.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        await(() -> LOGIN.equals(url()));
        assertEquals("App", activity.mTitleTv.getText().toString());
    }

    @Test
    public void unknownChannelShowsDataErrorInsteadOfLoginPage() throws Exception {
        // The server knows no channel "nope"; the failed request makes the presenter show the data
        // error, and no login page is loaded.
        start("nope");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.octopus_data_error), ShadowToast.getTextOfLatestToast());
        assertNull(url());
    }

    @Test
    public void loginFlowStampsSubmitAndSuccessThenCrawls() throws Exception {
        login();
        client().onPageStarted(web(), LOGIN, null);
        // A page start before the login page has finished does not count as a submit:
        // markLoginSubmitted needs b set, and b is still 0.
        assertEquals(0, tracker().c);
        client().onPageFinished(web(), LOGIN);
        assertTrue(tracker().b > 0);
        assertEquals(LOGIN, activity.finishUrl);
        // An error on a sub-URL is logged with its description but stamps no submit; only a page
        // start does.
        client().onReceivedError(web(), -2, "offline", LOGIN + "/x");
        assertEquals(0, tracker().c);
        client().onPageStarted(web(), SUCCESS, null);
        assertTrue(tracker().c > 0);
        assertEquals(0, tracker().d);
        client().onPageFinished(web(), SUCCESS);
        assertTrue(tracker().d > 0);
        // The log holds: 0 start of LOGIN, 1 finish of LOGIN, 2 the error with "offline" as its
        // message, 3 start of SUCCESS.
        assertEquals("offline", tracker().getLogInfo().crawled_infos.get(2).message);
        assertEquals("onPageStarted:" + SUCCESS, tracker().getLogInfo().crawled_infos.get(3).url);
        await(() -> url().startsWith(server.url() + "/crawl"));
    }

    @Test
    public void crawlStageCreatesTaskAndEndsWithItsId() throws Exception {
        crawl();
        assertTrue(tracker().f > 0);
        // f is stamped before the create request is sent and e when its answer arrives, so e is
        // never below f.
        assertTrue(tracker().e >= tracker().f);
        String id = activity.taskId;
        // The crawl URL carries the task id the server issued, and the same id is saved under
        // "octopus_taskid".
        assertEquals(server.url() + "/crawl?task_id=" + id, url());
        assertEquals(id, new SharedPreferencesUtil(app).getString("octopus_taskid", ""));
        // The crawl stage hides the web view, blocks its images, shows the progress layout and
        // empties the toolbar menu.
        assertEquals(View.GONE, web().getVisibility());
        assertTrue(web().getSettings().getBlockNetworkImage());
        assertEquals(View.VISIBLE, activity.mLoadProgressLayout.getVisibility());
        assertFalse(activity.mToolBar.getMenu().hasVisibleItems());
        // The crawl page redirects to its end URL; passing that URL to the client ends the task
        // with code 0 and the issued id.
        HttpURLConnection connection = (HttpURLConnection) new URL(url()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String end = connection.getHeaderField("Location");
        assertTrue(client().shouldOverrideUrlLoading(web(), end));
        assertEquals(Integer.valueOf(0), code);
        assertEquals(id, taskId);
    }

    @Test
    public void crawlFallingOnLoginRestartsItAndMalformedTaskIdEnds26() throws Exception {
        crawl();
        String crawlUrl = url();
        // Any URL that starts with login_url, query included, is intercepted as a fall back on
        // login: the login page is loaded again, shown and with images on.
        assertTrue(client().shouldOverrideUrlLoading(web(), LOGIN + "?expired=1"));
        assertEquals(LOGIN, url());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertFalse(web().getSettings().getBlockNetworkImage());
        // The success page during the crawl resumes it at the saved crawl URL and hides the web
        // view again, with no new task created.
        client().onPageFinished(web(), SUCCESS);
        assertEquals(crawlUrl, url());
        assertEquals(View.GONE, web().getVisibility());
        assertNull(code);
        // An end URL whose task id the activity rejects ends the task with code 26.
        client().shouldOverrideUrlLoading(web(), "https://taskid?code=0");
        assertEquals(Integer.valueOf(26), code);
    }

    /** Sets the tracker's stamps as ages in ms (0 unset) and runs one timeout tick. */
    private Integer tick(long a, long b, long c, long d, long e, long f) {
        // start goes through the manager's startTask, which resets the tracker, so each tick
        // begins with a fresh record before the stamps are written.
        start("bank");
        long now = System.currentTimeMillis();
        tracker().a = now - a;
        tracker().b = b == 0 ? 0 : now - b;
        tracker().c = c == 0 ? 0 : now - c;
        tracker().d = d == 0 ? 0 : now - d;
        tracker().e = e == 0 ? -1 : now - e;
        tracker().f = f == 0 ? 0 : now - f;
        // Cleared so a result from an earlier tick cannot pass for this one.
        code = null;
        // Message 0 runs the timeout check at once, without waiting for the real timer.
        activity.handleData.dispatchMessage(Message.obtain(activity.handleData, 0));
        return code;
    }

    @Test
    public void timeoutsEndEachStageOnlyOnceItsTimeIsUp() {
        long day = 86400000;
        // Started 119 s ago with no login page yet: nothing; at 120 s (next asserts) the task ends
        // with 21.
        assertNull(tick(119000, 0, 0, 0, 0, 0));
        // Crawl started 479 s ago: nothing; at 480 s it ends with 28.
        assertNull(tick(day, day, day, day, 479000, day));
        assertEquals(Integer.valueOf(21), tick(120000, 0, 0, 0, 0, 0));
        // Login page loaded 300 s ago with no submit: 22. Submitted 300 s ago with no success: 27.
        assertEquals(Integer.valueOf(22), tick(day, 300000, 0, 0, 0, 0));
        assertEquals(Integer.valueOf(27), tick(day, day, 300000, 0, 0, 0));
        assertEquals(Integer.valueOf(28), tick(day, day, day, day, 480000, day));
        // Task creation began 720 s ago and the crawl never started: 23.
        assertEquals(Integer.valueOf(23), tick(day, day, day, day, 0, 720000));
        // The tracker is fresh for each tick, so the stage log holds only this tick's code.
        assertEquals("23", tracker().getLogInfo().stage);
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeExit() throws Exception {
        login();
        shadowOf(web()).setCanGoBack(true);
        // With history present, Back goes back in the web view.
        pressBack();
        activity.setDialogState(View.VISIBLE, -1);
        // Back on the shown loading dialog also goes back in history, for 2 goBack calls in all.
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        // Without history, Back asks before leaving.
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button keeps the task running, so no result is reported.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(code);
        for (int n = 0; n < activity.mToolBar.getChildCount(); n++) {
            if (activity.mToolBar.getChildAt(n) instanceof ImageButton) {
                activity.mToolBar.getChildAt(n).performClick();
            }
        }
        // The positive button ends the task with code 169, and the stage log records the cancel
        // before the code.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(169), code);
        assertEquals(",cancel,169", tracker().getLogInfo().stage);
    }

    @Test
    public void backExitsStraightAwayWithoutConfirmation() throws Exception {
        // With confirmation off, Back ends the task at once with the same code 169.
        manager().setConfirmExit(false);
        start("bank");
        pressBack();
        assertEquals(Integer.valueOf(169), code);
    }

    @Test
    public void refreshReloadsLoginPage() throws Exception {
        login();
        // Loading another page by hand does not change where refresh goes: the refresh action
        // brings back the login page.
        activity.loadUrl("https://bank.example.com/other");
        activity.mToolBar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(LOGIN, url());
    }

    @Test
    public void lostNetworkEnds10() {
        start("bank");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi and mobile are both marked disconnected before the connectivity broadcast, which
        // ends the task with code 10.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(10), code);
    }

    @Test
    public void protocolDialogOpensAgreementClosesOrEndsMinus2() {
        start("bank");
        // The JsBridge object is registered under the name "bridge" before the protocol dialog
        // shows.
        assertNotNull(shadowOf(web()).getJavascriptInterface("bridge"));
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.octopus_protocal_permission, app.getString(R.string.app_name)),
                ((TextView) protocol.findViewById(R.id.dialog_title)).getText().toString());
        // Clicking the dialog's content opens ProtocolActivity, whose Up navigation reports it as
        // handled.
        protocol.findViewById(R.id.dialog_content).performClick();
        Intent agreement = shadowOf(app).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ProtocolActivity.class, agreement).setup().get().onSupportNavigateUp());
        // Confirm closes the dialog with no result; after the dialog is shown again, cancel ends
        // the task with -2.
        protocol.findViewById(R.id.protocol_confirm).performClick();
        assertFalse(protocol.isShowing());
        assertNull(code);
        activity.showProtocolDialog();
        protocol.findViewById(R.id.protocol_cancle).performClick();
        assertEquals(Integer.valueOf(-2), code);
    }

    @Test
    public void returnFromOtherAppContinuesOrEnds() throws Exception {
        // Launched as if coming back from another app with result 64, which becomes the current
        // state and the first stage.
        start(new Intent(app, OctopusMainActivity.class).putExtra("octopus_intent_data", "bank")
                .putExtra("octopus_whatapp_result_code", 64));
        assertEquals(64, activity.getCurrentState());
        activity.finishUrl = LOGIN;
        // Result 0 keeps the task going and reloads finishUrl, with no result reported.
        controller.newIntent(new Intent().putExtra("octopus_whatapp_result_code", 0));
        assertEquals(0, activity.getCurrentState());
        assertEquals(LOGIN, url());
        assertNull(code);
        // Result 63 ends the task with that code; the stage log lists each received code in order.
        controller.newIntent(new Intent().putExtra("octopus_whatapp_result_code", 63));
        assertEquals(Integer.valueOf(63), code);
        assertEquals("64,0,63", tracker().getLogInfo().stage);
    }

    @Test
    public void endingWipesCookiesReportsAndUploadsLog() throws Exception {
        // A task id saved earlier is what the callback gets when the running task has none of its
        // own.
        new SharedPreferencesUtil(app).putString("octopus_taskid", "saved");
        login();
        client().onPageFinished(web(), LOGIN);
        android.webkit.CookieManager.getInstance().setCookie(LOGIN, "session=1");
        // Ending the task wipes the cookies, reports to the host and starts the upload service.
        activity.passResult(5);
        assertNull(android.webkit.CookieManager.getInstance().getCookie(LOGIN));
        assertEquals(Integer.valueOf(5), code);
        assertEquals("saved", taskId);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(OctopusIntentService.class.getName(), intent.getComponent().getClassName());
        // startCommand runs onStartCommand; the foreground notification shows that the test runs
        // at Android O or later.
        ServiceController<OctopusIntentService> service = Robolectric.buildService(OctopusIntentService.class, intent).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        await(() -> !server.logs.isEmpty());
        JSONObject log = new JSONObject(server.logs.get(0));
        assertEquals("5", log.getString("stage"));
        assertEquals("saved", log.getString("task_id"));
        // The first logged event is the login page finishing, since no other client callback ran
        // before it.
        assertEquals("onPageFinished:" + LOGIN, log.getJSONArray("crawled_infos").getJSONObject(0).getString("url"));
    }

    @Test
    public void endingWithoutTaskIdReportsTheTime() {
        start("bank");
        long before = System.currentTimeMillis();
        activity.passResult(5);
        // With no task id in this test, the callback gets the current time in ms as the id.
        assertTrue(Long.parseLong(taskId) >= before);
    }

    @Test
    public void themePageBarAndProgressRing() throws Exception {
        manager().setToolbarBackground(android.R.color.black);
        manager().setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        manager().setTitleColor(android.R.color.holo_red_dark);
        manager().setTitleSize(20);
        manager().setTitleGravity(Gravity.END);
        manager().setBodyColor(android.R.color.white);
        login();
        // Clearing the theme after the activity is built leaves the applied look in place, so the
        // asserts prove it was read at start.
        manager().setToolbarBackground(0);
        manager().setNavigationIcon(0);
        manager().setTitleColor(0);
        manager().setTitleSize(0);
        manager().setTitleGravity(0);
        manager().setBodyColor(0);
        assertEquals(app.getColor(android.R.color.holo_red_dark), activity.mTitleTv.getCurrentTextColor());
        // The title size is in sp: 20 × scaledDensity pixels.
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, activity.mTitleTv.getTextSize(), 0.01);
        assertEquals(Gravity.END, ((Toolbar.LayoutParams) activity.mTitleTv.getLayoutParams()).gravity);
        // bodyColor is what colours the status bar.
        assertEquals(app.getColor(android.R.color.white), activity.getWindow().getStatusBarColor());
        assertNotNull(activity.mToolBar.getNavigationIcon());
        // Progress below 100 shows the bar with that value, and 100 hides it.
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals(View.VISIBLE, activity.mWebVPb.getVisibility());
        assertEquals(40, activity.mWebVPb.getProgress());
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 100);
        assertEquals(View.GONE, activity.mWebVPb.getVisibility());
        activity.progress = 150;
        // Message 1 caps the ring's progress at 100, so 150 becomes 100.
        activity.handleData.dispatchMessage(Message.obtain(activity.handleData, 1));
        assertEquals(100, activity.progress);
    }

    @Test
    public void publicCallsActOnTheWebViewAndDialog() throws Exception {
        login();
        activity.setWebViewUserAgent("agent/1");
        assertEquals("agent/1", activity.getWebViewUserAgent());
        // An empty URL is ignored, and the login page stays loaded.
        activity.loadUrl("");
        assertEquals(LOGIN, url());
        // VISIBLE with a string id shows the dialog with that message, and INVISIBLE hides it.
        activity.setDialogState(View.VISIBLE, R.string.octopus_refresh);
        assertTrue(activity.dialog.isShowing());
        assertEquals(app.getString(R.string.octopus_refresh), shadowOf(activity.dialog).getMessage().toString());
        activity.setDialogState(View.INVISIBLE, -1);
        assertFalse(activity.dialog.isShowing());
    }
}
