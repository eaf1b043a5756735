/*
 * Owns the app's single encrypted Realm database of tag masters, spot custom ids and spot
 * divisions, and offers reads and batched writes on it. The first getInstance call builds the
 * configuration. When a network is connected and the file has grown to at least 1.15 times its
 * recorded size, it also compacts the file on a background thread, and getRealm returns null for
 * that whole time. Callers open an instance with getRealm, pass it to the find, write, replace and
 * upsert methods, and release it with closeRealm. Writes run on the caller's thread in
 * transactions of up to 100 items, so an exception can leave earlier batches committed.
 */
package jp.lanrador.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.master.ConfigResponse;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.master.TextFields;
import jp.lanrador.master.UnregisteredRegistry;
import jp.lanrador.master.UnusableId;
import jp.lanrador.util.FileUtils;
import jp.lanrador.util.Logger;

public class MasterRealmManager {
    /**
     * Largest number of items written or deleted in one transaction by the batched loops below.
     */
    private final int batchSize = 100;

    /**
     * Set before the compaction task is submitted and cleared by the executor thread when it ends.
     * It is volatile so callers of getRealm and isCompacting on other threads see the change.
     */
    private volatile boolean compacting;
    /**
     * Volatile so the double-checked creation in getInstance never hands out a reference before
     * the constructor has finished.
     */
    private static volatile MasterRealmManager instance;
    private Context context;

    /**
     * Stays null if building the configuration throws in initRealm.
     */
    private RealmConfiguration configuration;

    private MasterRealmManager(Context context) {
        // Runs before this.context is assigned, so initRealm must use its parameter and not the
        // field.
        initRealm(context);
        this.context = context;
    }
    /**
     * Double-checked creation. The context passed on later calls is ignored once the instance
     * exists.
     */
    public static MasterRealmManager getInstance(Context context) {
        if(instance == null) {
            synchronized (MasterRealmManager.class) {
                if(instance == null) {
                    instance = new MasterRealmManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Realm を初期化し、ファイルサイズが肥大化していればバックグラウンドでコンパクトします。
     * 取得には {@link #getRealm()} を使います。
     */
    private void initRealm(final Context context) {

        try {

            // Realm init
            Realm.init(context);
            // Schema version 3 arrives as newVersion in SchemaMigration.migrate. Raising it needs
            // a matching step there, or the migration loop runs without changing anything.
            this.configuration = new RealmConfiguration.Builder()
                    .name("lanrador.realm")
                    .encryptionKey(HttpUtil.getRealmEncryptionKey(context))
                    .schemaVersion(3L)
                    .migration(new SchemaMigration())
                    .modules(new RealmLibraryModule())
                    .build();

        } catch (Exception ex) {
            // A failure here is only logged, and the file-size check below still runs.
            Logger.warn("", ex);
        }

        // 容量肥大化を検知しコンパクトしてみる
        final SharedPreferences prefs = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        // A stored size of 0 means no size was recorded yet: the current size becomes the baseline,
        // and the compaction check below is skipped.
        long lastFileSize = prefs.getLong("realm_last_file_size", 0);
        // Same directory and file name that deleteRealmFiles removes.
        File file = new File(context.getFilesDir()+"/lanrador.realm");
        // A missing file counts as size 0, which also skips compaction below.
        long currentFileSize = file != null && file.exists() ? file.length() : 0;
        if (lastFileSize == 0) prefs.edit().putLong("realm_last_file_size", currentFileSize).apply();

        Logger.info("lastFileSize:"+lastFileSize+" currentFileSize:"+currentFileSize);

        // Compaction is only attempted while LanraDorUtils reports a network connection.
        if(LanraDorUtils.isNetworkConnected(context)) {

            // When lastFileSize is 0 this double division gives Infinity or NaN instead of
            // throwing, and the lastFileSize != 0 test below discards it.
            final double rate = (double) currentFileSize / lastFileSize;

            // Example: with a recorded size of 1,000,000 bytes, a file of 1,150,000 bytes gives a
            // rate of 1.15 and is compacted. A file of 1,149,999 bytes is not.
            if (lastFileSize != 0 && currentFileSize != 0 && rate >= 1.15) {

                // Set before submitting, so getRealm already returns null before the task starts
                // and cannot open instances that would hold the file during compaction.
                compacting = true;
                // A new single-thread executor is made for each compaction, and the task shuts it
                // down itself once it ends.
                final ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Realm.compactRealm returns false without compacting while an
                            // instance of this file is still open. The stored size below is
                            // updated whatever it returns.
                            Realm.compactRealm(configuration);
                            // After a successful compaction the baseline is the compacted file's
                            // size, so growth is measured against it.
                            prefs.edit().putLong("realm_last_file_size", file.length()).apply();

                        } catch (Exception e) {

                            // If compaction throws, the database files are deleted, so the next
                            // Realm.getInstance creates a new, empty database.
                            deleteRealmFiles(context);
                            Logger.error("", e);

                        }

                        // release
                        compacting = false;
                        // Shutting down from inside the running task lets it finish, and then the
                        // executor's thread ends.
                        executorService.shutdown();
                    }
                });
            }

        }

    }

    /**
     * Removes the database file and its .lock and .management companions in the files directory. A
     * failure on one path is logged and the remaining paths are still tried.
     */
    private void deleteRealmFiles(Context context) {
        String path = context.getFilesDir() + "/";
        String masterRealmPath = "lanrador.realm";
        String[] realmPaths = {
                masterRealmPath,
                masterRealmPath + ".lock",
                masterRealmPath + ".management"
        };
        Logger.info("recoveryRealm dir:" + path);
        for (String realmPath : realmPaths) {
            realmPath = path + realmPath;
            try {
                Logger.info("recoveryRealm start delete path:" + realmPath);
                FileUtils.delete(realmPath);
                Logger.info("recoveryRealm start delete complete:" + realmPath);
            } catch (Exception e) {
                Logger.warn("recoveryRealm delete error", e);
            }
        }
        Logger.info("recoveryRealm finish");
    }

    // region getter | setter

    public Realm getRealm() {

        // Returns null while compaction runs or when opening fails. Callers must check for null
        // and close each instance they get, for example through closeRealm.
        if(compacting)
            return null;

        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);

        } catch (Exception ex) {
            Logger.error("", ex);
        }

        return realm;
    }

    /**
     * Returns true only when close completed. Returns false for null or when close throws.
     */
    public boolean closeRealm(final Realm realm) {

        if(realm == null)
            return false;

        try {

            realm.close();

            return true;

        } catch(Exception ex) {
            Logger.error("", ex);
        }

        return false;
    }

    public boolean isCompacting() {
        return compacting;
    }

    // endregion

    // region master

    public TagData findByIdentifier(Realm realm, String identifier) {

        // The identifier is matched case-insensitively, so "AB" finds a record stored as "ab". A
        // null realm or empty identifier returns null without a query.
        if(realm == null || TextUtils.isEmpty(identifier))
            return null;

        try {

            MasterRecord realmObject = realm.where(MasterRecord.class)
                    .equalTo("identifier", identifier, Case.INSENSITIVE)
                    .findFirst();

            return TagData.fromRealm(realmObject);

        } catch (LinkageError e) {

            Logger.warn("", e);

        } catch (Exception ex) {

            Logger.warn("", ex);

        }

        return null;
    }

    /**
     * Same as the five-argument form with no log record, so each deleted master registers only its
     * own identifier as unregistered.
     */
    public boolean writeMasters(final Realm realm, final List<TagData> masters,
                                final long writeTime, final boolean isDevelop) {

        return writeMasters(realm, masters, writeTime, null, isDevelop);

    }

    /**
     * Returns false without touching the realm for a null or empty list. Otherwise it returns true
     * after all batches, or false on any exception, and batches committed before the failure stay
     * written. Deleted masters are gathered during the write batches and removed in a second pass.
     */
    public boolean writeMasters(final Realm realm, final List<TagData> masters,
                                final long writeTime, final LogRecord logRecord,
                                final boolean isDevelop) {

        if(masters == null || masters.size() == 0)
            return false;

        // The loops index into this snapshot, so changes to the caller's list during the call do
        // not shift positions.
        final List<TagData> copy = new ArrayList<>();
        copy.addAll(masters);

        // デリートID用にリスト
        final List<String> deleteIds = new ArrayList<>();

        try {

            // Example: 250 masters give transactions starting at 0, 100 and 200. The inner bound
            // stops the last one at index 249.
            for(int i = 0; i < copy.size(); i += batchSize) {

                final int index = i;
                // executeTransaction runs synchronously on the calling thread and commits each
                // batch on its own.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        for(int insert = index; insert < index + batchSize && insert < copy.size(); insert++) {

                            TagData master = copy.get(insert);

                            if (master == null)
                                continue;

                            // Deleted masters are not removed inside this transaction. Their
                            // identifiers wait for the delete pass after all writes.
                            if(master.isDeleted()) {

                                Logger.debug("RealmManager setMaster deleted|"+master.getIdentifier());

                                deleteIds.add(master.getIdentifier());

                                // With a log record, every id in its comma-separated lanrador ids
                                // is registered, not just this identifier.
                                if(logRecord == null) {
                                    Logger.debug("RealmManager setMaster deleted one");
                                    UnregisteredRegistry.getInstance().register(master.getIdentifier());
                                }else{
                                    Logger.debug("RealmManager setMaster deleted all of log");
                                    UnregisteredRegistry.getInstance().registerAll(
                                            LanraDorUtils.splitCsv(logRecord.getLanradorIds()));
                                }

                            } else {

                                Logger.debug("RealmManager setMaster registered|"+master.getIdentifier());

                                Logger.debug("RealmManager write validation|" + isDevelop);

                                // Validation never blocks the write: an invalid master is still
                                // stored below and only logged to ErrorLogCache, and only when a
                                // context is held.
                                if (isDevelop) {

                                    TagLogEntry.ValidationResult result = master.validate();

                                    Logger.debug("RealmManager write validated |" + master.getIdentifier() + "|" + result.isValid());
                                    if (!result.isValid()) {
                                        Logger.debug("RealmManager write validated context|" + context);
                                        if (context != null) {

                                            TagLogEntry tagLogEntry = TagLogEntry.create(Long.toString(writeTime), master, TagLogEntry.EventSource.WRITING_REALM, result);
                                            ErrorLogCache.getInstance().addLog(tagLogEntry);

                                        }
                                    }

                                }

                                // A detached object copied with copyToRealmOrUpdate replaces any
                                // stored row that has the same identifier primary key.
                                final MasterRecord masterRecord = new MasterRecord();
                                masterRecord.setIdentifier(master.getIdentifier());
                                masterRecord.setSpotid(master.getSpotId());
                                masterRecord.setEntityNumber(master.getEntityNumber());
                                masterRecord.setSecFrame(master.getSecFrame());
                                masterRecord.setType(master.getType());
                                masterRecord.setDetails(master.getDetails());
                                // A null or empty rssi is stored as "".
                                masterRecord.setRssi(TextUtils.isEmpty(master.getRssi()) ? "" : master.getRssi());
                                // Every record written in one call gets the same writeTime.
                                masterRecord.setTimestamp(writeTime);
                                bgRealm.copyToRealmOrUpdate(masterRecord);

                                UnregisteredRegistry.getInstance().tryUnregister(master.getIdentifier());

                            }

                        }

                    }

                });

            }

            // Because this pass runs after all writes, an identifier that appears in one list both
            // as deleted and not deleted ends up removed.
            Logger.debug("RealmManager setMaster deleteIds.size()|"+deleteIds.size());
            if(deleteIds.size() > 0) {
                for (int i = 0; i < deleteIds.size(); ) {

                    List<String> idsToDelete = new ArrayList<>();

                    // Clamps the batch end to the list size. For example, 150 ids give the slices
                    // 0 to 100 and 100 to 150.
                    int end = i + batchSize > deleteIds.size() ? deleteIds.size() : i + batchSize;
                    Logger.debug("RealmManager setMaster i|"+i);
                    Logger.debug("RealmManager setMaster endIndex|"+end);
                    idsToDelete.addAll(deleteIds.subList(i, end));
                    Logger.debug("RealmManager setMaster specificIds.size()|"+idsToDelete.size());

                    i += batchSize;

                    if(idsToDelete.size() > 0) {

                        // The query runs outside a transaction. Its live results are deleted in
                        // the following transaction, and the isValid check there guards against
                        // results that became unusable in between.
                        final RealmResults<MasterRecord> deleteMasters = realm.where(MasterRecord.class)
                                .in("identifier", idsToDelete.toArray(new String[idsToDelete.size()]))
                                .findAll();

                        Logger.debug("RealmManager setMaster deleteMasters.size()|"+deleteMasters.size());

                        if (deleteMasters != null && deleteMasters.size() > 0) {

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm bgRealm) {

                                    Logger.debug("RealmManager setMaster delete execute");

                                    if(deleteMasters.isValid()) {
                                        Logger.debug("RealmManager setMaster delete start");
                                        deleteMasters.deleteAllFromRealm();
                                        Logger.debug("RealmManager setMaster delete finish");
                                    }

                                }
                            });

                        }

                    }
                }
            }
            // True even when some deleted identifiers had no stored row.
            return true;

        } catch (Exception ex) {

            Logger.warn("", ex);

            return false;
        }

    }

    /**
     * Collects the config's tag data entries that have a custom id, a spot id and an entity
     * number, where "-" counts as no value, and passes them to upsertCustomIds.
     */
    public boolean importCustomIds(Realm realm, ConfigResponse config) {

        final List<TextFields> customIds = new ArrayList<>();

        // カスタムIDの一覧を作成＆不正な値は紐づけをしない
        for (TagData tagData : config.getTagDataList()) {

            if (TextUtils.isEmpty(tagData.getCustomId()))
                continue;

            final TextFields textFields = new TextFields();
            textFields.setCustomId(tagData.getCustomId());
            textFields.setSpotId(tagData.getSpotId());

            if (TextUtils.isEmpty(textFields.getSpotId()) || textFields.getSpotId().equals("-"))
                continue;

            textFields.setEntityNumber(tagData.getEntityNumber());

            if (TextUtils.isEmpty(textFields.getEntityNumber()) || textFields.getEntityNumber().equals("-"))
                continue;

            customIds.add(textFields);

        }

        // Upsert rather than replace, so stored rows for spot and entity pairs absent from the
        // config remain.
        return upsertCustomIds(realm, customIds);
    }

    /**
     * Deletes every stored custom id row, then inserts the given list in batches. A null or empty
     * list returns true and leaves the stored rows untouched. The clear commits in its own
     * transaction first, so an exception in a later batch leaves only the batches committed before
     * it.
     */
    public boolean replaceCustomIds(final Realm realm, List<TextFields> customIds) {

        if(customIds == null || customIds.size() == 0)
            return true;

        final List<TextFields> copy = new ArrayList<>();
        copy.addAll(customIds);

        try {

            // カスタムID情報をクリア
            RealmResults<SpotCustomId> realmResults = realm.where(SpotCustomId.class)
                    .findAll();
            if(realmResults != null && realmResults.size() > 0) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        if(realmResults.isValid()) {
                            realmResults.deleteAllFromRealm();
                        }
                    }
                });
            }

            for(int i = 0; i < copy.size(); i += batchSize) {

                final int index = i;
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        for(int insert = index; insert < index + batchSize && insert < copy.size(); insert++) {

                            TextFields textFields = copy.get(insert);

                            // Entries without a custom id are skipped. Duplicate pairs each get
                            // their own row, since SpotCustomId has no primary key.
                            if(textFields == null || TextUtils.isEmpty(textFields.getCustomId()))
                                continue;

                            SpotCustomId customId = bgRealm.createObject(SpotCustomId.class);
                            customId.setSpotid(textFields.getSpotId());
                            customId.setEntityNumber(textFields.getEntityNumber());
                            customId.setCustomid(textFields.getCustomId());

                        }

                    }

                });

            }
            return true;

        } catch (Exception ex) {

            Logger.warn("", ex);

            return false;
        }
    }

    /**
     * Runs one transaction per entry: it deletes every row for that spot id and entity number,
     * then inserts the new custom id. Returns true for a null or empty list. It returns false on
     * an exception, and entries handled before it stay committed.
     */
    public boolean upsertCustomIds(Realm realm, List<TextFields> customIds) {

        if(customIds == null || customIds.size() == 0)
            return true;

        final List<TextFields> copy = new ArrayList<>();
        copy.addAll(customIds);

        try {

            for(int i = 0; i < copy.size(); i++) {

                TextFields textFields = copy.get(i);

                if(textFields == null)
                    continue;

                // Queried outside the transaction and deleted inside it. Removing all matches
                // keeps at most one row per pair after the insert.
                final RealmResults<SpotCustomId> realmResults = realm.where(SpotCustomId.class)
                        .equalTo("spotid", textFields.getSpotId())
                        .equalTo("entityNumber", textFields.getEntityNumber())
                        .findAll();

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        if(realmResults != null && realmResults.isValid()) {
                            realmResults.deleteAllFromRealm();
                        }

                        // An empty custom id only deletes: the pair's old rows are gone and no new
                        // row is created.
                        if(TextUtils.isEmpty(textFields.getCustomId())) {
                            return;
                        }

                        SpotCustomId realmObject = bgRealm.createObject(SpotCustomId.class);
                        realmObject.setSpotid(textFields.getSpotId());
                        realmObject.setEntityNumber(textFields.getEntityNumber());
                        realmObject.setCustomid(textFields.getCustomId());

                    }
                });

            }
            return true;

        } catch(Exception ex) {

            Logger.warn("", ex);

        }

        return false;
    }

    /**
     * Sets the found custom id on the passed object and returns that same object. When no custom
     * id is found, the object is returned unchanged.
     */
    public TagData fillCustomId(Realm realm, TagData tagData) {

        if(tagData == null)
            return null;

        String customId = findCustomId(realm, tagData.getSpotId(), tagData.getEntityNumber());

        if(TextUtils.isEmpty(customId))
            return tagData;

        tagData.setCustomId(customId);

        return tagData;

    }

    /**
     * Empty values and "-" mean no spot or entity number, and return null without a query. The
     * first matching row wins when several exist. Exceptions are logged and give null.
     */
    public String findCustomId(Realm realm, String spotId, String entityNumber) {

        if(TextUtils.isEmpty(spotId) || TextUtils.isEmpty(entityNumber)
                || spotId.equals("-") || entityNumber.equals("-"))
            return null;

        try {

            SpotCustomId realmObject = realm.where(SpotCustomId.class)
                    .equalTo("spotid", spotId)
                    .equalTo("entityNumber", entityNumber)
                    .findFirst();

            if(realmObject == null)
                return null;

            return realmObject.getCustomid();

        } catch (Exception ex) {

            Logger.warn("", ex);

        }

        return null;

    }

    /**
     * Unlike replaceCustomIds, this always clears every stored division first, so a null or empty
     * list leaves the table empty and returns true.
     */
    public boolean replaceDivisions(final Realm realm, List<UnusableId> spotDivisions) {

        List<UnusableId> copy = new ArrayList<>();

        if(spotDivisions != null && spotDivisions.size() >= 0)
            copy.addAll(spotDivisions);

        try {

            RealmResults<SpotDivision> realmResults = realm.where(SpotDivision.class)
                    .findAll();

            if(realmResults != null) {

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        if(realmResults.isValid()) {
                            realmResults.deleteAllFromRealm();
                        }
                    }
                });

            }

            if(copy.size() == 0)
                return true;

            for(int i = 0; i < copy.size(); i += batchSize) {

                final int index = i;
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        for(int insert = index; insert < index + batchSize && insert < copy.size(); insert++) {

                            UnusableId unusable = copy.get(insert);

                            // Entries with idDiv -1 are not stored, which keeps -1 free as
                            // findDivision's not-found result.
                            if(unusable == null || TextUtils.isEmpty(unusable.getSpotId())
                                    || unusable.getIdDiv() == -1)
                                continue;

                            SpotDivision spotDivision = bgRealm.createObject(SpotDivision.class);
                            spotDivision.setSpotid(unusable.getSpotId());
                            spotDivision.setDivision(unusable.getIdDiv());

                        }

                    }

                });

            }
            return true;

        } catch (Exception ex) {

            Logger.warn("", ex);

            return false;
        } finally {
            // Cancels a transaction left open on this realm when the method ends, so the instance
            // is not left inside a write.
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }

    }

    /**
     * Returns the division of the first row for the spot, or -1 when there is none or the query
     * throws.
     */
    public int findDivision(Realm realm, String spotId) {

        try {

            SpotDivision realmObject = realm.where(SpotDivision.class)
                    .equalTo("spotid", spotId)
                    .findFirst();

            if(realmObject == null)
                return -1;

            return realmObject.getDivision();

        } catch (Exception ex) {

            Logger.warn("", ex);

        }

        return -1;

    }


    /**
     * マイグレーションクラス
     *
     * （DBバージョンが変わると、下記のメソッドが呼び出されます。）
     *
     */
    public class SchemaMigration implements RealmMigration {

        /**
         * Applies one step per version from oldVersion up to newVersion. Example: a version 1 file
         * going to 3 first creates AvailableDevice at i = 1, then at i = 2 drops its type key and
         * makes iBeaconUuid the primary key. The steps must stay in this order, since the second
         * one edits the class the first one created.
         */
        @Override
        public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {

            Logger.debug("Migration migrate oldVersion|" + oldVersion);
            Logger.debug("Migration migrate newVersion|" + newVersion);

            RealmSchema schema;
            for (long i = oldVersion; i < newVersion; ++i) {

                Logger.debug("Migration migrate i|" + i);

                if (i == 1) {

                    // v1 -> v2
                    schema = realm.getSchema();
                    if (schema != null) {
                        schema.create("AvailableDevice")
                                .addField("type", String.class, FieldAttribute.PRIMARY_KEY)
                                .addField("manufacturerId", String.class)
                                .addField("iBeaconUuid", String.class);
                    }

                } else if (i == 2 ) {

                    // v2 -> v3
                    schema = realm.getSchema();
                    if (schema != null) {
                        schema.get("AvailableDevice")
                                .removeField("type")
                                .addPrimaryKey("iBeaconUuid");
                    }

                }
            }
        }
    }

}
