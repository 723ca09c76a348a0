/*
 * Runs a Processing sketch that browses a folder tree listed by a remote script and previews text
 * and image files from it. Each frame, draw calls Mirror.viz, which lists the current folder's
 * entries on the left and shows the chosen file on the right. Hovering a row and clicking it calls
 * rooting, which either moves through the tree or loads the file. Mirror keeps the current path in
 * tour and gets each listing from a PhpCom, whose getData must run before ready() can be true. A
 * listing is one comma-separated line in which a leading '~' marks a file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * Data browser for server-side files.
 */

public class PhpComm2 extends PApplet {
  PFont font;
  Mirror mirror;

  public void setup() {
    size(600, 300);
    frameRate(25);
    background(0);
    if (!online) frame.setTitle("miniGuide");
    font= loadFont("ArialMT-9.vlw");
    textFont(font);
    noStroke();
    // The root name is the first path element sent to the listing script, and pathToScript is the
    // base for the script URLs and for file downloads.
    mirror= new Mirror(this, "http://files.example/test/", "askdir.php", "structure");
  }

  public void draw() {
    // The black fill at alpha 180 only partly covers the last frame, so earlier drawing fades over
    // a few frames instead of being cleared.
    fill(0, 180);
    stroke(128);
    rect(0, 1, width-1, height-2);
    noStroke();
    mirror.viz();
  }

  public class Mirror {
    PhpCom dataComm;
    /**
     * imageComm only tells image.php the path of each image shown, and its reply is discarded.
     */
    PhpCom imageComm;

    String request;
    String displayPath;
    String pathToScript;
    String scriptFN;
    String root;
    String[] childs;
    /**
     * Keeps the invariant tour.length == level+1, with tour[0] the root and tour[level] the
     * current folder.
     */
    String[] tour;
    String[] textToDisplay;
    String ext; // extension of file

    PImage img;
    /**
     * Set by getDataType: 1 for text, 2 for image, 0 for unsupported.
     */
    int Dtype; // datatype of file

    PApplet par;
    int level; // 0 is root
    boolean ready;
    boolean displayingText;
    /**
     * Index 1 draws folders and text, index 2 draws file entries.
     */
    int[] colors;

    public void viz() {
      if (dataComm.ready()) {
        if (displayingText) {
          fill(colors[1]);
          // Shows at most 28 lines; at 10 px apart from y=20 the last sits at y=290, inside the
          // 300 px window.
          int count= constrain(textToDisplay.length, 0, 28);
          for (int i= 0; i < count; i++) text(textToDisplay[i], width/3+10, 20+i*10);
        }
        else if (img.width <= width/3*2-20 && img.height <= height-30) image(img, width/3+10, 10);
        else image(img, width/3+10, 10, width/3*2-20, height-30);
        fill(colors[1], 100);
        text("miniGuide by Sample", width-80, height-5);
        text(displayPath, 10, 10);
        stroke(colors[1], 128);
        line(width/3, 2, width/3, height -2);
        noStroke();

        // Row i has its baseline at 20+i*10, and the mouse counts as over it within 5 px, so at
        // most one row reacts.
        int y= mouseY; // here is filename, its positon and datatype/childrens
        for (int i= 0; i < childs.length; i++) {
          if (isItFile(getNameOfChild(i))) fill(colors[2]);
          else fill(colors[1]);
          text(cleanFilename(childs[i]), 10, 20+i*10);

          if (abs(y-(20+i*10)) < 5) {
            fill(colors[1], 25);
            rect(0, 22+i*10, width/3, -10);
            // Only the hovered row is passed on, so a click acts on that entry.
            rooting(i);
          }
        }
      } else {
        fill(colors[1], 100);
        text("Unable to get server-side file structure!\n\n Please try again later...", 17, 12);
        text("miniGuide by Sample", width-80, height-5);
      }
    }

    public String getNameOfChild(int i) {
      return childs[i];
    }

    /**
     * Clearing mousePressed keeps a held button from firing again on later frames. Clicking a
     * folder updates tour, level and request and fetches the new listing; clicking a file loads it
     * for viz to show.
     */
    public void rooting(int i) {
      if (mousePressed && !isItFile(getNameOfChild(i))) {
        mousePressed= false;
        // For example, with tour [structure, a, b] at level 2, ".." gives tour [structure, a] and
        // request "structure/a". "." returns to the root, as does ".." at level 0.
        if (!getNameOfChild(i).equals(".") && !getNameOfChild(i).equals("..")) {
          level++;
          tour= expand(tour, tour.length+1);
          tour[level]= getNameOfChild(i);
          request= join(tour, "/");
        } else if (getNameOfChild(i).equals("..") && (level != 0)) {
          tour[level]= tour[constrain(level-1, 0, 1024)];
          level--;
          tour= subset(tour, 0, tour.length-1);
          request= join(tour, "/");
        } else if (getNameOfChild(i).equals(".")) {
          tour= subset(tour, 0, 1);
          level= 0;
          request= root;
        } else {
          level= 0;
          request= root;
        }
        // The fetch blocks the draw thread until the reply arrives.
        dataComm.getData(request);
        childs= dataComm.List;
        // The root is left out of the shown path: tour [structure, a] gives "/a".
        if (level != 0) displayPath= "/"+join(subset(tour, 1, tour.length-1), "/");
        else displayPath= "/";
      } else if (mousePressed && isItFile(getNameOfChild(i))) {
        ext= getFileExtension(getNameOfChild(i));
        Dtype= getDataType(ext);
        if (Dtype == 1) {
          // The URL joins the encoded tour and the name without '~': tour [structure, a] with "~my
          // notes.txt" gives pathToScript+"structure/a/my%20notes.txt".
          textToDisplay= loadStrings(pathToScript+urlPath(join(tour, "/"))+'/'+urlPath(cleanFilename(getNameOfChild(i))));
          if (textToDisplay == null) textToDisplay= new String[0];
          displayingText= true;
        } else if (Dtype == 2) {
          img= loadImage(pathToScript+urlPath(join(tour, "/"))+'/'+urlPath(cleanFilename(getNameOfChild(i))));
          if (img == null) img= createImage(1, 1, ARGB);
          imageComm.sendDataToShow("./"+join(tour, "/")+'/'+cleanFilename(getNameOfChild(i)));
          displayingText= false;
        } else println("unsupported fileformat");
        mousePressed= false;
      }
    }

    public boolean isItFile(String s) {
      boolean found= false;
      // s must have at least one character.
      if (s.charAt(0) == '~') found= true;
      return found;
    }

    public String cleanFilename(String s) {
      String result= "";
      if (isItFile(s)) {
        for (int i= 1; i < s.length(); i++)result+= s.charAt(i);
      } else result= s;
      return result;
    }

    // Encodes each name of a path for a URL, keeping the '/': "a b/#1" gives "a%20b/%231".
    public String urlPath(String s) {
      return urlEncode(s).replace("%2F", "/").replace("+", "%20");
    }

    public String getFileExtension(String s) {
      String result= "";
      // Takes the part after the last dot: "~notes.v1.txt" gives "txt", a name with no dot "".
      if (s.indexOf('.') >= 0) result= s.substring(s.lastIndexOf('.')+1);
      return result;
    }

    public int getDataType(String s) {
      int type= 0;
      // Matching is case-sensitive, so "TXT" gives 0.
      if (s.equals("txt") || s.equals("doc") || s.equals("html") || s.equals("pde") || s.equals("java"))type= 1;
      else if (s.equals("jpg") || s.equals("png") || s.equals("bmp") || s.equals("gif"))type= 2;
      return type;
    }

    private void init() {
      request= "";
      displayPath= "/";
      scriptFN= "";
      tour= new String[1];
      ext= "";
      ready= false;
      displayingText= false;
      colors= new int[] {
        0xFF000000, 0xFFFCFCFC, 0xFFFFCC11
      };
    }

    Mirror(PApplet par, String pathToScript, String scriptFN, String root) {
      init();
      this.par= par;
      this.pathToScript= pathToScript;
      this.scriptFN= scriptFN;
      // A 1x1 placeholder lets viz read img.width before any image is picked.
      img= createImage(1, 1, ARGB);

      dataComm= new PhpCom(this.par, this.pathToScript+this.scriptFN);
      imageComm= new PhpCom(this.par, this.pathToScript+"image.php");

      level= 0;
      this.root= root;
      tour[0]= this.root;
      // The root listing is fetched in the constructor, so setup waits for the network.
      dataComm.getData(this.root);
      childs= dataComm.List;
    }
  }

  public class PhpCom {
    String skriptFn;
    PApplet parent;
    String s;
    String[] List;
    String path;
    int testR;
    boolean retrive;

    public void ask(String s) {
      // The whole path is encoded as one value: "structure/a b" gives "?path=structure%2Fa+b".
      path= "?path="+urlEncode(s);
    }

    public void getData(String s) {
      this.s= sendToPhp(s);
      // A reply such as "..,.,docs,~a.txt" gives one entry per name.
      List= split(this.s, ",");
      // Folders first, then files: '~' sorts after letters.
      List= sort(List);
      // Readiness depends on the raw reply, so an empty reply makes viz show the error text.
      if (this.s.length() > 0) retrive= true;
      else retrive= false;
    }

    public void sendDataToShow(String s) {
      sendToPhp(s);
    }

    public String sendToPhp(String s) {
      String result= "";
      try {
        ask(s);
        URLConnection connection= new URL(skriptFn+path).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Opening and closing the output stream with setDoOutput(true) sends the request as a POST
        // with an empty body; the path is only in the query string.
        new DataOutputStream(connection.getOutputStream()).close();
        DataInputStream dataIn= new DataInputStream(connection.getInputStream());

        // Only the first line of the reply is read; the listing is expected as one comma-separated
        // line. An empty reply and any IO or URL failure give "".
        result= dataIn.readLine();
        if (result == null) result= "";
        dataIn.close();
      }
      catch (MalformedURLException e) {
      }
      catch (IOException e) {
      }
      // Because failures are caught above, callers always get a string, "" on error.
      return result;
    }

    public boolean ready() {
      return retrive;
    }

    private void init() {
      retrive= false;
    }

    PhpCom(PApplet parent, String skriptFn) {
      init();
      this.parent= parent;
      this.skriptFn= skriptFn;
    }
  }

  static public void main(String args[]) {
    // Starts the sketch by its class name.
    PApplet.main(new String[] { "PhpComm2" });
  }
}
