package com.tencent.mbox.cp;

public class OppUserInfo {
	public String firstText;
	public String secondText;
	public int firstValue;
	public int secondValue;
	public int thirdValue;
	public int fourthValue ;
	public String thirdText;
	public String fourthText;
}
