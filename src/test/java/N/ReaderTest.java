/*
 * Drives the reader MIDlet end to end inside a headless MicroEmulator phone. Tests press keys and
 * fire commands through the emulator's display access, then read the reader canvas's private
 * fields by reflection to see where it stands. Before each test, start either records the first
 * values of I's public static fields or, on later tests, stops the running MIDlet, deletes the
 * record stores and writes those values back. launch then brings the MIDlet up again and waits for
 * the splash. keys and sync wait on the phone's event thread so assertions see handled input,
 * while waitFor polls other conditions for up to ten seconds.
 */
package N;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, as a fresh start before each test: the
 * record stores are emptied and I gets its first values back.
 */
public class ReaderTest {
  /**
   * A condition polled by waitFor; it may throw, because most checks read fields by reflection.
   */
  interface Check { boolean ok() throws Exception; }

  /**
   * Keyed by field. It is static so it outlives the per-test instances JUnit creates, and the
   * baseline is taken only once.
   */
  static final Map<Field, Object> FIRST = new HashMap<Field, Object>();
  /**
   * Static because the emulator runs once per JVM; later launches start a new ML inside that same
   * phone.
   */
  static ML ml;
  BS bs;
  Display display;
  DisplayAccess access;
  Splash splash;

  @Before
  public void start() throws Exception {
    if (FIRST.isEmpty()) {
      // getFields returns only public fields, and get(null) works only for static ones.
      for (Field f : I.class.getFields()) FIRST.put(f, f.get(null));
    } else {
      // A test that already ended with the MIDlet exited skips this step.
      if (MIDletBridge.getCurrentMIDlet() == ml) ml.exitRequested();
      // Deleting after the exit also removes anything the exiting MIDlet wrote.
      MIDletBridge.getRecordStoreManager().deleteStores();
      for (Map.Entry<Field, Object> e : FIRST.entrySet()) e.getKey().set(null, e.getValue());
    }
    launch();
  }

  /** Starts the MIDlet as the phone does, keeping the record stores of the last run. */
  void launch() throws Exception {
    // Headless.main runs the whole emulator, so it gets its own thread, and the test waits until
    // the bridge reports an ML.
    if (ml == null) {
      // Tests write I's statics directly and expect the MIDlet to see them, which needs one class
      // loader for both; the option asks the emulator for that.
      new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "N.ML"})).start();
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ML);
    } else {
      // getInstance and startMidlet are not public, so they are reached by reflection to start a
      // new ML in the running phone.
      Method instance = Common.class.getDeclaredMethod("getInstance");
      Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
      instance.setAccessible(true);
      startMidlet.setAccessible(true);
      startMidlet.invoke(instance.invoke(null), ML.class, null);
    }
    // Read back from the bridge in both branches, so ml always refers to the newest instance.
    ml = (ML) MIDletBridge.getCurrentMIDlet();
    bs = (BS) get(ml, "reader");
    display = Display.getDisplay(ml);
    access = MIDletBridge.getMIDletAccess(ml).getDisplayAccess();
    // Every test begins at the splash, whose commandAction also handles the password box.
    waitFor(() -> display.getCurrent() instanceof Splash);
    splash = (Splash) display.getCurrent();
  }

  static void waitFor(Check check) throws Exception {
    // Polls every 5 ms and fails with "timed out" once 10 000 ms pass; a check that throws ends
    // the wait with its exception.
    long end = System.currentTimeMillis() + 10000;
    while (!check.ok()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  static Object get(Object o, String name) throws Exception {
    // getDeclaredField sees private fields but only those of the object's own class, not inherited
    // ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  int field(String name) throws Exception {
    // Byte, short and int fields all come back as int.
    return ((Number) get(bs, name)).intValue();
  }

  /** Presses the keys on the current screen and waits until the phone has handled them. */
  void keys(int... codes) throws Exception {
    for (int code : codes) access.keyPressed(code);
    sync();
  }

  /**
   * callSerially runs its task only after events already queued, so the latch opening means
   * earlier key presses were handled.
   */
  void sync() throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    display.callSerially(() -> done.countDown());
    assertTrue("phone stopped", done.await(10, TimeUnit.SECONDS));
  }

  void command(String name) throws Exception {
    // The command is taken from the ML field of that name and sent to whatever screen is current.
    access.commandAction((Command) get(ml, name), display.getCurrent());
  }

  void list() throws Exception {
    keys('5');
    shows(ml.ChapterList);
  }

  Form form() throws Exception {
    waitFor(() -> display.getCurrent() instanceof Form);
    return (Form) display.getCurrent();
  }

  void shows(Displayable screen) throws Exception {
    waitFor(() -> display.getCurrent() == screen);
  }

  void open(int index) throws Exception {
    if (display.getCurrent() != ml.ChapterList) list();
    ml.ChapterList.setSelectedIndex(index, true);
    // Sends the select command as the phone's fire key would; open then waits until the canvas is
    // current and its state has come to 0.
    access.commandAction(List.SELECT_COMMAND, ml.ChapterList);
    waitFor(() -> display.getCurrent() == bs && field("state") == 0);
  }

  String line() throws Exception {
    int from = field("textOffset");
    // Lengths are signed bytes, and a negative one marks a line cut inside a word, so Math.abs
    // gives the char count: -12 means 12 chars.
    return new String((char[]) get(bs, "text"), from, Math.abs(((byte[]) get(bs, "lineLengths"))[field("lineIndex")]));
  }

  /**
   * Key 0 opens the search box; the result is the canvas again, or an Alert when nothing matched.
   */
  void search(String query) throws Exception {
    keys('0');
    waitFor(() -> display.getCurrent() instanceof TextBox);
    ((TextBox) display.getCurrent()).setString(query);
    command("findCmd");
    waitFor(() -> display.getCurrent() == bs || display.getCurrent() instanceof Alert);
  }

  void exited() throws Exception {
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != ml);
  }

  @Test
  public void startShowsTheChapterListAtAKey() throws Exception {
    long pressed = System.currentTimeMillis();
    list();
    // A key press on the splash must reach the list in under two seconds.
    assertTrue(System.currentTimeMillis() - pressed < 2000);
    assertEquals("Список глав", ml.ChapterList.getTitle());
    assertEquals(5, ml.ChapterList.size());
    assertEquals("Глава первая. Смотритель маяка", ml.ChapterList.getString(0));
    assertEquals("Глава вторая. Шторм", ml.ChapterList.getString(1));
  }

  @Test
  public void passwordGuardsTheListAfterTheSplashTime() throws Exception {
    // A nonzero reserved value makes the splash ask for a password once its time runs out.
    I.reserved = 4321;
    waitFor(() -> display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) display.getCurrent();
    assertEquals("Пароль", box.getTitle());
    box.setString("1234");
    // The splash handles the box's commands, so a fresh OK command is enough; its label is not
    // looked at here.
    splash.commandAction(new Command("", Command.OK, 1), box);
    waitFor(() -> display.getCurrent() instanceof Alert);
    assertEquals("Пароль неверен", ((Alert) display.getCurrent()).getString());
    access.commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
    shows(box);
    box.setString("4321");
    splash.commandAction(new Command("", Command.OK, 1), box);
    shows(ml.ChapterList);

    // A restart mid-test restores I, so reserved has to be set again.
    start();
    I.reserved = 4321;
    // Now key 5 on the splash brings up the password box, and BACK on it ends the MIDlet.
    keys('5');
    waitFor(() -> display.getCurrent() instanceof TextBox);
    splash.commandAction(new Command("", Command.BACK, 1), display.getCurrent());
    exited();
  }

  @Test
  public void openingAChapterLoadsAndWrapsIt() throws Exception {
    open(0);
    assertEquals("Глава первая. Смотритель маяка\n", line());
    // The movement tests rely on chapter one spanning more than three screens.
    assertTrue(field("lineCount") > 3 * field("linesPerScreen"));
    keys(-7);
    shows(ml.ChapterList);
    open(2);
    assertEquals("Книга повреждена\n\n", new String((char[]) get(bs, "text")));
    keys(-7);
    open(3);
    assertEquals("Конец", line());
    // Painting the short last chapter must not throw.
    paint();
  }

  @Test
  public void keysMoveThroughTheText() throws Exception {
    open(0);
    search("Вахтенный");
    assertTrue(line().startsWith("|"));
    int at = field("lineIndex");
    keys('6');
    assertEquals(20, field("indent"));
    keys('1');
    assertEquals(0, field("indent"));
    assertEquals(at, field("lineIndex"));
    keys('1');
    assertEquals(0, field("lineIndex"));
    int page = field("linesPerScreen");
    keys('8', '8');
    assertEquals(2, field("lineIndex"));
    keys('2');
    assertEquals(1, field("lineIndex"));
    keys('9');
    assertEquals(1 + page, field("lineIndex"));
    keys(-6, '3');
    assertEquals(1 + page, field("lineIndex"));
    keys('7');
    assertEquals(field("lineCount") - 1, field("lineIndex"));
    // From the last line, -3 and -1 together go back one page and one more line, to lineCount - 2
    // - page.
    keys(-3, -1);
    assertEquals(field("lineCount") - 2 - page, field("lineIndex"));
    keys(-4, -2);
    assertEquals(field("lineCount") - 1, field("lineIndex"));
  }

  @Test
  public void arrowKeysFollowTheRotation() throws Exception {
    // 0x08 is rotation 1, as rotation << 3 in the paint test shows; the arrows now map
    // differently: -1 and -4 move forward.
    I.displayFlags |= 0x08;
    open(0);
    int page = field("linesPerScreen");
    keys(-1, -4);
    assertEquals(page + 1, field("lineIndex"));
    keys(-2, -3);
    assertEquals(0, field("lineIndex"));
    keys(-7);
    // XOR flips both rotation bits, taking 0x08 to 0x10, rotation 2, where -2 and -3 move forward.
    I.displayFlags ^= 0x18;
    open(0);
    keys(-2, -3);
    assertEquals(page + 1, field("lineIndex"));
  }

  @Test
  public void searchFindsWordsIgnoringCaseAndJumps() throws Exception {
    open(0);
    search("АЛЬБАТРОС");
    int first = field("lineIndex");
    assertTrue(first > 0);
    assertTrue(line().toLowerCase().contains("альбатрос"));
    // # followed by 0 finds the next match without opening the box.
    keys('#', '0');
    assertTrue(field("lineIndex") > first);
    assertTrue(line().toLowerCase().contains("альбатрос"));
    // %50 jumps by percent: with lineCount 201 that is (201 - 1) / 2 = 100.
    search("%50");
    assertEquals((field("lineCount") - 1) / 2, field("lineIndex"));
    search("#10");
    assertEquals(10, field("lineIndex"));
    search("");
    assertEquals(10, field("lineIndex"));
    search("жираф");
    waitFor(() -> display.getCurrent() instanceof Alert);
    assertEquals("Текст не найден", ((Alert) display.getCurrent()).getString());
    assertEquals(10, field("lineIndex"));
  }

  @Test
  public void bookmarksAndTheResumeLine() throws Exception {
    open(0);
    // 9 goes to line page, * with 3 marks it, 7 jumps to the last line, and # with 3 returns to
    // the mark.
    keys('9', '*', '3', '7', '#', '3');
    int page = field("linesPerScreen");
    assertEquals(page, field("lineIndex"));
    // 8 moves to page + 1 before leaving; reopening resumes there rather than at the mark, which
    // is still kept.
    keys('8', -7);
    shows(ml.ChapterList);
    open(0);
    assertEquals(page + 1, field("lineIndex"));
    keys('#', '3');
    assertEquals(page, field("lineIndex"));
  }

  @Test
  public void infoShowsPositionAndReturns() throws Exception {
    open(0);
    keys('8', -10);
    Form info = form();
    assertEquals("Информация", info.getTitle());
    String shown = ((StringItem) info.get(0)).getText();
    assertTrue(shown, shown.matches("(?s)Время: \\d+:\\d\\d\nПозиция:\n  1 \\(\\d+%\\)\nРазмер:\n  "
        + field("lineCount") + " \\(" + field("textLength") + "b\\)\nОсталось читать:\n  \\d+:\\d+:\\d+\n"
        + "Автолистание:\n  6200 ms"));
    command("backCmd");
    shows(bs);
  }

  @Test
  public void settingsAreShownStoredAndKept() throws Exception {
    list();
    command("settingsCmd");
    Form form = form();
    // Five choice groups come first, then three text fields: foreground colour, background colour
    // and brightness.
    ChoiceGroup font = (ChoiceGroup) form.get(0), turn = (ChoiceGroup) form.get(1),
        look = (ChoiceGroup) form.get(2), scroll = (ChoiceGroup) form.get(3), hyph = (ChoiceGroup) form.get(4);
    assertEquals(1, font.getSelectedIndex());
    assertEquals(0, turn.getSelectedIndex());
    assertArrayEquals(new boolean[] {false, false, true}, selected(look));
    assertArrayEquals(new boolean[] {true, false, false}, selected(scroll));
    assertEquals(1, hyph.getSelectedIndex());
    assertEquals("0", ((TextField) form.get(5)).getString());
    assertEquals("FFFFA0", ((TextField) form.get(6)).getString());
    assertEquals("100", ((TextField) form.get(7)).getString());

    font.setSelectedIndex(2, true);
    turn.setSelectedIndex(2, true);
    look.setSelectedFlags(new boolean[] {true, true, false});
    scroll.setSelectedFlags(new boolean[] {false, true, true});
    hyph.setSelectedIndex(0, true);
    ((TextField) form.get(5)).setString("123456");
    ((TextField) form.get(6)).setString("ABCDEF");
    ((TextField) form.get(7)).setString("50");
    command("backCmd");
    shows(ml.ChapterList);
    assertStored();

    command("settingsCmd");
    form = form();
    ((TextField) form.get(5)).setString("XY");
    ((TextField) form.get(6)).setString("000000");
    ((TextField) form.get(7)).setString("7");
    command("backCmd");
    assertStored();

    ml.exitRequested();
    I.displayFlags = I.lightFlags = I.styleFlags = I.hyphenation = 1;
    I.colorForeground = I.colorBackground = I.brightness = I.vibration = 0;
    launch();
    assertStored();
    list();
    command("settingsCmd");
    ((TextField) form().get(7)).setString("200");
    command("backCmd");
    // An entry of 200 ends as 100.
    assertEquals(100, I.brightness);
  }

  static void assertStored() {
    // displayFlags is a byte, as the cast where it is assigned shows; 0x96 as a byte is -106.
    assertEquals((byte) 0x96, I.displayFlags);
    assertEquals(0, I.lightFlags);
    assertEquals(1, I.vibration);
    assertEquals(0x45, I.styleFlags);
    assertEquals(0, I.hyphenation);
    assertEquals(0x123456, I.colorForeground);
    assertEquals(0xABCDEF, I.colorBackground);
    assertEquals(50, I.brightness);
  }

  static boolean[] selected(ChoiceGroup c) {
    boolean[] flags = new boolean[c.size()];
    c.getSelectedFlags(flags);
    return flags;
  }

  @Test
  public void helpAndAboutShowTheirTextAndReturn() throws Exception {
    list();
    command("helpCmd");
    Form form = form();
    assertEquals("Помощь", form.getTitle());
    assertTrue(((StringItem) form.get(0)).getText().startsWith("Инструкция:\n8 - вниз"));
    command("backCmd");
    shows(ml.ChapterList);
    command("aboutCmd");
    form = form();
    assertEquals("О программе", form.getTitle());
    assertTrue(((StringItem) form.get(0)).getText().startsWith("Книгу подготовил(а) Мария Иванова (reader@mail.example).\n"));
    command("backCmd");
    shows(ml.ChapterList);
    assertEquals("", ML.Text(44));
  }

  @Test
  public void autoScrollDelayKeysAndReadingOnToTheEnd() throws Exception {
    open(0);
    // Keys 6 and 4 step the delay within bounds: from 150 two presses of 6 stop at 100, and from
    // 64950 two presses of 4 stop at 65000.
    I.autoScrollDelay = 150;
    keys('6', '6');
    assertEquals(100, I.autoScrollDelay);
    I.autoScrollDelay = 64950;
    keys('4', '4');
    assertEquals(65000, I.autoScrollDelay);
    I.autoScrollDelay = 60000;
    int page = field("linesPerScreen");
    // Key 5 starts autoscroll and turns one page at once.
    keys('5');
    assertEquals(1, bs.autoScroll);
    assertEquals(page, field("lineIndex"));
    // waiting stays true through the 60 s delay; -6 turns the next page without waiting for it.
    waitFor(() -> (Boolean) get(bs, "waiting"));
    keys(-6);
    waitFor(() -> field("lineIndex") == 2 * page);
    keys('8');
    assertEquals(0, bs.autoScroll);
    waitFor(() -> !(Boolean) get(bs, "waiting"));
    // At 100 ms, reading runs on past the last chapter, the MIDlet exits, and the list is left on
    // index 4, the last of five.
    I.autoScrollDelay = 100;
    keys('5');
    exited();
    assertEquals(4, ml.ChapterList.getSelectedIndex());
  }

  @Test
  public void smoothAutoScrollMovesByPixels() throws Exception {
    // Style bit 4 makes autoscroll move by pixels: scrollPixels grows while lineIndex stays 0,
    // then steps to 1.
    I.styleFlags |= 4;
    open(0);
    I.autoScrollDelay = 2000;
    keys('5');
    assertEquals(0, field("lineIndex"));
    waitFor(() -> field("scrollPixels") > 0);
    waitFor(() -> field("lineIndex") == 1);
    I.autoScrollDelay = 100;
    waitFor(() -> field("lineIndex") >= 3);
    keys('5');
    assertEquals(0, bs.autoScroll);
  }

  @Test
  public void exitFromTheListAndTheEndKeyKeepsThePosition() throws Exception {
    list();
    command("exitCmd");
    exited();

    start();
    open(1);
    keys('8');
    access.keyPressed(-11);
    exited();
    launch();
    assertEquals(1, ml.ChapterList.getSelectedIndex());
    open(1);
    assertEquals(1, field("lineIndex"));
  }

  Image paint() {
    // Painting into a mutable image of the canvas's size lets pixels be read without the phone's
    // screen.
    Image page = Image.createImage(bs.getWidth(), bs.getHeight());
    bs.paint(page.getGraphics());
    return page;
  }

  static int rgb(Image page, int x, int y) {
    int[] pixel = new int[1];
    page.getRGB(pixel, 0, 1, x, y, 1, 1);
    // getRGB returns ARGB, and masking drops alpha so results compare with I's 0xRRGGBB colours.
    return pixel[0] & 0xFFFFFF;
  }

  /** The rightmost pixel in the colour of the letters on the rows of the second line. */
  int secondLineEnd(Image page) throws Exception {
    // >> binds after -, so the spare height is halved and kept at 1 or more, then one line added.
    // Example: a 320-high canvas with 15 lines of 20 px gives (320 - 300) >> 1 = 10, so rows 30 to
    // 49.
    int height = field("lineHeight"), top = Math.max(1, bs.getHeight() - field("linesPerScreen") * height >> 1) + height;
    int end = 0;
    for (int y = top; y < top + height; y++)
      for (int x = 0; x < bs.getWidth() - 2; x++) if (rgb(page, x, y) == I.colorForeground) end = Math.max(end, x);
    return end;
  }

  @Test
  public void pagePaintsInTheColoursOfIJustifiedAndRotated() throws Exception {
    open(0);
    Image page = paint();
    // The left edge shows the background colour, FFFFA0, the value of the settings form's
    // background field.
    assertEquals(0xFFFFA0, rgb(page, 0, 100));
    assertEquals(0x9999CC, rgb(page, bs.getWidth() - 1, bs.getHeight() - 1));
    int ragged = secondLineEnd(page);
    assertTrue(ragged > 0);
    // Bit 0x80 justifies lines, pushing the second line's last letter more than 5 px further
    // right.
    I.displayFlags |= 0x80;
    assertTrue(secondLineEnd(paint()) > ragged + 5);

    for (int rotation = 1; rotation <= 2; rotation++) {
      keys(-7);
      // rotation << 3 gives 0x08, then 0x10; 0x9999CC is at the top under rotation 1 and at the
      // bottom under rotation 2.
      I.displayFlags = (byte) (rotation << 3);
      open(0);
      page = paint();
      int top = rgb(page, 100, 0), bottom = rgb(page, 100, bs.getHeight() - 1);
      assertEquals(rotation == 1 ? 0x9999CC : 0xFFFFA0, top);
      assertEquals(rotation == 1 ? 0xFFFFA0 : 0x9999CC, bottom);
    }
  }

  String[] lines() throws Exception {
    char[] text = (char[]) get(bs, "text");
    byte[] lengths = (byte[]) get(bs, "lineLengths");
    String[] lines = new String[field("lineCount")];
    // at advances by each line's absolute length, laying lines end to end in the text; a negative
    // length gets a leading "-".
    for (int i = 0, at = 0; i < lines.length; at += Math.abs(lengths[i++]))
      lines[i] = (lengths[i] < 0 ? "-" : "") + new String(text, at, Math.abs(lengths[i]));
    return lines;
  }

  @Test
  public void wrappingByWordsOrSyllablesAndItsCache() throws Exception {
    // Hyphenation 0 wraps at words only, so every line ends in a space or a newline.
    I.hyphenation = 0;
    open(0);
    String[] lines = lines();
    for (String line : lines) assertTrue(line, line.endsWith(" ") || line.endsWith("\n"));
    assertTrue(Arrays.asList(lines).contains(
        "|    Вахтенный журнал, двенадцатое октября: ветер северо-западный, видимость хорошая.\n"));
    keys(-7);
    open(4);
    // Joining chapter five's lines gives back its whole text, so wrapping loses no chars.
    assertEquals(new String((char[]) get(bs, "text")), String.join("", lines()));
    keys(-7);
    I.hyphenation = 1;
    open(0);
    int cut = 0;
    for (String line : lines())
      if (line.startsWith("-")) {
        cut++;
        assertTrue(line, Character.isLetter(line.charAt(line.length() - 1)));
      }
    assertTrue(cut > 0);
    int count = field("lineCount");
    keys(-7);
    // Reopening after a spacing change must give the same line count; the 0x40 display flag below
    // must give more lines.
    I.spacing = 0x1000F01;
    open(0);
    assertEquals(count, field("lineCount"));
    keys(-7);
    I.displayFlags = 0x40;
    open(0);
    assertTrue(field("lineCount") > count);
  }
}
