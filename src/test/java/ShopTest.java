import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The shop and the activation offer, refused by the billing stand-ins. */
public class ShopTest {
	@ClassRule
	public static GameCentre centre = new GameCentre();
	Phone phone;

	@Before
	public void toMatch() throws Exception {
		Phone.newUser();
		phone = Phone.toMenu();
		startGame();
	}

	@After
	public void close() {
		phone.close();
	}

	void startGame() throws Exception {
		phone.key(Phone.FIRE);
		phone.waitFor("the match or the offer", 30000, () -> phone.scene() == 101 || phone.scene() == 124);
		while (phone.scene() == 101 && (Boolean) phone.get("PingPongCanvas", "transitioning"))
			phone.key(Phone.STAR);
		if (phone.scene() == 101)
			phone.waitFor("play", 10000, () -> java.util.Arrays.asList(99, 102, 103).contains(phone.num("PingPongCanvas", "gameState")));
	}

	/** From the match through the pause menu's 商店 to the payment choice for the shop's item. */
	void toPayment(int item) throws Exception {
		phone.key(Phone.F2);
		phone.waitScene(103, 3000);
		phone.key(Phone.FIRE);
		phone.waitScene(117, 3000);
		if (item == 1)
			phone.key(Phone.DOWN);
		phone.key(Phone.F1);
		phone.waitScene(124, 3000);
		phone.key(Phone.F1);
		phone.waitScene(126, 3000);
	}

	int coins(String name) throws Exception {
		return phone.num("MainCanvas", name);
	}

	@Test
	public void smsPurchaseOfContinueCoinsFailsAndGrantsNothing() throws Exception {
		int before = coins("battleCoins");
		toPayment(0);
		phone.key(Phone.F1);
		phone.waitScene(127, 3000);
		phone.waitFor("the SMS to fail", 10000, () -> phone.get("MainCanvas", "smsStatusText").toString().equals("发送失败，任意键返回"));
		phone.key(Phone.FIRE);
		phone.waitScene(101, 3000);
		assertEquals(before, coins("battleCoins"));
	}

	@Test
	public void qPointPurchaseOfSkillCoinsIsRefusedAndGrantsNothing() throws Exception {
		int before = coins("skillCoins");
		toPayment(1);
		phone.key(Phone.DOWN);
		phone.key(Phone.F1);
		phone.waitScene(123, 15000);
		assertTrue((String) phone.game("paymentResultText"), ((String) phone.game("paymentResultText")).length() > 0);
		phone.key(Phone.F2);
		phone.waitScene(101, 3000);
		assertEquals(before, coins("skillCoins"));
	}

	@Test
	public void onceAnOfferWasSeenTheGameAsksForActivationAndStaysLockedWhenRefused() throws Exception {
		toPayment(0);
		phone.key(Phone.F2);
		phone.waitScene(124, 3000);
		phone.key(Phone.F2);
		phone.waitScene(117, 3000);
		phone.key(Phone.F2);
		phone.waitScene(101, 3000);
		phone.key(Phone.F2);
		phone.waitScene(103, 3000);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.key(Phone.FIRE);
		phone.waitScene(98, 3000);
		startGame();
		assertEquals(124, phone.scene());
		phone.key(Phone.F1);
		phone.waitScene(126, 3000);
		phone.key(Phone.DOWN);
		phone.key(Phone.F1);
		phone.waitScene(123, 15000);
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
		assertEquals(0, phone.num("MainCanvas", "purchaseStage"));
		assertFalse((Boolean) phone.get("MainCanvas", "noMoreBattleCoins"));
		startGame();
		assertEquals(124, phone.scene());
	}
}
