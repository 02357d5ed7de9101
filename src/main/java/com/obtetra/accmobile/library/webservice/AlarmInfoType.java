package com.obtetra.accmobile.library.webservice;

public enum AlarmInfoType
{
    /*
     Unknown Alarm.
    */
    unknown,

    /**
     * Alarm may be acknowledged normally.
     */
    normal,

    /**
     * Alarm requires emergency permissions.
     */
    grantDeny
}
