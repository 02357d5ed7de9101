package com.obtetra.accmobile.library.webservice;

public enum AlarmUpdateAction
{
    /**
     * Assign the current client to the alert. The alert will not be handled by other clients with the same user credentials.
     */
    assign,

    /**
     * Un-assigns the current client. The current alert assigned will now be negated and may be received by other clients with the same user credentials.
     */
    unassign,

    /**
     * Trigger an alert with an optional note.
     */
    trigger,

    /**
     * Purge the current alert optional note.
     */
    purge,

    /**
     * Acknowledge the current alert with an optional note.
     */
    ack
}
