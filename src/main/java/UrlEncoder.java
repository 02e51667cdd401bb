/**
 * URL-encodes the UTF-8 bytes of a string for form bodies.
 */
public class UrlEncoder {

	public static String encode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Masking maps signed bytes to 0..255, keeping each hex digit index within 0..15.
				int b = bytes[i] & 0xff;
				// Other bytes become %XX, e.g. a space gives %20 and é gives %C3%A9.
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
						|| b == '-' || b == '_' || b == '.' || b == '*') {
					out.append((char) b);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return out.toString();
	}
}
