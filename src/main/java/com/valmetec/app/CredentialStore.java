package com.valmetec.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account's access token, as the sign-in stores it. Only the Authorization header
 * is read here; the sign-in itself is not part of this code.
 */
final class CredentialStore {
    private static final String PREFS = "jam45_credentials";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "Bearer " and the access token, or "" when no account is signed in. */
    String authorizationHeader() {
        String token = prefs.getString(KEY_ACCESS_TOKEN, "");
        return token == null || token.isEmpty() ? "" : "Bearer " + token;
    }
}
