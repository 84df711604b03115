import static org.junit.Assert.*;

import org.junit.Test;

/** The end of a match won or lost, the continue coins and the ending; and the opponent's odds. */
public class MatchEndTest extends Match {
	/** Plays the last point of a match: the given side has 20. */
	void lastPoint(boolean player) throws Exception {
		phone.set(player ? "PingPongCanvas" : "Ball", player ? "playerScore" : "opponentScore", 20);
		play("the match's end", 60000, player ? 1 : -1, () -> state() == (player ? 107 : 108));
	}

	@Test
	public void winShowsMarginSupersAndCleanSheetBonusesThenF1OnlyAfterTheCountGoesOn() throws Exception {
		startMatch();
		play("a ball coming", 30000, 0, this::coming);
		tap(M); // one super: 1500
		waitState(109, 1000);
		phone.set("PingPongCanvas", "playerScore", 20);
		// a clean sheet: the opponent's points, if any, are taken back
		play("the win", 60000, 1, () -> {
			if (phone.num("Ball", "opponentScore") > 0)
				phone.set("Ball", "opponentScore", 0);
			return state() == 107;
		});
		Object hero = phone.game("heroSprite");
		assertEquals(21 * 300, phone.get(hero, "marginBonus"));
		assertEquals(1500, phone.get(hero, "smashBonus"));
		assertEquals(5000, phone.get(hero, "cleanSheetBonus"));
		assertEquals(21 * 300 + 1500 + 5000, phone.get(hero, "totalScore"));
		phone.key(Phone.F1);
		assertEquals("F1 waits for the result count", 107, state());
		phone.set(hero, "resultTick", 140); // about 11 s of counting
		phone.waitFor("the grade", 12000, () -> hero("resultTick") >= 148 && hero("phaseTimer") >= 100);
		java.util.List<Object> drawn = new java.util.Vector<Object>();
		phone.call(hero, "drawResultScreen", new javax.microedition.lcdui.Graphics() {
			public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
				drawn.add(image);
			}
		});
		assertTrue("a win by 21 points is graded A", drawn.contains(((Object[]) phone.get(hero, "gradeImages"))[0]));
		phone.key(Phone.F1);
		phone.waitScene(107, 3000);
		assertEquals(1, phone.num("MainCanvas", "currentStage"));
		assertArrayEquals(new int[] { 0, 0 }, java.util.Arrays.copyOf(score(), 2));
	}

	@Test
	public void loseShowsTheFailScreenThenTheContinueCountAndF2Uploads() throws Exception {
		startMatch();
		lastPoint(false);
		assertEquals(101, phone.scene());
		waitState(110, 10000);
		int count = hero("countdown");
		phone.waitFor("the count going on", 3000, () -> hero("countdown") > count);
		phone.key(Phone.F2);
		phone.waitScene(119, 3000);
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	/** A continue coin is spent and saved, the stage played again; with none left, F1 shows 118. */
	@Test
	public void continueSpendsACoinAndReplaysTheStageAndWithoutCoinsShowsTheNoCoinsPage() throws Exception {
		phone.set("MainCanvas", "battleCoins", 1);
		startMatch();
		lastPoint(false);
		waitState(110, 10000);
		phone.key(Phone.F1);
		assertEquals(0, phone.num("MainCanvas", "battleCoins"));
		phone.set("MainCanvas", "battleCoins", 5);
		phone.call(phone.type("MainCanvas"), "loadData");
		assertEquals("the coin is saved as spent", 0, phone.num("MainCanvas", "battleCoins"));
		phone.waitScene(100, 15000);
		phone.set(phone.get("MainCanvas", "instance"), "animTick", 36);
		phone.waitScene(101, 15000);
		assertEquals(0, phone.num("MainCanvas", "currentStage"));
		assertArrayEquals(new int[] { 0, 0 }, java.util.Arrays.copyOf(score(), 2));
		phone.key(Phone.STAR);
		lastPoint(false);
		waitState(110, 10000);
		phone.key(Phone.F1);
		phone.waitScene(118, 2000);
		phone.key(Phone.F1);
		phone.waitScene(98, 3000);
	}

	@Test
	public void winningTheLastStageShowsTheScrollingEndingThenUploadAndMenu() throws Exception {
		phone.set("MainCanvas", "currentStage", 4);
		// stage 4 asks for the activation: the flag it reads says the full game is had
		phone.set("MainCanvas", "noMoreBattleCoins", true);
		startMatch();
		lastPoint(true);
		phone.set(phone.game("heroSprite"), "resultTick", 148); // the result count
		phone.key(Phone.F1);
		phone.waitScene(108, 3000);
		phone.set(phone.get("MainCanvas", "instance"), "winTick", 100); // the fireworks
		phone.waitFor("the text scrolling", 3000, () -> (Integer) phone.game("endingScrollY") < 200);
		phone.key(Phone.F2);
		assertEquals("F2 waits for the text", 108, phone.scene());
		phone.waitFor("the text's end", 10000, () -> (Integer) phone.game("endingScrollY") == 80);
		phone.key(Phone.F2);
		phone.waitScene(119, 3000);
		assertNull("the ending's confetti is released", phone.game("leftParticles"));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
		assertEquals("a new game starts again at the first stage", 0, phone.num("MainCanvas", "currentStage"));
	}

	/** The opponent both reaches and misses balls, a charged ball more often; its odds rise with the stage. */
	@Test
	public void opponentReturnsWithTheStagesOddsAndMissesTheRest() throws Exception {
		Object ball = phone.type("Ball").getConstructor().newInstance();
		int[][] odds = (int[][]) phone.get(ball, "hitChances");
		for (int stage = 0; stage < 5; stage++) {
			phone.call(ball, "loadStage", stage);
			for (int charged = 0; charged < 2; charged++) {
				phone.set("ShotTrajectory", "chargedShot", charged == 1);
				int returns = 0, n = 4000;
				for (int i = 0; i < n; i++) {
					phone.set("Ball", "decided", false);
					phone.call(ball, "runTo", 168, 145);
					returns += (Boolean) phone.get("Ball", "willReturn") ? 1 : 0;
				}
				int chance = odds[stage][charged];
				assertTrue(chance > 0 && chance < 100);
				assertEquals("stage " + stage + (charged == 1 ? " charged" : ""), chance, returns * 100.0 / n, 4);
				if (stage > 0)
					assertTrue(chance > odds[stage - 1][charged]);
			}
			assertTrue(odds[stage][1] < odds[stage][0]);
		}
		phone.set("ShotTrajectory", "chargedShot", false);
	}
}
