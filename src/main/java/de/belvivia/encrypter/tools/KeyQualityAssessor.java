/*
 * Rates how evenly byte values are spread in a key's body. It skips the header, the name-length
 * field, the name and the trailing CRC, then counts each byte value, scales the counts by the
 * highest one and returns their mean and one minus their range.
 */
package de.belvivia.encrypter.tools;

import de.belvivia.encrypter.model.KeyFile;

public class KeyQualityAssessor {

	public static final int QUALITY = 0;
	public static final int SCATTERING = 1;

	/**
	 * 
	 * @param key
	 * @return [0] = quality, [1] = scattering
	 */
	public Double[] determineQuality(byte[] key) {
		double[] norm = new double[0x100];
		int[] counts = new int[0x100];
		int[] difCounts = new int[0x100];
		double max = 0;
		double quality = 0;

		double minNorm = Double.MAX_VALUE;
		double maxNorm = Double.MIN_VALUE;

		byte[] amountBytes = new byte[2];
		System.arraycopy(key, KeyFile.HEADER_LENGTH, amountBytes, 0, amountBytes.length);
		// The two characters after the header are read as a hex number giving the name length, so
		// "0A" gives 10.
		int nameLength = HexTool.parseHex(new String(amountBytes));

		int startPoint = KeyFile.HEADER_LENGTH_PLUS_NAME_AMOUNT + nameLength;
		// The body is whatever remains after header, length field, name and CRC.
		byte[] pureKey = new byte[key.length - (KeyFile.HEADER_LENGTH_PLUS_NAME_AMOUNT + nameLength + KeyFile.CRC_LENGTH)];
		System.arraycopy(key, startPoint, pureKey, 0, pureKey.length);

		int prevByte = -1;
		for (byte b : pureKey) {
			int byteValue = HexTool.byteToInt(b);
			counts[byteValue] = counts[byteValue] + 1;
			if (prevByte >= 0) {
				difCounts[Math.abs(prevByte - byteValue)]++;
			}
			prevByte = byteValue;
		}

		for (int i = 1; i < counts.length; i++) {
			if (counts[i] > max)
				max = counts[i];
		}

		// byte value 0 is left out of the assessment
		for (int i = 1; i < norm.length; i++) {
			// Dividing by the highest count puts each value in 0 to 1, so the most frequent byte
			// scores 1.
			norm[i] = counts[i] / max;
			if (norm[i] > maxNorm)
				maxNorm = norm[i];
			if (norm[i] < minNorm)
				minNorm = norm[i];

			quality += norm[i];
		}

		Double[] res = new Double[2];
		res[QUALITY] = quality / 255d;
		// Scattering is 1 when all nonzero byte values occur equally often and drops as their
		// spread widens.
		res[SCATTERING] = (1 - (maxNorm - minNorm));
		return res;
	}

}
