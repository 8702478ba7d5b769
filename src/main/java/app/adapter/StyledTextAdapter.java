/*
 * Shows document types as text rows, optionally with the first word of each name in bold. The bold
 * mode is fixed at construction, and every row shares the one bold StyleSpan created there.
 */
package app.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.adapter.BaseHolderAdapter.ItemBinder;
import data.DocumentType;

import java.util.ArrayList;

/**
 * Adapter which displays styled text
 */
public final class StyledTextAdapter extends BaseHolderAdapter<DocumentType> {
    /**
     * Set from the commandMode constructor argument.
     */
    protected boolean boldFirstWord;
    protected StyleSpan boldSpan;

    private final class StyledViewHolder implements ItemBinder<DocumentType> {
        private final TextView textView;

        public StyledViewHolder(View view) {
            textView = (TextView) view;
        }

        @Override
        public void bind(DocumentType item, boolean selected) {
            // Null items clear the text so recycled rows show nothing stale.
            if (item != null) {
                if (boldFirstWord) {
                    Resources resources = textView.getResources();
                    // The bold path asks for the name with the extra true argument, while the
                    // plain path uses the one-argument form.
                    SpannableString str = new SpannableString(item.getName(resources, true));
                    int i = TextUtils.indexOf(str, ' ');
                    if (i < 0) i = str.length();
                    // The bold range runs from the start up to the first space (or the end when
                    // there is none), so "Invoice VAT" bolds "Invoice".
                    str.setSpan(boldSpan, 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(str);
                }
                else {
                    textView.setText(item.getName(textView.getResources()));
                }
            } else {
                textView.setText(null);
            }
        }
    }

    public StyledTextAdapter(int resId, ArrayList<DocumentType> values) {
        // Defaults to plain names with no bold word.
        this(resId, values, false);
    }

    public StyledTextAdapter(int resId, ArrayList<DocumentType> values,
        boolean commandMode)
    {
        super(resId, values);
        this.boldFirstWord = commandMode;
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    protected ItemBinder<DocumentType> createViewHolder(View view) {
        return new StyledViewHolder(view);
    }
}
