package com.norranex.audio.mp3.cutter.util.permission;

/**
 * An action held back until a permission is granted; proceed runs it.
 */
public interface PendingPermissionAction {

    void proceed();
}
