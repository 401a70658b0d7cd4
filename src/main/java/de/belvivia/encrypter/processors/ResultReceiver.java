/*
 * Callback that receives a result type code together with text content.
 */
package de.belvivia.encrypter.processors;

public interface ResultReceiver {
  public static final int PARTNER_RESPONSE = 0;
  public static final int TRANSFER_FAILED = 1;
  public static final int TRANSFER_VALID = 2;
  public static final int TRANSFER_BREAK = 3;
  /**
   * Indexed by the type codes 0 to 3, so RESULT_STRINGS[type] gives each code's label.
   */
  static final String[] RESULT_STRINGS = {"Partner response", "Transfer failed", "Transfer valid", "Transfer break;"};

  void setResult(int type, String content);
}
