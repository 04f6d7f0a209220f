/*
 * Stand-in for the Sina Weibo SDK's share API (no registry serves it). Sharing is not used yet:
 * the type has no members.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
