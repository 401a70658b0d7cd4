/*
 * A checked exception for a rejected key, always carrying the same fixed message.
 */
package de.belvivia.encrypter.model;

public class InvalidKeyException extends Exception {
    public InvalidKeyException() {
        super("Invald key");
    }
}
