package content;

import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Getting values from resources.
 */
public final class ResourceUtils {
	/**
	 * Returns float array from resource.
	 *
	 * @param resources entire collection of resources of an application.
	 * @param resourceId an identifier of array resource.
	 *
	 * @return array of float stored in a resource.
	 */
	public static float[] getFloatArray(Resources resources, int resourceId) {
		TypedArray values = null;
		try {
			values = resources.obtainTypedArray(resourceId);
			float[] value = new float[values.length()];
			for (int i = 0; i < value.length; i++) {
				// Undefined entries read as 0f.
				value[i] = values.getFloat(i, 0f);
			} return value;
		} finally {
			// Recycled in finally, so the TypedArray is released even when a read throws.
			if (values != null) values.recycle();
		}
	}
}
