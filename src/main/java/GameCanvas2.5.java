import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menu, shop, loading and intro screens. Several paths also advance animation and dialog
 * state inside the draw call, so each paint moves a screen one step and the visible speed follows
 * the repaint rate.
 */
public class GameCanvas2 implements Runnable {

    private Image[] images = new Image[4];
    private String[] hints;
    private static int pendingCount;
    public int selectedIndex;
    private int confirmState = 0;
    private static boolean cursorVisible;
    private static int cellSize = 75;
    private static boolean flagC;
    private static int textPadding;
    private static boolean[] flags = new boolean[3];
    private static byte[] buffer = new byte[3];
    private static byte[] byteFlags = new byte[3];
    /**
     * Font arguments are MIDP constants: face 0 is SYSTEM, style 1 is BOLD, size 16 is LARGE.
     */
    public static final Font largeFont = Font.getFont(0, 1, 16);
    /**
     * Same face and style as largeFont, but size 8 is SMALL.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    /**
     * Face 64 is PROPORTIONAL, style 0 is PLAIN and size 8 is SMALL.
     */
    public static final Font tinyFont = Font.getFont(64, 0, 8);
    /**
     * drawScreen uses cellWidth as the vertical step for selectable menu rows and cellHeight as
     * the step for text lines.
     */
    public static byte cellWidth = 18;
    public static byte cellHeight = 15;
    public static GameCanvas canvas;
    private static String statusText;
    public static long elapsedTime2;
    private static long splashStartTime;
    private static boolean ready;
    private static boolean showRightArrow;
    private static int pageIndex;
    private static boolean cancelled;
    public int screenWidth;
    public int screenHeight;
    private Sprite[] buttonSprites;
    private Sprite[] frameSprites;
    private Sprite[] arrowSprites;
    private int tickCounter = 0;
    public int textOffset;
    public boolean embedded;
    private byte[] itemTypes;
    private String[] captions;
    private String[][] wrappedLines;
    private Sprite[] cursorSprites;
    public Sprite[] levelSprites;
    /**
     * Holds one 0..255 brightness per selectable row, indexed by row count rather than item index.
     */
    private int[] alphas;
    public static byte currentMode;
    private byte itemIndex;
    private int visibleCount;
    private int selectedRow;
    private int firstVisibleLine;
    private int contentY;
    private int indexCopy;
    private int selectedTextWidth;
    private int itemsPerPage;
    private int currentPage;
    private boolean hasMenu;
    private int bounceOffset;
    private boolean isSecondType;
    /**
     * These are copied from GameCanvas when the instance is built, so later changes to the screen
     * size are not picked up.
     */
    public int canvasWidth = GameCanvas.screenWidth;
    public int canvasHeight = GameCanvas.screenHeight;
    private Item[] leftButtons = null;
    private Item[] altSlotItems = null;
    private byte activeButton = 0;
    public static String hintText;
    public static boolean needsUpdate;
    private int shopTab = 0;
    private int shopSelection = 0;
    public static boolean busy;
    public static boolean equipWarning;
    public static byte introLayout;
    static byte currentMenu;
    /**
     * Slide-in state for mode 0. animFrames counts down from 36 and scrollLower counts up from
     * -36, both by 2 per paint.
     */
    private int animFrames = 36;
    private int scrollLower = -36;
    private int scrollPos = 0;
    private int itemHeight = 28;
    private int scrollOffset = 0;
    static Font bodyFont;
    /**
     * Dialog resets put focusIndex back to 1 and cursorPos back to 0, matching these starting
     * values.
     */
    byte focusIndex = 1;
    int cursorPos = 0;
    private boolean dialogFlag = false;
    int animWidth = 0;
    int animHeight;
    private boolean itemSelected = false;
    private int confirmStep = 0;
    boolean canAct = true;
    boolean actionDone = false;
    private boolean buyingMode = false;
    private boolean showPrimaryList = true;
    public static boolean autoPlay;
    private byte animFrame2 = 0;
    private int animIndex = 0;

    static byte cursor;
    public static int[] cellValues;

    /**
     * Draws one frame. While embedded it picks a layout from the active screen's phase, otherwise
     * from currentMode. It then lays out the item list and the softkey sprites on top.
     */
    public final void drawScreen(Graphics graphics) {
        int firstFlag = 1;
        int lastLine = firstVisibleLine + visibleCount;
        int lineIndex = 0;
        graphics.setFont(tinyFont);
        int arrowShown = 0;
        if (embedded) {
            // This is forced on every frame while embedded.
            autoPlay = true;
            // Below phase 4 there are three layouts: no playerUnit, the shop when needsUpdate is
            // set, and otherwise the tab strip. Phase 4 and above draws a fixed screen.
            if (Game.activeScreen.phase < 4) {
                if (Game.activeScreen.playerUnit == null) {
                    // The tab strip shows its highlight only while cursorVisible is true, so this
                    // layout turns it off.
                    cursorVisible = false;
                    Sprite sprite;
                    (sprite = Sprite.table[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                    Sprite.table[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    Sprite sprite1;
                    (sprite1 = Sprite.table[48][4]).draw(graphics, GameCanvas.screenWidth - sprite1.width >> 1, 21);
                    switch (currentMenu) {
                        case 4:
                            if (currentMode != 15) {
                                drawRows(graphics);
                            }
                            break;
                        case 10:
                            drawSlots(graphics);
                            // confirmState 1 shows a yes/no box until actionDone is set. After
                            // that a result popup shows, and once drawPopup returns true the
                            // dialog fields go back to their starting values.
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                        case 11:
                            // setColor(int) keeps only the low 24 bits, so 1 is almost black and
                            // -1 is white.
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            break;
                        case 20: {

                            graphics.setColor(-1);
                            int xPos = GameCanvas.screenWidth - LoadingScreen.frame.width >> 1;
                            LoadingScreen.frame.draw(graphics, xPos, 95);
                            graphics.setColor(65280);
                            // Draws one bar for every ten sprites counted. Each bar is 6 px wide
                            // and placed 9 px after the last. Its height is (index + 1) * 4,
                            // because + binds tighter than <<, and its top is at 139 - 4 * index,
                            // so every bottom lines up at y 143: bar 0 spans 139..143 and bar 2
                            // spans 131..143.
                            for (int index = 0; index < Sprite.getCount() / 10; index++) {
                                graphics.fillRect(xPos + 33 + index * 9, 139 - (index << 2), 6, index + 1 << 2);
                            }
                            graphics.setColor(-1);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            break;
                        }
                        case 22: {
                            this.drawMainScreen(graphics);
                            break;
                        }
                        case 33:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                    }
                } else if (needsUpdate) {
                    // w is the width of the left background half, so w << 1 is the panel width and
                    // ((w << 1) - 160) >> 1 centres a 160 px box. Example: w 120 gives a 240 px
                    // panel and a box at x 40.
                    int w = Sprite.table[50][0].width;
                    int w2 = Sprite.table[47][0].width;
                    Sprite sprite;
                    // Twice the left half's width; halving it again below centres the labels on
                    // the panel.
                    int xPos = (sprite = Sprite.table[50][0]).width << 1;
                    Sprite sprite1;
                    (sprite1 = Sprite.table[50][0]).draw(graphics, 0, 0);
                    Sprite.table[50][1].draw(graphics, sprite1.width, 0);
                    Sprite sprite2;
                    (sprite2 = Sprite.table[48][5]).draw(graphics, (Sprite.table[50][1].width << 1) - sprite2.width >> 1, 20);
                    switch (shopTab) {
                        case 0:
                            // Two entries; the one matching shopSelection (0 or 1) is drawn in
                            // 10079232 and the other in white.
                            drawFramedBox(graphics, null, Sprite.table[47], (w << 1) - 160 >> 1, 80, 160, 72, w2 >> 1, 3, w << 1);
                            if (shopSelection == 0) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, "\u4e70\u5165", xPos >> 1, 97, 17, 0, 10079232);
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, "\u4e70\u5165", xPos >> 1, 97, 17, 0, 16777215);
                            }
                            if (shopSelection == 1) {
                                graphics.setColor(10079232);
                                // The second entry sits one bodyFont line plus 3 px below the
                                // first.
                                drawOutlinedText(graphics, "\u5356\u51fa", xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 10079232);
                                break;
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, "\u5356\u51fa", xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 16777215);
                                break;
                            }
                        case 1:
                            drawFramedBox(graphics, null, Sprite.table[47], (w << 1) - 160 >> 1, 80, 160, 72, w2 >> 1, 3, w << 1);
                            if (shopSelection == 0) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, Entity.getText(288), xPos >> 1, 97, 17, 0, 10079232);
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, Entity.getText(288), xPos >> 1, 97, 17, 0, 16777215);
                            }
                            if (shopSelection == 1) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, Entity.getText(287), xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 10079232);
                                break;
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, Entity.getText(287), xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 16777215);
                                break;
                            }
                        case 2: {
                            graphics.setColor(16777215);
                            Sprite sprite3;
                            String text;
                            int xOff;
                            int xOffset;

                            sprite3 = Sprite.table[60][5];
                            text = Actor.scoreBonus + "";

                            xOff = (Sprite.table[50][1].width << 1) - sprite3.width >> 1;
                            sprite3.draw(graphics, xOff, 50);
                            graphics.drawString(text, xOff + sprite3.width + 2, 48, Graphics.LEFT | Graphics.TOP);
                            int yPos = 73;
                            Sprite[] sprites = Sprite.table[25]; // 道具图片

                            // The grid shows 3 rows of 5 slots, with rows 28 px apart and columns
                            // 24 px apart. activeButton is the first visible row, so a slot's
                            // index is (row + activeButton) * 5 + col, and cursor holds that same
                            // absolute index. Example: activeButton 2, row 1, col 3 is slot 18.
                            for (int row = 0; row < 3; row++) {
                                if (row != 0) {
                                    yPos += ('\u001c');
                                }
                                xOffset = Sprite.table[50][1].width - 8 - (byte) 40 - 10;
                                for (int col = 0; col < 5; col++) {
                                    if (col != 0) {
                                        xOffset += ('\u0018');
                                    }
                                    drawSlot(graphics, xOffset, yPos, cursor == (row + activeButton) * 5 + col);
                                    if (buyingMode) {
                                        // In buy mode the list is Unit.effects followed by
                                        // Unit.pendingEffects, so indices past the end of effects
                                        // continue into pendingEffects. Example: with 7 effects,
                                        // slot 9 shows pendingEffects element 2.
                                        if ((row + activeButton) * 5 + col < Unit.effects.size()) {
                                            Item item = (Item) Unit.effects.elementAt((row + activeButton) * 5 + col);
                                            Sprite.table[25][item.type].draw(graphics, xOffset, yPos);
                                            String text1 = item.quantity + "";
                                            // The quantity ends at the icon's right edge, assuming
                                            // 5 px per digit, and starts 5 px above the icon's
                                            // bottom.
                                            Sprite.drawText(graphics, text1, xOffset - 5 * text1.length() + Sprite.table[25][item.type].width, yPos - 5 + Sprite.table[25][item.type].height, text1.length());
                                        } else if ((row + activeButton) * 5 + col - Unit.effects.size() < Unit.pendingEffects.size()) {
                                            Item item = (Item) Unit.pendingEffects.elementAt((row + activeButton) * 5 + col - Unit.effects.size());
                                            Sprite.table[25][item.type].draw(graphics, xOffset, yPos);
                                            String text1 = item.quantity + "";
                                            Sprite.drawText(graphics, text1, xOffset - 5 * text1.length() + Sprite.table[25][item.type].width, yPos - 5 + Sprite.table[25][item.type].height,
                                                    text1.length());
                                        }
                                    } else if (showPrimaryList) {
                                        // Indices past the end of the array, or null entries,
                                        // leave the slot empty.
                                        if ((row + activeButton) * 5 + col < leftButtons.length) {
                                            if (leftButtons[(row + activeButton) * 5 + col] != null) {
                                                sprites[leftButtons[(row + activeButton) * 5 + col].type].draw(graphics,
                                                        xOffset, yPos);
                                            }
                                        }
                                    } else if ((row + activeButton) * 5 + col < altSlotItems.length) {
                                        if (altSlotItems[(row + activeButton) * 5 + col] != null) {

                                            sprites[altSlotItems[(row + activeButton) * 5 + col].type].draw(graphics,
                                                    xOffset, yPos);
                                        }
                                    }
                                }
                            }
                            // An empty description frame is drawn first so the box shows even on
                            // an empty slot. When the cursor is on an item, a filled frame is
                            // drawn over it.
                            drawFramedBox(graphics, null, Sprite.table[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1, 3,
                                    w << 1);
                            if (buyingMode) {
                                int size = Unit.effects.size();
                                if (cursor >= 0 && cursor < size) {
                                    Item item = (Item) Unit.effects.elementAt(cursor);
                                    // The text is rewrapped every frame into item.lines at 150 px.
                                    // The '|' separator puts the name on its own line.
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    int w3 = Sprite.table[47][0].width;
                                    drawFramedBox(graphics, item.lines, Sprite.table[47], (w << 1) - 160 >> 1, 155, 160, 72, w3 >> 1,
                                            3, w << 1);
                                } else if (cursor >= 0 && cursor - size < Unit.pendingEffects.size()) {
                                    Item item = (Item) Unit.pendingEffects.elementAt(cursor - size);
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    int w3 = Sprite.table[47][0].width;
                                    drawFramedBox(graphics, item.lines, Sprite.table[47], (w << 1) - 160 >> 1, 155, 160, 72, w3 >> 1,
                                            3, w << 1);
                                }
                            } else if (showPrimaryList) {
                                if (cursor >= 0 && cursor < leftButtons.length && leftButtons[cursor] != null) {
                                    Item item = leftButtons[cursor];
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    int w3 = Sprite.table[47][0].width;
                                    drawFramedBox(graphics, item.lines, Sprite.table[47], (w << 1) - 160 >> 1, 155, 160, 72, w3 >> 1,
                                            3, w << 1);
                                }
                            } else if (cursor >= 0 && cursor < altSlotItems.length && altSlotItems[cursor] != null) {
                                Item item = altSlotItems[cursor];
                                item.lines = TextResource.wrapText(
                                        item.name + "|" + item.description,
                                        150, GameCanvas.font, '|');
                                int w3 = Sprite.table[47][0].width;
                                drawFramedBox(graphics, item.lines, Sprite.table[47], (w << 1) - 160 >> 1, 155, 160, 72, w3 >> 1, 3,
                                        w << 1);
                            }
                            int xBase;
                            int xNext = (xBase = Sprite.table[50][1].width - 8 - (byte) 40 - 10) + ('r');
                            // The scroll arrows are skipped one frame in ten, which makes them
                            // blink.
                            tickCounter++;
                            if (tickCounter % 10 != 0) {
                                if (buyingMode) {
                                    // The down arrow shows while whole rows of items reach past
                                    // the three visible rows. Example: 16 items give 16 / 5 = 3,
                                    // so it shows at activeButton 0 and hides at activeButton 1.
                                    // The up arrow shows whenever the grid is scrolled.
                                    if ((Unit.effects.size() + Unit.pendingEffects.size()) / 5 >= activeButton + 3) { // 下拉列表图标

                                        Sprite.table[53][3].draw(graphics, xNext + 8, 145);
                                    }
                                    if (activeButton > 0) { // 上拉列表图标

                                        Sprite.table[53][2].draw(graphics, xNext + 8, 69);
                                    }
                                } else {
                                    if (leftButtons.length / 5 >= activeButton + 3) {
                                        Sprite.table[53][3].draw(graphics, xNext + 8, 145);
                                    }
                                    if (activeButton > 0) {
                                        Sprite.table[53][2].draw(graphics, xNext + 8, 69);
                                    }
                                }
                            }

                            int w4 = Sprite.table[50][1].width;
                            // Confirm flow for a chosen item. Until actionDone is set, a question
                            // box is drawn for confirmStep 0, 1 or 2, and step 1 uses
                            // drawScoreBox. After that a result popup is drawn, and when drawPopup
                            // returns true everything resets so the next choice starts at step 0.
                            if (itemSelected) {
                                if (actionDone) {
                                    if (buyingMode) {
                                        if (confirmStep == 1) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(210), bodyFont, 17);
                                        } else if (confirmStep == 0) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(211), bodyFont, 17);
                                        } else if (confirmStep == 2) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(208), bodyFont, 17);
                                        }
                                    } else {
                                        String text1 = null;
                                        if (confirmStep == 1) {
                                            text1 = Entity.getText(213);
                                        } else if (confirmStep == 0) {
                                            text1 = Entity.getText(214);
                                        } else if (confirmStep == 2) {
                                            text1 = Entity.getText(212);
                                        }
                                        canAct = drawPopup(graphics, w4, 92, 8, text1, bodyFont, 17);
                                    }
                                    // These reset values match the field initializers, so the next
                                    // dialog opens the same way the first did.
                                    if (canAct) {
                                        dialogFlag = false;
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        itemSelected = false;
                                        actionDone = false;
                                        confirmStep = 0;
                                    }
                                } else if (buyingMode) {
                                    if (confirmStep == 1) {
                                        canAct = drawScoreBox(graphics, w4, 92, 8, Entity.getText(210), true,
                                                bodyFont, 17);
                                    } else if (confirmStep == 0) {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, Entity.getText(211), true,
                                                true, bodyFont, 17);
                                    } else if (confirmStep == 2) {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, Entity.getText(208), true,
                                                true, bodyFont, 17);
                                    }
                                } else {
                                    String text1 = null;
                                    if (confirmStep == 1) {
                                        // dialogFlag is raised only for step 1 outside buy mode,
                                        // and it is cleared when the popup completes.
                                        dialogFlag = true;
                                        text1 = Entity.getText(213);
                                    } else if (confirmStep == 0) {
                                        text1 = Entity.getText(214);
                                    } else if (confirmStep == 2) {
                                        text1 = Entity.getText(212);
                                    }
                                    if (confirmStep == 1) {
                                        canAct = drawScoreBox(graphics, w4, 92, 8, text1, true,
                                                bodyFont, 17);
                                    } else {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, text1, true,
                                                true, bodyFont, 17);
                                    }
                                }
                                graphics.setColor(16777215);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                    Sprite sprite3;
                    (sprite3 = Sprite.table[83][1]).draw(graphics, GameCanvas.screenWidth - sprite3.width + 20, GameCanvas.screenHeight - sprite3.height);
                } else {

                    Sprite sprite;
                    (sprite = Sprite.table[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                    Sprite.table[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    // The first tab starts 24 px right of the left background half's left edge.
                    int xPos = (GameCanvas.screenWidth >> 1) - sprite.width + 20 + 10;
                    xPos -= 6;
                    // The tab strip is hidden in menu 9. Tab index equals currentMenu for 0..4,
                    // and only the current tab gets the backing highlight and the table 49 sprite,
                    // and only while cursorVisible is true. Tabs step by tab 0's width plus 6.
                    if (currentMenu != 9) {
                        for (int index = 0; index < 5; index++) {
                            if (index == currentMenu && cursorVisible) {
                                Sprite sprite1;
                                (sprite1 = Sprite.table[67][0]).draw(graphics, xPos - 6, 17);
                                Sprite.table[49][index].draw(graphics, xPos, 21);
                            } else {
                                Sprite.table[48][index].draw(graphics, xPos, 21);
                            }
                            xPos += Sprite.table[48][0].width + 6;
                        }
                    }
                    switch (currentMenu) {
                        case 0:
                            drawCredits(graphics);
                            break;
                        case 1:
                            drawMenuPanel(graphics);
                            break;
                        case 2:
                            drawStats(graphics);
                            break;
                        case 3: {
                            Graphics graphics1 = graphics;
                            GameCanvas2 self = this;
                            Sprite sprite1 = Sprite.table[54][0];
                            int index = GameCanvas.screenWidth - sprite1.width >> 1;
                            Sprite sprite2 = Sprite.table[53][1];
                            // animIndex picks where the blinking arrow pair goes: 1 marks the
                            // tower picture, 2 marks the bar row.
                            if (self.animIndex == 1) {
                                self.drawBlinkingPair(graphics1, index - 25 - sprite2.width, index + sprite1.width + 25, 80, true, true);
                            }
                            sprite1.draw(graphics1, index, 60);
                            // selectedIndex must be a valid index into Unit.squads, and that
                            // element must be a Tower or the cast fails.
                            Tower turret = (Tower) Unit.squads.elementAt(self.selectedIndex);
                            if (countPending() != 0) {
                                turret.sprite.drawCentered(graphics1, 70);
                            }
                            int yPos = 60 + sprite1.height;
                            Sprite sprite3 = Sprite.table[56][1];
                            int xMid = (GameCanvas.screenWidth >> 1) - sprite3.width;
                            sprite3.draw(graphics1, xMid, yPos + 2);
                            Sprite.table[56][0].draw(graphics1, GameCanvas.screenWidth >> 1, yPos + 2);
                            // turret.level is 1-based, so level 1 uses sprite 0.
                            Sprite.table[59][turret.level - 1].drawCentered(graphics1, yPos + 5);
                            Sprite sprite4;
                            (sprite4 = Sprite.table[55][0]).draw(graphics1, xMid - 28, yPos - 30);
                            Sprite sprite5;
                            (sprite5 = Sprite.table[55][1]).draw(graphics1, xMid + 24, yPos - 30);
                            Sprite sprite6 = Sprite.table[51][0];
                            int idx = GameCanvas.screenWidth - sprite6.width >> 1;
                            yPos += 25;
                            graphics1.setColor(16777215);
                            graphics1.drawString("" + Actor.killCount, idx, yPos - bodyFont.getHeight(), 16 | 4);
                            String text = "" + turret.range + "/" + turret.cooldown;
                            // The text is right-aligned near idx + 137. Its width is estimated as
                            // bodyFont.getSize() per character rather than measured. Anchor 16 | 4
                            // is TOP | LEFT.
                            graphics1.drawString(text, idx + 137 - bodyFont.getSize() * text.length(), yPos - bodyFont.getHeight(), 16 | 4);
                            int ratio;
                            // range / cooldown is scaled to 0..255 and clamped. cooldown is a
                            // divisor here, so it must not be zero.
                            if ((ratio = turret.range * 255 / turret.cooldown) < 0) {
                                ratio = 0;
                            }
                            if (ratio > 255) {
                                ratio = 255;
                            }
                            // (ratio * 111 + 127) >> 8 maps 0..255 onto a bar of at most 111 px,
                            // close to ratio * 111 / 255. Example: 255 gives 111 and 128 gives 55.
                            int barWidth = ratio * 111 + 127 >> 8;
                            sprite6.draw(graphics1, idx, yPos);
                            graphics1.setColor(39423);
                            graphics1.fillRect(idx + 9, yPos + 5, barWidth, 3);
                            int yLine = yPos + 1;
                            if (self.animIndex == 2) {
                                self.drawBlinkingPair(graphics1, idx - 5 - sprite2.width, idx + sprite6.width + 5, yLine, true, true);
                            }
                            yPos += 20;
                            // The text is rewrapped every frame into turret.lines at 150 px, with
                            // '|' putting the name on its own line.
                            turret.lines = TextResource.wrapText(
                                    ((Item) turret).name + "|" + ((Item) turret).description,
                                    150, GameCanvas.font, '|');
                            int w = Sprite.table[47][0].width;
                            self.drawTextBox(graphics1, turret.lines, Sprite.table[47], self.canvasWidth - 160 >> 1, yPos, 160, 72, w >> 1, 3);

                            break;
                        }

                        case 4:

                            if (currentMode != 15) {
                                drawRows(graphics);
                            }

                            break;

                        case 9:
                            drawItemList(graphics);
                            break;

                        case 10:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                        case 11:
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            break;
                        case 20: {
                            graphics.setColor(-1);
                            int barX = GameCanvas.screenWidth - LoadingScreen.frame.width >> 1;
                            LoadingScreen.frame.draw(graphics, barX, 95);
                            graphics.setColor(65280);
                            for (int col = 0; col < Sprite.getCount() / 10; col++) {
                                graphics.fillRect(barX + 33 + col * 9, 139 - (col << 2), 6, col + 1 << 2);
                            }

                            graphics.setColor(-1);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                            break;
                        }
                        case 22:
                            this.drawMainScreen(graphics);
                            break;
                        case 33:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                    }
                    // Game.equipStatus 1 and 2 pick their own message; any other value uses the
                    // first one. The flow then mirrors the other confirm boxes: a question until
                    // actionDone, then a popup that resets the fields when it returns true.
                    if (equipWarning) {
                        if (actionDone) {
                            String text = "武器未全部装备，请装备所有武器！";
                            if (Game.equipStatus == 1) {
                                text = "法宝未装备，请装备法宝！";
                            } else if (Game.equipStatus == 2) {
                                text = "武器未加魂，请把武器加魂！";
                            }
                            canAct = drawPopup(graphics, canvasWidth >> 1, 105, 8, text, bodyFont, 4);
                            if (canAct) {
                                cursorPos = 0;
                                focusIndex = 1;
                                animWidth = 0;
                                animHeight = 0;
                                equipWarning = false;
                                actionDone = false;
                            }
                        } else {
                            String text = "武器未全部装备，请装备所有武器！";
                            if (Game.equipStatus == 1) {
                                text = "法宝未装备，请装备法宝！";
                            } else if (Game.equipStatus == 2) {
                                text = "武器未加魂，请把武器加魂！";
                            }
                            canAct = drawDialogBox(graphics, canvasWidth >> 1, 105, 8, text, true, true, bodyFont, 4);
                        }
                    }
                }
            } else {
                Sprite sprite;
                (sprite = Sprite.table[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                Sprite.table[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                Sprite sprite1;
                (sprite1 = Sprite.table[128][0]).draw(graphics, GameCanvas.screenWidth - sprite1.width >> 1, 19);
                // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) pin the two labels to the
                // lower corners.
                drawOutlinedText(graphics, "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)", 0, screenHeight, 36, 0, 16724736);
                drawOutlinedText(graphics, "\u8fd4\u56de\u6e38\u620f", screenWidth, screenHeight, 40, 0, -1);
            }
        } else {
            switch (currentMode) {
                case 0: {
                    Graphics graphics1 = graphics;
                    GameCanvas2 self = this;
                    // Both buttons start 36 px from their resting spots and move 2 px per paint.
                    // Their clips widen with them, so each button is revealed as it slides. After
                    // 18 paints animFrames and scrollLower reach 0 and scrollPos has grown by 72.
                    int leftX = GameCanvas.screenWidth / 2 - self.buttonSprites[0].width;
                    graphics1.setClip(leftX + self.animFrames, GameCanvas.screenHeight - self.buttonSprites[0].height - 18,
                            self.scrollPos + 35 + 10, 30);
                    self.buttonSprites[0].draw(graphics1, leftX + self.animFrames, GameCanvas.screenHeight - self.buttonSprites[0].height - 18);
                    int centerX = GameCanvas.screenWidth >> 1;
                    graphics1.setClip(centerX + self.scrollLower + (self.buttonSprites[1].width - 35) - self.scrollPos,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18, self.scrollPos + 35, 30);
                    self.buttonSprites[1].draw(graphics1, centerX + self.scrollLower, GameCanvas.screenHeight - self.buttonSprites[0].height - 18);
                    // The frame clip starts 28 px into the frame and 10 px wide. Each paint it
                    // moves 2 px left and widens by 4, ending at offset -8 with a width of 82.
                    graphics1.setClip((GameCanvas.screenWidth - self.frameSprites[currentMenu].width >> 1) + self.itemHeight,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8, self.scrollOffset + 10,
                            self.frameSprites[currentMenu].height);
                    self.frameSprites[currentMenu].draw(graphics1, GameCanvas.screenWidth - self.frameSprites[currentMenu].width >> 1,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8);
                    // The clip is reset before the arrows so the last button clip does not cut
                    // them.
                    graphics1.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The animation stops once animFrames and scrollLower reach 0. Both change
                    // only inside this paint path.
                    if (self.animFrames > 0) {
                        self.animFrames -= 2;
                        self.scrollPos += 2;
                    }
                    if (self.scrollLower < 0) {
                        self.scrollLower += 2;
                        self.scrollPos += 2;
                        self.itemHeight -= 2;
                        self.scrollOffset += 4;
                    }
                    self.drawBlinkingPair(graphics1, centerX + self.animFrames - self.buttonSprites[0].width - self.arrowSprites[1].width,
                            centerX + self.scrollLower + self.buttonSprites[0].width,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8, true, true);
                    break;
                }
                case 10:
                case 33: {
                    // The strip sprite is tiled along the bottom starting at bounceOffset, which
                    // may be negative to start off-screen. The loop needs a positive sprite width
                    // to end.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Sprite sprite = Sprite.table[98][0];
                    int xPos = bounceOffset;
                    int yPos;
                    if ((yPos = screenHeight - sprite.height) > 0) {
                        graphics.fillRect(0, 0, screenWidth, yPos);
                    }
                    for (; xPos < screenWidth; xPos += sprite.width) {
                        sprite.draw(graphics, xPos, yPos);
                    }
                    this.drawSlots(graphics);
                    break;
                }
                case 11:
                case 12: {
                    Sprite sprite = Sprite.table[98][0];
                    int xPos = bounceOffset;

                    for (; xPos < screenWidth; xPos += sprite.width) {
                        sprite.draw(graphics, xPos, 0);
                    }
                    break;
                }
                case 20: {
                    Sprite sprite;
                    for (int xPos = bounceOffset; xPos < GameCanvas.screenWidth; xPos += sprite.width) {
                        (sprite = Sprite.table[98][0]).draw(graphics, xPos, 0);
                    }
                    graphics.setColor(-1);
                    int xPos = GameCanvas.screenWidth - LoadingScreen.frame.width >> 1;
                    LoadingScreen.frame.draw(graphics, xPos, 145);
                    graphics.setColor(65280);
                    // Same bar layout as the embedded loading screen but 50 px lower, so the
                    // bottoms line up at y 193.
                    for (int index = 0; index < Sprite.getCount() / 10; index++) {
                        graphics.fillRect(xPos + 33 + index * 9, 189 - (index << 2), 6, index + 1 << 2);
                    }
                    graphics.setColor(-1);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                }

                case 21: {

                    Graphics graphics1 = graphics;
                    GameCanvas2 self = this;

                    Sprite.table[46][0].draw(graphics1, 0, 0);
                    // animFrame2 stops growing at 10. Values 0..2 give frame 0, 3..5 give frame 1,
                    // and 6 and above give frame 2. The cap is needed because 9 and 10 would give
                    // 3.
                    if (self.animFrame2 <= 9) {
                        self.animFrame2++;
                    }
                    int frameIndex = self.animFrame2 / 3;
                    if (self.animFrame2 / 3 >= 3) {
                        frameIndex = 2;
                    }
                    // introLayout 0..2 picks the marker position; any other value draws no marker.
                    switch (introLayout) {
                        case 0:
                            Sprite.table[86][frameIndex].draw(graphics1, 25, 205);
                            break;
                        case 1:
                            Sprite.table[86][frameIndex].draw(graphics1, 188, 203);
                            break;
                        case 2:
                            Sprite.table[86][frameIndex].draw(graphics1, 109, 265);
                            break;

                    }

                    if (!Game.tutorialDone) {
                        // The hint wraps at the screen width minus 40. Lines start at y 10, are
                        // spaced by the font height plus 2, and use anchor 17 (TOP | HCENTER).
                        String[] lines = TextResource.wrapText(hintText, GameCanvas.screenWidth - 40, tinyFont, '|');
                        for (int index = 0; index < lines.length; index++) {
                            drawOutlinedText(graphics, lines[index], GameCanvas.screenWidth >> 1, 10 + index * (tinyFont.getHeight() + 2), 17, 0, 16777215);
                        }
                    }
                    break;
                }

                case 22:
                    this.drawMainScreen(graphics);
                    break;
                case 23:
                    this.drawOptions(graphics);
                    break;
                case 24: {
                    Graphics graphics1 = graphics;
                    Sprite[] sprites = Sprite.table[118];
                    Sprite[] sprites1 = Sprite.table[119];
                    Sprite[] sprites2 = Sprite.table[120];
                    sprites1[0].draw(graphics1, 35, 100);
                    sprites2[2].draw(graphics1, 35 + (sprites1[0].width - sprites2[0].width) / 2 + 2,
                            100 + (sprites1[0].height - sprites2[0].height) / 2 - 6);
                    int xPos = 35 + sprites1[0].width + 5;
                    int yPos = 100 - (sprites[0].height - sprites1[0].height) / 2;
                    sprites[0].draw(graphics1, xPos, yPos);
                    sprites[0].draw(graphics1, GameCanvas.screenWidth - 35 - sprites[0].width, yPos);
                    Sprite.table[121][1].draw(graphics1,
                            GameCanvas.screenWidth - 35 - sprites[0].width + (sprites[0].width - Sprite.table[121][1].width) / 2, yPos + 3);
                    int idx = xPos + (sprites[0].width - sprites1[0].width) / 2;
                    int yTop = yPos - (sprites1[0].height - 2);
                    sprites1[0].draw(graphics1, idx, yTop);
                    sprites2[0].draw(graphics1, idx + (sprites1[0].width - sprites2[0].width) / 2,
                            yTop + (sprites1[0].height - sprites2[0].height) / 2 - 4);
                    int yBottom = 100 - (sprites[0].height - sprites1[0].height) / 2 + sprites[0].height + 1;
                    sprites1[0].draw(graphics1, idx, yBottom);
                    sprites2[1].draw(graphics1, idx + (sprites1[0].width - sprites2[0].width) / 2,
                            yBottom + (sprites1[0].height - sprites2[0].height) / 2 - 4);
                    int xRight = 35 + sprites[0].width + sprites1[0].width + 10;
                    sprites1[0].draw(graphics1, xRight, 100);
                    sprites2[3].draw(graphics1, xRight + (sprites1[0].width - sprites2[0].width) / 2 + 3,
                            100 + (sprites1[0].height - sprites2[0].height) / 2 - 6);
                    break;
                }

                case 31: {

                    // The clip is reset to the canvas size because an earlier paint step may leave
                    // it narrower.
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    Sprite stripeSprite = Sprite.table[98][0];
                    int x = this.bounceOffset;
                    int y;
                    if ((y = screenHeight - stripeSprite.height) > 0) {
                        graphics.fillRect(0, 0, screenWidth, y);
                    }
                    for (; x < screenWidth; x += stripeSprite.width) {
                        stripeSprite.draw(graphics, x, y);
                    }
                    break;
                }
                case 32: {
                    Sprite stripeSprite = Sprite.table[98][0];
                    for (int x = this.bounceOffset; x < screenWidth; x += stripeSprite.width) {
                        stripeSprite.draw(graphics, x, 0);
                    }

                    graphics.setColor(-1);
                    String tip = "确定退出游戏？";
                    int centerX = GameCanvas.screenWidth >> 1;
                    int centerY = GameCanvas.screenHeight >> 1;
                    // The text is centred horizontally with its top at the vertical middle.
                    graphics.drawString(tip, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default:
                    break;
            }
        }
        int yPos = 20;
        // Lays out itemIndex items top to bottom from y 20. Each type adds its own spacing, and
        // the loop adds 4 more after every item.
        for (int index = 0; index < itemIndex; index++) {
            switch (itemTypes[index]) {
                case 0:
                    if (cursorSprites[index] != null) {
                        // Images are drawn 20 px above the running y, so the first one sits at the
                        // top edge.
                        cursorSprites[index].draw(graphics, screenWidth - cursorSprites[index].width >> 1, yPos - 20);
                    }
                    if (cursorSprites[index] != null) {
                        yPos += cursorSprites[index].height;
                    }
                    yPos += 4;
                    break;
                case 3:
                    graphics.setColor(15654382);
                    if (wrappedLines[index] != null) {
                        int start = 0;
                        int length = wrappedLines[index].length;
                        // Paging happens only when hasMenu is set, because the assignments inside
                        // the condition run only then. Example: 11 lines, itemsPerPage 5 and
                        // currentPage 2 give start 10 and an end clamped from 15 to 11, which is
                        // one line.
                        if (hasMenu && (length = (start = currentPage * itemsPerPage) + itemsPerPage) > wrappedLines[index].length) {
                            length = wrappedLines[index].length;
                        }
                        for (int line = start; line < length; line++) {
                            graphics.drawString(wrappedLines[index][line], screenWidth >> 1, yPos + textOffset - 1, 17);
                            yPos += cellHeight;
                        }
                    } else if (captions[index] != null) {
                        graphics.setFont(smallFont);
                        // Only the first caption-only text item gets a shadow copy, drawn 1 px
                        // left and 1 px down in tinyFont. After the shadow the colour switches, so
                        // the main string draws lighter. Later items keep the current colour and
                        // smallFont.
                        if (firstFlag != 0) {
                            firstFlag = 0;
                            graphics.setColor(-11903629);
                            graphics.setFont(tinyFont);
                            graphics.drawString(captions[index], (screenWidth >> 1) - 1, yPos + textOffset + 1 - 1, 17);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(captions[index], screenWidth >> 1, yPos + textOffset - 1, 17);
                        yPos += cellHeight;
                    }
                    yPos += 4;
                    break;
                case 4:
                    // The separator spans 100/255 of the screen width and is centred. Example: a
                    // width of 240 gives a 94 px line starting at x 73.
                    int barWidth = screenWidth * 100 / 255;
                    int barX = screenWidth - barWidth >> 1;
                    int barY = yPos + 2;
                    graphics.setColor(16777215);
                    graphics.drawLine(barX, barY, barX + barWidth, barY);
                    yPos += 4;
                    break;
                case 5:
                    yPos += 2;
                    break;
                default:
                    // lineIndex counts only selectable rows, so selectedRow, alphas and the
                    // visible window all use it. The selected row's top y is stored in indexCopy,
                    // and it is copied to contentY only once each time flagC is raised.
                    if (lineIndex == selectedRow) {
                        indexCopy = yPos;
                        if (flagC) {
                            contentY = indexCopy;
                            flagC = false;
                        }
                        // The width is measured with smallFont plus textPadding, whatever font is
                        // set when the row is drawn.
                        selectedTextWidth = smallFont.stringWidth(captions[index]) + textPadding;
                    }
                    // Rows outside firstVisibleLine..lastLine take no height, because subtracting
                    // 4 here cancels the 4 added after the switch. The upper bound is inclusive,
                    // so visibleCount + 1 rows show. Example: firstVisibleLine 2 and visibleCount
                    // 4 draw rows 2 through 6.
                    if (lineIndex < firstVisibleLine || lineIndex > lastLine) {
                        yPos -= 4;
                        // The up arrow is drawn once, just above where the first visible row
                        // lands; arrowShown stops later hidden rows from repeating it.
                        if (lineIndex < firstVisibleLine && arrowShown == 0) {
                            arrowShown = 1;
                            levelSprites[1].draw(graphics, screenWidth - levelSprites[1].width >> 1, yPos - levelSprites[1].height - 3);
                        }
                        // Every hidden row below the window draws the down arrow. Those rows add
                        // no height, so the arrows all land on the same spot.
                        if (lineIndex > lastLine) {
                            arrowShown = 1;
                            levelSprites[0].draw(graphics, screenWidth - levelSprites[1].width >> 1, yPos + 3);
                        }
                    } else {
                        int color;
                        // A value of 255 draws white. Lower values are tinted towards blue by
                        // taking 37 off red and 48 off green, clamped at 0. Example: 200 gives
                        // (163, 152, 200). setColor(r, g, b) rejects components above 255, so
                        // alphas entries must stay within 0..255.
                        if ((color = alphas[lineIndex]) != 255) {
                            int r;
                            if ((r = color - 37) < 0) {
                                r = 0;
                            }
                            int g;
                            if ((g = color - 48) < 0) {
                                g = 0;
                            }
                            graphics.setColor(r, g, color);
                        } else {
                            graphics.setColor(color, color, color);
                        }
                        graphics.drawString(captions[index], screenWidth >> 1, yPos + textOffset - 1, 17);
                        yPos += cellWidth;
                        // The index check keeps the lookahead inside itemTypes. A row followed by
                        // a type 3 text item moves up 8 px so the text sits closer to it.
                        if (index != itemIndex - 1 && itemTypes[index + 1] == 3) {
                            yPos -= 8;
                        }
                    }
                    lineIndex++;
                    break;
            }
            yPos += 4;
        }

        // && binds tighter than ||. The left softkey shows when ready is set, or when isSecondType
        // is false, pageIndex >= 0 and the mode is not 18.
        if (ready || !isSecondType && pageIndex >= 0 && currentMode != 18) {
            Sprite sprite;
            (sprite = Sprite.table[116][0]).draw(graphics, 0, screenHeight - sprite.height);
        }
        if (showRightArrow) {
            Sprite sprite;
            (sprite = Sprite.table[116][1]).draw(graphics, screenWidth - sprite.width, screenHeight - sprite.height);
        }

    }


}
