/*
 * A checked exception for data that is not encrypted, carrying a fixed message.
 */
package de.belvivia.encrypter.model;

public class NotEncryptedException extends Exception {
    public NotEncryptedException() {
        super("No encrypted data");
    }
}
