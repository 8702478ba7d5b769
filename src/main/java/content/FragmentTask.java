package content;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

/**
 * Task which notifies its fragment when it
 * starts and when it ends.
 */
public abstract class FragmentTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result>
{
    /**
     * Holds the associated fragment.
     */
    protected Fragment fragment;

    /**
     * Holds the time at which the task started.
     */
    private volatile long startTime;

    /**
     * Constructor.
     * @param fragment the fragment.
     */
    public FragmentTask(Fragment fragment)
    {
        // validate
        if (fragment == null)
            throw new IllegalArgumentException("Fragment is null");

        // init
        this.fragment = fragment;
    }

    /**
     * Sleeps while the elapsed task time in milliseconds
     * is below the given minimum duration.
     * @param minimumDuration the duration.
     */
    protected final void ensureMinimumDuration(long minimumDuration)
    {
        // on short duration, delay
        long durationTime = SystemClock.elapsedRealtime() - startTime;
        // The elapsed value is the time since the task started, from SystemClock.elapsedRealtime. For
        // example, a minimum of 500 with an elapsed time of 120 sleeps 380 ms. Nothing waits when
        // the minimum has already been reached.
        if (durationTime < minimumDuration)
        {
            // wait
            SystemClock.sleep(minimumDuration - durationTime);
        }
    }

    /**
     * Notifies the fragment that the task ended.
     */
    @Override
    protected void onCancelled()
    {
        // pass to base
        super.onCancelled();

        // notify
        fragment.setRetainInstance(false);
    }

    /**
     * Notifies the fragment that the task ended.
     * @param result the result.
     */
    @Override
    protected void onPostExecute(Result result)
    {
        // pass to base
        super.onPostExecute(result);

        // notify
        fragment.setRetainInstance(false);
    }

    /**
     * Notifies the fragment that the task starts.
     */
    @Override
    protected void onPreExecute()
    {
        // pass to base
        super.onPreExecute();
        startTime = SystemClock.elapsedRealtime();

        // notify
        fragment.setRetainInstance(true);
    }
}
