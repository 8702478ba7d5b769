package app.util;

import android.os.Build;

import android.support.v4.app.Fragment;

public final class MultiWindowChecker {

    /**
     * Checks if the app is in multi window mode
     *
     * @param fragment Current fragment
     * @return True if the app is in multi window mode
     */
    public static boolean isInMultiWindow(Fragment fragment) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fragment.getActivity().isInMultiWindowMode();
    }

}
