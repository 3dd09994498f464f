package by.dalviria.dayaz.android.common.concurrent;

/**
 * Describes policy which regulate priorities between several concurrent tasks. Contract has 
 * {@link #PRIORITY_HIGH} value for higher priority and {@link #PRIORITY_LOW} for lower one. 
 * Implementations must guarantee that many task with high priority will be scheduled for execution 
 * and wait when high priority tasks will be finished and only then low priority tasks can start execution.  
 * @see AsyncTaskWithPolicy
 */
public interface ConcurrentTaskPolicy<T> {
	
	/** High priority for task. This task will starts as soon as possible. */
	public static final int PRIORITY_HIGH = 0;
	/** Low priority for task. This task may starts after some break of time before scheduling to execution. */
	public static final int PRIORITY_LOW = 1;
	
	/**
	 * Call this interface when one of several tasks wants to start execution. 
	 * This method will block execution of thread unless all tasks with higher priority complete work.
	 * @param taskKey identify task by this key.
	 */
	void onStartTask(T taskKey);
	
	/**
	 * Add new task to policy and regulate it priority.
	 * @param taskKey identify task by this key.
	 * @param priority see {@link #PRIORITY_HIGH}, {@link #PRIORITY_LOW}.
	 */
	void addTask(T taskKey, int priority);
	
	/**
	 * Remove task from policy. This task will no more regulated.
	 * @param taskKey identify task by this key.
	 */
	void removeTask(T taskKey);
}
