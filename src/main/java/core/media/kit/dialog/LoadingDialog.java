/*
 * A spinner dialog with no title bar that neither the back key nor an outside tap can close, so
 * only the code that showed it can dismiss it.
 */
package core.media.kit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quarero.dcdz.R;

/**
 * A spinner with an optional message, shown while the app waits; the user cannot close it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_loading_dialog);
        TextView text = findViewById(R.id.media_loading_text);
        text.setText(message);
        // A null or empty message sets the text view to GONE, leaving just the spinner.
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
