package org.fenlalor.dams.content_importer.utils;

/**
 * ISO 9075 encoding of XML names, as used in repository path queries. Each character that may not
 * stand at its place in an XML name becomes _xHHHH_ (upper-case hex), and so does an underscore
 * that would start such a sequence. For example "My Docs" gives "My_x0020_Docs" and "2021" gives
 * "_x0032_021".
 */
public class ISO9075
{
	private ISO9075() {}

	public static String encode(String toEncode)
	{
		StringBuilder encoded = new StringBuilder();
		for (int i = 0; i < toEncode.length(); i++)
		{
			char c = toEncode.charAt(i);
			boolean valid = (i == 0) ? isNameStartChar(c) : isNameChar(c);
			if (!valid || (c == '_' && startsEscape(toEncode, i)))
			{
				encoded.append(String.format("_x%04X_", (int) c));
			}
			else
			{
				encoded.append(c);
			}
		}
		return encoded.toString();
	}

	private static boolean isNameStartChar(char c)
	{
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c)
	{
		int type = Character.getType(c);
		return isNameStartChar(c) || Character.isDigit(c) || c == '.' || c == '-'
				|| type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK;
	}

	/**
	 * True where the text from index i reads _xHHHH_, which a decoder would take for an escape.
	 */
	private static boolean startsEscape(String text, int i)
	{
		return text.length() >= i + 7 && text.substring(i, i + 7).matches("_x[0-9A-Fa-f]{4}_");
	}
}
