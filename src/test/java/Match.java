import org.junit.After;
import org.junit.Before;

/** What the match tests share: a player at the main menu, the match's state and a player who serves and runs to the ball. */
public abstract class Match {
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

	void waitState(int state, long millis) throws Exception {
		phone.waitFor("match state " + state, millis, () -> state() == state);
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
		Thread.sleep(80);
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
			else if (move && coming() && hero("courtZone") != lane() && seq() == 0)
				tap(hero("courtZone") > lane() ? Phone.LEFT : Phone.RIGHT);
			Thread.sleep(40);
		}
	}
}
