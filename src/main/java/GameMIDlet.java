/*
 * Ties the GameCanvas to the MIDlet lifecycle: startApp gets the Display, creates the canvas once
 * and reuses it on later resumes, then calls showNotify and makes it current; pauseApp forwards to
 * hideNotify; destroyApp stops the canvas thread before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet 
{
  private Display display = null;
  private GameCanvas canvas = null;
  public GameMIDlet(){}
    
  protected final void destroyApp(boolean unconditional) 
  {
    // The frame loop must not keep painting once the MIDlet is gone.
    if (canvas != null) canvas.stopThread();
    this.notifyDestroyed();
  }
    
  protected final void pauseApp() 
  {
    canvas.hideNotify();
  }
    
  protected final void startApp() 
  {
    display = Display.getDisplay(this);

    try{
          if(canvas == null) canvas = new GameCanvas(this);
          canvas.showNotify();
          display.setCurrent(canvas);
        }catch(Exception e){ e.printStackTrace(); }  
 }

}
