/*
 * Static helpers over update data whose bodies ignore their argument: isDataUpdated always answers
 * false and getUpdateDate always answers null.
 */
package app.helper;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import java.util.Date;

public abstract class DataUpdateUtil {
    public static boolean isDataUpdated(DataUpdateInterface dataUpdateInterface) {
        return false;
    }

    public static Date getUpdateDate(DataUpdateInterface dataUpdateInterface) {
        return null;
    }
}
