package com.selnolor.spainquiz;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app as a device would, launches MainActivity and shows the main
 * menu (target/start.png and its texts). Then it plays the steps of -Dsteps, separated by ';':
 * tap:ID or tap:TEXT (a finger on the view with that id, or on that text), touch:X,Y (on the map), type:ID=TEXT, back, wait:MS,
 * launch (a new launch, same settings), shot:NAME (target/NAME.png and the texts). -Ddebuggable=true
 * runs a debuggable build. Run: mvn -q test -Dtest=Start -Dsteps="tap:btnAtles;wait:2000;shot:atlas"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class Start {

	@Test
	public void start() {
		if (Boolean.getBoolean("debuggable")) RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Device.launch(MainActivity.class, 6000);
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] parts = step.trim().split(":", 2);
			String arg = parts.length > 1 ? parts[1] : "";
			switch (parts[0]) {
				case "tap": Device.tap(arg); break;
				case "touch": Device.touch(Device.surface(), Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1])); break;
				case "type": Device.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
				case "back": Device.back(); break;
				case "wait": Device.run(Long.parseLong(arg)); break;
				case "launch": Device.launch(MainActivity.class, 6000); break;
				case "shot": show(arg); break;
				case "": break;
				default: throw new IllegalArgumentException("unknown step " + step);
			}
		}
	}

	private static void show(String name) {
		System.out.println("== " + Device.save(name) + " (" + Device.top().getLocalClassName() + ")");
		System.out.print(Device.texts());
		for (Intent intent : Device.sent) {
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("-> sent: " + intent.getAction() + " " + intent.getDataString() + (inner == null ? "" : " " + inner.getAction() + " " + inner.getExtras()));
		}
	}
}
