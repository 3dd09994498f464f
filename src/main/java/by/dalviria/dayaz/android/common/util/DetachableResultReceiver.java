/*
 * Extends ResultReceiver with a swappable target: onReceiveResult forwards to whatever Receiver is
 * attached at that moment.
 */
package by.dalviria.dayaz.android.common.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that passes results on to a Receiver which can be detached and attached
 * again, so it can outlive the activity that created it. Results that arrive while no Receiver is
 * attached are dropped.
 */
public class DetachableResultReceiver extends ResultReceiver {

    /**
     * Replaced by setReceiver and cleared by clearReceiver; the two calls are meant to follow the
     * owner's lifecycle.
     */
    private Receiver receiver;

    /**
     * Results are delivered on the handler's thread.
     */
    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void clearReceiver() {
        receiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With nothing attached the result is discarded; it is not queued for a later receiver.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Gets the results passed to the DetachableResultReceiver it is attached to.
     */
    public interface Receiver {

        void onReceiveResult(int resultCode, Bundle resultData);
    }

}
