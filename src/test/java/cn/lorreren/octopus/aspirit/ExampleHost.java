/*
 * Runs one task end to end under Robolectric and prints each step. A TaskServer is started and set
 * on the manager with a printing callback, and the host activity launches the SDK screen; then the
 * location permission is granted and the login page is awaited. Login is mimicked by calling the
 * WebViewClient callbacks by hand, the crawl page's redirect target ends the task, and the upload
 * service runs until the server holds a log. If the channel request fails, it prints the toast and
 * stops early.
 */
package cn.lorreren.octopus.aspirit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.QbSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import cn.lorreren.octopus.aspirit.activity.OctopusMainActivity;
import cn.lorreren.octopus.aspirit.net.OctopusIntentService;
import taskserver.TaskServer;

/**
 * The example, not a test: a host app starts a task through the SDK's manager, and this class
 * plays that host, Android and the browser around the SDK, printing each step. Run it with
 * `mvn -B -q test -Dtest=ExampleHost [-Dchannel=CODE]`; the channels are in
 * stubs/taskserver/channels.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Polls every 10 ms for at most 500 rounds (about 5 s), idling the main looper each time so
     * answers posted from background threads run; on timeout it just returns.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the caller can read the Location header itself.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void run() throws Exception {
        TaskServer server = new TaskServer(0);
        System.out.println("task server (stand-in) on " + server.url());
        // Switches off the web view library's own request and upload setting, so only the task
        // server is contacted.
        QbSdk.initTbsSettings(Collections.singletonMap(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false"));
        cn.lorreren.octopus.aspirit.b.a_2 manager = cn.lorreren.octopus.aspirit.b.a_2.a();
        manager.setServerUrl(server.url());
        manager.setCallBack((code, taskId) -> System.out.println("host callback: code=" + code + " task_id=" + taskId));

        String channel = System.getProperty("channel", "bank");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startTask(host, channel, "示例应用");
        // Robolectric records startActivity instead of launching; the recorded intent is used to
        // build the SDK's activity by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        System.out.println("host started " + intent.getComponent().getShortClassName() + " for channel " + channel);
        OctopusMainActivity activity = Robolectric.buildActivity(OctopusMainActivity.class, intent).setup().get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Calling the result method directly with request code 100 mimics the user granting both
        // location permissions.
        activity.onRequestPermissionsResult(100, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("user granted the location permission");

        WebView web = (WebView) activity.mWebView.getView();
        // One of two outcomes ends the wait: the login page is loaded, or the channel request
        // failed and the data error toast appeared.
        await(() -> shadowOf(web).getLastLoadedUrl() != null || ShadowToast.getTextOfLatestToast() != null);
        if (shadowOf(web).getLastLoadedUrl() == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            server.stop();
            return;
        }
        String login = shadowOf(web).getLastLoadedUrl();
        System.out.println("title " + activity.mTitleTv.getText() + ", login page " + login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads nothing and fires no callbacks, so the example calls them
        // itself; this marks the login page as loaded.
        client.onPageFinished(web, login);
        String success;
        try (InputStream in = open(server.url() + "/channel?channel_code=" + channel).getInputStream()) {
            // The channel is asked for again directly to learn its success_url; the \A delimiter
            // makes Scanner return the whole body as one token.
            success = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("success_url");
        }
        System.out.println("user logs in; the site goes on to " + success);
        // A page start after the login page counts as the login being submitted, and the success
        // page finishing creates the task.
        client.onPageStarted(web, success, null);
        client.onPageFinished(web, success);

        // The crawl URL from the task answer is the first URL that is neither the login nor the
        // success page.
        await(() -> !login.equals(shadowOf(web).getLastLoadedUrl()) && !success.equals(shadowOf(web).getLastLoadedUrl()));
        String crawl = shadowOf(web).getLastLoadedUrl();
        // The crawl page answers with a redirect, and its Location is the URL the task ends on.
        String end = open(crawl).getHeaderField("Location");
        System.out.println("crawl page " + crawl + " ends on " + end);
        // Handing the end URL to the client ends the task, which reports to the host callback and
        // starts the upload service.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("Android starts " + upload.getComponent().getShortClassName());
        // Robolectric does not run services by itself; startCommand calls onStartCommand, whose
        // worker thread then posts the log.
        Robolectric.buildService(OctopusIntentService.class, upload).create().startCommand(0, 1);
        // server.logs gains an entry once the POST to /log arrives.
        await(() -> !server.logs.isEmpty());
        server.stop();
    }
}
