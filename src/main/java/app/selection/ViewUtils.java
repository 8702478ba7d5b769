/*
 * Static helpers for Android views used by the selection code: they read checked ListView rows,
 * walk from a view to its hosting Activity and start an AppCompat action mode there, find a
 * TextView by its text, edit TextView text and input filters, and wrap version-dependent calls for
 * layout listeners and background colours. The methods keep no state between calls. Most of them
 * throw IllegalArgumentException for a null view argument instead of returning a default.
 */
package app.selection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.view.ActionMode;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.N_MR1)
public final class ViewUtils {
    /**
     * Returns the checked row positions in ascending order, an empty array when none are checked,
     * and null when the list keeps no checked-position map (choice mode none). The array is sized
     * from getCheckedItemCount and filled only with keys whose value is true, because the sparse
     * array can also hold unchecked entries; e.g. {2:true, 5:false, 7:true} gives [2, 7].
     */
    public static int[] getCheckedPositions(ListView listView) {
        if (listView == null) throw new IllegalArgumentException("ListView is null");
        final SparseBooleanArray checked = listView.getCheckedItemPositions();
        if (checked == null) return null;
        final int count = listView.getCheckedItemCount();
        final int[] positions = new int[count];
        if (count > 0) {
            final int size = checked.size();
            int index = 0;
            for (int a = 0; a < size; a++) {
                if (checked.valueAt(a)) positions[index++] = checked.keyAt(a);
            }
            // Sorting guarantees ascending order whatever order the sparse array holds its keys
            // in.
            Arrays.sort(positions);
        }
        return positions;
    }

    /**
     * Returns the direct parent as a ViewGroup, or null when the view has no parent; a parent that
     * is not a ViewGroup makes the cast throw ClassCastException.
     */
    public static ViewGroup getParentView(View view) {
        if (view == null) throw new IllegalArgumentException("View is null");
        final ViewParent parent = view.getParent();
        return (ViewGroup) parent;
    }

    /**
     * True only when the view sits in a CoordinatorLayout and its layout params name an anchor
     * view; layout params of any other type give false.
     */
    public static boolean hasCoordinatorAnchor(View view) {
        if (view == null) throw new IllegalArgumentException("View is null");
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        return (params instanceof CoordinatorLayout.LayoutParams) && (((CoordinatorLayout.LayoutParams) params).getAnchorId() != View.NO_ID);
    }

    /**
     * Follows the context chain through getBaseContext, for example past a theme wrapper around
     * the Activity, until an Activity is found; returns null once it reaches a context that is not
     * a ContextWrapper, as with an application context.
     */
    public static Activity getActivity(View view) {
        if (view == null) throw new IllegalArgumentException("View is null");
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Empty text and null text both map to null, so callers need only one check.
     */
    public static String getTextOrNull(TextView textView) {
        if (textView == null) throw new IllegalArgumentException("TextView is null");
        final CharSequence text = textView.getText();
        return ((text != null) && (text.length() > 0)) ? text.toString() : null;
    }

    /**
     * Depth-first search that returns the first TextView, the parent itself included, whose
     * getText() is the very same CharSequence instance; == compares identity, so equal text held
     * in another object does not match.
     */
    public static View findViewByText(View parent, CharSequence text) {
        if (parent == null) throw new IllegalArgumentException("Parent is null");
        if ((parent instanceof TextView) && (((TextView) parent).getText() == text)) {
            return parent;
        }
        if (parent instanceof ViewGroup) {
            final ViewGroup viewGroup = ((ViewGroup) parent);
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View result = findViewByText(viewGroup.getChildAt(i), text);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Returns null when the context chain holds no Activity or the Activity is not an
     * AppCompatActivity; a null view throws from getActivity.
     */
    public static ActionMode startSupportActionMode(View view, final ActionMode.Callback callback) {
        final Activity activity = getActivity(view);
        return (activity instanceof AppCompatActivity) ? ((AppCompatActivity) activity).startSupportActionMode(callback) : null;
    }

    public static void appendText(TextView textView, CharSequence text) {
        if (textView == null) throw new IllegalArgumentException("TextView is null");
        // getEditableText is non-null only for editable text such as an EditText's, which is
        // appended to in place; other text is joined with TextUtils.concat and set again as a
        // whole.
        final Editable editable = textView.getEditableText();
        if (editable != null) {
            editable.append(text);
        } else {
            textView.setText(TextUtils.concat(textView.getText(), text));
        }
    }

    /**
     * A null filter is ignored. The first filter whose runtime class equals the new filter's
     * exactly (subclasses do not count) is replaced at its index; otherwise the new filter is
     * appended last. E.g. [LengthFilter(10), AllCaps] plus LengthFilter(20) becomes
     * [LengthFilter(20), AllCaps].
     */
    public static void addInputFilter(TextView textView, InputFilter newFilter) {
        if (textView == null) throw new IllegalArgumentException("TextView is null");
        if (newFilter == null) return;
        final InputFilter[] oldFilters = textView.getFilters();
        final int count = (oldFilters != null) ? oldFilters.length : 0;
        if (count == 0) {
            textView.setFilters(new InputFilter[]{newFilter});
        } else {
            boolean replaced = false;
            final Class<? extends InputFilter> filterClass = newFilter.getClass();
            // Replace filter of the same class
            for (int a = 0; a < count; a++) {
                if ((oldFilters[a] != null) && (filterClass == oldFilters[a].getClass())) {
                    // The array from getFilters is changed in place and passed back to setFilters,
                    // which is the call that applies the change.
                    oldFilters[a] = newFilter;
                    replaced = true;
                    textView.setFilters(oldFilters);
                    break;
                }
            }
            if (!replaced) {
                final InputFilter[] newFilters = new InputFilter[count + 1];
                System.arraycopy(oldFilters, 0, newFilters, 0, count);
                newFilters[count] = newFilter;
                textView.setFilters(newFilters);
            }
        }
    }

    /**
     * Removes every filter whose runtime class is exactly filterClass in two passes: one counts
     * matches to size the result, the next copies the rest in order. E.g. [A, B, A] with class A
     * gives [B]; with no match the filters are left as they were.
     */
    public static void removeInputFilterOfClass(TextView textView, Class<? extends InputFilter> filterClass) {
        if (textView == null) throw new IllegalArgumentException("TextView is null");
        if (filterClass == null) throw new IllegalArgumentException("FilterClass is null");
        final InputFilter[] oldFilters = textView.getFilters();
        if (oldFilters.length < 1) return;
        int matchedCount = 0;
        for (InputFilter inputFilter : oldFilters) {
            if ((inputFilter != null) && (filterClass == inputFilter.getClass())) matchedCount++;
        }
        if (matchedCount == 0) return;
        final InputFilter[] newFilters = new InputFilter[oldFilters.length - matchedCount];
        // When every filter matched, an empty array is set, which clears all filters.
        if (newFilters.length > 0) {
            int index = 0;
            for (InputFilter inputFilter : oldFilters) {
                if ((inputFilter != null) && (filterClass != inputFilter.getClass())) {
                    newFilters[index++] = inputFilter;
                }
            }
        }
        textView.setFilters(newFilters);
    }

    public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (observer == null) throw new IllegalArgumentException("Observer is null");
        // API 16 introduced removeOnGlobalLayoutListener; older releases only have the deprecated
        // spelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            //noinspection deprecation
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    public static void setBackgroundColorCompat(View view, int color) {
        if (view == null) throw new IllegalArgumentException("View is null");
        // From API 17 the view's own setBackgroundColor is used; below that a ColorDrawable is set
        // through ViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setBackgroundColor(color);
        } else {
            ViewCompat.setBackground(view, new ColorDrawable(color));
        }
    }

    public static void setEnabledAndFocusable(TextView view, boolean enable) {
        if (view == null) throw new IllegalArgumentException("TextView is null");
        // Returns early when the enabled state already matches, so focusable-in-touch-mode changes
        // only together with an actual enabled change.
        if (view.isEnabled() == enable) return;
        view.setEnabled(enable);
        view.setFocusableInTouchMode(enable);
    }
}
