package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for QQ's SMS billing library (com.qq.sms.QQSMS), which can't be had.
 * Written from its callers here (SmsSender, MainCanvas), not from the maker's code.
 *
 * As a billing stand-in it answers UNPAID: mode 1 with no billing channel, so
 * a(int, int) answers null and every SMS purchase fails ("发送失败").
 * Only a test's own call may give it a channel: set {@link #channel} to {text, number}.
 */
public class QQSMS {

	/** Billing channel {text, number}; null = none. Only tests set it. */
	public static String[] channel = null;

	public QQSMS(MIDlet midlet) {
	}

	/** Mode: 0 sends two SMS per activation, 1 sends one. */
	public int a_4() {
		return 1;
	}

	/** Handset strings appended to the mode-0 message. */
	public String a_3() {
		return "";
	}

	public String b() {
		return "";
	}

	public String c() {
		return "";
	}

	public String d() {
		return "";
	}

	public String e() {
		return "";
	}

	/** Mode 0: {text, number}, never null. */
	public String[] a(int count) {
		if (channel != null) {
			return channel;
		}
		return new String[] { "", "" };
	}

	/** Mode 1: {text, number}, or null when there is no billing channel. */
	public String[] a(int code, int gameId) {
		return channel;
	}
}
