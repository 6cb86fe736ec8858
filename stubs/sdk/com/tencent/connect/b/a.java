// Stand-in for the Tencent connect SDK's app token (com.tencent.connect.b.a), written from what
// connect/a/a.java calls: it carries the app id.
package com.tencent.connect.b;

public class a {
    private final String appId;

    public a(String appId) {
        this.appId = appId;
    }

    public String a() {
        return this.appId;
    }
}
