/*
 * Formats one double with a java.util.Formatter pattern and returns the text.
 */
package de.belvivia.encrypter.tools;

import java.util.Formatter;

public class Tools {

	public static String getFormatted(String format, double val) {
		Formatter form = new Formatter();
		form.format(format, val);
		return form.toString();
	}

}
