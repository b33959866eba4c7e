/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.timers;

public interface Timezable {
	void onTimer(TimerEx sender);
}
