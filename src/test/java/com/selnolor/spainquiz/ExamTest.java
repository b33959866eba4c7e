/*
 * Tests the exam modes (trial, physical trial, championship and flags) by playing them through the
 * answer buttons. answer() picks a right or a wrong button for the current question. Score, time,
 * grade and level are read through getters and private fields. setField rewrites the clock so a
 * game can reach its end without the full wait.
 */
package com.selnolor.spainquiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.selnolor.spainquiz.classes.Territori;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ExamTest extends AppTest {

	/**
	 * A menu button opens the mode's description page. chkExamTipus2 picks the physical exam type,
	 * btnStart starts, and one second of clock brings up the first question.
	 */
	private void startMode(String button, boolean physical) {
		start();
		Device.tap(button);
		if (physical) Device.tap("chkExamTipus2");
		Device.tap("btnStart");
		Device.run(1000);
	}

	private int background(int answer) {
		// The resource id that the answer button's background was created from, which the tests
		// compare with the drawable for each state.
		return drawableOf(Device.find("btnResposta" + answer).getBackground());
	}

	@Test
	public void trialScoresRightAnswersMarksWrongOnesAndEndsWhenTimeRunsOut() {
		start();
		Device.tap("btnTrial");
		assertEquals("CONTRARRELOJ", text("eTitle"));
		assertEquals("Responde tantas preguntas como puedas en 3 minutos.", text("eText1"));
		assertEquals("Cada 20 preguntas sube el nivel de dificultad.", text("eText2"));
		assertTrue(((RadioButton) Device.find("chkExamTipus1")).isChecked());
		Device.tap("btnStart");
		Device.run(1000);

		assertTrue(text("tvPregunta").startsWith("1- ¿Qué "));
		for (int i = 1; i <= 4; i++) assertFalse(text("tvResposta" + i).isEmpty());
		Territori asked = game().getPregunta().getTerritori();
		assertTrue(asked.isPreguntable(GameView.EXAMEN_POLITIC));

		int wrong = answer(false);
		Device.tap("btnResposta" + wrong);
		// The error background is picked by button index. For example, a wrong button 3 shows
		// base_error_a + 2, so this check depends on the a–d drawables having consecutive ids.
		assertEquals(R.drawable.base_error_a + wrong - 1, background(wrong));
		Device.tap("btnResposta" + wrong);
		assertEquals("a wrong button stays off", 0, game().getScore());
		Device.tap("btnResposta" + answer(true));
		assertEquals("right on the second try scores nothing in the trial", 0, game().getScore());
		assertTrue(text("tvPregunta").startsWith("2- "));
		// Once question 2 comes up, the button that was marked wrong goes back to its plain option
		// background.
		assertEquals(R.drawable.base_opcion_a + wrong - 1, background(wrong));

		Device.tap("btnResposta" + answer(true));
		assertEquals(1, game().getScore());

		int time = game().getTime();
		Device.run(2000);
		// After 2000 ms of clock the time has dropped by 2, so it counts down once per second.
		assertEquals(time - 2, game().getTime());
		// With one second left, 1100 ms of clock is enough for time to run out and the end-of-game
		// name entry to appear.
		setField(game(), "time", 1);
		Device.run(1100);
		assertTrue("the score beats the empty table", shown("eNewName"));
	}

	@Test
	public void aTrialThatAsksEveryQuestionEndsAtTheTopLevel() {
		startMode("btnTrial", false);
		// A large time keeps the clock from ending the game while up to 200 right answers are
		// given. The loop stops once the answer buttons are hidden.
		setField(game(), "time", 1000);
		for (int i = 0; i < 200 && shown("btnResposta1"); i++) Device.tap("btnResposta" + answer(true));
		assertEquals(4, (int) field(game(), "dificultat"));
		assertTrue(shown("eNewName"));
	}

	@Test
	public void physicalExamAsksPhysicalFeatures() {
		startMode("btnTrial", true);
		for (int i = 0; i < 5; i++) {
			assertTrue(game().getPregunta().getTerritori().isPreguntable(GameView.EXAMEN_FISIC));
			Device.tap("btnResposta" + answer(true));
		}
		assertEquals(5, game().getScore());
	}

	@Test
	public void championshipRaisesTheLevelWithTheGradeAndEndsAfterFiftyQuestions() {
		start();
		Device.tap("btnChampionship");
		assertEquals("50 preguntas y una nota sobre 10.", text("eText1"));
		assertEquals("El nivel sube cada 2 puntos de nota.", text("eText2"));
		Device.tap("btnStart");
		Device.run(1000);
		for (int i = 1; i <= 10; i++) {
			assertEquals(0, (int) field(game(), "dificultat"));
			Device.tap("btnResposta" + answer(true));
			// Each right answer adds 5 points. After 10 answers the grade is 2.0 and the level
			// rises to 1; after all 50 the level is 4 and the grade is 10.
			assertEquals(i * 5, game().getScore());
		}
		assertEquals("grade 2 reached", 2.0, game().getNota(), 0.001);
		assertEquals(1, (int) field(game(), "dificultat"));
		for (int i = 11; i <= 50; i++) Device.tap("btnResposta" + answer(true));
		Device.run(500);
		assertEquals(4, (int) field(game(), "dificultat"));
		assertEquals("¡Excelente! Tu nota es 10.00.", text("scoreText"));
	}

	@Test
	public void flagsShowsTheFlagOverTheViewAndOffersFourNames() {
		start();
		Device.tap("btnFlags");
		assertFalse("no exam type to choose", shown("checkBoxLayout"));
		Device.tap("btnStart");
		Device.run(1500);
		assertTrue(text("tvPregunta").endsWith("¿De quién es esta bandera?"));
		Territori flag = game().getPregunta().getTerritori();
		assertTrue(flag.haveFlag());
		int names = 0;
		for (int i = 1; i <= 4; i++) if (!text("tvResposta" + i).isEmpty()) names++;
		assertEquals(4, names);

		Bitmap expected = BitmapFactory.decodeResource(main.getResources(), flag.getFlagId());
		Bitmap frame = Device.screenshot();
		LinearLayout gameSurface = (LinearLayout) Device.find("gameSurface");
		int[] at = new int[2];
		gameSurface.getLocationInWindow(at);
		// In a screenshot, the middle pixel of gameSurface must match the middle pixel of the
		// flag's own bitmap, so the flag is drawn centred over the view.
		assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
				frame.getPixel(at[0] + gameSurface.getWidth() / 2, at[1] + gameSurface.getHeight() / 2));
		assertNotNull(game().getPregunta().getResposta(0));
	}
}
