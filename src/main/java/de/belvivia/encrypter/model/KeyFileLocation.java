/*
 * Holds a key's name, numeric id and location string together; all three are set once in the
 * constructor and only read through the getters.
 */
package de.belvivia.encrypter.model;

public class KeyFileLocation {
    private final String keyName;
    private final long keyId;
    private final String keyLocation;

    public KeyFileLocation(String keyName, long keyId, String keyLocation) {
        this.keyName=keyName;
        this.keyId=keyId;
        this.keyLocation=keyLocation;
    }

    public String getKeyName() {
        return keyName;
    }

    public long getKeyId() {
        return keyId;
    }

    public String getKeyLocation() {
        return keyLocation;
    }
}
