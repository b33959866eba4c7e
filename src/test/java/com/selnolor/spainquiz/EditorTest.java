/*
 * Tests edit mode. The application is marked debuggable before launch, and storage permission is
 * granted along the way. The first test draws a new territory, reshapes, re-centres and reorders
 * it, then saves. It checks three files in FILES_FOLDER and that a second launch reads the outline
 * back. The second test edits a territory through TerritoriInfoActivity and the ComboActivity
 * pickers, whose results come back through Device's activity stack. It then deletes a territory
 * and runs the ordering.
 */
package com.selnolor.spainquiz;

import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;

import com.selnolor.spainquiz.classes.Mapa;
import com.selnolor.spainquiz.classes.Territori;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cat.lib.geometry.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EditorTest extends AppTest {

	private void openEditor() {
		// The flag is set on the application info before start(), so it is already in place when
		// the activity is created.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start();
		Device.tap("btnEditMode");
		assertFalse("the first tap asks for the storage permission", shown("btnNew"));
		// The first tap only triggers a permission request, which Device grants on its next run,
		// so a second tap is needed to enter edit mode.
		Device.tap("btnEditMode");
		Device.run(2000);
		assertTrue(shown("btnNew") && shown("chkShowSerralades"));
		assertFalse(shown("headSurface"));
	}

	private Point onScreen(double x, double y) {
		Mapa mapa = field(game(), "mapa");
		// Turns map-bitmap coordinates into surface-view coordinates for the touch helpers.
		return mapa.bitmapToScreen(x, y);
	}

	private void tapMap(Point at) {
		Device.touch(Device.surface(), (float) at.getX(), (float) at.getY());
	}

	private int slot(Territori territori) {
		return Arrays.asList(game().getTerritoris()).indexOf(territori);
	}

	@Test
	public void editorCreatesEditsAndSavesTerritoriesThatTheNextLaunchReads() throws Exception {
		openEditor();
		// The free-slot count before drawing, so the test can check afterwards that exactly one
		// slot was taken.
		int free = field(game(), "numTerritorisDisponibles");
		Device.tap("btnNew");
		// Three taps at surface positions become the three corners of the new outline.
		tapMap(new Point(100, 120));
		tapMap(new Point(220, 120));
		tapMap(new Point(160, 220));
		Device.tap("btnOk");
		Territori made = game().getTerritori();
		assertEquals(3, made.getNumPoints());
		assertEquals(Territori.TIPUS_PAIS, made.getTipus());
		assertEquals(free - 1, (int) field(game(), "numTerritorisDisponibles"));
		assertEquals("the first free slot", 209, slot(made));

		Device.tap("btnChange");
		Point corner = made.getFocusedPoint();
		Point from = onScreen(corner.getX(), corner.getY());
		// The finger is held still for 700 ms before it moves, then dragged 30 px right and 20 px
		// down in five steps. The check below only needs the focused point's x to change by more
		// than 1.
		Device.drag(Device.surface(), (float) from.getX(), (float) from.getY(), 700, (float) from.getX() + 30, (float) from.getY() + 20);
		assertNotEquals(corner.getX(), made.getFocusedPoint().getX(), 1);
		Device.tap("btnAdd");
		assertEquals(4, made.getNumPoints());
		Device.tap("btnSub");
		// Starting from four points, two removals are tried but only one takes effect.
		Device.tap("btnSub");
		assertEquals("an outline keeps three points", 3, made.getNumPoints());
		Device.tap("btnOk");
		assertFalse(made.isEditing());

		Device.tap("btnCenter");
		tapMap(new Point(150, 160));
		Device.tap("btnOk");
		Point centre = made.getTerritoriCenter();
		// The expected centre is the tap position turned back into bitmap coordinates. Only x is
		// compared, and casting to int drops the fractions.
		Point expected = ((Mapa) field(game(), "mapa")).screenToBitmap(150, 160);
		assertEquals((int) expected.getX(), (int) centre.getX());

		Device.tap("btnToBack");
		// To back puts the territory in slot 0, and to front puts it in the last slot,
		// MAX_TERRITORIS - 1.
		assertEquals(0, slot(made));
		Device.tap("btnToFront");
		assertEquals(GameView.MAX_TERRITORIS - 1, slot(made));
		Device.tap("btnAlign");
		assertEquals(Territori.ALIGN_BOTTOM, made.getAlign());
		Device.tap("btnColor");
		assertEquals(GameView.TRANSPARENT_100, game().getTransparentMode());
		Device.tap("chkShowSerralades");
		assertFalse(game().showSerralades());
		assertFalse(((CheckBox) Device.find("chkShowSerralades")).isChecked());

		Device.tap("btnSave");
		File cache = new File(MainActivity.FILES_FOLDER);
		// Saving writes territoris.json, which holds the outline's points string; territoris.xml,
		// which has string resources keyed by code; and territoris.txt, which has a readable line
		// per territory.
		String json = new String(Files.readAllBytes(new File(cache, "territoris.json").toPath()), "UTF-8");
		assertTrue(json.contains(made.getPointsStr()));
		assertTrue(new String(Files.readAllBytes(new File(cache, "territoris.xml").toPath()), "UTF-8").contains("<string name=\"an_sevilla\">Sevilla</string>"));
		assertTrue(new String(Files.readAllBytes(new File(cache, "territoris.txt").toPath()), "UTF-8").contains(" - an_sevilla - Sevilla (Andalucía) - Muy fácil"));

		// No wipe happens between these two launches, so the saved files are read back. The
		// territory moved to the front is expected in the last slot.
		start();
		Territori[] read = game().getTerritoris();
		assertEquals(made.getPointsStr(), read[GameView.MAX_TERRITORIS - 1].getPointsStr());
	}

	@Test
	public void theFormShowsATerritoryAndAcceptAppliesItsValues() {
		openEditor();
		Territori albacete = territori("cm_albacete");
		Point at = onScreen(albacete.getTerritoriCenter().getX(), albacete.getTerritoriCenter().getY());
		// Tapping at the territory's own centre selects it.
		tapMap(at);
		assertSame(albacete, game().getTerritori());
		int slot = slot(albacete);

		Device.tap("btnInfo");
		// Device pushes activities of this package onto its own stack, so top() is now the form.
		assertTrue(Device.top() instanceof TerritoriInfoActivity);
		assertEquals("Id: " + slot, text("eId"));
		assertEquals("cm_albacete", text("eCode"));
		assertEquals("Albacete", text("eNom"));
		assertEquals("Castilla-La Mancha", text("eNomPais"));
		assertEquals("Albacete", text("eNomCapital"));
		assertEquals("Provincia", text("cbTipus"));
		assertEquals("Normal", text("cbDificultat"));
		assertEquals("Centro", text("cbContinent"));
		String colour = text("textColor");

		Device.tap("btnCancel");
		assertTrue(Device.top() instanceof MainActivity);
		assertEquals("cm_albacete", albacete.getCode());

		Device.tap("btnInfo");
		// Typing a known code fills in the name and capital from that code's data. Typing a
		// country code fills in the country's name.
		Device.type("eCode", "an_sevilla");
		assertEquals("Sevilla", text("eNom"));
		assertEquals("Sevilla", text("eNomCapital"));
		Device.type("eCountryCode", "an");
		assertEquals("Andalucía", text("eNomPais"));
		Device.tap("cbTipus");
		// Each combo opens ComboActivity. Tapping a row's text returns that value as the result
		// Device delivers back to the form.
		assertTrue(Device.top() instanceof ComboActivity);
		assertEquals("Tipus territori", text("comboCaption"));
		Device.tap("Capital");
		assertEquals("Capital", text("cbTipus"));
		Device.tap("cbDificultat");
		Device.tap("Muy fácil");
		Device.tap("cbContinent");
		Device.tap("Sur");
		assertEquals("Sur", text("cbContinent"));
		Device.tap("cbContinent");
		// The continent picker is opened again and cancelled, which must not reset the value
		// chosen before.
		Device.tap("btnCancel");
		assertEquals("a cancelled picker keeps the value", "Sur", text("cbContinent"));
		Device.tap("cbColor");
		assertNotEquals(colour, text("textColor"));
		Device.type("ePoblacio", "690000");
		Device.tap("btnAccept");

		assertTrue(Device.top() instanceof MainActivity);
		assertSame(albacete, game().getTerritoris()[slot]);
		assertEquals("an_sevilla", albacete.getCode());
		assertEquals("an", albacete.getCountryCode());
		assertEquals(Territori.TIPUS_CAPITAL, albacete.getTipus());
		assertEquals(Territori.DIFICULTAT_MOLT_FACIL, albacete.getDificultat());
		// The continent picked as "Sur" is stored as 3.
		assertEquals(3, albacete.getContinent());
		assertEquals(690000, albacete.getPoblacio());
		assertEquals("Sevilla (Andalucía)", albacete.getNomComplet());

		Device.tap("btnInfo");
		Device.back();
		assertEquals("back leaves it", "an_sevilla", albacete.getCode());

		int free = field(game(), "numTerritorisDisponibles");
		// Deleting empties the slot and returns it to the free count.
		Device.tap("btnDelete");
		assertEquals(null, game().getTerritoris()[slot]);
		assertEquals(free + 1, (int) field(game(), "numTerritorisDisponibles"));
		Territori menor = territori("mar_menor");
		assertTrue(slot(menor) > 5);
		// The ordering moves mar_menor up to slot 5.
		Device.tap("btnOrder");
		assertEquals("the ocean, then the seas", 5, slot(menor));
	}
}
