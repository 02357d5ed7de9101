package com.obtetra.accmobile.library.webservice;

public enum AlarmAckPermission
{
    /**
     * No info.
     */
    unknown,

    /**
     * Presented in a non-alarm context.
     */
    normal,

    /**
     * Grants the user the necessary permissions.
     */
    grant,

    /**
     * Denies the user necessary permissions.
     */
    deny
}
