/*
 * Shows the shared log strings from LogUtil as HTML with the newest entry first. A button handler
 * empties the log.
 */
package by.dalviria.dayaz.android.common.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogListActivity extends Activity {

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        textView = (TextView) findViewById(R.id.TextView_Log);

        // Reverses a copy, so the shared list keeps its order and only the display puts the newest
        // entry on top.
        List<String> logList = new ArrayList<String>();
        logList.addAll(LogUtil.getResponsList());
        Collections.reverse(logList);

        String log = "";
        for (String item : logList) {
            log += item;
        }
        // Entries hold HTML markup, such as the error lines LogUtil builds, so they are rendered
        // through Html.fromHtml.
        textView.setText(Html.fromHtml(log));
    }

    public void onClearClick(View view) {
        // Clears the shared list itself, not a copy, so any later reader sees the log as empty
        // too.
        LogUtil.getResponsList().clear();
        textView.setText("");
    }
}
