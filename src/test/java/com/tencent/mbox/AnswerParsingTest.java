package com.tencent.mbox;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.Test;

/** The game-centre's answers as RequestDispatcher turns them into entries for ServerMessageHandler. */
public class AnswerParsingTest {

	static Hashtable[] parse(String text) throws Exception {
		Method m = RequestDispatcher.class.getDeclaredMethod("parseResponse", byte[].class);
		m.setAccessible(true);
		return (Hashtable[]) m.invoke(null, (Object) text.getBytes("UTF-8"));
	}

	@Test
	public void everyKindOfEntryKeepsItsTypeAndFields() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < Commands.names.length; i++)
			text.append(Commands.names[i]).append("\tid=").append(i).append("\tmsg=第").append(i).append("项\r\n");
		Hashtable[] entries = parse(text.append("\n\n").toString());
		assertEquals(Commands.names.length, entries.length);
		for (int i = 0; i < entries.length; i++) {
			assertEquals(Commands.names[i], entries[i].get("type"));
			assertEquals(String.valueOf(i), entries[i].get("id"));
			assertEquals("第" + i + "项", entries[i].get("msg"));
		}
	}

	@Test
	public void escapesCarryTabsNewlinesBackslashesAndEqualsInValues() throws Exception {
		Hashtable[] entries = parse("result\tmsg=a\\tb\\nc\\\\d=e\tcode=0");
		assertEquals("a\tb\nc\\d=e", entries[0].get("msg"));
		assertEquals("0", entries[0].get("code"));
	}

	@Test
	public void malformedFieldsNeverThrow() throws Exception {
		Hashtable[] entries = parse("text\tlonely\t\ttext=ok\\");
		assertEquals(1, entries.length);
		assertEquals("", entries[0].get("lonely"));
		assertEquals("ok", entries[0].get("text"));
	}
}
