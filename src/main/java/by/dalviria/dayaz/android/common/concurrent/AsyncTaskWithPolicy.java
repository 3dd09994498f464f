/*
 * Runs an AsyncTask under a ConcurrentTaskPolicy. The task registers its key and priority on the
 * UI thread in onPreExecute, asks the policy for permission at the start of doInBackground, and
 * deregisters when it finishes or is cancelled. Subclasses supply the work through pre, doTask and
 * post. The lifecycle methods are final so the pairing of add and remove cannot be skipped.
 */
package by.dalviria.dayaz.android.common.concurrent;

import android.os.AsyncTask;
import android.util.Log;

public abstract class AsyncTaskWithPolicy<TaskKey, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	public static final String TAG = AsyncTaskWithPolicy.class.getSimpleName();
	private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);
	
	private ConcurrentTaskPolicy<TaskKey> policy;
	private int priority;
	
	protected AsyncTaskWithPolicy(ConcurrentTaskPolicy<TaskKey> policy, int priority) {
		this.policy = policy;
		this.priority = priority;
	}
	
	@Override
	protected final void onPreExecute() {
		if (LOGV) {
			Log.v(TAG, "onPreExecute started");
		}
		pre();
		// Registering before the background step starts means the policy already counts this task
		// when any low-priority task checks whether high-priority work is pending.
		policy.addTask(getKey(), priority);
		if (LOGV) {
			Log.v(TAG, "onPreExecute finished");
		}
	}
	
	protected final Result doInBackground(Params... params) {
		if (LOGV) {
			Log.v(TAG, "doInBackground started");
		}
		// For a low-priority task this may block the pool thread until every high-priority task
		// has been removed.
		policy.onStartTask(getKey());
		Result result = doTask(params);
		if (LOGV) {
			Log.v(TAG, "doInBackground finished");
		}
		return result;
	}
	
	protected final void onPostExecute(Result result) {
		if (LOGV) {
			Log.v(TAG, "onPostExecute started");
		}
		// Removal precedes post so waiting tasks are released even if post throws.
		policy.removeTask(getKey());
		post(result);
		if (LOGV) {
			Log.v(TAG, "onPostExecute finished");
		}
	}
	
	/**
	 * A cancelled task, or one whose doTask threw, gets this in place of onPostExecute, so it
	 * leaves the policy here; else later low-priority tasks would wait for it forever.
	 */
	@Override
	protected final void onCancelled(Result result) {
		policy.removeTask(getKey());
		super.onCancelled(result);
	}
	
	/**
	 * Performs some actions before async operation starts. 
	 */
	protected abstract void pre();
	
	/**
	 * Performs task on background thread. This task will shedule by {@link ConcurrentTaskPolicy}.
	 * @param params see {@link AsyncTask}
	 * @return see {@link AsyncTask}
	 */
	protected abstract Result doTask(Params... params);
	
	/**
	 * Performs some actions after task was finished. In this method it is safe to update UI.
	 * @param result see {@link AsyncTask}
	 */
	protected abstract void post(Result result);
	
	/**
	 * Returns a key associated with this task by specification in {@link ConcurrentTaskPolicy}
	 * @return key of task at {@link ConcurrentTaskPolicy}
	 */
	protected abstract TaskKey getKey();
}
