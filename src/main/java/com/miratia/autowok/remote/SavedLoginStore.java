/*
 * Keeps one remembered email and password in an encrypted SharedPreferences file and returns them
 * only as a complete record. Every call rebuilds the key and the store through prefs. Each public
 * method swallows exceptions, so a store that cannot open reads as nothing saved, and writes are
 * dropped silently.
 */
package com.miratia.autowok.remote;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public final class SavedLoginStore {
    private static final String FILE = "saved_login";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REMEMBER = "remember";

    private SavedLoginStore() {}

    public static final class SavedLogin {
        public final String email;
        public final String password;

        SavedLogin(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Uses AES-256-GCM for the master key, AES-SIV for preference keys and AES-GCM for values. Any
     * failure is thrown to the caller.
     */
    private static SharedPreferences prefs(Context context) throws Exception {
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static SavedLogin load(Context context) {
        try {
            SharedPreferences store = prefs(context);
            String email = store.getString(KEY_EMAIL, "");
            String password = store.getString(KEY_PASSWORD, "");
            boolean remember = store.getBoolean(KEY_REMEMBER, false);
            // A record counts only if remember is true and both strings are non-empty. A saved
            // email with an empty password returns null.
            if (!remember || email == null || email.isEmpty() || password == null || password.isEmpty()) {
                return null;
            }
            return new SavedLogin(email, password);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void save(Context context, String email, String password) {
        try {
            // Trims the email, keeps the password as given and turns null into "". Setting
            // remember is what lets load return the record.
            prefs(context).edit()
                    .putString(KEY_EMAIL, email == null ? "" : email.trim())
                    .putString(KEY_PASSWORD, password == null ? "" : password)
                    .putBoolean(KEY_REMEMBER, true)
                    .apply();
        } catch (Exception ignored) {
            // Failures of the encrypted store are ignored.
        }
    }

    public static void clear(Context context) {
        try {
            // Removes every entry, the remember flag included, so the next load returns null.
            prefs(context).edit().clear().apply();
        } catch (Exception ignored) {
            // Failures of the encrypted store are ignored.
        }
    }
}
