/*
 * Maps the ContestConfig model onto one row of the Realm "ContestConfig" table. Each overridden
 * realmGet$/realmSet$ accessor reads or writes a column through a ProxyState that holds the owning
 * Realm and Row, using native column keys resolved once into ContestConfigColumnInfo. Static
 * helpers describe the expected twelve-property schema, build objects from a JSONObject or a
 * streaming JsonReader, and write unmanaged objects straight into native tables. Others copy
 * unmanaged objects into a Realm through OsObjectBuilder or turn managed objects back into
 * unmanaged ones. A proxy works only after newProxyInstance has filled the object context and
 * realm$injectObjectContext has read it, and caches passed in by callers, keyed by source object,
 * let the insert and copy paths reuse a row already produced.
 */
package io.realm;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.model.contest.ContestConfig;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of ContestConfig whose accessor overrides never call the inherited versions and go to
 * the database row instead. equals, hashCode and toString are also redefined in terms of that row,
 * so two proxies compare by Realm, version, table and object key rather than by field values.
 */
public class com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy extends ContestConfig
    implements RealmObjectProxy {

    /**
     * Holds one native column key per persisted property, looked up by name in the "ContestConfig"
     * object schema. Accessors and the insert and copy helpers address columns only through these
     * keys, so each property added to the model needs a field here, a lookup in the schema
     * constructor and a line in copy(ColumnInfo, ColumnInfo).
     */
    static final class ContestConfigColumnInfo extends ColumnInfo {
        /**
         * Each key is filled in by the schema-based constructor or transferred by copy(ColumnInfo,
         * ColumnInfo); until then it holds 0.
         */
        long participant_visibilityColKey;
        long participant_default_statusColKey;
        long show_video_play_buttonColKey;
        long randomize_locallyColKey;
        long is_vote_removal_allowedColKey;
        long is_grid_hiddenColKey;
        long participant_orderColKey;
        long vote_visibilityColKey;
        long contest_visibilityColKey;
        long anonymous_votingColKey;
        long limit_result_amountColKey;
        long participant_skinColKey;

        /**
         * super(12) matches the twelve addColumnDetails calls below and the twelve properties
         * declared in createExpectedObjectSchemaInfo. Each call passes the Java field name and the
         * stored column name, which are identical for every property here, and its return value
         * becomes the key for that column.
         */
        ContestConfigColumnInfo(OsSchemaInfo schemaInfo) {
            super(12);
            // Uses the internal name "ContestConfig", the same string returned by
            // getSimpleClassName and held by ClassNameHelper.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ContestConfig");
            this.participant_visibilityColKey = addColumnDetails("participant_visibility", "participant_visibility", objectSchemaInfo);
            this.participant_default_statusColKey = addColumnDetails("participant_default_status", "participant_default_status", objectSchemaInfo);
            this.show_video_play_buttonColKey = addColumnDetails("show_video_play_button", "show_video_play_button", objectSchemaInfo);
            this.randomize_locallyColKey = addColumnDetails("randomize_locally", "randomize_locally", objectSchemaInfo);
            this.is_vote_removal_allowedColKey = addColumnDetails("is_vote_removal_allowed", "is_vote_removal_allowed", objectSchemaInfo);
            this.is_grid_hiddenColKey = addColumnDetails("is_grid_hidden", "is_grid_hidden", objectSchemaInfo);
            this.participant_orderColKey = addColumnDetails("participant_order", "participant_order", objectSchemaInfo);
            this.vote_visibilityColKey = addColumnDetails("vote_visibility", "vote_visibility", objectSchemaInfo);
            this.contest_visibilityColKey = addColumnDetails("contest_visibility", "contest_visibility", objectSchemaInfo);
            this.anonymous_votingColKey = addColumnDetails("anonymous_voting", "anonymous_voting", objectSchemaInfo);
            this.limit_result_amountColKey = addColumnDetails("limit_result_amount", "limit_result_amount", objectSchemaInfo);
            this.participant_skinColKey = addColumnDetails("participant_skin", "participant_skin", objectSchemaInfo);
        }

        /**
         * Copy constructor behind copy(boolean): it passes the mutable flag to the base
         * constructor, then copy(src, this) transfers all twelve keys so the new instance
         * addresses the same columns as src.
         */
        ContestConfigColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Returns a new instance with the same keys; the mutable flag is forwarded unchanged.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ContestConfigColumnInfo(this, mutable);
        }

        /**
         * Field-by-field transfer of every key. Both casts throw ClassCastException if either
         * argument is another ColumnInfo subtype, and a key left out here would stay 0 in every
         * copy.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ContestConfigColumnInfo src = (ContestConfigColumnInfo) rawSrc;
            final ContestConfigColumnInfo dst = (ContestConfigColumnInfo) rawDst;
            dst.participant_visibilityColKey = src.participant_visibilityColKey;
            dst.participant_default_statusColKey = src.participant_default_statusColKey;
            dst.show_video_play_buttonColKey = src.show_video_play_buttonColKey;
            dst.randomize_locallyColKey = src.randomize_locallyColKey;
            dst.is_vote_removal_allowedColKey = src.is_vote_removal_allowedColKey;
            dst.is_grid_hiddenColKey = src.is_grid_hiddenColKey;
            dst.participant_orderColKey = src.participant_orderColKey;
            dst.vote_visibilityColKey = src.vote_visibilityColKey;
            dst.contest_visibilityColKey = src.contest_visibilityColKey;
            dst.anonymous_votingColKey = src.anonymous_votingColKey;
            dst.limit_result_amountColKey = src.limit_result_amountColKey;
            dst.participant_skinColKey = src.participant_skinColKey;
        }
    }

    /**
     * Passed as the public-name argument for the class and for every property in
     * createExpectedObjectSchemaInfo. It is a compile-time constant, so it is ready before
     * expectedObjectSchemaInfo is initialised just below.
     */
    private static final String NO_ALIAS = "";
    /**
     * Built once when the class initialises and handed out unchanged by
     * getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Both fields stay null until realm$injectObjectContext runs. Every accessor, equals and
     * hashCode dereference them without a null check.
     */
    private  ContestConfigColumnInfo columnInfo;
    private  ProxyState<ContestConfig> proxyState;

    /**
     * The body dereferences proxyState, so realm$injectObjectContext must already have run by the
     * time it executes. Marking construction finished switches every setter from the construction
     * branch to the normal validated write.
     */
    com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Binds this proxy to the Realm, Row, column info, default-value flag and excluded fields that
     * newProxyInstance put into BaseRealm.objectContext just before construction. The early return
     * on a non-null proxyState makes repeated calls no-ops and keeps the first binding.
     */
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // The context values are copied into this proxy's own fields and state, so clearing the
        // context afterwards, as newProxyInstance does, does not unbind the proxy.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ContestConfigColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ContestConfig>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Each getter first runs checkIfValid on the owning Realm, so a read after the Realm is closed
     * fails before the row is touched. The result is null when the nullable column holds null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$participant_visibility() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.participant_visibilityColKey);
    }

    /**
     * While construction is unfinished, a value is stored only if the context accepted default
     * values, and then it is written through the row's Table with the trailing true flag.
     * Otherwise the assignment is dropped and the row keeps what it had. After construction the
     * Realm is checked, and null becomes setNull because the column is not required.
     */
    @Override
    public void realmSet$participant_visibility(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.participant_visibilityColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.participant_visibilityColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.participant_visibilityColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.participant_visibilityColKey, value);
        }
    }

    /**
     * Same contract as the participant_visibility getter: a validity check, then a possibly null
     * string from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$participant_default_status() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.participant_default_statusColKey);
    }

    /**
     * Follows the string-setter pattern above. The value is dropped or written through the Table
     * during construction; afterwards null goes to setNull and anything else to setString.
     */
    @Override
    public void realmSet$participant_default_status(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.participant_default_statusColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.participant_default_statusColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.participant_default_statusColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.participant_default_statusColKey, value);
        }
    }

    /**
     * The column is declared required in the expected schema, so there is always a value for
     * getBoolean, and the (boolean) cast changes nothing.
     */
    @Override
    public boolean realmGet$show_video_play_button() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.show_video_play_buttonColKey);
    }

    /**
     * A primitive can't be null, so unlike the string setters there is a single write path in each
     * phase. During construction it is Table.setBoolean with the trailing true flag; after the
     * validity check it is Row.setBoolean.
     */
    @Override
    public void realmSet$show_video_play_button(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.show_video_play_buttonColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.show_video_play_buttonColKey, value);
    }

    /**
     * Same as show_video_play_button: a required boolean column read after the validity check.
     */
    @Override
    public boolean realmGet$randomize_locally() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.randomize_locallyColKey);
    }

    /**
     * Boolean setter with the same two phases. While under construction with default values
     * refused, the value is ignored.
     */
    @Override
    public void realmSet$randomize_locally(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.randomize_locallyColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.randomize_locallyColKey, value);
    }

    /**
     * Required boolean column, read after the validity check.
     */
    @Override
    public boolean realmGet$is_vote_removal_allowed() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.is_vote_removal_allowedColKey);
    }

    /**
     * Same two-phase boolean write as the other flag setters.
     */
    @Override
    public void realmSet$is_vote_removal_allowed(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.is_vote_removal_allowedColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.is_vote_removal_allowedColKey, value);
    }

    /**
     * Required boolean column, read after the validity check.
     */
    @Override
    public boolean realmGet$is_grid_hidden() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.is_grid_hiddenColKey);
    }

    /**
     * Same two-phase boolean write; after construction it throws from checkIfValid rather than
     * writing once the Realm is no longer valid.
     */
    @Override
    public void realmSet$is_grid_hidden(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.is_grid_hiddenColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.is_grid_hiddenColKey, value);
    }

    /**
     * Nullable string read, handled like the other string getters.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$participant_order() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.participant_orderColKey);
    }

    /**
     * String setter. A null argument clears the column with setNull rather than storing an empty
     * string.
     */
    @Override
    public void realmSet$participant_order(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.participant_orderColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.participant_orderColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.participant_orderColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.participant_orderColKey, value);
        }
    }

    /**
     * Nullable string read after the validity check.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$vote_visibility() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.vote_visibilityColKey);
    }

    /**
     * Same string-setter pattern: construction-time writes go through the Table, and null maps to
     * setNull.
     */
    @Override
    public void realmSet$vote_visibility(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.vote_visibilityColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.vote_visibilityColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.vote_visibilityColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.vote_visibilityColKey, value);
        }
    }

    /**
     * Nullable string read after the validity check.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$contest_visibility() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.contest_visibilityColKey);
    }

    /**
     * Same string-setter pattern as participant_visibility.
     */
    @Override
    public void realmSet$contest_visibility(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.contest_visibilityColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.contest_visibilityColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.contest_visibilityColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.contest_visibilityColKey, value);
        }
    }

    /**
     * Required boolean column, read after the validity check.
     */
    @Override
    public boolean realmGet$anonymous_voting() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.anonymous_votingColKey);
    }

    /**
     * Same two-phase boolean write as the other flag setters.
     */
    @Override
    public void realmSet$anonymous_voting(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.anonymous_votingColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.anonymous_votingColKey, value);
    }

    /**
     * The column is read as a long and narrowed with (int), which keeps only the low 32 bits. For
     * example, a stored 4294967301 (2^32 + 5) comes back as 5. Values written through the int
     * setter always fit, so they round-trip unchanged.
     */
    @Override
    public int realmGet$limit_result_amount() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.limit_result_amountColKey);
    }

    /**
     * The int widens to long for setLong and Table.setLong, so any int, including negative ones,
     * is stored exactly.
     */
    @Override
    public void realmSet$limit_result_amount(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.limit_result_amountColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.limit_result_amountColKey, value);
    }

    /**
     * Nullable string read after the validity check.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$participant_skin() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.participant_skinColKey);
    }

    /**
     * Same string-setter pattern; null clears the column in both phases.
     */
    @Override
    public void realmSet$participant_skin(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.participant_skinColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.participant_skinColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.participant_skinColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.participant_skinColKey, value);
        }
    }

    /**
     * Declares the twelve persisted properties in the same order as the column-info lookups. The
     * 12 given to the builder equals the number of addPersistedProperty calls below, so the two
     * must change together.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "ContestConfig", false, 12, 0);
        // Flags: primary key, indexed, required
        builder.addPersistedProperty(NO_ALIAS, "participant_visibility", RealmFieldType.STRING, false, false, false);
        // No property is a primary key or indexed. The six string properties pass false for the
        // last flag so they accept null, while the five booleans and the integer pass true,
        // matching the null rejections in the JSON readers.
        builder.addPersistedProperty(NO_ALIAS, "participant_default_status", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "show_video_play_button", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "randomize_locally", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "is_vote_removal_allowed", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "is_grid_hidden", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "participant_order", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "vote_visibility", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "contest_visibility", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "anonymous_voting", RealmFieldType.BOOLEAN, false, false, true);
        // Stored as an INTEGER column, which the accessors read with getLong and write with
        // setLong.
        builder.addPersistedProperty(NO_ALIAS, "limit_result_amount", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "participant_skin", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    /**
     * Returns the instance built at class initialisation, so callers share it instead of getting a
     * fresh build.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves column keys against the given schema; each call yields a new
     * ContestConfigColumnInfo.
     */
    public static ContestConfigColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ContestConfigColumnInfo(schemaInfo);
    }

    /**
     * The name "ContestConfig" appears here, in ClassNameHelper, in the column-info lookup and in
     * the schema builder; all four must stay identical.
     */
    public static String getSimpleClassName() {
        return "ContestConfig";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "ContestConfig";
    }

    /**
     * Creates a new managed row up front through createObjectInternal, so it needs an open write
     * transaction, then sets only the keys present in json. A missing key leaves that column as
     * created. An explicit JSON null clears a string column but throws IllegalArgumentException
     * for a boolean or the integer, and a throw leaves the row in place with the fields set so
     * far.
     */
    public static ContestConfig createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
        boolean update)
        throws JSONException {
        final List<String> excludeFields = Collections.<String> emptyList();
        ContestConfig obj = realm.createObjectInternal(ContestConfig.class, true, excludeFields);
        // has() separates a missing key from one mapped to JSON null, and only the latter reaches
        // isNull. Android's getString coerces non-string values, so a JSON number 3 is stored as
        // "3".
        if (json.has("participant_visibility")) {
            if (json.isNull("participant_visibility")) {
                obj.realmSet$participant_visibility(null);
            } else {
                obj.realmSet$participant_visibility(json.getString("participant_visibility"));
            }
        }
        if (json.has("participant_default_status")) {
            if (json.isNull("participant_default_status")) {
                obj.realmSet$participant_default_status(null);
            } else {
                obj.realmSet$participant_default_status(json.getString("participant_default_status"));
            }
        }
        // Required boolean: a JSON null is rejected before this column is written, but the string
        // fields handled earlier in this method are already stored on the row.
        if (json.has("show_video_play_button")) {
            if (json.isNull("show_video_play_button")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'show_video_play_button' to null.");
            } else {
                obj.realmSet$show_video_play_button(json.getBoolean("show_video_play_button"));
            }
        }
        if (json.has("randomize_locally")) {
            if (json.isNull("randomize_locally")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'randomize_locally' to null.");
            } else {
                obj.realmSet$randomize_locally(json.getBoolean("randomize_locally"));
            }
        }
        if (json.has("is_vote_removal_allowed")) {
            if (json.isNull("is_vote_removal_allowed")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'is_vote_removal_allowed' to null.");
            } else {
                obj.realmSet$is_vote_removal_allowed(json.getBoolean("is_vote_removal_allowed"));
            }
        }
        if (json.has("is_grid_hidden")) {
            if (json.isNull("is_grid_hidden")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'is_grid_hidden' to null.");
            } else {
                obj.realmSet$is_grid_hidden(json.getBoolean("is_grid_hidden"));
            }
        }
        if (json.has("participant_order")) {
            if (json.isNull("participant_order")) {
                obj.realmSet$participant_order(null);
            } else {
                obj.realmSet$participant_order(json.getString("participant_order"));
            }
        }
        if (json.has("vote_visibility")) {
            if (json.isNull("vote_visibility")) {
                obj.realmSet$vote_visibility(null);
            } else {
                obj.realmSet$vote_visibility(json.getString("vote_visibility"));
            }
        }
        if (json.has("contest_visibility")) {
            if (json.isNull("contest_visibility")) {
                obj.realmSet$contest_visibility(null);
            } else {
                obj.realmSet$contest_visibility(json.getString("contest_visibility"));
            }
        }
        if (json.has("anonymous_voting")) {
            if (json.isNull("anonymous_voting")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'anonymous_voting' to null.");
            } else {
                obj.realmSet$anonymous_voting(json.getBoolean("anonymous_voting"));
            }
        }
        // getInt accepts a number or a numeric string and drops any fraction, so
        // {"limit_result_amount": 7.9} stores 7.
        if (json.has("limit_result_amount")) {
            if (json.isNull("limit_result_amount")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'limit_result_amount' to null.");
            } else {
                obj.realmSet$limit_result_amount(json.getInt("limit_result_amount"));
            }
        }
        if (json.has("participant_skin")) {
            if (json.isNull("participant_skin")) {
                obj.realmSet$participant_skin(null);
            } else {
                obj.realmSet$participant_skin(json.getString("participant_skin"));
            }
        }
        return obj;
    }

    /**
     * Parses one JSON object into an unmanaged ContestConfig, so the realmSet$ calls here run
     * ContestConfig's own implementation and touch no database. Only at the end is the object
     * copied into the Realm with copyToRealm, which needs a write transaction. Keys may come in
     * any order; a repeated key overwrites the earlier value, and unknown keys are skipped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static ContestConfig createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        ContestConfig obj = new ContestConfig();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("participant_visibility")) {
                // For strings, a JSON null is consumed with skipValue and stored as null.
                // nextString also accepts a JSON number and returns its text, turning 3 into "3".
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$participant_visibility(null);
                } else {
                    obj.realmSet$participant_visibility(reader.nextString());
                }
            } else if (name.equals("participant_default_status")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$participant_default_status(null);
                } else {
                    obj.realmSet$participant_default_status(reader.nextString());
                }
            } else if (name.equals("show_video_play_button")) {
                // peek spots a JSON null and skipValue consumes it, then the method throws.
                // copyToRealm is never reached, so nothing from this object gets into the Realm.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'show_video_play_button' to null.");
                } else {
                    obj.realmSet$show_video_play_button(reader.nextBoolean());
                }
            } else if (name.equals("randomize_locally")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'randomize_locally' to null.");
                } else {
                    obj.realmSet$randomize_locally(reader.nextBoolean());
                }
            } else if (name.equals("is_vote_removal_allowed")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'is_vote_removal_allowed' to null.");
                } else {
                    obj.realmSet$is_vote_removal_allowed(reader.nextBoolean());
                }
            } else if (name.equals("is_grid_hidden")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'is_grid_hidden' to null.");
                } else {
                    obj.realmSet$is_grid_hidden(reader.nextBoolean());
                }
            } else if (name.equals("participant_order")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$participant_order(null);
                } else {
                    obj.realmSet$participant_order(reader.nextString());
                }
            } else if (name.equals("vote_visibility")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$vote_visibility(null);
                } else {
                    obj.realmSet$vote_visibility(reader.nextString());
                }
            } else if (name.equals("contest_visibility")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$contest_visibility(null);
                } else {
                    obj.realmSet$contest_visibility(reader.nextString());
                }
            } else if (name.equals("anonymous_voting")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'anonymous_voting' to null.");
                } else {
                    obj.realmSet$anonymous_voting(reader.nextBoolean());
                }
            } else if (name.equals("limit_result_amount")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'limit_result_amount' to null.");
                } else {
                    // nextInt throws NumberFormatException when the number can't be represented
                    // exactly as an int, so 7.9 fails here while the JSONObject path stores 7.
                    obj.realmSet$limit_result_amount(reader.nextInt());
                }
            } else if (name.equals("participant_skin")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.realmSet$participant_skin(null);
                } else {
                    obj.realmSet$participant_skin(reader.nextString());
                }
            } else {
                // Skips the whole value of an unrecognised key, including nested arrays and
                // objects such as "extra":[1,{"a":2}].
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so the reader is left just past this object for any caller
        // that keeps reading.
        reader.endObject();
        // Returns the managed copy made by copyToRealm; obj itself stays unmanaged, and later
        // changes to it don't reach the Realm.
        return realm.copyToRealm(obj);
    }

    /**
     * Writes one object straight into the table through native setters and returns the key from
     * OsObject.createRow. A live, unfrozen proxy of a Realm at the same path is not written again;
     * its existing key is returned instead. Otherwise a fresh row is created, and null strings are
     * simply not written to it.
     */
    public static long insert(Realm realm, ContestConfig object, Map<RealmModel, Long> cache) {
        // The four-part test requires that the object is a proxy, is not frozen, is bound to a
        // Realm, and that Realm has the target's path. A proxy from a Realm at another path fails
        // the last test and is written as a new row.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ContestConfig.class);
        long tableNativePtr = table.getNativePtr();
        // Column keys come from the target Realm's schema, not from any column info a source proxy
        // carries.
        ContestConfigColumnInfo columnInfo = (ContestConfigColumnInfo) realm.getSchema().getColumnInfo(ContestConfig.class);
        long rowIndex = OsObject.createRow(table);
        // The cache entry is made before the fields are written, so it records the row even if a
        // later native write throws.
        cache.put(object, rowIndex);
        String realmGet$participant_visibility = object.realmGet$participant_visibility();
        if (realmGet$participant_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, realmGet$participant_visibility, false);
        }
        String realmGet$participant_default_status = object.realmGet$participant_default_status();
        if (realmGet$participant_default_status != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, realmGet$participant_default_status, false);
        }
        // Boolean and integer columns are always written, since the primitive getters can't return
        // null.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.show_video_play_buttonColKey, rowIndex, object.realmGet$show_video_play_button(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.randomize_locallyColKey, rowIndex, object.realmGet$randomize_locally(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_vote_removal_allowedColKey, rowIndex, object.realmGet$is_vote_removal_allowed(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_grid_hiddenColKey, rowIndex, object.realmGet$is_grid_hidden(), false);
        String realmGet$participant_order = object.realmGet$participant_order();
        if (realmGet$participant_order != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, realmGet$participant_order, false);
        }
        String realmGet$vote_visibility = object.realmGet$vote_visibility();
        if (realmGet$vote_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, realmGet$vote_visibility, false);
        }
        String realmGet$contest_visibility = object.realmGet$contest_visibility();
        if (realmGet$contest_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, realmGet$contest_visibility, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.anonymous_votingColKey, rowIndex, object.realmGet$anonymous_voting(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.limit_result_amountColKey, rowIndex, object.realmGet$limit_result_amount(), false);
        String realmGet$participant_skin = object.realmGet$participant_skin();
        if (realmGet$participant_skin != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, realmGet$participant_skin, false);
        }
        return rowIndex;
    }

    /**
     * Bulk form of insert. The table, native pointer and column info are fetched once for the
     * whole iterator. Every element must be a ContestConfig, or the cast throws
     * ClassCastException.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ContestConfig.class);
        long tableNativePtr = table.getNativePtr();
        ContestConfigColumnInfo columnInfo = (ContestConfigColumnInfo) realm.getSchema().getColumnInfo(ContestConfig.class);
        ContestConfig object = null;
        while (objects.hasNext()) {
            object = (ContestConfig) objects.next();
            // An element already in cache, whether repeated in this iterator or handled by an
            // earlier call sharing the cache, is skipped, so it is written only once.
            if (cache.containsKey(object)) {
                continue;
            }
            // A live proxy of a Realm at this path gets its existing key recorded instead of a new
            // row, so later elements equal to it are skipped by the cache check.
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$participant_visibility = object.realmGet$participant_visibility();
            if (realmGet$participant_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, realmGet$participant_visibility, false);
            }
            String realmGet$participant_default_status = object.realmGet$participant_default_status();
            if (realmGet$participant_default_status != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, realmGet$participant_default_status, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.show_video_play_buttonColKey, rowIndex, object.realmGet$show_video_play_button(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.randomize_locallyColKey, rowIndex, object.realmGet$randomize_locally(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.is_vote_removal_allowedColKey, rowIndex, object.realmGet$is_vote_removal_allowed(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.is_grid_hiddenColKey, rowIndex, object.realmGet$is_grid_hidden(), false);
            String realmGet$participant_order = object.realmGet$participant_order();
            if (realmGet$participant_order != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, realmGet$participant_order, false);
            }
            String realmGet$vote_visibility = object.realmGet$vote_visibility();
            if (realmGet$vote_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, realmGet$vote_visibility, false);
            }
            String realmGet$contest_visibility = object.realmGet$contest_visibility();
            if (realmGet$contest_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, realmGet$contest_visibility, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.anonymous_votingColKey, rowIndex, object.realmGet$anonymous_voting(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.limit_result_amountColKey, rowIndex, object.realmGet$limit_result_amount(), false);
            String realmGet$participant_skin = object.realmGet$participant_skin();
            if (realmGet$participant_skin != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, realmGet$participant_skin, false);
            }
        }
    }

    /**
     * Same as insert, with the same early return for a live proxy of a Realm at this path, but a
     * null string is written explicitly with nativeSetNull instead of being left unwritten. The
     * row itself still comes from OsObject.createRow.
     */
    public static long insertOrUpdate(Realm realm, ContestConfig object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ContestConfig.class);
        long tableNativePtr = table.getNativePtr();
        ContestConfigColumnInfo columnInfo = (ContestConfigColumnInfo) realm.getSchema().getColumnInfo(ContestConfig.class);
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        String realmGet$participant_visibility = object.realmGet$participant_visibility();
        if (realmGet$participant_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, realmGet$participant_visibility, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, false);
        }
        String realmGet$participant_default_status = object.realmGet$participant_default_status();
        if (realmGet$participant_default_status != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, realmGet$participant_default_status, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.show_video_play_buttonColKey, rowIndex, object.realmGet$show_video_play_button(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.randomize_locallyColKey, rowIndex, object.realmGet$randomize_locally(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_vote_removal_allowedColKey, rowIndex, object.realmGet$is_vote_removal_allowed(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.is_grid_hiddenColKey, rowIndex, object.realmGet$is_grid_hidden(), false);
        String realmGet$participant_order = object.realmGet$participant_order();
        if (realmGet$participant_order != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, realmGet$participant_order, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, false);
        }
        String realmGet$vote_visibility = object.realmGet$vote_visibility();
        if (realmGet$vote_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, realmGet$vote_visibility, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, false);
        }
        String realmGet$contest_visibility = object.realmGet$contest_visibility();
        if (realmGet$contest_visibility != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, realmGet$contest_visibility, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.anonymous_votingColKey, rowIndex, object.realmGet$anonymous_voting(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.limit_result_amountColKey, rowIndex, object.realmGet$limit_result_amount(), false);
        String realmGet$participant_skin = object.realmGet$participant_skin();
        if (realmGet$participant_skin != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, realmGet$participant_skin, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate, with the same cache and same-path rules as the bulk insert and
     * explicit null writes for strings.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ContestConfig.class);
        long tableNativePtr = table.getNativePtr();
        ContestConfigColumnInfo columnInfo = (ContestConfigColumnInfo) realm.getSchema().getColumnInfo(ContestConfig.class);
        ContestConfig object = null;
        while (objects.hasNext()) {
            object = (ContestConfig) objects.next();
            if (cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$participant_visibility = object.realmGet$participant_visibility();
            if (realmGet$participant_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, realmGet$participant_visibility, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.participant_visibilityColKey, rowIndex, false);
            }
            String realmGet$participant_default_status = object.realmGet$participant_default_status();
            if (realmGet$participant_default_status != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, realmGet$participant_default_status, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.participant_default_statusColKey, rowIndex, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.show_video_play_buttonColKey, rowIndex, object.realmGet$show_video_play_button(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.randomize_locallyColKey, rowIndex, object.realmGet$randomize_locally(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.is_vote_removal_allowedColKey, rowIndex, object.realmGet$is_vote_removal_allowed(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.is_grid_hiddenColKey, rowIndex, object.realmGet$is_grid_hidden(), false);
            String realmGet$participant_order = object.realmGet$participant_order();
            if (realmGet$participant_order != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, realmGet$participant_order, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.participant_orderColKey, rowIndex, false);
            }
            String realmGet$vote_visibility = object.realmGet$vote_visibility();
            if (realmGet$vote_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, realmGet$vote_visibility, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.vote_visibilityColKey, rowIndex, false);
            }
            String realmGet$contest_visibility = object.realmGet$contest_visibility();
            if (realmGet$contest_visibility != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, realmGet$contest_visibility, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.contest_visibilityColKey, rowIndex, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.anonymous_votingColKey, rowIndex, object.realmGet$anonymous_voting(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.limit_result_amountColKey, rowIndex, object.realmGet$limit_result_amount(), false);
            String realmGet$participant_skin = object.realmGet$participant_skin();
            if (realmGet$participant_skin != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, realmGet$participant_skin, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.participant_skinColKey, rowIndex, false);
            }
        }
    }

    /**
     * Returns the state set by realm$injectObjectContext; it is null before that has run.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Two proxies are equal only when they share the class, Realm path, frozen state, Realm
     * version and table name and point at the same object key. A live proxy and a frozen proxy of
     * the same row therefore differ. An unmanaged ContestConfig never equals a proxy because
     * getClass differs.
     */
    @Override
    @SuppressWarnings("all")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy otherConfig = (com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = otherConfig.proxyState.getRealm$realm().getPath();
        // Null paths on both sides count as a match; only a mismatch returns false.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        if (proxyState.getRealm$realm().isFrozen() != otherConfig.proxyState.getRealm$realm().isFrozen()) {
            return false;
        }

        // Compares the version of the Realm snapshot each proxy reads from, so proxies of the same
        // row taken at two different versions are not equal.
        if (!proxyState.getRealm$realm().sharedRealm.getVersionID().equals(otherConfig.proxyState.getRealm$realm().sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = otherConfig.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getObjectKey() != otherConfig.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

    /**
     * Mixes path, table name and object key with the 17/31 scheme. Frozen state and version are
     * left out, but equal proxies still get equal hashes because equals requires the three mixed
     * values to match. The key is folded as (int)(k ^ (k >>> 32)): key 5 contributes 5, and key
     * 2^32 contributes 1.
     */
    @Override
    @SuppressWarnings("all")
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Returns "Invalid object" when RealmObject.isValid is false, without reading any column.
     * Otherwise it prints each property as {name:value}, comma-joined inside "ContestConfig =
     * proxy[...]", for example "ContestConfig = proxy[{participant_visibility:null},...]". A null
     * string prints as the word null, and each string getter runs twice, once for the test and
     * once for the value.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ContestConfig = proxy[");
        stringBuilder.append("{participant_visibility:");
        stringBuilder.append(realmGet$participant_visibility() != null ? realmGet$participant_visibility() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{participant_default_status:");
        stringBuilder.append(realmGet$participant_default_status() != null ? realmGet$participant_default_status() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{show_video_play_button:");
        stringBuilder.append(realmGet$show_video_play_button());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{randomize_locally:");
        stringBuilder.append(realmGet$randomize_locally());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{is_vote_removal_allowed:");
        stringBuilder.append(realmGet$is_vote_removal_allowed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{is_grid_hidden:");
        stringBuilder.append(realmGet$is_grid_hidden());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{participant_order:");
        stringBuilder.append(realmGet$participant_order() != null ? realmGet$participant_order() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{vote_visibility:");
        stringBuilder.append(realmGet$vote_visibility() != null ? realmGet$vote_visibility() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{contest_visibility:");
        stringBuilder.append(realmGet$contest_visibility() != null ? realmGet$contest_visibility() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{anonymous_voting:");
        stringBuilder.append(realmGet$anonymous_voting());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{limit_result_amount:");
        stringBuilder.append(realmGet$limit_result_amount());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{participant_skin:");
        stringBuilder.append(realmGet$participant_skin() != null ? realmGet$participant_skin() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns the argument itself when it is a live proxy of a Realm at the same path. A live
     * proxy owned by a Realm on another thread is rejected with IllegalArgumentException. Frozen
     * or unmanaged objects, and same-thread proxies of another path, go on to the cache lookup
     * and, if absent, to copy, which receives update, cache and flags unchanged.
     */
    public static ContestConfig copyOrUpdate(Realm realm, ContestConfigColumnInfo columnInfo, ContestConfig contestConfig, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (contestConfig instanceof RealmObjectProxy) {
            RealmObjectProxy cachedRealmObject = (RealmObjectProxy) contestConfig;
            if (!RealmObject.isFrozen(contestConfig) && cachedRealmObject.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = cachedRealmObject.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return contestConfig;
                }
            }
        }
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        RealmObjectProxy cachedRealmObject = cache.get(contestConfig);
        if (cachedRealmObject != null) {
            return (ContestConfig) cachedRealmObject;
        } else {
            return copy(realm, columnInfo, contestConfig, update, cache, flags);
        }
    }

    /**
     * Checks cache again so a direct call also reuses an earlier copy. It then stages all twelve
     * values in an OsObjectBuilder over the ContestConfig table with the given import flags and
     * creates the row in one step; the int is boxed for addInteger.
     */
    public static ContestConfig copy(Realm realm, ContestConfigColumnInfo columnInfo, ContestConfig newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ContestConfig) cachedRealmObject;
        }

        OsObjectBuilder builder = new OsObjectBuilder(realm.getTable(ContestConfig.class), flags);
        builder.addString(columnInfo.participant_visibilityColKey, newObject.realmGet$participant_visibility());
        builder.addString(columnInfo.participant_default_statusColKey, newObject.realmGet$participant_default_status());
        builder.addBoolean(columnInfo.show_video_play_buttonColKey, newObject.realmGet$show_video_play_button());
        builder.addBoolean(columnInfo.randomize_locallyColKey, newObject.realmGet$randomize_locally());
        builder.addBoolean(columnInfo.is_vote_removal_allowedColKey, newObject.realmGet$is_vote_removal_allowed());
        builder.addBoolean(columnInfo.is_grid_hiddenColKey, newObject.realmGet$is_grid_hidden());
        builder.addString(columnInfo.participant_orderColKey, newObject.realmGet$participant_order());
        builder.addString(columnInfo.vote_visibilityColKey, newObject.realmGet$vote_visibility());
        builder.addString(columnInfo.contest_visibilityColKey, newObject.realmGet$contest_visibility());
        builder.addBoolean(columnInfo.anonymous_votingColKey, newObject.realmGet$anonymous_voting());
        builder.addInteger(columnInfo.limit_result_amountColKey, Integer.valueOf(newObject.realmGet$limit_result_amount()));
        builder.addString(columnInfo.participant_skinColKey, newObject.realmGet$participant_skin());

        // Create the underlying object and cache it
        Row row = builder.createNewObject();
        com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        // Keyed by the source object, so a later copy or copyOrUpdate of the same source with this
        // cache returns this proxy instead of creating a second row.
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    /**
     * Fills the shared object context with the Realm, row and column info, false for default
     * values and no excluded fields. The constructor binds to that row, and any setter call made
     * during construction is dropped instead of overwriting stored values. The context is cleared
     * right after, so a later construction can't pick up this row.
     */
    static com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(ContestConfig.class), false, Collections.<String>emptyList());
        com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy proxyObject = new com_belsatro_sdk_db_realm_model_contest_ContestConfigRealmProxy();
        objectContext.clear();
        return proxyObject;
    }

    /**
     * Builds an unmanaged copy of a managed ContestConfig. Null input, or a depth beyond maxDepth,
     * yields null. The cache records the smallest depth at which each source was copied: meeting
     * it again at the same or a greater depth returns the cached copy. Meeting it at a smaller
     * depth, say 1 after 2, refills that same instance and lowers minDepth to 1.
     */
    public static ContestConfig createDetachedCopy(ContestConfig realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // Check if object is already cached
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ContestConfig unmanagedObject;
        if (cachedObject == null) {
            // Object does not exist in cache, create a unmanaged object and add to cache
            unmanagedObject = new ContestConfig();
            // The entry stores currentDepth as the smallest depth seen so far for this source.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth
            if (currentDepth >= cachedObject.minDepth) {
                return (ContestConfig) cachedObject.object;
            }
            // Reached only when the source now appears at a smaller depth than before. The same
            // unmanaged instance is refilled, so anything already holding it sees the new values.
            unmanagedObject = (ContestConfig) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        // The cast to RealmObjectProxy requires a managed argument; an unmanaged one that reaches
        // this step throws ClassCastException.
        Realm objectRealm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // Copy all fields
        unmanagedObject.realmSet$participant_visibility(realmObject.realmGet$participant_visibility());
        // All twelve properties are plain values, so currentDepth matters only for the null cutoff
        // above, and no nested copies are made.
        unmanagedObject.realmSet$participant_default_status(realmObject.realmGet$participant_default_status());
        unmanagedObject.realmSet$show_video_play_button(realmObject.realmGet$show_video_play_button());
        unmanagedObject.realmSet$randomize_locally(realmObject.realmGet$randomize_locally());
        unmanagedObject.realmSet$is_vote_removal_allowed(realmObject.realmGet$is_vote_removal_allowed());
        unmanagedObject.realmSet$is_grid_hidden(realmObject.realmGet$is_grid_hidden());
        unmanagedObject.realmSet$participant_order(realmObject.realmGet$participant_order());
        unmanagedObject.realmSet$vote_visibility(realmObject.realmGet$vote_visibility());
        unmanagedObject.realmSet$contest_visibility(realmObject.realmGet$contest_visibility());
        unmanagedObject.realmSet$anonymous_voting(realmObject.realmGet$anonymous_voting());
        unmanagedObject.realmSet$limit_result_amount(realmObject.realmGet$limit_result_amount());
        unmanagedObject.realmSet$participant_skin(realmObject.realmGet$participant_skin());

        return unmanagedObject;
    }
}
