/*
 * Callback interface: implementers receive the current progress position as an int.
 */
package de.belvivia.encrypter.processors;

public interface ProgressListener {
  void setCurrentAmount(int pos);
}
