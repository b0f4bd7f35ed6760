/*
 * Builds a dialog with no title bar from its layout and keeps the message, bar and cancel button
 * for later updates. While the work runs elsewhere, the owner pushes status text and a progress
 * from 0 to 100 into it.
 */
package core.media.kit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarero.dcdz.R;

/**
 * Progress of a download: a title, a status line, a percent bar and a Cancel button. Cancel only
 * calls its listener; the owner closes the dialog when the task ends.
 */
public class DownloadProgressDialog extends Dialog {

    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button cancelButton;

    public DownloadProgressDialog(Context context, String title) {
        super(context);
        // Android requires the window feature to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_progress_dialog);
        ((TextView) findViewById(R.id.media_progress_title)).setText(title);
        messageView = findViewById(R.id.media_progress_message);
        progressBar = findViewById(R.id.media_progress_bar);
        cancelButton = findViewById(R.id.media_progress_cancel);
        // With a maximum of 100, setProgress takes a percentage directly: 37 fills the bar 37
        // percent.
        progressBar.setMax(100);
    }

    public void setCancelButton(final DialogInterface.OnClickListener listener) {
        // The button shows only once a listener is set, and the listener receives this dialog and
        // BUTTON_NEGATIVE, as a standard negative button would pass.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(DownloadProgressDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }
}
