package jp.lanrador.crypto;

import java.util.List;

/**
 * Holds a key and two parallel lists of names and values. Only classes in this package can set
 * them.
 */
public class KeyValueSet {
    private List<String> names;
    private List<String> values;
    String key;

    public List<String> getNames() {
        return names;
    }

    protected void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getValues() {
        return values;
    }

    protected void setValues(List<String> values) {
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    protected void setKey(String key) {
        this.key = key;
    }
}
