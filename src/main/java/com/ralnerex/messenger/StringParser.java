/*
 * Splits a string into tokens: emoticon images from the table returned for a network, backtick
 * markup values (a boolean, an integer read as hex, the app version, a newline or an animated
 * image), and plain text runs between them. parseAll drives nextToken over the whole text, and
 * layoutText uses that result to fit text into a pixel width with a suffix. With wrapTokens, each
 * token comes back as a ParsedToken holding the source slice it was parsed from.
 */
package com.ralnerex.messenger;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.AnimatedImage;
import unnamed.SpriteImage;

public final class StringParser {
  private final String text;
  
  /**
   * Index of the next character to read; nextToken moves it past each token it returns.
   */
  private int position;
  
  /**
   * Text length, or -1 for null text, so parseAll yields no tokens and the null string is never
   * read.
   */
  private int length;
  
  /**
   * When null, no emoticon tokens are produced and plain text ends only at backticks.
   */
  private final EmoticonManager tokenTable;
  
  private final boolean wrapTokens;
  
  public StringParser(String text) {
    this(text, null);
  }
  
  public StringParser(String text, Network network) {
    this(text, network, false);
  }
  
  public StringParser(String text, Network network, boolean wrapTokens) {
    this.text = text;
    this.tokenTable = EmoticonManager.forOwner(network);
    this.position = 0;
    if (this.text != null) {
      this.length = this.text.length();
    } else {
      this.length = -1;
    }
    this.wrapTokens = wrapTokens;
  }
  
  /**
   * Returns one token at the current position and advances past it; callers must first check
   * position < length, or NoSuchElementException is thrown.
   */
  private Object nextToken() {
    if (this.position >= this.length)
      throw new NoSuchElementException("StringParser"); 
    Vector keys = null;
    if (this.tokenTable != null) {
      // The first key in getSortedKeys order that matches at the position wins, so that order
      // decides between keys that overlap, such as a key and a longer key starting with it.
      keys = this.tokenTable.getSortedKeys();
      for (int i = 0; i < keys.size(); i++) {
        if (this.text.startsWith((String)keys.elementAt(i), this.position)) {
          int begin = this.position;
          String emoticonKey = (String)keys.elementAt(i);
          this.position += emoticonKey.length();
          int end = this.position;
          SpriteImage emoticon = this.tokenTable.getToken(emoticonKey);
          if (this.wrapTokens)
            return new ParsedToken(emoticon, this.text.substring(begin, end), (byte)0); 
          return emoticon;
        } 
      } 
    } 
    // Backtick-delimited markup token; the letter after the backtick selects its kind
    if (this.text.startsWith("`", this.position)) {
      Object result = "";
      int begin = this.position;
      int closeIndex;
      // Without a closing backtick, the markup runs to the end of the text.
      if ((closeIndex = this.text.indexOf(96, this.position + 1)) < 0)
        closeIndex = this.length; 
      int end = 0;
      // A backtick that ends the text, or whose next character is no markup kind, is kept as text.
      if (this.position + 1 == this.length || "fcvni".indexOf(this.text.charAt(this.position + 1)) < 0) {
        this.position++;
        end = this.position;
        result = "`";
      } else if (this.text.charAt(this.position + 1) == 'f') {
        // Example: "`ftrue`" gives true; "`fyes`" or "`f`" gives false.
        String token = this.text.substring(this.position + 2, closeIndex);
        this.position = closeIndex + 1;
        end = this.position;
        result = new Boolean("true".equals(token));
      } else if (this.text.charAt(this.position + 1) == 'c') {
        String token = this.text.substring(this.position + 2, closeIndex);
        this.position = closeIndex + 1;
        end = this.position;
        // Example: "`cff0000`" gives 16711680; text that is not hex makes Integer.valueOf throw
        // NumberFormatException.
        result = Integer.valueOf(token, 16);
      } else if (this.text.charAt(this.position + 1) == 'v') {
        // Any text between "`v" and the closing backtick is skipped.
        this.position = closeIndex + 1;
        end = this.position;
        result = AppMIDlet.getInstance().getAppProperty("MIDlet-Version");
      } else if (this.text.charAt(this.position + 1) == 'n') {
        this.position = closeIndex + 1;
        end = this.position;
        result = "\n";
      } else if (this.text.charAt(this.position + 1) == 'i') {
        int slashIndex;
        int dotIndex;
        int frameCount = 1;
        int currentFrame = 0;
        boolean autoFrame = false;
        // Example: "`ismile.3/1.png`" gives image "smile.png" with 3 frames fixed at frame 1;
        // "`ismile.3.png`" gives the same image with 3 frames and auto framing.
        String token = this.text.substring(this.position + 2, closeIndex);
        if ((dotIndex = token.indexOf('.')) >= 0) {
          int digitEnd;
          // Scans the digits after the first dot to find where the frame count ends.
          for (digitEnd = dotIndex + 1; digitEnd < token.length() && token.charAt(digitEnd) >= '0' && token.charAt(digitEnd) <= '9'; digitEnd++);
          frameCount = Integer.parseInt(token.substring(dotIndex + 1, digitEnd));
          if ((slashIndex = token.indexOf('/', digitEnd)) >= 0) {
            for (digitEnd = slashIndex + 1; digitEnd < token.length() && token.charAt(digitEnd) >= '0' && token.charAt(digitEnd) <= '9'; digitEnd++);
            currentFrame = Integer.parseInt(token.substring(slashIndex + 1, digitEnd));
            autoFrame = false;
          } else {
            autoFrame = true;
          } 
          // The dot, frame count and any "/frame" part are cut out, leaving the image name.
          token = token.substring(0, dotIndex) + token.substring(digitEnd);
        } 
        AnimatedImage animatedImage = new AnimatedImage(token, frameCount);
        animatedImage.setAutoFrame(autoFrame);
        animatedImage.setFrameIndex(currentFrame);
        this.position = closeIndex + 1;
        end = this.position;
        result = animatedImage;
      } 
      // The source slice of markup with no closing backtick ends at the end of text.
      if (end > this.length)
        end = this.length;
      if (this.wrapTokens)
        return new ParsedToken(result, this.text.substring(begin, end), (byte)0); 
      return result;
    } 
    // Plain text runs up to the next backtick or emoticon key
    int backtickIndex = this.text.indexOf(96, this.position);
    int keyIndex = -1;
    if (this.tokenTable != null && keys != null)
      for (int i = 0; i < keys.size(); i++) {
        int index = this.text.indexOf((String)keys.elementAt(i), this.position);
        if (index >= 0 && (index < keyIndex || keyIndex == -1))
          keyIndex = index; 
      }  
    // Example: in "hi :) `n" with key ":)", keyIndex 3 and backtickIndex 6 give the text token "hi
    // ".
    int textEnd = keyIndex;
    if (keyIndex < 0)
      textEnd = backtickIndex; 
    if (keyIndex >= 0 && backtickIndex >= 0)
      textEnd = (keyIndex < backtickIndex) ? keyIndex : backtickIndex; 
    Object text = null;
    int begin = 0;
    int end = 0;
    if (textEnd < 0) {
      begin = this.position;
      this.position = this.length;
      end = this.length;
      text = this.text.substring(begin, end);
    } else {
      begin = this.position;
      this.position = textEnd;
      end = this.position;
      text = this.text.substring(begin, end);
    } 
    if (this.wrapTokens)
      return new ParsedToken(text, this.text.substring(begin, end), (byte)0); 
    return text;
  }
  
  /**
   * Tokenizes from index 0 regardless of the current position, then restores that position.
   */
  public final Object[] parseAll(boolean emptyAtEnd) {
    Vector tokenList = new Vector();
    int startPosition = this.position;
    for (this.position = 0; this.position < this.length;)
      tokenList.addElement(nextToken()); 
    Object[] tokens = new Object[tokenList.size()];
    tokenList.copyInto(tokens);
    this.position = startPosition;
    // With emptyAtEnd, trailing bare strings that are blank after trim are dropped one by one, so
    // [ "hi", img, "  " ] becomes [ "hi", img ]; wrapped ParsedToken values are never dropped.
    while (emptyAtEnd && tokens.length > 0 && tokens[tokens.length - 1] instanceof String && ((String)tokens[tokens.length - 1]).trim().length() == 0) {
      Object[] shorter = new Object[tokens.length - 1];
      System.arraycopy(tokens, 0, shorter, 0, shorter.length);
      tokens = shorter;
    } 
    return tokens;
  }
  
  // Drops or shortens trailing tokens that overflow the width and appends the shared suffix tokens
  public static Object[] layoutText(int font, UiLayoutManager layout, int width, String text, Network owner) {
    // Newlines and carriage returns become spaces before parsing.
    String cleanText = text.replace('\n', ' ');
    cleanText = cleanText.replace('\r', ' ');
    Object[] parsedText = (new StringParser(cleanText, owner)).parseAll(true);
    // remaining is how far the text plus one ellipsis overshoots width. Example: tokens 120 wide,
    // ellipsis 10 and width 100 give 30. Truncation runs only when this exceeds the ellipsis
    // width, which means the text alone is wider than width.
    int remaining = layout.measureTotalWidth(parsedText, font) + UiLayoutManager.ellipsisWidths[font] - width;
    if (parsedText.length > 0 && remaining > UiLayoutManager.ellipsisWidths[font]) {
      int removedTokens = 0;
      // Walks back from the last token, subtracting widths until the overshoot is covered.
      for (int i = parsedText.length - 1; i >= 0 && remaining > 0; i--) {
        Object lastToken = parsedText[i];
        int tokenWidth = layout.measure(lastToken, font);
        if (remaining <= tokenWidth && lastToken instanceof String) {
          String lastString = (String)lastToken;
          Font tokenFont = layout.getFont(font);
          for (int j = lastString.length() - 1; j > 0; j--) {
            // For a string at least as wide as the overshoot, the longest prefix narrower than
            // tokenWidth - remaining replaces it. For example, a 50-wide string with 30 to cut
            // keeps a prefix under 20. Setting remaining to -1 ends the loop without counting that
            // string as removed.
            if (tokenWidth - remaining > tokenFont.substringWidth(lastString, 0, j)) {
              remaining = -1;
              parsedText[i] = lastString.substring(0, j);
              break;
            } 
          } 
          // With no such prefix the string is dropped whole, as any other token.
          if (remaining < 0)
            continue;
        } 
        removedTokens++;
        remaining -= tokenWidth;
      } 
      // The array is reallocated to hold the kept tokens plus the suffix. When exactly as many
      // tokens were removed as the suffix has, the suffix overwrites them in place.
      if (removedTokens != UiLayoutManager.ellipsisTokens.length) {
        Object[] temp = parsedText;
        parsedText = new Object[parsedText.length - removedTokens + UiLayoutManager.ellipsisTokens.length];
        System.arraycopy(temp, 0, parsedText, 0, temp.length - removedTokens);
      } 
      System.arraycopy(UiLayoutManager.ellipsisTokens, 0, parsedText, parsedText.length - UiLayoutManager.ellipsisTokens.length, UiLayoutManager.ellipsisTokens.length);
    } 
    return parsedText;
  }
}
