/*
 * Serves a list of menu entries to an AdapterView as plain text rows, one per entry, each showing
 * the entry's label and reporting the entry's own id as its row id.
 */
package core.media.app.module.medialist.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the more menu; an item's id is its menu id.
 */
public class MoreMenuAdapter extends BaseAdapter {

    private final List<MoreMenuItem> items;

    public MoreMenuAdapter(List<MoreMenuItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoreMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A click handler that receives the row id gets the menu id directly, with no need to look
        // the position up again.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused when one is passed in; the cast below relies on
        // simple_list_item_1 having a TextView as its root.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(items.get(position).label);
        return view;
    }
}
