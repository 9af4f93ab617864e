// Stand-in for Meizu push's SubAliasStatus (not served here): MeizuMsgReceiver takes it in a callback and reads nothing
// from it, so it carries nothing.
package com.meizu.cloud.pushsdk.platform.message;

/**
 * Empty, unlike Meizu's, which carries a code and a message.
 */
public class SubAliasStatus {
}
