import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** An interruption by the phone, and the saved data read at the next start. */
public class SavedDataTest {
	Phone phone;

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void hiddenGameWaitsForAnyKeyAndResumesItsScene() throws Exception {
		phone = Phone.toMenu();
		org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.waitScene(91, 3000);
		assertEquals(98, phone.game("savedSceneId"));
		phone.key(Phone.FIRE);
		phone.waitScene(98, 3000);
	}

	@Test
	public void skillCoinSpentInAMatchIsStillSpentAfterARestart() throws Exception {
		Phone.newUser();
		phone = Phone.toMenu();
		int coins = phone.num("MainCanvas", "skillCoins");
		phone.key(Phone.FIRE);
		phone.waitScene(101, 30000);
		while ((Boolean) phone.get("PingPongCanvas", "transitioning"))
			phone.key(Phone.STAR);
		phone.waitFor("the super skill", 20000, () -> {
			int state = phone.num("PingPongCanvas", "gameState");
			if (state == 99)
				phone.key(Phone.FIRE);
			else if ((state == 102 || state == 103) && !(Boolean) phone.get("ShotTrajectory", "inFlight"))
				phone.key(109);
			return phone.num("MainCanvas", "skillCoins") == coins - 1;
		});
		phone.close();
		phone = Phone.start();
		assertEquals(coins - 1, phone.num("MainCanvas", "skillCoins"));
		assertFalse((Boolean) phone.get("MainCanvas", "tutorialPendingAtStart"));
	}
}
