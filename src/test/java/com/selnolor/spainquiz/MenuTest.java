/*
 * Tests the main menu. It covers the language picker and its effect on texts, images and territory
 * names. It also checks that share, social and store intents are captured in Device.sent, that the
 * rating prompt follows a launch counter kept in preferences, and that back navigation works. The
 * chosen language must survive a second start() within the same test.
 */
package com.selnolor.spainquiz;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends AppTest {

	private int image(String id) {
		return drawableOf(((ImageView) Device.find(id)).getDrawable());
	}

	@Test
	public void pickingALanguageTurnsTextsImagesAndNamesAndKeepsIt() {
		start();
		Device.tap("btnLanguage");
		assertEquals("IDIOMA", text("eTitle"));
		LinearLayout options = (LinearLayout) Device.find("comboSurface");
		assertEquals(4, options.getChildCount());
		// Picker rows are indexed by the IDIOMA_ constants. Only the current language's row gets
		// the selected background.
		assertEquals(R.drawable.row_selected_background, drawableOf(options.getChildAt(MainActivity.IDIOMA_ESPANYOL).getBackground()));
		assertEquals(R.drawable.row_background, drawableOf(options.getChildAt(MainActivity.IDIOMA_CATALA).getBackground()));

		Device.tap("CATALÀ");
		assertEquals(R.drawable.icon_atlas_01_ca, image("imgAtles"));
		assertEquals(R.drawable.icon_banderas_01_ca, image("imgFlags"));
		assertEquals(R.drawable.boto_idioma_ca, image("btnLanguage"));
		assertEquals("Espanya", territori("es").getNom());
		assertEquals("Catalunya", territori("ca").getNom());
		Device.tap("btnTrial");
		assertEquals("CONTRARELLOTGE", text("eTitle"));

		// Relaunching checks that the Catalan choice was kept.
		start();
		assertEquals(R.drawable.icon_contrareloj_01_ca, image("imgTrial"));
		assertEquals("Espanya", territori("es").getNom());

		// Each row holds the picker text, Spain's expected name in that language, and the suffix
		// of the language button's drawable name.
		for (String[] language : new String[][] { { "EUSKARA", "Espainia", "eu" }, { "GALEGO", "España", "ga" }, { "ESPAÑOL", "España", "es" } }) {
			Device.tap("btnLanguage");
			Device.tap(language[0]);
			assertEquals(language[1], territori("es").getNom());
			assertEquals(main.getResources().getIdentifier("boto_idioma_" + language[2], "drawable", main.getPackageName()), image("btnLanguage"));
		}
		// After switching back to Spanish, string resources resolve to Spanish again.
		assertEquals("Contrarreloj", main.getString(R.string.modeTrial));
	}

	@Test
	public void shareFacebookAndAppsSendTheirIntents() {
		start();
		Device.tap("btnShare");
		// Device.sent collects intents for other apps in the order they are sent and is cleared at
		// launch, so indexes 0, 1 and 2 match the three taps.
		Intent chooser = Device.sent.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Geografía de España", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Aprende la geografía de España con Geografía de España: " + MainActivity.GOOGLE_PLAY, share.getStringExtra(Intent.EXTRA_TEXT));

		Device.tap("btnFacebook");
		assertEquals(Intent.ACTION_VIEW, Device.sent.get(1).getAction());
		assertEquals(MainActivity.NOTYX_FACEBOOK, Device.sent.get(1).getDataString());
		Device.tap("btnApps");
		assertTrue(Device.sent.get(2).getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
	}

	private void launchNumber(int launch) {
		// The stored counter is one less than the launch number, and the test treats it as the
		// count before this launch.
		settings().edit().putInt(MainActivity.SETTING_CONTADOR_PARTIDES, launch - 1).commit();
		start();
	}

	@Test
	public void ratingPromptComesOnTheFourthLaunchAndEveryTenthAfterUntilVoted() {
		// The third launch shows no prompt; the fourth opens GooglePlayVoteActivity.
		launchNumber(3);
		assertTrue(Device.top() instanceof MainActivity);
		launchNumber(4);
		assertTrue(Device.top() instanceof GooglePlayVoteActivity);
		Device.tap("btnAnotherDay");
		assertTrue(Device.top() instanceof MainActivity);
		// "Another day" returns to the menu and leaves the voted flag false, so the 14th launch
		// prompts again.
		Device.back();
		assertFalse(settings().getBoolean(MainActivity.SETTING_GOOGLE_PLAY_VOTED, true));

		launchNumber(14);
		Device.back();
		assertTrue("back is another day", Device.top() instanceof MainActivity);
		launchNumber(24);
		// Going to the store sends the GOOGLE_PLAY link and marks the app as voted, so the 34th
		// launch shows no prompt.
		Device.tap("btnGotoGoogle");
		assertEquals(MainActivity.GOOGLE_PLAY, Device.sent.get(0).getDataString());
		Device.back();
		assertTrue(settings().getBoolean(MainActivity.SETTING_GOOGLE_PLAY_VOTED, false));
		launchNumber(34);
		assertTrue(Device.top() instanceof MainActivity);

		// The flag is cleared again so the test can check that "already voted" also sets it.
		settings().edit().putBoolean(MainActivity.SETTING_GOOGLE_PLAY_VOTED, false).commit();
		launchNumber(44);
		Device.tap("btnAlreadyVoted");
		Device.back();
		assertTrue(settings().getBoolean(MainActivity.SETTING_GOOGLE_PLAY_VOTED, false));
	}

	@Test
	public void backReturnsToTheMenuFromEveryPageAndExitsFromTheMenu() {
		start();
		// Each entry lists the taps needed to reach a page. Trial followed by start reaches a game
		// in progress.
		String[][] pages = { { "btnAtles" }, { "btnTrial" }, { "btnTrial", "btnStart" }, { "btnRecords" }, { "btnLanguage" } };
		for (String[] page : pages) {
			for (String tap : page) Device.tap(tap);
			Device.run(500);
			assertFalse(shown("btnAtles"));
			Device.back();
			assertTrue(shown("btnAtles"));
		}
		Device.back();
		// Back pressed on the menu itself finishes MainActivity.
		assertTrue(main.isFinishing());
	}
}
