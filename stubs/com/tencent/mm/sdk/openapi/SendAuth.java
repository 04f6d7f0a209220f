/*
 * Stand-in for the WeChat SDK (no registry serves it): an authorization request.
 */
package com.tencent.mm.sdk.openapi;

public class SendAuth {
    public static class Req {
        public String scope;
        public String state;
    }
}
