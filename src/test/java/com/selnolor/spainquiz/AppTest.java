/*
 * Base for Robolectric tests that drive the whole app through the Device shadow, the way a user
 * would. Before and after each test it deletes the parent of the app's files folder. start() then
 * launches MainActivity and keeps it in main. The helpers read the game's state by reflecting on
 * private fields, and find views by their id name in the front activity. game(), territori() and
 * answer() need start() to have run first, since they read the gameView field of that activity.
 */
package com.selnolor.spainquiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.selnolor.spainquiz.classes.Pregunta;
import com.selnolor.spainquiz.classes.Territori;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** The app as a person runs it from the start, on a freshly installed device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public abstract class AppTest {

	protected MainActivity main;

	/**
	 * Running this both before and after stops files saved by one test from reaching the next, so
	 * each start() sees a new install.
	 */
	@Before
	@After
	public void freshInstall() {
		deleteAll(new File(MainActivity.FILES_FOLDER).getParentFile());
	}

	/**
	 * Children are deleted before their directory, because File.delete fails on a directory that
	 * is not empty. listFiles gives null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteAll(child);
		file.delete();
	}

	/** Launches the app and waits for the main menu. */
	protected MainActivity start() {
		// Gives start-up 6000 ms of simulated clock before the tests look for the menu.
		main = Device.launch(MainActivity.class, 6000);
		return main;
	}

	protected SharedPreferences settings() {
		// This is the preferences file named "MainActivity", so tests can preset or check the
		// app's settings here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	protected GameView game() {
		return field(main, "gameView");
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class, so an inherited field throws
			// NoSuchFieldException, which is rethrown as IllegalStateException. The cast to T is
			// unchecked, so a wrong type fails only when the caller assigns the result.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static void setField(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected Territori territori(String code) {
		for (Territori territori : game().getTerritoris()) {
			// Slots in the territory array can be null, so they are skipped. A code that nothing
			// matches throws instead of returning null.
			if (territori != null && code.equals(territori.getCode())) return territori;
		}
		throw new IllegalArgumentException(code);
	}

	/** The answer button (1..4) of the current question that is right, or one that is wrong. */
	protected int answer(boolean right) {
		Pregunta pregunta = game().getPregunta();
		for (int i = 0; i < 4; i++) {
			// An answer is right when its territory is the very object asked about. Slots with a
			// null answer are skipped. For example, if slot 0 is right, answer(true) returns 1 and
			// answer(false) returns 2.
			if ((pregunta.getTerritoriResposta(i) == pregunta.getTerritori()) == right && pregunta.getResposta(i) != null) return i + 1;
		}
		throw new IllegalStateException("no such answer");
	}

	protected static String text(String id) {
		return ((android.widget.TextView) Device.find(id)).getText().toString();
	}

	protected static int drawableOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	protected static boolean shown(String id) {
		View view = Device.find(id);
		// An id missing from the front activity gives null and counts as hidden. isShown also
		// needs every ancestor to be visible.
		return view != null && view.isShown();
	}
}
