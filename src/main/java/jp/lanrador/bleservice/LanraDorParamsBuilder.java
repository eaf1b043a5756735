package jp.lanrador.bleservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.lanrador.lib.decrypt.TGCDecryptException;
import jp.lanrador.lib.decrypt.TGCDecrypted;
import jp.lanrador.lib.decrypt.TGCDecryptor;
import jp.lanrador.realm.MasterRealmManager;

public class LanraDorParamsBuilder {

    public static Map<String, String> buildParams(@NonNull Context context, @NonNull Realm realm, String bleUuid, String locName) {

        String lanradorId;
        String keyId;

        int battery = 0;

        List<String> lanradorIds = new ArrayList<>();
        List<String> keyIds = new ArrayList<>();

        Map<String, String> params = new HashMap<>();

        if (locName.equals("TGC")) {
            if (bleUuid.length() < 36) return null;
            // Characters 34 and 35 of the UUID are read as a hex battery byte, for example
            // "5a" gives 90.
            battery = Integer.parseInt(bleUuid.substring(34, 36), 16);
            TGCDecrypted tgc = null;
            try {
                tgc = TGCDecryptor.decrypt(bleUuid);
            } catch (TGCDecryptException e) {
                // An ID that can't be decoded gives no params, as a short one does.
                return null;
            }
            // With exactly three decrypted ids, each lowercased id is paired with the key and
            // its date by index. i only advances while no match is found, so it stays in step
            // with the ids.
            if (tgc != null) {
                if (tgc.getDecryptData().size() == 3) {
                    int i = 0;
                    for (String t : tgc.getDecryptData()) {
                        t = t.toLowerCase(Locale.US);
                        String pair = tgc.getDecryptKey() + "|" + tgc.getKeyDate().get(i);
                        lanradorIds.add(t);
                        keyIds.add(pair);
                        if (MasterRealmManager.getInstance(context).findByIdentifier(realm, t) == null) {
                            i++;
                        } else {
                            // A registered identifier is used on its own
                            lanradorIds.clear();
                            keyIds.clear();
                            lanradorIds.add(t);
                            keyIds.add(pair);
                            break;
                        }
                    }
                    // No single registered match was found, so the raw UUID, cut to 34
                    // characters, and the bare key go first in the lists.
                    if (lanradorIds.size() != 1) {
                        String raw = bleUuid.toLowerCase(Locale.US);
                        if (raw.length() >= 34) {
                            raw = raw.substring(0, 34);
                        }
                        lanradorIds.add(0, raw);
                        keyIds.add(0, tgc.getDecryptKey());
                    }
                } else {
                    // With any other id count only the first id is used, and no key ID is
                    // added.
                    List<String> t = tgc.getDecryptData();
                    if (t.size() > 0) {
                        String raw = t.get(0);
                        if (!TextUtils.isEmpty(raw)) {
                            raw = raw.toLowerCase(Locale.US);
                            if (raw.length() >= 34) {
                                raw = raw.substring(0, 34);
                            }
                        }
                        lanradorIds.add(raw);
                    }
                }
            }
        }

        // Several candidates are sent joined by commas, for example "raw,a,b,c".
        lanradorId = LanraDorUtils.joinWithComma(lanradorIds);
        keyId = LanraDorUtils.joinWithComma(keyIds);

        params.put("lanrador_id", lanradorId);
        params.put("battery", battery + "");
        params.put("key_id", keyId);
        params.put("locname", locName);
        return params;
    }
}
