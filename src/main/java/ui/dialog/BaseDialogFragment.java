package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;

/**
 * Base of every dialog in the app. The host (parent fragment, else the activity) is asked to
 * configure the dialog through {@link DialogListener#onDialogShown} from inside onCreate, so
 * subclasses set their defaults before calling super.onCreate and the host's values replace them.
 */
public class BaseDialogFragment extends DialogFragment {

    private CharSequence title;
    private boolean closeable;
    private DialogListener.CloseListener closeListener;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (savedState != null) {
            title = savedState.getCharSequence("esale:title");
            closeable = savedState.getBoolean("esale:closeable");
        }
        // the user may close the dialog only when it was made closeable.
        setCancelable(closeable);

        // let the host configure the dialog.
        Fragment parent = getParentFragment();
        if (parent instanceof DialogListener)
            ((DialogListener) parent).onDialogShown(this);
        else if (getActivity() instanceof DialogListener)
            ((DialogListener) getActivity()).onDialogShown(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence("esale:title", title);
        outState.putBoolean("esale:closeable", closeable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // the host sets it again in onDialogShown.
        closeListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog dialog = new AppCompatDialog(getActivity(), getTheme());
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismissed((Dialog) dialog);

        if (closeListener != null)
            closeListener.onClose(this);
    }

    /**
     * Called with the dialog when it goes away, so subclasses can release what they set on it.
     */
    public void onDialogDismissed(Dialog dialog) {
    }

    public void setTitle(@StringRes int titleId) {
        setTitle(getText(titleId));
    }

    public void setTitleRes(@StringRes int titleId) {
        setTitle(titleId);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle(title);
    }

    /**
     * A closeable dialog can be closed with the back key or a touch outside it.
     */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
        setCancelable(closeable);
    }

    public void setCloseListener(DialogListener.CloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
