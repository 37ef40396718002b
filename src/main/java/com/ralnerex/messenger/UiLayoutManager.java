/*
 * Builds the messenger's screens from a bundled XML layout, a key/value string table and a packed
 * image archive, and provides the text measuring, drawing, wrapping and image helpers those
 * screens use. One shared instance holds the fonts and their measured ascent and height, the
 * loaded images and strings, the parsed layout tree, the current text colour and the theme index.
 * reloadLayout reads images.bin, then layout.xml, then picks fonts from the device font-size
 * setting and measures them by rendering test strings. createWidget turns an element found with
 * findById into a tree of Screen objects, replacing %TXT_...% placeholders with entries loaded by
 * loadStrings. The drawing methods take StringParser token arrays: Integer tokens change the
 * colour, Spinner tokens are painted as frames, String tokens are drawn as text, and the colour
 * and a highlight mark carry over between tokens.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.ActionHandler;
import unnamed.AnimatedImage;
import unnamed.AppCanvas;
import unnamed.ButtonComponent;
import unnamed.CameraView;
import unnamed.CheckBoxItem;
import unnamed.ContactAvatarItem;
import unnamed.DateField;
import unnamed.DeviceProfile;
import unnamed.DigitInputItem;
import unnamed.DropDownItem;
import unnamed.Editable;
import unnamed.EmoticonSelect;
import unnamed.TabPage;
import unnamed.ImageItem;
import unnamed.ImageWidget;
import unnamed.ItemContainer;
import unnamed.JpegEncoder;
import unnamed.MainListener;
import unnamed.ProgressBarItem;
import unnamed.ProgressPanel;
import unnamed.RadioGroupItem;
import unnamed.Screen;
import unnamed.ScrollTrackItem;
import unnamed.SpinnerMessage;
import unnamed.Spinner;
import unnamed.StarRatingItem;
import unnamed.StepSlider;
import unnamed.StripedBackgroundItem;
import unnamed.TabContainer;
import unnamed.TextInputItem;
import unnamed.TextItem;
import unnamed.TitledGroup;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 * Reached only through getInstance, because the constructor is private.
 */
public final class UiLayoutManager {
	/**
	 * The palettes are indexed by themeIndex through selectByTheme, so a palette needs an entry
	 * for every theme index in use. Each one here has seven entries.
	 */
	public static final int[] paletteDefault = { 12117751, 16215731,
			12046959, 12873463, 16216686, 16762993, 5855577 };

	public static final int[] paletteWhite = { 16777215, 16777215, 16777215,
			16777215, 16777215, 16777215, 16777215 };

	public static final int[] paletteClassic = { 7525111, 16215731,
			12046959, 12873463, 16216686, 16762993, 5855577 };

	public static final int[] paletteLight = { 14610935, 16366554,
			14083502, 14530292, 16102321, 16243889, 12632256 };

	public static final int[] paletteDark = { 6336719, 13590680, 10137953,
			10838223, 13591392, 16757822, 5000268 };

	public static final int[] paletteMidnight = { 3192306, 15872396,
			10275131, 11546354, 15874606, 16758065, 4737096 };
	
	public static final int[] paletteAlternate = { 7525111, 16215731,
			12046959, 12873463, 16216686, 16762993, 5855577 };
	
	public static final int[] paletteOcean = { 238319, 15663983, 9093912, 10617839, 15668483, 16754949, 4013373 };
	
	public static final int[] paletteSoft = { 12117751, 16366554,
			14083502, 14530292, 16102321, 16243889, 12632256 };

	/**
	 * The fonts are indexed as 0 for plainFont, 1 for bold and 2 for small throughout this class.
	 * reloadLayout replaces these construction-time fonts.
	 */
	private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);

	private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_LARGE);

	private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private int ascentPlain; // Offset from the drawing position to the top of the glyphs

	/**
	 * Starts as Font.getHeight and is replaced by the rendered height once updateFontMetrics
	 * measures the plain font.
	 */
	private int heightPlain;

	private int heightBold;

	private int heightSmall;

	/**
	 * The ascents stay 0 until updateFontMetrics runs, so text drawn before then is not shifted by
	 * any ascent.
	 */
	private int ascentBold;

	private int ascentSmall;

	private int themeIndex;

	/**
	 * Current drawing colour. An Integer token in drawItems overwrites it, and the new colour
	 * stays in effect for later draw calls until setTextColor or another token changes it.
	 */
	private int textColor;

	/**
	 * Maps each key from images.bin to its decoded image. It is null until loadImages first runs.
	 */
	private Hashtable images;

	private XmlElement layoutRoot;

	/**
	 * Merged across loadStrings calls. A key loaded again takes the newer value.
	 */
	private final Hashtable strings = new Hashtable();

	private final Vector listeners;

	public static Object[] ellipsisTokens;

	/**
	 * Width of the "..." tokens for each font index, measured with the fonts present at
	 * construction.
	 */
	public static int[] ellipsisWidths = new int[3];

	/**
	 * Measuring state per font index: 0 means not yet measured, 1 means measured with the safe
	 * test string, 2 means measured with the normal test string.
	 */
	private final int[] fontStates = { 0, 0, 0 };

	/**
	 * Holds a true Boolean token seen in drawItems until the next token is handled.
	 */
	private Object pendingBoolean;

	/**
	 * Created eagerly when the class initialises, so the constructor and its font measurements run
	 * before any caller reaches getInstance.
	 */
	private static final UiLayoutManager instance = new UiLayoutManager();

	private UiLayoutManager() {
		heightPlain = plainFont.getHeight();
		heightBold = boldFont.getHeight();
		heightSmall = smallFont.getHeight();
		listeners = new Vector();

		// ellipsisTokens and ellipsisWidths are filled once. ellipsisWidths holds the total width for
		// font indices 0 (plain), 1 (bold) and 2 (small), measured with the fonts set at
		// construction.
		if (ellipsisTokens == null) {
			// The string is parsed with a null network.
			StringParser p = new StringParser("...", null);
			ellipsisTokens = p.parseAll(false);

			ellipsisWidths[0] = measureTotalWidth(ellipsisTokens,
					Font.STYLE_PLAIN);
			ellipsisWidths[1] = measureTotalWidth(ellipsisTokens, Font.STYLE_BOLD);
			// Index 2 measures with smallFont, since measure matches the literal 2 and not a Font
			// style.
			ellipsisWidths[2] = measureTotalWidth(ellipsisTokens, 2);
		}
	}

	public static UiLayoutManager getInstance() {
		return instance;
	}

	/**
	 * Duplicates are not checked, so a listener added twice gets onThemeChanged twice per change.
	 */
	public final void addListener(MainListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * A Spinner counts with its frame width and an Integer colour token with zero width. A String
	 * is measured with the font for the given index. Any other object, or a font index other than
	 * 0 to 2, gives 0.
	 */
	public final int measure(Object item, int font) {
		if (item instanceof Spinner) {
			return ((Spinner) item).getFrameWidth();
		} else if ((item instanceof Integer)) {
			return 0;
		} else if (item instanceof String) {
			switch (font) {
			case Font.STYLE_PLAIN:
				return plainFont.stringWidth((String) item);
			case Font.STYLE_BOLD:
				return boldFont.stringWidth((String) item);
			case 2:
				return smallFont.stringWidth((String) item);
			}
		}

		return 0;
	}

	public final void reloadLayout() {
		// If images.bin is missing or has the wrong header, the method leaves before the layout or
		// fonts change.
		if (!loadImages())
			return;

		InputStream istream = null;

		try {
			istream = getClass().getResourceAsStream("/layout.xml");
			layoutRoot = XmlParser.parse(new InputStreamReader(istream));
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}
		}

		// A device setting other than 1 to 3 leaves 0, which is the value of Font.SIZE_MEDIUM.
		int fontSize = 0;

		switch (AppContext.getDevice().getFontSize()) {
		case 1:
			fontSize = Font.SIZE_SMALL;
			break;
		case 2:
			fontSize = Font.SIZE_MEDIUM;
			break;
		case 3:
			fontSize = Font.SIZE_LARGE;
			break;
		}

		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
		// The small font stays SIZE_SMALL whatever the device setting is.
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// The fonts must be replaced before this call, since measuring draws with getFont. A font
		// already measured is measured again, as the new fonts need their own ascent and
		// height.
		fontStates[0] = fontStates[1] = fontStates[2] = 0;
		// true asks measureFont to use the ASCII-only test string.
		updateFontMetrics(true);
	}

	/**
	 * Reads the image archive in this order: a UTF header that must equal "IBIB", an unsigned
	 * short that is skipped, an unsigned short entry count, then for each entry a UTF key, an int
	 * byte length and that many image bytes. It returns false only for a missing resource or a
	 * wrong header. An IOException part-way keeps the entries already read and still returns true.
	 */
	private boolean loadImages() {
		images = new Hashtable();
		InputStream istream = null;

		try {
			istream = AppMIDlet.getInstance().getClass().getResourceAsStream(
					"/images.bin");

			if (istream == null)
				return false;

			DataInputStream dataInput = new DataInputStream(istream);
			// readUTF reads a two-byte length prefix followed by modified UTF-8 bytes.
			String header = dataInput.readUTF();

			if (header.compareTo("IBIB") != 0)
				return false;

			dataInput.readUnsignedShort();

			int entryCount = dataInput.readUnsignedShort();

			for (int i = 0; i < entryCount; i++) {
				String key = dataInput.readUTF();

				int remaining = dataInput.readInt();

				byte[] buffer = new byte[remaining];
				int offset = 0;

				// read may return fewer bytes than requested, so this loops until the whole length
				// is filled.
				while (remaining > 0) {
					int bytesRead = dataInput.read(buffer, offset, remaining);
					remaining -= bytesRead;
					offset += bytesRead;
				}

				// Only IOException is caught around this loop, so an exception of another type
				// from image decoding leaves the method.
				Image image = Image.createImage(buffer, 0, buffer.length);
				// When keys repeat, the later entry replaces the earlier one.
				images.put(key, image);
			}
		} catch (IOException e) {
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e2) {
				}
			}
		}

		return true;
	}

	/**
	 * After reloadLayout this is true only when the device font-size setting was 3.
	 */
	public final boolean hasLargeFont() {
		if (plainFont != null && plainFont.getSize() == Font.SIZE_LARGE)
			return true;
		else
			return false;
	}

	/**
	 * With flash set, the bytes come from Credentials.loadData; otherwise they come from the class
	 * resource "/" + filename. Returns true only when a stream was opened and fully parsed without
	 * an IOException. Parsed pairs are merged into strings.
	 */
	public final boolean loadStrings(String filename, boolean flash) {
		InputStream istream = null;
		boolean success = false;

		if (flash) {
			byte[] buffer = Credentials.loadData(filename);

			if (buffer != null) {
				istream = new ByteArrayInputStream(buffer);
			}
		} else {
			istream = getClass().getResourceAsStream("/" + filename);
		}

		try {
			if (istream != null) {
				readProperties(istream, strings);
				success = true;
			}
		} catch (IOException e) {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e2) {
				}
			}
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e2) {
				}
			}
		}

		return success;
	}

	/**
	 * After this, findById with a null root throws NullPointerException when it reads the root's
	 * id, until reloadLayout parses the layout again.
	 */
	public final void clearLayout() {
		layoutRoot = null;
	}

	/**
	 * Scans left to right for "%TXT_" and looks up the whole placeholder, percent signs included,
	 * in strings. When there is no entry, the percent signs are removed. Example: "A %TXT_X% B"
	 * gives cstart 2 and cend 8, so the key is "%TXT_X%"; with no entry the result is "A TXT_X B"
	 * and start becomes 7. Because start moves past the substituted text, that text is never
	 * scanned again.
	 */
	public final String resolveText(XmlElement element, String attributeName) {
		String result = element.getAttribute(attributeName);

		if (strings != null) {
			int start = 0;

			// resolve %var% constructs
			while (start < result.length()) {
				int cstart = result.indexOf("%TXT_", start);

				if (cstart >= 0) {
					// The search for the closing '%' starts at the underscore. A placeholder with
					// no closing '%' ends the scan and is left as it is.
					int cend = result.indexOf('%', cstart + 4);
					String key;
					String subst;

					if (cend <= 0)
						break;

					key = result.substring(cstart, cend + 1);
					subst = (String) strings.get(key);

					if (subst == null)
						subst = result.substring(cstart + 1, cend);

					result = result.substring(0, cstart) + subst
							+ result.substring(cend + 1);
					start = cstart + subst.length();
				} else
					break;
			}
		}

		return result;
	}

	/**
	 * A missing locale, or one shorter than two characters, becomes "en_GB". Hyphens are turned
	 * into underscores, so "en-US" becomes "en_US".
	 */
	public static String getLocale() {
		String result = System.getProperty("microedition.locale");

		if (result == null || result.length() < 2)
			result = "en_GB";

		result = result.replace('-', '_');

		return result;
	}

	public final String getString(String key, String defaultValue) {
		String result = (String) strings.get(key);

		if (result == null)
			result = defaultValue;

		return result;
	}

	public final String getString(String key) {
		// When there is no entry, the key itself is returned.
		return getString(key, key);
	}

	/**
	 * Index 1 gives the bold height and 2 the small height. Every other value falls back to the
	 * plain height.
	 */
	public final int getLineHeight(int font) {
		switch (font) {
		case Font.STYLE_BOLD:
			return heightBold;

		case 2:
			return heightSmall;
		}

		return heightPlain;
	}

	public final Font getFont(int font) {
		switch (font) {
		case Font.STYLE_BOLD:
			return boldFont;
		case 2:
			return smallFont;
		}
		return plainFont;
	}

	/**
	 * The first UTF-8 name the platform accepts is used, and the platform default is used if none
	 * is accepted. Each line is split at its first '=' and both sides are trimmed. Lines without
	 * '=' are ignored, there is no comment syntax, and a repeated key keeps its last value.
	 */
	private static void readProperties(InputStream istream, Hashtable bucket)
			throws IOException {
		final String[] encodingNames = { "UTF-8", "utf-8", "UTF8", "utf8" };
		InputStreamReader reader = null;

		try {
			// Find out which encoding is supported...
			for (int i = 0; i < encodingNames.length; i++) {
				try {
					reader = new InputStreamReader(istream, encodingNames[i]);
					break;
				} catch (UnsupportedEncodingException e) {
				}
			}

			// If none of the preferred ones were supported, use default
			if (reader == null)
				reader = new InputStreamReader(istream);

			StringBuffer scratchBuffer = new StringBuffer();

			while (true) {
				int c = reader.read();

				// CR and LF each end a line, so CRLF also produces an empty line, which is ignored
				// because it has no '='. End of stream ends the last line, so a final line without
				// a newline is still stored.
				if (c == '\n' || c == '\r' || c == -1) {
					String line = scratchBuffer.toString();

					int p = line.indexOf('=');

					if (p >= 0) {
						String key = line.substring(0, p).trim();
						String value = line.substring(p + 1).trim();
						bucket.put(key, value);
					}

					scratchBuffer.delete(0, scratchBuffer.length());
				} else {
					scratchBuffer.append((char) c);
				}

				if (c == -1)
					break;
			}
		} finally {
			// Closing the reader also closes the InputStream it wraps.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * Throws NullPointerException if loadImages has never run, because images is null until then.
	 */
	public final void clearImages() {
		images.clear();
	}

	/**
	 * A name starting with '/' loads a PNG resource directly and is not cached; ".png" is added
	 * when missing, so "/icon" loads "/icon.png". Any other name is looked up in the images.bin
	 * cache. A failed load or an unknown key returns null.
	 */
	public final Image getImage(String filename) {
		Image result = null;

		if (filename.startsWith("/")) {
			// Absolute path

			try {
				result = Image.createImage(filename
						+ (filename.endsWith(".png") ? "" : ".png"));
			} catch (IOException e) {
			}
		} else {
			// Relative path - get from cache
			result = (Image) images.get(filename);
		}

		return result;
	}

	/**
	 * The clip is narrowed to the strip of the given width, keeping the current clip's vertical
	 * extent, and copies of the image are drawn every image width from xpos. With width 50 and a
	 * 20-pixel image, copies are drawn at offsets 0, 20, 40 and 60, and the clip hides anything
	 * past 50. The previous clip is restored afterwards.
	 */
	public static void tileHorizontally(Image img, int xpos, int ypos,
			int width, Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		int limit = xpos + width;

		g.clipRect(xpos, oldClipY, width, oldClipH);

		for (int x = xpos; x < limit + img.getWidth(); x += img.getWidth())
			g.drawImage(img, x, ypos, Graphics.TOP | Graphics.LEFT);

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * The vertical twin of tileHorizontally: the clip is narrowed to a strip of the given height,
	 * copies are drawn every image height, and the old clip is restored.
	 */
	public static void tileVertically(Image img, int xpos, int ypos,
			int height, Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		int limit = ypos + height;

		g.clipRect(oldClipX, ypos, oldClipW, height);

		for (int y = ypos; y < limit + img.getHeight(); y += img.getHeight())
			g.drawImage(img, xpos, y, Graphics.TOP | Graphics.LEFT);

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	public static Image createGradientImage(int width, int height, int colorTop,
			int colorBottom) {
		return createGradientImage(width, height, colorTop, colorBottom, -1);
	}

	/**
	 * separator -1 means no separator line. A width of 0 or less is raised to 1.
	 */
	public static Image createGradientImage(int width, int height, int colorTop,
			int colorBottom, int separator) {
		Image img;

		if (width <= 0)
			width = 1;

		img = Image.createImage(width, height);
		drawGradientRows(img.getGraphics(), 0, 0, width, height, colorTop,
				colorBottom, separator);

		return img;
	}

	public static void drawGradient(Graphics g, int xpos, int ypos, int width,
			int height, int colorTop, int colorBottom) {
		drawGradientRows(g, xpos, ypos, width, height, colorTop, colorBottom, -1);
	}

	/**
	 * Steps each colour channel per row from colorTop towards colorBottom. A separator colour
	 * other than -1 takes row 0, and the gradient then starts at row 1, still beginning with
	 * colorTop. Rows above y 0 are skipped, but their colour steps still apply.
	 */
	private static void drawGradientRows(Graphics g, int xpos, int ypos,
			int width, int height, int colorTop, int colorBottom,
			int separatorColor) {
		if (height == 0)
			return;

		// Convert color channels to 16.16 fixed point
		int r1 = (colorTop & 0x00FF0000);
		// Red already sits in bits 16 to 23, so only green and blue are shifted to reach 16.16
		// fixed point.
		int g1 = (colorTop & 0x0000FF00) << 8;
		int b1 = (colorTop & 0x000000FF) << 16;

		int r2 = (colorBottom & 0x00FF0000);
		int g2 = (colorBottom & 0x0000FF00) << 8;
		int b2 = (colorBottom & 0x000000FF) << 16;

		// The per-row step uses integer division, so the last row stops one step short of
		// colorBottom. From 0x000000 to 0x0000FF over 4 rows, dB is 4177920 and the rows get blue
		// values 0, 63, 127 and 191.
		int dR = (r2 - r1) / height;
		int dG = (g2 - g1) / height;
		int dB = (b2 - b1) / height;

		int r = r1;
		int gg = g1;
		int bb = b1;

		int startRow = 0;

		if (separatorColor != -1) {
			g.setColor(separatorColor);
			g.drawLine(xpos, ypos, xpos + width, ypos);
			startRow = 1;
		}

		for (int i = startRow; i < height; i++) {
			g.setColor(r >> 16, gg >> 16, bb >> 16);
			int yi = ypos + i;

			if (yi >= 0) // Skip rows above the top edge
				g.drawLine(xpos, yi, xpos + width, yi);

			r += dR;
			gg += dG;
			bb += dB;
		}
	}

	/**
	 * Depth-first, checking the parent before its children, and returns the first element whose id
	 * matches. A null root starts from the loaded layout.
	 */
	public final XmlElement findById(String id, XmlElement root) {
		if (root == null)
			root = layoutRoot;

		String currentId = root.getAttribute("id");

		if (currentId.equals(id))
			return root;

		Vector children = root.getChildren();

		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				XmlElement childElement = (XmlElement) e.nextElement();
				XmlElement result = findById(id, childElement);

				if (result != null)
					return result;
			}
		}

		return null;
	}

	/**
	 * Chooses a Screen subclass from the tag name and configures it from the attributes. An
	 * unknown tag returns null and its children are not built. Colour attributes are decimal ints
	 * for Integer.parseInt, which throws NumberFormatException on text it cannot parse.
	 */
	public final Screen createWidget(XmlElement element, ActionHandler listener) {
		// Set for combobox and radiobutton, whose child elements are turned into options here, so
		// the generic child loop below skips them.
		boolean hasChildren = false;

		Screen widget = null;
		String xmlType = element.getTagName();
		String id = element.getAttribute("id");

		String title = resolveText(element, "title");
		String text = resolveText(element, "text");
		boolean visible = true;

		// Only the exact value "false" hides the widget; a missing or different value leaves it
		// visible.
		if (!"false".equals(element.getAttribute("visibility")))
			visible = true;
		else
			visible = false;

		// The loop below replaces each "`n`" in text with a newline, so "a`n`b" becomes "a\nb".
		// The title is not expanded.
		int pos = 0;

		// Expand newline tokens
		while ((pos = text.indexOf("`n`")) >= 0) {
			text = text.substring(0, pos) + "\n"
					+ text.substring(pos + 3);
		}

		if (xmlType.equals("chatline")) {
			TextItem chatLine = new TextItem(id, text, listener,
					Network.DEFAULT);
			String pref = element.getAttribute("pre");
			widget = chatLine;

			chatLine.setPrefix(pref);
		}

		else if (xmlType.equals("checkbox")) {
			CheckBoxItem check = new CheckBoxItem(id, text, listener);
			String color;
			String shadowColor;

			widget = check;

			if (element.hasAttribute("info")) {
				String infoText = resolveText(element, "info");

				check.setHint(infoText);
			}

			color = element.getAttribute("titlefontcolor");

			if (Credentials.isNotEmpty(color))
				check.setLabelColor(Integer.parseInt(color));

			shadowColor = element.getAttribute("titleshadowcolor");

			if (Credentials.isNotEmpty(shadowColor))
				check.setLabelShadowColor(Integer.parseInt(shadowColor));
		}

		else if (xmlType.equals("combobox")) {
			Vector children = element.getChildren();
			String[] options = null;

			hasChildren = true;

			if (children != null) {
				int count = 0;

				// One option per child, taken from its text attribute in document order. A
				// combobox with no children passes null options.
				options = new String[children.size()];

				for (Enumeration e = children.elements(); e.hasMoreElements();) {
					XmlElement child = (XmlElement) e.nextElement();
					String optionName = resolveText(child, "text");

					options[count++] = optionName;
				}
			}

			DropDownItem combo = new DropDownItem(id, title, options, listener);
			widget = combo;

			String color = element.getAttribute("titlefontcolor");

			if (Credentials.isNotEmpty(color))
				combo.setLabelColor(Integer.parseInt(color));

			String shadowColor = element.getAttribute("titleshadowcolor");

			if (Credentials.isNotEmpty(shadowColor))
				combo.setLabelShadowColor(Integer.parseInt(shadowColor));
		}

		else if (xmlType.equals("radiobutton")) {
			Vector children = element.getChildren();
			RadioGroupItem radio = new RadioGroupItem(id, title, listener);

			widget = radio;

			String color = element.getAttribute("titlefontcolor");

			if (Credentials.isNotEmpty(color))
				radio.setCaptionColor(Integer.parseInt(color));

			String shadowColor = element.getAttribute("titleshadowcolor");

			if (Credentials.isNotEmpty(shadowColor))
				radio.setCaptionShadowColor(Integer.parseInt(shadowColor));

			if (children != null) {
				for (Enumeration e = children.elements(); e.hasMoreElements();) {
					XmlElement child = (XmlElement) e.nextElement();
					String caption = resolveText(child, "text");
					String value = resolveText(child, "value");

					// The caption and the value both go through placeholder replacement.
					radio.addOption(caption, value);
				}
			}

			hasChildren = true;
		}

		else if (xmlType.equals("editbox")) {
			TextInputItem edit = new TextInputItem(id, title, text, listener);
			String color;
			String shadowColor;

			widget = edit;

			if (element.getAttribute("type").equals("password"))
				edit.enablePasswordMode(true);

			color = element.getAttribute("titlefontcolor");

			if (Credentials.isNotEmpty(color))
				edit.setLabelColor(Integer.parseInt(color));

			shadowColor = element.getAttribute("titleshadowcolor");

			if (Credentials.isNotEmpty(shadowColor))
				edit.setLabelShadowColor(Integer.parseInt(shadowColor));

			if (element.hasAttribute("default")) {
				String hint = resolveText(element, "default");

				edit.setHint(hint);
			}

			if (element.hasAttribute("length")) {
				// Applied only when limitsFieldLength reports true, and the length must parse as
				// an integer.
				if (AppContext.getInstance().limitsFieldLength())
					edit.setMaxLength(Integer.parseInt(element.getOptionalAttribute("length")));
			}
			
			if (element.hasAttribute("editable"))
				edit.setEditable(element.getAttribute("editable").equals("true"));

			if (element.hasAttribute("constraints")) {
				String s = element.getAttribute("constraints");

				// Only NUMERIC and PHONENUMBER are mapped; any other value leaves the input type
				// unchanged.
				if ("NUMERIC".equals(s)) {
					edit.setInputType(TextField.NUMERIC);
				} else if ("PHONENUMBER".equals(s)) {
					edit.setInputType(TextField.PHONENUMBER);
				}
			}
		}

		else if (xmlType.equals("emoticonselector")) {
			widget = new EmoticonSelect(id, listener);
		}

		else if (xmlType.equals("label") || xmlType.equals("button")
				|| xmlType.equals("bluebutton")) {
			// label, button and bluebutton share this path. The button cases at the end run after
			// the attributes, so for them focusable is forced on whatever canfocus says.
			// bluebutton also replaces any fontcolor and fonttype with a fixed colour and the bold
			// index.
			TextItem label = new TextItem(id, text, listener);
			widget = label;
			label.setFocusable(element.getAttribute("canfocus").equals("true"));
			label.setSingleLine(element.getAttribute("singleline").equals("true"));
			label.setCentered(element.getAttribute("center").equals("true"));

			String pref = element.getAttribute("pre");
			label.setPrefix(pref);

			String color = element.getAttribute("shadowcolor");

			if (Credentials.isNotEmpty(color))
				label.setShadowColor(Integer.parseInt(color));

			boolean unstyled = element.getAttribute("style").equals("none");

			if (unstyled)
				label.setState(11);

			String ftype = element.getAttribute("fonttype");
			// Maps "bold" to 1 and "small" to 2, matching getFont's indices; any other value gives
			// 0.
			int fontType = 0;

			if (ftype.equals("bold"))
				fontType = 1;
			else if (ftype.equals("small"))
				fontType = 2;

			label.setFontType(fontType);

			String colorFont = element.getAttribute("fontcolor");

			if (Credentials.isNotEmpty(colorFont))
				label.setTextColor(Integer.parseInt(colorFont));

			// Highlighted only when transparent is exactly "false".
			label.setHighlighted(element.getAttribute("transparent").equals("false"));
			label.setHideFocusColors(element.getAttribute("hideFocusColors").equals("true"));

			String posX = element.getAttribute("cposx");

			// cposx is applied only when non-empty, and then it must be an integer.
			if (!posX.equals(""))
				label.setContentX(Integer.parseInt(posX));

			if (xmlType.equals("button")) {
				label.setState(5);
				label.setFocusable(true);
			} else if (xmlType.equals("bluebutton")) {
				label.setState(6);
				label.setTextColor(0xFFFFFF);
				label.setFontType(Font.STYLE_BOLD);
				label.setFocusable(true);
			}
		}

		else if (xmlType.equals("panel")) {
			ButtonComponent panel = new ButtonComponent(id, listener);
			widget = panel;

			if (element.hasAttribute("layout")) {
				String layout = element.getOptionalAttribute("layout");

				if (layout.equals("center"))
					panel.setLayout(2);
			}

			String style = element.getAttribute("style");

			if (style.equals("none"))
				panel.setState(11);
			else if (style.equals("gradient"))
				panel.setState(9);

			panel.setStretch(element.getAttribute("innerpanel").equals("true"));

			boolean opaque = element.getAttribute("transparent").equals("false");
			panel.setHighlighted(opaque);
		}

		else if (xmlType.equals("multipanel")) {
			widget = new TitledGroup(id, listener, title);

			if (element.hasAttribute("layout")) {
				String layout = element.getOptionalAttribute("layout");

				if (layout.equals("center"))
					widget.setLayout(2);
			}
		}

		else if (xmlType.equals("picturebox")) {
			ImageItem pbox = new ImageItem(id, element.getAttribute("image"), listener);
			widget = pbox;

			String border = element.getAttribute("border");

			if (border.equals("none")) {
				pbox.setState(1);
			}
		}

		else if (xmlType.equals("separator")) {
			widget = new StripedBackgroundItem(id, listener);
		}

		else if (xmlType.equals("slider")) {
			widget = new StepSlider(id, title, listener);
		}

		else if (xmlType.equals("tabcontrol")) {
			widget = new ItemContainer(id, listener);
		}

		else if (xmlType.equals("progressbar")) {
			widget = new ProgressBarItem(id, title, listener);
		}

		else if (xmlType.equals("splash")) {
			Vector children;
			boolean showBar;

			children = element.getChildren();
			// The progress bar is shown when the element has any child elements. Because
			// hasChildren stays false, those children are also built and added to the splash by
			// the generic loop.
			showBar = children != null && !children.isEmpty();

			ProgressPanel splash = new ProgressPanel(text, showBar, listener);
			String style = element.getAttribute("style");

			if (style.equals("gradient"))
				splash.setState(9);

			String newText;

			if (element.hasAttribute("text")) {
				// This resolved value does not go through the "`n`" expansion that the
				// constructor's text received.
				newText = resolveText(element, "text");

				splash.setSplashText(newText);
			}

			if (element.hasAttribute("progresstext")) {
				newText = resolveText(element, "progresstext");

				splash.getProgressBar().setText(newText);
				splash.showProgress(true);
			}

			widget = splash;
		}

		else if (xmlType.equals("multitab")) {
			// The short title defaults to the resolved title. A shorttitle attribute is used as
			// written, without placeholder replacement.
			String shortTitle = title;

			if (element.hasAttribute("shorttitle")) {
				shortTitle = element.getOptionalAttribute("shorttitle");
			}

			widget = new TabContainer(id, title, shortTitle, listener);
		}

		else if (xmlType.equals("tabpage")) {
			String shortTitle = title;

			if (element.hasAttribute("shorttitle")) {
				shortTitle = element.getOptionalAttribute("shorttitle");
			}

			widget = new TabPage(id, title, shortTitle, listener);
		}

		else if (xmlType.equals("textscroll")) {
			ScrollTrackItem scroller = new ScrollTrackItem(id, text, listener);
			String centre;

			widget = scroller;
			centre = element.getAttribute("center");
			scroller.setCentered(centre.equals("true"));
		}

		else if (xmlType.equals("numberfield")) {
			Vector digitsVector = new Vector();
			String s = null;
			int count = 0;

			// Collects digits_0, digits_1 and so on until the first missing index, so a gap ends
			// the list. For example, digits_0="3" and digits_1="4" give {3, 4}.
			while ((s = element.getOptionalAttribute("digits_" + count)) != null) {
				digitsVector.addElement(s);
				count++;
			}

			int digits[] = new int[digitsVector.size()];
			count = 0;

			for (Enumeration e = digitsVector.elements(); e.hasMoreElements();) {
				s = (String) e.nextElement();
				digits[count] = Integer.parseInt(s);
				count++;
			}

			s = element.getAttribute("initialcontent");
			widget = new DigitInputItem(id, title, listener, digits, s);
		}

		else if (xmlType.equals("datefield")) {
			Vector digitsVector = new Vector();
			String s = null;
			int count = 0;

			while ((s = element.getOptionalAttribute("digits_" + count)) != null) {
				digitsVector.addElement(s);
				count++;
			}

			int digits[] = new int[digitsVector.size()];
			count = 0;

			for (Enumeration e = digitsVector.elements(); e.hasMoreElements();) {
				s = (String) e.nextElement();
				digits[count] = Integer.parseInt(s);
				count++;
			}

			s = element.getAttribute("initialcontent");
			widget = new DateField(id, title, listener, s);
		}

		else if (xmlType.equals("picturelabel")) {
			int size;
			String str = element.getAttribute("size");

			// An empty size means no fixed size
			if (str != null && str.length() > 0)
				size = Integer.parseInt(str);
			else
				size = -1;

			// The title is highlighted only when the expanded text is non-empty.
			boolean hasText = text != null && text.length() > 0;
			ContactAvatarItem label = new ContactAvatarItem(id, text,
					listener, size);
			widget = label;
			label.setTitleHighlighted(hasText);

			AppContext.getInstance();
			// Without file connection support or picture upload, editing is turned off and the
			// editable attribute is ignored. Otherwise an editable attribute decides, with only
			// "true" enabling it, and a missing attribute enables it.
			boolean canEdit = DeviceProfile.supportsFileConnection()
					|| AppContext.getInstance().hasPictureUpload();

			if (!canEdit) {
				label.setCtcEnabled(false);
			} else {
				str = element.getAttribute("editable");

				if (str != null && str.length() > 0)
					label.setCtcEnabled("true".equals(str));
				else
					label.setCtcEnabled(canEdit);
			}

			label.setCentered(element.getAttribute("center").equals("true"));
		}

		else if (xmlType.equals("ratings")) {
			int maxRatings;
			int currentRatings;
			String maxText = element.getAttribute("maxratings");
			String initialText = element.getAttribute("initialrating");

			// A missing or empty maxratings gives -1; any other value must parse as an integer.
			maxRatings = (maxText != null && !maxText.equals("")) ? Integer.parseInt(maxText) : -1;

			// A missing or empty initialrating gives 0.
			currentRatings = (initialText != null && !initialText.equals("")) ? Integer
					.parseInt(initialText) : 0;

			// The title attribute is used as a key for getString, not as a %TXT_ placeholder, and
			// falls back to itself when there is no entry.
			widget = new StarRatingItem(id, getString(element.getAttribute("title")),
					maxRatings, listener, currentRatings);
		}

		else if (xmlType.equals("spinner")) {
			int size;

			// size must be an integer, otherwise parseInt throws.
			size = Integer.parseInt(element.getAttribute("size"));
			widget = new SpinnerMessage(id, text, listener);
		} else if (xmlType.equals("viewfinderpanel")) {
			// With the camera disabled, widget stays null and the panel and its children are left
			// out.
			if (!AppContext.getInstance().isCameraDisabled()) {
				CameraView camera = new CameraView(id, listener);
				widget = camera;

				if (element.hasAttribute("layout")) {
					String layout = element.getOptionalAttribute("layout");

					if (layout.equals("center"))
						widget.setLayout(2);
				}

				// The snapshot size is set only when both width and height are present.
				if (element.hasAttribute("width") && element.hasAttribute("height")) {
					int width = Integer.parseInt(element.getAttribute("width"));
					int height = Integer.parseInt(element.getAttribute("height"));

					camera.setSnapshotSize(width, height);
				}
			}
		} else if (xmlType.equals("image")) {
			ImageWidget img = new ImageWidget(id, listener, 15);

			widget = img;
			// src follows getImage's rules: a leading '/' loads a resource, and any other name
			// looks in the archive cache.
			img.setImage(getImage(element.getAttribute("src")));
			img.setCentered(element.getAttribute("center").equals("true"));
		}

		if (widget != null) {
			widget.setVisible(visible);
		}

		if (widget != null && (widget instanceof Editable)) {
			Editable e = (Editable) widget;

			e.setValidating("true".equals(element.getAttribute("validate")));
		}

		// Add child objects (if any).
		if (widget != null && !hasChildren) {
			// Builds each child recursively. Children that come back null, such as unknown tags or
			// a camera panel while the camera is disabled, are skipped. A TabPage placed directly
			// under a tabcontrol is added with addTab; every other child goes through addItem.
			Vector children = element.getChildren();

			if (children != null) {
				for (Enumeration e = children.elements(); e.hasMoreElements();) {
					XmlElement childElement = (XmlElement) e.nextElement();
					Screen childWidget = createWidget(childElement, listener);

					if (childWidget != null) {
						if ((childWidget instanceof TabPage)
								&& (widget instanceof ItemContainer)) {
							((ItemContainer) widget).addTab((TabPage) childWidget);
						} else {
							widget.addItem(childWidget);
						}
					}
				}
			}
		}

		return widget;
	}

	public final int measureMaxHeight(Object[] objects, int font) {
		// Starts from the font's line height. Each Spinner can raise it by its frame height, plus
		// the border offset when it is an AnimatedImage.
		int max = getLineHeight(font);
		int height = 0;

		for (int i = 0; i < objects.length; i++) {
			Object item = objects[i];

			if ((item instanceof Spinner)) {
				Spinner s = (Spinner) item;

				height = s.getFrameHeight();

				if ((item instanceof AnimatedImage))
					height += ((AnimatedImage) item).getBorderOffset();
			}

			if (height > max)
				max = height;
		}

		return max;
	}

	public final int measureTotalWidth(Object[] objects, int font) {
		return measureRange(objects, 0, objects.length, font);
	}

	/**
	 * end is exclusive, and -1 means up to the array's length. For example, start 1 and end 3 add
	 * the widths of items 1 and 2.
	 */
	public final int measureRange(Object[] objects, int start, int end, int font) {
		if (end == -1)
			end = objects.length;

		int result = 0;

		for (int i = start; i < end; i++) {
			Object item = objects[i];
			result += measure(item, font);
		}

		return result;
	}

	public final int measureText(String text, Network network,
			int font) {
		StringParser p = new StringParser(text, network);
		Object[] items = p.parseAll(false);
		return measureTotalWidth(items, font);
	}

	public final int drawRow(Graphics g, Object[] items, int startX,
			int centerY, boolean centerX, boolean centerAtCenterY, int font) {
		// A null array gives length 0, and drawItems then returns the plain line height without
		// drawing.
		int len = (items == null) ? 0 : items.length;
		return drawItems(g, items, 0, len, startX, centerY, centerX,
				centerAtCenterY, font);
	}

	public final int drawItems(Graphics g, Object[] parsedItems, int start,
			int end, int startX, int centerY, boolean centerX,
			boolean centerAtCenterY, int font) {
		if (end == -1)
			end = parsedItems.length;

		int height = getLineHeight(font);
		int x;

		if (parsedItems == null)
			return height;

		// With centerX, startX is the centre of the row: an 80-pixel row at 120 starts at 80.
		if (centerX) {
			int w = measureRange(parsedItems, start, end, font);
			startX -= w >> 1;
		}

		g.setFont(getFont(font));
		g.setColor(textColor);
		x = startX; // Current x

		// This loop is necessary to detect spinners early on which may
		// be
		// higher than the current row's line height
		for (int i = start; i < end; i++) {
			Object item = parsedItems[i];

			if (item instanceof Spinner) {
				int iheight = ((Spinner) item).getFrameHeight();

				if (iheight > height) // Adjust line height if spinner
					// is
					// larger
					height = iheight;
			}
		}

		// Draws left to right and advances x by each item's width. Colour tokens change the colour
		// in place and take no width.
		for (int i = start; i < end; i++) {
			Object item = parsedItems[i];

			// Set Colour
			if ((item instanceof Integer)) {
				textColor = ((Integer) item).intValue();
				g.setColor(textColor);
			} else if ((item instanceof Spinner)) {
				Spinner s = (Spinner) item;
				int spinnerHeight = s.getFrameHeight();
				int spinnerWidth = s.getFrameWidth();
				int yy;

				// With centerAtCenterY, centerY is the row's middle. Otherwise it is the row's
				// top, and a shorter item is centred inside the row height: a 14-pixel item in a
				// 20-pixel row goes at centerY + 3.
				if (centerAtCenterY)
					yy = centerY - (spinnerHeight >> 1);
				else if (spinnerHeight == height)
					yy = centerY;
				else
					yy = centerY + ((height - spinnerHeight) / 2);

				boolean highlight = (pendingBoolean instanceof Boolean)
						&& ((Boolean) pendingBoolean).booleanValue() == true;

				if ((s instanceof AnimatedImage))
					((AnimatedImage) s).setHighlighted(highlight);

				s.paintFrame(g, x, yy, Graphics.TOP | Graphics.LEFT);
				x += spinnerWidth;
			} else if (item instanceof String) {
				int y = getLineHeight(font);
				String s = (String) item;

				final Font f = getFont(font);
				int w = f.stringWidth(s);

				if (centerAtCenterY)
					y = centerY - (y >> 1);
				else if (y == height)
					y = centerY;
				else
					y = centerY + ((height - y) / 2);

				int ascent;

				switch (font) {
				case Font.STYLE_BOLD:
					ascent = ascentBold;
					break;
				case 2:
					ascent = ascentSmall;
					break;
				default:
					ascent = ascentPlain;
					break;
				}

				// The measured ascent is the distance from the draw position to two pixels above
				// the first inked row. Subtracting it puts the glyph tops two pixels below the
				// computed y.
				y -= ascent;
				g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
				x += w;
			} else if (item instanceof Boolean) {
				// A true Boolean token marks only the next item, because the continue skips the
				// reset below. Any other token clears the mark once handled. A spinner right after
				// the mark is drawn highlighted if it is an AnimatedImage.
				if (((Boolean) item).booleanValue()) {
					pendingBoolean = item;
					continue;
				}
			}

			pendingBoolean = null;
		}

		// Returns the row height, which is the line height raised by any taller spinner in the
		// range.
		return height;
	}

	/**
	 * Always uses the plain font (index 0).
	 */
	public final int drawText(Graphics g, String text, int startX, int centerY,
			boolean centerX, boolean centerAtCenterY,
			Network network) {
		StringParser p = new StringParser(text, network);
		Object[] items = p.parseAll(false);

		return drawRow(g, items, startX, centerY, centerX, centerAtCenterY, 0);
	}

	/**
	 * Draws at y as the top edge, with no ascent correction, and returns the plain line height.
	 */
	public final int drawChar(Graphics g, char c, int x, int y) {
		g.setFont(getFont(0));
		g.setColor(textColor);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);

		return getLineHeight(0);
	}

	public final String[] wrapText(String text, int width,
			Network network, int fontType) {
		return wrapText(text, width, network, fontType, true);
	}

	/**
	 * Null or empty text, or a width of 0 or less, returns a single empty line. Each returned line
	 * holds the source text of its tokens, so it can be parsed again for drawing. With emoticons
	 * turned off, the whole text becomes one String token and is wrapped character by character.
	 */
	public final String[] wrapText(String text, int width,
			Network network, int fontType, boolean enableEmoticon) {
		if (text == null || text.length() == 0 || width <= 0) {
			String[] result = {
				""
			};

			return result;
		}

		// A line may use at most this many pixels: a character is appended only while lineLen +
		// its width stays at or below the limit.
		final int WRAP_THRESHOLD = width;

		StringParser p = new StringParser(text, network, true);
		Object[] parsed;
		if (enableEmoticon) {
			parsed = p.parseAll(false);
		} else {
			parsed = new Object[1];
			parsed[0] = new ParsedToken(text, text, (byte) 0);
		}

		int start = 0;
		int end = -1;

		if (end == -1)
			end = parsed.length;

		int lineStartIndex = start;
		int lineLen = 0; // Line length in pixels
		int i = start;
		Vector lines = new Vector();
		StringBuffer currentLine = new StringBuffer();

		while (i < end) {
			ParsedToken t = (ParsedToken) parsed[i++];
			String element = t.text;

			if ((t.value instanceof Spinner)) {
				// A spinner is placed whole. If it does not fit, the current line is closed and
				// the spinner starts the next one. A spinner wider than the whole width is not
				// appended.
				int tokLen = measure(t.value, fontType);

				if (lineLen + tokLen < WRAP_THRESHOLD) {
					currentLine.append(element);
					lineLen += tokLen;
				} else if (tokLen > WRAP_THRESHOLD) {
					// Invalid
				} else {
					lines.addElement(currentLine.toString());
					currentLine.delete(0, currentLine.length());
					currentLine.append(element);

					lineLen = tokLen;
				}

				continue;
			} else if (!(t.value instanceof String)) {
				// Other non-String tokens, such as colours, add their source text with no width.
				currentLine.append(element);
				continue;
			}

			// currentLen is the line's length from earlier tokens; this token's characters from
			// wordStart onward follow it. splitPos marks the last space, and pixelLen_splitPos is
			// the line width before that space.
			int wordStart = 0; // Start of word to be appended, relative to
			// the token's string
			int currentLen = currentLine.length();
			int charIndex = 0;
			int splitPos = 0;
			int pixelLen_splitPos = lineLen;

			while (charIndex < element.length()) {
				char c = element.charAt(charIndex);
				int pixelLen = getFont(fontType).charWidth(c);

				if (c != '\r' && c != '\n') {
					if (c == ' ') {
						// Only append when the line does something
						if (currentLen == 0 && lineLen == 0) {
							// Spaces at the start of a line are dropped.
							charIndex++;
							wordStart = charIndex;
							splitPos = charIndex;
							continue;
						}

						splitPos = charIndex; // Mark allowed split position just
						// before the current space
						pixelLen_splitPos = lineLen;
					}

					// Worked example with 10-pixel characters, width 40 and text "ab cd": the
					// overflow at 'd' emits "ab", drops the space and keeps "c". lineLen becomes
					// 40 - 20 = 20, so 'd' fits on retry, and the final line is "cd".
					if (lineLen + pixelLen > WRAP_THRESHOLD) {
						// Split into a new line
						if (splitPos == wordStart && currentLen <= 0) {
							// No split position: flush the line and retry
							// the current character
							if (currentLen == 0) {
								// A run with no space and no text from earlier tokens is broken at
								// the overflowing character: the line so far is emitted, and the
								// character is retried on an empty line.
								wordStart = charIndex;
								splitPos = charIndex;
								lines.addElement(currentLine.toString());
								currentLine.delete(0, currentLine.length());
								pixelLen_splitPos = 0;
								lineLen = 0;
								currentLen = 0;
							}

							continue;
						}

						String substring;

						// When splitPos equals wordStart but earlier tokens are on the line, the
						// break falls at the start of this token and only the earlier text is
						// emitted.
						substring = currentLine.toString();
						substring = substring.substring(0, currentLen
								+ splitPos - wordStart);
						lines.addElement(substring);

						char splitChar = element.charAt(splitPos);

						if (splitChar == ' ') {
							// Skip space
							currentLine.delete(0, currentLen + splitPos
									- wordStart + 1);
							// The space at the split is dropped from both lines.
							wordStart = splitPos + 1;
							splitPos = wordStart;
						} else {
							currentLine.delete(0, currentLen + splitPos
									- wordStart);
							wordStart = splitPos;
						}

						currentLen = 0;
						lineLen -= pixelLen_splitPos;
						continue;
					}

					// Append character to current line
					lineLen += pixelLen;
					// Only here does a character join the line, after the width check above.
					currentLine.append(c);
					charIndex++;
					continue;
				}

				// New paragraph
				lines.addElement(currentLine.toString());
				// CR, LF or CRLF always close the current line, so blank lines are kept as empty
				// strings.
				currentLine.delete(0, currentLine.length());

				if ((charIndex + 1 < element.length()) && (c == '\r')
						&& (element.charAt(charIndex + 1) == '\n')) {
					charIndex += 2; // Skip LF for CRLF
				} else {
					charIndex++;
				}

				wordStart = charIndex;
				splitPos = charIndex;
				pixelLen_splitPos = 0;
				lineLen = 0;
				currentLen = 0;
			}
		}

		// A final line is added only if it has width, so text ending in a newline gets no extra
		// empty line. Trailing zero-width tokens on their own are dropped.
		if (lineLen > 0) {
			lines.addElement(currentLine.toString());
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	/**
	 * Only shrinks images wider than half the screen, keeping the aspect ratio: on a 240-pixel
	 * screen a 300x200 image becomes 120x80.
	 */
	public static Image scaleToHalfWidth(Image src) {
		Image scaled = src;
		int halfWidth = AppCanvas.getScreenWidth() / 2;

		if (src.getWidth() > halfWidth)
			scaled = UiLayoutManager.scaleImage(src, halfWidth, halfWidth * src.getHeight()
					/ src.getWidth());

		return scaled;
	}

	public static Image scaleImage(Image src, int destWidth, int destHeight) {
		// If either dimension already matches, src is returned unchanged, so scaling happens only
		// when both differ.
		if (src.getWidth() == destWidth || src.getHeight() == destHeight)
			return src;

		// Image scaling algorithm (primitive, crude, and does not interpolate)

		int[] destPixels = new int[destWidth * destHeight];
		int[] srcPixels = new int[src.getWidth() * src.getHeight()];
		int x;
		int y;

		src.getRGB(srcPixels, 0, src.getWidth(), 0, 0, src.getWidth(), src
				.getHeight());

		for (y = 0; y < destHeight; y++) {
			for (x = 0; x < destWidth; x++) {
				// Nearest-pixel sampling offset by half a step: going from 300 to 120 wide, the
				// offset is 1, so x 0 reads source column 1 and x 1 reads column 3.
				int srcX = (src.getWidth() / (2 * destWidth))
						+ ((x * src.getWidth()) / destWidth);
				int srcY = (src.getHeight() / (2 * destHeight))
						+ ((y * src.getHeight()) / destHeight);
				destPixels[y * destWidth + x] = srcPixels[srcY * src.getWidth() + srcX];
			}
		}

		// processAlpha false, so the result has no transparency.
		return Image.createRGBImage(destPixels, destWidth, destHeight, false);
	}

	/**
	 * Decoding and scaling run outside the try, so their exceptions reach the caller. Any
	 * exception thrown while encoding returns the original bytes. Quality 70 is passed to
	 * JpegEncoder.
	 */
	public static byte[] encodeScaledJpeg(byte[] source, int width, int height) {
		Image src = Image.createImage(source, 0, source.length);
		Image scaled = UiLayoutManager.scaleImage(src, width, height);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		JpegEncoder encoder;

		try {
			encoder = new JpegEncoder(scaled, 70, output);
			encoder.encode();
			return output.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				output.close();
			} catch (IOException e) {
			}
		}

		return source;
	}

	/**
	 * A font that measureFont skips keeps its previous ascent and height.
	 */
	public final void updateFontMetrics(boolean safeMode) {
		int metrics[];

		metrics = measureFont(Font.STYLE_PLAIN, safeMode);
		if (metrics != null) {
			ascentPlain = metrics[0];
			heightPlain = metrics[1];
		}

		metrics = measureFont(Font.STYLE_BOLD, safeMode);
		if (metrics != null) {
			ascentBold = metrics[0];
			heightBold = metrics[1];
		}

		metrics = measureFont(2, safeMode);
		if (metrics != null) {
			ascentSmall = metrics[0];
			heightSmall = metrics[1];
		}
	}

	/**
	 * Returns null, without measuring, when the font was already measured in the requested mode; a
	 * request for the other mode measures again. The safe test string is ASCII only, while the
	 * normal one adds non-ASCII characters.
	 */
	private int[] measureFont(int fontType, boolean safeModeRequested) {
		boolean safeMode = false;

		if (fontStates[fontType] != 0
				&& ((safeMode = (fontStates[fontType] == 1)) == safeModeRequested))
			return null;

		fontStates[fontType] = safeModeRequested ? 1 : 2; // don't remeasure!

		final String SAFE_MODE_STRING = "abdfgAGQ013&@!#%'";
		final String NORMAL_MODE_STRING = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";

		final int IMAGE_WIDTH = 150;
		// Twice the font height plus the 5-pixel top offset leaves room for the string drawn at y
		// 5.
		final int IMAGE_HEIGHT = ((getFont(fontType).getHeight()) << 1) + 5;

		Image img = Image.createImage(IMAGE_WIDTH, IMAGE_HEIGHT);
		int height = img.getHeight();
		int width = img.getWidth();
		String testString;

		if (safeModeRequested) {
			testString = SAFE_MODE_STRING;
		} else {
			testString = NORMAL_MODE_STRING;
		}

		/* Render a string */
		Graphics g = img.getGraphics();

		// The image is created blank, so pixel 0 gives the background colour used in the scans
		// below.
		g.setColor(0);
		g.setFont(getFont(fontType));
		g.drawString(testString, 0, 5, Graphics.TOP | Graphics.LEFT);

		/* Read back the rgb buffer */
		int pixels[] = new int[width * height];

		img.getRGB(pixels, 0, width, 0, 0, width, height);

		int BACKGROUND_COLOR = pixels[0];

		/* scan from the top; find where text top is */
		int ytop = 0;
		// Finds the first row, from the top, that has any pixel differing from the background.
		boolean found = false;

		scantop: for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (pixels[y * width + x] != BACKGROUND_COLOR) {
					ytop = y;
					found = true;
					break scantop;
				}
			}
		}

		int ybottom = 0;

		found = false;

		/* find the very bottom of the text */
		scanbottom: for (int y = height - 1; y >= 0; y--) {
			// Finds the last such row, scanning up from the bottom.
			for (int x = 0; x < width; x++) {
				if (pixels[y * width + x] != BACKGROUND_COLOR) {
					ybottom = y;
					found = true;
					break scanbottom;
				}
			}
		}

		/* Real top and bottom */
		int trueTop = ytop - 2;
		// With ink from row 8 to row 20, trueTop is 6, textHeight is 16 and ascent is 1. If
		// nothing was drawn, both rows stay 0, giving height 4 and ascent -7.
		int trueBottom = ybottom;
		int textHeight = (trueBottom - trueTop) + 2;
		int ascent = trueTop - 5;

		int metrics[] = { ascent, textHeight };

		return metrics;
	}

	public final void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public final int getThemeIndex() {
		return themeIndex;
	}

	/**
	 * Listeners are notified synchronously, in the order they were added, and only when the index
	 * actually changes.
	 */
	public final void setThemeIndex(int themeIndex) {
		if (this.themeIndex != themeIndex) {
			this.themeIndex = themeIndex;

			for (int i = 0; i < listeners.size(); i++) {
				MainListener listener = (MainListener) listeners.elementAt(i);

				listener.onThemeChanged();
			}
		}
	}

	/**
	 * themeIndex must be below palettes.length, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int selectByTheme(int[] palettes) {
		return palettes[themeIndex];
	}

}
