// Stand-in for Oppo push's CommandMessage (not served here): OppoMsgReceiver takes it and reads nothing from it,
// so it carries nothing.
package com.coloros.mcssdk.mode;

public class CommandMessage {
}
