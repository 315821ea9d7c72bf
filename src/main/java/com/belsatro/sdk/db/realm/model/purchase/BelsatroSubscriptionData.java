package com.belsatro.sdk.db.realm.model.purchase;

import android.text.TextUtils;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;
import java.util.Map;

/**
 * State of a subscription bought in a shop, as the server reports it: whether it gives access,
 * when it expires, whether it renews and the grace time after a failed renewal.
 */
public class BelsatroSubscriptionData extends RealmObject {

    private int sub_months;
    private Date start_datetime;
    private Date expiry_datetime;
    private Date sub_grace_end;
    private boolean is_auto_renew;
    private boolean has_sub_access;

    /**
     * Builds a new unmanaged object from the JSON; the caller stores it. Returns null for null
     * JSON.
     */
    public static BelsatroSubscriptionData readSubscription(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null) return null;

        BelsatroSubscriptionData data = new BelsatroSubscriptionData();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            if (entry.getValue().isJsonNull()) {
                continue;
            }
            switch (entry.getKey()) {
                case "sub_months":
                    data.sub_months = entry.getValue().getAsInt();
                    break;
                case "start_datetime":
                    data.start_datetime = parseTime(entry.getValue().getAsString());
                    break;
                case "expiry_datetime":
                    data.expiry_datetime = parseTime(entry.getValue().getAsString());
                    break;
                case "sub_grace_end":
                    data.sub_grace_end = parseTime(entry.getValue().getAsString());
                    break;
                case "is_auto_renew":
                    data.is_auto_renew = entry.getValue().getAsBoolean();
                    break;
                case "has_sub_access":
                    data.has_sub_access = entry.getValue().getAsBoolean();
                    break;
            }
        }
        return data;
    }

    private static Date parseTime(String time) {
        return TextUtils.isEmpty(time) ? null : BelsatroUtil.time().parseServerTime(time);
    }

    /**
     * True after the expiry while the grace time set by the server has not ended.
     */
    public boolean inGracePeriod() {
        Date now = new Date();
        return expiry_datetime != null && sub_grace_end != null
                && now.after(expiry_datetime) && now.before(sub_grace_end);
    }

    /**
     * True when the server gave access and the subscription has not expired, or is in its grace
     * time. Without an expiry date the server's flag decides.
     */
    public boolean hasAccess() {
        if (!has_sub_access) return false;
        return expiry_datetime == null || new Date().before(expiry_datetime) || inGracePeriod();
    }

    public boolean isHas_sub_access() {
        return has_sub_access;
    }

    public Date getExpiry_datetime() {
        return expiry_datetime;
    }

    public boolean isIs_auto_renew() {
        return is_auto_renew;
    }
}
