/*
 * A checked exception for when no key is available, carrying a fixed message.
 */
package de.belvivia.encrypter.model;

public class NoKeyAvailableException extends Exception {
    public NoKeyAvailableException() {
        super("No key available.");
    }
}
