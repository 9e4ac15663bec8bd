import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the inventory grid, the squad and equipment screen, the stat panel, shaded item markers
 * and the tiled map background, using shared sprite tables.
 */
public class GameCanvas2
        implements Runnable
{
    private Image[] images = new Image[4];
    private String[] hints;
    private int confirmState = 0;
    private static int cellSize = 75;
    private static byte[] byteFlags = new byte[3];
    /**
     * Font.getFont(FACE_SYSTEM, STYLE_BOLD, SIZE_LARGE); the next font is FACE_PROPORTIONAL,
     * STYLE_PLAIN, SIZE_SMALL.
     */
    public static final Font largeFont = Font.getFont(0, 1, 16);
    public static final Font tinyFont = Font.getFont(64, 0, 8);
    private static byte[] shadeLevels = {2, 2, 1, 0, 1, 2};
    public static byte cellHeight = 15;
    private String[] statLines = new String[5];
    public boolean animating;
    public static GameCanvas canvas;
    private static String statusText;
    public static boolean flashOn;
    public static long elapsedTime2;
    private static boolean cancelled;
    private boolean levelReady;
    public int screenWidth;
    public int screenHeight;
    private Sprite backgroundSprite;
    private Sprite foregroundSprite;
    private Sprite tileSprite;
    private Sprite[] arrowSprites;
    private int tickCounter = 0;
    private short[] itemPositions;
    private byte[] itemLife;
    private boolean resourcesLoaded;
    public int canvasWidth = GameCanvas.screenWidth;
    public int canvasHeight = GameCanvas.screenHeight;
    private byte activeButton = 0;
    public static boolean busy;
    static Font bodyFont;
    byte focusIndex = 1;
    int cursorPos = 0;
    int animWidth = 0;
    int animHeight;
    boolean canAct = true;
    boolean actionDone = false;
    private int markerTick = 0;
    static byte cursor;
    private byte extraOffset = 0;
    private byte extraCount = 0;
    private byte extraSelected = 0;
    private byte queueIndex = 0;
    private int frameIndex;
    public static long[] resourceOffsets;
    
    private void drawInventory(Graphics graphics)
    {
        // Rows sit at y 65, 93 and 121. The text panel below then starts at 149.
        int slot = 65;
        
        for (int row = 0; row < 3; ++row)
        {
            if (row != 0)
            {
                slot += 28;
            }
            
            // Five 20-px boxes 24 apart span 116 px, so starting at half-width minus 58 centres
            // them. A 240-wide screen gives columns 62, 86, 110, 134, 158.
            int col = GameCanvas.screenWidth / 2 - 8 - 40 - 10;
            
            for (int i = 0; i < 5; ++i)
            {
                if (i != 0)
                {
                    col += 24;
                }
                
                // Grid index is (row + activeButton) * 5 + column, so activeButton scrolls by
                // whole rows. With activeButton 1, row 0 and column 2 give index 7, matching
                // cursor 7.
                this.drawCursorBox(graphics, col, slot, cursor == (row + activeButton) * 5 + i);
                
                if ((row + activeButton) * 5 + i < Unit.effects.size())
                {
                    Item item = (Item) Unit.effects.elementAt((row + activeButton) * 5 + i);
                    Sprite.frames[25][item.type].draw(graphics, col, slot);
                    String itemInfo = "" + item.quantity;
                    // The quantity is right-aligned to the icon's right edge at 5 px per
                    // character, 5 px above its bottom. "12" starts at col - 10 + icon width.
                    Sprite.drawText(graphics, itemInfo, col - 5 * itemInfo.length() + Sprite.frames[25][item.type].width, slot - 5 + Sprite.frames[25][item.type].height, itemInfo.length());
                }
            }
        }
        
        int arrowX = GameCanvas.screenWidth / 2 - 72 - 10;
        slot += 28;
        
        if (cursor >= 0 && cursor < Unit.effects.size())
        {
            Item item = (Item) Unit.effects.elementAt(cursor);
            item.lines = TextResource.wrapText(item.name + "|" + item.description, 150, GameCanvas.font,
                    '|');
            // Subtraction binds tighter than >>, so this is (canvasWidth - 160) / 2, which is 40
            // on a 240-wide canvas.
            this.drawTextPanel(graphics, item.lines, Sprite.frames[47], canvasWidth - 160 >> 1, slot, 160, 72,
                    5, 3);
        }
        else
        {
            this.drawTextPanel(graphics, null, Sprite.frames[47], canvasWidth - 160 >> 1, slot, 160, 72, 5, 3);
        }
        
        arrowX += 136;
        ++tickCounter;
        
        // scroll arrows blink: hidden on every tenth frame
        if (tickCounter % 10 != 0)
        {
            // The down arrow needs the count of full rows to reach the scrolled rows plus the
            // three visible.
            if (Unit.effects.size() / 5 >= activeButton + 3)
            {
                Sprite.frames[53][3].draw(graphics, arrowX + 8, 155);
            }
            
            if (activeButton > 0)
            {
                Sprite.frames[53][2].draw(graphics, arrowX + 8, 79);
            }
        }
        
        graphics.setColor(-1);
        
        Sprite.frames[60][5].draw(graphics, 62, 50);
        String scoreBonus = "" + Actor.scoreBonus;
        Sprite.drawText(graphics, Sprite.frames[58], scoreBonus, 62 + Sprite.frames[60][5].width + 3, 50,
                Sprite.frames[58][0].width);
        
        if (busy)
        {
            if (actionDone)
            {
                canAct = this.drawPopup(graphics, canvasWidth >> 1, 105, 8, Entity.getMessage(261),
                        bodyFont, 17);
                
                // The popup returns true once dismissed. Clearing busy and actionDone here stops
                // the popup from showing again on the next frame.
                if (canAct)
                {
                    cursorPos = 0;
                    focusIndex = 1;
                    animWidth = 0;
                    animHeight = 0;
                    busy = false;
                    actionDone = false;
                }
                
            } else
            {
                canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 105, 8, Entity.getMessage(261),
                        true, true, bodyFont, 17);
            }
        }
    }
    
    private void drawCursorBox(Graphics graphics, int x, int y, boolean isSelected)
    {
        graphics.setColor(0);
        graphics.drawRect(x, y, 20, 20);
        graphics.setColor(10046513);
        graphics.fillRect(x + 1, y + 1, 19, 19);
        
        if (isSelected)
        {
            ++markerTick;
            
            // Wrapping keeps the counter bounded. Only parity matters, so the corners alternate
            // between inset and outset on each draw of a selected box.
            if (markerTick == 10000)
            {
                markerTick = 0;
            }
            
            if (markerTick % 2 == 0)
            {
                drawCursorCorners(graphics, x, y, true);
            } else
            {
                drawCursorCorners(graphics, x, y, false);
            }
        }
    }
    
    private static void drawCursorCorners(Graphics graphics, int x, int y, boolean inset)
    {
        if (inset)
        {
            // The inset set sits one pixel further inside on each side, e.g. top-left at x - 4
            // rather than x - 5.
            Sprite.frames[69][0].draw(graphics, x - 5 + 1, y - 5 + 1);
            Sprite.frames[69][2].draw(graphics, x - 5 + 1, y + 20 - 2 - 1);
            Sprite.frames[69][1].draw(graphics, x + 20 - 2 - 1, y - 5 + 1);
            Sprite.frames[69][3].draw(graphics, x + 20 - 2 - 1, y + 20 - 2 - 1);
            
        } else
        {
            Sprite.frames[69][0].draw(graphics, x - 5, y - 5);
            Sprite.frames[69][2].draw(graphics, x - 5, y + 20 - 2);
            Sprite.frames[69][1].draw(graphics, x + 20 - 2, y - 5);
            Sprite.frames[69][3].draw(graphics, x + 20 - 2, y + 20 - 2);
        }
    }
    
    public static int countActive()
    {
        int count = 0;
        
        for (int i = 0; i < Unit.squads.size(); ++i)
        {
            Turret turret;
            
            // Every element of Unit.squads is cast to Turret, so any other type throws
            // ClassCastException. Unlike hasActiveOfType, these counters do not tolerate a null
            // list.
            if ((turret = (Turret) Unit.squads.elementAt(i)).active)
            {
                ++count;
            }
        }
        
        return count;
    }
    
    private static int countInactive()
    {
        int count = 0;
        
        for (int i = 0; i < Unit.squads.size(); ++i)
        {
            Turret turret;
            
            if (!(turret = (Turret) Unit.squads.elementAt(i)).active)
            {
                ++count;
            }
        }
        
        return count;
    }
    
    private static boolean hasActiveOfType(int type)
    {
        // A null squad list counts as no active squad of any type.
        if (Unit.squads != null)
        {
            for (int i = 0; i < Unit.squads.size(); ++i)
            {
                Turret turret;
                
                if ((turret = (Turret) Unit.squads.elementAt(i)).type == type && turret.active)
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private void drawSquads(Graphics graphics)
    {
        this.arrowSprites = Sprite.frames[53];
        int titleWidth = Sprite.frames[111][0].width;
        int frameWidth = Sprite.frames[50][0].width << 1;
        // Same precedence as in the inventory: (screenWidth - frameWidth) / 2 centres the frame.
        int frameX = GameCanvas.screenWidth - frameWidth >> 1;
        
        Sprite.frames[111][0].draw(graphics, frameX + (frameWidth - titleWidth) / 2, 60);
        
        // Cursor 0..3 map to the 2x2 slots: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right. Each box is centred in its half of the frame.
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2, 68, cursor == 0);
        
        if (Unit.slots[0] != null)
        {
            Sprite.frames[25][Unit.slots[0].type].draw(graphics, frameX + (frameWidth / 2 - 20) / 2, 68);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2, 96, cursor == 2);
        
        if (Unit.slots[2] != null)
        {
            Sprite.frames[25][Unit.slots[2].type].draw(graphics, frameX + (frameWidth / 2 - 20) / 2, 96);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2, 68, cursor == 1);
        
        if (Unit.slots[1] != null)
        {
            Sprite.frames[25][Unit.slots[1].type].draw(graphics,
                    frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2 + 1, 68);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2, 96, cursor == 3);
        
        if (Unit.slots[3] != null)
        {
            Sprite.frames[25][Unit.slots[3].type].draw(graphics,
                    frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2 + 1, 96);
        }
        
        for (int i = 0; i < 4; ++i)
        {
            // Four boxes 24 apart span 92 px, so starting 46 left of centre centres them. Cursors
            // 4..7 map to these boxes.
            int x = frameX + frameWidth / 2 - 40 - 4 - 2 + i * 24;
            this.drawCursorBox(graphics, x, 132, cursor == i + 4);
            
            switch (i)
            {
                case 0 ->
                {
                    if (hasActiveOfType(0))
                    {
                        Sprite.frames[64][0].draw(graphics, x, 132);
                    }
                }
                case 1 ->
                {
                    if (hasActiveOfType(1))
                    {
                        Sprite.frames[64][1].draw(graphics, x, 132);
                    }
                }
                case 2 ->
                {
                    if (hasActiveOfType(2))
                    {
                        Sprite.frames[64][2].draw(graphics, x, 132);
                    }
                }
                case 3 ->
                {
                    if (Unit.bonus != null && Unit.bonus.owned)
                    {
                        Sprite.frames[64][3].draw(graphics, x, 132);
                    }
                }
            }
        }
        
        // With cellSize 75 this is 62, so the five strip boxes (cursors 8..12) span 62..178 and
        // centre on 120.
        int x = cellSize - 33 + 78 - 48 - 10;
        
        for (int i = 0; i < 5; ++i)
        {
            this.drawCursorBox(graphics, x + i * 24, 187, cursor == i + 8);
            
            if (i == 0 && this.extraOffset == 0 && i == 0 && Unit.bonus != null && !Unit.bonus.owned)
            {
                Item bonus = Unit.bonus;
                // extraCount is only set while i is 0 and holds for the rest of the loop. It is 1
                // when the unowned bonus takes the first strip slot, pushing every later entry one
                // place right.
                this.extraCount = (byte) 1;
                
                if (i == cursor - 8)
                {
                    frameWidth = Sprite.frames[47][0].width;
                    bonus.lines = TextResource.wrapText(
                            bonus.name + "|" + bonus.description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                            '|');
                    frameWidth = Sprite.frames[47][0].width;
                    this.drawTextPanel(graphics, bonus.lines, Sprite.frames[47], 0, canvasHeight - 60, 240,
                            60, (frameWidth >> 1) - 5, 3);
                }
                
                Sprite.frames[64][bonus.type].draw(graphics, x + i * 24, 187);
                
            } else
            {
                if (i == 0)
                {
                    this.extraCount = (byte) 0;
                }
                
                // extraOffset is lowered by extraSelected here and raised by the same amount at
                // the end of this branch, so it is unchanged across each iteration.
                this.extraOffset = (byte) (this.extraOffset - this.extraSelected);
                
                if (this.extraOffset < countInactive() && i < countInactive() + this.extraCount - this.extraOffset)
                {
                    // Inactive squads fill the strip before pending effects. The candidate index
                    // subtracts the bonus slot (extraCount) and adds the scroll offset.
                    Turret turret = (Turret) Unit.squads
                            .elementAt(i - this.extraCount + this.extraOffset);
                    
                    // With exactly three squads and two inactive, the last inactive slot takes the
                    // following entry unless that entry is active, in which case it keeps the
                    // current one.
                    if (Unit.squads.size() == 3 && countInactive() == 2
                            && i == countInactive() + this.extraCount - 1 + this.extraOffset)
                    {
                        if ((turret = (Turret) Unit.squads
                                .elementAt(i - this.extraCount + 1 + this.extraOffset)).active)
                        {
                            turret = (Turret) Unit.squads
                                    .elementAt(i - this.extraCount + this.extraOffset);
                        }
                        
                    } else
                    {
                        int j = 1;
                        
                        // skip forward past active squads, at most two entries
                        while (j < 3 && turret.active)
                        {
                            turret = (Turret) Unit.squads.elementAt(i - this.extraCount + j + this.extraOffset);
                            ++j;
                        }
                    }
                    
                    if (i == cursor - 8)
                    {
                        frameWidth = Sprite.frames[47][0].width;
                        turret.lines = TextResource.wrapText(
                                ((Item) turret).name + "|" + ((Item) turret).description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                                '|');
                        frameWidth = Sprite.frames[47][0].width;
                        this.drawTextPanel(graphics, turret.lines, Sprite.frames[47], 0, canvasHeight - 60, 240,
                                60, (frameWidth >> 1) - 5, 3);
                    }
                    
                    Sprite.frames[64][turret.type].draw(graphics, x + i * 24, 187);
                    
                } else if (i < Unit.pendingEffects.size() + countInactive() + this.extraCount)
                {
                    // Pending effects follow the inactive squads, so their index drops by the
                    // inactive count and by the bonus slot.
                    Item item = (Item) Unit.pendingEffects
                            .elementAt(i - countInactive() + this.extraOffset - this.extraCount);
                    
                    if (i == cursor - 8)
                    {
                        frameWidth = Sprite.frames[47][0].width;
                        item.lines = TextResource.wrapText(
                                item.name + "|" + item.description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                                '|');
                        frameWidth = Sprite.frames[47][0].width;
                        this.drawTextPanel(graphics, item.lines, Sprite.frames[47], 0, canvasHeight - 60, 240,
                                60, (frameWidth >> 1) - 5, 3);
                    }
                    
                    Sprite.frames[25][item.type].draw(graphics, x + i * 24, 187);
                    String quantityStr = "" + item.quantity;
                    graphics.setColor(1);
                    Sprite.drawText(graphics, quantityStr, x + i * 24 - 5 * quantityStr.length()
                                    + Sprite.frames[25][item.type].width,
                            182 + Sprite.frames[25][item.type].height, quantityStr.length());
                }
                
                this.extraOffset += this.extraSelected;
            }
        }
        
        int arrowX = x + 96 + 20 + 2;
        int arrowY = 197 - this.arrowSprites[0].height / 2;
        ++tickCounter;
        
        if (tickCounter % 10 != 0)
        {
            // The right arrow shows only while entries remain beyond the five visible from
            // extraOffset. The left arrow shows once the strip is scrolled.
            if (this.extraOffset + 5 < Unit.pendingEffects.size() + countInactive() + this.extraCount)
            {
                this.arrowSprites[0].draw(graphics, arrowX, arrowY);
            }
            
            int leftArrowX = cellSize - 33 + 78 - 48 - 10 - 2 - this.arrowSprites[0].width;
            
            if (this.extraOffset > 0)
            {
                this.arrowSprites[1].draw(graphics, leftArrowX, arrowY);
            }
        }
        
        // Resets the clip to the full 240x320 area so the frame below is drawn in full whatever
        // clip was in effect.
        graphics.setClip(0, 0, 240, 320);
        drawSpriteFrame(graphics, Sprite.frames[47], cellSize - 36, 172, 145, 30);
        
        if (busy)
        {
            if (actionDone)
            {
                // queueIndex, set when the confirm dialog was shown, picks the matching result
                // popup: 0 uses message 291 and 1 uses 259. Cursor 8 and above always uses 260.
                if (cursor < 8)
                {
                    if (this.queueIndex == 0)
                    {
                        canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getMessage(291), bodyFont, 17);
                        
                    } else
                    {
                        canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getMessage(259), bodyFont, 17);
                    }
                    
                } else
                {
                    canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                            Entity.getMessage(260), bodyFont, 17);
                }
                
                if (canAct)
                {
                    cursorPos = 0;
                    focusIndex = 1;
                    animWidth = 0;
                    animHeight = 0;
                    busy = false;
                    actionDone = false;
                }
                
            } else
            {
                if (cursor < 8)
                {
                    // Cursor 7 with the bonus owned, and any single-active-squad case for cursors
                    // 4..7, choose different messages. The early returns keep the later assignment
                    // from overwriting queueIndex.
                    if (cursor == 7 && Unit.bonus.owned)
                    {
                        this.queueIndex = (byte) 1;
                        canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getMessage(259), true, true, bodyFont, 17);
                        return;
                    }
                    
                    if (countActive() == 1 && cursor > 3)
                    {
                        this.queueIndex = (byte) 0;
                        canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getMessage(291), true, true, bodyFont, 17);
                        return;
                    }
                    
                    this.queueIndex = (byte) 1;
                    canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                            Entity.getMessage(259), true, true, bodyFont, 17);
                    return;
                }
                
                this.queueIndex = (byte) 2;
                canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                        Entity.getMessage(260), true, true, bodyFont, 17);
            }
        }
    }
    
    private void drawStats(Graphics graphics)
    {
        int x = cellSize;
        
        switch (Actor.layerCount)
        {
            // Only layer counts 8, 9 and 10 draw an icon.
            case 8 -> Actor.drawActorSprite(Sprite.icon, graphics, x, 120, 0, false, false);
            case 9 -> Actor.drawActorSprite(Sprite.icon2, graphics, x, 120, 0, false, false);
            case 10 -> Actor.drawActorSprite(Sprite.icon3, graphics, x, 120, 0, false, false);
        }
        
        x += 40;
        int y = 80;
        Sprite stat = Sprite.frames[62][0];
        drawBar(graphics, stat, x, 80, 16724787, 50, false, false, null, null);
        int valueX = x + stat.width;
        graphics.setColor(255, 241, 0);
        drawFraction(graphics, valueX, 80, ((Actor) World.current.playerUnit).maxHealth, ((Actor) World.current.playerUnit).health);
        y += 30;
        x = valueX - stat.width;
        drawBar(graphics, stat, x, 110, 3355647, 50, false, false, null, null);
        valueX = x + stat.width;
        graphics.setColor(255, 241, 0);
        drawFraction(graphics, valueX, 110, World.current.playerUnit.maxWidth, World.current.playerUnit.maxHeight);
        int labelX = cellSize;
        y += 25;
        Sprite label = Sprite.frames[60][0];
        
        for (int i = 0; i < 5; ++i)
        {
            Sprite.frames[60][i].draw(graphics, labelX, y);
            // MIDP drawString throws NullPointerException on null, so all five statLines entries
            // must be set before drawing.
            graphics.drawString(this.statLines[i], labelX + label.width + 10 - 2,
                    y + 2 - 5, 0);
            y += 4 + label.height;
        }
    }
    
    private static void drawFraction(Graphics graphics, int x, int y, int current, int max)
    {
        // Anchor 40 is BOTTOM|RIGHT, so text grows leftward from x. The current argument is
        // rightmost, then "/", then max. Callers pass the maximum first, so the screen reads
        // health/max.
        graphics.drawString("" + current, x, y, 40);
        int digitCount = Integer.toString(current).length();
        int digitWidth = tinyFont.charWidth('0');
        // For 100 and digit width w, the slash's right edge sits at x - 3w - 3.
        x -= digitCount * digitWidth + 3;
        graphics.drawString("/", x, y, 40);
        graphics.drawString("" + max, x - digitWidth, y, 40);
    }
    
    private static void drawBar(Graphics graphics, Sprite frame, int x, int y, int color, int width,
                                boolean filled, boolean flag2, Sprite left, Sprite right)
    {
        // Draws the frame sprite, then a fixed 50x3 bar in the given colour at offset (9,5) inside
        // it.
        frame.draw(graphics, x, y);
        graphics.setColor(color);
        graphics.fillRect(x + 9, y + 5, 50, 3);
    }
    
    private static void drawSpriteFrame(Graphics graphics, Sprite[] sprites, int x, int y, int width,
                                        int height)
    {
        graphics.setColor(158, 52, 58);
        // The horizontal span is fixed at 145 px. The right-hand corners sit at x + 145.
        graphics.drawLine(x + sprites[0].width, y + 1, x + 145, y + 1);
        graphics.drawLine(x + sprites[0].width, y + height + sprites[0].height - 2, x + 145,
                y + height + sprites[0].height - 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + height);
        graphics.drawLine(x + 145 + sprites[0].width - 2, y + 3, x + 145 + sprites[0].width - 2,
                y + height);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + 145, y);
        sprites[2].draw(graphics, x, y + height);
        sprites[3].draw(graphics, x + 145, y + height);
    }
    
    private static void drawSpriteFrameSized(Graphics graphics, Sprite[] sprites, int x, int y,
                                             int width, int height)
    {
        // Width and height become the interior span between corners. A 160-wide panel with 8-px
        // corners gives 144, putting the right corners at x + 152.
        width -= sprites[0].width << 1;
        height -= sprites[0].height << 1;
        graphics.setColor(158, 52, 58);
        graphics.drawLine(x + sprites[0].width, y + 1, x + sprites[0].width + width, y + 1);
        graphics.drawLine(x + sprites[0].width, y + height + (sprites[0].height << 1) - 2,
                x + width + sprites[0].width, y + height + (sprites[0].height << 1) - 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + height + sprites[0].height);
        graphics.drawLine(x + width + (sprites[0].width << 1) - 2, y + 3,
                x + width + (sprites[0].width << 1) - 2, y + height + sprites[0].height);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + width + sprites[0].width, y);
        sprites[2].draw(graphics, x, y + height + sprites[0].height);
        sprites[3].draw(graphics, x + width + sprites[0].width,
                y + height + sprites[0].height);
    }
    
    private void drawTextPanel(Graphics graphics, String[] lines, Sprite[] sprites, int x, int y,
                               int width, int height, int textY, int alignment)
    {
        graphics.setColor(7471634);
        // The fill goes first so the frame sprites and edge lines draw over it.
        graphics.fillRect(x, y, width, height);
        drawSpriteFrameSized(graphics, sprites, x, y, width, height);
        
        if (lines != null)
        {
            this.drawTextLines(graphics, canvasWidth, lines, y + textY, 3);
        }
    }
    
    private void drawTextPanelSized(Graphics graphics, String[] lines, Sprite[] sprites, int x, int y, int width, int height, int textY, int alignment, int textX)
    {
        graphics.setColor(7471634);
        // This variant always draws a 160x72 panel. Text is placed from textX rather than
        // canvasWidth.
        graphics.fillRect(x, y, 160, 72);
        drawSpriteFrameSized(graphics, sprites, x, y, 160, 72);
        
        if (lines != null)
        {
            this.drawTextLines(graphics, textX, lines, y + textY, 3);
        }       
    }
    
    public final void drawItems(Graphics graphics)
    {        
        int lastIndex = this.shadeLevels.length - 1;

        // map each item's remaining life (0..128) onto a shade frame
        for (int i = 0; i < this.itemLife.length; ++i)
        {
            // Worked example with six levels, so lastIndex is 5: life 127 gives 5 - 635/128 = 1,
            // life 64 gives 5 - 2 = 3, life 0 gives 5. A negative life below -25 makes the index
            // reach 6 and overflow the array. itemPositions holds x,y pairs, so it needs at least
            // twice as many entries as itemLife.
            Sprite.frames[20][this.shadeLevels[
                    lastIndex - (this.itemLife[i] * lastIndex) / 128]].draw(graphics, this.itemPositions[i << 1],
                    this.itemPositions[(i << 1) + 1]);
        }
        
    }
    
    private void drawMap(Graphics graphics)
    {
        Sprite activeSprite = this.backgroundSprite;
        
        // Any frameIndex outside 0..2 falls back to the background sprite.
        switch (frameIndex)
        {
            case 0 -> activeSprite = this.backgroundSprite;
            case 1 -> activeSprite = this.foregroundSprite;
            case 2 -> activeSprite = this.tileSprite;
        }
        
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        // The step uses the background sprite's size whatever frame is active, so all three frames
        // must be the same size. A zero width or height would never advance the loop.
        for (int x = 0; x < this.screenWidth; x += this.backgroundSprite.width)
        {
            for (int y = 0; y < this.screenHeight; y += this.backgroundSprite.height)
            {
                activeSprite.draw(graphics, x, y);
            }
        }
        
    }
}
