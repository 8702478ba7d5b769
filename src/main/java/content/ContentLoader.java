package content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders: keeps the last result, delivers it again on restart, and observes
 * the data source between startObserving and stopObserving while the loader is started.
 */
public abstract class ContentLoader<T> extends AsyncTaskLoader<T> {

	private T result;
	private boolean observing;

	public ContentLoader(Context context) {
		super(context);
	}

	/**
	 * Starts watching the data source; subclasses call super first.
	 * @return true when observing
	 */
	protected boolean startObserving() {
		observing = true;
		return true;
	}

	/**
	 * Stops watching the data source; subclasses call super first.
	 * @return true when stopped
	 */
	protected boolean stopObserving() {
		observing = false;
		return true;
	}

	protected boolean isObserving() {
		return observing;
	}

	/**
	 * Frees a result that is no longer delivered, for example a cursor.
	 */
	public void releaseResult(T result) {
	}

	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			releaseResult(data);
			return;
		}
		final T old = result;
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		if (old != null && old != data) {
			releaseResult(old);
		}
	}

	@Override
	public void onCanceled(T data) {
		releaseResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		if (!observing) {
			startObserving();
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (observing) {
			stopObserving();
		}
		if (result != null) {
			releaseResult(result);
			result = null;
		}
	}
}
