package core.dashcam.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * A titled dialog with one radio button per option, the selected one checked.
 */
public class RadioDialog extends Dialog {

    private final RadioGroup group;

    public RadioDialog(Context context, String title, List<String> options, int selected) {
        super(context);
        setTitle(title);
        group = new RadioGroup(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        group.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < options.size(); i++) {
            RadioButton button = new RadioButton(context);
            // The option's index is the button's id, so a checked id is the chosen index.
            button.setId(i);
            button.setText(options.get(i));
            group.addView(button);
        }
        group.check(selected);
        setContentView(group);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        group.setOnCheckedChangeListener(listener);
    }
}
