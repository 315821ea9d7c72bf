/*
 * Sets up the SDK's Realm database on a single-thread executor and routes every
 * BelsatroRealmHelper through it. init queues the setup task first, so later transactions from
 * getData or postTransaction run after threadRealm exists, one at a time on that thread. The
 * stored schema version decides on each start whether an old file is migrated or deleted. The
 * static Gson factories share one builder recipe, with adapters for dates, raw custom data and
 * Realm string lists, so JSON maps straight onto Realm models.
 */
package com.belsatro.sdk.db.realm;

import android.content.Context;
import android.os.Looper;

import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.google.gson.reflect.TypeToken;

import app.concurrent.NamedThreadFactory;

import app.core.BelsatroSettings;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import events.WorkService;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.log.Logger2;

/**
 * Owns one Realm instance on a dedicated single thread. Every BelsatroRealmHelper submission is
 * queued there, so Realm access is serialized.
 */
public class BelsatroRealm {
    private final static String TAG = "BelsatroRealm";

    private static final String DB_NAME = "BelsatroSDK.threadRealm";
    private static final String REALM_VERSION_PREFERENCE = "realm_version_preference";

    /**
     * Singleton assigned once by init; getInstance and every transaction path rely on it being
     * non-null.
     */
    private static BelsatroRealm instance;
    /**
     * Read on the realm thread while init's setup task runs, so set it before calling init to be
     * sure it is seen.
     */
    private static BelsatroMigrationOverride migrationOverride;

    /**
     * Looper of the realm thread; isWriteLooper compares against it to detect calls made from
     * inside a running transaction.
     */
    private Looper threadLooper;
    private RealmConfiguration realmConfiguration;
    /**
     * Opened on the executor thread and used only there; every submitted helper receives this same
     * instance.
     */
    private Realm threadRealm;
    private ExecutorService thread;

    /**
     * Schema version numbers, strictly increasing in declaration order, with gaps allowed. The
     * last one becomes REALM_VERSION, and VERSION_2201 is the oldest stored version that is
     * migrated rather than deleted.
     */
    static final class BelsatroRealmVersion {
        static final int VERSION_2000 = 70;

        static final int VERSION_2001 = 71;
        static final int VERSION_2002 = 72;
        static final int VERSION_2003 = 73;
        static final int VERSION_2004 = 74;
        static final int VERSION_2005 = 75;
        static final int VERSION_2006 = 76;
        static final int VERSION_2007 = 77;

        static final int VERSION_2100 = 84;
        static final int VERSION_2101 = 85;

        static final int VERSION_2200 = 94;
        static final int VERSION_2201 = 95;

        static final int VERSION_2300 = 97;
        static final int VERSION_2301 = 98;
        static final int VERSION_2302 = 99;
        static final int VERSION_2303 = 100;
        static final int VERSION_2304 = 101;
        static final int VERSION_2305 = 102;
        static final int VERSION_2306 = 103;
        static final int VERSION_2307 = 104;
        static final int VERSION_2308 = 105;
        static final int VERSION_2309 = 106;
        static final int VERSION_2310 = 107;
        static final int VERSION_2311 = 108;
        static final int VERSION_2312 = 109;

        static final int VERSION_2400 = 110;
        static final int VERSION_2500 = 111;
        static final int VERSION_2600 = 112;
        static final int VERSION_2610 = 113;
        static final int VERSION_2620 = 114;

        static final int VERSION_2700 = 120;
        static final int VERSION_2701 = 121;

        static final int VERSION_2800 = 126;
        static final int VERSION_2801 = 127;
        static final int VERSION_2802 = 128;

        static final int VERSION_2900 = 130;
        static final int VERSION_2910 = 131;

        static final int VERSION_2911 = 133;
    }

    /**
     * Current schema version, 133. It is given to Realm, and on each start it is compared with the
     * version stored in preferences.
     */
    private static final int REALM_VERSION = BelsatroRealmVersion.VERSION_2911;

    /**
     * Returns as soon as the setup task is queued; the realm itself is opened asynchronously. A
     * second call throws, even if the first setup task failed, because instance is assigned before
     * that task runs.
     */
    public static void init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("BelsatroRealm already initialized");
        }
        long init = System.currentTimeMillis();
        instance = new BelsatroRealm();
        // One thread runs tasks in submission order, so the setup task queued just below always
        // runs before any transaction task.
        instance.thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Belsatro-realm", true));
        instance.thread.execute(() -> {
            // Prepares a Looper on the executor thread if it has none, so threadLooper is non-null
            // and isWriteLooper can recognise this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            Realm.init(context);
            RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                    .name(DB_NAME)
                    .modules(new BelsatroRealmModule())
                    .allowQueriesOnUiThread(true)
                    .allowWritesOnUiThread(true)
                    .schemaVersion(REALM_VERSION);

            // Integer.MIN_VALUE means no stored version, as on a first run, and falls into the
            // delete branch. For example, a stored 94 deletes the file if a migration is needed,
            // while a stored 95 or higher uses BelsatroSdkRealmMigration.
            final int oldVersion = BelsatroSettings.getPreferences().getInt(REALM_VERSION_PREFERENCE,
                    Integer.MIN_VALUE);

            // databases older than this version are deleted instead of migrated
            if (migrationOverride != null
                    && migrationOverride.overrideMigration(builder, oldVersion, REALM_VERSION)) {
                // An override that returns true has configured the builder itself, so neither
                // default branch runs.
                Logger2.logError(BelsatroRealm.TAG, "migration overridden");
            } else if (oldVersion < BelsatroRealmVersion.VERSION_2201) {
                builder.deleteRealmIfMigrationNeeded();
            } else {
                builder.migration(new BelsatroSdkRealmMigration());
            }

            instance.realmConfiguration = builder.build();
            // Records the current version so the next start compares against it.
            BelsatroSettings.getPreferences().putInt(REALM_VERSION_PREFERENCE, REALM_VERSION);

            instance.threadRealm = Realm.getInstance(instance.realmConfiguration);
            Logger2.logDebug(TAG, "Realm: " + instance.threadRealm.getPath());
            // Assigned last; until this runs, isWriteLooper returns false even on this thread.
            instance.threadLooper = Looper.myLooper();
        });
    }

    /**
     * Throws only before init has been called; it does not wait for the asynchronous setup to
     * finish.
     */
    public static BelsatroRealm getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BelsatroRealm not yet initialized");
        }
        return instance;
    }

    /**
     * Size of the realm file in mebibytes, for example 5,242,880 bytes gives 5.0. Returns 0 while
     * the setup task has not yet built the configuration.
     */
    private double getRealmDBSizeInMB() {
        if (realmConfiguration == null) return 0;
        File file = new File(realmConfiguration.getPath());
        return file.length() / (1024d * 1024d);
    }

    public static void setMigrationOverride(BelsatroMigrationOverride migrationOverride) {
        BelsatroRealm.migrationOverride = migrationOverride;
    }

    /**
     * Each call builds a new GsonBuilder, so the three public getters can add their own options
     * without affecting one another.
     */
    private static GsonBuilder getGsonParserBuilder() {
        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> aClass) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                        // Skips only fields declared directly by RealmObject, so subclasses are
                        // mapped through their own model fields alone.
                        return fieldAttributes.getDeclaringClass().equals(RealmObject.class);
                    }
                })
                .registerTypeAdapter(Date.class, new ZuluDateDeserializer("yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .registerTypeAdapter(BelsatroCustomData.class, new CustomDataDeserializer())
                .registerTypeAdapter(new TypeToken<RealmList<BelsatroRealmString>>() {
                }.getType(), new RealmBelsatroStringListConverter())
                .registerTypeAdapter(new TypeToken<RealmList<String>>() {
                }.getType(), new RealmStringListConverter());
    }

    public static Gson getGsonParser() {
        return getGsonParserBuilder().create();
    }

    public static Gson getExposeGsonParser() {
        return getGsonParserBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * When parsing, also skips any field whose declared type is a RealmObject or RealmList
     * subtype, so nested models and lists stay unset. Serialization still includes them.
     */
    public static Gson getRealmSkippingGsonParser() {
        return getGsonParserBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }

            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                return RealmObject.class.isAssignableFrom(fieldAttributes.getDeclaredClass()) ||
                        RealmList.class.isAssignableFrom(fieldAttributes.getDeclaredClass());
            }
        }).create();
    }

    /**
     * Parses dates in the pattern passed in and reads them as UTC; the trailing Z in the pattern
     * is matched as a literal character, not as a zone.
     */
    private static class ZuluDateDeserializer implements JsonDeserializer<Date> {
        private final SimpleDateFormat timeFormat;
        private static final String TAG = "ZuluTimeDeserializer";

        ZuluDateDeserializer(String pattern) {
            timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @SuppressWarnings("UnnecessaryContinue")
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A string that does not match the pattern gives a null Date instead of a
            // JsonParseException, so one bad date does not fail the whole object.
            final String dateString = json.getAsString();
            Date date;
            try {
                date = timeFormat.parse(dateString);
            } catch (Exception e) {
                date = null;
                Logger2.logInfoThrowable(e, TAG, "Error parsing date!");
            }
            return date;
        }
    }

    /**
     * Maps a RealmList of BelsatroRealmString wrappers to a plain JSON array of their values, and
     * back again.
     */
    private static class RealmBelsatroStringListConverter implements JsonSerializer<RealmList<BelsatroRealmString>>,
            JsonDeserializer<RealmList<BelsatroRealmString>> {
        @Override
        public JsonElement serialize(RealmList<BelsatroRealmString> stringList, Type type, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            for (BelsatroRealmString string : stringList) {
                array.add(string.getValue());
            }
            return array;
        }

        @Override
        public RealmList<BelsatroRealmString> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            RealmList<BelsatroRealmString> stringList = new RealmList<>();
            // Expects a JSON array. Each element becomes a new, unmanaged BelsatroRealmString
            // holding element.getAsString().
            JsonArray array = json.getAsJsonArray();
            for (JsonElement element : array) {
                BelsatroRealmString string = new BelsatroRealmString();
                string.setValue(element.getAsString());
                stringList.add(string);
            }
            return stringList;
        }
    }

    /**
     * Same mapping for a RealmList of plain strings; on output each string goes through the
     * serialization context.
     */
    private static class RealmStringListConverter implements JsonSerializer<RealmList<String>>, JsonDeserializer<RealmList<String>> {
        @Override
        public JsonElement serialize(RealmList<String> stringList, Type type, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            for (String string : stringList) {
                array.add(context.serialize(string));
            }
            return array;
        }

        @Override
        public RealmList<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            RealmList<String> stringList = new RealmList<>();
            JsonArray array = json.getAsJsonArray();
            for (JsonElement element : array) {
                stringList.add(element.getAsString());
            }
            return stringList;
        }
    }

    /**
     * Stores the element's JSON text verbatim; BelsatroCustomData.getJSON parses it back on
     * demand.
     */
    private static class CustomDataDeserializer implements JsonDeserializer<BelsatroCustomData> {
        private static final String TAG = "CustomDataDeserializer";

        @Override
        public BelsatroCustomData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Any JSON element is kept, but only an object can later be read back through getJSON.
            BelsatroCustomData customData = new BelsatroCustomData();
            Logger2.logDebug(TAG, "CustomData: %s", json.toString());
            customData.setCustomData(json.toString());
            return customData;
        }
    }

    /**
     * True only on the realm thread, and only after setup has recorded its Looper; other threads
     * have no Looper or a different one.
     */
    private static boolean isWriteLooper() {
        Looper myLooper = Looper.myLooper();
        return myLooper != null && myLooper.equals(instance.threadLooper);
    }

    /**
     * getData waits on a future that this same single thread must run. Calling it from inside a
     * transaction would therefore wait on itself forever, so this throws instead.
     */
    private static void checkWriteLooper() {
        if (isWriteLooper()) {
            throw new IllegalStateException("Can not call BelsatroRealm transaction within another BelsatroRealm transaction");
        }
    }

    /**
     * Returns at once. A WorkService task submits the helper and waits on it only to log an
     * interruption or failure, so the caller sees the outcome only through the helper's listeners.
     */
    static <Data> void postTransaction(BelsatroRealmHelper<Data> belsatroRealmHelper) {
        WorkService.execute(() -> {
            Future<Data> dataFuture = submitBelsatroTransaction(belsatroRealmHelper);
            try {
                dataFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                Logger2.logInfoThrowable(e, TAG, "Error executing Belsatro Realm Data Future transaction");
            }
        });
    }

    /**
     * Blocks the caller until the realm thread has run the helper, then returns its result.
     * Returns null if waiting was interrupted or the task failed.
     */
    static <Data> Data getData(BelsatroRealmHelper<Data> belsatroRealmHelper) {
        Future<Data> dataFuture = submitBelsatroTransaction(belsatroRealmHelper);
        Data data = null;
        try {
            data = dataFuture.get();
            BelsatroRealmHelper.TransactionResultListener<Data> resultListener = belsatroRealmHelper.getResultListener();
            if (resultListener != null) {
                final Data resultData = data;
                WorkService.runOnMain(() -> resultListener.onTransactionResult(resultData));
            }
        } catch (InterruptedException | ExecutionException e) {
            Logger2.logInfoThrowable(e, TAG, "Error realm transaction");
        }
        return data;
    }

    /**
     * Checks the calling thread, then queues the helper behind every earlier task, including
     * init's setup, and hands it the shared threadRealm.
     */
    private static <Data> Future<Data> submitBelsatroTransaction(BelsatroRealmHelper<Data> belsatroRealmHelper) {
        checkWriteLooper();
        return instance.thread.submit(() -> belsatroRealmHelper.executeTransactions(instance.threadRealm));
    }
}
