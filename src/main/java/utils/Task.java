package utils;

import android.content.res.Resources;
import android.os.AsyncTask;

import fina.app.main.R;

import sync.SyncModule;

/**
 * Sends one document to the service in the background. The kind names the document:
 * MoneyInSingle, StoreOrderSingle, CustomerOrderSingle or CustomerInventorySingle. The tracker set
 * by AsyncTaskManager gets a progress message first and onComplete at the end; the result is true
 * when the service took the document.
 */
public final class Task extends AsyncTask<Void, String, Boolean> {
    private final Resources mResources;
    private final SyncModule mSyncModule;
    private final int mId;
    private final String mKind;
    private IProgressTracker mProgressTracker;

    public Task(Resources resources, SyncModule syncModule, long id, String kind) {
        mResources = resources;
        mSyncModule = syncModule;
        mId = (int) id;
        mKind = kind;
    }

    public void setProgressTracker(IProgressTracker progressTracker) {
        mProgressTracker = progressTracker;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mResources.getString(R.string.gtxovt_daelodot));
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        switch (mKind) {
            case "MoneyInSingle":
                return mSyncModule.SyncSingleMoneyIn(mId);
            case "StoreOrderSingle":
                return mSyncModule.SyncSingleStoreOrder(mId);
            case "CustomerOrderSingle":
                return mSyncModule.SyncSingleCustomerOrder(mId);
            case "CustomerInventorySingle":
                return mSyncModule.SyncSingleCustomerInventory(mId);
            default:
                return false;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgressTracker != null) {
            mProgressTracker.onComplete();
        }
    }

    @Override
    protected void onCancelled() {
        if (mProgressTracker != null) {
            mProgressTracker.onComplete();
        }
    }
}
