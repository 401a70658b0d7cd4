package de.belvivia.encrypter.tools;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads data hidden in WAV files, in the lowest bits of images and in QR codes.
 */
public class HiddenDataTool {
  private final ByteArrayWavEncloser wavEncloser = new ByteArrayWavEncloser();
  private final ByteArrayImgEncloser imgEncloser = new ByteArrayImgEncloser();
  private final ByteArrayConverter converter = new ByteArrayConverter();

  public boolean keyInWav(File f) throws Exception {
    return wavEncloser.containsHiddenData(f);
  }

  public byte[] byteArrayFromWav(File f) throws Exception {
    return wavEncloser.regainData(f);
  }

  public boolean keyInPng(File f) throws Exception {
    return imgEncloser.containsHiddenData(f);
  }

  public byte[] byteArrayFromImg(File f) throws Exception {
    return imgEncloser.regainData(f);
  }

  public boolean keyInQr(File f) {
    return byteArrayFromQr(f) != null;
  }

  /**
   * @return the bytes of a ByteArrayConverter string read from a QR code in the image, null if there is none
   */
  public byte[] byteArrayFromQr(File f) {
    try {
      BufferedImage img = ImageIO.read(f);
      int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
      RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      String text;
      try {
        text = new QRCodeReader().decode(bitmap).getText();
      } catch (ReaderException e) {
        // an image that holds nothing but the code
        text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
      }
      return converter.stringToByteArray(text);
    } catch (Exception e) {
      return null;
    }
  }
}
