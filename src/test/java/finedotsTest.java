/*
 * Runs the finedots applet inside a Frame through a proxy stub that serves parameters from a map
 * and records status texts and opened documents. Each test fills params, calls init and sometimes
 * start, then checks the applet's fields, pixel arrays, thread, cursor and status output. The
 * After hook stops the applet. Pixel arrays are read as row-major W by H ints, so index p is row p
 * / W and column p % W.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** Runs the applet as javaws does: added straight into a Frame, with a stub that is also its context. */
public class finedotsTest {
  static final String INFO = "Applet by Jane Example,applets.example";
  static final int W = 120, H = 40;
  static final Font FONT = new Font("Dialog", Font.BOLD, 12);
  /**
   * The stub's getParameter reads this map, so a key that was never put comes back as null.
   */
  final Map<String, String> params = new HashMap<>();
  final List<String> status = new ArrayList<>();
  final List<String> opened = new ArrayList<>();
  final Frame frame = new Frame();
  final finedots applet = new finedots();

  /** Texts in Dialog bold 12, white on black unless a test sets colorN. */
  void texts(String... texts) {
    // n starts at 1 because the parameters are text1, text2 and so on; putIfAbsent keeps any
    // colourN a test set before calling this.
    for (int n = 1; n <= texts.length; n++) {
      params.put("text" + n, texts[n - 1]);
      params.put("font" + n, "Dialog,1,12");
      params.putIfAbsent("color" + n, "000000,ffffff");
    }
  }

  finedots init() throws Exception {
    URL codeBase = new URL("http://host.test/applets/");
    Object stub = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
          switch (m.getName()) {
            case "getParameter": return params.get((String) a[0]);
            case "getCodeBase": return codeBase;
            case "getAppletContext": return proxy;
            case "showStatus": status.add((String) a[0]); return null;
            case "showDocument": opened.add(a[0] + " " + a[1]); return null;
            // A proxy handler must not return null for a primitive boolean result, so such calls
            // get false and every other call gets null.
            default: return m.getReturnType() == boolean.class ? false : null;
          }
        });
    applet.setStub((AppletStub) stub);
    frame.setLayout(null);
    frame.add(applet);
    applet.setBounds(0, 0, W, H);
    // Makes the frame and applet displayable before init without showing the window.
    frame.addNotify();
    applet.init();
    return applet;
  }

  @After
  public void stop() {
    applet.stop();
  }

  /** The box around the pixels of colour fg in frame n: {top, bottom, left, right}. */
  int[] ink(int n, int fg) {
    // The box starts inverted so the first matching pixel sets all four sides; with no match it
    // stays inverted.
    int[] box = {H, -1, W, -1};
    for (int p = 0; p < W * H; p++) {
      if (applet.dt[n][p] != fg) continue;
      box[0] = Math.min(box[0], p / W); box[1] = Math.max(box[1], p / W);
      box[2] = Math.min(box[2], p % W); box[3] = Math.max(box[3], p % W);
    }
    return box;
  }

  boolean shows(int n) {
    for (int p = 0; p < W * H; p++) if (applet.isle[p] != applet.dt[n][p]) return false;
    return true;
  }

  void await(int n) throws InterruptedException {
    // Polls every 5 ms and fails after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!shows(n)) {
      assertTrue("text " + n + " never shown whole", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  @Test
  public void drawsEachTextInItsColoursWhereAlignPutsIt() throws Exception {
    params.put("info", INFO);
    params.put("text_align", "center");
    params.put("text_valign", "bottom");
    params.put("color1", "102030,f0e0d0");
    params.put("color2", "zz,qq");
    texts("H#H", "HH");
    init();
    // Colours carry alpha ff, so text 1's foreground f0e0d0 is read as 0xfff0e0d0.
    int[] one = ink(1, 0xfff0e0d0), two = ink(2, 0xff000000);
    assertEquals(0xff102030, applet.dt[1][0]);
    assertEquals("a colour that does not parse falls back to white", 0xffffffff, applet.dt[2][0]);
    int descent = applet.getFontMetrics(FONT).getMaxDescent();
    for (int[] box : new int[][] {one, two}) {
      // Centred means left plus right is about W - 1, within 3, e.g. ink from 50 to 69 sums to
      // 119.
      assertEquals("centred", W - 1, box[2] + box[3], 3);
      assertEquals("at the bottom", H - 1 - descent, box[1], 0);
    }
    // Text 1's ink must be more than twice as tall as text 2's, as two stacked lines would be.
    assertTrue("two lines, the first above the second", one[1] - one[0] > 2 * (two[1] - two[0]));
    assertTrue("H is narrower than HH", one[3] - one[2] < two[3] - two[2]);
  }

  @Test
  public void dissolvesFromEachTextToTheNextAndStops() throws Exception {
    params.put("info", INFO);
    params.put("delay", "300");
    params.put("transition_delay", "1");
    params.put("step_count", "4");
    texts("A", "B");
    init().start();
    // The thread is kept before stop so it can still be joined afterwards.
    Thread dissolver = applet.rn;
    // Waiting for text 2 and then text 1 checks that the cycle wraps back to the first text.
    await(2);
    await(1);
    applet.stop();
    dissolver.join(5000);
    assertFalse(dissolver.isAlive());
  }

  @Test
  public void clickOpensTheLinkOfTheTextOnShow() throws Exception {
    params.put("info", INFO);
    params.put("target_frame", "_blank");
    params.put("link1", "http://example.test/a");
    params.put("link2", "b/page.html");
    params.put("link3", "no");
    params.put("link4", "");
    params.put("link5", " ");
    texts("1", "2", "3", "4", "5", "6");
    init();
    // Sets crr to each text number and clicks; only link1, absolute, and link2, resolved against
    // the code base, are expected to open, while "no", empty, blank and absent links open nothing.
    for (applet.crr = 1; applet.crr <= 6; applet.crr++) applet.mouseUp(null, 1, 1);
    assertEquals(List.of("http://example.test/a _blank", "http://host.test/applets/b/page.html _blank"), opened);
  }

  @Test
  public void hoverShowsTheNoticeAndAHandOverLinkedTexts() throws Exception {
    params.put("info", INFO);
    params.put("delay", "600000");
    params.put("link1", "http://example.test/");
    texts("linked", "plain");
    init().start();
    // Waits up to about 20 seconds for durum to reach 1.
    for (int t = 0; applet.durum != 1 && t < 4000; t++) Thread.sleep(5);
    applet.crr = 2;
    applet.mouseEnter(null, 1, 1);
    assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    applet.crr = 1;
    applet.mouseEnter(null, 1, 1);
    assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
    applet.mouseExit(null, 1, 1);
    assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    String notice = "  Unregistered version of FineDots Java applet. URL: applets.example";
    // Each enter is expected to post the notice and the exit to clear it with an empty string.
    assertEquals(List.of(notice, notice, ""), status);
  }

  @Test
  public void missingOrWrongInfoDrawsTheErrorInEveryText() throws Exception {
    texts("I", "WW");
    for (String info : new String[] {null, "Applet by someone else"}) {
      // A null value makes getParameter return null, the same as an absent key.
      params.put("info", info);
      init();
      // Both texts differ, yet their pixel arrays must be identical.
      assertArrayEquals(applet.dt[1], applet.dt[2]);
      int[] box = ink(1, 0xffffffff);
      assertTrue(box[3] - box[2] > applet.getFontMetrics(FONT).stringWidth("Info parameter"));
      // Detaches the applet so the next pass can add and initialise it again.
      frame.remove(applet);
    }
  }
}
