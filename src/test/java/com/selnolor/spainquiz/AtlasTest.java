/*
 * Tests atlas mode: opening it from the menu, selecting territories by touching the map surface at
 * their centres, switching the map type, and searching. Map points are turned into surface
 * coordinates before the touch. Search results are read from the game's private focusedTerritoris
 * vector.
 */
package com.selnolor.spainquiz;

import com.selnolor.spainquiz.classes.Mapa;
import com.selnolor.spainquiz.classes.Territori;

import org.junit.Test;

import java.util.Arrays;
import java.util.Vector;

import cat.lib.geometry.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AtlasTest extends AppTest {

	private void openAtlas() {
		start();
		Device.tap("btnAtles");
		// Lets the atlas load and focus on the whole country before anything is checked.
		Device.run(2500);
	}

	private void tapOn(Territori territori) {
		Mapa mapa = field(game(), "mapa");
		// Territory centres are in map-bitmap coordinates, and bitmapToScreen turns them into the
		// surface-view coordinates that touch expects.
		Point at = mapa.bitmapToScreen(territori.getTerritoriCenter());
		Device.touch(Device.surface(), (float) at.getX(), (float) at.getY());
		Device.run(500);
	}

	@Test
	public void atlasFocusesSpainThenTapsSelectAndCycleAndTheMapTypeSwitches() {
		openAtlas();
		assertEquals("es", game().getTerritori().getCode());
		assertEquals("España", game().getTerritori().getNomComplet());
		assertTrue(shown("headSurface") && shown("btnTipus"));
		assertFalse(shown("respostesSurface"));

		Territori cuenca = territori("cm_cuenca");
		tapOn(cuenca);
		assertSame(cuenca, game().getTerritori());
		assertEquals("Cuenca (Castilla-La Mancha)", cuenca.getNomComplet());
		assertEquals("Cuenca", cuenca.getCapital());
		tapOn(cuenca);
		assertSame("a second tap on the same spot selects the shape below", territori("cm"), game().getTerritori());

		assertEquals("Político", text("btnTipus"));
		Device.tap("btnTipus");
		assertTrue(game().isMapaFisic());
		assertEquals("Físico", text("btnTipus"));
		Device.tap("btnTipus");
		assertTrue(game().isMapaPolitic());
	}

	private Vector<Territori> search(String text) {
		Device.type("eCode", text);
		Device.tap("btnCercar");
		// This returns the game's own vector, not a copy, so a later search changes what an
		// earlier call returned.
		return field(game(), "focusedTerritoris");
	}

	@Test
	public void searchFindsBySlotCodeOrNameAndIgnoresWhatMatchesNothing() {
		openAtlas();
		Territori[] territoris = game().getTerritoris();
		Territori girona = territori("ca_girona");
		// The slot is the territory's index in the array, which is what the "#" form of the search
		// matches.
		int slot = Arrays.asList(territoris).indexOf(girona);
		assertTrue(search("#" + slot).contains(girona));

		Territori huesca = territori("ar_huesca");
		assertTrue(search("@ar_huesca").contains(huesca));
		assertFalse(search("@ar_huesca").contains(girona));

		Territori granada = territori("an_granada");
		assertTrue("names match in any case", search("GRANADA").contains(granada));

		// Copied because search hands back the live vector. Searches that match nothing must leave
		// the previous result in place.
		Vector<Territori> before = new Vector<>(search("GRANADA"));
		assertEquals(before, search("Atlántida"));
		assertEquals(before, search("@xx"));
	}
}
