/*
 * Runs one Task at a time and mirrors its progress in a non-cancelable, indeterminate dialog.
 * setupTask links the task back to this tracker and starts it. onProgress shows the dialog if
 * needed and updates its text, and onComplete dismisses it and hands the task to the listener.
 * retainTask detaches a running task and handleRetainedTask reattaches it, so a task can move to
 * another manager.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;

import fina.app.main.R;

public final class AsyncTaskManager implements IProgressTracker {
    private final ProgressDialog mProgressDialog;
    private final OnTaskCompleteListener mTaskCompleteListener;
    private Task mAsyncTask;

    public AsyncTaskManager(final Context context,
                            final OnTaskCompleteListener aListener) {
        mTaskCompleteListener = aListener;
        mProgressDialog = new ProgressDialog(context, R.style.FinaDialog);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    public void setupTask(Task aTask) {
        mAsyncTask = aTask;
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute();
    }


    @Override
    public void onProgress(final String aProgressInfo) {

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mProgressDialog.setMessage(aProgressInfo);
    }

    @Override
    public void onComplete() {

        mProgressDialog.dismiss();

        mTaskCompleteListener.onTaskComplete(mAsyncTask);

        // Cleared only after the listener has the task, so isWorking reports false from here on.
        mAsyncTask = null;
    }

    public Object retainTask() {

        if (mAsyncTask != null)
            mAsyncTask.setProgressTracker(null);

        return mAsyncTask;
    }

    public void handleRetainedTask(Object aObject) {
        if (aObject instanceof Task) {
            mAsyncTask = (Task) aObject;
            mAsyncTask.setProgressTracker(this);
        }
    }

    public boolean isWorking() {
        return mAsyncTask != null;
    }
}
