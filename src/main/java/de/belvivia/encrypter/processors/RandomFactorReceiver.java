package de.belvivia.encrypter.processors;

/**
 * Receives a random factor as a double; no range is enforced here.
 */
public interface RandomFactorReceiver {
  void setRandomFactor(double f);
}
