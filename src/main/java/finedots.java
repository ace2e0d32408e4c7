/*
 * Shows text panels in turn, each dissolving pixel by pixel into the next, and each panel can be
 * linked to a URL. init reads applet parameters, draws each panel once into an off-screen image
 * and grabs its pixels into dt. run then copies scattered pixels of the next panel into the shared
 * isle buffer on each tick and repaints. update reloads the memory-backed image into offi, and
 * paint shows offi only while durum is 1. The mouse handlers read crr and inout, which the
 * animation thread also writes, to pick the status message, cursor and link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.StringTokenizer;

public class finedots extends Applet implements Runnable {

  Thread rn;
  /**
   * durum is 0 before animation, 2 after a failed info check (panels then show an error text), and
   * 1 once run starts animating.
   */
  int i,j,t,num,durum,dly,fd,ci=1,md,md2,yspace,yoffset,cit;
  int wp=100,tm,crr=1,w,h,sc,xoffset,inout;
  Image oi,gci,offi;
  String bs="",regcode="",target_frame="_self",infostr="";
  String ialign="",ivalign="";
  String[] links,stb;
  /**
   * Pixels of each rendered panel, indexed 1..num, so row 0 is never filled.
   */
  int dt[][];
  MemoryImageSource MIS;
  /**
   * isle is the pixel buffer shown through MIS; ait holds, per pixel, the panel it currently
   * shows; dur is 1 for panels with a usable link.
   */
  int isle[],ait[],dur[];
  boolean rg=false;
  URL u;

  Graphics offg;
  Graphics offg2;

  public void init() {

    dly=fi(getParameter("transition_delay"),10,100);
    wp=fi(getParameter("delay"),10,1000);
    sc=fi(getParameter("step_count"),10,20);
    xoffset=fi(getParameter("xoffset"),10,0);
    yspace=fi(getParameter("yspace"),10,0);
    yoffset=fi(getParameter("yoffset"),10,0);

    i=1;
    regcode=getParameter("regcode");
    if (regcode!=null) {
      if (regcode.equals("REGCODE_PLACEHOLDER")) rg=true;
      else rg=false;
    } else rg=false;
    target_frame=getParameter("target_frame");
    infostr=getParameter("info");
    
    ivalign=getParameter("text_valign");
    ialign=getParameter("text_align");

    // Panels must be numbered text1, text2 and so on without gaps; counting stops at the first
    // missing one.
    while (true) {
      bs=getParameter("text"+i);
      if (bs==null) break;
      i++;
    }
    i--; if (i<0) i=0;
    num=i;

    w=size().width;
    h=size().height;
    String[] texts=new String[num+1];
    links=new String[num+1];
    stb=new String[num+1];
    dur=new int[num+1];
    Color[] colors=new Color[num+1];
    Color[] textcolors=new Color[num+1];
    Font[] fonts=new Font[num+1];
    int[] counts=new int[num+1];
    int[] heights=new int[num+1];
    int[] ys=new int[num+1];
    int[] ascents=new int[num+1];
    int[] descents=new int[num+1];
    FontMetrics[] metrics=new FontMetrics[num+1];

    for (i=1;i<=num;i++) {
      texts[i]=getParameter("text"+i);
      links[i]=getParameter("link"+i);
      stb[i]=getParameter("status_bar_msg"+i);

      String tmp=getParameter("font"+i);
      StringTokenizer st=new StringTokenizer(tmp,",");
      fonts[i]=new Font(st.nextToken(),Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken()));
      metrics[i]=getFontMetrics(fonts[i]);

      tmp=getParameter("color"+i);
      st=new StringTokenizer(tmp,",");
      colors[i]=new Color(fi(st.nextToken(),16,16777215));
      textcolors[i]=new Color(fi(st.nextToken(),16,0));

      // A link that is null, empty, a single space or "no" counts as absent, so clicks and the
      // hand cursor are skipped.
      if (links[i]==null) dur[i]=0;
      else {
        dur[i]=1;
        if (links[i].equals("") || links[i].equals(" ") || links[i].equals("no")) dur[i]=0;
    	}
    }

    String line;
    for (i=1;i<=num;i++) {
      StringTokenizer st=new StringTokenizer(texts[i],"#");
      counts[i]=st.countTokens();

      ascents[i]=metrics[i].getMaxAscent();
      descents[i]=metrics[i].getMaxDecent();
      // Block height of all lines with yspace between them, e.g. 2 lines, ascent 12, descent 3,
      // yspace 4 give 2*15+4 = 34.
      heights[i]=(counts[i]*(ascents[i]+descents[i]))+(counts[i]-1)*yspace;
    }

    dt=new int[num+1][w*h];
    isle=new int[w*h];
    ait=new int[w*h];

    if (infostr==null) {durum=2;repaint();}
      else if (!infostr.equals("Applet by Jane Example,applets.example")) {durum=2;repaint();}
      
    gci=createImage(w,h);
    offg=gci.getGraphics();

    for (i=1;i<=num;i++) {
      offg.setFont(fonts[i]);
      offg.setColor(colors[i]);
      offg.fillRect(0,0,w,h);
      offg.setColor(textcolors[i]);
      
      ys[i]=yoffset;
      if (ivalign!=null && heights[i]<h) {
        // Centers within the space below yoffset, e.g. h=100, yoffset=10, height 34 give
        // (100-10-34)/2+10 = 38 as the top of the block.
        if (ivalign.equals("center")) ys[i]=(h-yoffset-heights[i])/2+yoffset;
        if (ivalign.equals("bottom")) ys[i]=h-heights[i];
      }
      
      StringTokenizer st=new StringTokenizer(texts[i],"#");
      int xoff=xoffset;
      for (j=1;j<=counts[i];j++) {
        line=st.nextToken();
        // ys moves to the baseline before drawing and past descent plus yspace after, so lines
        // stack without overlap.
        ys[i]=ys[i]+ascents[i];
        if (ialign!=null) {
          int slen=metrics[i].stringWidth(line);
          if (slen<=w) {
            // A line wider than the applet is centered without xoffset, so xoff can go negative.
            if (ialign.equals("center")) {xoff=(w-xoffset-slen)/2+xoffset;}
            if (ialign.equals("right")) xoff=w-slen;
        	} else {
            if (ialign.equals("center")) {xoff=(w-slen)/2;}
            if (ialign.equals("right")) xoff=w-slen;
        	}
      	} else xoff=xoffset;
        if (durum==2) offg.drawString("Info parameter error!",xoff,ys[i]);
          else offg.drawString(line,xoff,ys[i]);
        ys[i]=ys[i]+descents[i]+yspace;
      }

      // The same image gci is redrawn for each panel, which is why the background is filled first;
      // a failed grab leaves that panel's array at zeros.
      PixelGrabber pg=new PixelGrabber(gci.getSource(),0,0,w,h,dt[i],0,w);
      try {
          pg.grabPixels();
      }
      catch (Exception e){}
    }
    offg.dispose();

    offi=createImage(w,h);
    offg2=offi.getGraphics();

  }

  /**
   * Parses rs in radix rad and returns dv for null or malformed input, e.g. fi("ff0000",16,0)
   * gives 16711680.
   */
  public int fi(String rs,int rad,int dv) {
    int rnum=0;
      try {
        rnum=Integer.parseInt(rs,rad);
      } catch(Exception e){ rnum=dv; }
    return rnum;
  }

  /**
   * Without the registration flag a fixed notice replaces the panel's own status message.
   */
  public void ssts() {
    if (!rg) { 
      showStatus("  Unregistered version of FineDots Java applet. URL: applets.example");
    return;
    }
    if (stb[crr]!=null) {
      showStatus(stb[crr]);
    }

  }
  
  public boolean mouseEnter(Event e,int x,int y) {

    if (durum!=1) return true;
    if (num<=0) return true;

    inout=1;
    ssts();
    repaint();

    if (dur[crr]==0) return true;
    ((Frame) getParent()).setCursor(Frame.HAND_CURSOR);

    return true;
  }

  public boolean mouseExit(Event e,int x,int y) {
    inout=0;
    showStatus("");
    ((Frame) getParent()).setCursor(Frame.DEFAULT_CURSOR);
    return true;
  }

  public boolean mouseUp(Event e,int x,int y) {

    if (num<=0) return true;
    if (dur[crr]==0) return true;
    try {
      if (links[crr].startsWith("http://")) 
        u=new URL(links[crr]);
      else 
        u=new URL(getCodeBase(),links[crr]);
    } catch(Exception me){return true;}

    getAppletContext().showDocument(u,target_frame);

    return true;
  }

  public void update(Graphics g) {
    if (durum==1) {
      // flush makes the image re-read isle, so pixels changed by run appear in offi.
      oi.flush();
      offg2.drawImage(oi,0,0,null);
  	}
    paint(g);
  }

  public void paint(Graphics g) {
    if (durum==1) g.drawImage(offi,0,0,this);
  }

  public void start() {
    if (rn==null) { 
    	 rn=new Thread(this);
       rn.start();
    }
  }

  public void stop() {
    if (rn!=null) {
      rn.stop();
      rn=null;
    }
  }
  
  public void run() {

  if (num<=0) return;
  
  // The display starts as panel 1, with every pixel marked as coming from it.
  for (i=0;i<w*h;i++) {
    isle[i]=dt[1][i];
    ait[i]=1;
  }
  MIS=new MemoryImageSource(w,h,isle,0,w);
  oi=createImage(MIS);
  durum=1;
  repaint();

  long rr;
  int k=0,found;

  fd=sc; i=0;
  ci=0;
  cit=-1;

  while (true) {
    // The longer delay wp runs once per panel, right after ci changes; dissolve steps use dly.
    if (cit!=ci) {
      cit=ci;
      tm=wp;
    } else tm=dly;
    try {
      Thread.sleep(tm);
    } catch (InterruptedException exc) {exc.printStackTrace();}
  	  
  // md is the panel on show and md2 the next, wrapping to 1, e.g. num=3, ci=2 give md=3, md2=1.
  md=(ci%num)+1;
  md2=(md%num)+1;

  i=0; k=0; found=0;
  // Past halfway through the dissolve the link and status switch to the incoming panel, e.g. with
  // sc=20 once fd drops below 10.
  if (fd<sc/2) { 
    crr=md2;
    if (inout==1) { 
      ssts();
      if (dur[crr]==1) 
      ((Frame) getParent()).setCursor(Frame.HAND_CURSOR);
    	else 
      ((Frame) getParent()).setCursor(Frame.DEFAULT_CURSOR);
  	}
  } else crr=md;
  // rr picks which remaining old pixel in the stride to replace; its range shrinks with fd because
  // each step leaves one fewer old pixel per stride.
  rr=Math.round(Math.ceil(Math.random()*fd));
  // dissolve step: swap a randomly chosen pixel still showing the current text, then jump ahead sc pixels
  do {
    if (ait[i+k]==md) found++;
    if (found>=rr) {
      isle[i+k]=dt[md2][i+k];
      ait[i+k]=md2;
      i+=sc; k=0; found=0;
      rr=Math.round(Math.ceil(Math.random()*fd));
    } else k++;
    if (i+k>=w*h) break;
  } while(true);

  fd--;
  // After sc steps the transition is over, so ci moves on and the next loop pass waits wp.
  if (fd==0) { fd=sc; ci++; }

  repaint();
  } // end of while
  
} // end of run

}
