/*
 * Holds the result of a decryption: a list of decrypted data strings, a list of key dates and the
 * key string. The getters are public, but the setters are protected, so only code in this package
 * or a subclass can fill it in.
 */
package jp.lanrador.lib.decrypt;

import java.util.List;

public class TGCDecrypted {
    private List<String> decryptData;
    private List<String> keyDate;
    String decryptKey;

    public List<String> getDecryptData() {
        return decryptData;
    }

    protected void setDecryptData(List<String> decryptData) {
        this.decryptData = decryptData;
    }

    public List<String> getKeyDate() {
        return keyDate;
    }

    protected void setKeyDate(List<String> keyDate) {
        this.keyDate = keyDate;
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    protected void setDecryptKey(String decryptKey) {
        this.decryptKey = decryptKey;
    }
}
