/*
 * Shows a text chapter on a full-screen canvas, page by page. A worker thread decodes the chapter
 * from a byte-coded resource. The text is wrapped into lines only as needed, and keys drive
 * scrolling, bookmarks, search and auto-scroll. start() resets the layout and launches run(),
 * which loads the text and restores cached line lengths and bookmarks from a record store named
 * after the chapter, then loops to drive auto-scroll; stop() writes them back and saves global
 * settings in the "$" store. Line breaks are computed only in lineLength(); paint, skipLines and
 * findText all walk text through it and keep textOffset in step with lineIndex.
 */
package N;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runs as its own Runnable: the worker thread from start() loads the text and then drives
 * auto-scroll, while key events arrive on the UI thread; the two meet through synchronized blocks
 * and wait/notify on this object.
 */
final class BS extends FullCanvas implements Runnable {

  private final ML owner;
  private final SF textPainter;
  private volatile Thread worker = null;
  /**
   * screenW is one less than the usable width, since the scroll bar fills columns screenW-1 and
   * screenW; indent is how far lines starting with '|' are shifted left, 0 to 1000 pixels.
   */
  private int screenW, screenH, linesPerScreen, indent, lineIndex;
  /**
   * Step by which lineLengths grows, so a lineLengths array made here always has a length that is
   * a multiple of 128, unlike the 20- and 11-byte records run() reads back.
   */
  private final short initialCapacity = 128;
  /**
   * Each entry is the character count of one wrapped line, including a trailing newline or a
   * folded-in space; a negative value means the line ends mid-word and paint adds a hyphen.
   */
  private byte[] lineLengths = new byte[initialCapacity];
  /**
   * lineCount lines have been wrapped so far, and textPos is the text index where the next one
   * starts; both grow only inside lineLength.
   */
  private int lineCapacity = initialCapacity, lineCount = 0, textPos = 0;
  /**
   * rotation is 0 for upright drawing, 1 for drawing turned 90 degrees and 2 or more for 270;
   * lineHeight is the painter height plus the line gap.
   */
  private byte rotation, lineHeight;
  /**
   * True only while the worker sits in wait(), which is when key handling sends a notify.
   */
  private boolean waiting = false;
  /**
   * Slot 0 holds the line to resume at, written by stop(); slots 1 to 9 are set and recalled with
   * digit keys in bookmark mode. Each holds a line index kept to 15 bits.
   */
  private char[] bookmarks = new char[10];
  /**
   * 0 for normal keys, 1 when the next digit stores a bookmark, 2 when the next digit jumps to
   * one.
   */
  private byte bookmarkMode = 0;
  /**
   * findText also uses state as its search cursor.
   */
  private int state = 1;//-1 changing chapter, 0 reading, >0 loading progress
  /**
   * Pixels the smooth auto-scroll has advanced into scrollBuffer; paint copies the buffer shifted
   * up by this much.
   */
  private int scrollPixels = 0;
  /**
   * Always the index in text of the first character of line lineIndex.
   */
  private int textOffset = 0;
  /**
   * Saved in the "$" record, but start() overwrites it from bookName.
   */
  public byte chapter = 0;
  private String bookName;
  private Image logoImage = null, spareImage = null;
  /**
   * scrollBuffer is the off-screen image used for rotated drawing and for smooth scrolling.
   */
  private Image scrollBuffer = null, backgroundImage = null;
  private int drawnLines = 0;
  private String pendingText = "";
  /**
   * 0 means off and a positive value means on; both run() and keyRepeated clear it.
   */
  public byte autoScroll;
  private char[] text=null;
  private int textLength;
  /**
   * The order matters: classes up to charClassSoftSign are letter-like, so lineLength tests "<=
   * charClassSoftSign" and "< charClassPunct" to mean a vowel, letter or soft sign.
   */
  private final byte charClassVowel = 0, charClassLetter = 1, charClassSoftSign = 2, charClassPunct = 3, charClassNewline = 4, charClassOther = 5, charClassExtra = 6;
  private final String punctuation = ",.-!?:;\"''";
  private final String vowels = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
  private final String softSigns = "\u044c\u044a\u0439\u042c\u042a\u0419";
  /**
   * Read by position: byte codes 160 to 191 take entries 0 to 31, and loadText maps codes 145 to
   * 151 to entries 32 to 38.
   */
  private final String charTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
  /**
   * Remapping table from /Keys: a key code equal to entry i is handled as the character 'e' + i.
   */
  private byte[] keyCodes = null;

  BS(ML m) {
    owner = m;
    // Narrows each value to the width it is saved in by stop(): 16 bits for I.autoScrollDelay, one signed byte
    // for I.brightness and 24 bits for the two colours.
    I.autoScrollDelay = (char)I.autoScrollDelay;
    I.brightness = (short)(byte)I.brightness;
    I.colorBackground &= 0x00FFFFFF;
    I.colorForeground &= 0x00FFFFFF;
    // Until start() runs, the sizes assume no rotation.
    screenW = getWidth()-1;
    screenH = getHeight();
    textPainter = new SF(m, 0, 0, screenW + 1, screenH);
    try {
      // With create set to true, the store is made empty on first use, so only the record count
      // decides whether saved settings exist.
      RecordStore rs = RecordStore.openRecordStore("$", true);
      if (rs.getNumRecords() > 0) {
        byte[] prefs = rs.enumerateRecords(null, null, true).nextRecord();
        // The record is written by stop() in the same little-endian order; a record of any other
        // length is ignored and the current values stay.
        if (prefs.length == 15) {
          I.autoScrollDelay = (char)((prefs[0] & 0xFF) + ((prefs[1] & 0xFF) << 8));
          I.lightFlags = prefs[2];
          I.hyphenation = prefs[3];
          I.vibration = prefs[4];
          I.displayFlags = prefs[5];
          I.styleFlags = prefs[6];
          I.brightness = prefs[7];
          chapter = prefs[8];
          I.colorBackground = (prefs[9] & 255) + ((prefs[10] & 255) << 8) + ((prefs[11] & 255) << 16);
          I.colorForeground = (prefs[12] & 255) + ((prefs[13] & 255) << 8) + ((prefs[14] & 255) << 16);
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) { }

    try {
      logoImage = Image.createImage("/Images/Reader.png");
    } catch (Exception e) { }

    try {
      InputStream in = getClass().getResourceAsStream("/Keys");
      // The array is made before the read, so if /Keys is missing the null stream throws and
      // keyCodes stays all zeros, which keyRepeated never matches because it skips zero entries.
      keyCodes = new byte[26];
      in.read(keyCodes, 0, 26);
      in.close();
    } catch (Exception e) { }
  }

  /**
   * Returns the first line of a text resource as its title: it reads the same 3-byte little-endian
   * length header as loadText, then decodes at most 50 bytes and stops at the first code of 10 or
   * less, such as a newline.
   */
  public String ReadTitle(String filename) throws Exception {
    InputStream in = getClass().getResourceAsStream(filename);
    StringBuffer sb = new StringBuffer();
    int size = in.read() + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16);

    // When bit 8 of I.styleFlags is set, each byte is XORed with the low byte of sr, which is rotated right
    // by 3 bits after every byte, the same as in loadText.
    int sr = (I.styleFlags & 8) != 0 ? 0x92492492 : 0, code;
    code = in.read();
    for (int i = 0; i < 50 && i < size; i++) {
      if (sr != 0) {
        code ^= sr & 0xff;
        sr = (sr << 29) | ((sr >> 3) & 0x1fffffff);
      }
      // Bytes from 192 up map to I.firstLetter onward. Bytes 160 to 191 map through charTable, and loadText
      // maps them the same way.
      if (code >= 192) {
        code = code - 192 + I.firstLetter;
      } else if (code >= 160) {
        code = charTable.charAt(code-160);
      }
      if (code <= 10)
        break;
      sb.append((char)code);
      code = in.read();
    }
    in.close();
    return sb.toString();
  }

  private boolean loadText(String filename) {
    // Decodes a whole chapter resource into text and returns false only when the trailer after the
    // text does not match the checksum. Any error while reading, such as a missing resource or too
    // little memory, replaces text with the ML.Text(38) string and still returns true.
    boolean checked = true;
    text = null;
    textLength=0;
    try {
      int code, size, checksum = 0;
      InputStream in = getClass().getResourceAsStream(filename);
      // The length takes 3 bytes, low byte first: bytes 0x10 0x27 0x00 give 10000 characters.
      size = in.read() + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16);
      text = new char[size];
      int sr = (I.styleFlags & 8) != 0 ? 0x92492492 : 0, i = 0;
      code = in.read();
      while (i < size) {
        if (sr != 0) {
          code ^= sr & 0xff;
          sr = (sr << 29) | ((sr >> 3) & 0x1fffffff);
        }
        // Summed after the XOR step but before mapping to characters.
        checksum += code;
        if (code >= 192) {
          code = code - 192 + I.firstLetter;
        } else if (code >= 160) {
          code = charTable.charAt(code-160);
        } else if (code >= 145 && code <= 151) {
          code = charTable.charAt(32 + code - 145);
        }
        text[i++] = (char)code;
        code = in.read();
      }
      // The trailer is the checksum written in base 58, lowest digit first, each digit as 'A' plus
      // its value: a checksum of 1000 must be followed by 'O' (1000 % 58 = 14) and then 'R' (1000
      // / 58 = 17).
      checksum = (checksum ^ size);
      checksum = (checksum ^ 0xDAC6C4A6) & 0x7FFFFFFF;//simple security check
      while (checksum > 0) {
        if ((char)code != (char)('A'+checksum%58)) {
          checked = false;break;
        }
        code = (char)in.read();
        checksum /= 58;
      }
      in.close();
    } catch (Throwable t) {
      // Dropping the partial array and collecting first gives the fallback string room when the
      // failure was a lack of memory.
      text = null;
      System.gc();
      text = ML.Text(38).toCharArray();
    }
    textLength = text.length;
    return checked;
  }

  private boolean drawStub(Graphics g, String text, int line, int adj, int maxLen) {
    return false;
  }

  /**
   * When top is 0 or less, first copies scrollBuffer to g at that vertical offset, turned for
   * rotated screens; callers pass 1 to draw only the bar. The thumb spans lines lineIndex to
   * lineIndex+linesPerScreen out of the lines wrapped so far: screenH 128, lineIndex 61, lineCount
   * 123 and 10 lines per screen give from 62 and to 73.
   */
  private void drawScrollBar(Graphics g, int top) {
    if (top <= 0) {
      if (rotation == 0) {
        g.drawImage(scrollBuffer, 0, top, Graphics.LEFT | Graphics.TOP);
      } else {
        DirectUtils.getDirectGraphics(g).drawImage(scrollBuffer, rotation>1 ? -screenH-top : top, rotation>1 ? 0 : 2, Graphics.LEFT | Graphics.TOP, rotation>1 ? 270 :90);
      }
    }
    g.setColor(0x9999CC);
    int from = (screenH - 6) * lineIndex / Math.max(1, lineCount - 1) + 1,
        to = (screenH - 6) * (lineIndex + linesPerScreen) / Math.max(1, lineCount - 1) + 2;
    // For rotation 2 the thumb is placed counting back from screenH, at screenH - to.
    switch (rotation) {
      case 0:
        g.fillRect(screenW-1, 0, 2, screenH);
        g.setColor(0xFFFFFF);
        g.fillRect(screenW-1, from, 2, to-from+3);
        g.setColor(0xCC);
        g.fillRect(screenW-1, from+1, 2, to-from+1);
        break;
      case 1:
        g.fillRect(0, 0, screenH, 2);
        g.setColor(0xFFFFFF);
        g.fillRect(from, 0, to-from+3, 2);
        g.setColor(0xCC);
        g.fillRect(from+1, 0, to-from+1, 2);
        break;
      case 2:
        g.fillRect(0 , screenW-1, screenH, 2);
        g.setColor(0xFFFFFF);
        g.fillRect(screenH-to-2, screenW-1 , to-from+3, 2);
        g.setColor(0xCC);
        g.fillRect(screenH-to-1, screenW-1 , to-from+1, 2);
        break;
    }
  }

  /**
   * Draws into g directly when upright, or into scrollBuffer, which is then turned and copied at
   * the end. During smooth auto-scroll the buffer is two screens tall: paint(null) from the worker
   * fills it, and a real paint with scrollPixels above 0 only copies it shifted up.
   */
  public void paint(Graphics g) {
    Graphics c = g;
    int h=screenH;
    // The two-screen buffer is used only while reading with auto-scroll on and I.styleFlags & 4
    // set.
    if (state != 0 || autoScroll <= 0 || (I.styleFlags & 4) == 0) {
      if (rotation > 0) {
        if (scrollBuffer == null) {
          try {
            scrollBuffer = Image.createImage(screenW-1, h);
          } catch (Exception e) {
            // If the buffer cannot be allocated, the rotation bits of I.displayFlags (value 24) are cleared
            // so the next start() draws unrotated.
            I.displayFlags &= 231;
            return;
          }
        }
        c = scrollBuffer.getGraphics();
      }
    } else {
      h=h+screenH;
      if (scrollBuffer == null) {
        try {
          scrollBuffer = Image.createImage(screenW-1, h);
        } catch (Exception e) {
          // If the buffer cannot be allocated, the smooth-scroll bit of I.styleFlags (value 4) is cleared.
          I.styleFlags &= 251;
          return;
        }
      } else if (scrollPixels>0) {
        drawScrollBar(g, -scrollPixels);
        return;
      }
      c = scrollBuffer.getGraphics();
    }
    c.setColor(I.colorBackground);
    // Tiles backgroundImage over the area instead of filling it with the background colour.
    if (backgroundImage != null) {
      int w = backgroundImage.getWidth(), h2 = backgroundImage.getHeight();
      for (int y=0; y < h; y=y+h2) {
        for (int x=0; x < screenW; x=x+w) {
          c.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      c.fillRect(0, 0, screenW + 1, h);
    }
    c.setColor(I.colorForeground);
    if (state == 0) {
      // Bits 8 to 11 of I.spacing give the left margin and bits 16 to 19 the gap between lines; cp
      // walks text from textOffset in step with the lines drawn.
      int cp = textOffset, leftMargin = I.spacing >> 8 & 0xF, yOffset = 0;
      drawnLines = 0;
      // Centres linesPerScreen lines vertically but never above the top margin I.spacing & 0xF. For
      // example, screenH 100, spacing 2, 8 lines of 12 give (100 + 2 - 96) >> 1 = 3, so a margin
      // of 4 wins.
      yOffset = Math.max(I.spacing & 0xF, screenH + (I.spacing >> 16 & 0xF) - linesPerScreen * lineHeight >> 1);
      boolean full = (I.displayFlags & 0x80) != 0;
      // Stops at the first line that would not fit fully, or when lineLength returns 0 past the
      // end of the text; in smooth mode h covers two screens, so lines are also drawn below the
      // visible part.
      while (yOffset + lineHeight <= h) {
        int length;
        if ((length = lineLength(lineIndex + drawnLines)) == 0) {
          break;
        }
        boolean hyphen = length < 0;
        if (hyphen) length = -length;
        // A trailing newline is not drawn, but it marks a paragraph end, and that line is never
        // justified.
        boolean eol = text[cp + length - 1] == '\n';
        String s = new String(text, cp, length - (eol ? 1 : 0));
        // Lines that start with '|' are shifted left by indent, so wide content can be panned, and
        // they are never justified.
        boolean specials = text[cp] == '|';
        int padding = leftMargin - (specials ? indent : 0);
        textPainter.drawString(c, hyphen ? s + "-" : s, padding, yOffset, full && !eol && !specials);
        cp += length;
        yOffset += lineHeight;
        drawnLines++;
      }
      // A top of 1 skips copying the buffer, because paint either drew straight to g or the
      // rotated copy below handles it; 0 copies the upright buffer to the screen.
      if (g != null)
        drawScrollBar(g, c == g || rotation != 0 ? 1 : 0);
    } else {
      if (logoImage != null) {
        c.drawImage(logoImage, 1, 8 + ((lineHeight - 10) / 2), Graphics.LEFT | Graphics.VCENTER);
      }
      textPainter.drawString(c, "BookReader", 18, 5, false);
      textPainter.drawString(c, ML.Text(8), 2, 5 + lineHeight, false);
      if (text != null && textLength > 0) {
        c.setColor(0xFFFFFF);
        c.fillRect(4, 2*lineHeight + 8, screenW - 8, 8);
        c.setColor(0);
        c.drawRoundRect(3, 2*lineHeight + 7, screenW - 7, 9, 2, 2);
        c.setColor(0xdc);
        c.fillRect(5, 2*lineHeight + 9, (screenW - 10) * state / textLength, 6);
      }
    }
    if (scrollBuffer != null && g != null && rotation > 0) {
      DirectUtils.getDirectGraphics(g).drawImage(scrollBuffer, 0, rotation>1 ? 0 : 2, Graphics.LEFT | Graphics.TOP, rotation>1 ? 270 :90);
    }
  }//paint

  /**
   * Presses and repeats go through the same handler, so holding a key keeps acting.
   */
  public void keyPressed(int key) {
    keyRepeated(key);
  }

  private void skipLines(int lines) {
    if (lines > 0) {
      while (lines > 0) {
        if (lineLength(lineIndex + 1) == 0) {
          break;
        }
        textOffset += Math.abs(lineLength(lineIndex));
        lineIndex++;
        lines--;
      }
      // Running off the end moves to the next chapter only when bit 1 of I.styleFlags is set. state is -1
      // during the call and is reset to 1 even if the call throws.
      if (lines > 0 & (I.styleFlags & 1) != 0) {
        state = -1;
        try {
          owner.Next();
        } finally {
          state = 1;
        }
      } // if
    } else {
      while (lineIndex > 0 && lines < 0) {
        lineIndex--;
        textOffset -= Math.abs(lineLength(lineIndex));
        lines++;
      }
    }
  }

  /**
   * bookName is both the resource name and the record store name, and it must parse as a byte,
   * since start() derives chapter from it.
   */
  public void ShowBook(String bookName) {
    this.bookName = bookName;
    start();
  }

  /**
   * Resets all per-chapter layout so lines are rewrapped with the current settings. The new worker
   * thread replaces any old one, which sees that it is no longer worker and returns.
   */
  synchronized void start() {
    indent = 0;
    textOffset = lineIndex = 0;
    text = null;
    textLength = 0;
    state = 1;
    lineLengths = new byte[initialCapacity];
    lineCapacity = initialCapacity;
    lineCount = 0;
    textPos = 0;
    autoScroll = 0;
    // For example, "3" gives chapter 2.
    chapter = (byte)(Byte.parseByte(bookName)-1);
    textPainter.setSize((byte)(I.displayFlags & 3));
    lineHeight = (byte)(textPainter.getHeight() + (I.spacing >> 16 & 0xF));
    // Rotation comes from bits 3 and 4 of I.displayFlags; when the screen is turned, width and
    // height swap.
    switch (rotation = (byte)((I.displayFlags & 24) >> 3)) {
      case 0:
        screenW = getWidth()-1;
        screenH = getHeight();
        break;
      default:
        screenW = getHeight()-1;
        screenH = getWidth();
        break;
    }
    textPainter.setClip(0, 0, screenW + 1, screenH);

    // Example: screenH 128, line gap 2, top margin 4 and lineHeight 14 give (128 + 2 - 8) / 14 = 8
    // lines.
    linesPerScreen = (screenH + (I.spacing >> 16 & 0xF) - (I.spacing & 0xF) * 2) / lineHeight;
    // Cleared here; run() reloads them from the store.
    for (int i = bookmarks.length - 1; i >= 0; i--) {
      bookmarks[i] = 0;
    }
    try {
      backgroundImage = (I.styleFlags & 16) != 0 ? Image.createImage("/Images/Back.png") : null;
    } catch (Exception e) { }
    worker = new Thread(this);
    worker.start();
  }

  /**
   * Saves the reading position and the line cache only when a worker is running, then always saves
   * the global settings, and finally frees the text. The book store is deleted and rewritten so it
   * holds only the records written here, which run() tells apart by length: 20 bytes of bookmarks,
   * an 11-byte header and the line lengths.
   */
  synchronized void stop() {
    if (worker != null) {
      autoScroll = 0;
      // Clearing worker makes the running thread's loop return at its next check.
      worker = null;
      try {
        bookmarks[0] = (char)(lineIndex & 0x7FFF);
        char c;

        try {
          RecordStore.deleteRecordStore(bookName);
        } catch (Exception e) { }

        RecordStore rs = RecordStore.openRecordStore(bookName, true);
        byte[] data = new byte[bookmarks.length * 2];
        for (int i = bookmarks.length - 1; i >= 0; i--) {
          c = bookmarks[i];
          data[i * 2] = (byte)c;
          data[i * 2 + 1] = (byte)(c >> 8);
        }
        rs.addRecord(data, 0, data.length);
        // The line cache is not saved while changing chapter (state -1). The header reuses the
        // first 11 bytes of data and stores lineCount, lineCapacity and textPos as 3 little-endian
        // bytes each.
        if (state >= 0) {
          data[0] = I.displayFlags; data[1] = I.hyphenation;
          data[2] = (byte)(lineCount & 0xff);
          data[3] = (byte)(lineCount >> 8 & 0xff);
          data[4] = (byte)(lineCount >> 16 & 0xff);
          data[5] = (byte)(lineCapacity & 0xff);
          data[6] = (byte)(lineCapacity >> 8 & 0xff);
          data[7] = (byte)(lineCapacity >> 16 & 0xff);
          data[8] = (byte)(textPos & 0xff);
          data[9] = (byte)(textPos >> 8 & 0xff);
          data[10] = (byte)(textPos >> 16 & 0xff);
          rs.addRecord(data, 0, 11);
          rs.addRecord(lineLengths, 0, lineLengths.length);
        }
        rs.closeRecordStore();
      } catch (Exception e) { }
    } // if

    try {
      try {
        RecordStore.deleteRecordStore("$");
      } catch (Exception e) { }

      RecordStore rs = RecordStore.openRecordStore("$", true);
      // Uses the same 15-byte layout the constructor reads back.
      byte[] data = new byte[15];
      data[0] = (byte)(I.autoScrollDelay & 255); data[1] = (byte)(I.autoScrollDelay >> 8 & 255);
      data[2] = I.lightFlags; data[3] = I.hyphenation; data[4] = I.vibration; data[5] = I.displayFlags; data[6] = I.styleFlags; data[7] = (byte)I.brightness; data[8]=chapter;
      data[9] = (byte)(I.colorBackground & 255); data[10] = (byte)(I.colorBackground >> 8 & 255); data[11] = (byte)(I.colorBackground >> 16 & 255);
      data[12] = (byte)(I.colorForeground & 255); data[13] = (byte)(I.colorForeground >> 8 & 255); data[14] = (byte)(I.colorForeground >> 16 & 255);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) { }
    state = 1;
    text = null;
    textLength=0;
    backgroundImage = null;
    System.gc();
  }

  /**
   * Only the thread that is still worker does anything. It loads while holding the lock, so stop()
   * and other synchronized code wait until loading ends, then loops until stop() or a later
   * start() replaces worker.
   */
  public void run() {
    Thread init = Thread.currentThread();
    try {
      if (init==worker) {
        synchronized(this) {
          // Shows the loading screen before the slow read.
          repaint();
          boolean loaded = loadText("/"+bookName);// first time loading with progress bar
          if (!loaded) {
            // A checksum mismatch replaces the chapter text with the ML.Text(9) string.
            text = ML.Text(9).toCharArray();
            textLength = text.length;
          }
          try {
            RecordStore rs = RecordStore.openRecordStore(bookName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
              byte[] record = re.nextRecord();
              // Records are told apart only by length; the line-length record goes to the default
              // branch, since its length is a multiple of 128.
              switch (record.length) {
                case 20:
                  for (int i = bookmarks.length - 1; i >= 0; i--) {
                    bookmarks[i] = (char)((record[i * 2] & 0xFF) + ((record[i * 2 + 1] & 0xFF) << 8));
                  }
                  break;
                case 11:
                  // Cached line lengths are reused only when I.displayFlags and I.hyphenation match, since those values
                  // change how lines wrap.
                  if (record[0] == I.displayFlags && record[1] == I.hyphenation) {
                    lineCount = (record[2] & 255) + ((record[3] & 255) << 8) + ((record[4] & 255) << 16);
                    lineCapacity = (record[5] & 255) + ((record[6] & 255) << 8) + ((record[7] & 255) << 16);
                    textPos = (record[8] & 255) + ((record[9] & 255) << 8) + ((record[10] & 255) << 16);
                    // state 2 marks the cache as valid, so the wrapping pass below is skipped.
                    state = 2;
                  }
                  break;
                default:
                  lineLengths = record;
                  break;
              }//switch
            }// while
            rs.closeRecordStore();
          } catch (Exception e) { }
          // Without a cache, the whole chapter is wrapped now so lineCount is complete. state
          // grows by each line length to drive the progress bar, which is repainted every 100
          // lines.
          if (state != 2) {
            for (int i = 0, w; (w = lineLength(i)) != 0; i++) {
              state = (state + Math.abs(w));
              if (i % 100 == 0) {
                repaint();
              }
            } // for
          }
          // Restores the saved reading position; textOffset follows through skipLines.
          skipLines(bookmarks[0]);
          scrollPixels = 0;
          // Dropping the buffer makes paint allocate one sized for the current mode.
          scrollBuffer = null;
          state = 0;
          repaint();
        }//sync
      }
      byte lastAutoScroll = autoScroll;
      while (true) {
        if (init!=worker) {
          return;
        }
        // With auto-scroll off, the thread loops on yield and checks worker on each pass.
        if (autoScroll > 0) {
          int smooth = (I.styleFlags & 4) != 0 ? 1 : 0;
          synchronized (this) {
            if (autoScroll != lastAutoScroll) {
              // Lights are set to I.brightness each time auto-scroll turns on, if I.lightFlags & 1
              // is set.
              if (autoScroll == 0 || (I.lightFlags & 1) <= 0) {
              } else {
                DeviceControl.setLights(0, I.brightness);
              }
              lastAutoScroll = autoScroll;
            }
            if (autoScroll != 0) {
              waiting = true;
              // The wait releases the lock so key handling can run and notify. In smooth mode the
              // delay is per pixel: I.autoScrollDelay = 3000 and screenH = 128 give 23 ms, and at least 1 ms,
              // since wait(0) would wait for a notify.
              wait( smooth != 0 ? Math.max(1, I.autoScrollDelay / screenH) : I.autoScrollDelay );
              waiting = false;
            }
            // A key may have cleared autoScroll during the wait, so it is checked again.
            if (autoScroll > 0) {
              if (I.vibration > 0 && smooth == 0) {
                try {
                  DeviceControl.startVibra(100, 20L);
                } catch (Exception e) { }
              }
              if (smooth != 0) { // smooth scrolling
                // One line is skipped every lineHeight pixels, so textOffset stays on the line now
                // at the top; after a screen's worth of whole lines, the offset restarts and
                // paint(null) redraws the buffer from there.
                if (++scrollPixels % lineHeight == 0) {
                  skipLines( 1 );
                }
                if (scrollPixels >= (screenH/lineHeight)*lineHeight) {
                  scrollPixels = 0;
                  paint(null);
                }
                repaint();
              } else {
                // Paging through keyRepeated ends auto-scroll, as any scrolling key does, so it is
                // turned back on right after.
                keyRepeated('9');
                autoScroll = 1;
              }
            }
          }//sync
        } else {
          lastAutoScroll = autoScroll;
          Thread.yield();
        }
      }//while
    }catch(Exception e) {
    }
  }


  /**
   * Maps a raw key through keyCodes, handles a pending bookmark mode, then acts on the key. Keys
   * are ignored while state is positive, that is during loading or a search. A key pressed during
   * auto-scroll stops it, except the speed, pan, skip and toggle keys.
   */
  public void keyRepeated(int key) {
    if (state > 0)
      return;
    if (keyCodes != null) {
      for (int i=0; i<keyCodes.length; i++) {
        int k = keyCodes[i];
        if (k>128) k=k-256;
        // Example: if keyCodes[2] equals the key, it becomes 103, the character 'g', which opens
        // the search.
        if (k == key && k != 0) {
          key = 101 + i;
          break;
        }
      }
    }
    if (bookmarkMode != 0) {
      short lightsLevel = 0;
      switch (key) {
        case Canvas.KEY_NUM0:
        case 'g':
          // In jump mode, 0 repeats the last search from one line down, so the match already at
          // the top is not found again.
          if (bookmarkMode == 2 && owner.lastText.length() > 0) {
            skipLines( 1 );
            findText( owner.lastText );
          }
          key = 0;
          break;
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
          if (bookmarkMode == 1) {
            // Digit keys index bookmarks directly: key '3' stores into bookmarks[3].
            bookmarks[key - '1' + 1] = (char)(lineIndex & 0x7fff);
          } else {
            textOffset = lineIndex = 0;
            skipLines(bookmarks[key - '1' + 1]);
          }
          key = 0;
          break;
        case Canvas.KEY_STAR://exit
          autoScroll = 0;
          bookmarkMode = 0;
          // lightsLevel is still 0 here, so leaving bookmark mode with the star key sets the
          // lights to 0.
          DeviceControl.setLights(0, lightsLevel);
          return;
        case -1:
          // Falls through to the next case, so up adds 20 and then takes 10: brightness 50 becomes
          // 60 and 100 stays 100. Down only takes 10 and stops at 0.
          I.brightness = (short)Math.min(110, I.brightness+20);
        case -2:
          I.brightness = lightsLevel = (short)Math.max(0, I.brightness-10);
          autoScroll = 0;
          bookmarkMode = 0;
          DeviceControl.setLights(0, lightsLevel);
          return;
      }
    }
    // Any other key leaves bookmark mode and is handled as normal; the cases above set key to 0,
    // which below only repaints.
    bookmarkMode = 0;
    try {
      int delta = 0, dir = 0;
      boolean scrolling = autoScroll != 0;
      switch (key) {
        case -11:
          owner.exitRequested();
          return;
        case -10:
        case -8:
        case 'f':
          autoScroll = 0;
          owner.InfoDialog(lineIndex, lineCount, textLength, I.autoScrollDelay, linesPerScreen);
          break;
        case -7:
        case 'e':
          stop();
          Display.getDisplay(owner).setCurrent(owner.ChapterList);
          return;
        case Canvas.KEY_NUM0:
        case 'g':
          autoScroll = 0;
          owner.searchDialog();
          break;
        case Canvas.KEY_NUM6:
        case 'v':
        case 'y':
          // Falls through to share the code below with dir set.
          dir = 1;
        case Canvas.KEY_NUM4:
        case 'u':
        case 'x':
          char ch = text[textOffset];
          // '4', '6', 'u' and 'v' change the delay while scrolling, or when the top line does not
          // start with '\n', '|' or code 1; 'x' and 'y', and those lines, pan indent by 20 pixels
          // instead. A smaller delay scrolls faster, kept between 100 and 65000.
          if (key < 'x' && (scrolling || ch != '\n' && ch != '|' && ch != 1)) {
            I.autoScrollDelay = Math.max(100, Math.min(65000, I.autoScrollDelay + (dir != 0 ? -100 : 100)));
          } else {
            indent = Math.max(0, Math.min(1000, (indent + (dir != 0 ? 20 : -20))));
          }
          // Keeps auto-scroll running after a speed or pan change.
          scrolling = false;
          break;
        case -6:
        case 'w':
          // While scrolling, this key skips ahead, by a screen less one line in smooth mode, and
          // wakes the waiting worker so the next step comes at once; when not scrolling, it falls
          // through to page down.
          if (scrolling) {
            if ((I.styleFlags & 4) != 0) skipLines(linesPerScreen - 1);
            if (waiting) {
              synchronized (this) { notify(); }
            }
            return;
          }
        case Canvas.KEY_NUM9://scroll full page
        case 'p':
        case 'q':
          delta = linesPerScreen;
          break;
        case -1:
        case 'l':
        case 'm':
          // On a rotated screen the arrow keys swap roles: up and down move a page while left and
          // right move one line, with the signs flipped for 270 degrees.
          delta = rotation == 0 ? -1 : (rotation > 1 ? -linesPerScreen : linesPerScreen);
          break;
        case -2:
          delta = rotation == 0 ? 1 : (rotation > 1 ? linesPerScreen : -linesPerScreen);
          break;
        case -3://up
          delta = rotation == 0 ? -linesPerScreen : (rotation > 1 ? 1 : -1);
          break;
        case -4://down
          delta = rotation == 0 ? linesPerScreen : (rotation > 1 ? -1 : 1);
          break;
        case '5':
        case 't':
          autoScroll = (byte)(scrolling ? 0 : 1);
          // Starting stepwise auto-scroll first moves forward one page.
          if (!scrolling && (I.styleFlags & 4) == 0) skipLines(linesPerScreen);
          scrollPixels = 0;
          // Makes paint reallocate the buffer at the size the new mode needs.
          scrollBuffer = null;
          repaint();
          return;
        case '1':
        case 'r':
          // The first press clears the pan; the next one goes to the top of the chapter.
          if (indent > 0) {
            indent = 0;
            break;
          }
          if (lineIndex > 0) {
            textOffset = lineIndex = 0;
          }
          break;
        case Canvas.KEY_NUM7:
        case 's':
          // Moves to the last line wrapped so far.
          delta = lineCount - lineIndex - 1;
          break;
        case Canvas.KEY_NUM3:
        case 'n':
        case 'o':
          delta = -linesPerScreen;
          break;
        case Canvas.KEY_STAR:
        case 'h':
          bookmarkMode = 1;
          break;
        case Canvas.KEY_POUND:
        case 'i':
          bookmarkMode = 2;
          break;
        case Canvas.KEY_NUM2:
        case 'j':
        case 'k':
          delta = -1;
          break;
        case Canvas.KEY_NUM8:
          delta = 1;
          break;
        case 0:
          break;
        default:
          // Other keys are translated by game action into the digit keys and handled again, with
          // FIRE acting as -7, which opens owner.ChapterList. The inner call repaints, so this one
          // returns.
          switch (getGameAction(key)) {
            case Canvas.UP:
              keyRepeated('2');
              break;
            case Canvas.LEFT:
              keyRepeated('3');
              break;
            case Canvas.RIGHT:
              keyRepeated('9');
              break;
            case Canvas.DOWN:
              keyRepeated('8');
              break;
            case Canvas.FIRE:
              keyRepeated(-7);
              break;
          }
          return;
      }//switch 2
      if (delta != 0) { skipLines(delta); }
      if (scrolling) scrollPixels = 0;
      if (scrolling) scrollBuffer = null;
      repaint();
      // When I.lightFlags & 2 is set, every handled key also sets the lights.
      if ((I.lightFlags & 2) != 0) DeviceControl.setLights(0, I.brightness);
      // A key that moved the text ends auto-scroll and wakes the worker, so it sees the change at
      // once instead of after its delay.
      if (scrolling) {
        autoScroll = 0;
        if (waiting) {
          synchronized (this) { notify(); }
        }
      }
    } catch (Exception e) { }
  }//keyRepeated

  /**
   * Stops auto-scroll whenever the canvas is hidden.
   */
  protected void hideNotify() {
    autoScroll = 0;
  }

  protected void showNotify() {
    repaint();
  }

  /**
   * Checks run in this order, so a character in two lists takes the first match: newline, vowel,
   * soft sign, punctuation, then any letter from I.firstLetter to I.lastLetter or an ASCII letter.
   */
  private byte charClass(char ch) {
    if (ch == '\n') {
      return charClassNewline;
    }
    if (vowels.indexOf(ch) >= 0) {
      return charClassVowel;
    }
    if (softSigns.indexOf(ch) >= 0) {
      return charClassSoftSign;
    }
    if (punctuation.indexOf(ch) >= 0) {
      return charClassPunct;
    }
    if ((ch >= I.firstLetter && ch <= I.lastLetter) || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
      return charClassLetter;
    }
    return charClassOther;
  }

  /**
   * Returns the signed length of line index, wrapping more of the text first if that line is not
   * yet known, and returns 0 when index lies past the end of the text. Lines are measured in order
   * from textPos and cached, so callers may ask for any index and each line is measured only once.
   */
  private int lineLength(int index) {
    if (lineCount > index)
      return lineLengths[index];
    while (lineCount <= index && textPos < textLength) {
      if (lineCount >= lineCapacity) {
        // Grows the cache by 128 entries at a time.
        byte[] grown = new byte[lineCapacity + initialCapacity];
        System.arraycopy(lineLengths, 0, grown, 0, lineCapacity);
        lineCapacity = lineCapacity + initialCapacity;
        lineLengths = grown;
      }
      lineLengths[lineCount] = 0;
      int cp = textPos;
      int fitted = 0, length = 0;
      byte vowelCount = 0, consonantCount = 0, nextClass = charClassOther, currentClass;
      int spaceWidth = textPainter.charWidth(' ');
      // Bits 8 to 11 of I.spacing give the right margin doubled, so I.spacing = 0x300 takes 6 pixels. Lines
      // starting with '|' get 999 extra pixels and end only at a newline, the end of the text or the
      // length limit below.
      int maxWidth = screenW - ((I.spacing >> 7) & 30) + (cp < textLength && text[cp] == '|' ? 999 : -1);
      int width = 1;
      // A length must fit its signed byte, with room for a following space folded in below.
      while (width < maxWidth && cp + fitted < textLength && fitted < 126) {
        char c = text[cp + fitted];
        // A space counts as class other, a break point after which the line may end.
        currentClass = c == ' ' ? charClassOther : charClass(c);
        if (currentClass == charClassNewline) {
          fitted++;
          length = fitted;
          break;
        }
        // When I.hyphenation > 0, a word may also be cut between syllables once a vowel has been seen:
        // before a letter followed by a vowel, or after more than three consonants followed by a
        // vowel, letter or soft sign.
        if (I.hyphenation > 0) switch (currentClass) {
          case charClassVowel:
            vowelCount++;
            break;
          // Example "cartoon": at 't', a vowel has been seen, more than one consonant counted and
          // 'o' comes next, so length marks the spot before 't' and the line may end with "car"
          // plus a hyphen.
          case charClassLetter:// break a word between syllables
            consonantCount++;
            if (vowelCount > 0 && cp + fitted + 1 < textLength
                && (consonantCount > 1 && (nextClass = charClass(text[cp + fitted + 1])) == charClassVowel || consonantCount > 3 && nextClass < charClassPunct)) {
              consonantCount = 1;
              vowelCount = 0;
              length = fitted;
            }
            break;
          case charClassSoftSign:
            consonantCount++;
            break;
          // Spaces and unlisted symbols reset the syllable counts and allow a break before them;
          // punctuation is not in this switch, so it neither resets the counts nor marks a break.
          case charClassOther:
            length = fitted;
            vowelCount = 0;
            consonantCount = 0;
            break;
        }
        int charW = c == ' ' ? spaceWidth : textPainter.charWidth(c);
        // A character is taken only if it fits, and the loop stops at the first one that does not,
        // so width never exceeds maxWidth.
        if ((width + charW) <= maxWidth) {
          fitted++;
          // After a space or another symbol, the line may end just past it.
          if (currentClass == charClassOther) {
            length = fitted;
            consonantCount = vowelCount = 0;
          }
          width += charW;
          continue;
        }
        break;
      }//while
      // With no break point seen the line is cut at the last character that fit, and at the end
      // of the text it takes the rest.
      if (length == 0 || cp + fitted == textLength) {
        length = fitted;
      }
      boolean hyphen = false;
      // Needs at least two more characters. A following space is folded into this line, unless the
      // line ends in a newline, so the next line does not start with it; otherwise a hyphen is
      // shown when the cut falls between two letter-like characters.
      if (textLength > cp + length + 1) {
        char nextChar = text[cp + length];
        byte lastClass = charClass(text[cp + length - 1]);
        if (nextChar == ' ' && lastClass != charClassNewline)
          length++;
        else
          hyphen = lastClass <= charClassSoftSign && charClass(nextChar) <= charClassSoftSign;
      }
      textPos += length;
      // The negative sign marks the hyphen; lengths stay at most 127, so the byte holds them.
      lineLengths[lineCount] = (byte)(hyphen ? -length : length);
      lineCount++;
    }
    return lineCount > index ? lineLengths[index] : 0;
  }

  private char toUpperRu(char c) {            // lc to uc for rus & default
    if (c >= '\u0430' && c <= '\u044f') {
      return (char)(c - 32);
    }
    if (c == '\u0451') {
      return '\u0401';
    }
    return Character.toUpperCase(c);
  }

  /**
   * A query starting with '%' or '#' jumps to a position. Any other query, or one whose number
   * fails to parse, is searched for without regard to case from the first character of the current
   * top line, and the line holding the match becomes the top line.
   */
  public void findText(String query) {
    if (query.charAt(0) == '%' || query.charAt(0) == '#') {
      try {
        int target = Integer.valueOf(query.substring(1));
        if (query.charAt(0) == '%') {
          target = (lineCount - 1) * (target < 0 ? 0 : (target > 100 ? 100 : target)) / 100;
        }
        lineIndex = textOffset = 0;
        // For '#' the number is a line index; skipLines stops at the last line if it is larger.
        skipLines(target);
        return;
      } catch (Exception ex) { }
    }
    int len = query.length();
    String needle = "";
    for (int i = 0; i < len; i++) {
      needle += toUpperRu(query.charAt(i));
    }
    state = 1;
    boolean found = false;
    // state serves as the search cursor; the search starts at textOffset, so a match on the
    // current top line counts.
    for (state = textOffset; state <= textLength - len; state++) {
      found = true;
      for (int i = 0; i < len; i++) {
        if (toUpperRu(text[state + i]) != needle.charAt(i)) {
          found = false;
          break;
        } // if
      }
      if (found) {
        break;
      }
    } // for

    int textPointer = 0, n;
    if (found) {
      textPointer = textOffset;
      // Walks lines from the current one, summing their lengths, to find the first line whose end
      // passes the match index, then scrolls so that line is on top.
      for (int line = lineIndex; (n = lineLength(line)) != 0; line++) {
        textPointer = textPointer + Math.abs(n);
        if (textPointer > state) {
          skipLines(line - lineIndex);
          break;
        } // if
      } // for
    } else {
      // When dismissed, the alert returns to this canvas.
      Display.getDisplay(owner).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
    }
    state = 0;
    repaint();
  } // findText

} // BS
