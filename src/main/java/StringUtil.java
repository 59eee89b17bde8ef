import java.util.Vector;

public final class StringUtil {

	// the pieces of text between the delimiters, empty pieces kept
	public static String[] split(String delimiter, String text) {
		Vector pieces = new Vector();
		int start = 0, end;
		// The delimiter must not be empty. An empty delimiter is found at start every time and
		// never moves on.
		while ((end = text.indexOf(delimiter, start)) >= 0) {
			pieces.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		// The piece after the last delimiter is always added, so "a\n" gives { "a", "" } and the
		// result is never empty.
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
