import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for several menu screens. Many fields are static, so values such as busy and
 * gameMode are shared by every instance.
 */
public class GameCanvas2 implements Runnable
{

    private boolean autoAdvance;
    /**
     * Horizontal scroll of the tiled strip in drawOptions, kept in (-tileWidth, 0].
     */
    private int bounceOffset;
    public int canvasHeight = GameCanvas.screenHeight;
    public int canvasWidth = GameCanvas.screenWidth;
    private int choice = 0;
    private Unit activePanel;
    private Unit leftPanel;
    public boolean embedded;
    private int holdTicks;
    public static Unit currentGame;
    public static boolean busy;
    public static GameCanvas canvas;
    public static String hintText;
    public static int menuRow;
    public static Sprite currentScreen;
    public static int[] cellValues;
    private static int pendingCount;
    public static byte gameMode;
    private boolean confirmed = false;
    private static boolean cursorVisible;
    private Image images[] = new Image[4];
    public boolean busy2;
    private static int cellSize = 75;
    private boolean dialogOpen = false;
    private boolean dialogFlag = false;
    private static boolean confirmPending;
    /**
     * Per-row state for the three rows drawn by drawSlots, indexed 0 to 2.
     */
    private static boolean flags[] = new boolean[3];
    private int pendingAction = 0;
    private byte selectPhase = 0;
    public static final Font largeFont = Font.getFont(0, 1, 16);
    public static final Font tinyFont = Font.getFont(64, 0, 8);
    public static byte cellHeight = 15;
    private int dialogType = 8;
    private byte focus = 1;
    private String hints[];
    private static byte buffer[] = new byte[3];
    private int slideOffset;
    private Sprite banner = null;
    public int boxWidth = 0;
    private static byte byteFlags[] = new byte[3];
    private static String playerSnapshots[] = new String[3];
    private int slideIn;
    private int drawOffset;
    private static byte counter;
    public int screenWidth;
    public int screenHeight;
    private String wrappedLines[][];
    private int visibleCount;
    private int selectedRow;
    private int firstVisibleLine;
    private boolean alternateColor;
    public static byte levelCount;
    public static byte lastCode;
    private static boolean ready;
    private boolean expanding;
    static Font bodyFont;
    byte cursorPos = 1;
    int focusIndex = 0;
    int animWidth = 0;
    int animHeight;
    /**
     * Frame counter for drawBlinkingPair; it wraps inside that method.
     */
    private int animFrame = 0;
    boolean canAct = true;
    boolean actionDone = false;
    private boolean hintActive = false;
    private int dialogOffset = 0;
    private int pendingSlot = -1;

    private void drawItemList(Graphics g)
    {
        g.setColor(0x99cc00);
        drawOutlinedText(g, "\u77ed\u4fe1\u5546\u5e97", GameCanvas.screenWidth >> 1, 20, 0x11, 0, 0x99cc00);
        int y = 60;
        // The bound is exclusive: visibleCount rows are drawn, so firstVisibleLine + visibleCount
        // must not exceed hints.length.
        for(int i = firstVisibleLine; i < firstVisibleLine + visibleCount; i++)
        {
            if(i == selectedRow)
            {
                Sprite rect = Sprite.sprites[68][0];
                // The highlight starts 6 px above the text and sets the row pitch via its height.
                rect.paint(g, GameCanvas.screenWidth - rect.width >> 1, y - 6);
                g.setColor(0x99cc00);
                drawOutlinedText(g, hints[i], GameCanvas.screenWidth >> 1, y, 0x11, 0, 0x99cc00);
            } else
            {
                g.setColor(-1);
                drawOutlinedText(g, hints[i], GameCanvas.screenWidth >> 1, y, 0x11, 0, -1);
            }
            y += Sprite.sprites[68][0].height;
        }
    }

    private void resetHint()
    {
        // Rewinds every banner counter and sets busy2, so drawMainScreen replays the opening from
        // zero.
        slideOffset = 0;
        holdTicks = 0;
        busy2 = true;
        expanding = false;
        slideIn = 0;
        drawOffset = 0;
        if(embedded)
        {
            // The embedded hint comes from text 314 + menuRow, the same range drawSlots uses for
            // its default item name. Otherwise fixed text 267 is used.
            hintText = Entity.getText(menuRow + 314);
            return;
        }
        hintText = Entity.getText(267);
    }

    private void drawMainScreen(Graphics g)
    {
        // Anchor 17 is HCENTER|TOP, so subtracting the height puts this image's bottom on the
        // screen's bottom edge.
        g.drawImage(images[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - images[0].getHeight(), 17);
        g.drawImage(images[1], GameCanvas.screenWidth >> 1, 0, 17);
        // The side images sit directly below images[1], at the left and right edges; anchor 0 is
        // TOP|LEFT.
        g.drawImage(images[2], 0, images[1].getHeight(), 0);
        g.drawImage(images[3], GameCanvas.screenWidth - images[3].getWidth(), images[1].getHeight(), 0);
        currentGame.drawSprite(g, (GameCanvas.screenWidth >> 1) - 7, (GameCanvas.screenHeight >> 1) - 2, false, false, false);
        if(menuRow == 19)
            Sprite.sprites[126][0].paint(g, 150, 20);
        if(menuRow == 10)
            Sprite.sprites[126][0].paint(g, 162, 270);
        if(hintActive)
        {
            if(busy2)
            {
                // The width assumes every character is as wide as one full-width glyph, plus 20 px
                // of padding. With a 12 px glyph, 6 characters give 6 * 12 + 20 = 92.
                boxWidth = (GameCanvas2.hintText.length() * GameCanvas2.tinyFont.charWidth('\u6211')) + 20;
                drawBubble(g, canvasWidth >> 1, (canvasHeight >> 1) - 18, GameCanvas2.hintText);
            } else
            {
                // When the bubble is no longer busy, the game state is reset and a new screen of
                // mode 1 replaces this one. The next-screen text is wrapped to the canvas width
                // less 20 px.
                gameMode = 0;
                GameCanvas.fadeStep = 0;
                GameCanvas.wrappedLines = TextResource.wrapText(Entity.getText(300) + "\u7b2c\u4e00\u6b21\u52a0\u8f7d\u8017\u65f6\u4f1a\u6bd4\u8f83\u957f\uff0c\u8bf7\u7a0d\u4e8b\u4f11\u606f\uff0c\u89c1\u8c05\uff01", canvasWidth - 20, GameCanvas2.bodyFont, '\n');
                lastCode = 0;
                Actor.resetStats();
                canvas.currentScreen = new GameCanvas2((byte)1);
            }
        }
        Sprite bottomBar[] = Sprite.sprites[116];
        if(!embedded)
        {
            bottomBar[0].paint(g, 0, canvasHeight - bottomBar[0].height);
        } else
        {
            boxWidth = (GameCanvas2.hintText.length() * GameCanvas2.tinyFont.charWidth('\u6211')) + 20;
            // Centring at half the width plus 14 puts the box's left edge at x = 14 whatever the
            // text length.
            int x = (boxWidth >> 1) + 14;
            int y = 15;
            String text = GameCanvas2.hintText;
            if(banner == null)
                banner = new Sprite("jz.png");
            // the box opens outwards from its centre as slideIn grows
            g.setClip(x - slideIn, y, slideIn << 1, banner.height);
            g.setColor(0xaf783d);
            g.fillRect(x - (boxWidth >> 1), y + 3, boxWidth, banner.height - 6);
            g.setColor(0x935614);
            g.drawRect(x - (boxWidth >> 1), y + 3, boxWidth, banner.height - 6);
            drawOutlinedText(g, text, x, y + 8, 0x11, 0, 0xffffff);
            // The clip is restored before the caps are painted, so they stay visible outside the
            // opening box.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // The left cap works out to x - slideIn - banner.width/2, so it is centred on the
            // clip's left edge; the right cap below starts at x + drawOffset, and drawOffset
            // always equals slideIn, so it starts at the clip's right edge.
            banner.paint(g, (x - slideIn << 1) - banner.width >> 1, y);
            banner.paint(g, x + drawOffset, y);
            // Opening phase: slideOffset, slideIn and drawOffset grow 2 px per frame until
            // slideOffset reaches half of boxWidth. Then it holds for 11 frames before expanding
            // stops all movement. With boxWidth 92 it opens in 23 frames. Only resetHint rewinds
            // these counters.
            if(!expanding)
                if(slideOffset < boxWidth >> 1)
                {
                    slideOffset += 2;
                    slideIn += 2;
                    drawOffset += 2;
                } else
                {
                    holdTicks++;
                    if(holdTicks > 10)
                        expanding = true;
                }
        }
        bottomBar[1].paint(g, canvasWidth - bottomBar[1].width, canvasHeight - bottomBar[1].height);
    }

    private void setStage(int stage)
    {
        switch(stage)
        {
        case 8:
            leftPanel.spriteSetId = Sprite.spriteC;
            leftPanel.setFrameTable(0);
            break;

        case 9:
            leftPanel.spriteSetId = Sprite.spriteD;
            leftPanel.setFrameTable(3);
            leftPanel.refreshPanel(leftPanel.autoAdvance, focus, true, true);
            break;

        case 10:
            leftPanel.spriteSetId = Sprite.spriteN;
            leftPanel.setFrameTable(11);
            leftPanel.refreshPanel(leftPanel.autoAdvance, focus, true, true);
            break;

        default:
            break;
        }
        // This refresh runs for every stage, so stages 9 and 10 refresh twice. Any other stage
        // keeps the current sprite set and only refreshes.
        leftPanel.refreshPanel(leftPanel.autoAdvance, focus, true, true);
    }

    private void drawOptions(Graphics g)
    {
        Sprite sprite = Sprite.sprites[98][0];
        g.setColor(Actor.spawnSlots[alternateColor ? 0 : 1]);
        int x = bounceOffset;
        int y;
        // The colour fill covers only the area above the tiled strip, and is skipped when the
        // strip is as tall as the screen.
        if((y = screenHeight - sprite.height) > 0)
            g.fillRect(0, 0, screenWidth, y);
        for(; x < screenWidth; x += sprite.width)
            sprite.paint(g, x, y);

        // The strip scrolls left 4 px per frame. Adding one tile width keeps bounceOffset in
        // (-tileWidth, 0], so the tile loop above always starts at or left of x = 0. With 40 px
        // tiles it goes 0, -4, ... -36, then -40 becomes 0.
        bounceOffset -= 4;
        int tileWidth = Sprite.sprites[98][0].width;
        if(bounceOffset <= -tileWidth)
            bounceOffset += tileWidth;
        Effect.drawEffect(g, Effect.effectIndex, 0, 30, GameCanvas.screenWidth, 180);
        Sprite fontSprites1[] = Sprite.sprites[124];
        Sprite fontSprites0[] = Sprite.sprites[125];
        fontSprites1[0].paint(g, GameCanvas.screenWidth / 2 - fontSprites1[0].width / 2, 45);
        fontSprites0[0].paint(g, GameCanvas.screenWidth / 2 - fontSprites0[0].width, 70);
        fontSprites0[1].paint(g, GameCanvas.screenWidth / 2, 70);
        int centerX = GameCanvas.screenWidth >> 1;
        g.setColor(-1);
        switch(choice)
        {
        case 0: // '\0'
            g.drawString(Entity.getText(220), centerX, 72, 0x11);
            break;

        case 1: // '\001'
            g.drawString(Entity.getText(221), centerX, 72, 0x11);
            break;

        case 2: // '\002'
            g.drawString(Entity.getText(222), centerX, 72, 0x11);
            break;

        case 3: // '\003'
            g.drawString(Entity.getText(223), centerX, 72, 0x11);
            break;

        case 4: // '\004'
            g.drawString(Entity.getText(224), centerX, 72, 0x11);
            break;

        default:
            break;
        }
        String selectText = null;
        String actionText = Entity.getText(215);
        switch(choice)
        {
        case 0: // '\0'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(220)).append(Entity.getText(226)).toString();
            break;

        case 1: // '\001'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(221)).append(Entity.getText(226)).toString();
            break;

        case 2: // '\002'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(222)).append(Entity.getText(226)).toString();
            break;

        case 3: // '\003'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(223)).append(Entity.getText(226)).toString();
            break;

        case 4: // '\004'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(224)).append(Entity.getText(226)).toString();
            break;

        default:
            break;
        }
        switch(choice)
        {
        case 0: // '\0'
            pendingAction = Game.slotA;
            break;

        case 1: // '\001'
            pendingAction = Game.slotB;
            break;

        case 2: // '\002'
            pendingAction = Game.slotC;
            break;

        case 3: // '\003'
            pendingAction = Game.slotD;
            break;

        case 4: // '\004'
            pendingAction = Game.slotE;
            break;

        default:
            break;
        }
        if(selectPhase == 0)
        {
            g.drawString(Entity.getText(227), centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            actionSprites[0].paint(g, centerX - actionSprites[0].width / 2, 124);
            Sprite numbers[] = Sprite.sprites[121];
            // A slot value of -1 means empty, so no number is drawn. Any other value is used
            // directly as an index into sprite set 121.
            if(pendingAction != -1)
                numbers[pendingAction].paint(g, centerX - numbers[pendingAction].width / 2, 126);
            g.drawString(Entity.getText(228), centerX, 169, 0x11);
            if(GameCanvas2.busy)
            {
                String info;
                // Both branches draw the same box. Only when actionDone is set does a true result
                // reset the cursor and animation state and clear busy, which stops the box from
                // being drawn.
                if(actionDone)
                {
                    info = Entity.getText(264);
                    canAct = drawDialogBox(g, canvasWidth >> 1, 105, 8, info, true, true, GameCanvas2.bodyFont, 17);
                    if(canAct)
                    {
                        focusIndex = 0;
                        cursorPos = 1;
                        animWidth = 0;
                        animHeight = 0;
                        GameCanvas2.busy = false;
                        actionDone = false;
                    }
                } else
                {
                    info = Entity.getText(264);
                    canAct = drawDialogBox(g, canvasWidth >> 1, 105, 8, info, true, true, GameCanvas2.bodyFont, 17);
                }
            }
        } else
        if(selectPhase == 1)
        {
            g.drawString(actionText, centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            Sprite arrowSprites[] = Sprite.sprites[53];
            Sprite numbers[] = Sprite.sprites[121];
            actionSprites[0].paint(g, centerX - actionSprites[0].width - arrowSprites[0].width - 5, 124);
            actionSprites[0].paint(g, centerX + arrowSprites[0].width + 5, 124);
            int leftX = centerX - actionSprites[0].width - arrowSprites[0].width - 5;
            if(pendingAction != -1)
                numbers[pendingAction].paint(g, leftX + (actionSprites[0].width - numbers[pendingAction].width) / 2, 126);
            if(pendingSlot != -1)
                numbers[pendingSlot].paint(g, GameCanvas.screenWidth / 2 + arrowSprites[0].width + 5 + (actionSprites[0].width - numbers[pendingSlot].width) / 2, 126);
            int arrowY = 126 + (actionSprites[0].height - arrowSprites[0].height) / 2;
            int aimX = GameCanvas.screenWidth / 2 - arrowSprites[0].width / 2;
            arrowSprites[0].paint(g, aimX, arrowY);
            arrowY += 43;
            g.drawString(Entity.getText(262), GameCanvas.screenWidth / 2, arrowY, 0x11);
        } else
        if(selectPhase == 2)
        {
            g.drawString(actionText, centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            Sprite arrowSprites[] = Sprite.sprites[53];
            Sprite numbers[] = Sprite.sprites[121];
            actionSprites[0].paint(g, centerX - actionSprites[0].width - arrowSprites[0].width - 5, 124);
            actionSprites[0].paint(g, centerX + arrowSprites[0].width + 5, 124);
            int leftX = centerX - actionSprites[0].width - arrowSprites[0].width - 5;
            if(pendingAction != -1)
                numbers[pendingAction].paint(g, leftX + (actionSprites[0].width - numbers[pendingAction].width) / 2, 126);
            if(pendingSlot != -1)
                numbers[pendingSlot].paint(g, GameCanvas.screenWidth / 2 + arrowSprites[0].width + 5 + (actionSprites[0].width - numbers[pendingSlot].width) / 2, 126);
            int arrowY = 126 + (actionSprites[0].height - arrowSprites[0].height) / 2;
            int aimX = GameCanvas.screenWidth / 2 - arrowSprites[0].width / 2;
            arrowSprites[0].paint(g, aimX, arrowY);
            arrowY += 43;
            // Each slot index 0 to 4 inserts its own one-character label between selectText and
            // text 263. Other values draw no line.
            switch(pendingSlot)
            {
            case 0:
                g.drawString((new StringBuffer()).append(selectText).append("*").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 1:
                g.drawString((new StringBuffer()).append(selectText).append("#").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 2:
                g.drawString((new StringBuffer()).append(selectText).append("0").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 3:
                g.drawString((new StringBuffer()).append(selectText).append("7").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 4:
                g.drawString((new StringBuffer()).append(selectText).append("9").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            default:
                break;
            }
        }
        Sprite bottomBar[] = Sprite.sprites[116];
        bottomBar[0].paint(g, 0, GameCanvas.screenHeight - bottomBar[0].height);
        bottomBar[1].paint(g, GameCanvas.screenWidth - bottomBar[1].width, GameCanvas.screenHeight - bottomBar[1].height);
        if(activePanel != null)
        {
            if(dialogOpen)
                activePanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 163, false, focus == 0, false);
            else
            if(dialogType != 10 && dialogType != 9)
            {
                activePanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
            } else
            {
                activePanel.drawSprite(g, (GameCanvas.screenWidth / 2 - 6 + 80) + dialogOffset, 249, false, focus == 0, false);
                dialogOffset += 6;
            }
            // Once the panel's animation ends, the panel is dropped and confirmed and dialogOpen
            // are cleared, so the next panel starts from a clean state.
            if(activePanel.animDone)
            {
                if(confirmed)
                    confirmed = false;
                if(dialogOpen)
                    dialogOpen = false;
                activePanel = null;
                dialogOffset = 0;
            }
        }
        // The left panel is not drawn for dialog type 8 while another panel is still animating and
        // no dialog is open.
        if(dialogType == 8 && activePanel != null || dialogOpen)
        {
            if(dialogOpen)
            {
                leftPanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
                if(leftPanel.animDone)
                {
                    if(confirmed && dialogType == 9)
                    {
                        activePanel = new Unit(Sprite.spriteU);
                        activePanel.refreshPanel(0, focus, true, true);
                    }
                    leftPanel.refreshPanel(leftPanel.autoAdvance, focus, true, true);
                    return;
                }
            }
        } else
        {
            leftPanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
            if(leftPanel.animDone)
            {
                // A confirmed type-9 dialog spawns a new panel each time the left panel's
                // animation completes. The left panel is then refreshed so its animation starts
                // again.
                if(confirmed && dialogType == 9)
                {
                    activePanel = new Unit(Sprite.spriteU);
                    activePanel.refreshPanel(0, focus, true, true);
                }
                leftPanel.refreshPanel(leftPanel.autoAdvance, focus, true, true);
            }
        }
    }


    private static void clearSlot(int id)
    {
        // Only the first slot holding id is cleared. If id appears in two slots, the later one
        // keeps it. -1 marks a slot as empty.
        if(Game.slotA == id)
            Game.slotA = -1;
        else
        if(Game.slotB == id)
            Game.slotB = -1;
        else
        if(Game.slotC == id)
            Game.slotC = -1;
        else
        if(Game.slotD == id)
            Game.slotD = -1;
        else
        if(Game.slotE == id)
            Game.slotE = -1;
    }

    /**
     * True if any of the five slots is -1.
     */
    private static boolean hasFreeSlot()
    {
        if(Game.slotA == -1)
            return true;
        if(Game.slotB == -1)
            return true;
        if(Game.slotC == -1)
            return true;
        if(Game.slotD == -1)
            return true;
        return Game.slotE == -1;
    }

    private void drawSlots(Graphics g)
    {
        // Three fixed rows, 60 px apart from y = 50, matching the three-entry flags, buffer,
        // byteFlags and playerSnapshots arrays.
        for(int i = 0; i < 3; i++)
        {
            drawPanel(g, Sprite.sprites[47], 37, 50 + i * 60, 145, 41);
            g.setColor(0xc48a6b);
            if(selectedRow == i)
            {
                g.setColor(0xffe847);
            }
            if(!flags[i])
            {
                // An empty row shows text 289 followed by its zero-based index.
                g.drawString((new StringBuffer()).append(Entity.getText(289)).append(i).toString(), GameCanvas.screenWidth >> 1, 50 + i * 60 + 3, 0x11);
            } else
            {
                g.drawString(playerSnapshots[i], GameCanvas.screenWidth >> 1, 50 + i * 60, 0x11);
                cellValue(buffer[i]);
                String itemName;
                switch(buffer[i])
                {
                case 13: // '\r'
                    itemName = Entity.getText(337);
                    break;

                case 19: // '\023'
                    itemName = Entity.getText(338);
                    break;

                case 25: // '\031'
                    itemName = Entity.getText(339);
                    break;

                case 32: // ' '
                    itemName = Entity.getText(344);
                    break;

                case 33: // '!'
                    itemName = Entity.getText(340);
                    break;

                case 34: // '"'
                    itemName = Entity.getText(341);
                    break;

                case 35: // '#'
                    itemName = Entity.getText(342);
                    break;

                case 39: // '\''
                    itemName = Entity.getText(343);
                    break;

                case 40: // '('
                    itemName = Entity.getText(345);
                    break;

                default:
                    itemName = Entity.getText(314 + menuRow);
                    break;
                }
                g.drawString(itemName, GameCanvas.screenWidth >> 1, 50 + i * 60 + tinyFont.getHeight(), 0x11);
                g.drawString((new StringBuffer()).append(Entity.getText(244)).append(byteFlags[i]).toString(), GameCanvas.screenWidth >> 1, 50 + i * 60 + 2 * tinyFont.getHeight(), 0x11);
            }
        }
    }

    private void drawRows(Graphics g)
    {
        int startY = 60;
        // The upper bound is inclusive, so visibleCount + 1 rows are drawn. Sprite sets 65 and 66
        // need entries up to firstVisibleLine + visibleCount.
        for(int index = firstVisibleLine; index <= firstVisibleLine + visibleCount; index++)
        {
            // While cursorVisible is set, no row is highlighted.
            if(index == selectedRow && !cursorVisible)
            {
                Sprite background = Sprite.sprites[68][0];
                background.paint(g, GameCanvas.screenWidth - background.width >> 1, startY - 6);
                Sprite overlay = Sprite.sprites[66][0];
                Sprite.sprites[66][index].paint(g, GameCanvas.screenWidth - overlay.width >> 1, startY);
            } else
            {
                Sprite item = Sprite.sprites[65][0];
                Sprite.sprites[65][index].paint(g, GameCanvas.screenWidth - item.width >> 1, startY);
            }
            startY += Sprite.sprites[68][0].height;
        }
    }


    private void drawBlinkingPair(Graphics g, int leftX, int rightX, int y, boolean compactLeft, boolean fullRight)
    {
        Sprite leftEye = Sprite.sprites[53][1];
        Sprite rightEye = Sprite.sprites[53][0];
        // the pair moves apart and back over a 16-frame cycle
        if(animFrame < 4)
        {
            // Offsets run 0, 1, 2, 1. Reaching 12 paints offset 1 once and wraps to 0, and the
            // increment then makes it 1. After the first pass the cycle is 12 frames: 3 at offset
            // 0, 4 at 1, 4 at 2 and 1 at 1.
            leftEye.paint(g, leftX, y);
            rightEye.paint(g, rightX, y);
        } else
        if(animFrame < 8)
        {
            leftEye.paint(g, leftX - 1, y);
            rightEye.paint(g, rightX + 1, y);
        } else
        if(animFrame < 12)
        {
            leftEye.paint(g, leftX - 2, y);
            rightEye.paint(g, rightX + 2, y);
        } else
        if(animFrame < 16)
        {
            leftEye.paint(g, leftX - 1, y);
            rightEye.paint(g, rightX + 1, y);
            animFrame = 0;
        }
        animFrame++;
    }
}
