/*
 * Contract for accepting a byte buffer, either alone or together with a host string.
 */
package de.belvivia.encrypter.comm;

public interface DataReceiver {
	void setData(byte[] buffer);
	void setData(String host, byte[] buffer);
}
