// Stand-in for Firebase Instance ID: a plain stand-in for the push service's device token, made on the
// device once (random UUID) and kept in the application's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtetra.accmobile.library.ACCApplication;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String mk_prefsName = "firebase_iid";
    private static final String mk_tokenKey = "token";
    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return s_instance;
    }

    // Null until the application is up; the caller then asks again later.
    public synchronized String getToken() {
        Context context = ACCApplication.getInstance();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(mk_prefsName, Context.MODE_PRIVATE);
        String token = prefs.getString(mk_tokenKey, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(mk_tokenKey, token).commit();
        }
        return token;
    }
}
