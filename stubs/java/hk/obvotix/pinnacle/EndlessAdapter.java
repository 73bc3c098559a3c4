// Stand-in for the CWAC EndlessAdapter library, which no registry serves here.
package hk.obvotix.pinnacle;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending row after its rows. When the pending row is first
 * shown, cacheInBackground runs off the UI thread; appendCachedData then runs on the UI thread
 * and the new rows appear. Once cacheInBackground returns false (or throws, or a round adds no
 * rows) the pending row goes away for good.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private View pendingView;
    private AppendTask appendTask;

    private final DataSetObserver wrappedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(wrappedObserver);
    }

    /** The row shown while the next rows load. */
    protected abstract View getPendingView(ViewGroup parent);

    /** Fetches the next rows, off the UI thread. Returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds the rows cacheInBackground fetched to the wrapped adapter, on the UI thread. */
    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        if (position < wrapped.getCount()) {
            return wrapped.getItem(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position < wrapped.getCount()) {
            return wrapped.getItemId(position);
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < wrapped.getCount()) {
            return wrapped.getItemViewType(position);
        }
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position < wrapped.getCount()) {
            return wrapped.isEnabled(position);
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
        }
        if (appendTask == null && keepOnAppending) {
            appendTask = new AppendTask();
            appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return pendingView;
    }

    private void onAppendDone(AppendTask task, Exception error, boolean more) {
        if (task != appendTask) {
            return;
        }
        appendTask = null;
        pendingView = null;

        if (error != null) {
            System.out.println("EndlessAdapter: loading more rows failed: " + error);
            keepOnAppending = false;
            notifyDataSetChanged();
            return;
        }

        int countBefore = wrapped.getCount();
        keepOnAppending = more;
        appendCachedData();
        if (wrapped.getCount() == countBefore) {
            // Nothing was added, so asking again would only repeat the same round.
            keepOnAppending = false;
        }
        notifyDataSetChanged();
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        private Exception error;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            onAppendDone(this, error, more != null && more);
        }
    }
}
