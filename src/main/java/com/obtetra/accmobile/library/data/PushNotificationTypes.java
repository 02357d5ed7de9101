package com.obtetra.accmobile.library.data;

/**
 * Enum values are kept lowercase.
 */
public enum PushNotificationTypes {
    /**
     * name() gives this lowercase string, so renaming a constant changes that string.
     */
    alarms
}
