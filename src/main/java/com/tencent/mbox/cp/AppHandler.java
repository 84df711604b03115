package com.tencent.mbox.cp;

/**
 * 由 {@link CpHandler} 在释放时通知的回调接口。
 *
 */
public interface AppHandler {

    /**
     * {@link CpHandler#release()} 调用时回调。
     */
    public void onFinish();
}
