/*
 * Helpers for the HTTP layer: URL encoding, turning Param arrays into query strings or maps,
 * deflating request bodies, the common request parameters, and device identifiers. prepareUuid
 * runs on a background thread and reconciles the UUID stored in the .pu file and the advertising
 * ID last sent, stored in .ad, with the server through AdvertisingManager. getUuid and
 * buildCommonParams later read that stored UUID. getRealmEncryptionKey keeps a random key in
 * SharedPreferences and creates it on first use.
 */
package jp.lanrador.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;

import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.beaconlog.AesCipher;
import jp.lanrador.sync.AdvertisingIdSetter;
import jp.lanrador.sync.AdvertisingManager;
import jp.lanrador.util.AdvertisingIdProvider;
import jp.lanrador.util.Logger;

public class HttpUtil {
    /**
     * One Deflater shared by every deflate call; deflate resets it after each use so the next call
     * starts a fresh stream.
     */
    private static Deflater deflater = new Deflater();

    public static String urlEncode(String str) {
        String encoded = null;
        try {
            // Turns URLEncoder's form encoding into percent-encoding: "a b*~" becomes "a%20b%2A~".
            // If encoding fails, null is returned.
            encoded = URLEncoder.encode(str, "utf-8").replace("+", "%20")
                    .replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    private static String createTgcIdentifier() {
        // A random UUID in its 36-character text form.
        String uuid = UUID.randomUUID().toString();
        Logger.debug("HttpRequestUtil createTGCIdentifier|" + uuid);
        return uuid;
    }

    private static void writeUuid(final String filepath, final String uuid,
            final boolean doEncryption) {
        Logger.debug("HttpRequestUtil writeUuid|" + filepath + "|" + uuid + "|" + doEncryption);
        try {
            File f = new File(filepath);
            // mkdirs also creates any missing ancestors of the parent directory.
            if (f.getParentFile() == null || !f.getParentFile().exists())
                f.getParentFile().mkdirs();

            if (!f.exists())
                f.createNewFile();

            PrintWriter pw = new PrintWriter(
                    new BufferedWriter(new FileWriter(f, false)));
            String writeTo = uuid;
            if (doEncryption) {
                writeTo = HttpUtil.encryptUuid(uuid);
            }
            // println adds a line break; readUuid joins lines without separators, so the value
            // reads back without it.
            pw.println(writeTo);
            pw.close();
        } catch (IOException e) {
            Logger.error("", e);
        }
    }

    private static String encryptUuid(String orig) {
        String encryptKey = orig + "since_tgc_v102_key";
        // Returns the cipher's Base64 text, or null after logging when the cipher fails.
        try {
            orig = AesCipher.encryptToBase64("lanrador", encryptKey);
        } catch (Exception e) {
            Logger.error("", e);
            orig = null;
        }

        return orig;
    }

    private static String createRealmEncryptKey() {
        Logger.debug("HttpRequestUtil createRealmEncryptKey start");
        // The key is the hex text of 64 bytes from SecureRandom.
        byte[] bytes = new byte[64];
        new SecureRandom().nextBytes(bytes);
        final String key = LanraDorUtils.bytesToHex(bytes);
        Logger.debug("HttpRequestUtil createRealmEncryptKey finish new key");
        return key;
    }

    /**
     * Reads the whole file and joins its lines without separators. A missing file is logged and
     * yields null. With doDecryption set, the value is returned only if LanraDorUtils.isUuid
     * accepts it; otherwise the result is null.
     */
    private static String readUuid(final String filepath,
            final boolean doDecryption) {
        Logger.debug("HttpRequestUtil readUuid|" + filepath);
        // A null path, as when no Context was given, yields null without touching the file system.
        if (filepath == null)
            return null;
        final File f = new File(filepath);
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            StringBuilder builder = new StringBuilder();
            String line;
            String readValue = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            readValue = builder.toString();
            Logger.debug("HttpRequestUtil readUuid result|" + readValue + "|"
                    + doDecryption);
            if (!doDecryption) {
                return readValue;
            }

            if (LanraDorUtils.isUuid(readValue)) {
                return readValue;
            }
        } catch (IOException e) {
            Logger.error("", e);
        }
        return null;
    }

    public static void prepareUuid(final Context context,
            final Runnable finished) {
        Logger.debug("HttpRequestUtil prepareUUID start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasUuid;
                boolean hasAdid;
                String uuid = HttpUtil.getPrivateUuid(context);
                // TextUtils.isEmpty treats null and empty alike, so a missing file and a value
                // failing the UUID check both count as no UUID.
                hasUuid = !TextUtils.isEmpty(uuid);
                Logger.debug("HttpRequestUtil prepareUUID|" + uuid + "||"
                        + hasUuid);

                String currentAdid = AdvertisingIdProvider.getAdvertisingId(context);
                hasAdid = !TextUtils.isEmpty(currentAdid);
                Logger.debug("HttpRequestUtil currentAdid|" + currentAdid + "||"
                        + hasAdid);

                if (hasUuid) {
                    boolean sendData;

                    String adid = HttpUtil.getAdvertisingId(context);
                    Logger.debug("HttpRequestUtil prepareUUID has-uuid adids|"
                            + adid + "||" + currentAdid);
                    // Sends only when an advertising ID is available and either none is stored or
                    // it differs; stored "A" with current "B" sends, stored "B" with current "B"
                    // does not.
                    sendData = hasAdid
                            && (TextUtils.isEmpty(adid) || currentAdid
                                    .compareTo(adid) != 0);
                    if (sendData) {
                        Logger.debug("HttpRequestUtil prepareUUID has-uuid send newer adid|"
                                + currentAdid);
                        AdvertisingManager am = new AdvertisingManager(context);
                        AdvertisingIdSetter.Result result = am
                                .fetchWithParam(currentAdid, uuid);
                        Logger.debug("HttpRequestUtil prepareUUID has-uuid sent|"
                                + result);
                        // The .ad file is written only after a successful send, so a failed send
                        // leaves the old value and is retried on the next run.
                        if (result != null && result.success) {
                            Logger.debug("HttpRequestUtil prepareUUID has-uuid save adid");
                            HttpUtil.setPrivateAdvertisingId(context,
                                    currentAdid);
                        }
                    }
                } else {
                    String useUuid;
                    if (hasAdid) {
                        AdvertisingManager am = new AdvertisingManager(context);
                        AdvertisingIdSetter.Result current = am
                                .fetch(currentAdid);
                        Logger.debug("HttpRequestUtil prepareUUID no-uuid get current|"
                                + current);
                        // With an advertising ID but no local UUID, the server is asked first so a
                        // UUID already registered for this ID is reused.
                        String cloudUuid = current != null
                                && !TextUtils.isEmpty(current.uuId) ? current.uuId
                                : null;
                        hasUuid = !TextUtils.isEmpty(cloudUuid);
                        Logger.debug("HttpRequestUtil prepareUUID no-uuid cloudUuid|"
                                + cloudUuid + "||" + hasUuid);
                        if (hasUuid) {
                            Logger.debug("HttpRequestUtil prepareUUID no-uuid use cloudUuid");
                            useUuid = cloudUuid;
                        } else {
                            Logger.debug("HttpRequestUtil prepareUUID no-uuid generate new uuid to send with adid");
                            // No UUID on the server either: a new one is generated and registered
                            // together with the advertising ID.
                            useUuid = HttpUtil.createTgcIdentifier();
                            AdvertisingManager bam = new AdvertisingManager(
                                    context);
                            AdvertisingIdSetter.Result result = bam
                                    .fetchWithParam(currentAdid, useUuid);
                            Logger.debug("HttpRequestUtil prepareUUID no-uuid first sent|"
                                    + result);
                            hasUuid = result != null && result.success;
                        }

                        // The advertising ID is saved only when a UUID was found on the server or
                        // registered.
                        if (hasUuid) {
                            Logger.debug("HttpRequestUtil prepareUUID no-uuid save adid");
                            HttpUtil.setPrivateAdvertisingId(context,
                                    currentAdid);
                        }
                    } else {
                        Logger.debug("HttpRequestUtil prepareUUID no-uuid generate new uuid without adid");
                        useUuid = HttpUtil.createTgcIdentifier();
                    }

                    Logger.debug("HttpRequestUtil prepareUUID new uuid|" + useUuid);
                    // The chosen UUID is stored even when registration failed; .ad then stays
                    // unset, so the next run takes the has-UUID branch and sends the pair again.
                    HttpUtil.setPrivateUuid(context, useUuid);
                    uuid = useUuid;
                }

                Logger.debug("HttpRequestUtil prepareUUID finish|" + uuid + "||"
                        + currentAdid);
                // A caller that needs the main thread must post from this callback itself.
                finished.run();
                Logger.debug("HttpRequestUtil prepareUUID finish called-back");
            }
        }).start();
        Logger.debug("HttpRequestUtil prepareUUID finish base-thread");
    }

    public static String getUuid(Context context) {
        // Null when the Context is null, the file is missing, or its text fails the UUID check.
        String uuid = HttpUtil.getPrivateUuid(context);

        Logger.debug("HttpRequestUtil getUUIDString|" + uuid);
        return uuid;
    }

    private static String getPrivateUuid(Context context) {
        final String dir = HttpUtil.getUuidDirectory(context);
        if (dir == null)
            return null;

        // The UUID file is read with the shape check; the advertising ID file is read as raw text.
        return HttpUtil.readUuid(dir + ".pu", true);
    }

    private static String getAdvertisingId(Context context) {
        final String dir = HttpUtil.getUuidDirectory(context);
        if (dir == null)
            return null;

        return HttpUtil.readUuid(dir + ".ad", false);
    }

    private static void setPrivateUuid(Context context, String uuid) {
        final String dir = HttpUtil.getUuidDirectory(context);
        Logger.debug("HttpRequestUtil setPrivateUuid|" + uuid + "|dir:" + dir);
        if (dir == null)
            return;

        HttpUtil.writeUuid(dir + ".pu", uuid, false);
    }

    private static void setPrivateAdvertisingId(Context context, String adid) {
        final String dir = HttpUtil.getUuidDirectory(context);
        Logger.debug("HttpRequestUtil setPrivateAdvertisingId|" + adid + "|dir:"
                + dir);
        if (dir == null)
            return;

        HttpUtil.writeUuid(dir + ".ad", adid, false);
    }

    private static String getUuidDirectory(Context context) {
        if (context == null) {
            return null;
        }

        // The result is a pu directory inside the app's files directory, ending with a slash so
        // appending ".pu" or ".ad" names a file inside it.
        String protectionString = "p" + "u";
        File dirFile = new File(context.getFilesDir() + "/" + protectionString
                + "/");
        if (!dirFile.exists()) {
            // mkdir creates one level only; the files directory above it is created by
            // getFilesDir.
            dirFile.mkdir();
        }
        return dirFile.getAbsolutePath() + "/";
    }

    public static byte[] getRealmEncryptionKey(Context context) {
        Logger.debug("HttpRequestUtil getRealmEncryptionKey start|"+context);
        SharedPreferences sp = context.getSharedPreferences("lanrador_pref",
                Context.MODE_PRIVATE);
        String realmEncryptionKey = sp.getString("realm_encryption_key", null);
        Logger.debug("HttpRequestUtil getRealmEncryptionKey current realmEncryptionKey");
        // Created once and reused afterwards; apply writes to disk asynchronously, but later reads
        // in this process already see the new value.
        if (TextUtils.isEmpty(realmEncryptionKey)) {
            Logger.debug("HttpRequestUtil getRealmEncryptionKey create new key");
            realmEncryptionKey = HttpUtil.createRealmEncryptKey();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("realm_encryption_key", realmEncryptionKey);
            editor.apply();
            Logger.debug("HttpRequestUtil getRealmEncryptionKey saved");
        }
        Logger.debug("HttpRequestUtil getRealmEncryptionKey finish");
        return LanraDorUtils.hexToBytes(realmEncryptionKey);
    }

    private static String getApiKey(Context context) {
        // Empty string when no API key is stored; the api_key parameter is still sent.
        return context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE)
                .getString("apiKey", "");
    }

    private static String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static String getAppVersionCode(Context context)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES);

        return String.valueOf(packageInfo.versionCode);
    }

    private static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    private static String getDeviceName() {
        // Build.MODEL is URL-encoded here, before it becomes a parameter value.
        return HttpUtil.urlEncode(Build.MODEL);
    }

    // 共通の送信パラメータを返す
    public static Param[] buildCommonParams(Context context) {
        String uuid = getUuid(context);
        // uu_id leads the array only when a UUID is stored; otherwise it is left out and seven
        // parameters are returned.
        Param nUuid = uuid == null ? null : new Param("uu_id", uuid);

        Param nAppId = new Param("app_id", getPackageName(context));
        // The fixed value is a fallback, replaced by the package's versionCode unless the package
        // lookup throws.
        Param nAppVersion = new Param("app_ver", "3.2.4");
        try {
            nAppVersion = new Param("app_ver", getAppVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
        }
        Param nSdkVersion = new Param("sdk_ver", "3.2.4");
        Param nDeviceName = new Param("d_nm", getDeviceName());
        Param nOsType = new Param("os_type", String.valueOf(2));
        Param nOsVersion = new Param("os_ver", getOsVersion());
        Param nApiKey = new Param("api_key", getApiKey(context));

        if (uuid == null)
            return new Param[] { nAppId, nAppVersion, nSdkVersion, nDeviceName,
                    nOsType, nOsVersion, nApiKey };
        else
            return new Param[] { nUuid, nAppId, nAppVersion, nSdkVersion,
                    nDeviceName, nOsType, nOsVersion, nApiKey };
    }

    public static byte[] deflate(byte[] input) {
        // Produces zlib-format data with Deflater's default settings; the output is drained in
        // 1024-byte blocks until the Deflater reports finished.
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(
                input.length);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf);
            bytesOut.write(buf, 0, byteCount);
        }
        // Without reset the shared Deflater would still report finished on the next call, and its
        // loop would return no data.
        deflater.reset();
        return bytesOut.toByteArray();
    }

    public static String toQueryString(Param[] params) {

        // Null params give an empty string; otherwise each pair is encoded by encodeParam and
        // joined with &, so a=1 and b="x y" give "a=1&b=x%20y".
        if (null == params) {
            return "";
        }
        StringBuilder buf = new StringBuilder();

        for (int j = 0; j < params.length; j++) {
            if (j != 0) {
                buf.append("&");
            }
            buf.append(encodeParam(params[j].name)).append("=")
                    .append(encodeParam(params[j].value));
        }
        return buf.toString();
    }

    public static Map<String, Object> toMap(Param[] params) {
        // Null params give null, not an empty map; a repeated name keeps the value of its last
        // occurrence.
        if (null == params) {
            return null;
        }

        Map<String, Object> m = new HashMap<String, Object>();
        for (int j = 0; j < params.length; j++) {
            m.put(params[j].name, params[j].value);
        }
        return m;
    }

    public static String encodeParam(String param) {
        String result = null;
        try {
            result = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 発生しない
        }
        StringBuilder escapedUrl = new StringBuilder(result.length());
        int index = 0;
        // URLEncoder's output is rewritten character by character: * becomes %2A, + becomes %20,
        // and %7E becomes ~.
        for (index = 0; index < result.length(); index++) {
            char chIn = result.charAt(index);
            if (chIn == '*') {
                escapedUrl.append("%2A");
            } else if (chIn == '+') {
                escapedUrl.append("%20");
            } else if (chIn == '%' && index + 1 < result.length()
                    && result.charAt(index + 1) == '7'
                    && result.charAt(index + 2) == 'E') {
                escapedUrl.append('~');
                // Skips the "7E" just replaced by ~.
                index += 2;
            } else {
                escapedUrl.append(chIn);
            }
        }

        return escapedUrl.toString();
    }
}
