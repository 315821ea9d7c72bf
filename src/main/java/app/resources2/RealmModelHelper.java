/*
 * Reflection helpers for Realm model classes that find a field, getter or @PrimaryKey field by
 * walking up the class hierarchy. findByPrimaryKey uses them to query an object by its key value,
 * and isOutdated to compare a model's date with one carried in a JSON object. Each upward walk
 * stops before a superclass that RealmModel is assignable to, such as Object.
 */
package app.resources2;

import android.text.TextUtils;

import app.log.Logger2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import util.StringUtils;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public abstract class RealmModelHelper {
/**
 * Builds the getter name from the field name: "is" when the field is declared as boxed Boolean (a
 * primitive boolean still gets "get"), otherwise "get", followed by the name with its first letter
 * upper-cased. Example: "expiry_datetime" gives "getExpiry_datetime". An empty name yields null,
 * and a field that cannot be found keeps the "get" prefix.
 */
private static Method findGetter_(Class clazz, String s_fieldName) {
    Method m_rv;

    int  i_name_length = s_fieldName.length();
    if (i_name_length == 0)
        m_rv = null;
    else {
        Field field = findField(clazz, s_fieldName);

        String s_prefix = "get";
        if (field != null
                && Boolean.class.isAssignableFrom(field.getType()))
            s_prefix = "is";

        StringBuilder sb = new StringBuilder(s_prefix);
        sb.append(Character.toUpperCase(s_fieldName.charAt(0)));
        if (i_name_length > 1)
            sb.append(s_fieldName.substring(1));

        m_rv = findMethod(clazz, sb.toString());
    }

    return m_rv;
}

/**
 * getDeclaredField sees only the class's own fields, so on a miss the search repeats in the
 * superclass, ending with null once the next superclass is one RealmModel is assignable to.
 */
private static Field findField(Class clazz, String s_fieldname) {
    try {
        return clazz.getDeclaredField(s_fieldname);
    }
    catch (NoSuchFieldException x_nofield) {
        Class c_super = clazz.getSuperclass();
        if (c_super != null && c_super.isAssignableFrom(RealmModel.class)) {
            c_super = null;
        }
        return c_super != null ? findField(c_super, s_fieldname) : null;
    }
}
/**
 * Same upward walk as findField, but the superclass retry passes no parameter types, so inherited
 * methods match only when they take no arguments.
 */
private static Method findMethod(Class clazz, String s_methodname, Class ... param_types) {
    try {
        return clazz.getDeclaredMethod(s_methodname, param_types);
    }
    catch (NoSuchMethodException x_nofield) {
        Class c_super = clazz.getSuperclass();
        if (c_super != null && c_super.isAssignableFrom(RealmModel.class)) {
            c_super = null;
        }
        return c_super != null ? findMethod(c_super, s_methodname) : null;
    }
}

private static String getPrimaryKeyName(Class clazz) {
    Field f_key = findPrimaryKeyField(clazz);
    if (f_key != null) {
        return f_key.getName();
    }
    return null;
}

private static Field findPrimaryKeyField(Class clazz) {
    for (Field f : clazz.getDeclaredFields())
        if (f.isAnnotationPresent(PrimaryKey.class))
            return f;
    Class c_super = clazz.getSuperclass();
    if (c_super != null && c_super.isAssignableFrom(RealmModel.class)) {
        c_super = null;
    }
    return c_super != null ? findPrimaryKeyField(c_super) : null;
}

@SuppressWarnings("unchecked")
public static <T extends RealmModel> T findByPrimaryKey(Realm realm, Class<T> clazz, Object o_value) {
    RealmModel rm_rv;

    String s_key = getPrimaryKeyName(clazz);
    if (StringUtils.isNullOrEmpty(s_key)) {
        rm_rv = null;
    }
    else
        if (o_value == null) { // Find with null key
            Field f_key = findField(clazz, s_key);
            if (f_key != null && isNullable(f_key))
                rm_rv = (RealmModel) realm.where(clazz)
                        .isNull(s_key)
                        .findFirst();
            else
                rm_rv = null;
        }
        else
            if (o_value instanceof String) {
                rm_rv = (RealmModel) realm.where(clazz)
                        .equalTo(s_key, (String) o_value)
                        .findFirst();
            }
            else
            if (o_value instanceof Byte) {
                rm_rv = (RealmModel) realm.where(clazz)
                        .equalTo(s_key, (Byte) o_value)
                        .findFirst();
            }
            else
            if (o_value instanceof Short) {
                rm_rv = (RealmModel) realm.where(clazz)
                        .equalTo(s_key, (Short) o_value)
                        .findFirst();
            }
            else
            if (o_value instanceof Integer) {
                rm_rv = (RealmModel) realm.where(clazz)
                        .equalTo(s_key, (Integer) o_value)
                        .findFirst();
            }
            else
            if (o_value instanceof Long) {
                rm_rv = (RealmModel) realm.where(clazz)
                        .equalTo(s_key, (Long) o_value)
                        .findFirst();
            }
            else
                rm_rv = null;

    return (T) rm_rv;
}

private static boolean isNullable(Field f_key) {
    return !f_key.getType().isPrimitive() && !f_key.isAnnotationPresent(Required.class);
}

    /**
     * True only when the model's getter date is after the date parsed from the JSON member named
     * keyFieldName, meaning the local copy is newer than the incoming data. The same name serves
     * as JSON key and field name. A missing or empty value, a null parse result, a null local
     * date, a getter whose return type cannot hold a Date, or a reflection failure all yield
     * false.
     */
    public static boolean isOutdated(RealmModel entity, String keyFieldName, JsonObject src) {
        if (TextUtils.isEmpty(keyFieldName)) return false;

        JsonElement jsonElement = src.get(keyFieldName);
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String dateStr = jsonElement.getAsString();
            if (!TextUtils.isEmpty(dateStr)) {
                Class c_model = entity.getClass();
                Method m_getter = findGetter_(c_model, keyFieldName);
                if (m_getter != null &&
                        m_getter.getReturnType().isAssignableFrom(Date.class)) {
                    try {
                        Date date = (Date) m_getter.invoke(entity);

                        Date srcDate = BelsatroUtil.time().parseServerTime(dateStr);
                        if (srcDate != null && date != null)
                            if (date.after(srcDate)) {
                                Logger2.logDebug("C-RealmParseHelper", "outdated data[%s]", c_model.getSimpleName());
                                return true;
                            }
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // Reflection failures are printed and fall through to false.
                        ex.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
