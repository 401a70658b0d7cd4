/*
 * Declares a callback that turns a pointer and pureKey bytes into an Integer entry point, allowing
 * any exception.
 */
package de.belvivia.encrypter.model;

public interface EntryPointSupplier {
    Integer getEntryPoint(long ptr, byte[] pureKey) throws Exception;
}
