import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;

/** What the match tests share: a player at the main menu, the match's state and a player who serves and runs to the ball. */
public abstract class Match {
	static final int M = 109;
	/** One phone for a class's tests, each starting at the menu's first entry with a new phone's coins. */
	static Phone shared;
	Phone phone;

	@Before
	public void open() throws Exception {
		if (shared == null || shared.scene() != 98 || (Integer) shared.game("menuRowIndex") + (Integer) shared.game("menuPageOffset") != 0) {
			if (shared != null)
				shared.close();
			shared = Phone.toMenu();
		}
		phone = shared;
		phone.set("MainCanvas", "currentStage", 0);
		phone.set("MainCanvas", "score", 0);
		phone.set("MainCanvas", "skillCoins", 3);
		phone.set("MainCanvas", "battleCoins", 3);
		phone.set("MainCanvas", "noMoreBattleCoins", false);
	}

	/** Back to the menu through the pause page; otherwise the next test takes a new phone. */
	@After
	public void back() throws Exception {
		try {
			if (phone.scene() == 101) {
				phone.waitFor("a state that pauses", 8000, () -> state() == 99 || state() == 102 || state() == 103);
				phone.key(Phone.F2);
				phone.key(Phone.UP);
				phone.key(Phone.FIRE);
				phone.key(Phone.FIRE);
				phone.waitScene(98, 3000);
			}
		} catch (AssertionError e) {
		}
	}

	@AfterClass
	public static void close() {
		shared.close();
		shared = null;
	}

	int state() throws Exception {
		return phone.num("PingPongCanvas", "gameState");
	}

	int hero(String field) throws Exception {
		return ((Number) phone.get(phone.game("heroSprite"), field)).intValue();
	}

	int ballY() throws Exception {
		return ((Number) phone.get(phone.game("fieldSprite"), "ballY")).intValue();
	}

	int seq() throws Exception {
		return ((Number) phone.get(phone.get(phone.game("heroSprite"), "playerSprite"), "sequenceIndex")).intValue();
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

	/** The player stands in the lane of the opponent's ball. */
	int lane() throws Exception {
		return new int[] { 0, 1, 1, 2 }[phone.num("Ball", "level")];
	}

	/** The zone to stand in: the ball's (lane 0 -> zone 0, 1 and 2 -> zone 1, 3 -> zone 2) or, to miss, another. */
	int want(int move) throws Exception {
		return move > 0 ? lane() : lane() == 0 ? 2 : 0;
	}

	void waitState(int state, long millis) throws Exception {
		phone.waitFor("match state " + state, millis, () -> state() == state);
	}

	/** Menu entry 0 up to the match (101) with the host's words closed by `*`. */
	void startMatch() throws Exception {
		phone.key(Phone.FIRE);
		phone.waitScene(100, 15000);
		phone.set(phone.get("MainCanvas", "instance"), "animTick", 36); // the opponent's words
		phone.waitScene(101, 15000);
		phone.waitFor("the host's words", 5000, () -> (Boolean) phone.get("PingPongCanvas", "transitioning"));
		phone.key(Phone.STAR);
		phone.waitFor("the player's serve", 5000, () -> state() == 99);
	}

	void tap(int code) throws InterruptedException {
		phone.press(code);
		Thread.sleep(120);
		phone.release(code);
		Thread.sleep(80);
	}

	/**
	 * Plays as a player does until the check holds: fire serves, and the arrows step into the lane of an
	 * incoming ball (move 1), or away from it (-1), or not at all (0); the returns are the game's own.
	 */
	void play(String what, long millis, int move, Phone.Check until) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!until.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing until " + what + " (state " + state() + ")");
			if (phone.scene() == 101 && state() == 99 && seq() == 13)
				tap(Phone.FIRE);
			else if (move != 0 && coming() && hero("courtZone") != want(move) && seq() == 0)
				tap(hero("courtZone") > want(move) ? Phone.LEFT : Phone.RIGHT);
			Thread.sleep(40);
		}
	}
}
