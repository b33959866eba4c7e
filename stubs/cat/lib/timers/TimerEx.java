/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.timers;

import android.os.Handler;
import android.os.Looper;

/** Calls its target back every interval on the main looper, from start until stop. */
public class TimerEx {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable tick = null;

	public void start(final Timezable target, final int milliseconds) {
		stop();
		tick = new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(this, milliseconds);
				target.onTimer(TimerEx.this);
			}
		};
		handler.postDelayed(tick, milliseconds);
	}

	public void stop() {
		if (tick != null) handler.removeCallbacks(tick);
		tick = null;
	}
}
