/*
 * Wraps a MIDP Image made from bytes, from a file through Game.loadImage, or as a cropped copy of
 * another sprite, and draws it whole, transformed or by sub-region. The static clipSet flag is
 * shared by all instances, so only the first draw call sets the 240 by 320 clip; resetClip clears
 * the flag and restores that clip. drawSub first tries drawRegion directly and, if that throws,
 * clamps the source rectangle to the image bounds and shifts the destination to match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage 
{
  private String source;
	private Graphics graphics;
  public int height;
  private Image image;
  private static boolean clipSet = false;
  public int width ;
  
  public SpriteImage(byte[] bytes)
  {
  	width = 0;
  	height = 0;
  	image = null;
  	source = null;
  	graphics = null;
    image = Image.createImage(bytes, 0, bytes.length);
    source = null;
    width = image.getWidth();
    height = image.getHeight();
  }
  
  /**
   * Makes a mutable width by height image filled black, then draws the source shifted by minus
   * xStart and minus yStart so its point at xStart, yStart lands at the origin; 0x0014 is TOP plus
   * LEFT.
   */
  public SpriteImage(SpriteImage sprite, int xStart, int yStart, int width, int height, int buff)
  {
  	this.width = 0;
  	this.height = 0;
  	image = null;
  	source = null;
  	graphics = null;
    image = Image.createImage(width, height);
    graphics = image.getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    this.width = width;
    this.height = height;
    source = null;
    graphics = image.getGraphics();
    sprite.draw(graphics, -xStart, -yStart, 0x0014);
  }
  
  public SpriteImage(String fileName)
  {
  	width = 0;
  	height = 0;
  	image = null;
  	source = null;
  	graphics = null;
    // If loading fails, image stays null and both sizes stay zero, and the failure is logged.
    if((image = Game.loadImage(fileName)) == null)
    {
      width = 0;
      height = 0;
      source = null;
      Game.log(new StringBuffer().append("file: ").append(fileName).append(" load fail.").toString());
    }
    else
    {
      width = image.getWidth();
      height = image.getHeight();
      source = fileName;
    }
    
  }
  
  public final void draw(Graphics g, int x, int y, int flag)
  {
  	if(!clipSet)
   {
   	g.setClip(0, 0, 240, 320);
    clipSet = true;
   }
   g.drawImage(image, x, y, flag);
  }
  
  public final void drawFrame(Graphics g, int x, int y, int flag)
  {
  	if(!clipSet)
   {
   	g.setClip(0, 0, 240, 320);
    clipSet = true;
   }
  	// Flag 0 means no transform, so the plain drawImage call is used.
  	if(flag==0)
  	{
  		g.drawImage(image,x,y,0);
  		return;
  	}
   g.drawRegion(image,0,0,width,height,flag,x,y,0);
  }
  
  public final void drawSub(Graphics g, int x, int y, int x2, int y2, int w, int h, int flag)
  {
  	if(!clipSet)
	  {
	   	g.setClip(0, 0, 240, 320);
	    clipSet = true;
	  }
  	try
  	{
  		g.drawRegion(image,x2, y2,w, h, flag, x, y, 0);
  		return;
  	}catch(Exception e){
  		Game.log(new StringBuffer().append("Image: ").append(source).append(" region out of side.").toString());
  	}
  	// Trims the part left of the image and moves the destination by the same amount: x2 = -3, w =
  	// 10 gives w = 7, x increased by 3, x2 = 0.
  	if(x2<0)
  	{
  		w += x2;
  		if(w<=0)return;
  		x -= x2;
  		x2 = 0;
  		if(w > image.getWidth()) w = image.getWidth();
  	}
  	else
  	{
  		if(w<=0 || x2>=image.getWidth()) return;
  		if(w+x2 > image.getWidth()) w = image.getWidth()-x2;
  	}
  	if(y2<0)
  	{
  		h += y2;
  		if(h<=0)return;
  		y -= y2;
  		y2 = 0;
  		if(h > image.getHeight()) h = image.getHeight();
  	}
  	else
  	{
  		if(h<=0 || y2>=image.getHeight()) return;
  		if(h+y2 > image.getHeight()) h = image.getHeight()-y2;
  		
  	}
  	g.drawRegion(image,x2,y2,w, h, flag, x, y, 0);
  }
  
  public final int getHeight()
  {
    return height;
  }
  
  public final int getWidth()
  {
    return width;
  }
  
  /**
   * Clearing the flag makes the next draw call set the clip again.
   */
  public static void resetClip(Graphics g, int x, int y, int width, int height)
  {
  	clipSet = false;
  	g.setClip(0,0,240,320);
  }
  
  public final void setSource(String filename){source = filename;}
}
