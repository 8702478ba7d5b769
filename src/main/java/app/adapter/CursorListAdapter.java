/*
 * Binds the rows of a database cursor to RecyclerView items. The caller's column names are mapped
 * once to cursor indexes. Each bind moves the cursor to the row, fills the numbered cells of a
 * MultiTextView and formats floats with the settings locale. It tints the text from an optional
 * "_color" column and loads a thumbnail from an optional "_photo" file path through Glide. Row ids
 * come from the required "_id" column and drive the single selected row, and replacing the cursor
 * remaps the special columns and refreshes every item.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale2.R;

import app.graphics.LongKey;
import app.graphics.PngImageLoader;
import content.IntentFactory;
import content.SettingsStore;
import widget.MultiTextView;
import widget.SectionProvider;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

/**
 * Cursor Adapter for RecyclerView
 * BindView takes its columns from the projection array
 * If a column name returned null, then the corresponding text view would be hidden
 *
 *
<pre>
BindView views:

text: MultiTextView
main text view, must extend MultiTextView

image: ImageView
attached image view

 </pre>
*/
public final class CursorListAdapter
        extends ObservableListAdapter<CursorListAdapter.CursorViewHolder>
        implements SectionProvider
{
    private LayoutInflater inflater;
    private Cursor cursor;
    /**
     * Cursor column names, one per text cell in display order; a null entry leaves that cell
     * hidden.
     */
    private String[] columns;
    /**
     * Cursor index for each entry of columns, -1 where the name is null or absent from the cursor.
     */
    private int[] columnIndexes;
    /**
     * Index of "_id"; it and the three optional indexes below are -1 when there is no cursor, and
     * the optional ones are also -1 when the cursor lacks that column.
     */
    private int idColumn;
    private int indexColumn;
    private int photoColumn;
    private int colorColumn;
    /**
     * Picks both the row layout and the view type, so all rows share one type at a time.
     */
    private int layoutType;
    private long selectedId;
    private PngImageLoader imageEncoder;
    private Drawable brokenImage;
    private Drawable placeholderImage;
    /**
     * Default text colors read from the first bound row, restored on rows whose color column gives
     * nothing.
     */
    private ColorStateList textColors;
    private NumberFormat numberFormat;

    /**
     * An item view holder
     */
    public final static class CursorViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        public final MultiTextView textView;
        public final ImageView imageView;
        /**
         * Thumbnail file found by bindImage, or null when the row has no existing photo; onClick
         * opens it.
         */
        public File imageFile;

        CursorViewHolder(View v) {
            super(v);
            textView = (MultiTextView)v.findViewById(R.id.text);
            imageView = (ImageView)v.findViewById(R.id.image);
            if (imageView != null)
                imageView.setOnClickListener(this);
        }

        private void openImage(Context context, File imageFile)
        {
            // The file may have been removed since binding, so its existence is checked again
            // before launching.
            if (imageFile == null || !imageFile.exists())
                return;

            Intent intent = IntentFactory.createViewIntent(imageFile, "image/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // With no app able to view the image, startActivity would throw, so the tap is ignored
            // instead.
            if (IntentFactory.canResolveIntent(context, intent)) {
                context.startActivity(intent);
            }
        }

        @Override
        public void onClick(View v) {
            openImage(v.getContext(), imageFile);
        }
    }

    public CursorListAdapter(Cursor cursor, String[] columns, int layoutType) {
        setHasStableIds(true);

        this.cursor = cursor;
        this.columns = columns;
        this.layoutType = layoutType;
        selectedId = -1;

        if (cursor != null) {
            // A missing "_id" column throws IllegalArgumentException here, while the other special
            // columns are optional.
            idColumn    = cursor.getColumnIndexOrThrow("_id");
            colorColumn = cursor.getColumnIndex("_color");
            photoColumn = cursor.getColumnIndex("_photo");
            indexColumn = cursor.getColumnIndex("_index");

            columnIndexes = mapColumnIndexes(cursor, columns);
        }
        else {
            idColumn = -1;
            indexColumn = -1;
            colorColumn = -1;
            photoColumn = -1;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no cursor or the position lies outside it.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(idColumn) : -1;
    }

    @Override
    public int getItemViewType(int position) {
        return layoutType;
    }

    @Override
    public Object getSectionForPosition(int position) {
        if (indexColumn != -1 && cursor != null) {
            // The cursor position is restored afterwards so a section lookup does not disturb the
            // row the caller had moved to; a null section value becomes "".
            int priorPos = cursor.getPosition();
            if (cursor.moveToPosition(position)) {
                String text = cursor.getString(indexColumn);
                cursor.moveToPosition(priorPos);
                return text != null ? text : "";
            }
        }
        return null;
    }

    public long getSelectedId() {
        return selectedId;
    }

    public boolean hasSelection() {
        return selectedId != -1;
    }

    @Override
    public void onBindViewHolder(CursorViewHolder holder, int position,
        List<Object> payloads)
    {
        // The selected state comes from the holder's stable id, so the highlight follows the row
        // rather than its position.
        holder.itemView.setSelected(selectedId != -1 && selectedId == holder.getItemId());

        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public CursorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One-time setup on the first call: the number format uses the settings locale with
        // grouping off, so 12345.5 is written without a thousands separator.
        if (inflater == null) {
            Context context = parent.getContext();
            SettingsStore settings = new SettingsStore(context);
            inflater = LayoutInflater.from(context);
            numberFormat = NumberFormat.getInstance(settings.getLocale());
            numberFormat.setGroupingUsed(false);
            imageEncoder = new PngImageLoader(context);
        }

        View v = inflater.inflate(getLayoutResId(), parent, false);
        v.setOnClickListener(clickHandler);
        v.setOnLongClickListener(clickHandler);

        return new CursorViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CursorViewHolder holder, int position) {
        // The cursor must sit on the row before bindText and bindImage read columns; with a null
        // cursor both still run to reset the recycled view.
        if (cursor != null)
            cursor.moveToPosition(position);

        bindText(holder, cursor);
        bindImage(holder, cursor);
    }

    private int getLayoutResId()
    {
        // Layout type 2 uses listitem_content3, 1 uses listitem_content2, and any other value, 0
        // included, listitem_content1.
        switch (layoutType) {
            case 2:
                return R.layout.listitem_content3;
            case 1:
                return R.layout.listitem_content2;
            default:
                return R.layout.listitem_content1;
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Swap cursor
     * @param cursor  new cursor
     */
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the old cursor; passing the current cursor again does
        // nothing because swapCursor then returns null.
        Cursor swapped = swapCursor(cursor);
        if (swapped != null)
            swapped.close();
    }

    /**
     * Change view mode and cursor at once
     */
    public void setCursor(Cursor cursor, String[] columns, int layoutType) {
        // Columns are stored before changeCursor so the new cursor is mapped with the new names.
        this.columns = columns;
        this.layoutType = layoutType;
        // The same cursor with new columns is not swapped, so the mapping is rebuilt here and the
        // list refreshed directly.
        if (cursor == this.cursor) {
            if (cursor != null)
                columnIndexes = mapColumnIndexes(cursor, columns);
            notifyDataSetChanged();
        }
        else
            changeCursor(cursor);
    }

    /**
     * Bind item thumbnail
     */
    private void bindImage(CursorViewHolder holder, Cursor cursor)
    {
        if (holder == null || holder.imageView == null)
            return;

        final Context context = holder.imageView.getContext();
        File imageFile = null;
        String filePath = null;

        // A photo is used only when the column exists, holds a path and that file exists;
        // otherwise imageFile stays null.
        if (cursor != null && photoColumn != -1) {
            filePath = cursor.getString(photoColumn);
        }
        if (filePath != null) {
            imageFile = new File(filePath);
        }
        if (imageFile != null && !imageFile.exists()) {
            imageFile = null;
        }

        holder.imageFile = imageFile;

        if (brokenImage == null) {
            brokenImage = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_image_broken);
            placeholderImage = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_image);
        }

        final com.bumptech.glide.DrawableTypeRequest<File> builder = com.bumptech.glide.Glide.with(context)
            .load(imageFile);

        builder.encoder(imageEncoder);
        // Keying the cache by the file's modification time makes an edited photo reload instead of
        // showing a stale cached thumbnail; with no file an empty signature is used.
        builder.signature(imageFile != null ? new LongKey(imageFile.lastModified()) : com.bumptech.glide.signature.EmptySignature.obtain());
        builder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
        builder.centerCrop();
        builder.error(brokenImage);
        builder.placeholder(placeholderImage);
        builder.into(holder.imageView);
    }

    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        // Returns null when the same cursor is passed, otherwise hands back the old cursor without
        // closing it, leaving that to the caller.
        if (newCursor == oldCursor)
            return null;

        cursor = newCursor;

        if (newCursor != null) {
            idColumn    = newCursor.getColumnIndexOrThrow("_id");
            colorColumn = newCursor.getColumnIndex("_color");
            photoColumn = newCursor.getColumnIndex("_photo");
            indexColumn = newCursor.getColumnIndex("_index");

            columnIndexes = mapColumnIndexes(newCursor, columns);
        }
        else {
            idColumn = -1;
            indexColumn = -1;
            colorColumn = -1;
            photoColumn = -1;

            columnIndexes = null;
        }

        // invalidate items
        notifyDataSetChanged();
        return oldCursor;
    }

    public void setSelectedId(long selectedId)
    {
        // Selection is tracked by id, so without stable ids the call is ignored; repeating the
        // current id skips the refresh.
        if (!hasStableIds())
            return;
        if (this.selectedId == selectedId)
            return;
        this.selectedId = selectedId;
        notifyDataSetChanged(); // update
    }

    /**
     * Maps view column indexes to cursor column indexes
     */
    private final static int[] mapColumnIndexes(Cursor cursor, String[] columns)
    {
        // Example: columns {"name", null, "price"} against a cursor with "name" at 1 and no
        // "price" gives {1, -1, -1}.
        if (cursor == null)
            throw new IllegalArgumentException("Cursor is null");
        if (columns == null)
            throw new IllegalArgumentException("Columns is null");

        final int viewCount = columns.length;
        final int[] indexes = new int[viewCount];

        for (int i = 0; i < viewCount; i++) {
            String name = columns[i];
            // set to -1 if column is not specified
            int index = name != null ? cursor.getColumnIndex(name) : -1;
            indexes[i] = index;
        }

        return indexes;
    }

    /**
     * Get TextView color depending on item color
     * @param cursor - current cursor position
     * @return color
     */
    private ColorStateList resolveColor(Cursor cursor)
    {
        if (colorColumn == -1)
            return null;

        // A string is parsed as a color such as "#FF0000", and an unparsable one is logged and
        // yields null; an integer is taken as an ARGB value; any other type, SQL NULL included,
        // yields null.
        switch (cursor.getType(colorColumn)) {
            case Cursor.FIELD_TYPE_STRING:
                String s = cursor.getString(colorColumn);
                try {
                    if (s != null && s.length() > 0)
                        return ColorStateList.valueOf(Color.parseColor(s));
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;

            case Cursor.FIELD_TYPE_INTEGER:
                return ColorStateList.valueOf(cursor.getInt(colorColumn));
        }

        return null;
    }

    /**
     * Bind item texts
     */
    private void bindText(CursorViewHolder holder, Cursor cursor)
    {
        // nothing to bind
        if (holder == null || holder.textView == null)
            return;

        // nothing to do is there's not data
        if (cursor == null) {
            // clear texts
            holder.textView.clearTexts();
            return;
        }

        MultiTextView textView = holder.textView;
        final Cursor c = cursor; // keep reference

        // suspend cell updates
        textView.setSuspendChanges(true);

        String s;
        // Cells are driven by the view's own count, not by columns.length, so the two may differ
        // in size.
        int textViewCount = textView.getTextCount();

        for (int i = 0; i < textViewCount; i++) {

            if (i >= columnIndexes.length) {
                // disable to avoid stale data
                textView.setCellEnabled(false, i);
                continue;
            }

            final int columnIndex = columnIndexes[i];
            // don't map columns of -1, such columns are hidden
            if (columnIndex <= -1) {
                    textView.setCellEnabled(false, i);
                    continue;
                  }

            // Float columns go through the locale number format; all other types are read as
            // strings.
            if (c.getType(columnIndex) == Cursor.FIELD_TYPE_FLOAT) {
                double value = c.getDouble(columnIndex);
                s = numberFormat.format(value);
                textView.setText(s, i);
            }
            else {
                s = c.getString(columnIndex);
                textView.setText(s, i);
            }

            textView.setCellEnabled(true, i);
        }

        // Captured once from the first bound view before any item color is applied, so it holds
        // the layout's default and is restored on rows without a color.
        if (textColors == null)
            textColors = textView.getPrimaryTextColor();

        ColorStateList color = resolveColor(c);
        if (color == null)
            color = textColors;

        textView.setTextColor(color);

        // update cells
        textView.setSuspendChanges(false);
    }
}
