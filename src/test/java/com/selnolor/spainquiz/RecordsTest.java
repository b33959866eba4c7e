/*
 * Drives the records flow through the screens with Device taps. playTrial and playFlags play a
 * round to its end, and column reads a records column back as text rows. The tests check three
 * things: the new-record page a best score opens, the records list it leads to, and that a score
 * equal to the best does not count as a new one.
 */
package com.selnolor.spainquiz;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordsTest extends AppTest {

	/** Plays a trial with the given right answers on the chosen exam, then lets the time run out. */
	private void playTrial(int right, boolean physical) {
		Device.tap("btnTrial");
		Device.tap(physical ? "chkExamTipus2" : "chkExamTipus1");
		Device.tap("btnStart");
		Device.run(1000);
		for (int i = 0; i < right; i++) Device.tap("btnResposta" + answer(true));
		// Setting the game's time field to 1 and then advancing the clock 1100 ms ends the round
		// without waiting out the whole countdown.
		setField(game(), "time", 1);
		Device.run(1100);
	}

	/**
	 * Builds one string per row by joining only the visible cells with single spaces, so hidden
	 * cells drop out; a row showing "#1", "Ana" and "3" reads "#1 Ana 3". Every child must be a
	 * LinearLayout of TextViews, or the casts fail.
	 */
	private static List<String> column(String id) {
		List<String> lines = new ArrayList<>();
		LinearLayout column = (LinearLayout) Device.find(id);
		for (int i = 0; i < column.getChildCount(); i++) {
			StringBuilder line = new StringBuilder();
			LinearLayout row = (LinearLayout) column.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView cell = (TextView) row.getChildAt(j);
				if (cell.getVisibility() == View.VISIBLE) line.append(line.length() > 0 ? " " : "").append(cell.getText());
			}
			lines.add(line.toString());
		}
		return lines;
	}

	@Test
	public void aNewBestOpensTheNewRecordPageAndTheRecordsListIt() {
		start();
		playTrial(3, true);
		assertEquals("¡Nuevo récord! Has conseguido 3 puntos.", text("scoreText"));
		Device.type("eNewName", "Ana");
		Device.find("btnOk").performClick();
		assertEquals("Récords (Contrarreloj)", text("recordsTitle"));
		// Just after OK the list is still loading, and only the run(200) below lets the rows
		// arrive.
		assertEquals("Cargando…", column("record2Surface").get(1));
		Device.run(200);
		assertEquals(List.of("Contrarreloj político", "Todavía no hay récords"), column("record1Surface"));
		assertEquals(List.of("Contrarreloj físico", "#1 Ana 3"), column("record2Surface"));
		// The name cell of the first entry in the physical column is the one the player just set,
		// and it is expected in dark red.
		TextView mine = (TextView) ((LinearLayout) ((LinearLayout) Device.find("record2Surface")).getChildAt(1)).getChildAt(1);
		assertEquals(Color.argb(255, 127, 0, 0), mine.getCurrentTextColor());
		Device.back();
		assertEquals("Ana", text("user_name"));

		// Second pass: repeating 3 on the physical exam does not beat the best 3, so the menu
		// comes back. Any score on the political exam, which has no record yet, opens the name
		// page, and back from it returns to the menu.
		start();
		playTrial(3, true);
		assertTrue("3 does not beat the best 3", shown("btnAtles"));
		playTrial(4, false);
		assertTrue(shown("eNewName"));
		Device.back();
		assertTrue(shown("btnAtles"));
	}

	@Test
	public void recordsPageShowsAColumnPerExamAndOneForFlags() {
		start();
		Device.tap("btnRecords");
		assertEquals("Récords (Contrarreloj)", text("recordsTitle"));
		Device.run(200);
		assertEquals(List.of("Contrarreloj político", "Todavía no hay récords"), column("record1Surface"));
		assertEquals(List.of("Contrarreloj físico", "Todavía no hay récords"), column("record2Surface"));
		Device.tap("btnChampionship");
		Device.run(200);
		assertEquals("Competición político", column("record1Surface").get(0));
		Device.tap("btnFlags");
		Device.run(200);
		assertEquals("Récords (Banderas)", text("recordsTitle"));
		// The flags page has one column with no header row, and it hides the second column.
		assertEquals(List.of("Todavía no hay récords"), column("record1Surface"));
		assertFalse(shown("record2Surface"));
		assertFalse(shown("btnMonuments"));
	}

	/** Plays the fifty flags, missing first every fourth one when asked. */
	private void playFlags(boolean misses) {
		Device.tap("btnFlags");
		Device.tap("btnStart");
		Device.run(1000);
		for (int i = 0; i < 50; i++) {
			// The misses fall on i = 3, 7, …, 47. That makes 12 questions right on the second try
			// and 38 right on the first.
			if (misses && i % 4 == 3) Device.tap("btnResposta" + answer(false));
			Device.tap("btnResposta" + answer(true));
		}
		Device.run(500);
	}

	@Test
	public void gradedScoresAreListedAsGrades() {
		start();
		playFlags(true);
		assertEquals("38 right first and 12 second of 50: (38 * 5 + 12 * 2) / 250", "¡Notable! Tu nota es 8.56.", text("scoreText"));
		Device.type("eNewName", "Ana");
		Device.tap("btnOk");
		Device.run(200);
		assertEquals("Récords (Banderas)", text("recordsTitle"));
		assertEquals(List.of("#1 Ana 8.56"), column("record1Surface"));

		// Back from the records page returns to the menu. A round with all 50 right first gives
		// 10, which beats 8.56.
		Device.back();
		playFlags(false);
		assertTrue("10 beats 8.56", shown("eNewName"));
	}
}
