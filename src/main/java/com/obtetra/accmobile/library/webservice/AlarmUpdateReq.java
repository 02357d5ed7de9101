/*
 * Wraps an alarm update as a request whose body is the update's archived JSON, replacing the
 * inherited empty object.
 */
package com.obtetra.accmobile.library.webservice;

class AlarmUpdateReq extends Request {
    AlarmUpdateReq (AlarmUpdate update) {
        json = update.archive();
    }
}
