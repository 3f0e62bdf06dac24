/*
 * Runs as an IntentService: onStartCommand first puts the service in the foreground on Android O
 * and later, then the base class queues the intent for onHandleIntent on its worker thread. The
 * upload reads the log from the TaskTracker singleton rather than from the intent, so it sends
 * whatever the tracker holds when the worker runs. Any failure is written to the SDK log and the
 * upload is dropped.
 */
package cn.lorreren.octopus.aspirit.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.lorreren.octopus.aspirit.R;
import cn.lorreren.octopus.aspirit.bean.LogInfoBean;
import cn.lorreren.octopus.aspirit.bean.base.CrawledInfoBean;
import cn.lorreren.octopus.aspirit.utils.i;
import cn.lorreren.octopus.aspirit.utils.TaskTracker;

/**
 * Uploads the ended task's log to the task server (POST /log, as JSON). From API 26 the activity
 * starts it as a foreground service, so it shows its notification while it works.
 */
public class OctopusIntentService extends IntentService {

    public OctopusIntentService() {
        super("OctopusIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates it, so doing this on every
            // start is harmless.
            NotificationChannel channel = new NotificationChannel("octopus", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            // A service started with startForegroundService must call startForeground soon after,
            // or the system stops the app; the notification id has to be non-zero.
            startForeground(1, new Notification.Builder(this, "octopus")
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
        // The base class hands the intent to its worker thread, which calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogInfoBean info = TaskTracker.getInstance().getLogInfo();
        try {
            JSONArray infos = new JSONArray();
            // A null field leaves its key out, since JSONObject.put with a null value removes the
            // key.
            for (CrawledInfoBean crawledInfo : info.crawled_infos) {
                infos.put(new JSONObject().put("code", crawledInfo.code).put("url", crawledInfo.url)
                        .put("message", crawledInfo.message).put("cost_time", crawledInfo.cost_time));
            }
            JSONObject json = new JSONObject().put("stage", info.stage).put("task_id", info.task_id)
                    .put("crawled_infos", infos);
            // The base URL comes from the manager singleton, so it must be set before a task ends;
            // a null base gives a malformed URL and ends in the catch.
            String server = cn.lorreren.octopus.aspirit.b.a_2.a().getServerUrl();
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/log").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // The body is written and the stream closed before the response is read.
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request if needed and waits for the server's status line.
            i.b("log uploaded: " + connection.getResponseCode());
        } catch (Exception e) {
            // Network, JSON and URL errors all land here; nothing is retried.
            i.b("log upload failed: " + e);
        }
    }
}
