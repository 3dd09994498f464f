/*
 * Keeps one WaitingBlock counter per priority level and a map from task key to its priority.
 * addTask raises the counter for that level, removeTask lowers it, and onStartTask makes a
 * low-priority task wait until the high-priority counter drops to zero. High-priority tasks never
 * wait.
 */
package by.dalviria.dayaz.android.common.concurrent;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ConcurrentTaskPolicy} that supports two levels of priorities.
 * <p/>
 * This class is thread-safe.
 * 
 * @param <T> type of task key
 */
public class ConcurrentTaskPolicyImpl<T> implements ConcurrentTaskPolicy<T> {

    public static final String TAG = "ConcurrentTaskPolicy";
    
    private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);
    
    private final List<WaitingBlock> semaphores = Collections.synchronizedList(new ArrayList<WaitingBlock>());
    private final Map<T, Integer> priorityByTask = Collections.synchronizedMap(new HashMap<T, Integer>());
    
    private final Object lockObject = new Object();
    
    public ConcurrentTaskPolicyImpl() {
        // Insertion order makes the list index equal the priority constant, 0 for high and 1 for
        // low, which every get(priority) below relies on.
        semaphores.add(PRIORITY_HIGH, new WaitingBlock());
        semaphores.add(PRIORITY_LOW, new WaitingBlock());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTask(T taskKey) {
    	if (LOGV) {
    		Log.v(TAG, "onStartTask(" + taskKey + ") started");
    	}
    	
        Integer taskPriority = priorityByTask.get(taskKey);
        // A key never added, or one already removed, gets null and starts at once after the
        // warning below.
        if (taskPriority != null && taskPriority == PRIORITY_LOW) {
            try {
                semaphores.get(PRIORITY_HIGH).waitForFinish();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
                // Restoring the interrupt flag lets the caller see it; the task then proceeds
                // without further waiting.
                Thread.currentThread().interrupt();
            }
        }
        if (taskPriority == null) {
            Log.w(TAG, "onStartTask: Cannot get priority by task key: " + taskKey);
        }
        
        if (LOGV) {
    		Log.v(TAG, "onStartTask(" + taskKey + ") finished");
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTask(T taskKey, int priority) {
    	if (LOGV) {
    		Log.v(TAG, "addTask(" + taskKey + ") started");
    	}
    	
        // With two levels the valid range is [0:2); e.g. priority 2 is rejected before anything is
        // changed.
        if (priority < 0 || priority >= semaphores.size()) {
            throw new IllegalArgumentException(String.format("Priority must be in range [%s:%s)", 0, semaphores.size()));
        }
        // Counter and map change together under one lock, so removeTask never sees a key without
        // its counted block.
        synchronized (lockObject) {
            semaphores.get(priority).addBlock();
            priorityByTask.put(taskKey, priority);
        }
        if (LOGV) {
			Log.v(TAG, "addTask(" + taskKey + ") finished");
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTask(T taskKey) {
    	if (LOGV) {
    		Log.v(TAG, "removeTask(" + taskKey + ") started");
    	}
    	
        synchronized (lockObject) {
            // Removing the map entry first makes a second removal of the same key only a warning,
            // so the counter is lowered once per entry.
            Integer priority = priorityByTask.remove(taskKey);
            if (priority != null) {
                semaphores.get(priority).removeBlock();
            } else {
                Log.w(TAG, "removeTask: Cannot get priority by task key: " + taskKey);
            }
        }
        
        if (LOGV) {
			Log.v(TAG, "removeTask(" + taskKey + ") finished");
		}
    }
}
