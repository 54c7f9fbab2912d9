/*
 * Draws text with a bitmap font loaded from a PNG image and a matching table of glyph widths, or
 * with a system font when those resources fail to load. setSize builds charOffsets, which holds
 * cumulative glyph x positions. charIndex maps a character to a glyph slot in that table.
 * charWidth and stringWidth measure text from the table. drawPlain blits each glyph by clipping to
 * it, and drawString can justify a line by spreading the spare width evenly between its words.
 */
package N;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final
class SF {
	private final ML midlet;

	private Image fontImage;
	private Font font;

	/**
	 * Pixel height of one glyph row, which is also one line of text.
	 */
	private byte height;
	private byte size;
	/**
	 * Clip rectangle that drawPlain restores on the Graphics after clipping to each glyph.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	/**
	 * Glyph i spans charOffsets[i] up to charOffsets[i + 1] along the font strip.
	 */
	private short[] charOffsets= null;

	// Characters drawn for 8-bit codes 0xA0..0xBF
	private final String charset=
		"\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

	/**
	 * Starts with the size 1 font; setSize falls back to a system font if the resources are
	 * absent.
	 */
	public SF(final ML midlet, final int x, final int y, final int width, final int height) {
		fontImage= null;
		font= null;

		this.midlet= midlet;

		clipX= x;
		clipY= y;
		clipHeight = height;
		clipWidth= width;

		setSize((byte) 1);
	}

	public void setClip(final int x, final int y, final int width, final int height) {
		clipX= x;
		clipY= y;
		clipHeight= height;
		clipWidth= width;
	}

	// Glyph index of a character; unknown characters map to the empty glyph.
	private int charIndex(final char ch) {
		// Printable ASCII takes glyphs 0..94; the charset table takes 95..126, so the I.firstLetter..I.lastLetter
		// range starts at 127.
		if (ch >= ' ' && ch <= '~')
			return ch - ' ';
		// Letters in the I.firstLetter range map to slots starting at 127 (32 + 95).
		if (ch >= I.firstLetter && ch <= I.lastLetter)
			return ch - I.firstLetter + 32 + 95;
		// Control characters map to slot 224, whose offsets at 224 and 225 both stay 0, giving an
		// empty glyph.
		if (ch < ' ')
			return charOffsets.length - 2;
		final int index= charset.indexOf(ch);
		// Characters found in neither range nor charset also map to the empty slot, which
		// charWidth reports as 1 pixel wide.
		return (index >= 0) ? index + 95 : charOffsets.length - 2;
	}

	public byte getHeight() {
		return height;
	}

	public byte getSize() {
		return size;
	}

	public void setSize(final byte size) {
		font= null;

		// 194 widths fill offsets 0..194, and slots 224 and 225 stay zero as the empty glyph.
		charOffsets= new short[226];
		charOffsets[0]= 0;
		charOffsets[224]= 0;
		charOffsets[225]= 0;

		try {
			fontImage = Image.createImage("/Images/Font" + size  + ".png");
			InputStream sizes= getClass().getResourceAsStream("/Images/Font" + size + ".width");

			final int charCount= 194;
			final byte[] widths= new byte[charCount];

			// A single read call is expected to fill all 194 width bytes.
			sizes.read(widths);
			sizes.close();

			for (int i= 0; i < charCount; ++i)
				charOffsets[i + 1]= (short) (charOffsets[i] + widths[i]);

			this.size= size;
			// The font image stacks its glyphs in five rows, so one row is a fifth of the image
			// height.
			height= (byte) (fontImage.getHeight() / 5);
		} catch (final Exception ex) {
			// A size of 0 becomes 1, so the system font chosen below is never undefined.
			this.size= (size == 0) ? 1 : size;

			fontImage= null;
			font=
				Font.getFont(Font.FACE_PROPORTIONAL, ((I.displayFlags & 4) != 0) ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
						(this.size == 1) ? Font.SIZE_SMALL : (this.size == 2) ? Font.SIZE_MEDIUM :
							Font.SIZE_LARGE);

			// Sizes above 1 drop one pixel of the system font's height to tighten line spacing.
			height= (byte) (font.getHeight() - ((this.size == 1) ? 0 : 1));

			// Walks 8-bit codes 0x20..0xFF in order, so each slot's offset builds on the previous
			// slot, just as the width file does.
			for (char ch= 0x20; ch <= 0xFF; ++ch) {
				char ch2= ch;
				// 8-bit codes are mapped to Unicode: 0xC0 and above go to the I.firstLetter range,
				// 0xA0..0xBF go through charset.
				if (ch2 >= 0xC0)
					ch2= (char) (ch2 - 0xC0 + I.firstLetter);
				else if (ch2 >= 0xA0)
					ch2= charset.charAt(ch2 - 0xA0);

				final int position= charIndex(ch2);
				// Codes that resolve to the empty slot are skipped, so slots 224 and 225 stay
				// zero.
				if (position < charOffsets.length - 2)
					charOffsets[position + 1]= (short)(charOffsets[position] + font.charWidth(ch2) - 1);
			}
		}
	}

	private void drawPlain(final Graphics g, final String string, int xPos, final int yPos) {
		if (fontImage != null)
		{
			int x= 0;
			int y= 0;

			final int count= string.length();

			for (int i= 0; i < count; ++i)	{
				final int index= charIndex(string.charAt(i));

				x= charOffsets[index];
				final int width= charOffsets[index + 1] - x;

				// First glyph index of each of the five image rows.
				final int[] textures = { 0, 44, 84, 127, 155 };
				// Picks the last row whose first glyph is at or before index, then makes x
				// relative to that row's start; if no row matches, the loop ends with y = 0 and x
				// stays unchanged.
				for (y= 4; y > 0; --y) {
					if (index >= textures[y]) {
						x-= charOffsets[textures[y]];
						break;
					}
				}

				// Clipping to one glyph cell lets the whole image be drawn, shifted so only that
				// glyph shows.
				g.setClip(xPos, yPos, width, height);
				g.drawImage(fontImage, xPos - x, yPos - y * height, Graphics.LEFT | Graphics.TOP);

				xPos += width + 1;
			}

			// Restores the caller-wide clip that the per-glyph clipping overwrote.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.setFont(font);

			g.drawString(string, xPos, yPos, Graphics.LEFT | Graphics.TOP);
		}
	}

	// Flags of horizontal justify
	private final static byte fUnassigned= 0;
	private final static byte fDinamic= 1;
	private final static byte fFixed= 2;

	/**
	 * With justify set, xPos acts as both the left and right margin, so the line spans clipWidth -
	 * 2 * xPos - 1 pixels.
	 */
	public void drawString(final Graphics g, final String string, int xPos, final int yPos,
			final boolean justify) {
		String str= string;
		if (justify) {
			// Ignore spaces at end of string...
			while (str.endsWith(" "))
				str= str.substring(0, str.length() - 1);

			// Text must contain at least one space between words,
			// It's width must be lower than container's width.
			if (str.indexOf(' ') >= 0 && stringWidth(str) < clipWidth - xPos * 2 - 1) {
				// First string's fragment is dinamic or fixed?
				byte  flag= str.charAt(0) == ' ' ? fUnassigned : fDinamic;
				// Each word takes three Vector entries: start index, end index and pixel width.
				int   length;
				int   wordStart= 0;
				int   wordWidth= 0;
				int   freeSpace= 0;

				// Start cursor in each vector's record...
				final byte cStart= 0;
				// Char's index of next word's space...
				final byte cEndWord= 1;
				// Pixel's width of word...
				final byte cWidth= 2;

				final Vector list= new Vector();

				// Map line into the list...
				for (int i= 0; i < str.length(); ++i)
					if (str.charAt(i) != ' ') {
						if (flag == fDinamic) {
							wordWidth += charWidth(str.charAt(i));
						} else {
							// Open new word...
							flag= fDinamic;
							wordStart= i;
							wordWidth= charWidth(str.charAt(i));
						}
					} else {
						if (flag == fDinamic) {
							// Close word...
							flag= fFixed;

							list.addElement(new Integer(wordStart));
							list.addElement(new Integer(i));
							list.addElement(new Integer(wordWidth));

							// freeSpace sums word widths first, and it becomes the total gap width
							// later.
							freeSpace += wordWidth;
							wordWidth= 0;
						}
					}

				// A final word without a trailing space is closed here.
				if (flag == fDinamic) {
					list.addElement(new Integer(wordStart));
					list.addElement(new Integer(str.length()));
					list.addElement(new Integer(wordWidth));

					freeSpace += wordWidth;
				}

				// A single word cannot be spread out, so it falls through to the plain draw.
				if ((length= list.size() / 3) > 1) {
					// Space distance between words in justified string.
					freeSpace= clipWidth - xPos * 2 - 1 - freeSpace;
					for (int i= 0; i < length; ++i) {
						drawPlain(g,
								str.substring(((Integer) list.elementAt(i * 3 + cStart)).intValue(),
										((Integer) list.elementAt(i * 3 + cEndWord)).intValue()), xPos, yPos);
						// Start next word in distance from previous...
						if (i + 1 < length) {
							// Divides the remaining gap by the gaps still left, so rounding is
							// absorbed at the end; for example, 11 pixels over 2 gaps gives 5 then
							// 6.
							final int dX= freeSpace / (length - i - 1);
							xPos += (((Integer) list.elementAt(i * 3 + cWidth)).intValue() + dX);
							freeSpace -= dX;
						}
					}
					return;
				}
			}
		}
		// Non-justified string...
		drawPlain(g, str, xPos, yPos);
	}

	/**
	 * Adds 1 for the gap that drawPlain leaves after each glyph.
	 */
	public int charWidth(final char ch) {
		final int index= charIndex(ch);
		return charOffsets[index + 1] - charOffsets[index] + 1;
	}

	public int stringWidth(final String string) {
		int width= 0;
		final int count= string.length();
		for (int i= 0; i < count; ++i)
			width += charWidth(string.charAt(i));
		return width;
	}
}
