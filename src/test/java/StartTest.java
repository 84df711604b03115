import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start, the story and the tutorial. */
public class StartTest {
	Phone phone;

	@Before
	public void newUser() throws Exception {
		Phone.newUser();
	}

	@After
	public void close() {
		if (phone != null)
			phone.close();
	}

	@Test
	public void startsThroughSplashMusicPromptAndCover() throws Exception {
		phone = Phone.start();
		assertEquals(93, phone.scene());
		phone.waitScene(94, 10000);
		phone.key(Phone.F2);
		phone.waitScene(95, 3000);
		assertFalse((Boolean) phone.get("MainCanvas", "musicOnFlag"));
		phone.key(Phone.FIRE);
		phone.waitScene(96, 3000);
	}

	@Test
	public void storyTurnsPagesWithFireAndEndsInTheTutorial() throws Exception {
		phone = Phone.start();
		phone.waitScene(94, 10000);
		phone.key(Phone.F1);
		phone.waitScene(95, 3000);
		phone.key(Phone.FIRE);
		phone.waitScene(92, 30000);
		for (int page = 0; page < 6 && phone.scene() == 92; page++) {
			int before = (Integer) phone.game("storyIndex");
			phone.key(Phone.FIRE);
			phone.key(Phone.FIRE);
			assertTrue(phone.scene() != 92 || (Integer) phone.game("storyIndex") > before);
		}
		phone.waitScene(97, 5000);
	}

	int step() throws Exception {
		return phone.num("PingPongCanvas", "introStep");
	}

	@Test
	public void firstTutorialCannotBeSkippedAndStarSkipsTheHostsLinesToTheMoveStep() throws Exception {
		phone = Phone.start();
		phone.intro();
		phone.key(Phone.F2);
		assertEquals(97, phone.scene());
		phone.waitFor("the host's lines", 20000, () -> (Boolean) phone.get("MainCanvas", "inTutorial"));
		while (step() < 3)
			phone.key(Phone.STAR);
		phone.waitFor("the move step", 5000, () -> !(Boolean) phone.get("PingPongCanvas", "transitioning"));
		phone.key(Phone.LEFT);
		phone.key(Phone.RIGHT);
		phone.waitFor("the step done", 5000, () -> (Boolean) phone.get("PingPongCanvas", "transitioning"));
		phone.key(Phone.STAR);
		phone.waitFor("the serve step", 5000, () -> step() == 4);
	}

	@Test
	public void fromTheSecondStartF2SkipsTheTutorialToTheMenu() throws Exception {
		phone = Phone.start();
		phone.intro();
		phone.close();
		phone = Phone.start();
		phone.intro();
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}
}
