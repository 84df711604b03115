package com.tencent.mbox.cp;

/**
 * 接收 {@link ResponseInfo} 的回调接口
 *
 */
public interface InfoListener {

	/**
	 * @param requestCode 请求类型
	 * @param info 返回的信息
	 */
	public void onResponse(int requestCode, ResponseInfo info);
}
