package app.pdf.form;

public class TextWrapper {
	/**
	 * Returns "" for null. Returns the text unchanged when width <= 0, when it already fits, or
	 * when it already contains a newline.
	 */
	public static String wrap(String s, int width) {
		if (s == null)
			return "";

		if (width <= 0)
			return s;

		if (s.length() <= width)
			return s;

		if (s.indexOf('\n') >= 0)
			return s;

		int len = s.length();
		StringBuffer buf = new StringBuffer(len);
		if (len > width) {
			boolean done = false;
			int start = 0;
			int end = width;
			while (end <= len) {
				// only break at a space that lies after the current start, so the loop always advances
				if ((done == false) && (s.charAt(end - 1) != ' ') && (s.lastIndexOf(' ', end) > start)) {
					end = s.lastIndexOf(' ', end);
				}

				buf.append(s.substring(start, end).trim());
				start = end;
				if (start < len && s.charAt(start) == ' ')
					start++; // the space broken at does not count on the next line
				end = start + width;
				// No newline is added after the final chunk, and done stops further breaking.
				if (done == false) {
					buf.append('\n');
					if (end >= len) {
						end = len;
						done = true;
					}
				}
			}
		} else
			buf.append(s);
		return buf.toString();
	}
}
