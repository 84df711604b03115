/*
 * Reacts to MBox responses: a request-1 response with code 0 opens a page through the MBoxClient,
 * and a request-2 response with code 0 calls release. Any other request or response code is
 * ignored.
 */
package com.tencent.mbox.cp;

import com.tencent.mbox.MBoxClient;

public class CpHandler implements InfoListener {

    private MBoxClient mbox;
    private AppHandler appHandler;

    public CpHandler(MBoxClient mbox, AppHandler appHandler) {
        this.mbox = mbox;
        this.appHandler = appHandler;
    }

    public void onResponse(int requestCode, ResponseInfo resp) {
        switch (requestCode) {
        case 1:
            switch (resp.getCode()) {
            case 0:
                mbox.openPage(1, 18);
                break;
            default:
                break;
            }
            break;

        case 2:
            switch (resp.getCode()) {
            case 0:
                release();
                break;
            default:
                break;
            }
            break;
        }
    }

    public void release() {
        // 清除对 MBox 的引用并通知 AppHandler
        mbox = null;
        appHandler.onFinish();
    }

}
