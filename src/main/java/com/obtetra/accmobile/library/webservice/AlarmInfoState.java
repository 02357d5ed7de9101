package com.obtetra.accmobile.library.webservice;

public enum AlarmInfoState
{
    /**
     * Unknown state.
     */
    unknown,

    /**
     * Alert has been acknowledged.
     */
    acknowledged,

    /**
     * Alert has been acknowledged by the server automatically.
     */
    acknowledgedAutomatic,

    /**
     * Alert is active.
     */
    active,

    /**
     * Client must acknowledge.
     */
    assigned,

    /**
     * Alert has been purged and should not be shown to the client.
     */
    purged
}
