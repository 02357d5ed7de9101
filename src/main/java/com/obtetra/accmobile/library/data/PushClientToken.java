/*
 * Holds a push token, the notification types it subscribes to, and a client type that is always
 * "android".
 */
package com.obtetra.accmobile.library.data;

import java.util.List;

public class PushClientToken {

    public PushClientToken(String token, List<PushNotificationTypes> notificationTypes){

        // The client type is fixed here and cannot be changed later, since the field is final.
        m_clientType = "android";
        m_token = token;
        // The list is stored as given, so later changes by the caller show up here.
        m_notificationTypes = notificationTypes;
    }

    String m_token;

    public String getToken(){
        return m_token;
    }

    List<PushNotificationTypes> m_notificationTypes;
    public List<PushNotificationTypes> getNotificationType(){
        return m_notificationTypes;
    }

    final String m_clientType;
    public String getClientType() { return m_clientType; }
}
