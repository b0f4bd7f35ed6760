/*
 * Displays the last DVR connection log and the common troubleshooting text from DvrStatus. A
 * placeholder string replaces either one when it is empty. The copy button puts both shown texts
 * on the clipboard as one string.
 */
package com.quarero.app.common.connect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.dcdz.R;

import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

public class ConnectionLogActivity extends BaseActivity {
    /**
     * Set in onCreate from the shown texts, placeholders included, and read by clickCopy.
     */
    public String logText;

    /**
     * The argument serves as both the clip label and its text. A failure toast appears only when
     * the clipboard service is unavailable.
     */
    public final void copyToClipboard(String label) {
        ClipboardManager clipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipMgr != null) {
            clipMgr.setPrimaryClip(ClipData.newPlainText(label, label));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickCopy(View view) {
        copyToClipboard(this.logText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_log);
        TextView connectMsgTextView = (TextView) findViewById(R.id.tv_connect_msg);
        TextView resultMsgTextView = (TextView) findViewById(R.id.tv_result_msg);
        TextView commonMsgTextView = (TextView) findViewById(R.id.tv_common_msg);
        String connectMsg = DvrStatus.getConnectLog();
        if (TextUtils.isEmpty(connectMsg)) {
            connectMsg = getString(R.string.no_connect_log);
        }
        connectMsgTextView.setText(connectMsg);
        String resultMsg = DvrStatus.getCommonSteps();
        if (TextUtils.isEmpty(resultMsg)) {
            resultMsg = getString(R.string.see_common_steps);
        }
        resultMsgTextView.setText(resultMsg);
        // Built from the shown values, so an empty log still copies its placeholder message.
        this.logText = connectMsg + resultMsg;
        commonMsgTextView.setText(R.string.connect_common_steps_des);
    }
}
