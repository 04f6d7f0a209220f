/*
 * Stand-in for the Tencent QQ SDK (no registry serves it): answers a login or a request.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
