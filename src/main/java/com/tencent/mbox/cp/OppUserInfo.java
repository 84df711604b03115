/*
 * Fields only, no behaviour: user id, nickname, sex, age, score, level and one key/value string
 * pair.
 */
package com.tencent.mbox.cp;

public class OppUserInfo {
	public String uid;
	public String nickName;
	public int sex;
	public int age;
	public int score;
	public int level ;
	public String dataKey;
	public String dataValue;
}
