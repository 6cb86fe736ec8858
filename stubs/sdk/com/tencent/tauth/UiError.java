// Stand-in for the QQ sign-in SDK's error value (com.tencent.tauth.UiError); LoginActivity only
// names the type.
package com.tencent.tauth;

public class UiError {
}
