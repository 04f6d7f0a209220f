/*
 * Stand-in for the Sina Weibo SDK (no registry serves it): a failed authorization.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
