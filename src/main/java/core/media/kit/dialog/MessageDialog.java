/*
 * The Builder collects the title, the message and the button texts and listeners, turning resource
 * ids into strings at once through its context. create builds a fresh dialog from these values,
 * shows the title only if one was set and reveals only the buttons that were given text. Each
 * button passes the dialog and its standard which value to its listener, so one listener can serve
 * both buttons.
 */
package core.media.kit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quarero.dcdz.R;

/**
 * A message with up to two buttons. A button with a listener calls it and leaves closing to it; a
 * button without one closes the dialog.
 */
public class MessageDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_message_dialog);
        titleView = findViewById(R.id.media_dialog_title);
        messageView = findViewById(R.id.media_dialog_message);
    }

    /**
     * Gives callers the message view so they can alter it after the dialog is built.
     */
    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Shows the button with the given text and wires its click; which is passed on to the
     * listener, and create passes BUTTON_NEGATIVE or BUTTON_POSITIVE here.
     */
    private void setButton(int viewId, CharSequence text, final DialogInterface.OnClickListener listener,
            final int which) {
        Button button = findViewById(viewId);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Calling a setter again replaces the earlier value, so the last call before create wins.
         */
        public Builder setTitle(int resId) {
            title = context.getString(resId);
            return this;
        }

        public Builder setMessage(int resId) {
            message = context.getString(resId);
            return this;
        }

        public Builder setMessage(String text) {
            message = text;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeText = context.getString(resId);
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveText = context.getString(resId);
            positiveListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog, so one builder can produce several. The message is always
         * set and shows empty when null, while an unset title or button keeps its layout default.
         */
        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog(context);
            if (title != null) {
                dialog.titleView.setText(title);
                dialog.titleView.setVisibility(View.VISIBLE);
            }
            dialog.messageView.setText(message);
            if (negativeText != null) {
                dialog.setButton(R.id.media_dialog_negative, negativeText, negativeListener,
                        DialogInterface.BUTTON_NEGATIVE);
            }
            if (positiveText != null) {
                dialog.setButton(R.id.media_dialog_positive, positiveText, positiveListener,
                        DialogInterface.BUTTON_POSITIVE);
            }
            return dialog;
        }

        /**
         * Does what create does, then shows the dialog and returns it so the caller can dismiss it
         * later.
         */
        public MessageDialog show() {
            MessageDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
