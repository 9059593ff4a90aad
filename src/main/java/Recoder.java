import java.io.UnsupportedEncodingException;

/**
 * Text recoding for the site: cp1251 bytes are carried as strings of byte values (one char a byte, 0-255).
 */
final class Recoder {
	// Unicode for the cp1251 bytes 0x80-0xBF; 0x98 has no letter and stands for itself. 0xC0-0xFF are U+0410-U+044F.
	private static final String HIGH =
			"\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f" +
			"\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f" +
			"\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407" +
			"\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";
	private static final String HEX = "0123456789ABCDEF";

	private Recoder() {
	}

	/** Percent-encodes a string of byte values; letters, digits and -_.~ stay as they are. */
	static String urlenc(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(HEX.charAt((c >> 4) & 15)).append(HEX.charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/** Text to its cp1251 bytes, as a string of byte values; a letter cp1251 lacks becomes '?'. */
	static String cp1251enc(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int high;
			if (c < 0x80) {
				sb.append(c);
			} else if (c >= '\u0410' && c <= '\u044f') {
				sb.append((char) (c - 0x410 + 0xC0));
			} else if ((high = HIGH.indexOf(c)) >= 0) {
				sb.append((char) (high + 0x80));
			} else {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	static String cp1251dec(byte[] raw) {
		StringBuffer sb = new StringBuffer(raw.length);
		for (int i = 0; i < raw.length; i++) {
			sb.append(cp1251dec((char) (raw[i] & 0xFF)));
		}
		return sb.toString();
	}

	/** One cp1251 byte value to its letter. */
	static char cp1251dec(char b) {
		if (b < 0x80) {
			return b;
		}
		return b < 0xC0 ? HIGH.charAt(b - 0x80) : (char) (b - 0xC0 + 0x410);
	}

	/** A string of byte values, read as UTF-8. */
	static String utf8dec(String s) {
		byte[] raw = new byte[s.length()];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) s.charAt(i);
		}
		try {
			return new String(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
