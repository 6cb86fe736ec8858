// Stand-in for the QQ sign-in SDK entry point (com.tencent.tauth.Tencent). The app signs in through
// the QQlogin web page, so no SDK sign-in ever starts and there is no result to hand on.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {
    // Returns false: the result was not one of this SDK's, and the listener is not called.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
