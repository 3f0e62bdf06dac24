package cn.lorreren.octopus.aspirit.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a crawl page loads.
 */
public class b extends ProgressDialog {

    public b(Context context) {
        super(context);
        setCancelable(false);
    }

    public void a(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    public void a(String msg) {
        setMessage(msg);
        show();
    }

    public void a() {
        dismiss();
    }
}
