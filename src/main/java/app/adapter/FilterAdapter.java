/*
 * Shows the active data filters as one readable line each. A filter's label comes from its own
 * label resource when set. Otherwise a pattern is filled with the display name of its column, an
 * operator chosen by its mode and type, and its expression. Column names become display names
 * through a resolver created with the first view holder.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.adapter.BaseHolderAdapter.ItemBinder;
import data.DataResolver;
import data.FilterSpec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Display selected data filters
 */
public final class FilterAdapter extends BaseHolderAdapter<FilterSpec> {
    /**
     * Created in createViewHolder before any holder exists, which buildLabel relies on.
     */
    protected DataResolver nameResolver;

    private final class FilterViewHolder implements ItemBinder<FilterSpec> {
        private final TextView textView;

        public FilterViewHolder(View view) {
            textView = (TextView) view;
        }

        @Override
        public void bind(FilterSpec item, boolean selected) {
            Resources resources = textView.getResources();
            CharSequence label = buildLabel(resources, item);
            textView.setText(label);
        }

        private CharSequence buildLabel(Resources resources, FilterSpec spec) {
            // No label is shown for a null filter or one without a column.
            if (spec == null || spec.column == null)
                return null;

            if (spec.labelResId != 0)
                return resources.getText(spec.labelResId);

            String operName = "", pattern = "%s %s %s";

            // Mode -1 is a membership test, 0 a text match and 1 a numeric comparison; any other
            // mode gives no label.
            switch (spec.mode) {
                // in
                case -1:
                    // Type 0 reads "<name> in <expression>"; other types join name and expression
                    // with the single-space operator, so "%s%s%s" gives "<name> <expression>".
                    if (spec.type == 0) {
                        operName = resources.getString(R.string.filter_type_in);
                        if (spec.expression == null)
                            pattern = "%s %s <null>";
                    }
                    else {
                        operName = " ";
                        pattern = spec.expression != null ? "%s%s%s" : "%s%s<null>";
                    }
                    break;

                // as text
                case 0:
                    switch (spec.type) {
                        // StartsWith
                        case 0: operName = resources.getString(R.string.filter_type_starts); break;
                        // contains
                        case 1: operName = resources.getString(R.string.filter_type_contains); break;
                        // ends
                        case 2: operName = resources.getString(R.string.filter_type_ends); break;
                        // exactly
                        case 3: operName = resources.getString(R.string.filter_type_exactly); break;
                        default: break;
                    }

                    // Text expressions are quoted, so a contains filter on "ab" reads "<name>
                    // contains 'ab'" once the operator word is lowercased; an unknown type leaves
                    // the operator empty.
                    if (spec.expression != null)
                        pattern = "%s %s '%s'";
                    else
                        pattern = "%s %s <null>";

                    operName = operName.toLowerCase(Locale.getDefault());
                    break;

                // as number:
                case 1:
                    // An empty expression is shown as a literal 0, and the expression argument
                    // then goes unused by the pattern.
                    if (TextUtils.isEmpty(spec.expression))
                        pattern = "%s %s 0";

                    // Example: type 3 with expression "10" reads "<name> ≥ 10".
                    switch (spec.type) {
                        // EQ
                        case 0: operName = "="; break;
                        // NOT EQ
                        case 1: operName = "\u2260"; break; // "≠"
                        // >
                        case 2: operName = ">"; break;
                        // >=
                        case 3: operName = "\u2265"; break; // "≥"
                        // <
                        case 4: operName = "<"; break;
                        // <=
                        case 5: operName = "\u2264"; break; // "≤"
                        default: break;
                    }
                    break;

                default:
                    return null;
            }

            // resolve attribute name
            String attrName = nameResolver.resolve(spec.tableName, spec.column);
            // String.format ignores extra arguments, so patterns that print a literal instead of
            // the expression still work with the same call.
            return String.format(pattern, attrName, operName, spec.expression);
        }
    }

    public FilterAdapter(int textViewResourceId, FilterSpec[] objects) {
        // A null array is passed on as a null list.
        this(textViewResourceId, objects != null ? Arrays.asList(objects) : null);
    }

    public FilterAdapter(int textViewResourceId, List<FilterSpec> objects) {
        super(textViewResourceId, objects);
    }

    @Override
    protected ItemBinder<FilterSpec> createViewHolder(View view) {
        final Context context = view.getContext();
        if (nameResolver == null) {
            nameResolver = new DataResolver(context);
        }
        return new FilterViewHolder(view);
    }
}
