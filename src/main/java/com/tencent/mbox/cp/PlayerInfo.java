package com.tencent.mbox.cp;

public class PlayerInfo {
	public String firstText;
	public String secondText;
	public int firstValue;
	public int secondValue;
	public int thirdValue;
	public int fourthValue;
	public int fifthValue;
	public String thirdText;
	public String fourthText;
	
}
