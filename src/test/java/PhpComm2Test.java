import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * The jobs of the sketch against the stand-in server in stubs/, started here with php -S on a
 * free loopback port and reached through the same proxy setting the README uses.
 */
public class PhpComm2Test {
  /**
   * Shared by every test; the log only grows, so checks on it look for a line, not its position.
   */
  static Process server;
  static File serverLog;

  /**
   * JUnit builds a new test instance per test method, so each test gets its own sketch that is
   * never run.
   */
  PhpComm2 sketch= new PhpComm2();

  @BeforeClass
  public static void startServer() throws Exception {
    int port= freePort();
    serverLog= File.createTempFile("php", ".log");
    // With -t stubs the path of a request such as /test/askdir.php resolves inside stubs/test;
    // stderr is merged so the startup banner also reaches the log.
    server= new ProcessBuilder("php", "-S", "127.0.0.1:"+port, "-t", "stubs").redirectErrorStream(true).redirectOutput(serverLog).start();
    while (!log().contains("started")) Thread.sleep(100);
    // Set only once the server listens, and global to the JVM, so every later URL connection in
    // any test goes through it.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free loopback port; the port is read after close, which still
    // returns the one that was bound, so php can bind it.
    ServerSocket socket= new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    socket.close();
    return socket.getLocalPort();
  }

  static String log() throws IOException {
    // Reads the whole file on each call.
    return new String(Files.readAllBytes(serverLog.toPath()));
  }

  /** Runs the sketch as main does and waits until it has drawn a few frames. */
  static PhpComm2 start() throws InterruptedException {
    PhpComm2 started= new PhpComm2();
    // setup runs before the first frame, so once ten frames are drawn the root listing has been
    // fetched.
    PApplet.runSketch(new String[] { "PhpComm2" }, started);
    while (started.frameCount < 10) Thread.sleep(50);
    return started;
  }

  static void stop(PhpComm2 started) {
    // The sketch and its window are closed separately.
    started.dispose();
    started.frame.dispose();
  }

  PhpComm2.Mirror mirror() {
    // Building the Mirror already lists the root folder, as listingIsSortedFoldersFirst relies on.
    return sketch.new Mirror(sketch, "http://files.example/test/", "askdir.php", "structure");
  }

  /** What viz() does for the row under the mouse when the button is down. */
  void click(PhpComm2.Mirror mirror, String name) {
    sketch.mousePressed= true;
    // The name must be a row of the current listing; files carry a leading "~", folders none.
    mirror.rooting(Arrays.asList(mirror.childs).indexOf(name));
  }

  /** Clicks a file of the given folder that was listed but removed before the click. */
  void clickRemoved(PhpComm2.Mirror mirror, String folder, String name) throws IOException {
    // The mirror must be showing the folder's parent; createFile fails if the file already exists.
    Path file= Files.createFile(Paths.get("stubs/test/structure", folder, name));
    try {
      click(mirror, folder);
    } finally {
      Files.delete(file);
    }
    // The row is still listed from the earlier click, but the server no longer has the file.
    click(mirror, "~"+name);
  }

  /** What the sketch prints on the console while doing the given step. */
  static String printed(Runnable step) {
    PrintStream out= System.out;
    ByteArrayOutputStream printed= new ByteArrayOutputStream();
    // Auto-flush pushes each println into the byte buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      step.run();
    } finally {
      System.setOut(out);
    }
    return printed.toString().trim();
  }

  static Set<String> set(String... names) {
    return new HashSet<String>(Arrays.asList(names));
  }

  /**
   * Sorted order is ".", "..", then folders, then "~" files, as listingIsSortedFoldersFirst
   * checks.
   */
  static final Set<String> ROOT= set(".", "..", "pics", "texts", "~readme.txt", "~song.mid");
  static final Set<String> TEXTS= set(".", "..", "drafts & ideas #2", "old", "~Hello.java", "~TODO", "~notes.txt");

  @Test(timeout= 20000)
  public void startShowsTheRootInTheTitledWindow() throws Exception {
    PhpComm2 started= start();
    try {
      assertEquals("miniGuide", started.frame.getTitle());
      assertEquals(ROOT, set(started.mirror.childs));
      assertEquals("/", started.mirror.displayPath);
    } finally {
      stop(started);
    }
  }

  @Test
  public void folderOpens() {
    PhpComm2.Mirror mirror= mirror();
    click(mirror, "texts");
    assertEquals(TEXTS, set(mirror.childs));
    click(mirror, "old");
    assertEquals(set(".", "..", "~notes.v1.txt"), set(mirror.childs));
    // displayPath leaves out the root folder "structure", which tour keeps as its first entry.
    assertEquals("/texts/old", mirror.displayPath);
    assertArrayEquals(new String[] { "structure", "texts", "old" }, mirror.tour);
    click(mirror, "..");
    // A name with spaces, "&" and "#" must reach the listing script intact.
    click(mirror, "drafts & ideas #2");
    assertEquals(set(".", "..", "~plan.txt"), set(mirror.childs));
    assertEquals("/texts/drafts & ideas #2", mirror.displayPath);
  }

  @Test
  public void dotsGoUpAndToTheRoot() {
    PhpComm2.Mirror mirror= mirror();
    // ".." at the root stays at the root.
    click(mirror, "..");
    assertEquals(ROOT, set(mirror.childs));
    assertArrayEquals(new String[] { "structure" }, mirror.tour);
    click(mirror, "texts");
    click(mirror, "old");
    click(mirror, "..");
    assertEquals(TEXTS, set(mirror.childs));
    assertEquals("/texts", mirror.displayPath);
    assertArrayEquals(new String[] { "structure", "texts" }, mirror.tour);
    click(mirror, "old");
    // "." jumps from two levels down straight to the root.
    click(mirror, ".");
    assertEquals(ROOT, set(mirror.childs));
    assertEquals("/", mirror.displayPath);
    assertArrayEquals(new String[] { "structure" }, mirror.tour);
  }

  @Test
  public void textFileIsShown() throws Exception {
    PhpComm2.Mirror mirror= mirror();
    click(mirror, "texts");
    click(mirror, "~notes.txt");
    assertTrue(mirror.displayingText);
    assertEquals(Files.readAllLines(Paths.get("stubs/test/structure/texts/notes.txt")), Arrays.asList(mirror.textToDisplay));
    click(mirror, "drafts & ideas #2");
    click(mirror, "~plan.txt");
    assertEquals(Files.readAllLines(Paths.get("stubs/test/structure/texts/drafts & ideas #2/plan.txt")), Arrays.asList(mirror.textToDisplay));
    PhpComm2.Mirror removed= mirror();
    clickRemoved(removed, "texts", "gone.txt");
    assertTrue(removed.displayingText);
    // A text file removed before the click still switches to text mode, with no lines.
    assertEquals(0, removed.textToDisplay.length);
  }

  @Test
  public void imageIsShownAndItsPathSent() throws Exception {
    PhpComm2.Mirror mirror= mirror();
    click(mirror, "pics");
    click(mirror, "~small.png");
    assertFalse(mirror.displayingText);
    assertEquals(120, mirror.img.width);
    assertEquals(80, mirror.img.height);
    // The line is written to the server log by the image.php script, with the path relative to its
    // folder.
    assertTrue(log().contains("image.php: showing ./structure/pics/small.png"));
    click(mirror, ".");
    clickRemoved(mirror, "pics", "gone.png");
    // Clicking a removed image still leaves an image set.
    assertNotNull(mirror.img);
  }

  @Test
  public void unsupportedFileKeepsWhatIsShown() {
    PhpComm2.Mirror mirror= mirror();
    click(mirror, "~readme.txt");
    String[] text= mirror.textToDisplay;
    PImage img= mirror.img;
    // A .mid file only prints the message; displayingText and the same text and image objects
    // stay.
    assertEquals("unsupported fileformat", printed(() -> click(mirror, "~song.mid")));
    assertTrue(mirror.displayingText);
    assertSame(text, mirror.textToDisplay);
    assertSame(img, mirror.img);
  }

  @Test
  public void listingIsSortedFoldersFirst() {
    assertArrayEquals(new String[] { ".", "..", "pics", "texts", "~readme.txt", "~song.mid" }, mirror().childs);
  }

  @Test
  public void fileTypeIsThePartAfterTheLastDot() {
    PhpComm2.Mirror mirror= mirror();
    click(mirror, "texts");
    click(mirror, "old");
    // "notes.v1.txt" counts as txt because only the part after the last dot is used.
    click(mirror, "~notes.v1.txt");
    assertTrue(mirror.displayingText);
    assertEquals("Notes, first version", mirror.textToDisplay[0]);
    click(mirror, "..");
    assertEquals("unsupported fileformat", printed(() -> click(mirror, "~TODO")));
    assertEquals("Notes, first version", mirror.textToDisplay[0]);
  }

  @Test(timeout= 20000)
  public void unreachableServerShowsTheMessage() throws Exception {
    // A listing script that answers with nothing gives no listing either.
    Path empty= Files.createTempFile(Paths.get("stubs/test"), "empty", ".php");
    try {
      // An empty php file in stubs/test answers with no body.
      assertFalse(sketch.new Mirror(sketch, "http://files.example/test/", empty.getFileName().toString(), "structure").dataComm.ready());
    } finally {
      Files.delete(empty);
    }
    String port= System.getProperty("http.proxyPort");
    // Nothing listens on a fresh free port, so the sketch's requests through the proxy fail; the
    // old port is restored right after start so later tests reach the server.
    System.setProperty("http.proxyPort", String.valueOf(freePort()));
    PhpComm2 started;
    try {
      started= start();
    } finally {
      System.setProperty("http.proxyPort", port);
    }
    try {
      assertFalse(started.mirror.dataComm.ready());
      // The message's first line lies between x 17 and its baseline at y 12: it must be light.
      PImage message= started.get(17, 3, 200, 10);
      message.loadPixels();
      int brightest= 0;
      // c & 0xFF takes the blue byte of an ARGB pixel, for example 255 for white 0xFFFFFFFF.
      for (int c : message.pixels) brightest= Math.max(brightest, c & 0xFF);
      assertTrue(brightest > 60);
    } finally {
      stop(started);
    }
  }
}
