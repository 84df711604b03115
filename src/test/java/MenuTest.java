import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu and the entries that stay in the game. */
public class MenuTest {
	Phone phone;

	@Before
	public void open() throws Exception {
		phone = Phone.toMenu();
	}

	@After
	public void close() {
		phone.close();
	}

	int entry() throws Exception {
		return (Integer) phone.game("menuRowIndex") + (Integer) phone.game("menuPageOffset");
	}

	/** Moves the cursor to an entry with the down key and selects it with fire. */
	void select(int entry) throws Exception {
		while (entry() != entry)
			phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
	}

	@Test
	public void menuWrapsBothWaysAndHasNineEntries() throws Exception {
		assertEquals(0, entry());
		phone.key(Phone.UP);
		assertEquals(8, entry());
		phone.key(Phone.DOWN);
		assertEquals(0, entry());
		for (int i = 1; i <= 8; i++) {
			phone.key(Phone.DOWN);
			assertEquals(i, entry());
		}
		phone.key(Phone.DOWN);
		assertEquals(0, entry());
	}

	@Test
	public void helpTurnsPagesAndGoesBack() throws Exception {
		select(3);
		phone.waitScene(104, 3000);
		int last = (Integer) phone.game("pageCount");
		for (int i = 0; i <= last; i++)
			phone.key(Phone.RIGHT);
		assertEquals(last, phone.game("pageIndex"));
		for (int i = 0; i <= last; i++)
			phone.key(Phone.LEFT);
		assertEquals(0, phone.game("pageIndex"));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void settingsToggleMusic() throws Exception {
		select(4);
		phone.waitScene(106, 3000);
		boolean music = (Boolean) phone.get("MainCanvas", "musicOnFlag");
		phone.key(Phone.FIRE);
		assertEquals(!music, phone.get("MainCanvas", "musicOnFlag"));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void aboutShowsCreditsAndGoesBack() throws Exception {
		select(5);
		phone.waitScene(105, 3000);
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void recommendedGamesBrowseAndAskThePhoneForTheDownload() throws Exception {
		select(6);
		phone.waitScene(0, 3000);
		phone.key(Phone.LEFT);
		assertEquals(4, phone.game("recommendIndex"));
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.game("recommendIndex"));
		phone.key(Phone.F1);
		phone.waitFor("the download page", 3000, () -> last().contains("series=N73"));
		assertTrue(last().contains("brand=" + ((String[]) phone.game("phoneBrands"))[0]));
		phone.key(Phone.F2);
		phone.waitScene(98, 3000);
	}

	@Test
	public void moreGamesOpensTheGameCentreUrl() throws Exception {
		select(7);
		phone.waitFor("the more-games page", 3000, () -> last().endsWith("index.m"));
		assertTrue(last().endsWith((String) phone.get("Gateway", "gameCenterUrl")));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		select(8);
		phone.waitFor("the MIDlet to end", 3000, () -> phone.get("Gateway", "instance") == null);
	}

	String last() {
		return Phone.messages.isEmpty() ? "" : Phone.messages.get(Phone.messages.size() - 1);
	}
}
