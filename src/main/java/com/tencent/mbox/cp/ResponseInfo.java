/*
 * Carries a callback's code, extra value and message, all set together by the constructor.
 */
package com.tencent.mbox.cp;

/**
 * 回调接口{@link InfoListener} 所携带的参数
 *
 */
public class ResponseInfo {

	/**
	 * Package-private, so classes in this package can read or reassign it directly.
	 */
	int code;
	private int extra;
	private String message;

	public ResponseInfo(int code, int extra, String message) {
		this.code = code;
		this.extra = extra;
		this.message = message;
	}

	/**
	 * 返回消息码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 返回消息文字
	 */
	public String getMessage() {
		return message;
	}
}
