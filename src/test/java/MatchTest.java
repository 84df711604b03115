import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 5 to 9: starting and playing a match, the charged shot, the super skill and the pause; and the rules of a point. */
public class MatchTest {
	static final int M = 109;
	Phone phone;

	@Before
	public void open() throws Exception {
		phone = Phone.toMenu();
	}

	@After
	public void close() {
		phone.close();
	}

	int state() throws Exception {
		return phone.num("PingPongCanvas", "gameState");
	}

	int hero(String field) throws Exception {
		return ((Number) phone.get(phone.game("heroSprite"), field)).intValue();
	}

	int ballY() throws Exception {
		return (Integer) phone.get(phone.game("fieldSprite"), "ballY");
	}

	int seq() throws Exception {
		return (Integer) phone.get(phone.get(phone.game("heroSprite"), "playerSprite"), "sequenceIndex");
	}

	boolean inFlight() throws Exception {
		return (Boolean) phone.get("ShotTrajectory", "inFlight");
	}

	int[] score() throws Exception {
		return new int[] { phone.num("PingPongCanvas", "playerScore"), phone.num("Ball", "opponentScore"), phone.num("MainCanvas", "score") };
	}

	/** A ball of the opponent on its way to the player. */
	boolean coming() throws Exception {
		return (state() == 102 || state() == 103) && !inFlight() && ballY() > 0 && phone.num("Ball", "state") == 102;
	}

	/** Menu entry 0 up to the match (101) with the host's words closed by `*`. */
	void startMatch() throws Exception {
		phone.key(Phone.FIRE);
		phone.waitScene(101, 25000);
		phone.waitFor("the host's words", 5000, () -> (Boolean) phone.get("PingPongCanvas", "transitioning"));
		phone.key(Phone.STAR);
		phone.waitFor("the player's serve", 5000, () -> state() == 99);
	}

	void tap(int code) throws InterruptedException {
		phone.press(code);
		Thread.sleep(120);
		phone.release(code);
	}

	/**
	 * Plays as a player does until the check holds: fire serves, and the arrows step into the lane of an
	 * incoming ball (lane 0 -> zone 0, 1 and 2 -> zone 1, 3 -> zone 2); the returns are the game's own.
	 */
	void play(String what, long millis, boolean move, Phone.Check until) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!until.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing until " + what + " (state " + state() + ")");
			if (phone.scene() == 101 && state() == 99 && seq() == 13)
				tap(Phone.FIRE);
			else if (move && coming() && ballY() > 180) {
				int zone = hero("courtZone"), want = new int[] { 0, 1, 1, 2 }[phone.num("Ball", "level")];
				if (zone != want && seq() == 0)
					tap(zone > want ? Phone.LEFT : Phone.RIGHT);
			}
			Thread.sleep(40);
		}
	}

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
		assertArrayEquals(new int[] { 0, 0, 0 }, Arrays.copyOf(score(), 2));
	}
}
