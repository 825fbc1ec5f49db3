/*
 * Decodes one Dosetronic action from JSON and marks it expired when its expiry time has already
 * passed at the moment of parsing. isExpired is computed once and does not change later as the
 * clock moves.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DosetronicAction {
    public String action = "";
    public long createTime = 0L;
    public String description = "";
    public long expiryTime = 0L;
    public boolean isCompleted = false;
    public boolean isExpired = false;
    public boolean isSync = false;
    public String syncHash = "";
    public long updateTime = 0L;

    public DosetronicAction() {
    }

    public DosetronicAction(JSONObject jsonObject) throws JSONException {
        // parse json
        this.action = jsonObject.getString("action");
        this.createTime = jsonObject.getLong("create_time");
        this.description = jsonObject.getString("description");
        // An absent or JSON-null expiry_time becomes 0, which the check below treats as never
        // expiring.
        this.expiryTime = jsonObject.has("expiry_time") && !jsonObject.isNull("expiry_time") ? jsonObject.getLong("expiry_time") : 0L;
        this.isCompleted = jsonObject.getInt("is_completed") == 1;
        this.isSync = jsonObject.getInt("is_sync") == 1;
        this.syncHash = jsonObject.getString("sync_hash");
        this.updateTime = jsonObject.getLong("update_time");

        // check expiry time
        long unixTime = System.currentTimeMillis() / 1000L;
        this.isExpired = (this.expiryTime > 0 && unixTime > this.expiryTime);
    }
}
