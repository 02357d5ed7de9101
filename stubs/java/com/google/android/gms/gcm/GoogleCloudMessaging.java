// Stand-in for Google Cloud Messaging (play-services-gcm; the service has been shut down): reads the type
// of a received message from its Intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final GoogleCloudMessaging s_instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return s_instance;
    }

    // A message without a "message_type" extra is a plain message.
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
