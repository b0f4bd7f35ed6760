/*
 * Modal list dialog in which the user picks event videos to download or skips them. Selection is
 * stored in each MediaItem's checked flag, so toggling changes the caller's items themselves. Each
 * change goes through updateSelectAllState, which counts checked items, sets the select-all label,
 * redraws the rows and enables download only when something is checked. Skip and download both
 * dismiss the dialog before calling the listener; back and outside touches do not close it.
 */
package app.dorvera.connect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

    public ListView listView;   //listView
    public EventItemAdapter adapter;  //adapter
    public Button selectAllButton;  //全选
    public Button downloadButton;  //下载
    /**
     * Shared by every row; getView reuses the single Date for each row instead of making a new
     * one.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    public Date date = new Date();

    //事件回调接口
    public interface OnEventActionListener {
        void onSkip();

        void onDownload(List<MediaItem> selected);
    }

    //构造对话框
    public EventSelectDialog(Context context, List<MediaItem> eventList, final OnEventActionListener listener) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.event_video_dialog);

        listView = (ListView) findViewById(R.id.video_list);
        adapter = new EventItemAdapter(context);
        listView.setAdapter(adapter);
        // Rows come straight from the caller's list, so their checked flags are the initial row
        // state.
        adapter.addAll(eventList);
        listView.setOnItemClickListener(this);

        Button skipButton = (Button) findViewById(R.id.event_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onSkip();
            }
        });

        downloadButton = (Button) findViewById(R.id.event_download);
        // Download starts disabled and is re-evaluated only by updateSelectAllState.
        setDownloadEnabled(false);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MediaItem> selected = collectChecked();
                // Extra guard for an empty selection, so the listener never receives an empty
                // list.
                if (selected.size() > 0) {
                    dismiss();
                    listener.onDownload(selected);
                }
            }
        });

        selectAllButton = (Button) findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedCount = collectChecked().size();
                // Toggles the whole list: with 5 rows and 3 checked, all 5 become checked; with
                // all 5 checked, all are cleared. An empty list counts as all checked.
                if (selectedCount == adapter.getCount()) {
                    setAllChecked(false);
                } else {
                    setAllChecked(true);
                }
                updateSelectAllState();
            }
        });

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public final void setDownloadEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
        // The text color mirrors the enabled state.
        downloadButton.setTextColor(Color.parseColor(enabled ? "#FF9539" : "#9E9E9E"));
    }

    //收集选中
    public final List<MediaItem> collectChecked() {
        List<MediaItem> selected = new ArrayList<>();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            MediaItem item = adapter.getItem(i);
            if (item.checked) {
                selected.add(item);
            }
        }
        return selected;
    }

    //设置全部选中
    public final void setAllChecked(boolean checked) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            MediaItem item = adapter.getItem(i);
            item.checked = checked;
        }
    }

    //更新全选
    public final void updateSelectAllState() {
        int selectedCount = collectChecked().size();
        if (selectedCount == adapter.getCount()) {
            selectAllButton.setText(getContext().getString(R.string.media_list_unselect_all));
        } else {
            selectAllButton.setText(getContext().getString(R.string.media_list_select_all));
        }
        // Redraws rows so checkboxes match the flags changed outside getView.
        adapter.notifyDataSetChanged();
        setDownloadEnabled(selectedCount > 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem item = adapter.getItem(position);
        // A tap anywhere on a row flips its flag; the checkbox is redrawn from that flag.
        item.checked = !item.checked;
        updateSelectAllState();
    }

    //适配器
    public class EventItemAdapter extends ArrayAdapter<MediaItem> {

        public LayoutInflater inflater;
        public Context context;

        //构造适配器
        public EventItemAdapter(Context context) {
            // Resource id 0 is unused because getView inflates its own row layout.
            super(context, 0);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is given; the holder saved as the tag spares
            // repeat findViewById calls.
            if (view == null) {
                view = inflater.inflate(R.layout.event_item, parent, false);
                holder = new ViewHolder();

                holder.preview = (ImageView) view.findViewById(R.id.event_preview);  //缩略图
                holder.name = (TextView) view.findViewById(R.id.event_name);  //名称
                holder.size = (TextView) view.findViewById(R.id.event_size);   //大小
                holder.time = (TextView) view.findViewById(R.id.event_time);   //时间
                holder.checkBox = (CheckBox) view.findViewById(R.id.event_checkbox);  //选择框
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();

            MediaItem item = getItem(position);
            holder.name.setText(item.name);
            holder.size.setText(item.sizeStr);
            // The item's time is read as milliseconds since the epoch and formatted with the
            // shared pattern.
            date.setTime(item.time);
            holder.time.setText(dateFormat.format(date));
            holder.checkBox.setChecked(item.checked);

            String url = item.thumbnail;
            // Glide shows the placeholder until the thumbnail loads into the recycled image view.
            Glide.with(context).load(url)
                    .placeholder(R.drawable.default_pic).centerCrop()
                    .into(holder.preview);

            return view;
        }

        public class ViewHolder {
            public ImageView preview;   //缩略图
            public TextView name;  //名称
            public TextView size;  //大小
            public TextView time;  //时间
            public CheckBox checkBox;   //复选框
        }

    }
}
