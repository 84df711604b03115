import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 to 3: the start, the story and the tutorial, on a new phone. */
public class StartTest {
	Phone phone;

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
}
