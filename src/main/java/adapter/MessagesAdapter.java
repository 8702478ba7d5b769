/*
 * Lists files for a RecyclerView. Each row shows the name without extension in cell 0, the size
 * formatted as bytes for the stored locale in cell 2 and the modification time in cell 3 of a
 * MultiTextView whose cell 1 is disabled. The inflater and number formatter are made on the first
 * onCreateViewHolder, which the RecyclerView runs before any bind, and row ids come from each
 * File's hashCode.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import app.adapter.ObservableListAdapter;
import app.files.FileNames;
import app.util.NumberFormatter;
import content.SettingsStore;
import widget.MultiTextView;

/**
 * Lists the message files with name, size and modification time, in the columns of header_file.
 */
public final class MessagesAdapter extends ObservableListAdapter<MessagesAdapter.MessageHolder> {

    private ArrayList<File> files;
    private DateFormat dateFormat;
    private NumberFormatter numberFormat;
    private LayoutInflater inflater;

    public MessagesAdapter(ArrayList<File> files) {
        // Stable ids let the RecyclerView match rows to files by id instead of position.
        setHasStableIds(true);
        // Dates use the default locale with short date and time, unlike sizes, which use the
        // locale from the settings.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        this.files = files;
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        File file = files.get(position);

        holder.text.setSuspendChanges(true);
        holder.text.setText(FileNames.getNameWithoutExtension(file.getName()), 0);
        holder.text.setText(numberFormat.formatBytes(file.length()), 2);
        holder.text.setText(dateFormat.format(file.lastModified()), 3);
        holder.text.setSuspendChanges(false);
    }

    @Override
    public long getItemId(int position) {
        // File.hashCode depends on the path, so a file keeps its id when the list is rebuilt; with
        // no list the id is 0.
        File f = getItem(position);
        return f != null ? f.hashCode() : 0;
    }

    @Override
    public File getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once from the first parent's context; the settings locale is read only at this
        // point.
        if(inflater == null) {
            Context ctx = parent.getContext();
            inflater = LayoutInflater.from(ctx);
            numberFormat = new NumberFormatter(new SettingsStore(ctx).getLocale());
        }
        View view = inflater.inflate(R.layout.listitem_company, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);
        return new MessageHolder(view);
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    public static final class MessageHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        MessageHolder(View view) {
            super(view);
            this.text = (MultiTextView) view.findViewById(R.id.text);
            // Cell 1 is switched off for every row, leaving cells 0, 2 and 3 for the texts set in
            // onBindViewHolder.
            this.text.setCellEnabled(false, 1);
        }
    }
}
