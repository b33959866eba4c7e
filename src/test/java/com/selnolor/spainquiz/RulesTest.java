/*
 * Tests the model classes directly, without screens, under Robolectric so that resources and
 * bitmaps work. It covers per-attempt scoring of a question, parsing and editing of outlines,
 * touch hits on points and shapes, full names, a flag bitmap that outlives its recycle call, and
 * the screen/map conversions of Mapa.
 */
package com.selnolor.spainquiz;

import com.selnolor.spainquiz.classes.Mapa;
import com.selnolor.spainquiz.classes.Pregunta;
import com.selnolor.spainquiz.classes.Territori;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;

import cat.lib.geometry.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: scoring by attempt, outlines, hits, flags and the map's coordinates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Makes attempt − 1 wrong taps on answer 0, each asserted wrong, and then the right tap on
	 * answer 2, so the question ends solved on the given attempt.
	 */
	private static Pregunta answeredOn(int attempt) {
		Pregunta pregunta = new Pregunta();
		pregunta.setResposta(null, "right", 2, true);
		for (int i = 1; i < attempt; i++) assertFalse(pregunta.isCorrecte(0));
		assertTrue(pregunta.isCorrecte(2));
		return pregunta;
	}

	@Test
	public void scoreFallsWithEachAttempt() {
		// Championship and flags share a table. In both tables the fifth attempt scores the same
		// as the fourth.
		int[] trial = { 1, 0, 0, -1, -1 };
		int[] championship = { 5, 2, -2, -5, -5 };
		for (int attempt = 1; attempt <= 5; attempt++) {
			assertEquals(trial[attempt - 1], answeredOn(attempt).getScore(GameView.MODE_TRIAL));
			assertEquals(championship[attempt - 1], answeredOn(attempt).getScore(GameView.MODE_CHAMPIONSHIP));
			assertEquals(championship[attempt - 1], answeredOn(attempt).getScore(GameView.MODE_FLAGS));
			assertEquals(attempt == 1, answeredOn(attempt).isPrimerIntent());
		}
	}

	private static Territori outline(String points) {
		Territori territori = new Territori();
		territori.setPointsStr(points);
		territori.setPointsFromString();
		return territori;
	}

	@Test
	public void outlinesParseEditAndKeepThreePoints() {
		Territori square = outline("0,0 100,0 100,100 0,100 ");
		assertEquals(4, square.getNumPoints());
		// A 0–100 square has its centre X at 50 and a width of 100.
		assertEquals(50, (int) square.getTerritoriCenter().getX());
		assertEquals(100, square.getTerritoriWidth());
		square.setCenter(10, 20);
		assertEquals(20, (int) square.getTerritoriCenter().getY());

		// With four points, insertPoint(3) adds the midpoint of (100,100) and (0,100), which is
		// 50,100, placed before the last point.
		square.insertPoint(3);
		assertEquals("a point after the last goes between the last two", "0,0 100,0 100,100 50,100 0,100 ", square.getPointsStr());
		square.deletePoint(0);
		square.deletePoint(0);
		assertEquals(3, square.getNumPoints());
		// A delete is refused at three points, so the outline keeps three.
		square.deletePoint(0);
		assertEquals(3, square.getNumPoints());
		assertEquals("100,100 50,100 0,100 ", square.getPointsStr());
	}

	@Test
	public void pointsAreHitWithinTheirSizeAndShapesInside() {
		Territori capital = outline("500,500 ");
		capital.setTipus(Territori.TIPUS_CAPITAL);
		capital.setPoblacio(200000);
		// The hit area is not round. The offset 6,6 lies about 8.5 away and counts, while 8
		// straight to the side, only 8 away, does not.
		assertTrue(capital.onTouch(null, new Point(506, 494)));
		assertFalse(capital.onTouch(null, new Point(508, 500)));

		Territori province = outline("0,0 100,0 100,100 0,100 ");
		province.setTipus(Territori.TIPUS_PROVINCIA);
		assertTrue(province.onTouch(null, new Point(50, 50)));
		assertFalse(province.onTouch(null, new Point(150, 50)));

		province.setNom("Cuenca");
		assertEquals("Cuenca", province.getNomComplet());
		province.setPais("Castilla-La Mancha");
		assertEquals("Cuenca (Castilla-La Mancha)", province.getNomComplet());
		// With an empty name the full name is just the country.
		province.setNom("");
		assertEquals("Castilla-La Mancha", province.getNomComplet());
	}

	@Test
	public void aFlagLeftBehindStaysDrawableForTheRenderThread() {
		Territori andalucia = new Territori();
		andalucia.setFlagId(R.drawable.flag_an);
		andalucia.loadFlag(RuntimeEnvironment.getApplication().getResources());
		Bitmap drawing = andalucia.getFlagBitmap();
		// recycleFlag leaves the bitmap already handed out usable, and the next load makes a new
		// bitmap.
		andalucia.recycleFlag();
		assertFalse(drawing.isRecycled());
		andalucia.loadFlag(RuntimeEnvironment.getApplication().getResources());
		assertTrue(andalucia.getFlagBitmap() != null && andalucia.getFlagBitmap() != drawing);
	}

	@Test
	public void screenAndMapCoordinatesAreInverse() {
		Mapa mapa = new Mapa();
		mapa.screenWidth = 800;
		mapa.screenHeight = 600;
		mapa.zoomWidth = 400;
		mapa.zoomHeight = 300;
		mapa.centerX = 1000;
		mapa.centerY = 900;
		mapa.densitat = 2;
		// With densitat 2, the screen middle 400,300 lands on the map centre divided by the
		// density: 1000/2 = 500 and 900/2 = 450.
		Point onMap = mapa.screenToBitmap(400, 300);
		assertEquals(500, onMap.getX(), 0.001);
		assertEquals(450, onMap.getY(), 0.001);
		Point back = mapa.bitmapToScreen(mapa.screenToBitmap(123, 456));
		assertEquals(123, back.getX(), 0.001);
		assertEquals(456, back.getY(), 0.001);
		// The single-value overload for lengths also round-trips.
		assertEquals(100, mapa.screenToBitmap(mapa.bitmapToScreen(100.0)), 0.001);
	}
}
