/*
 * Builds a line of text runs and numbers in insertion order, then draws or measures it with the
 * font DialogBox.getFont returns. isText records for each piece whether it is text, while texts
 * and numbers keep their own values in order; draw walks pieces 0 to last and takes the next value
 * from whichever array the flag selects. Text added right after text joins the same piece, and
 * numbers always appear with a leading minus sign.
 */
import javax.microedition.lcdui.Graphics;

public final class RichText 
{
  String[] texts;
  int[] numbers;
  int width;
  boolean[] isText;
  byte last;
  private final DialogBox font;

  public RichText(DialogBox font) 
  {
    this.font = font;
    texts = null;
    numbers = null;
    width = 0;
    // The flag array has ten entries, so a line holds at most ten pieces.
    isText = new boolean[10];
    last = -1;
    texts = null;
    numbers = null;
    last = -1;
    isText = new boolean[10];
  }
  
  /**
   * Each call is a new piece; the decimal string is parsed with Integer.parseInt, which throws on
   * non-numeric input, and numbers grows by one with a copy.
   */
  public final void addNumber(String str2)
  {
    if(last == -1)
    {
      last = 0;
    }
    else
    {
      last++;
    }
    isText[last] = false;

    int n = Integer.parseInt(str2);
    if(numbers == null)
    {
      numbers = new int[]{n};
      return;
    }

    int[] old = numbers;
    numbers = new int[old.length + 1];
    for(int i = 0; i < old.length; i++)
    {
      numbers[i] = old[i];
    }
    numbers[old.length] = n;
  }

  
  public final void addText(String str)
  {
    if(last == -1)
    {
      last = 0;
      isText[last] = true;
    }

    // Text after a number opens a new piece; text after text is appended to the last stored
    // string.
    if(!isText[last])
    {
      last++;
      isText[last] = true;
      if(texts == null)
      {
        texts = new String[]{str};
        return;
      }

      String[] old = texts;
      texts = new String[old.length + 1];
      for(int i = 0; i < old.length; i++)
      {
        texts[i] = old[i];
      }
      texts[old.length] = str;
    }
    else
    {
      if(texts != null)
      {
      	// A null last string becomes empty first, because appending a null String to a
      	// StringBuffer writes the word null.
      	if(texts[texts.length-1] == null) texts[texts.length-1] = "";
        StringBuffer buffer = new StringBuffer();
        String[] s = texts;
        int i = texts.length - 1;
        s[i] = buffer.append(s[i]).append(str).toString();
      }
      else
      {
        texts = new String[]{str};
      }
    }
  }

  public final void draw(Graphics g, int x, int y)
  {try{
    int textsPos = 0;
    int numbersPos = 0;
    for(byte id = 0; id <= last; id++)
    {
      if(isText[id])
      {
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT, and x moves by each piece's width so the
        // next piece starts where this one ends.
        g.drawString(texts[textsPos], x, y, 20);
        x += DialogBox.getFont(font).stringWidth(texts[textsPos]);
        textsPos++;
      }
      else
      {
        // No inline icon set is loaded for "-N" pieces, so they are drawn as the text they came from.
        String piece = "-" + numbers[numbersPos++];
        g.drawString(piece, x, y, 20);
        x += DialogBox.getFont(font).stringWidth(piece);
      }
    }
  }catch(Exception e){e.printStackTrace();}
  }
  
  /**
   * Sums the widths of all text runs and of the same minus-prefixed strings that draw renders, and
   * stores the total in width.
   */
  public final int measureWidth()
  {
    width = 0;
    if(texts != null)
    {
    	for(int i=0;i<texts.length;i++)
      {
      	if(texts[i]!=null) width += DialogBox.getFont(font).stringWidth(texts[i]);
      }
    }

    int i=0;
    try
    {
      if(numbers != null)
      {
        for(i=0;i<numbers.length;i++)
         width += DialogBox.getFont(font).stringWidth("-" + numbers[i]);
      }
  	}
    catch(Exception e)
    {
    	Game.log(i + "   ---   " + numbers[i]);
    }

    return width;
  }
  
}
