package com.evverex.hire.localguide.search;

import android.app.Activity;
import android.os.Handler;

import com.evverex.hire.localguide.library.MyLogcat;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Debounces filter requests. Each call cancels the run still waiting in the delay, and each run
 * that fires gets its own worker thread. The busy flag clears only when no worker is left and no
 * run waits in its delay.
 */
abstract class CustomMyFilter {
    private final Object mLock = new Object();
    private long mDelay; // Tentative delay
    private Handler mThreadHandler; // to post filter delay
    private static final String LOG_TAG = "CustomMyFilter";
    private Hashtable<UUID, ExecutingThread> threads; // active threads
    private Runnable lastRunnableForHandler; // last runner
    /**
     * Set when a run is scheduled and cleared by the last worker to finish. isExecuting reads it
     * without taking mLock.
     */
    boolean executing = false;
    CharSequence lastQuery;

    // delay before a scheduled filter run starts
    public void setDelayer(long value) {
        synchronized (mLock) {
            mDelay = value;
        }
    }

    public boolean isExecuting() {
        return executing;
    }


    protected abstract FilterResults performFiltering(CharSequence constraint);
    protected abstract void publishResults(CharSequence constraint, FilterResults results);
    protected abstract void executing(boolean isExecuting);

    protected static class FilterResults {
        public Vector<MySearchSuggestion> values;
        public int count;

        public FilterResults() {}
    }

    // schedules performFiltering on a worker thread after the delay,
    // replacing any run that is still pending
    public final void filter(CharSequence constraint, Activity activity) {
        synchronized (mLock) {
            // Created on the first call, so it binds to the looper of that thread. Every delayed
            // run is posted there, even when later calls come from elsewhere.
            if (mThreadHandler == null) {
                mThreadHandler = new Handler();
            }

            if (threads == null) threads = new Hashtable<>();

            // Only a run still in its delay is cancelled. A worker that has already started still
            // finishes and publishes its results, so publishes can come back in any order.
            if (lastRunnableForHandler != null) {
                try {
                    mThreadHandler.removeCallbacks(lastRunnableForHandler);
                } catch (Exception ignore) {
                }
            }

            lastRunnableForHandler = new Runnable() {
                @Override
                public void run() {
                    ExecutingThread executingThread = new ExecutingThread(constraint, activity);
                    // The worker is registered under the lock before it starts. Without this it
                    // could finish and see an empty table, clearing the busy flag while it is
                    // still counted as running.
                    synchronized (mLock) {
                        // Add to active threads
                        threads.put(executingThread.guid, executingThread);
                        if (lastRunnableForHandler == this) lastRunnableForHandler = null;
                    }
                    executingThread.start();
                }
            };

            // Busy is raised when the run is scheduled, not when it starts, so the delay counts as
            // busy too. If the pending run is replaced, the flag stays up until some worker
            // finishes.
            executing = true;
            executing(executing);
            lastQuery = constraint;
            mThreadHandler.postDelayed(lastRunnableForHandler, mDelay);
        }
    }


    /**
     * A worker is keyed in threads by a random UUID, so concurrent runs never collide in the
     * table.
     */
    private class ExecutingThread extends Thread {
        private final CharSequence constraint;
        private final Activity activity;
        final UUID guid;

        ExecutingThread(CharSequence constraint, Activity activity) {
            this.constraint = constraint;
            this.activity = activity;
            guid = UUID.randomUUID();
        }

        @Override
        public void run() {
            // Runs outside mLock, so overlapping runs filter in parallel and do not block
            // filter().
            final FilterResults result = performFiltering(constraint);
            synchronized (mLock) {
                threads.remove(guid);
                // With overlapping workers, only the last one to finish clears the flag, and not
                // while a run still waits in its delay.
                if (threads.size() == 0 && lastRunnableForHandler == null) {
                    executing = false;
                    executing(false);
                }
            }
            // Results reach the UI thread after the busy flag is already cleared.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyLogcat.d(LOG_TAG, "ExecutingThread publishResults " + constraint);
                    publishResults(constraint, result);
                }
            });
        }
    }
}
