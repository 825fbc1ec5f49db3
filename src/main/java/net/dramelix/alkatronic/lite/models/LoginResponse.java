/*
 * Decodes the login reply into a session token and a remote-logging flag; both keys are required,
 * or JSONException is thrown.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
    public boolean isEnableRemoteLog = false;
    public String sessionToken = "";

    public LoginResponse(JSONObject jsonObject) throws JSONException {
        this.isEnableRemoteLog = jsonObject.getBoolean("is_enable_remote_log");
        this.sessionToken = jsonObject.getString("session_token");
    }
}
