/*
 * Stores the free-vote renewal settings (day gap, cooldown and a server time) as a Realm object.
 * readData fills the exposed fields with a Gson parser, then parses the "time" string by hand.
 * getLastRenewResetTime is a static date helper and does not read these fields.
 */
package com.belsatro.sdk.db.realm.model.contest;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class RenewFreeVote extends RealmObject {

    @Expose
    private int days_between;
    @Expose
    private int cooldown;

    /**
     * Expose with both flags false keeps Gson from reading or writing this field; readData sets it
     * separately from the "time" string.
     */
    @Expose(serialize = false, deserialize = false)
    private Date time;

    public int getDays_between() {
        return days_between;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Takes today's date, replaces its clock time with the hour, minute and second of nowTime,
     * then moves back by resetHours days, added to DAY_OF_YEAR as a day count. If that clock time
     * has already passed today, the result moves forward one day.
     */
    public static Date getLastRenewResetTime(int resetHours, Date nowTime) {
        Calendar nowRegistered = Calendar.getInstance();
        nowRegistered.setTime(nowTime);

        Date now = new Date();
        Calendar lastMidnight = Calendar.getInstance();
        lastMidnight.setTime(now);
        lastMidnight.set(Calendar.HOUR_OF_DAY, nowRegistered.get(Calendar.HOUR_OF_DAY));
        lastMidnight.set(Calendar.MINUTE, nowRegistered.get(Calendar.MINUTE));
        lastMidnight.set(Calendar.SECOND, nowRegistered.get(Calendar.SECOND));

        // Example: it is 10:00 and nowTime reads 08:00. The candidate 08:00 is before now, so with
        // resetHours 1 the shift is -1+1 = 0 and the result is today at 08:00. If nowTime reads
        // 12:00, the shift is -1, giving yesterday at 12:00.
        boolean isPastMidnight = lastMidnight.getTime().before(now);
        lastMidnight.add(Calendar.DAY_OF_YEAR, -resetHours + (isPastMidnight ? 1 : 0));
        return lastMidnight.getTime();
    }

    public static com.belsatro.sdk.db.realm.model.contest.RenewFreeVote readData(JsonObject json_data) {
        if(json_data == null) {
            return null;
        }
        // Gson's fromJson with a JsonElement maps the JSON tree directly onto a new unmanaged
        // object.
        com.belsatro.sdk.db.realm.model.contest.RenewFreeVote model = BelsatroRealm.getExposeGsonParser().fromJson(json_data, com.belsatro.sdk.db.realm.model.contest.RenewFreeVote.class);

        //Time conversion
        for (Map.Entry<String,JsonElement> entry : json_data.entrySet()) {
            if ("time".equals(entry.getKey())) {
                String timeStr = entry.getValue().getAsString();
                // An empty "time" string leaves time null rather than passing it to the parser.
                if(!TextUtils.isEmpty(timeStr)) {
                    model.setTime(BelsatroUtil.time().parseServerTimeShort(timeStr));
                }
            }
        }
        return model;
    }

    public void setDays_between(int days_between) {
        this.days_between = days_between;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }
}
