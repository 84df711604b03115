import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Starting and playing a match, the charged shot, the super skill and the pause; and the rules of a point. */
public class MatchTest extends Match {
	@Test
	public void startGoesThroughIntroVsDialogueAndLoadingToTheHostsWords() throws Exception {
		phone.key(Phone.FIRE);
		List<Integer> scenes = new ArrayList<Integer>();
		String tip = null;
		long end = System.currentTimeMillis() + 25000;
		while (phone.scene() != 101 && System.currentTimeMillis() < end) {
			int s = phone.scene();
			if (s != 98 && (scenes.isEmpty() || scenes.get(scenes.size() - 1) != s))
				scenes.add(s);
			if (s == 102 && phone.game("wrappedLines") != null)
				tip = String.join("", (String[]) phone.game("wrappedLines"));
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(107, 99, 100, 102), scenes);
		assertEquals(((String[]) phone.game("tipLines"))[0], tip);
		assertEquals(0, phone.num("MainCanvas", "currentStage"));
		phone.waitFor("the host's words", 5000, () -> (Boolean) phone.get("PingPongCanvas", "transitioning"));
		Thread.sleep(1000);
		assertTrue("the host talks until `*`", (Boolean) phone.get("PingPongCanvas", "transitioning"));
		phone.key(Phone.STAR);
		phone.waitFor("the player's serve", 5000, () -> state() == 99);
		assertArrayEquals(new int[] { 0, 0 }, Arrays.copyOf(score(), 2));
	}

	@Test
	public void serveMoveAndReturnWithTheArrowsAndFire() throws Exception {
		startMatch();
		phone.waitFor("the serving pose", 3000, () -> seq() == 13);
		for (int code : new int[] { Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.FIRE }) {
			phone.waitFor("the serving pose", 3000, () -> seq() == 13);
			if (code == Phone.FIRE)
				assertEquals(0, hero("courtZone"));
			phone.key(code);
		}
		waitState(102, 3000);
		boolean returned = false;
		for (int ball = 0; ball < 5 && !returned; ball++) { // a ball that comes too fast for the steps is let go
			play("a ball coming back", 30000, 0, () -> coming() && seq() == 0);
			while (coming() && hero("courtZone") != lane())
				if (seq() == 0)
					tap(hero("courtZone") > lane() ? Phone.LEFT : Phone.RIGHT);
				else
					Thread.sleep(40);
			phone.waitFor("the ball near", 5000, () -> ballY() > 190 || !coming());
			if (!coming())
				continue;
			tap(Phone.UP);
			for (long end = System.currentTimeMillis() + 3000; !inFlight() && System.currentTimeMillis() < end;)
				Thread.sleep(40);
			returned = inFlight();
		}
		assertTrue("the return", returned);
		assertEquals(1, phone.num("PingPongCanvas", "swingMode"));
		// which line each key plays, as the game works it out for a ball in each lane: up left of fire left of down
		phone.key(Phone.F2);
		phone.waitScene(103, 2000);
		Object hero = phone.game("heroSprite");
		for (int level = 0; level < 4; level++) {
			int[] x = new int[4];
			for (int mode : new int[] { 1, 3, 2 }) {
				phone.set("Ball", "level", level);
				phone.set("PingPongCanvas", "swingMode", mode);
				phone.set(hero, "swingTimer", 0);
				phone.call(hero, "computeShotParams");
				x[mode] = hero("targetX");
			}
			assertTrue("lane " + level + ": " + Arrays.toString(x), x[1] < x[3] && x[3] < x[2]);
		}
	}

	@Test
	public void holdingUpAsTheBallComesChargesAFasterReturnAndMoreRage() throws Exception {
		phone.set("MainCanvas", "skillCoins", 0); // with skill coins the rage bar always shows full
		startMatch();
		// the opponent's serve gives the time to charge: it serves from the second point on
		phone.set(phone.game("fieldSprite"), "shotCount", 1);
		play("the first point's end", 30000, -1, () -> state() == 105 || state() == 106);
		play("the opponent's serve, the player in its lane", 30000, 1,
				() -> coming() && (Integer) phone.get("ShotTrajectory", "phase") == 1 && hero("courtZone") == lane());
		phone.set("PingPongCanvas", "powerLeft", 0);
		phone.press(Phone.UP);
		int charge = 0;
		boolean aura = false;
		for (long end = System.currentTimeMillis() + 3000; !inFlight() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			charge = Math.max(charge, hero("swingTimer"));
			aura |= state() == 103 && (Boolean) phone.get("PingPongCanvas", "charging");
		}
		phone.release(Phone.UP);
		phone.waitFor("the return", 2000, this::inFlight);
		assertTrue("charging with the aura", aura);
		assertTrue("charged " + charge, charge >= 40);
		assertTrue((Boolean) phone.get("ShotTrajectory", "chargedShot"));
		assertTrue("speed " + phone.num("ShotTrajectory", "speed"), phone.num("ShotTrajectory", "speed") >= 32);
		assertEquals(4, phone.num("PingPongCanvas", "powerLeft"));
	}

	/** The super skill with a skill coin. */
	@Test
	public void superSkillSpendsASavedCoinShowsTheCutInAndReturnsByItself() throws Exception {
		startMatch();
		assertEquals(3, phone.num("MainCanvas", "skillCoins"));
		play("a ball coming, still far", 30000, 0, () -> coming() && ballY() < 200 && !(Boolean) phone.get("ShotTrajectory", "scored")); // time left for the return after the cut-in
		int qq = score()[2];
		tap(M);
		waitState(109, 1000);
		assertEquals(2, phone.num("MainCanvas", "skillCoins"));
		assertEquals(qq + 5, score()[2]);
		phone.set("MainCanvas", "skillCoins", 9);
		phone.call(phone.type("MainCanvas"), "loadData");
		assertEquals("the coin is saved as spent", 2, phone.num("MainCanvas", "skillCoins"));
		phone.waitFor("the fire-ball return, with no key", 8000, () -> inFlight() && (Boolean) phone.get("ShotTrajectory", "secondStageSuper"));
	}

	@Test
	public void superSkillWithoutCoinsTakesAFullRageBarAndWithoutRageShowsTheNoCoinsPage() throws Exception {
		phone.set("MainCanvas", "skillCoins", 0);
		startMatch();
		phone.set("PingPongCanvas", "powerLeft", 40);
		phone.set("PingPongCanvas", "powerRight", 40);
		play("a ball coming", 30000, 0, this::coming);
		int qq = score()[2];
		tap(M);
		waitState(109, 1000);
		assertEquals(qq + 5, score()[2]);
		assertEquals(0, phone.num("PingPongCanvas", "powerLeft") + phone.num("PingPongCanvas", "powerRight"));
		play("the point's end", 20000, 0, () -> state() == 105 || state() == 106);
		play("the next ball coming", 30000, 0, this::coming);
		assertTrue(phone.num("PingPongCanvas", "powerLeft") < 40);
		tap(M);
		phone.waitScene(121, 1000);
		phone.key(Phone.F1);
		phone.waitScene(101, 2000);
	}

	@Test
	public void pauseResumesAndLeavesForTheMenuOnlyAfterConfirming() throws Exception {
		startMatch();
		phone.key(Phone.F2);
		phone.waitScene(103, 2000);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitScene(101, 2000);
		phone.key(Phone.F2);
		phone.waitScene(103, 2000);
		assertEquals(0, phone.game("pauseMenuIndex"));
		phone.key(Phone.UP);
		assertEquals(5, phone.game("pauseMenuIndex"));
		phone.key(Phone.FIRE);
		assertTrue((Boolean) phone.game("confirmMenuOpen"));
		phone.key(Phone.F2);
		assertEquals(103, phone.scene());
		phone.key(Phone.FIRE);
		phone.key(Phone.FIRE);
		phone.waitScene(98, 5000);
	}

	/** A point goes to one side only, QQ score +10 won / -7 lost, the serve changes every two points, and 21 wins. */
	@Test
	public void pointsScoreServesChangeEveryTwoPointsAndTwentyOneWins() throws Exception {
		startMatch();
		phone.set("MainCanvas", "score", 100);
		phone.set(phone.game("fieldSprite"), "shotCount", 1); // as after the first point: the player serves once more
		String servers = "P";
		for (int point = 0; point < 4; point++) {
			if (point == 3) {
				phone.set("PingPongCanvas", "playerScore", 20);
				phone.set("Ball", "opponentScore", 20);
			}
			int[] before = score();
			play("the point's end", 30000, point % 2 == 0 ? 1 : -1, () -> state() == 105 || state() == 106);
			boolean won = state() == 105;
			int[] after = score();
			assertArrayEquals(new int[] { before[0] + (won ? 1 : 0), before[1] + (won ? 0 : 1), before[2] + (won ? 10 : -7) }, after);
			phone.waitFor("the next serve", 10000, () -> state() != 105 && state() != 106);
			if (point == 3)
				assertEquals(won ? 107 : 108, state());
			else
				servers += state() == 99 ? "P" : "O";
		}
		assertEquals("POOP", servers);
	}
}
