package com.tencent.mbox.cp;

public class UserInfo {

	public String firstText;

	public String secondText;

	public int firstValue;

	public int secondValue;

	public int thirdValue;

	public int fourthValue;

	public int fifthValue;

	public int sixthValue;

	public int seventhValue;

	public int eighthValue;

	public String thirdText;

	public String forthText;
}
