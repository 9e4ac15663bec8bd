import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 implements Runnable {

    private Image[] images = new Image[4];
    private String[] hints;
    private static int pendingCount;
    private int visibleRows = 6;
    public int selectedIndex;
    private int confirmState = 0;
    private static boolean cursorVisible;
    private static boolean confirmPending;
    private static boolean flagC;
    private static boolean[] flags = new boolean[3];
    private static byte[] byteFlags = new byte[3];
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font tinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static byte cellWidth = 18;
    public static byte cellHeight = 15;
    private String[] statLines = new String[5];
    public static Unit currentGame;
    public static byte gameMode;
    private static boolean splashShown;
    public boolean animating;
    private static long[] timesB;
    public static GameCanvas canvas;
    public static byte levelCount;
    public static byte lastCode;
    private static String statusText;
    private static Sprite currentScreen2;
    public static Sprite currentScreen;
    public static boolean flashOn;
    public static long elapsedTime2;
    private static boolean pauseFrame;
    private static long splashStartTime;
    private static byte currentIndex;
    private static boolean ready;
    private static boolean showRightArrow;
    private static byte[] savedPositions;
    private static int[] savedRows;
    private static int itemCount;
    private static long lastTick;
    private static long pulseStart;
    private static long frameTimer;
    private static boolean cancelled;
    private boolean levelReady;
    public int screenWidth;
    public int screenHeight;
    public byte gameState = -1;
    private Sprite logoSprite;
    private short[] itemPositions;
    private byte[] itemLife;
    private byte[] itemDecay;
    private byte[] itemStep;
    private boolean inGame;
    private int spawnCount = 5;
    private int spawnRate = 1;
    public byte hudOffset = 20;
    public boolean embedded;
    private byte[] itemTypes;
    private String[] captions;
    private String[][] wrappedLines;
    private Sprite[] cursorSprites;
    private int[] alphas;
    public static byte currentMode;
    private byte itemIndex;
    private int visibleCount;
    private int scrollLimit;
    private int count;
    private int selectedRow;
    private int firstVisibleLine;
    private int contentY;
    private boolean hasScrollbar;
    private int itemsPerPage;
    private int pageCount;
    private int currentPage;
    private String pageTitle;
    private boolean hasMenu;
    private int leftX;
    private int scrollOffsetY;
    private boolean clearOnNext;
    private long elapsedTime;
    private int fadeSteps;
    private long lastStepTime;
    private boolean fadeDone = true;
    private int fadeOffset;
    private byte fadeDirection = 1;
    private boolean fadeActive = true;
    private long lastFadeTime;
    private Item[] leftItems = null;
    private Item[] rightItems = null;
    private byte panelIndex = 0;
    private byte[] taskIndices;
    public static String noticeText;
    public static int menuRow;
    public static boolean pageTouched;
    private boolean checkedFirst;
    private boolean checkedSecond;
    private boolean checkedThird;
    private boolean checkedFourth;
    private boolean checkedFifth;
    private static StringBuffer textBuffer;
    static byte currentMenu;
    private int pageTimer = 0;
    private byte subPage = 0;
    int touchOffset = 0;
    int touchDelta;
    boolean touchMoved = false;
    private boolean mapDirty = false;
    private Unit characterView;
    private byte characterDirection = 1;
    private int taskCursor = 0;
    private int animFrame;
    public static int[] cachedRows;

    public void tick() {
        long startTime = System.currentTimeMillis();
        updateBlink();
        long now = System.currentTimeMillis();
        // On the first call the timer is set 40 ms ahead. The first frame change then comes about
        // 120 ms later, and after that every tick more than 80 ms since the last. animFrame cycles
        // 0, 1, 2.
        if (frameTimer == 0L) {
            frameTimer = now + 40L;
        }
        if (now - frameTimer > 80L) {
            frameTimer = now;
            animFrame++;
            if (animFrame > 2) {
                animFrame = 0;
            }
        }
        // State 1 only updates the timers and does nothing else.
        if (gameState == 1) {
            return;
        }
        if (gameState != -1 && gameState != -2) {
            if (gameState == 2) {
                handleKeys();
                int drifting = 0;
                for (int i = 0; i < itemLife.length; i++) {
                    if (itemLife[i] == 0) {
                        // spawnCount is used as the modulus below, so it is forced to 1 here
                        // before it can reach randomModulo as zero.
                        if (spawnCount == 0) {
                            spawnCount = 1;
                            spawnRate = 0;
                        }
                        itemLife[i] = 127;
                        // Positions are interleaved: x at 2i and y at 2i+1. itemPositions must
                        // therefore be twice as long as itemLife.
                        itemPositions[i << 1] = (short) Actor.randomModulo(screenWidth);
                        itemPositions[(i << 1) + 1] = (short) Actor.randomModulo(screenHeight);
                        itemDecay[i] = (byte) (Actor.randomModulo(5) + 5);
                        itemStep[i] = drifting != 0
                                ? (byte) (spawnRate * (Actor.randomModulo(spawnCount) + spawnCount))
                                : (byte) 0;
                    } else {
                        itemPositions[i << 1] -= itemStep[i];
                        // Life is a byte that counts down from 127 by the 5 to 9 chosen at spawn.
                        // With a decay of 9 it reads 1 after 14 ticks and -8 on the 15th, which is
                        // clamped to 0 so the slot respawns on the next tick.
                        itemLife[i] -= itemDecay[i];
                        if (itemLife[i] < 0) {
                            itemLife[i] = 0;
                        }
                    }
                }
                // Once loading has finished, any pending touch is dropped so it is not applied to
                // the newly ready level.
                if (GameCanvas.loadStep == GameCanvas.loadTotal) {
                    levelReady = true;
                    if (GameCanvas.touchPressed != null) {
                        GameCanvas.touchPressed = null;
                    }
                }
            }
            if (gameState == 3) {
                if ((GameCanvas.keyState & 0x40) != 0) {
                    try {
                        ((MIDlet) Main.instance).platformRequest(SmsItem.extraTitle);
                        ((MIDlet) Main.instance).notifyDestroyed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A gameState of 2 set here is handled on the next tick, because the state 2 block
                // above has already been passed this tick.
                if ((GameCanvas.keyState & 0x80) != 0) {
                    if (currentMenu == 1) {
                        gameState = 2;
                    } else {
                        Main.requestShutdown();
                    }
                }
            }
            if (gameState == -3) {
                animating = false;
                elapsedTime += 50L;
                // elapsedTime moves a fixed 50 per tick, and the test is strictly greater than 50.
                // The fade therefore steps only every second tick: a difference of 50 fails and
                // 100 passes.
                if (fadeActive && elapsedTime - lastFadeTime > 50L) {
                    lastFadeTime = elapsedTime;
                    fadeOffset += fadeDirection;
                    // Reaching zero stops the fade and parks the offset at -1, outside the normal
                    // range.
                    if (fadeOffset <= 0) {
                        fadeActive = false;
                        fadeOffset = -1;
                    } else if (fadeOffset >= ((Sprite) null).frameCount >> 1) {
                        fadeOffset = ((Sprite) null).frameCount >> 1;
                        fadeActive = false;
                        fadeDirection = -1;
                    }
                }
                // The same fixed clock applies here. A gap of 50 is not over 70 but 100 is, so
                // fadeSteps drops once every two ticks. When it reaches zero the fade is re-armed.
                if (elapsedTime - lastStepTime > 70L && !fadeDone) {
                    lastStepTime = elapsedTime;
                    fadeSteps--;
                    if (fadeSteps <= 0) {
                        fadeDone = true;
                        fadeActive = true;
                    }
                }
            }
            return;
        }
        if (inGame) {
            // The first tick in this state only sets the flag and returns, so one frame is drawn
            // before the 2000 ms wait starts.
            if (!splashShown) {
                splashShown = true;
                return;
            }
            if (!pauseFrame) {
                if (splashStartTime == 0L) {
                    splashStartTime = startTime;
                }
                // The wait is measured from the first timed tick's start time. Once it passes,
                // this tick only sets pauseFrame, and the screen swap happens on the following
                // tick.
                if (startTime - splashStartTime > 2000L) {
                    pauseFrame = true;
                    return;
                }
            } else {
                // Keys are cleared and the old screen is set to state 1 and repainted before the
                // new screen replaces it. A key held during the swap is therefore not seen by the
                // new screen.
                currentScreen2 = null;
                GameCanvas.keyState = 0;
                ((GameCanvas2) canvas.currentScreen).gameState = 1;
                GameCanvas.repaintNow();
                canvas.currentScreen = new GameCanvas2((byte) 2);
            }
        }
    }

    public final void openPage(byte page, boolean restore) {
        if (!embedded && page > 0) {
            Sprite.spriteLookup(98);
        }
        pageTimer = 0;
        touchOffset = 0;
        touchDelta = 0;
        pageTouched = false;
        touchMoved = false;
        leftX = screenWidth - 40;
        // Rows of text that fit between the HUD margins and two button heights. For example, a
        // height of 320 with hudOffset 20 and the default cell sizes gives (320 - 40 - 44) / 15 =
        // 15. This must stay above zero because showDialog divides by it.
        itemsPerPage = (screenHeight - 2 * hudOffset - 2 * (cellWidth + 4)) / cellHeight;
        if (Game.activeScreen == this) {
            itemsPerPage = itemsPerPage;
        }
        hasScrollbar = false;
        hasMenu = false;
        // remember where the previous page was scrolled to
        if (!restore && GameCanvas2.currentMode != -1) {
            // Two bytes are kept per mode (row, first line) and one int per mode (content offset).
            // Both arrays must be sized for the largest page number, and a row above 127 would
            // wrap when cast to byte.
            savedPositions[GameCanvas2.currentMode << 1] = (byte) selectedRow;
            savedPositions[(GameCanvas2.currentMode << 1) + 1] = (byte) firstVisibleLine;
            savedRows[GameCanvas2.currentMode] = contentY;
        }
        setTransition(false, true);
        // Each add call pre-increments itemIndex from -1, so the first item lands at 0 and a page
        // can hold at most 20 items.
        itemTypes = new byte[20];
        captions = new String[20];
        cursorSprites = new Sprite[20];
        alphas = new int[20];
        wrappedLines = new String[20][];
        this.itemIndex = -1;
        itemCount = 0;
        switch (page) {
            case 0:
                refreshLogo();
                if (this.logoSprite != null) {
                    this.itemIndex = (byte) (this.itemIndex + 1);
                    this.itemTypes[this.itemIndex] = 0;
                    this.cursorSprites[this.itemIndex] = this.logoSprite;
                    addSpacer(true);
                }
                // When embedded, page 0 falls through into the page 20 setup.
                if (!embedded) {
                    setTransition(false, false);
                    break;
                }
            case 20:
                setTransition(false, true);
                break;
            case 1:
                setTransition(false, true);
                break;
            case 2:
                {
                    Entity node = ((Entity) null).next;
                    addSpacer(true);
                    for (; node != null; node = node.next) {
                        addButton((String) node.value);
                    }
                    setTransition(false, true);
                    break;
                }
            case 3:
                statLines[0] = Integer.toString(Actor.level);
                statLines[1] = Long.toString(Actor.experience) + "/"
                        + Integer.toString(((Actor) Game.activeScreen.player).nextExperience);
                statLines[2] = Integer.toString(((Actor) Game.activeScreen.player).defense);
                statLines[3] = Integer.toString(((Actor) Game.activeScreen.player).minAttack) + "~"
                        + Integer.toString(Game.activeScreen.player.maxAttack);
                // attackInterval must be nonzero. An interval of 4 shows "25%".
                statLines[4] = Integer.toString(100 / ((Actor) Game.activeScreen.player).attackInterval) + "%";
                GameCanvas2.cursorVisible = true;
                break;
            case 4:
                // One row per four owned items, with a minimum of two: 10 items gives 2 rows.
                this.visibleRows = Unit.ownedItems.size() / 4;
                if (this.visibleRows < 2) {
                    this.visibleRows = 2;
                }
                break;
            case 5:
                taskCursor = 0;
                if (unlockedTaskCount() != 0) {
                    // The array is sized by unlockedTaskCount(), so that count must match the
                    // number of tasks flagged unlocked below. The loop uses a byte index, which
                    // limits the task list to 127 entries.
                    taskIndices = new byte[unlockedTaskCount()];
                    int filled = 0;
                    for (byte taskIndex = 0; taskIndex < Unit.tasks.size(); taskIndex++) {
                        Task task = (Task) Unit.tasks.elementAt(taskIndex);
                        if (task.unlocked) {
                            taskIndices[filled] = taskIndex;
                            filled++;
                        }
                    }
                    selectedIndex = taskIndices[0];
                }
                break;
            case 6:
                itemCount = 7;
                visibleCount = 5;
                firstVisibleLine = 0;
                selectedRow = 0;
                break;
            case 8:
                leftItems = new Item[11];
                rightItems = new Item[12];
                // Left ids run 0 to 10 and right ids 12 to 23. Id 11 is in neither list.
                for (int i = 0; i < 11; i++) {
                    leftItems[i] = new Item((byte) i, (byte) 0);
                }
                for (int i = 12; i < 24; i++) {
                    rightItems[i - 12] = new Item((byte) i, (byte) 0);
                }
                break;
            case 9:
                this.hints = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u7ecf\u9a8c\u52a0\u500d",
                        "\u8fde\u5347\u4e09\u7ea7"};
                itemCount = 3;
                visibleCount = 3;
                firstVisibleLine = 0;
                selectedRow = 0;
                GameCanvas2.cursorVisible = false;
                break;
            case 10:
            case 33:
                itemCount = 3;
                setTransition(true, true);
                break;
            case 11:
                Sprite.prepareInfo();
                showMessageById(Sprite.infoText, 254, false);
                break;
            case 12:
                showMessageById(SmsItem.aboutText, 257, false);
                break;
            case 15:
                if (embedded) {
                    addLabel("");
                    addLabel("");
                    addLabel("");
                    addLabel(Entity.getText(246));
                } else {
                    showDialog("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                            "\u6e38\u620f\u9891\u9053\u94fe\u63a5", true);
                }
                setTransition(true, true);
                break;
            case 16:
                {
                    setTransition(false, false);
                    if (lastCode < 45) {
                        addLabel("");
                        addLabel(Entity.getText(204));
                        addSpacer(false);
                        addLabel(Entity.getText(200) + ' ' + Unit.currentStage);
                        addLabel(Entity.getText(205) + ' ' + Game.activeScreen.player.name);
                        addLabel(Entity.getText(206) + ' ' + (Actor.earned - Actor.spent));
                        addLabel(Entity.getText(201) + ' ' + Game.formatTime(Game.playTime));
                        addLabel(Entity.getText(202) + ' ' + Actor.bossKills);
                        addLabel(Entity.getText(203) + ' ' + (Actor.enemyKills + Actor.bossKills));
                        break;
                    }
                    addLabel("");
                    addLabel("");
                    addLabel("");
                    break;
                }
            case 17:
                setTransition(false, true);
                break;
            case 18:
                flagC = true;
                clearOnNext = true;
                confirmPending = true;
                this.scrollOffsetY = screenHeight;
                if (confirmPending) {
                    setTransition(false, true);
                } else {
                    setTransition(true, false);
                }
                confirmPending = false;
                break;
            case 19:
                showDialog(null, null, false);
                break;
            case 21:
                if (!Game.normalModeCleared) {
                    noticeText = "\u5b8c\u6210\u666e\u901a\u6a21\u5f0f\u624d\u53ef\u9009\u62e9\u56f0\u96be\u6a21\u5f0f";
                }
                Sprite.release(Sprite.modeSelectId);
                setTransition(false, false);
                break;
            case 22:
                // currentGame is static, so the board images and the map unit are loaded only on
                // the first visit. An image that fails to load leaves the remaining slots
                // unfilled, but setup still continues.
                if (currentGame == null) {
                    try {
                        for (int i = 0; i < 4; i++) {
                            images[i] = Image.createImage("/mainMap_Board" + i + ".png");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Sprite.spriteLookup(126);
                    Sprite.spriteLookup(Sprite.mapBoardId);
                    currentGame = new Unit(Sprite.mapBoardId);
                }
                if (embedded) {
                    updateMenuRow(lastCode);
                } else {
                    menuRow = 0;
                }
                currentGame.playScene(menuRow, 0, true, true);
                resetMessage();
                mapDirty = false;
                break;
            case 23:
                Sprite.release(Sprite.mapScreenId);
                Sprite.spriteLookup(Sprite.characterFrameId);
                Sprite.spriteLookup(Sprite.characterIconId);
                Sprite.spriteLookup(Sprite.characterTextId);
                Sprite.spriteLookup(Sprite.characterId);
                Sprite.spriteLookup(Sprite.characterPartsId);
                Sprite.spriteLookup(Sprite.characterEffectId);
                // The character view is created once and reused. Each visit resets it to action 0
                // in the current direction.
                if (characterView == null) {
                    characterView = new Unit(Sprite.characterId);
                    characterView.setAction(0);
                    characterView.playScene(characterView.currentAction, characterDirection, true, true);
                    break;
                }
                characterView.setAction(0);
                characterView.playScene(characterView.currentAction, characterDirection, true, true);
                break;
            case 31:
                setTransition(false, true);
                break;
            case 32:
                setTransition(true, true);
                break;
            default:
                break;
        }
        selectedRow = 0;
        GameCanvas2.currentMode = page;
        // This turns the last used index into the item count.
        this.itemIndex = (byte) (this.itemIndex + 1);
        scrollLimit = this.itemIndex;
        count = 0;
        // item types: 0 image, 1 button, 2 paged button, 3 label, 4 and 5 spacers
        for (int i = 0; i < this.itemIndex; i++) {
            if (itemTypes[i] == 0) {
                // images are not selectable
            } else if (itemTypes[i] == 3) {
                // labels are not selectable
            } else if (itemTypes[i] != 4 && itemTypes[i] != 5) {
                count++;
                // Only buttons and paged buttons count as selectable. scrollLimit becomes the
                // index of the (selectedRow + 1)th selectable item, which here is the first one
                // because selectedRow is 0. It stays at the item count if there is none.
                if (selectedRow + 1 == count) {
                    scrollLimit = i;
                }
            }
        }
        tinyFont.getSize();
        firstVisibleLine = selectedRow;
        updateAlphas(true);
        contentY = hudOffset;
        // The offset sums the heights of the items above the selection. Images add their frame
        // height plus 4, labels add cellHeight + 4 (19), and the rest add cellWidth + 4 (22). A 40
        // pixel logo plus a spacer puts the first button at 20 + 44 + 22 = 86.
        for (int i = 0; i < scrollLimit; i++) {
            if (itemTypes[i] == 0) {
                if (cursorSprites[i] != null) {
                    contentY += cursorSprites[i].frameCount + 4;
                }
            } else if (itemTypes[i] == 3) {
                contentY += cellHeight + 4;
            } else {
                contentY += cellWidth + 4;
            }
        }
        // A restore replaces the computed position with what was saved for this page, using the
        // same indexing as the save above.
        if (restore) {
            selectedRow = savedPositions[page << 1];
            firstVisibleLine = savedPositions[(page << 1) + 1];
            contentY = savedRows[page];
        }
        // Every item ends at alpha 127, whatever updateAlphas set.
        for (int i = 0; i < alphas.length; i++) {
            alphas[i] = 127;
        }
    }

    private static void setTransition(boolean ready, boolean revealRight) {
        GameCanvas2.ready = ready;
        showRightArrow = revealRight;
    }

    private void showMessageById(String message, int textId, boolean confirm) {
        this.showDialog(message, Entity.getText(textId), false);
    }

    private void showDialog(String message, String title, boolean confirm) {
        this.hasMenu = true;
        String[] lines = Entity.wrapText(message, this.leftX, smallFont);
        // Ceiling division: 32 lines at 15 per page gives 3 pages.
        int pages = lines.length / this.itemsPerPage;
        if (pages * this.itemsPerPage < lines.length) {
            ++pages;
        }

        // A multi-page message gets a selectable paged button (type 2) so pages can be turned. A
        // single page gets a plain label. currentIndex remembers which one was added.
        if (pages > 1) {
            currentIndex = this.addButton("");
            this.itemTypes[currentIndex] = 2;
        } else {
            currentIndex = this.addLabel("");
        }

        setTransition(confirm, !confirm);
        this.addSpacer(false);
        this.currentPage = 0;
        this.pageCount = lines.length / this.itemsPerPage;
        if (this.pageCount * this.itemsPerPage < lines.length) {
            ++this.pageCount;
        }

        // The wrapped lines go in their own label slot, after the spacer, with no caption.
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 3;
        this.wrappedLines[this.itemIndex] = lines;
        this.pageTitle = title;
        this.refreshCaption();
    }

    private byte addLabel(String text) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 3;
        this.captions[this.itemIndex] = text;
        return this.itemIndex;
    }

    private byte addButton(String text) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 1;
        this.captions[this.itemIndex] = text;
        // Only buttons add to itemCount. Labels and spacers do not.
        ++itemCount;
        return this.itemIndex;
    }

    private byte addSpacer(boolean wide) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = wide ? (byte) 5 : (byte) 4;
        return this.itemIndex;
    }

    public static void updateBlink() {
        long now = System.currentTimeMillis();
        // On the first call pulseStart is set 250 ms ahead, so its 500 ms cycle runs half a period
        // out of phase with lastTick. lastTick is set on this same call because its difference
        // from zero exceeds 500.
        if (lastTick == 0L) {
            pulseStart = now + 250L;
        }
        if (now - lastTick > 500L) {
            lastTick = now;
            // This toggles every 500 ms. flashOn below toggles every 200 ms.
            cancelled = !cancelled;
        }
        if (now - pulseStart > 500L) {
            pulseStart = now;
        }
        if (now - elapsedTime2 > 200L) {
            elapsedTime2 = now;
            flashOn = !flashOn;
        }
    }

    /**
     * Options 0 to 4 map to the five check flags in order. Any other value reads as unchecked.
     */
    private boolean isOptionChecked(int option) {
        switch (option) {
            case 0:
                if (checkedFirst) {
                    return true;
                }
                break;
            case 1:
                if (checkedSecond) {
                    return true;
                }
                break;
            case 2:
                if (checkedThird) {
                    return true;
                }
                break;
            case 3:
                if (checkedFourth) {
                    return true;
                }
                break;
            case 4:
                if (checkedFifth) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The index must be within ownedItems. Types 0 to 8 are known and anything else is not.
     */
    private static boolean isKnownItemType(int index) {
        Item item = (Item) Unit.ownedItems.elementAt(index);
        switch (item.type) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return true;
            default:
                return false;
        }
    }
}
