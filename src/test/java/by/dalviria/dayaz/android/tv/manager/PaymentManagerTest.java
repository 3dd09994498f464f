/*
 * Checks PaymentManager's per-package expiry: it is 0 before any save, saveTime stores now plus
 * the duration and returns it, and a negative duration makes saveTime return 0 and leaves 0
 * stored.
 */
package by.dalviria.dayaz.android.tv.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import by.dalviria.dayaz.android.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PaymentManagerTest extends AppTestBase {

    @Test
    public void storesAnExpiryForTimeLeftAndZeroForNone() {
        Context context = RuntimeEnvironment.getApplication();
        PaymentManager payments = PaymentManager.get();
        assertEquals(0L, (long) payments.getExpTime("2", context));

        long before = System.currentTimeMillis();
        long expiry = payments.saveTime(2L, 3600000L, context);
        // The bounds bracket the clock reading taken inside saveTime, between the time read before
        // the call and the time read after it.
        assertTrue(expiry >= before + 3600000L && expiry <= System.currentTimeMillis() + 3600000L);
        assertEquals(expiry, (long) payments.getExpTime("2", context));

        assertEquals(0L, (long) payments.saveTime(2L, -5L, context));
        assertEquals(0L, (long) payments.getExpTime("2", context));
    }
}
