/*
 * Stand-in for the WeChat SDK (no registry serves it): hands requests to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean sendReq(SendAuth.Req req);
}
