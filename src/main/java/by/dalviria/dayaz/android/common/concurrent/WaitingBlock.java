/*
 * Counts outstanding blocks and lets threads wait until the count reaches zero. addBlock raises
 * the count without waking anyone, while removeBlock lowers it and wakes all waiters to recheck.
 */
package by.dalviria.dayaz.android.common.concurrent;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple synchronize object. This class can waiting by threads for all blocks was removed.
 */
public class WaitingBlock {
	
	public static final String TAG = WaitingBlock.class.getSimpleName();
	private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);
	
    private AtomicInteger size = new AtomicInteger(0);
    
	private final Object lock = new Object();
    
    /**
     * Waits for remove all existing blocks.
     * @throws InterruptedException
     */
    public void waitForFinish() throws InterruptedException {
    	if (LOGV) {
    		Log.v(TAG, "waitForFinish started");
    	}
    	
        synchronized (lock) {
            // The loop rechecks after every wake: with two blocks, removing one wakes the waiter,
            // which sees 1 and waits again.
            while (size.get() > 0) {
                lock.wait();
            }
        }
        
        if (LOGV) {
    		Log.v(TAG, "waitForFinish finished");
    	}
    }

    /**
     *  Calls when new block must be added.
     */
    public void addBlock() {
    	if (LOGV) {
    		Log.v(TAG, "addBlock started");
    	}
    	
        size.incrementAndGet();
        
        if (LOGV) {
        	Log.v(TAG, "addBlock finished");
    	}
    }

    /**
     *  Calls when block must be removes.
     */
    public void removeBlock() {
    	if (LOGV) {
    		Log.v(TAG, "removeBlock started");
    	}
    	
        size.decrementAndGet();
        synchronized (lock) {
            // notifyAll must run under lock; holding it also means a waiter cannot miss the wakeup
            // between its check and its wait.
            lock.notifyAll();
        }
        
        if (LOGV) {
        	Log.v(TAG, "removeBlock finished");
    	}
    }
}
