/*
 * Immutable string pair whose key is public while the value stays private.
 */
package it.zalledor.free2move.model;

public final class KeyValuePair {
    public final String key;
    private final String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
