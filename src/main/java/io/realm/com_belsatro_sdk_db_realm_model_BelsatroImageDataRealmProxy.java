/*
 * Maps the image-data model onto one row of a Realm table: accessors read and write that row's
 * columns through proxyState, while static helpers copy objects in, insert them natively, build
 * them from JSON and detach managed ones. Every path uses the column keys held by the nested
 * column-info class, resolved against the schema declared in createExpectedObjectSchemaInfo. A
 * proxy is built while the thread-local BaseRealm.objectContext holds a realm, row and column
 * info; the helpers set that context, call the constructor, then clear it. Rows are matched by the
 * image_id primary key, and identity caches let a shared or cyclic animation link be handled once.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed view of one BelsatroImageData row. Accessors read and write the row through proxyState;
 * static helpers copy, insert and load objects of this type.
 */
@SuppressWarnings("all")
public class com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy extends BelsatroImageData
        implements
        RealmObjectProxy {

    /**
     * Column keys of BelsatroImageData, resolved against the schema of the opened file.
     */
    static final class BelsatroImageDataColumnInfo extends ColumnInfo {
        /**
         * Key of the image_id primary-key column; copyOrUpdate, createOrUpdateUsingJsonObject and
         * all four insert methods search this column to decide between reusing and creating a row.
         */
        long image_idColKey;
        long titleColKey;
        long image_textColKey;
        long is_iconColKey;
        long mini_dataColKey;
        long createdColKey;
        long ratioColKey;
        /**
         * Key of a link column holding the object key of an animation row, so the accessors use
         * isNullLink, getLink, setLink and nullifyLink on it rather than value getters and
         * setters.
         */
        long animationColKey;
        long listIDColKey;
        long listSetColKey;
        long internalUpdateTimeColKey;

        /**
         * Looks up each field's key by name in the schema of the opened file, so the keys follow
         * the actual file rather than declaration order; the Java name and stored name arguments
         * are identical for every field here.
         */
        BelsatroImageDataColumnInfo(OsSchemaInfo schemaInfo) {
            super(11);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("BelsatroImageData");
            this.image_idColKey = addColumnDetails("image_id", "image_id", objectSchemaInfo);
            this.titleColKey = addColumnDetails("title", "title", objectSchemaInfo);
            this.image_textColKey = addColumnDetails("image_text", "image_text", objectSchemaInfo);
            this.is_iconColKey = addColumnDetails("is_icon", "is_icon", objectSchemaInfo);
            this.mini_dataColKey = addColumnDetails("mini_data", "mini_data", objectSchemaInfo);
            this.createdColKey = addColumnDetails("created", "created", objectSchemaInfo);
            this.ratioColKey = addColumnDetails("ratio", "ratio", objectSchemaInfo);
            this.animationColKey = addColumnDetails("animation", "animation", objectSchemaInfo);
            this.listIDColKey = addColumnDetails("listID", "listID", objectSchemaInfo);
            this.listSetColKey = addColumnDetails("listSet", "listSet", objectSchemaInfo);
            this.internalUpdateTimeColKey = addColumnDetails("internalUpdateTime", "internalUpdateTime", objectSchemaInfo);
        }

        /**
         * Copy constructor behind copy(boolean): the base class receives the mutable flag, then
         * copy(src, this) transfers every key field into the new instance.
         */
        BelsatroImageDataColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Produces a separate snapshot of these keys with the requested mutability, built through
         * the copy constructor above.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new BelsatroImageDataColumnInfo(this, mutable);
        }

        /**
         * Both arguments must be of this exact column-info class, since the casts throw
         * ClassCastException otherwise. A key field added to the class but not copied here would
         * keep the long default of 0 in every copy.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final BelsatroImageDataColumnInfo src = (BelsatroImageDataColumnInfo) rawSrc;
            final BelsatroImageDataColumnInfo dst = (BelsatroImageDataColumnInfo) rawDst;
            dst.image_idColKey = src.image_idColKey;
            dst.titleColKey = src.titleColKey;
            dst.image_textColKey = src.image_textColKey;
            dst.is_iconColKey = src.is_iconColKey;
            dst.mini_dataColKey = src.mini_dataColKey;
            dst.createdColKey = src.createdColKey;
            dst.ratioColKey = src.ratioColKey;
            dst.animationColKey = src.animationColKey;
            dst.listIDColKey = src.listIDColKey;
            dst.listSetColKey = src.listSetColKey;
            dst.internalUpdateTimeColKey = src.internalUpdateTimeColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads and returned by getExpectedObjectSchemaInfo, so every caller
     * receives the same schema description instance.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Column keys for the Realm this proxy belongs to; assigned only in realm$injectObjectContext
     * and read by every accessor to address columns.
     */
    private BelsatroImageDataColumnInfo columnInfo;
    /**
     * Ties this proxy to its Realm, row and construction flags. It is null until
     * realm$injectObjectContext runs, and the constructor below calls a method on it, so that
     * injection has to happen before the constructor body executes.
     */
    private ProxyState<BelsatroImageData> proxyState;

    /**
     * Ends the construction phase: setters called before this point see isUnderConstruction true
     * and follow the default-value rules, while every later setter writes straight to the row. The
     * helpers in this class fill BaseRealm.objectContext before invoking it.
     */
    com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Binds the proxy to the realm, row, column info, default-value flag and excluded field names
     * the current thread's object context holds. The null check makes any second call a no-op, so
     * the binding made at construction is never replaced.
     */
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // Reads the thread-local context, which the static helpers fill with set(...) immediately
        // before constructing a proxy and empty with clear() right after.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (BelsatroImageDataColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<BelsatroImageData>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // newProxyInstance and the primary-key lookups pass false, so setters invoked during their
        // construction return without writing; createOrUpdateUsingJsonObject asks
        // createObjectInternal for true, which lets construction-time setters write default
        // values.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Every accessor begins with checkIfValid on the owning Realm before it touches the native
     * row. The primary key read here may be null, because the schema declares image_id as not
     * required.
     */
    @SuppressWarnings("cast")
    public String realmGet$image_id() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.image_idColKey);
    }

    /**
     * The primary key is fixed once the row exists: after construction any call throws
     * RealmException. During construction the call does nothing, because the key value is supplied
     * when the row is created (see the createObjectInternal and createRowWithPrimaryKey calls).
     */
    public void realmSet$image_id(String value) {
        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            throw new RealmException("Primary key field 'image_id' cannot be changed after object was created.");
        }
    }

    @SuppressWarnings("cast")
    public String realmGet$title() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.titleColKey);
    }

    /**
     * Three outcomes: during construction with defaults not accepted the call is ignored; after
     * construction it writes the value, or null, to the row directly; during construction with
     * defaults accepted it writes through the table, and the trailing true marks the write as a
     * default value.
     */
    public void realmSet$title(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.titleColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.titleColKey, value);
            return;
        }


        // Reached only while under construction with defaults accepted; the table-level setters
        // address the row by its object key, which is why the key is fetched from the row.
        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.titleColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setString(columnInfo.titleColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    @SuppressWarnings("cast")
    public String realmGet$image_text() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.image_textColKey);
    }

    /**
     * Follows the same three-way rule as realmSet$title, applied to the nullable image_text
     * column.
     */
    public void realmSet$image_text(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.image_textColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.image_textColKey, value);
            return;
        }


        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.image_textColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setString(columnInfo.image_textColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    /**
     * The is_icon column is required in the schema, so unlike the String getters there is no null
     * case to handle.
     */
    @SuppressWarnings("cast")
    public boolean realmGet$is_icon() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.is_iconColKey);
    }

    /**
     * A primitive boolean cannot be null, so the write paths differ only by construction state and
     * by the default marker on the table-level write.
     */
    public void realmSet$is_icon(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.is_iconColKey, value);
            return;
        }


        proxyState.getRow$realm().getTable().setBoolean(columnInfo.is_iconColKey, proxyState.getRow$realm().getObjectKey(), value, true);

    }

    @SuppressWarnings("cast")
    public String realmGet$mini_data() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.mini_dataColKey);
    }

    /**
     * Same three-way rule as the other nullable String setters, applied to the mini_data column.
     */
    public void realmSet$mini_data(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.mini_dataColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.mini_dataColKey, value);
            return;
        }


        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.mini_dataColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setString(columnInfo.mini_dataColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    /**
     * Date columns are nullable, so the null check comes first and returns null instead of asking
     * the row for a date value.
     */
    @SuppressWarnings("cast")
    public java.util.Date realmGet$created() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.createdColKey)) {
            return null;
        }
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.createdColKey);
    }

    /**
     * Same construction and null rules as the String setters; a non-null Date is handed to the row
     * or table setter unchanged.
     */
    public void realmSet$created(java.util.Date value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.createdColKey);
                return;
            }
            proxyState.getRow$realm().setDate(columnInfo.createdColKey, (java.util.Date) value);
            return;
        }


        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.createdColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setDate(columnInfo.createdColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    /**
     * ratio is a required double column, so the value is returned without any null check.
     */
    @SuppressWarnings("cast")
    public double realmGet$ratio() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.ratioColKey);
    }

    public void realmSet$ratio(double value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setDouble(columnInfo.ratioColKey, value);
            return;
        }


        proxyState.getRow$realm().getTable().setDouble(columnInfo.ratioColKey, proxyState.getRow$realm().getObjectKey(), value, true);

    }

    /**
     * Returns null for an empty link; otherwise asks the Realm for an animation object bound to
     * the linked row's key, with no excluded fields and the default-value flag off.
     */
    @SuppressWarnings("cast")
    public com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData realmGet$animation() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.animationColKey)) {
            return null;
        }
        return (com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData) proxyState.getRealm$realm().get(com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData.class, proxyState.getRow$realm().getLink(columnInfo.animationColKey), false, Collections.<String>emptyList());
    }

    /**
     * During construction this honours the default-value flag and excludeFields, copies an
     * unmanaged value into the Realm first, then links it by object key with the default marker.
     * After construction no copy is made: the value goes to checkValidObject and is linked by its
     * row key, and null clears the link.
     */
    public void realmSet$animation(com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData value) {
        // The Realm subtype is needed because copyToRealm is called on it in the construction
        // branch below.
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }

            // createOrUpdateUsingJsonObject lists animation here when its JSON has that key, so no
            // default link is built during construction only to be replaced by the JSON value
            // right afterwards.
            if (proxyState.getExcludeFields$realm().contains("animation")) {
                return;
            }

            // An unmanaged object has no row key to link to, so it is first copied into the Realm
            // and replaced by the managed copy.
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();

            if (value == null) {
                row.nullifyLink(columnInfo.animationColKey);
                return;
            }
            proxyState.checkValidObject(value);
            // Links by object key read from the value's proxy state; the cast requires value to be
            // a managed proxy at this point.
            row.getTable().setLink(columnInfo.animationColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            return;
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().nullifyLink(columnInfo.animationColKey);
                return;
            }
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.animationColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
            return;
        }

    }

    /**
     * The column stores a long; the cast to int keeps the low 32 bits, which loses nothing for
     * values written through realmSet$listID since it only accepts an int.
     */
    @SuppressWarnings("cast")
    public int realmGet$listID() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.listIDColKey);
    }

    /**
     * Primitive int setter: no null path, and the int is widened to long for the row write.
     */
    public void realmSet$listID(int value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.listIDColKey, (long) value);
            return;
        }


        proxyState.getRow$realm().getTable().setLong(columnInfo.listIDColKey, proxyState.getRow$realm().getObjectKey(), value, true);

    }

    /**
     * Nullable String column read after the usual validity check.
     */
    @SuppressWarnings("cast")
    public String realmGet$listSet() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.listSetColKey);
    }

    /**
     * Same three-way rule as the other nullable String setters, applied to the listSet column.
     */
    public void realmSet$listSet(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.listSetColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.listSetColKey, value);
            return;
        }


        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.listSetColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setString(columnInfo.listSetColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    /**
     * Nullable Date column, so null is returned before any date read, as in realmGet$created.
     */
    @SuppressWarnings("cast")
    public java.util.Date realmGet$internalUpdateTime() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.internalUpdateTimeColKey)) {
            return null;
        }
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.internalUpdateTimeColKey);
    }

    /**
     * Same construction and null rules as realmSet$created, applied to internalUpdateTime.
     */
    public void realmSet$internalUpdateTime(java.util.Date value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        }

        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.internalUpdateTimeColKey);
                return;
            }
            proxyState.getRow$realm().setDate(columnInfo.internalUpdateTimeColKey, (java.util.Date) value);
            return;
        }


        if (value == null) {
            proxyState.getRow$realm().getTable().setNull(columnInfo.internalUpdateTimeColKey, proxyState.getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRow$realm().getTable().setDate(columnInfo.internalUpdateTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
        }

    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // 11 persisted properties and 0 computed ones. This count must match super(11) in
        // BelsatroImageDataColumnInfo and the properties added below whenever a field is added or
        // removed.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "BelsatroImageData", false, 11, 0);
        // The three booleans after the type mark primary key, indexed and required; image_id is
        // the primary key but not required, which is why every lookup below also searches for a
        // null key.
        builder.addPersistedProperty(NO_ALIAS, "image_id", io.realm.RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty(NO_ALIAS, "title", io.realm.RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "image_text", io.realm.RealmFieldType.STRING, false, false, false);
        // Required is true only for the primitive fields is_icon, ratio and listID, and the JSON
        // readers reject null for exactly these three fields.
        builder.addPersistedProperty(NO_ALIAS, "is_icon", io.realm.RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "mini_data", io.realm.RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "created", io.realm.RealmFieldType.DATE, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "ratio", io.realm.RealmFieldType.DOUBLE, false, false, true);
        // A link names its target by table name, which has to match the name the animation class
        // is registered under.
        builder.addPersistedLinkProperty(NO_ALIAS, "animation", io.realm.RealmFieldType.OBJECT, "BelsatroAnimationData");
        builder.addPersistedProperty(NO_ALIAS, "listID", io.realm.RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "listSet", io.realm.RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "internalUpdateTime", io.realm.RealmFieldType.DATE, false, false, false);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves this model's column keys against the given schema; see the nested column-info
     * constructor for how names become keys.
     */
    public static BelsatroImageDataColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new BelsatroImageDataColumnInfo(schemaInfo);
    }

    /**
     * Table name of this model; it must stay equal to the name used in the schema builder and in
     * getObjectSchemaInfo.
     */
    public static String getSimpleClassName() {
        return "BelsatroImageData";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "BelsatroImageData";
    }

    /**
     * Finds or creates a row from a JSONObject, then sets only the fields present, so absent keys
     * keep the stored value on update or the defaults on a new row. org.json's isNull also returns
     * true for a missing key, so with update true a JSON without image_id updates the row whose
     * key is null, if any, and otherwise reaches the missing-key exception.
     */
    @SuppressWarnings("cast")
    public static BelsatroImageData createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
                                                                  boolean update)
            throws JSONException {
        // Names the fields the link setter checks during construction (see realmSet$animation), so
        // no default link is built for a field the JSON is about to set.
        final List<String> excludeFields = new ArrayList<String>(1);
        if (json.has("animation")) {
            excludeFields.add("animation");
        }
        BelsatroImageData obj = null;
        if (update) {
            final Table table = realm.getTable(BelsatroImageData.class);
            final BelsatroImageDataColumnInfo columnInfo = (BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
            long pkColumnKey = columnInfo.image_idColKey;
            long rowIndex;
            if (json.isNull("image_id")) {
                // A null key is a valid single value for this nullable primary key, so it is
                // searched like any other key.
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("image_id"));
            }
            // -1 means no row has this key; obj then stays null and the creation branch below
            // runs.
            if (rowIndex != -1L) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The default-value flag is false because the found row already holds data
                    // that defaults must not overwrite; the finally block clears the context even
                    // if construction throws.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(BelsatroImageData.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            if (json.has("image_id")) {
                if (json.isNull("image_id")) {
                    // createObjectInternal creates the row with the given key, accepting defaults
                    // for every field except those in excludeFields.
                    obj = (io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy) realm.createObjectInternal(BelsatroImageData.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy) realm.createObjectInternal(BelsatroImageData.class, json.getString("image_id"), true, excludeFields);
                }
            } else {
                // Reached when no existing row was reused and the key is absent; for example
                // {"title":"x"} with update false throws here before any row is made.
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'image_id'.");
            }
        }

        if (json.has("title")) {
            if (json.isNull("title")) {
                obj.realmSet$title(null);
            } else {
                obj.realmSet$title((String) json.getString("title"));
            }
        }
        if (json.has("image_text")) {
            if (json.isNull("image_text")) {
                obj.realmSet$image_text(null);
            } else {
                obj.realmSet$image_text((String) json.getString("image_text"));
            }
        }
        if (json.has("is_icon")) {
            if (json.isNull("is_icon")) {
                // Null for any of the three required fields throws, possibly after the row was
                // created or earlier fields were already written.
                throw new IllegalArgumentException("Trying to set non-nullable field 'is_icon' to null.");
            } else {
                obj.realmSet$is_icon((boolean) json.getBoolean("is_icon"));
            }
        }
        if (json.has("mini_data")) {
            if (json.isNull("mini_data")) {
                obj.realmSet$mini_data(null);
            } else {
                obj.realmSet$mini_data((String) json.getString("mini_data"));
            }
        }
        if (json.has("created")) {
            if (json.isNull("created")) {
                obj.realmSet$created(null);
            } else {
                // A string is parsed by JsonUtils.stringToDate; any other value is read as epoch
                // milliseconds, so 1500 becomes one and a half seconds after the Unix epoch.
                Object timestamp = json.get("created");
                if (timestamp instanceof String) {
                    obj.realmSet$created(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.realmSet$created(new Date(json.getLong("created")));
                }
            }
        }
        if (json.has("ratio")) {
            if (json.isNull("ratio")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'ratio' to null.");
            } else {
                obj.realmSet$ratio((double) json.getDouble("ratio"));
            }
        }
        if (json.has("animation")) {
            if (json.isNull("animation")) {
                obj.realmSet$animation(null);
            } else {
                // The nested object goes through the animation proxy's own JSON method with the
                // same update flag, and the managed object it returns is linked.
                com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData animationObj = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("animation"), update);
                obj.realmSet$animation(animationObj);
            }
        }
        if (json.has("listID")) {
            if (json.isNull("listID")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'listID' to null.");
            } else {
                obj.realmSet$listID((int) json.getInt("listID"));
            }
        }
        if (json.has("listSet")) {
            if (json.isNull("listSet")) {
                obj.realmSet$listSet(null);
            } else {
                obj.realmSet$listSet((String) json.getString("listSet"));
            }
        }
        // Same string-or-number rule as created: strings are parsed, numbers are taken as epoch
        // milliseconds.
        if (json.has("internalUpdateTime")) {
            if (json.isNull("internalUpdateTime")) {
                obj.realmSet$internalUpdateTime(null);
            } else {
                Object timestamp = json.get("internalUpdateTime");
                if (timestamp instanceof String) {
                    obj.realmSet$internalUpdateTime(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.realmSet$internalUpdateTime(new Date(json.getLong("internalUpdateTime")));
                }
            }
        }
        return obj;
    }

    /**
     * Streams one JSON object into an unmanaged model instance, then stores it with
     * copyToRealmOrUpdate, so the result upserts by image_id. Unknown names are skipped, the
     * primary key must be present but may be null, and null for a required field throws.
     */
    @SuppressWarnings("cast")
    @TargetApi(11)
    public static BelsatroImageData createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        boolean jsonHasPrimaryKey = false;
        // obj is a plain model instance, not a proxy, so its setters do not touch any row; this
        // object is written only by the copyToRealmOrUpdate call at the end.
        final BelsatroImageData obj = new BelsatroImageData();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("image_id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$image_id(null);
                } else {
                    obj.realmSet$image_id((String) reader.nextString());
                }
                // Set for a null key as well, so {"image_id":null} passes the presence check after
                // the loop.
                jsonHasPrimaryKey = true;
            } else if (name.equals("title")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$title(null);
                } else {
                    obj.realmSet$title((String) reader.nextString());
                }
            } else if (name.equals("image_text")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$image_text(null);
                } else {
                    obj.realmSet$image_text((String) reader.nextString());
                }
            } else if (name.equals("is_icon")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'is_icon' to null.");
                } else {
                    obj.realmSet$is_icon((boolean) reader.nextBoolean());
                }
            } else if (name.equals("mini_data")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$mini_data(null);
                } else {
                    obj.realmSet$mini_data((String) reader.nextString());
                }
            } else if (name.equals("created")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$created(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    // Numeric timestamps below 0 are dropped, leaving the field as the plain
                    // object had it: -5 is ignored while 0 is stored as the epoch.
                    if (timestamp > -1) {
                        obj.realmSet$created(new Date(timestamp));
                    }
                } else {
                    obj.realmSet$created(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("ratio")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'ratio' to null.");
                } else {
                    obj.realmSet$ratio((double) reader.nextDouble());
                }
            } else if (name.equals("animation")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$animation(null);
                } else {
                    // The nested object is read from the same reader, which leaves the stream
                    // positioned at the next name of this object.
                    com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData animationObj = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.createUsingJsonStream(realm, reader);
                    obj.realmSet$animation(animationObj);
                }
            } else if (name.equals("listID")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'listID' to null.");
                } else {
                    obj.realmSet$listID((int) reader.nextInt());
                }
            } else if (name.equals("listSet")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$listSet(null);
                } else {
                    obj.realmSet$listSet((String) reader.nextString());
                }
            } else if (name.equals("internalUpdateTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$internalUpdateTime(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.realmSet$internalUpdateTime(new Date(timestamp));
                    }
                } else {
                    obj.realmSet$internalUpdateTime(JsonUtils.stringToDate(reader.nextString()));
                }
            } else {
                // skipValue discards the whole value of an unknown name, including any nested
                // object or array.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked after the whole object is consumed, so the key may appear anywhere among the
        // names.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'image_id'.");
        }
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Copies one object into this Realm. A live proxy from another thread throws, and one from the
     * same file is returned unchanged; frozen proxies skip this and are copied by value. With
     * update true the image_id lookup decides: a found row goes to update, none to copy. Example:
     * update true and key "a" absent set canUpdate false, so copy creates the row.
     */
    public static BelsatroImageData copyOrUpdate(Realm realm, BelsatroImageDataColumnInfo columnInfo, BelsatroImageData object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = cachedRealmObject.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same path means the same file, so nothing needs copying even when realm is a
                // different instance.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to proxies already produced in this operation, so an
        // object reached twice through links yields one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (BelsatroImageData) cachedRealmObject;
        }

        BelsatroImageData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(BelsatroImageData.class);
            long pkColumnKey = columnInfo.image_idColKey;
            String value = object.realmGet$image_id();
            long rowIndex;
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                try {
                    // The proxy for the found row is cached before update runs, so a link cycle
                    // leading back to this object reuses it instead of recursing again.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row for the object: scalar columns are written in one builder pass, then the
     * animation link is resolved and set on the new proxy.
     */
    public static BelsatroImageData copy(Realm realm, BelsatroImageDataColumnInfo columnInfo, BelsatroImageData newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (BelsatroImageData) cachedRealmObject;
        }

        Table table = realm.getTable(BelsatroImageData.class);
        // The import flags are handed to the builder, which applies them when it writes the row.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // Add all non-"object reference" fields
        builder.addString(columnInfo.image_idColKey, newObject.realmGet$image_id());
        builder.addString(columnInfo.titleColKey, newObject.realmGet$title());
        builder.addString(columnInfo.image_textColKey, newObject.realmGet$image_text());
        builder.addBoolean(columnInfo.is_iconColKey, newObject.realmGet$is_icon());
        builder.addString(columnInfo.mini_dataColKey, newObject.realmGet$mini_data());
        builder.addDate(columnInfo.createdColKey, newObject.realmGet$created());
        builder.addDouble(columnInfo.ratioColKey, newObject.realmGet$ratio());
        builder.addInteger(columnInfo.listIDColKey, newObject.realmGet$listID());
        builder.addString(columnInfo.listSetColKey, newObject.realmGet$listSet());
        builder.addDate(columnInfo.internalUpdateTimeColKey, newObject.realmGet$internalUpdateTime());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // The proxy's construction finishes immediately, so the link setter called on it below
        // takes the managed path and writes to the row.
        io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        BelsatroAnimationData animationObj = newObject.realmGet$animation();
        // A null animation clears the link; one already produced in this operation is reused from
        // the cache; otherwise the animation proxy's copyOrUpdate, with the same update flag,
        // returns the managed object to link.
        if (animationObj == null) {
            realmObjectCopy.realmSet$animation(null);
        } else {
            BelsatroAnimationData cachedanimation = (BelsatroAnimationData) cache.get(animationObj);
            if (cachedanimation != null) {
                realmObjectCopy.realmSet$animation(cachedanimation);
            } else {
                realmObjectCopy.realmSet$animation(com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.BelsatroAnimationDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAnimationData.class), animationObj, update, cache, flags));
            }
        }

        return realmObjectCopy;
    }

    /**
     * Wraps a row that already exists; the context is cleared right after construction so a later
     * proxy built on this thread does not pick it up.
     */
    static com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(BelsatroImageData.class), false, Collections.<String>emptyList());
        io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy obj = new io.realm.com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Writes one object with native table calls and returns its row key. A live same-file proxy is
     * not written again; its key is returned. A new row is created for the key, and a key already
     * present throws. Null Strings and Dates are skipped, leaving the new row's initial value,
     * while primitive columns are written for every object.
     */
    public static long insert(Realm realm, BelsatroImageData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(BelsatroImageData.class);
        // The native setters below address the table by this pointer and the row by rowIndex.
        long tableNativePtr = table.getNativePtr();
        BelsatroImageDataColumnInfo columnInfo = (BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
        long pkColumnKey = columnInfo.image_idColKey;
        String primaryKeyValue = object.realmGet$image_id();
        long rowIndex;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // insert never overwrites: finding the key, including a null key, raises a
            // duplicate-primary-key exception.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the link is handled, so a cycle through animation back to this object
        // finds its row key in the cache.
        cache.put(object, rowIndex);
        String realmGet$title = object.realmGet$title();
        if (realmGet$title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
        }
        String realmGet$image_text = object.realmGet$image_text();
        if (realmGet$image_text != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.image_textColKey, rowIndex, realmGet$image_text, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_iconColKey, rowIndex, object.realmGet$is_icon(), false);
        String realmGet$mini_data = object.realmGet$mini_data();
        if (realmGet$mini_data != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, realmGet$mini_data, false);
        }
        java.util.Date realmGet$created = object.realmGet$created();
        if (realmGet$created != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.createdColKey, rowIndex, realmGet$created.getTime(), false);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.ratioColKey, rowIndex, object.realmGet$ratio(), false);

        BelsatroAnimationData animationObj = object.realmGet$animation();
        if (animationObj != null) {
            // A cached key means this animation was inserted earlier in the same operation;
            // otherwise the animation proxy's insert writes it and returns its key.
            Long cacheanimation = cache.get(animationObj);
            if (cacheanimation == null) {
                cacheanimation = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.insert(realm, animationObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.animationColKey, rowIndex, cacheanimation, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.listIDColKey, rowIndex, object.realmGet$listID(), false);
        String realmGet$listSet = object.realmGet$listSet();
        if (realmGet$listSet != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.listSetColKey, rowIndex, realmGet$listSet, false);
        }
        java.util.Date realmGet$internalUpdateTime = object.realmGet$internalUpdateTime();
        if (realmGet$internalUpdateTime != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insert sharing one table handle and column info. Objects already in the cache,
     * such as one appearing twice in the iterator, are skipped; a live same-file proxy only has
     * its key recorded. Each remaining object follows the same create-or-throw and write steps as
     * the single insert.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BelsatroImageData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroImageDataColumnInfo columnInfo = (BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
        long pkColumnKey = columnInfo.image_idColKey;
        BelsatroImageData object = null;
        while (objects.hasNext()) {
            object = (BelsatroImageData) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
                    if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey());
                        // continue moves on to the next object; no column of this one is written.
                        continue;
                    }
                }
                String primaryKeyValue = object.realmGet$image_id();
                long rowIndex;
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (rowIndex == -1L) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$title = object.realmGet$title();
                if (realmGet$title != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
                }
                String realmGet$image_text = object.realmGet$image_text();
                if (realmGet$image_text != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.image_textColKey, rowIndex, realmGet$image_text, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.is_iconColKey, rowIndex, object.realmGet$is_icon(), false);
                String realmGet$mini_data = object.realmGet$mini_data();
                if (realmGet$mini_data != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, realmGet$mini_data, false);
                }
                java.util.Date realmGet$created = object.realmGet$created();
                if (realmGet$created != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.createdColKey, rowIndex, realmGet$created.getTime(), false);
                }
                Table.nativeSetDouble(tableNativePtr, columnInfo.ratioColKey, rowIndex, object.realmGet$ratio(), false);

                BelsatroAnimationData animationObj = object.realmGet$animation();
                if (animationObj != null) {
                    Long cacheanimation = cache.get(animationObj);
                    if (cacheanimation == null) {
                        cacheanimation = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.insert(realm, animationObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.animationColKey, rowIndex, cacheanimation, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.listIDColKey, rowIndex, object.realmGet$listID(), false);
                String realmGet$listSet = object.realmGet$listSet();
                if (realmGet$listSet != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.listSetColKey, rowIndex, realmGet$listSet, false);
                }
                java.util.Date realmGet$internalUpdateTime = object.realmGet$internalUpdateTime();
                if (realmGet$internalUpdateTime != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
                }
            }
        }
    }

    /**
     * Like insert, except that a row with the same key is reused rather than raising, and every
     * column is written: nulls for null values and a cleared link for a null animation. Example: a
     * stored title "A" and an object whose title is null leave the row's title null afterwards.
     */
    public static long insertOrUpdate(Realm realm, BelsatroImageData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(BelsatroImageData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroImageDataColumnInfo columnInfo = (BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
        long pkColumnKey = columnInfo.image_idColKey;
        String primaryKeyValue = object.realmGet$image_id();
        long rowIndex;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // A found row is kept and overwritten column by column below.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        String realmGet$title = object.realmGet$title();
        if (realmGet$title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.titleColKey, rowIndex, false);
        }
        String realmGet$image_text = object.realmGet$image_text();
        if (realmGet$image_text != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.image_textColKey, rowIndex, realmGet$image_text, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.image_textColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_iconColKey, rowIndex, object.realmGet$is_icon(), false);
        String realmGet$mini_data = object.realmGet$mini_data();
        if (realmGet$mini_data != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, realmGet$mini_data, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, false);
        }
        java.util.Date realmGet$created = object.realmGet$created();
        if (realmGet$created != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.createdColKey, rowIndex, realmGet$created.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.createdColKey, rowIndex, false);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.ratioColKey, rowIndex, object.realmGet$ratio(), false);

        BelsatroAnimationData animationObj = object.realmGet$animation();
        if (animationObj != null) {
            Long cacheanimation = cache.get(animationObj);
            if (cacheanimation == null) {
                // The animation proxy's insertOrUpdate upserts the linked row as well, returning
                // its key.
                cacheanimation = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.insertOrUpdate(realm, animationObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.animationColKey, rowIndex, cacheanimation, false);
        } else {
            // Clears any previously stored link so the row matches the object's null animation.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.animationColKey, rowIndex);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.listIDColKey, rowIndex, object.realmGet$listID(), false);
        String realmGet$listSet = object.realmGet$listSet();
        if (realmGet$listSet != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.listSetColKey, rowIndex, realmGet$listSet, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.listSetColKey, rowIndex, false);
        }
        java.util.Date realmGet$internalUpdateTime = object.realmGet$internalUpdateTime();
        if (realmGet$internalUpdateTime != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate: cached objects are skipped, live same-file proxies only have
     * their key recorded, and every other object is upserted with all columns written as in the
     * single-object form.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BelsatroImageData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroImageDataColumnInfo columnInfo = (BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
        long pkColumnKey = columnInfo.image_idColKey;
        while (objects.hasNext()) {
            BelsatroImageData object = (BelsatroImageData) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
                    if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                String primaryKeyValue = object.realmGet$image_id();
                long rowIndex;
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (rowIndex == -1L) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$title = object.realmGet$title();
                if (realmGet$title != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.titleColKey, rowIndex, false);
                }
                String realmGet$image_text = object.realmGet$image_text();
                if (realmGet$image_text != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.image_textColKey, rowIndex, realmGet$image_text, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.image_textColKey, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.is_iconColKey, rowIndex, object.realmGet$is_icon(), false);
                String realmGet$mini_data = object.realmGet$mini_data();
                if (realmGet$mini_data != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, realmGet$mini_data, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.mini_dataColKey, rowIndex, false);
                }
                java.util.Date realmGet$created = object.realmGet$created();
                if (realmGet$created != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.createdColKey, rowIndex, realmGet$created.getTime(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.createdColKey, rowIndex, false);
                }
                Table.nativeSetDouble(tableNativePtr, columnInfo.ratioColKey, rowIndex, object.realmGet$ratio(), false);

                BelsatroAnimationData animationObj = object.realmGet$animation();
                if (animationObj != null) {
                    Long cacheanimation = cache.get(animationObj);
                    if (cacheanimation == null) {
                        cacheanimation = com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.insertOrUpdate(realm, animationObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.animationColKey, rowIndex, cacheanimation, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.animationColKey, rowIndex);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.listIDColKey, rowIndex, object.realmGet$listID(), false);
                String realmGet$listSet = object.realmGet$listSet();
                if (realmGet$listSet != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.listSetColKey, rowIndex, realmGet$listSet, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.listSetColKey, rowIndex, false);
                }
                java.util.Date realmGet$internalUpdateTime = object.realmGet$internalUpdateTime();
                if (realmGet$internalUpdateTime != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy reaching maxDepth links deep, returning null past the limit or for
     * null input. The cache keeps, per managed object, its copy and the smallest depth it was
     * filled at. Example with maxDepth 1: this object at depth 0 is copied, its animation at depth
     * 1 is copied, and that animation's own links at depth 2 become null.
     */
    public static BelsatroImageData createDetachedCopy(BelsatroImageData realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        BelsatroImageData unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new BelsatroImageData();
            // Cached before any field is copied, so a cycle back to this object at a deeper level
            // returns this partly filled instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Met again at the same or a deeper level: the earlier copy already reaches at
                // least as far.
                return (BelsatroImageData) cachedObject.object;
            }
            // Met at a shallower level: the same instance is refilled so its links reach further;
            // e.g. first seen at depth 2 with maxDepth 2 its links were cut off, and a later visit
            // at depth 1 copies them at depth 2.
            unmanagedObject = (BelsatroImageData) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        Realm realm = (Realm)((RealmObjectProxy)realmObject).realmGet$proxyState().getRealm$realm();
        // The copy is a plain model instance, not a proxy, so these setters do not touch any row.
        unmanagedObject.realmSet$image_id(realmObject.realmGet$image_id());
        unmanagedObject.realmSet$title(realmObject.realmGet$title());
        unmanagedObject.realmSet$image_text(realmObject.realmGet$image_text());
        unmanagedObject.realmSet$is_icon(realmObject.realmGet$is_icon());
        unmanagedObject.realmSet$mini_data(realmObject.realmGet$mini_data());
        unmanagedObject.realmSet$created(realmObject.realmGet$created());
        unmanagedObject.realmSet$ratio(realmObject.realmGet$ratio());

        // Deep copy of animation
        unmanagedObject.realmSet$animation(com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.createDetachedCopy(realmObject.realmGet$animation(), currentDepth + 1, maxDepth, cache));
        unmanagedObject.realmSet$listID(realmObject.realmGet$listID());
        unmanagedObject.realmSet$listSet(realmObject.realmGet$listSet());
        unmanagedObject.realmSet$internalUpdateTime(realmObject.realmGet$internalUpdateTime());

        return unmanagedObject;
    }

    /**
     * Overwrites an existing object's columns in one builder pass, including image_id with the
     * same value it was found by, then returns the proxy copyOrUpdate cached. A non-null animation
     * is first turned into a managed object: reused from the cache or passed to the animation
     * proxy's copyOrUpdate with update true, so the linked object is upserted too.
     */
    static BelsatroImageData update(Realm realm, BelsatroImageDataColumnInfo columnInfo, BelsatroImageData realmObject, BelsatroImageData newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        Table table = realm.getTable(BelsatroImageData.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // Add all non-"object reference" fields
        builder.addString(columnInfo.image_idColKey, newObject.realmGet$image_id());
        builder.addString(columnInfo.titleColKey, newObject.realmGet$title());
        builder.addString(columnInfo.image_textColKey, newObject.realmGet$image_text());
        builder.addBoolean(columnInfo.is_iconColKey, newObject.realmGet$is_icon());
        builder.addString(columnInfo.mini_dataColKey, newObject.realmGet$mini_data());
        builder.addDate(columnInfo.createdColKey, newObject.realmGet$created());
        builder.addDouble(columnInfo.ratioColKey, newObject.realmGet$ratio());

        BelsatroAnimationData animationObj = newObject.realmGet$animation();
        if (animationObj == null) {
            // addNull on the link column clears any link stored earlier.
            builder.addNull(columnInfo.animationColKey);
        } else {
            BelsatroAnimationData cacheanimation = (BelsatroAnimationData) cache.get(animationObj);
            if (cacheanimation != null) {
                builder.addObject(columnInfo.animationColKey, cacheanimation);
            } else {
                builder.addObject(columnInfo.animationColKey, com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxy.BelsatroAnimationDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAnimationData.class), animationObj, true, cache, flags));
            }
        }
        builder.addInteger(columnInfo.listIDColKey, newObject.realmGet$listID());
        builder.addString(columnInfo.listSetColKey, newObject.realmGet$listSet());
        builder.addDate(columnInfo.internalUpdateTimeColKey, newObject.realmGet$internalUpdateTime());

        // The collected values are applied as an update of an existing top-level object rather
        // than creating a new row.
        builder.updateExistingTopLevelObject();
        return realmObject;
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Combines file path, table name and object key, which equals also compares, so equal proxies
     * share a hash. The Realm version is left out, so proxies of one row at different versions can
     * hash alike while comparing unequal.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int: key 4294967298 (2^32 + 2) shifted gives 1, XOR gives
        // 4294967299, and the int cast keeps the low 32 bits, 3.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Equal only when both proxies view the same row of the same file in the same Realm state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Same class only, so a plain BelsatroImageData never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy aBelsatroImageData = (com_belsatro_sdk_db_realm_model_BelsatroImageDataRealmProxy)o;

        final BaseRealm otherRealm = aBelsatroImageData.proxyState.getRealm$realm();
        final BaseRealm realm = proxyState.getRealm$realm();
        String path = realm.getPath();
        String otherPath = otherRealm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // A frozen and a live proxy of the same row are never equal.
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Both Realms must also be at the same version, so two frozen snapshots of one row taken
        // at different versions compare unequal.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aBelsatroImageData.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The object key identifies the row within the table named above.
        if (proxyState.getRow$realm().getObjectKey() != aBelsatroImageData.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
