/*
 * Creates 32 key bundle files in a fixed folder, one per loop pass, each named by
 * KeyFile.randomFileName(30) and built by KeyFile.create with a key length of 1024. The folder is
 * created first if it is absent.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.model.KeyFile;

import java.io.File;

public class KeyCreationExample {

    private final String TARGET_FOLDER = "E:\\Bundle"; 
    private final int NUMBER_OF_KEY_BUNDLES = 32;
    private final int NAME_LENGTH = 30;
    private final int KEY_LENGTH = 1024;

    
    public static void main(String[] args) {
        try {
            new KeyCreationExample().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after a caught failure too, so the process exit status is 0 either way.
        System.exit(0);
    }
    
    private void execute() throws Exception {
        File dir = new File(TARGET_FOLDER);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        for(int i = 0; i < NUMBER_OF_KEY_BUNDLES; i++) {
            String keyBundleName = KeyFile.randomFileName(NAME_LENGTH);
            KeyFile.create(new File(TARGET_FOLDER + File.separator + keyBundleName), KEY_LENGTH);
        }
    }
}
