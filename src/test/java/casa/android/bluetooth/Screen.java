/*
 * Wraps a MainActivity built and set up by Robolectric so tests can click views, read the status
 * and log text views, and wait for conditions. Each action that can post work, from construction
 * to every click, runs the main looper afterwards, so that work is done before the test reads the
 * screen.
 */
package casa.android.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Drives the main screen as a person would, for the tests.
 */
class Screen {

	final MainActivity activity;

	Screen() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String status() {
		return text(R.id.status_view);
	}

	String log() {
		return text(R.id.log_view);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Waits up to 10 s for a condition, running the main looper meanwhile.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 tries with a 50 ms sleep give the 10 s bound. The condition is checked again after
		// the loop, so the assertion reports the state at the end.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	void waitForStatus(int string) throws InterruptedException {
		waitFor("status " + activity.getString(string) + ", not " + status(), () -> status().equals(activity.getString(string)));
	}
}
