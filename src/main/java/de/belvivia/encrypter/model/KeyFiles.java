package de.belvivia.encrypter.model;

import java.util.HashMap;

public class KeyFiles extends HashMap<Long, KeyFile> {
    public static final String FOLDER_NAME = "Bundle";

    // Finds a key by the name stored inside the key, not by its file name
    public Long getKeyIdByKeyName(String name) {
        for (KeyFile kf : values()) {
            try {
                if (KeyFile.getKeyName(kf.getKey()).equals(name))
                    return kf.getId();
            } catch (Exception e) {
            }
        }
        return null;
    }
}
