import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The ranking without the game-centre: it gives up after its wait and any key returns to the menu. */
public class OfflineTest {
	Phone phone;

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void rankingWithoutTheServerSaysTheConnectionFailed() throws Exception {
		phone = Phone.toMenu();
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitScene(122, 3000);
		phone.waitFor("the failure text", 40000, () -> phone.game("loadingBuffer").toString().equals("联网失败，任意键返回"));
		phone.key(Phone.FIRE);
		phone.waitScene(98, 3000);
	}
}
