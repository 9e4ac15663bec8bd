import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 implements Runnable 
{
    private Image[] images = new Image[4];
    private String[] hints;

    private static int cellSize = 75;
    private static byte[] buffer = new byte[3];
    
    public static final Font largeFont = Font.getFont(0, 1, 16);    
    private static String statusText;
    private static byte currentIndex;
    public boolean embedded;	

    // Text and navigation state
    private String[] captions;
    private int[] alphas;
    private int count;
    private int selectedRow;
    private int pageCount;
    private int currentPage;
    private String pageTitle;

    /**
     * Copied once when the object is created, so later changes to GameCanvas.screenWidth or
     * screenHeight are not picked up.
     */
    public int canvasWidth = GameCanvas.screenWidth;
    public int canvasHeight = GameCanvas.screenHeight;

    // Layout / animation fields
    private int animFrames = 36;
    /**
     * Must stay after animFrames, whose value it copies.
     */
    private int scrollLower = -animFrames;
    private int scrollPos = 0;
    private int itemHeight = 28;
    private int scrollOffset = 0;
    public boolean busy2;
    private int slideOffset;
    public int boxWidth = 0;
    private int slideIn;
    private int drawOffset;
    private boolean expanding;
    private int holdTicks;
    private Sprite banner = null;

    static Font bodyFont;    
    private int idleTicks = 0;
    private byte divisor = 5;

    byte focusIndex = 1;
    int cursorPos = 0;
    int animWidth = 0;
    int animHeight;
    private int quantityColumn = 0;
    private int altValue = 1;
    private int mainValue = 0;
    private int animFrame = 0;

    private void refreshCaption()
    {
        if (pageCount > 1) {
            if (embedded) {
                // The page number is shown 1-based, so currentPage 0 of 3 gives "Title 1/3". The
                // embedded form wraps it in arrows, and a single page shows only the title.
                captions[currentIndex] = new StringBuffer().append("<<  ").append(pageTitle).append(' ')
                        .append(currentPage + 1).append("/").append(pageCount).append("  >>").toString();
            } else {
                captions[currentIndex] = new StringBuffer().append(pageTitle).append(' ').append(currentPage + 1)
                        .append("/").append(pageCount).toString();
            }
        } else {
            captions[currentIndex] = pageTitle;
        }
    }    


    
    public static String getPrefix(boolean flag)
    { 
        // flag does not affect the result. If statusText is null, StringBuffer appends the text
        // "null".
        return new StringBuffer().append(statusText).append("").toString();
    }

    // Moves value toward target by step without overshooting it.
    private static int approach(int value, int target, int step)
    {
        if (value < target) {
            if ((value += step) > target)
            {
                value = target;
            }
        } else if (value > target) {
            if ((value -= step) < target) {
                value = target;
            }
        }
        return value;
    }

    private void updateAlphas(boolean instant)
    {
        for (int index = 0; index < count; index++) {
            int alpha = alphas[index];
            int goal;
            if (index == selectedRow)
            {
                goal = 255;
            } else {
                // Brightness falls by 50 per row of distance from the selection. A row five away
                // gets 5, and rows six or more away clamp to 0.
                goal = 255 - Actor.absValue(index - selectedRow) * 50;
            }
            if (goal < 0) {
                goal = 0;
            }
            // Without instant, alpha moves at most 10 per call toward its goal.
            int value = approach(alpha, goal, 10);
            if (instant)
            {
                value = goal;
            }
            alphas[index] = value;
        }
    }

    private void reset()
    {
        // animFrames is set before scrollLower because scrollLower is derived from it.
        animFrames = 36;
        scrollLower = -animFrames;
        scrollPos = 0;
        itemHeight = 28;
        scrollOffset = 0;
    }

    /**
     * Black copies offset one pixel left, right, up and down form a 1-pixel outline. The graphics
     * color is left set to color on return.
     */
    private static void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor, int ignored, int color)
    {
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    } 

   public final void drawBubble(Graphics g, int x, int y, String s)
   {
        // Loaded on first use only.
        if(banner == null)
			 banner = new Sprite("jz.png");

        // The clip is 2*slideIn wide and centered on x, so the box and text are revealed from the
        // middle outward.
        g.setClip(x-slideIn, y, slideIn<<1, banner.height);		  
        g.setColor(0xAF783D); //(r,g,b)
	   g.fillRect(x - (boxWidth >> 1),y+3,  boxWidth, banner.height-6);
	   g.setColor(0x935614); //(r,g,b)
	   g.drawRect(x - (boxWidth >> 1),y+3,  boxWidth, banner.height-6);


   	   drawOutlinedText(g, s, x, y+8, Graphics.TOP|Graphics.HCENTER, 0, 0xffffff);
		
		
        // The clip is restored before the end sprites are drawn, so the reveal does not cut them
        // off. The left sprite's x works out to x - slideIn - banner.width/2.
        g.setClip(0, 0, canvasWidth, canvasHeight);
		banner.draw(g, (((x-slideIn)<<1) - banner.width) >> 1, y );
		banner.draw(g, x+drawOffset, y);
    	
        // The bubble runs as a cycle. The reveal widens 2 pixels per call until slideOffset
        // reaches half of boxWidth, then holds for 11 more calls. It then narrows 2 per call until
        // slideOffset drops below 4, at which point the state resets and busy2 clears.
        if(!expanding)
        {
            if(slideOffset < boxWidth>>1)
            {
                slideOffset+=2;
				slideIn+=2;
				drawOffset+=2;
            }
            else
			{
				holdTicks++;
				if(holdTicks>10)
				{
					expanding = true;
				}
			}

        } 
        else 
        {
            if(slideOffset >= 4)
            {
                slideOffset-=2;			
				slideIn-=2;
				drawOffset-=2;
			} 
            else
            {
				holdTicks = 0;
                busy2 = false;
                expanding = false;				
				slideIn = 0;
				drawOffset = 0;
			}
        }     
    } 

    private void drawTextLines(Graphics graphics, int width, String[] lines, int top, int lineCount)
    {
        graphics.setColor(0xffffff);
        graphics.setClip(0, top, width, lineCount * bodyFont.getHeight() - 10);
        for (int i = 0; i < lines.length; i++) {
            // The first line is drawn green and the rest white.
            if (i == 0) {
                graphics.setColor(12, 255, 1);
            } else 
            {
                graphics.setColor(0xffffff);
            }
            graphics.drawString(lines[i], width >> 1, top + i * bodyFont.getHeight() + idleTicks, Graphics.TOP | Graphics.HCENTER);
        }
        // Scroll the lines upward when they do not fit, wrapping around at the end.
        int last = lineCount - 1;
		String[] copy = lines;
		GameCanvas2 self = this;
        if (copy.length > last) 
        {            
            if (self.idleTicks <= -copy.length * bodyFont.getHeight()) 
            {
                self.idleTicks = last * bodyFont.getHeight();
            }
            self.idleTicks--;
        }                
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private boolean drawScoreBox(Graphics graphics, int x, int y, int spare, String s, boolean unusedFlag, Font font, int anchor)
    {
        int pad = Sprite.frameTables[47][0].width;
        int length;
        // The box width comes from at most the first 8 characters, and wrapText is given that
        // width.
        if ((length = s.length()) > 8) 
        {
            length = 8;
        }        
        int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
        String[] lines = TextResource.wrapText(s, charsWidth, font, '|');
        int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();
        int width = charsWidth;
        height += 20;
        int left = x - (width + (pad << 1) >> 1);
        int centerX = left + (width >> 1);
        int centerY = 92 + (height >> 1);
        // Same growth steps as drawDialogBox. focusIndex and animWidth are shared fields, so
        // drawPopup can shrink this box afterwards.
        if (animWidth + width / divisor < width) 
        {
            cursorPos++;
            if (cursorPos > 0) 
            {
                animWidth = width / divisor * focusIndex;
                animHeight = height / divisor * focusIndex;
                focusIndex++;
                cursorPos = 0;
            }
        } 
        else 
        {
            animWidth = width;
            animHeight = height;
        }
        graphics.setColor(7471634);
        graphics.fillRect(centerX - animWidth / 2 + 1, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1 - 1, animHeight + (pad << 1) - 2);
        drawFrame(graphics, Sprite.frameTables[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);        
        graphics.setColor(70, 26, 44);
        int x1 = centerX - (animWidth >> 1);
        int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
        int y1 = centerY - animHeight / 2;
        int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
        graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
        graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
        graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
        graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
        if (animWidth < width) 
        {
            return false;
        }

        Sprite[] arrows;		
		(arrows = Sprite.frameTables[116])[0].draw(graphics, 0, canvasHeight - arrows[0].height);
        arrows[1].draw(graphics, canvasWidth - arrows[1].width, canvasHeight - arrows[1].height);
        graphics.setColor(0xF6FACA);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);			          
        for (int index = 0; index < lines.length; index++) 
        {
            graphics.drawString(lines[index], left + (width + (pad << 1)) / 2, pad + 92 + index * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        int slotX = left + (width - 40) / 2 + pad;
        int slotY = pad + 92 + (lines.length - 1) * font.getHeight() + 20;
        graphics.setColor(0);
        graphics.drawRect(slotX, slotY, 40, 20);
        graphics.setColor(0xCA4A2B);
		graphics.fillRect(slotX + 1, slotY + 1, 39, 19);
		graphics.setColor(0xF6FACA);
        // One digit blinks. animFrame cycles from 0 to 8, and the blinking digit is drawn only on
        // frames 4 to 8. Column 0 blinks altValue; any other column blinks mainValue.
        if (quantityColumn == 0) 
        {
            graphics.drawString(new StringBuffer().append("").append(mainValue).toString(), slotX + 14, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            if (animFrame >= 4) 
            {
                graphics.drawString(new StringBuffer().append("").append(altValue).toString(), slotX + 14 + 8, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
        } 
        else 
        {
            if (animFrame >= 4)
            {
                graphics.drawString(new StringBuffer().append("").append(mainValue).toString(), slotX + 14, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(new StringBuffer().append("").append(altValue).toString(), slotX + 14 + 8, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0x99CC00);
        animFrame++;
        if (animFrame > 8) 
        {
            animFrame = 0;
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    public final boolean drawDialogBox(Graphics graphics, int x, int y, int spare, String s, boolean showLeftArrow, boolean showRightArrow, Font font, int anchor)
    {
	    int pad = Sprite.frameTables[47][0].width;
        int length;
        if ((length = s.length()) > 8) 
        {
            length = 8;
        }      
        int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
        String[] lines = TextResource.wrapText(s, charsWidth, font, '|');
        int width = charsWidth;
        int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();

        // Anchors are compared for equality, not as bit masks. TOP|HCENTER centers the box on x.
        // LEFT does the same and also centers the box vertically on the canvas, ignoring y.
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) 
        {
            x -= width + (pad << 1) >> 1;
        }
        if(anchor == Graphics.LEFT)
        {
            x -= width + (pad << 1) >> 1;
            y = (canvasHeight >> 1) - ((pad << 1) + height >> 1);
        }    
        
        int left = x;
        int top = y;
        int centerX = x + (width >> 1);
        int centerY = y + (height >> 1);
        
        // Grows the box by one divisor-th of its final size per call. With width 100 and divisor 5
        // the widths are 20, 40, 60, 80, and then the next step would reach 100, so it snaps to
        // full size. Integer division leaves any remainder to that snap. cursorPos starts at 0, so
        // the inner test passes on every call.
        if (animWidth + width / divisor < width) 
        {
            cursorPos++;
            if (cursorPos > 0) 
            {
                animWidth = width / divisor * focusIndex;
                animHeight = height / divisor * focusIndex;
                focusIndex++;
                cursorPos = 0;
            }
        } 
        else
        {
            animWidth = width;
            animHeight = height;
        }
        graphics.setColor(0x720212);
		graphics.fillRect(centerX - animWidth / 2 + 1, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1 - 1, animHeight + (pad << 1) - 2);
        drawFrame(graphics, Sprite.frameTables[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);
        graphics.setColor(70, 26, 44);
        int x1 = centerX - (animWidth >> 1);
        int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
        int y1 = centerY - animHeight / 2;
        int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
        graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
        graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
        graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
        graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
        // False while the box is still growing, so arrows and text appear only at full size. The
        // caller keeps calling until this returns true.
        if (animWidth < width) 
        {
            return false;
        }

		Sprite[] arrows = Sprite.frameTables[116];
		if (showLeftArrow) 
        {
            arrows[0].draw(graphics, 0, canvasHeight - arrows[0].height);
        }
        if (showRightArrow) 
        {
			arrows[1].draw(graphics, canvasWidth- arrows[1].width, canvasHeight - arrows[1].height);
        }

        graphics.setColor(0xF6FACA);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);			          
        for (int index = 0; index < lines.length; index++) 
        {
            if(Game.activeScreen.hasMenu && Game.activeScreen.menuCursor == index)
            {
                // The highlighted row turns red-orange only when it is the last line, or the
                // second-to-last line when there are more than three. Otherwise it keeps whatever
                // color the previous iteration left set.
                if(index == lines.length-1 || (index==lines.length-2&&lines.length>3))
                {
                    graphics.setColor(0xff3300);                    
                }   
                
                Sprite.frameTables[53][0].draw(graphics,left+3 , top+2+pad+index * font.getHeight());            
            }
			else
            {
                graphics.setColor(0xffffff);			
            }
			
            graphics.drawString(lines[index], left + (width + (pad << 1)) / 2, top+pad + index * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
		
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);							 		
        return true;
    }
   
   
 	public final boolean drawPopup(Graphics graphics, int x, int y, int spare, String s, Font font, int anchor)
	{
      int pad = Sprite.frameTables[47][0].width;
	  int length;
      String[] lines;      
      if ((length = s.length()) > 8) 
      {
          length = 8;
      }
      int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
      lines = TextResource.wrapText(s, charsWidth, font, '|');
      int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();
	  int width = charsWidth;
	  if(anchor == (Graphics.TOP | Graphics.HCENTER))
	  {
		x -= (pad << 1) + width >> 1;
	  }
	  if(anchor == Graphics.LEFT)
	  {
		x -= width + (pad << 1) >> 1;
        y = (canvasHeight >> 1) - ((pad << 1) + height >> 1);
	  }	  
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);      
      // Shrinks the box opened by drawScoreBox or drawDialogBox by counting focusIndex back down,
      // one step per call. With width 100 and divisor 5 the grow leaves focusIndex at 5, so five
      // calls give widths 80, 60, 40, 20, 0.
      if (animWidth > 0) 
      {
          cursorPos++;
          if (cursorPos > 0) 
          {
              focusIndex--;
              animWidth = width / divisor * focusIndex;
              animHeight = height / divisor * focusIndex;
              cursorPos = 0;
          }
      }
	  graphics.setColor(0x720212);
      graphics.fillRect(centerX - animWidth / 2, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1, animHeight + (pad << 1) - 2);     
      drawFrame(graphics, Sprite.frameTables[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);
      
      int x1 = centerX - (animWidth >> 1);
      int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
      int y1 = centerY - animHeight / 2;
      int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
      graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
      graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
      graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
      graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
      // True once focusIndex has counted down to zero; after that animWidth stays at zero on later
      // calls.
      if(focusIndex == 0) 
      {
          return true;
      }
      if (animWidth > 0)
      {
          return false;
      }
	  
	  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);			          	  
	  return true;
	}
	
}
