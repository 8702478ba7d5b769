package app.util;

public final class ArrayUtils {

    /**
     * Returns true when the array holds the value.
     */
    public static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value)
                return true;
        }
        return false;
    }

}
