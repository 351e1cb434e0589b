package com.jcraft.jsch;

/**
 * Told by RT what happens to its SSH session and forwarding.
 */
public interface JschSessionNotify {
    void sessionNotification(String msg);
}
