/*
 * Stores the login session and the chat model settings in one private SharedPreferences file, each
 * value under its own key, with a default returned for any key never written. Every setter writes
 * through apply(), which updates the in-memory values at once and saves to disk in the background,
 * so a getter called right after a setter already sees the new value. Every instance opens the
 * same named file, so separate SessionManager objects share all values.
 */
package com.example.persamobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the login session (server address, token, username, role) and the model settings in
 * SharedPreferences, so both outlive a restart. Written with plain getters and setters so Kotlin
 * callers may use either form: sessionManager.token or sessionManager.getToken().
 */
public class SessionManager {

    private static final String PREFS_NAME = "persa_session";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_SELECTED_MODEL = "selected_model";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_MAX_TOKENS = "max_tokens";
    private static final String KEY_TOP_P = "top_p";

    private static final String DEFAULT_SERVER_URL = "http://localhost:8080";
    // The model defaults are those of ChatSendRequest.
    private static final String DEFAULT_MODEL = "sample-org/Gemma-4-E4B-it";
    private static final float DEFAULT_TEMPERATURE = 0.7f;
    private static final int DEFAULT_MAX_TOKENS = 1024;
    private static final float DEFAULT_TOP_P = 0.9f;

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // The application context is used so the preferences are not bound to the Activity or
        // screen that created this object.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only the token decides login state; a stored username or role without a token still
        // counts as logged out.
        return getToken() != null;
    }

    @NonNull
    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setServerUrl(@NonNull String serverUrl) {
        prefs.edit().putString(KEY_SERVER_URL, serverUrl).apply();
    }

    @Nullable
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public void setToken(@Nullable String token) {
        // Passing null to putString removes the key, so setToken(null) makes getToken return null
        // and isLoggedIn false again.
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    @Nullable
    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public void setUsername(@Nullable String username) {
        prefs.edit().putString(KEY_USERNAME, username).apply();
    }

    @Nullable
    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, null);
    }

    public void setUserRole(@Nullable String role) {
        // The role may be null when the server sends none; the key is then removed and getUserRole
        // returns null.
        prefs.edit().putString(KEY_USER_ROLE, role).apply();
    }

    @NonNull
    public String getSelectedModel() {
        return prefs.getString(KEY_SELECTED_MODEL, DEFAULT_MODEL);
    }

    public void setSelectedModel(@NonNull String model) {
        prefs.edit().putString(KEY_SELECTED_MODEL, model).apply();
    }

    public float getTemperature() {
        return prefs.getFloat(KEY_TEMPERATURE, DEFAULT_TEMPERATURE);
    }

    public void setTemperature(float temperature) {
        prefs.edit().putFloat(KEY_TEMPERATURE, temperature).apply();
    }

    public int getMaxTokens() {
        // No range is enforced here; whatever the caller stores is returned unchanged and later
        // used for each chat request.
        return prefs.getInt(KEY_MAX_TOKENS, DEFAULT_MAX_TOKENS);
    }

    public void setMaxTokens(int maxTokens) {
        prefs.edit().putInt(KEY_MAX_TOKENS, maxTokens).apply();
    }

    public float getTopP() {
        return prefs.getFloat(KEY_TOP_P, DEFAULT_TOP_P);
    }

    public void setTopP(float topP) {
        prefs.edit().putFloat(KEY_TOP_P, topP).apply();
    }

    /** Forgets the token, username and role; the server address and model settings stay. */
    public void clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_USER_ROLE).apply();
    }
}
