/*
 * Fields only, no behaviour: user id, nickname, sex and age, the counters score, status, win,
 * lost, honor and level, and one key/value string pair.
 */
package com.tencent.mbox.cp;

public class UserInfo {

	public String uid;

	public String nickName;

	public int sex;

	public int age;

	public int score;

	public int status;

	public int win;

	public int lost;

	public int honor;

	public int level;

	public String dataKey;

	public String dataValue;
}
