import static org.junit.Assert.*;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/** Score upload, ranking and the game centre, against the game-centre stand-in. */
public class PlatformJobsTest {
	@ClassRule
	public static GameCentre centre = new GameCentre();
	Phone phone;

	@After
	public void close() {
		phone.close();
	}

	/** The upload page (119) as the result screen's F2 leaves it, with the match's QQ score, for a signed-in QQ number. */
	@SuppressWarnings("unchecked")
	void upload(int score, String qq) throws Exception {
		Object controller = phone.get(phone.get("Gateway", "mboxClient"), "controller");
		((java.util.Hashtable<String, String>) phone.get(controller, "settings")).put("_uid", qq);
		phone.set("MainCanvas", "score", score);
		phone.set("MainCanvas", "sceneId", 119);
		phone.key(Phone.F1);
		phone.waitScene(115, 15000);
	}

	@Test
	public void uploadKeepsTheScoreAndShowsTheServersAnswer() throws Exception {
		phone = Phone.toMenu();
		upload(1234, "");
		assertTrue((String) phone.game("infoText"), ((String) phone.game("infoText")).contains("1234"));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void uploadOfferedOnlyForAScore() throws Exception {
		phone = Phone.toMenu();
		phone.set("MainCanvas", "score", 0);
		phone.set("MainCanvas", "sceneId", 119);
		phone.key(Phone.F1);
		Thread.sleep(1000);
		assertEquals(119, phone.scene());
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void rankingListsUploadedScoresHighestFirst() throws Exception {
		phone = Phone.toMenu();
		upload(300, "10001");
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
		upload(900, "10002");
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitScene(120, 15000);
		String rows = "";
		for (String[] row : (String[][]) phone.game("rankRows"))
			rows += row[1] + ":" + row[0] + " ";
		assertTrue(rows, rows.indexOf("10002:900") >= 0 && rows.indexOf("10002:900") < rows.indexOf("10001:300"));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void gameCentreShowsItsPageAndReturnsToTheGame() throws Exception {
		phone = Phone.toMenu();
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor("the SDK screen's page", 15000, () -> phone.display().getCurrent().getClass().getName()
				.equals("com.tencent.mbox.GameScreen")
				&& ((java.util.Vector<?>) phone.get(phone.display().getCurrent(), "itemList")).size() > 0);
		phone.key(Phone.F2);
		phone.waitScene(91, 5000);
		assertEquals("MainCanvas", phone.display().getCurrent().getClass().getName());
		phone.key(Phone.FIRE);
		phone.waitScene(98, 3000);
	}

	@Test
	public void requestQueueHoldsRequestsWhileSuspendedAndDropsCancelledOnes() throws Exception {
		phone = Phone.toMenu();
		Object controller = phone.get(phone.get("Gateway", "mboxClient"), "controller");
		Object loader = phone.get(phone.get(controller, "currentScreen"), "loader");
		phone.set("MainCanvas", "sceneId", 122);
		phone.call(loader, "disconnect");
		phone.call(loader, "request", 2005);
		Thread.sleep(2000);
		assertEquals("held while suspended", 122, phone.scene());
		phone.call(loader, "cancelConnect");
		phone.call(loader, "connect");
		Thread.sleep(2000);
		assertEquals("the cancelled request is not sent", 122, phone.scene());
		phone.call(loader, "disconnect");
		phone.call(loader, "request", 2005);
		phone.call(loader, "connect");
		phone.waitScene(120, 10000);
	}
}
