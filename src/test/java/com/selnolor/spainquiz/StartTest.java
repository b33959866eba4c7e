/*
 * Checks the launch of MainActivity. A created activity shows the loading percentage, and after
 * start() the main menu shows its four mode buttons with their images, no user name, and no editor
 * button in a non-debuggable build, and the bundled table is loaded.
 */
package com.selnolor.spainquiz;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

	@Test
	public void launchShowsTheLoadingLogoThenTheMainMenu() {
		// Only created, not resumed, so the loading text can be caught; destroy releases it before
		// start() launches again.
		ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
		TextView percent = created.get().findViewById(R.id.tvPercent);
		assertTrue(percent.getText().toString().startsWith("Loading... ("));
		created.destroy();

		start();
		assertFalse(shown("tvPercent"));
		// The buttons and the images below pair up by index.
		String[][] buttons = { { "btnAtles", "imgAtles" }, { "btnTrial", "imgTrial" }, { "btnChampionship", "imgChampionship" }, { "btnFlags", "imgFlags" } };
		int[] images = { R.drawable.icon_atlas_01_es, R.drawable.icon_contrareloj_01_es, R.drawable.icon_competic_01_es, R.drawable.icon_banderas_01_es };
		for (int i = 0; i < 4; i++) {
			assertTrue(shown(buttons[i][0]));
			ImageView image = (ImageView) Device.find(buttons[i][1]);
			assertEquals(images[i], drawableOf(image.getDrawable()));
			// A positive height means the image got real layout space.
			assertTrue(image.getLayoutParams().height > 0);
		}
		assertFalse(shown("user_name"));
		assertTrue(shown("btnRecords") && shown("btnLanguage") && shown("btnShare"));
		assertFalse("the editor needs a debuggable build", shown("btnEditMode"));
		assertNotNull("the bundled table is loaded", territori("es"));
	}
}
