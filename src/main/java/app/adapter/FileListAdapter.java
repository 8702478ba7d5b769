/*
 * Lists files in a RecyclerView, with rows showing the name without its extension, the size and
 * the last-modified time. The icon background is tinted when the file name equals the database's
 * current name. The date format is fixed in the constructor. The byte formatter and both colors
 * are built from the context on the first onCreateViewHolder, and onBindViewHolder relies on them.
 * Row clicks and long clicks go to clickHandler.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale2.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import app.files.FileNames;
import app.selection.ViewUtils;
import app.util.NumberFormatter;
import content.SettingsStore;
import content.ThemeUtils;
import data.AppDatabase;
import widget.MultiTextView;

public final class FileListAdapter extends ObservableListAdapter<FileListAdapter.FileHolder> {

    private ArrayList<File> files;
    private AppDatabase database;
    private DateFormat dateFormat;
    private NumberFormatter numberFormat;
    private LayoutInflater inflater;
    private int defaultColor;
    private int selectedColor;

    public FileListAdapter(ArrayList<File> files) {
        // Stable ids come from getItemId, which hashes each File.
        setHasStableIds(true);

        database = AppDatabase.getInstance();
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        this.files = files;
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {

        File file = files.get(position);
        String name = file.getName();
        // Only the bare file name is compared with the database name; directories are not
        // compared.
        boolean selected = name.equals(database.getDatabaseName());

        holder.text.setSuspendChanges(true);
        // The file named default.dat gets an empty name cell instead of its base name.
        if(!"default.dat".equals(name)) {
            holder.text.setText(FileNames.getNameWithoutExtension(name), 0);
        } else {
            holder.text.setText(null, 0);
        }

        // Cell 2 gets the formatted size and cell 3 the date; File.lastModified returns 0 for a
        // missing file, which yields the epoch date.
        holder.text.setText(numberFormat.formatBytes(file.length()),2);
        holder.text.setText(dateFormat.format(file.lastModified()), 3);
        holder.text.setSuspendChanges(false);

        // The selection is shown only through the icon's background color.
        ViewUtils.setBackgroundColorCompat(holder.icon, selected ? selectedColor : defaultColor);
    }

    @Override
    public long getItemId(int position) {
        File f = getItem(position);
        // File.hashCode is based on the path, so ids follow paths and survive reordering; the int
        // is widened to long.
        return f != null ? f.hashCode() : 0;
    }

    @Override
    public File getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) {
            Context ctx = parent.getContext();
            inflater = LayoutInflater.from(ctx);
            numberFormat = new NumberFormatter(new SettingsStore(ctx).getLocale());
            defaultColor = ContextCompat.getColor(ctx, R.color.image_background);
            // defaultColor is passed as the fallback for the activated-color attribute.
            selectedColor = ThemeUtils.resolveColor(ctx, R.attr.colorControlActivated, defaultColor);
        }
        View view = inflater.inflate(R.layout.listitem_company, parent, false);
        // Each row forwards both click kinds to the same handler.
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);
        return new FileHolder(view);
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    public static final class FileHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;
        public final ImageView icon;

        FileHolder(View view) {
            super(view);
            this.text = (MultiTextView)view.findViewById(R.id.text);
            this.icon = (ImageView)view.findViewById(R.id.icon1);
            // Cell 1 is disabled once per holder, and onBindViewHolder never writes it.
            this.text.setCellEnabled(false, 1);
        }
    }
}
