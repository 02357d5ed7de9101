package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

/**
 * Holds the code and message read from a JSON error object. The constants are return codes: a
 * negative value means an error and zero means success.
 */
public class WebServiceError
{
    /*
    Return value. A negative number indicates error,
    zero indicates success.
    */
    public static final int error = -1;
    public static final int success = 0;
    
    /**
     * Each hex comment is the 32-bit two's complement form of the code. For example, -2 is
     * 0xFFFFFFFE and -10000 is 0xFFFFD8F0.
     */
    public static final int alreadyInitialized = -2;             // 0xFFFFFFFE
    public static final int invalidArgument = -3;                // 0xFFFFFFFD
    public static final int referenceStillExists = -4;           // 0xFFFFFFFC
    public static final int invalidStateTransition = -5;         // 0xFFFFFFFB
    public static final int notFound = -6;                       // 0xFFFFFFFA
    public static final int alreadyExists = -7;                  // 0xFFFFFFF9
    public static final int fileOpenError = -8;                  // 0xFFFFFFF8
    public static final int localHostAddr = -9;                  // 0xFFFFFFF7
    
    public static final int sessionInvalid = -10000;                    // 0xFFFFD8F0
    public static final int serverInvalid = -10001;                     // 0xFFFFD8EF
    public static final int cameraInvalid = -10002;                     // 0xFFFFD8EE
    public static final int streamGroupInvalid = -10003;                // 0xFFFFD8ED
    public static final int streamInvalid = -10004;                     // 0xFFFFD8EC
    public static final int gatewayIncompatible = -10005;               // 0xFFFFD8EB
    public static final int cameraNotActive = -10006;                   // 0xFFFFD8EA
    public static final int savedViewInvalid = -10007;                  // 0xFFFFD8E9
    public static final int alarmInvalid = -10008;                      // 0xFFFFD8E8
    public static final int parameterInvalid = -10100;                  // 0xFFFFD88C
    
    /**
     * The generic failure is -10209, outside the -10201 to -10208 run of specific reasons. A check
     * against this one constant does not match the specific ones.
     */
    public static final int authenticationFailure = -10209;             // 0xFFFFD81F
    public static final int authenticationFailureBadPassword = -10201;  // 0xFFFFD827 password entered does not match
    public static final int authenticationFailurePasswordExpired = -10202; // 0xFFFFD826 password needs to be changed
    public static final int authenticationFailureSamePassword = -10203; // 0xFFFFD825 password just changed to the same value
    public static final int authenticationFailureUserDisabled = -10204; // 0xFFFFD824 user account is disabled
    public static final int authenticationFailureMaxClients = -10205;   // 0xFFFFD823 max clients has been reached for this user
    public static final int authenticationFailureInvalidAddr = -10206;  // 0xFFFFD822 IP address is not valid for this user
    public static final int authenticationFailureNoUser = -10207;       // 0xFFFFD821 No such user in the system
    public static final int authenticationFailureNoOsCreds = -10208;    // 0xFFFFD820 OS where the server is has no such user/password
    
    public static final int nvrNotAuthenticated = -201;                 // 0xFFFFFF37
    public static final int nvrNotFound = -203;                         // 0xFFFFFF35
    public static final int nvrIncompatible = -204;                     // 0xFFFFFF34
    public static final int nvrCommunicationFailure = -205;             // 0xFFFFFF33
    public static final int nvrQueryingError = -206;                    // 0xFFFFFF32
    public static final int nvrInsufficientPrivileges = -207;           // 0xFFFFFF31
    
    public static final int nvrDisconnected = -200;             // 0xFFFFFF38
    public static final int imageRequestBusy = -500;            // 0xFFFFFE0C
    public static final int outstandingImage = -501;            // 0xFFFFFE0B
    public static final int devicePtzLocked = -400;             // 0xFFFFFE70
        
    
    public int code;
    public String message;
   
    /**
     * optInt yields 0 when "code" is missing or not numeric, which equals success, so a malformed
     * error reads as success. A null json throws NullPointerException.
     */
    public WebServiceError(JSONObject json)
    {
        code = json.optInt("code");
        message = json.optString("message");
   
    }
}
