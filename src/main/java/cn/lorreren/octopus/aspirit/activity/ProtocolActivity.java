/*
 * Builds its screen in code rather than from a layout: the agreement string sits in a padded
 * TextView inside a ScrollView, so text of any length can be scrolled.
 */
package cn.lorreren.octopus.aspirit.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorreren.octopus.aspirit.R;

/**
 * Shows the data agreement; the action bar's Up arrow and Back return to the task.
 */
public class ProtocolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView text = new TextView(this);
        // Converts 16 dp to pixels by the screen density; on a density-2.0 screen the padding is
        // 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.octopus_protocol_text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Ending this activity uncovers the screen that started it.
        finish();
        // Returning true tells the support library that the Up navigation was handled here.
        return true;
    }
}
