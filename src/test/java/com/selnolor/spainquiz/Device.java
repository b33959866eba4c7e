package com.selnolor.spainquiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the app under Robolectric, its host: a display surface for each SurfaceView
 * (created when the view is laid out in a window, destroyed when it leaves, frames drawn on a bitmap
 * of its size), the system's activity stack (activities of this package are started and their
 * results delivered; other intents are kept in {@link #sent}), a user who allows each permission asked, touches, keys, screenshots and the
 * texts on screen. Register it with {@code @Config(shadows = Device.class)}.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {

	private static final List<Device> surfaces = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents for other apps (browser, share chooser), in the order they were sent. */
	public static final List<Intent> sent = new ArrayList<>();
	private static ShadowActivity.PermissionsRequest answered = null;

	@RealObject private SurfaceView view;
	private final Display display = new Display();

	/** The surface's holder: lockCanvas answers a canvas on the current frame once the surface exists. */
	public static class Display extends ShadowSurfaceView.FakeSurfaceHolder {
		private Bitmap frame = null;

		@Override
		public synchronized Canvas lockCanvas() {
			return frame == null ? null : new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (!surfaces.contains(this)) surfaces.add(this);
		return display;
	}

	/** Starts the launcher activity as the system does (ending what an earlier launch left) and runs it for ms. */
	public static <T extends Activity> T launch(Class<T> launcher, long ms) {
		for (ActivityController<? extends Activity> controller : stack) end(controller);
		for (Device surface : surfaces) surface.syncSurface();
		surfaces.clear();
		stack.clear();
		sent.clear();
		ActivityController<T> controller = Robolectric.buildActivity(launcher).setup();
		stack.add(controller);
		run(ms);
		return controller.get();
	}

	private static void end(ActivityController<? extends Activity> controller) {
		if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
	}

	/** The activity in front. */
	public static Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Lets the clock run for ms, 10 ms at a time, giving the app's own threads time between steps. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sync();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		sync();
	}

	private static void sync() {
		for (Device surface : new ArrayList<>(surfaces)) surface.syncSurface();
		Activity top = top();
		ShadowActivity shadow = shadowOf(top);
		Intent intent = shadow.getNextStartedActivity();
		shadow.getNextStartedActivityForResult();
		if (intent != null) {
			if (intent.getComponent() != null && top.getPackageName().equals(intent.getComponent().getPackageName())) {
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					stack.get(stack.size() - 1).pause();
					stack.add(Robolectric.buildActivity(cls, intent).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) sent.add(intent);
		}
		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		if (asked != null && asked != answered) {
			answered = asked;
			shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
			top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		}
		if (top.isFinishing() && !top.isDestroyed()) {
			end(stack.get(stack.size() - 1));
			if (stack.size() > 1) {
				stack.remove(stack.size() - 1);
				shadowOf(top()).receiveResult(top.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
				stack.get(stack.size() - 1).resume();
			}
		}
	}

	private void syncSurface() {
		Activity owner = (Activity) view.getContext();
		boolean shown = view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0 && !owner.isFinishing() && !owner.isDestroyed();
		if (shown && (display.frame == null || display.frame.getWidth() != view.getWidth() || display.frame.getHeight() != view.getHeight())) {
			boolean created = display.frame != null;
			synchronized (display) {
				display.frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			}
			if (!created) for (SurfaceHolder.Callback cb : display.getCallbacks()) cb.surfaceCreated(display);
			display.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		else if (!shown && display.frame != null) {
			for (SurfaceHolder.Callback cb : display.getCallbacks()) cb.surfaceDestroyed(display);
			synchronized (display) {
				display.frame = null;
			}
		}
	}

	/** The view with that id name in the front activity, or null. */
	public static View find(String idName) {
		Activity top = top();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		return id == 0 ? null : top.findViewById(id);
	}

	/** One finger event at x, y of the view, sent to its window as the screen does. */
	private static void finger(View view, int action, long down, long time, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
	}

	/** A finger down and up on the screen at x, y of the view, then 50 ms. */
	public static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		finger(view, MotionEvent.ACTION_DOWN, now, now, x, y);
		run(30);
		finger(view, MotionEvent.ACTION_UP, now, now + 30, x, y);
		run(50);
	}

	/** A finger put down at x1, y1 of the view, held still for holdMs, moved to x2, y2 and lifted. */
	public static void drag(View view, float x1, float y1, long holdMs, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		finger(view, MotionEvent.ACTION_DOWN, now, now, x1, y1);
		run(holdMs);
		for (int i = 1; i <= 5; i++) {
			finger(view, MotionEvent.ACTION_MOVE, now, now + holdMs + i * 20, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
			run(20);
		}
		finger(view, MotionEvent.ACTION_UP, now, now + holdMs + 120, x2, y2);
		run(50);
	}

	/** Scrolls the view with that id name, or else the text shown, into sight and touches its middle. */
	public static void tap(String idOrText) {
		View view = find(idOrText);
		if (view == null || !view.isShown()) view = findText(top().getWindow().getDecorView(), idOrText);
		if (view == null) throw new IllegalStateException("no view " + idOrText + " on screen");
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		run(10);
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The first SurfaceView on screen. */
	public static SurfaceView surface() {
		for (Device surface : surfaces) {
			if (surface.display.frame != null) return surface.view;
		}
		return null;
	}

	public static void type(String idName, String text) {
		((EditText) find(idName)).setText(text);
		run(50);
	}

	public static void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(100);
	}

	/** The screen as a person sees it: the window, with each surface's last frame where its view lies. */
	public static Bitmap screenshot() {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Device surface : surfaces) {
			synchronized (surface.display) {
				if (surface.display.frame != null && surface.view.getRootView() == decor) {
					int[] at = new int[2];
					surface.view.getLocationInWindow(at);
					canvas.drawBitmap(surface.display.frame, at[0], at[1], null);
				}
			}
		}
		return bitmap;
	}

	public static File save(String name) {
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/** The visible texts on screen, one a line; images by their resource name in brackets. */
	public static String texts() {
		StringBuilder res = new StringBuilder();
		texts(top().getWindow().getDecorView(), res);
		return res.toString();
	}

	private static void texts(View view, StringBuilder res) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() == null ? "" : "(" + text.getHint() + ")");
			if (shown.length() > 0) res.append(shown).append('\n');
		}
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			if (id > 0) res.append('[').append(view.getResources().getResourceEntryName(id)).append("]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), res);
		}
	}
}
