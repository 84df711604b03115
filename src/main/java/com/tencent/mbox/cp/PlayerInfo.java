/*
 * Fields only, no behaviour: player id, nickname, sex, age, score, time, type and one key/value
 * string pair.
 */
package com.tencent.mbox.cp;

public class PlayerInfo {
	public String uid;
	public String nickName;
	public int sex;
	public int age;
	public int score;
	public int time;
	public int type;
	public String dataKey;
	public String dataValue;
	
}
