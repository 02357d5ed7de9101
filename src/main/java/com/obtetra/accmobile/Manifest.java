package com.obtetra.accmobile;

/**
 * Wrapper class for Manifest properties and resources.
 */
public final class Manifest
{
    // Permissions
    public static final class permission
    {
        /**
         * Package-qualified permission name; the string must match exactly wherever it is checked.
         */
        public static final String C2D_MESSAGE = "com.obtetra.accmobile.permission.C2D_MESSAGE";
    }
}
