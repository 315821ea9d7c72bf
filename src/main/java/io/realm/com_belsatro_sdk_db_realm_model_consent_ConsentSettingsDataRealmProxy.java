/*
 * Backs the ConsentSettingsData model with a Realm table whose string primary key "key" identifies
 * a row that holds four nullable links to consent rows. A proxy instance is bound to one row
 * through the thread-local object context, which realm$injectObjectContext copies into proxyState
 * and columnInfo. The overridden accessors then read and write that row through the column keys in
 * ConsentSettingsDataColumnInfo. Static helpers move data in (copyOrUpdate, copy, update, insert,
 * insertOrUpdate and two JSON readers) and out (createDetachedCopy), passing each linked consent
 * object to the matching helper of the BelsatroConsentData proxy. The copy, insert and detach
 * helpers share an identity cache across those nested calls, so an object reached twice maps to
 * one row or one copy, and a cycle stops instead of recursing.
 */
package io.realm;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the model whose overridden realmGet$ and realmSet$ methods send every field access
 * to the bound database row rather than to any state of the base object.
 */
@SuppressWarnings("all")
public class com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy extends ConsentSettingsData
    implements RealmObjectProxy {

    /**
     * Holds the row, the owning realm and the construction flags for this instance. It is null
     * until realm$injectObjectContext runs, and that method is the only place it is assigned, so
     * the constructor and every accessor depend on that call having happened first.
     */
    private ProxyState<ConsentSettingsData> proxyState;
    /**
     * Column keys for this table, taken from the object context at the same moment as proxyState;
     * every accessor indexes the row with these keys.
     */
    private ConsentSettingsDataColumnInfo columnInfo;

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class initialises and handed out unchanged by
     * getExpectedObjectSchemaInfo. It describes the table layout that the name lookups in
     * ConsentSettingsDataColumnInfo expect to find.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 5 is the capacity for persisted properties and matches the five add calls below: the
        // key plus four links. The trailing 0 reserves no computed properties, and false marks the
        // class as not embedded. Adding a field means raising this count and the super(5) in the
        // column info.
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "ConsentSettingsData", false, 5, 0);
        // The flags after the type mean primary key yes, indexed no, required no, so the key may
        // be stored as null. That is why every key lookup in this class branches to findFirstNull
        // when the key is null.
        builder.addPersistedProperty(NO_ALIAS, "key", RealmFieldType.STRING, true, false, false);
        // Each consent field is a single nullable link to a BelsatroConsentData row.
        builder.addPersistedLinkProperty(NO_ALIAS, "startConsent", RealmFieldType.OBJECT, "BelsatroConsentData");
        builder.addPersistedLinkProperty(NO_ALIAS, "registerConsent", RealmFieldType.OBJECT, "BelsatroConsentData");
        builder.addPersistedLinkProperty(NO_ALIAS, "surveyConsent", RealmFieldType.OBJECT, "BelsatroConsentData");
        builder.addPersistedLinkProperty(NO_ALIAS, "contestConsent", RealmFieldType.OBJECT, "BelsatroConsentData");
        return builder.build();
    }

    /**
     * Caches the native column key of each property so the accessors can avoid looking columns up
     * by name; proxies receive it through the object context.
     */
    static final class ConsentSettingsDataColumnInfo extends ColumnInfo {

        /**
         * Each ColKey field holds the key resolved for the property with the same name. Both
         * constructors fill all five together, and they must stay in step with the schema built
         * above.
         */
        long keyColKey;
        long startConsentColKey;
        long registerConsentColKey;
        long surveyConsentColKey;
        long contestConsentColKey;

        ConsentSettingsDataColumnInfo(OsSchemaInfo schemaInfo) {
            // Makes room for five column entries, one per persisted property.
            super(5);
            // Keys are resolved by property name in the live schema. A renamed property therefore
            // needs the same new name here and in createExpectedObjectSchemaInfo.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ConsentSettingsData");
            this.keyColKey = addColumnDetails("key", "key", objectSchemaInfo);
            this.startConsentColKey = addColumnDetails("startConsent", "startConsent", objectSchemaInfo);
            this.registerConsentColKey = addColumnDetails("registerConsent", "registerConsent", objectSchemaInfo);
            this.surveyConsentColKey = addColumnDetails("surveyConsent", "surveyConsent", objectSchemaInfo);
            this.contestConsentColKey = addColumnDetails("contestConsent", "contestConsent", objectSchemaInfo);
        }

        ConsentSettingsDataColumnInfo(ColumnInfo src, boolean mutable) {
            // The superclass copies the shared details, then copy(src, this) fills in the five
            // keys that only this subclass knows about.
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ConsentSettingsDataColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ConsentSettingsDataColumnInfo src = (ConsentSettingsDataColumnInfo) rawSrc;
            final ConsentSettingsDataColumnInfo dst = (ConsentSettingsDataColumnInfo) rawDst;
            dst.keyColKey = src.keyColKey;
            dst.startConsentColKey = src.startConsentColKey;
            dst.registerConsentColKey = src.registerConsentColKey;
            dst.surveyConsentColKey = src.surveyConsentColKey;
            dst.contestConsentColKey = src.contestConsentColKey;
        }
    }

    com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy() {
        // proxyState must already be set here, and only realm$injectObjectContext sets it. Marking
        // construction as finished moves every setter off the default-value path and onto the
        // normal path, which checks the realm and writes straight to the row.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ConsentSettingsDataColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ConsentSettingsData>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    public String realmGet$key() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.keyColKey);
    }

    @Override
    public void realmSet$key(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Primary Key
        throw new RealmException("Primary key field 'key' cannot be changed after object was created.");
    }

    @Override
    public BelsatroConsentData realmGet$startConsent() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.startConsentColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(BelsatroConsentData.class, proxyState.getRow$realm().getLink(columnInfo.startConsentColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$startConsent(BelsatroConsentData value) {
        // The cast assumes the owning realm is a Realm; it is used only for copyToRealmOrUpdate on
        // the construction path.
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            // Default values are off for every proxy this class constructs directly. Only
            // createObjectInternal, as called from createOrUpdateUsingJsonObject, asks for them.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The JSON import lists every link it will set itself, so the initial value does not
            // create a linked row that the JSON then replaces straight away.
            if (proxyState.getExcludeFields$realm().contains("startConsent")) {
                return;
            }
            // An initial value is a plain object, so it is first copied into the realm, or merged
            // with an existing row by primary key, because a link can only point at a managed row.
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.startConsentColKey);
            } else {
                proxyState.checkValidObject(value);
                // The final true marks this write as a default value rather than an ordinary one.
                row.getTable().setLink(columnInfo.startConsentColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        // On this path an unmanaged value is not copied in. checkValidObject must accept it as
        // belonging to this realm before its object key is read and stored; null simply clears the
        // link.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.startConsentColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.startConsentColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    public BelsatroConsentData realmGet$registerConsent() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.registerConsentColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(BelsatroConsentData.class, proxyState.getRow$realm().getLink(columnInfo.registerConsentColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$registerConsent(BelsatroConsentData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("registerConsent")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.registerConsentColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.registerConsentColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.registerConsentColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.registerConsentColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    public BelsatroConsentData realmGet$surveyConsent() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.surveyConsentColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(BelsatroConsentData.class, proxyState.getRow$realm().getLink(columnInfo.surveyConsentColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$surveyConsent(BelsatroConsentData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("surveyConsent")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.surveyConsentColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.surveyConsentColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.surveyConsentColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.surveyConsentColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    public BelsatroConsentData realmGet$contestConsent() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.contestConsentColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(BelsatroConsentData.class, proxyState.getRow$realm().getLink(columnInfo.contestConsentColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$contestConsent(BelsatroConsentData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("contestConsent")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.contestConsentColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.contestConsentColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.contestConsentColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.contestConsentColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Returns the single instance built at class load; it is never rebuilt.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves each property name in the given schema into the column keys the accessors use.
     */
    public static ConsentSettingsDataColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ConsentSettingsDataColumnInfo(schemaInfo);
    }

    /**
     * The table's name for this model. It matches the name given to the schema builder and the
     * constant in ClassNameHelper.
     */
    public static String getSimpleClassName() {
        return "ConsentSettingsData";
    }

    /**
     * Holds the same table name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "ConsentSettingsData";
    }

    /**
     * Imports one JSON object. With update true, the row is looked up by "key" and, if found,
     * wrapped without default values. Otherwise a new row is created with that key and with
     * defaults on, except for the links the JSON supplies. For example, with update true, the
     * input {"key":"a","startConsent":null} and an existing row "a", that row's startConsent link
     * is cleared and its other three links stay as they were.
     */
    public static ConsentSettingsData createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The capacity of 4 matches the four link fields that can be excluded; the key is never
        // added to this list.
        final List<String> excludeFields = new ArrayList<String>(4);
        ConsentSettingsData obj = null;
        if (update) {
            Table table = realm.getTable(ConsentSettingsData.class);
            ConsentSettingsDataColumnInfo columnInfo = (ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
            long pkColumnKey = columnInfo.keyColKey;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull is also true when the name is missing, so an object without "key"
            // looks up the row whose key is null.
            if (json.isNull("key")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("key"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                // The context is cleared in finally, so a failure during construction does not
                // leave this row bound for the next proxy created on this thread.
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(ConsentSettingsData.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched. Each link present in the JSON, even as
        // an explicit null, is excluded from the default values, because the code below sets it.
        if (obj == null) {
            if (json.has("startConsent")) {
                excludeFields.add("startConsent");
            }
            if (json.has("registerConsent")) {
                excludeFields.add("registerConsent");
            }
            if (json.has("surveyConsent")) {
                excludeFields.add("surveyConsent");
            }
            if (json.has("contestConsent")) {
                excludeFields.add("contestConsent");
            }
            // A missing "key" throws IllegalArgumentException, while a key that is present but
            // null creates the row whose key is null.
            if (json.has("key")) {
                if (json.isNull("key")) {
                    obj = (io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy) realm.createObjectInternal(ConsentSettingsData.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy) realm.createObjectInternal(ConsentSettingsData.class, json.getString("key"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
            }
        }
        // An absent field leaves the link untouched and an explicit null clears it. A nested
        // object is imported by the consent proxy with the same update flag, and the managed
        // result is then linked.
        if (json.has("startConsent")) {
            if (json.isNull("startConsent")) {
                obj.realmSet$startConsent(null);
            } else {
                BelsatroConsentData startConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("startConsent"), update);
                obj.realmSet$startConsent(startConsentObj);
            }
        }
        if (json.has("registerConsent")) {
            if (json.isNull("registerConsent")) {
                obj.realmSet$registerConsent(null);
            } else {
                BelsatroConsentData registerConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("registerConsent"), update);
                obj.realmSet$registerConsent(registerConsentObj);
            }
        }
        if (json.has("surveyConsent")) {
            if (json.isNull("surveyConsent")) {
                obj.realmSet$surveyConsent(null);
            } else {
                BelsatroConsentData surveyConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("surveyConsent"), update);
                obj.realmSet$surveyConsent(surveyConsentObj);
            }
        }
        if (json.has("contestConsent")) {
            if (json.isNull("contestConsent")) {
                obj.realmSet$contestConsent(null);
            } else {
                BelsatroConsentData contestConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("contestConsent"), update);
                obj.realmSet$contestConsent(contestConsentObj);
            }
        }
        return obj;
    }

    /**
     * Reads one object from a streaming reader into an unmanaged ConsentSettingsData, then stores
     * it with copyToRealmOrUpdate, so a row with the same key is updated rather than duplicated.
     * Nested link objects are read by the consent proxy's stream reader as they appear, and
     * unknown names are skipped whole. Example: {"extra":[1,2],"key":"x"} skips the array, sets
     * the key to "x", leaves the links as the new object had them, and stores row "x".
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("cast")
    public static ConsentSettingsData createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        ConsentSettingsData obj = new ConsentSettingsData();
        reader.beginObject();
        // Records whether "key" appeared at all; an explicit null counts as present and becomes
        // the null key.
        boolean jsonHasPrimaryKey = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("key")) {
                // A null token must be consumed with skipValue, or the next call to nextName would
                // hit the unread value.
                if (reader.peek() != JsonToken.NULL) {
                    obj.realmSet$key((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.realmSet$key(null);
                }
                jsonHasPrimaryKey = true;
            } else if (name.equals("startConsent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$startConsent(null);
                } else {
                    BelsatroConsentData startConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createUsingJsonStream(realm, reader);
                    obj.realmSet$startConsent(startConsentObj);
                }
            } else if (name.equals("registerConsent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$registerConsent(null);
                } else {
                    BelsatroConsentData registerConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createUsingJsonStream(realm, reader);
                    obj.realmSet$registerConsent(registerConsentObj);
                }
            } else if (name.equals("surveyConsent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$surveyConsent(null);
                } else {
                    BelsatroConsentData surveyConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createUsingJsonStream(realm, reader);
                    obj.realmSet$surveyConsent(surveyConsentObj);
                }
            } else if (name.equals("contestConsent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$contestConsent(null);
                } else {
                    BelsatroConsentData contestConsentObj = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createUsingJsonStream(realm, reader);
                    obj.realmSet$contestConsent(contestConsentObj);
                }
            } else {
                // skipValue consumes a whole nested array or object, so unknown fields of any
                // shape are passed over.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only once the whole object has been read, because the fields of a JSON object
        // can arrive in any order.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
        }
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Binds a new proxy to an existing row by setting the thread's object context, constructing
     * the proxy and clearing the context again.
     */
    static com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(ConsentSettingsData.class), false, Collections.<String>emptyList());
        io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy obj = new io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy();
        // Clearing straight after construction stops the next proxy built on this thread from
        // picking up this row.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed object for the given one. A live object already in this realm file comes
     * back unchanged, one owned by a realm on another thread is rejected, and frozen or unmanaged
     * objects are copied. After the cache check, update true looks for a row with the same key: if
     * one is found, it is wrapped, cached and overwritten by update. If none is found, or update
     * is false, copy creates a new row. Example: with update true, key "k" and no row "k",
     * canUpdate becomes false and the call ends in copy.
     */
    public static ConsentSettingsData copyOrUpdate(Realm realm, ConsentSettingsDataColumnInfo columnInfo, ConsentSettingsData object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // The thread check comes first, so an object from the same file but another thread
                // throws instead of being returned.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to its managed counterpart for the whole operation. A
        // hit means the object was already handled through another link.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ConsentSettingsData) cachedRealmObject;
        }

        ConsentSettingsData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(ConsentSettingsData.class);
            long pkColumnKey = columnInfo.keyColKey;
            String value = object.realmGet$key();
            long rowIndex = Table.NO_MATCH;
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy();
                    // Cached before update runs, so any nested link that leads back to this object
                    // resolves to this row.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }
        // update receives the wrapped existing row. copy receives the caller's update flag, so its
        // nested consent objects can still merge by key.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row for newObject and links its consent objects, unless the cache already
     * holds a result for it. Each link goes through the proxy setter: null clears it, a consent
     * object that was already handled is reused, and any other goes through the consent proxy's
     * copyOrUpdate with the caller's update flag. That call returns a managed object, which is
     * what the post-construction setter path accepts.
     */
    public static ConsentSettingsData copy(Realm realm, ConsentSettingsDataColumnInfo columnInfo, ConsentSettingsData newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ConsentSettingsData) cachedRealmObject;
        }

        Table table = realm.getTable(ConsentSettingsData.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // Only the key is written when the row is created; the links are set afterwards because
        // their targets may have to be created first.
        builder.addString(columnInfo.keyColKey, newObject.realmGet$key());

        // Create the underlying object and cache it before setting any object/objectlist references
        com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy realmObject = newProxyInstance(realm, builder.createNewObject());
        cache.put(newObject, realmObject);

        BelsatroConsentData startConsentObj = newObject.realmGet$startConsent();
        if (startConsentObj == null) {
            realmObject.realmSet$startConsent(null);
        } else {
            // Looking up the source object in the cache lets two links that share one consent
            // object end up pointing at a single row.
            BelsatroConsentData cachestartConsent = (BelsatroConsentData) cache.get(startConsentObj);
            if (cachestartConsent != null) {
                realmObject.realmSet$startConsent(cachestartConsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo startConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                realmObject.realmSet$startConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, startConsentColumnInfo, startConsentObj, update, cache, flags));
            }
        }

        BelsatroConsentData registerConsentObj = newObject.realmGet$registerConsent();
        if (registerConsentObj == null) {
            realmObject.realmSet$registerConsent(null);
        } else {
            BelsatroConsentData cacheregisterConsent = (BelsatroConsentData) cache.get(registerConsentObj);
            if (cacheregisterConsent != null) {
                realmObject.realmSet$registerConsent(cacheregisterConsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo registerConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                realmObject.realmSet$registerConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, registerConsentColumnInfo, registerConsentObj, update, cache, flags));
            }
        }

        BelsatroConsentData surveyConsentObj = newObject.realmGet$surveyConsent();
        if (surveyConsentObj == null) {
            realmObject.realmSet$surveyConsent(null);
        } else {
            BelsatroConsentData cachesurveyConsent = (BelsatroConsentData) cache.get(surveyConsentObj);
            if (cachesurveyConsent != null) {
                realmObject.realmSet$surveyConsent(cachesurveyConsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo surveyConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                realmObject.realmSet$surveyConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, surveyConsentColumnInfo, surveyConsentObj, update, cache, flags));
            }
        }

        BelsatroConsentData contestConsentObj = newObject.realmGet$contestConsent();
        if (contestConsentObj == null) {
            realmObject.realmSet$contestConsent(null);
        } else {
            BelsatroConsentData cachecontestConsent = (BelsatroConsentData) cache.get(contestConsentObj);
            if (cachecontestConsent != null) {
                realmObject.realmSet$contestConsent(cachecontestConsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo contestConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                realmObject.realmSet$contestConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, contestConsentColumnInfo, contestConsentObj, update, cache, flags));
            }
        }

        return realmObject;
    }

    /**
     * Writes the object and its links through native table calls without creating proxies, and
     * returns the row's object key. An object already managed by this realm file just returns its
     * existing key. Only a key that is not yet in the table creates a row; a key that is already
     * present goes to throwDuplicatePrimaryKeyException. Null links are not written, so the new
     * row's links stay empty.
     */
    public static long insert(Realm realm, ConsentSettingsData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(ConsentSettingsData.class);
        long tableNativePtr = table.getNativePtr();
        ConsentSettingsDataColumnInfo columnInfo = (ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
        long pkColumnKey = columnInfo.keyColKey;
        long rowIndex = Table.NO_MATCH;
        // Held as Object because createRowWithPrimaryKey and the duplicate-key path take the key
        // untyped.
        Object primaryKeyValue = object.realmGet$key();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the links are followed, so a consent object reached twice, or a path
        // that leads back here, resolves from the cache instead of being inserted again.
        cache.put(object, rowIndex);
        BelsatroConsentData startConsentObj = object.realmGet$startConsent();
        if (startConsentObj != null) {
            // A cache hit gives the object key of a consent object inserted earlier in this
            // operation; otherwise the object is inserted now through the consent proxy.
            Long cacheBelsatroConsentData = cache.get(startConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, startConsentObj, cache);
            }
            // The last argument, false, marks the link as an ordinary value rather than a default.
            Table.nativeSetLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        }
        BelsatroConsentData registerConsentObj = object.realmGet$registerConsent();
        if (registerConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(registerConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, registerConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        }
        BelsatroConsentData surveyConsentObj = object.realmGet$surveyConsent();
        if (surveyConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(surveyConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, surveyConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        }
        BelsatroConsentData contestConsentObj = object.realmGet$contestConsent();
        if (contestConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(contestConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, contestConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        }
        return rowIndex;
    }

    /**
     * Repeats the steps of the single-object insert for each element, looking up the table, the
     * native pointer and the column info only once for the whole iterator. Every element must be a
     * ConsentSettingsData, or the cast throws ClassCastException.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(ConsentSettingsData.class);
        long tableNativePtr = table.getNativePtr();
        ConsentSettingsDataColumnInfo columnInfo = (ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
        long pkColumnKey = columnInfo.keyColKey;
        ConsentSettingsData object = null;
        while (objects.hasNext()) {
            object = (ConsentSettingsData) objects.next();
            // Objects already in the cache were handled earlier, for example as a link target of
            // another element, and are skipped.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy objProxy = (RealmObjectProxy) object;
                    if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A managed object of this realm file is only recorded with its existing
                        // key; its links are not followed.
                        cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = object.realmGet$key();
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                BelsatroConsentData startConsentObj = object.realmGet$startConsent();
                if (startConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(startConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, startConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                }
                BelsatroConsentData registerConsentObj = object.realmGet$registerConsent();
                if (registerConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(registerConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, registerConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                }
                BelsatroConsentData surveyConsentObj = object.realmGet$surveyConsent();
                if (surveyConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(surveyConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, surveyConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                }
                BelsatroConsentData contestConsentObj = object.realmGet$contestConsent();
                if (contestConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(contestConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insert(realm, contestConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                }
            }
        }
    }

    /**
     * Works like insert, but an existing row with the same key is reused instead of rejected, and
     * every link is written. Null links are nullified explicitly so the row ends up matching the
     * object. Example: row "k" links a startConsent, and an object with key "k" and a null
     * startConsent clears that link; the key of row "k" is returned. Nested consent objects go
     * through the consent proxy's insertOrUpdate rather than insert.
     */
    public static long insertOrUpdate(Realm realm, ConsentSettingsData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(ConsentSettingsData.class);
        long tableNativePtr = table.getNativePtr();
        ConsentSettingsDataColumnInfo columnInfo = (ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
        long pkColumnKey = columnInfo.keyColKey;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = object.realmGet$key();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        // Unlike insert, a key that already exists simply selects that row for overwriting.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        BelsatroConsentData startConsentObj = object.realmGet$startConsent();
        if (startConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(startConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, startConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        } else {
            // Without this step, a link that an updated row already had would survive even though
            // the object has none.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex);
        }
        BelsatroConsentData registerConsentObj = object.realmGet$registerConsent();
        if (registerConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(registerConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, registerConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex);
        }
        BelsatroConsentData surveyConsentObj = object.realmGet$surveyConsent();
        if (surveyConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(surveyConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, surveyConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex);
        }
        BelsatroConsentData contestConsentObj = object.realmGet$contestConsent();
        if (contestConsentObj != null) {
            Long cacheBelsatroConsentData = cache.get(contestConsentObj);
            if (cacheBelsatroConsentData == null) {
                cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, contestConsentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex, cacheBelsatroConsentData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex);
        }
        return rowIndex;
    }

    /**
     * Repeats the single-object insertOrUpdate for each element, reading the table and the column
     * keys once. It skips objects already in the cache and records managed objects of this realm
     * file under their existing key.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(ConsentSettingsData.class);
        long tableNativePtr = table.getNativePtr();
        ConsentSettingsDataColumnInfo columnInfo = (ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
        long pkColumnKey = columnInfo.keyColKey;
        ConsentSettingsData object = null;
        while (objects.hasNext()) {
            object = (ConsentSettingsData) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy objProxy = (RealmObjectProxy) object;
                    if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = object.realmGet$key();
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    // A missing key creates the row; an existing one is reused, and every link
                    // below is then rewritten or cleared.
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                BelsatroConsentData startConsentObj = object.realmGet$startConsent();
                if (startConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(startConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, startConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.startConsentColKey, rowIndex);
                }
                BelsatroConsentData registerConsentObj = object.realmGet$registerConsent();
                if (registerConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(registerConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, registerConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.registerConsentColKey, rowIndex);
                }
                BelsatroConsentData surveyConsentObj = object.realmGet$surveyConsent();
                if (surveyConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(surveyConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, surveyConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.surveyConsentColKey, rowIndex);
                }
                BelsatroConsentData contestConsentObj = object.realmGet$contestConsent();
                if (contestConsentObj != null) {
                    Long cacheBelsatroConsentData = cache.get(contestConsentObj);
                    if (cacheBelsatroConsentData == null) {
                        cacheBelsatroConsentData = com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.insertOrUpdate(realm, contestConsentObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex, cacheBelsatroConsentData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.contestConsentColKey, rowIndex);
                }
            }
        }
    }

    /**
     * Builds unmanaged copies down to maxDepth link levels, and returns null for a null input or
     * beyond that depth. Example with maxDepth 0: the key is copied, and each link call runs at
     * depth 1, which is greater than 0, so it returns null and all four links are null.
     */
    public static ConsentSettingsData createDetachedCopy(ConsentSettingsData realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ConsentSettingsData unmanagedObject;
        // The first visit creates the copy and records the depth at which it was reached.
        if (cachedObject == null) {
            unmanagedObject = new ConsentSettingsData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (ConsentSettingsData)cachedObject.object;
            }
            // Example: an object first met at depth 2 and met again at depth 1. Since 1 < 2, the
            // same copy is refilled below with minDepth 1, which gives its links one more level
            // before the limit.
            unmanagedObject = (ConsentSettingsData)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // The key is copied as a plain value; each link recurses one level deeper, sharing the
        // same cache.
        unmanagedObject.realmSet$key(realmObject.realmGet$key());
        BelsatroConsentData startConsentObj = realmObject.realmGet$startConsent();
        unmanagedObject.realmSet$startConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createDetachedCopy(startConsentObj, currentDepth + 1, maxDepth, cache));
        BelsatroConsentData registerConsentObj = realmObject.realmGet$registerConsent();
        unmanagedObject.realmSet$registerConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createDetachedCopy(registerConsentObj, currentDepth + 1, maxDepth, cache));
        BelsatroConsentData surveyConsentObj = realmObject.realmGet$surveyConsent();
        unmanagedObject.realmSet$surveyConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createDetachedCopy(surveyConsentObj, currentDepth + 1, maxDepth, cache));
        BelsatroConsentData contestConsentObj = realmObject.realmGet$contestConsent();
        unmanagedObject.realmSet$contestConsent(com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.createDetachedCopy(contestConsentObj, currentDepth + 1, maxDepth, cache));
        return unmanagedObject;
    }

    /**
     * Overwrites the row that realmObject is bound to with all the values of newObject. An
     * OsObjectBuilder collects the key and each link, and writes them in one call. Each link is
     * null, a cached managed object, or the result of the consent proxy's copyOrUpdate. In this
     * class only copyOrUpdate calls update, and only when an update was requested, which is why
     * nested objects are merged with update true here. The proxy that was passed in is returned.
     */
    static ConsentSettingsData update(Realm realm, ConsentSettingsDataColumnInfo columnInfo, ConsentSettingsData realmObject, ConsentSettingsData newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        Table table = realm.getTable(ConsentSettingsData.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // This key is the one copyOrUpdate used to find the row, so writing it leaves the key
        // unchanged.
        builder.addString(columnInfo.keyColKey, newObject.realmGet$key());
        BelsatroConsentData startConsentObj = newObject.realmGet$startConsent();
        // Unlike copy, a null here is written as an explicit null, so any link the row had is
        // cleared.
        if (startConsentObj == null) {
            builder.addNull(columnInfo.startConsentColKey);
        } else {
            // Reuses a consent object already handled in this operation, so shared or cyclic
            // references do not create extra rows.
            BelsatroConsentData cachestartConsent = (BelsatroConsentData) cache.get(startConsentObj);
            if (cachestartConsent != null) {
                builder.addObject(columnInfo.startConsentColKey, cachestartConsent);
            }
            else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo startConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo)realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                builder.addObject(columnInfo.startConsentColKey, com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, startConsentColumnInfo, startConsentObj, true, cache, flags));
            }
        }
        BelsatroConsentData registerConsentObj = newObject.realmGet$registerConsent();
        if (registerConsentObj == null) {
            builder.addNull(columnInfo.registerConsentColKey);
        } else {
            BelsatroConsentData cacheregisterConsent = (BelsatroConsentData) cache.get(registerConsentObj);
            if (cacheregisterConsent != null) {
                builder.addObject(columnInfo.registerConsentColKey, cacheregisterConsent);
            }
            else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo registerConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo)realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                builder.addObject(columnInfo.registerConsentColKey, com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, registerConsentColumnInfo, registerConsentObj, true, cache, flags));
            }
        }
        BelsatroConsentData surveyConsentObj = newObject.realmGet$surveyConsent();
        if (surveyConsentObj == null) {
            builder.addNull(columnInfo.surveyConsentColKey);
        } else {
            BelsatroConsentData cachesurveyConsent = (BelsatroConsentData) cache.get(surveyConsentObj);
            if (cachesurveyConsent != null) {
                builder.addObject(columnInfo.surveyConsentColKey, cachesurveyConsent);
            }
            else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo surveyConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo)realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                builder.addObject(columnInfo.surveyConsentColKey, com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, surveyConsentColumnInfo, surveyConsentObj, true, cache, flags));
            }
        }
        BelsatroConsentData contestConsentObj = newObject.realmGet$contestConsent();
        if (contestConsentObj == null) {
            builder.addNull(columnInfo.contestConsentColKey);
        } else {
            BelsatroConsentData cachecontestConsent = (BelsatroConsentData) cache.get(contestConsentObj);
            if (cachecontestConsent != null) {
                builder.addObject(columnInfo.contestConsentColKey, cachecontestConsent);
            }
            else {
                com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo contestConsentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.BelsatroConsentDataColumnInfo)realm.getSchema().getColumnInfo(BelsatroConsentData.class);
                builder.addObject(columnInfo.contestConsentColKey, com_belsatro_sdk_db_realm_model_consent_BelsatroConsentDataRealmProxy.copyOrUpdate(realm, contestConsentColumnInfo, contestConsentObj, true, cache, flags));
            }
        }

        // Writes all the collected values to the row in one step. None of the proxy's setters run,
        // so the checks of the construction path do not apply.
        builder.updateExistingTopLevelObject();
        return realmObject;
    }

    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ConsentSettingsData = proxy[");
        stringBuilder.append("{key:");
        stringBuilder.append(realmGet$key() != null ? realmGet$key() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{startConsent:");
        stringBuilder.append(realmGet$startConsent() != null ? "BelsatroConsentData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{registerConsent:");
        stringBuilder.append(realmGet$registerConsent() != null ? "BelsatroConsentData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{surveyConsent:");
        stringBuilder.append(realmGet$surveyConsent() != null ? "BelsatroConsentData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{contestConsent:");
        stringBuilder.append(realmGet$contestConsent() != null ? "BelsatroConsentData" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int. Key 5 gives 5, while key 4294967297 gives 1 from the
        // shift, and 4294967297 ^ 1 = 4294967296, whose low 32 bits are 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy aConsentSettingsData = (com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy)o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aConsentSettingsData.proxyState.getRealm$realm();
        String path1 = realm.getPath();
        String path2 = otherRealm.getPath();
        // The path comparison treats two null paths as equal and a null against a non-null path as
        // different.
        if (path1 != null ? !path1.equals(path2) : path2 != null) return false;
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // The version check keeps a frozen snapshot and a live view from matching unless both are
        // at exactly the same version.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aConsentSettingsData.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;
        // Within one table the object key identifies the row, so equal keys complete the match.
        if (proxyState.getRow$realm().getObjectKey() != aConsentSettingsData.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
