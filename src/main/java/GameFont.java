import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont {

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int lineHeight = font.getHeight();

	// draws the text with its top-left corner at x, y
	public void drawText(Graphics g, String text, int x, int y) {
		g.setFont(font);
		// Text is always drawn black.
		g.setColor(0x000000);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int textWidth(String text) {
		return font.stringWidth(text);
	}

	// puts '\n' between words so that no line is wider than width, keeping the given line breaks
	public String wrap(String text, int width) {
		StringBuffer wrapped = new StringBuffer();
		String[] lines = StringUtil.split("\n", text);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				wrapped.append('\n');
			String[] words = StringUtil.split(" ", lines[i]);
			// An empty line splits to one empty word, so given blank lines are kept.
			String line = words[0];
			for (int j = 1; j < words.length; j++) {
				// Measures the line with the next word added. A single word wider than width stays
				// alone on its line and still overflows.
				if (textWidth(line + " " + words[j]) > width) {
					wrapped.append(line).append('\n');
					line = words[j];
				} else {
					line += " " + words[j];
				}
			}
			wrapped.append(line);
		}
		return wrapped.toString();
	}
}
