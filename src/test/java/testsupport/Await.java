/*
 * Waits in tests for work that finishes on other threads or in posted main-looper messages.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class Await {

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// A condition that is already true returns without idling. Otherwise each round idles the
		// main looper, then sleeps 10 ms to let other threads run.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
