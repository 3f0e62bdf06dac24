package cn.lorreren.octopus.aspirit.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a crawl page loads.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public void show(String msg) {
        setMessage(msg);
        show();
    }
}
