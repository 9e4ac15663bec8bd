import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Screen and menu state shared across many modes. Much of it is static, so it outlives any single
 * instance. The ((Game) this) casts below require the running instance to be a Game.
 */
public class GameCanvas2 implements Runnable {
   private Image[] images = new Image[4];
   private String[] lines;
   private static int pendingCount;
   private int visibleRows = 6;
   private static int scrollPosition;
   public int selectedIndex;
   private int slotConfirm = 0;
   private int subIndex = 0;
   private static boolean cursorVisible;
   private static boolean choiceMade;
   private static boolean extraFlag;
   public static boolean cheatOneEntered = false;
   private static boolean musicEnabled = true;
   public static boolean cheatTwoEntered = false;
   public static boolean cheatThreeEntered = false;
   private static String[] saveSlotNames = {"player0", "player1", "player2"};
   private static boolean[] slotUsed = new boolean[3];
   private static byte[] slotLevels = new byte[3];
   private static byte[] slotDifficulties = new byte[3];
   private static String[] slotLabels = new String[3];
   private static String[] captions;
   public static final Font titleFont = Font.getFont(0, 1, 16);
   public static byte lineHeight = 18;
   public static byte smallLineHeight = 15;
   public static Unit currentGame;
   public static byte gameMode;
   private static boolean skipNext;
   public static GameCanvas canvas;
   private static byte stageIndex;
   public static byte lastCode;
   private static String statusText;
   public static Sprite cursorSprite;
   public static long timestamp;
   private static byte specialRow;
   private static boolean loadedFlag;
   private static int itemCount;
   private static int pageIndex;
   private static boolean pendingRedraw;
   public int offsetX;
   public int offsetY;
   public byte gameState = -1;
   private Sprite[] cells;
   private boolean initialized;
   public byte hudOffset = 20;
   public boolean embedded;
   private byte[] itemTypes;
   public static byte currentMode;
   private byte itemIndex;
   private int visibleCount;
   private int listHeight;
   private int selectedRow;
   private int firstVisibleLine;
   private int contentY;
   private int targetY;
   private int smoothOffset = 50;
   private int selectedTextWidth;
   private int pageCount;
   private int currentPage;
   private int scrollY;
   private boolean answerCorrect;
   private int bounceOffset;
   private boolean isSecondType;
   private int subState = 0;
   private Item[] leftButtons = null;
   private Item[] altSlotItems = null;
   private byte activeButton = 0;
   private byte[] enabledIndices;
   public static int menuRow;
   public static boolean needsUpdate;
   private int shopTab = 0;
   private int shopSelection = 0;
   public static boolean busy;
   static boolean increaseRequested;
   static boolean cancelRequested;
   private boolean hasFirst;
   private boolean hasSecond;
   private boolean autoAdvance;
   private boolean downPressed;
   private boolean hasFifth;
   public static boolean equipWarning;
   private static final int[] digitKeyCodes;
   private static final String[] cheatCodes;
   private static StringBuffer logBuffer;
   public static byte introLayout;
   static byte currentMenu;
   private int menuDelay = 36;
   private int idleTicks = 0;
   private boolean layoutDone = false;
   int animTick = 0;
   int animStep;
   private boolean itemSelected = false;
   private int confirmStep = 0;
   private int quantity = 1;
   private int quantityColumn = 0;
   private int altValue = 1;
   private int mainValue = 0;
   boolean canAct = true;
   boolean actionDone = false;
   private boolean buyingMode = false;
   private boolean showPrimaryList = true;
   public static boolean warnOnExit;
   private byte animFrame2 = 0;
   private boolean settled = false;
   private Unit leftPanel;
   private Unit activePanel;
   private byte focus = 1;
   private int choice = 0;
   private byte selectPhase = 0;
   private int pendingSlot = -1;
   private int pendingAction = 0;
   private int dialogType = 8;
   private boolean confirmed = false;
   private boolean dialogOpen = false;
   private int animIndex = 0;
   static byte cursor;
   private byte extraOffset = 0;
   private byte extraCount = 0;
   private byte extraSelected = 0;
   private byte extraPage = 0;
   public static long[] timeStamps;
   public static int[] counters;

   /**
    * Reads GameCanvas.keyState once per tick and acts on it according to currentMode. Most
    * branches set keyState to 0 after acting, so a held key is handled only once.
    */
   public final void handleKeys() {
      int keys = GameCanvas.keyState;
      // Bits used: 2 up, 4 down, 8 left, 16 right, 32 or 64 fire, 128 back. The five extra keys
      // are 4096, 16384, 8192, 1024 and 2048.
      boolean up = (keys & 2) != 0;
      boolean down = (keys & 4) != 0;
      boolean left = (keys & 8) != 0;
      boolean right = (keys & 16) != 0;
      boolean fire = (keys & 96) != 0;
      boolean back = (keys & 128) != 0;
      hasFirst = (keys & 4096) != 0;
      hasSecond = (keys & 16384) != 0;
      autoAdvance = (keys & 8192) != 0;
      downPressed = (keys & 1024) != 0;
      hasFifth = (keys & 2048) != 0;
      // While the warning is up, fire only sets actionDone and no other input is handled.
      if (equipWarning && fire) {
         actionDone = true;
         return;
      }

      // Back in mode 6 with no player unit closes the menu without the mission checks below.
      if (Game.activeScreen != null && Game.activeScreen.playerUnit == null && back && currentMode == 6) {
         GameCanvas.keyState = 0;
         ((Game) this).toggleMenu();
         animTick = 0;
         animStep = 0;
         busy = false;
         cursor = 0;
         extraOffset = 0;
         return;
      }

      if (embedded && !needsUpdate && Game.activeScreen != null && Game.activeScreen.playerUnit != null) {
         boolean upgraded = false;
         switch (currentMode) {
            case 3:
            case 5:
            case 6:
               if (Unit.squads != null && ((Turret) Unit.squads.elementAt(selectedIndex)).cooldown > 0) {
                  upgraded = true;
               }

               // During an active mission with warnOnExit set, back raises equipWarning instead of
               // closing the menu. This happens in mission 0 while fewer than three squads are
               // enabled, in mission 1 while the bonus is off, and in mission 2 while the selected
               // squad has no points in its cooldown. Nothing else is handled that tick.
               if (!Game.warningsDisabled && Game.missionType == 0 && Game.missionActive && !busy && enabledSquadCount() < 3 && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               if (Game.missionType == 1 && Game.missionActive && !busy && !Unit.bonus.active && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               if (!Game.warningsDisabled && Game.missionType == 2 && Game.missionActive && !busy && !upgraded && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               if (back) {
                  GameCanvas.keyState = 0;
                  ((Game) this).toggleMenu();
                  animTick = 0;
                  animStep = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
               }
               break;
            case 4:
            case 7:
               if (Unit.squads != null && ((Turret) Unit.squads.elementAt(selectedIndex)).cooldown > 0) {
                  upgraded = true;
               }

               if (!Game.warningsDisabled && Game.missionType == 0 && Game.missionActive && !busy && enabledSquadCount() < 3 && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               if (Game.missionType == 1 && Game.missionActive && !busy && !Unit.bonus.active && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               if (!Game.warningsDisabled && Game.missionType == 2 && Game.missionActive && !busy && !upgraded && back && warnOnExit) {
                  equipWarning = true;
                  return;
               }

               // Modes 4 and 7 differ from 3, 5 and 6 only here: back during a pending
               // confirmation (busy) dismisses the confirmation first.
               if (back) {
                  GameCanvas.keyState = 0;
                  if (busy) {
                     actionDone = true;
                     break;
                  }

                  ((Game) this).toggleMenu();
                  animTick = 0;
                  animStep = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
               }
               break;
            default:
               break;
         }
      }

      // For modes 31, 29 and 21, a back press skips all handling below and falls to the end, which
      // returns to screen 0. Mode 21 also resets currentMenu and animFrame2 there.
      if (currentMode != 31 && currentMode != 29 && currentMode != 21 || !back) {
         if (currentMode == 20 && !embedded && back) {
            enterScreen((byte) 0, false);
         }

         if (currentMode == 32) {
            if (fire) {
               if (Overlay.gameStarted) {
                  gameState = 3;
               } else {
                  Main.quit();
               }
            } else if (back) {
               enterScreen((byte) 0, false);
            }
         }

         if (currentMode == 29) {
            if (up) {
               --subState;
            } else if (down && subState < 0) {
               ++subState;
            }
         }

         // Placed after modes 20, 32 and 29, so those still react while canAct is off.
         if (!canAct) {
            return;
         }

         if (currentMode == 23) {
            // Remembered so that a key choice refused by the check at the end of this block can be
            // rolled back.
            int previousSlot = this.pendingSlot;
            // choice cycles through the five bindable actions 0..4, wrapping at both ends, but
            // only while no key is being picked (phase 0).
            if (left && selectPhase == 0) {
               if (choice > 0) {
                  --choice;
               } else {
                  choice = 4;
               }
            } else if (right && selectPhase == 0) {
               if (choice < 4) {
                  ++choice;
               } else {
                  choice = 0;
               }
            } else if (back) {
               // Back undoes one phase. Phase 2 returns to 1 and discards the picked key; phase 1
               // returns to 0 and also resets choice. In phase 0 back leaves the screen, unless
               // hasFreeSlot() holds, in which case it sets busy instead. A second back while busy
               // sets actionDone.
               switch (selectPhase) {
                  case 0:
                     if (busy) {
                        actionDone = true;
                        break;
                     }

                     if (this.hasFreeSlot()) {
                        busy = true;
                        break;
                     }

                     saveOptions();
                     enterScreen((byte) 0, false);
                     break;
                  case 1:
                     choice = 0;
                     this.pendingSlot = -1;
                     selectPhase = 0;
                     break;
                  case 2:
                     this.pendingSlot = -1;
                     selectPhase = 1;
                     break;
                  default:
                     break;
               }
            } else if (fire) {
               // In phase 0, fire starts picking a key. In phase 1, fire needs a picked key before
               // it moves to confirmation. In phase 2, fire stores the key in the Game field for
               // choice and resets the whole editor.
               switch (selectPhase) {
                  case 0:
                     if (busy) {
                        actionDone = true;
                        break;
                     }

                     selectPhase = 1;
                     break;
                  case 1:
                     if (this.pendingSlot != -1) {
                        selectPhase = 2;
                     }
                     break;
                  case 2:
                     // clearSlot runs on the picked key before the assignment below.
                     this.clearSlot(this.pendingSlot);
                     switch (choice) {
                        case 0:
                           Game.primaryItemKey = (byte) this.pendingSlot;
                           break;
                        case 1:
                           Game.secondaryItemKey = (byte) this.pendingSlot;
                           break;
                        case 2:
                           Game.formationKey = (byte) this.pendingSlot;
                           break;
                        case 3:
                           Game.summonKey = (byte) this.pendingSlot;
                           break;
                        case 4:
                           Game.specialKey = (byte) this.pendingSlot;
                           break;
                        default:
                           break;
                     }

                     pendingAction = 0;
                     selectPhase = 0;
                     choice = 0;
                     this.pendingSlot = -1;
                     break;
                  default:
                     break;
               }
            } else if (autoAdvance) {
               // Each extra key does two jobs. In phase 1 it picks itself as the new binding; in
               // phase 0 it previews the action it is bound to. A new preview starts only when no
               // panel exists or the last one has finished, so a running animation is not cut off.
               if (selectPhase == 1) {
                  this.pendingSlot = 2;
               } else if (activePanel != null && activePanel.finished || activePanel == null) {
                  if (Game.formationKey == 2) {
                     // The formation preview cycles dialogType 8 → 9 → 10 → 8 and passes it to
                     // setStage.
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 2) {
                     if (activePanel != null && activePanel.finished || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.setAnimation(0);
                              activePanel.setState(activePanel.idleFrame, focus, true, true);
                              break;
                           case 9:
                              activePanel = new Unit(Sprite.rangedUnit);
                              activePanel.setAnimation(0);
                              activePanel.setState(activePanel.idleFrame, focus, true, true);
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.setAnimation(23);
                              activePanel.setState(0, focus, true, true);
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 2 && !dialogOpen) {
                     // Once dialogOpen is set, no further special previews start from this method.
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.setAnimation(21);
                     activePanel.setState(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.setState(leftPanel.actionFrame, focus, true, false);
                  }
               }
            } else if (downPressed) {
               if (selectPhase == 1) {
                  this.pendingSlot = 3;
               } else if (activePanel != null && activePanel.finished || activePanel == null) {
                  if (Game.formationKey == 3) {
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 3) {
                     if (activePanel != null && activePanel.finished || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.setAnimation(0);
                              activePanel.setState(activePanel.idleFrame, focus, true, true);
                              break;
                           case 9:
                              confirmed = true;
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.setAnimation(23);
                              activePanel.setState(0, focus, true, true);
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 3 && !dialogOpen) {
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.setAnimation(21);
                     activePanel.setState(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.setState(leftPanel.actionFrame, focus, true, false);
                  }
               }
            } else if (hasFifth) {
               if (selectPhase == 1) {
                  this.pendingSlot = 3;
               } else if (activePanel != null && activePanel.finished || activePanel == null) {
                  if (Game.formationKey == 4) {
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 4) {
                     if (activePanel != null && activePanel.finished || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.setAnimation(0);
                              activePanel.setState(activePanel.idleFrame, focus, true, true);
                              break;
                           case 9:
                              activePanel = new Unit(Sprite.rangedUnit);
                              activePanel.setAnimation(0);
                              activePanel.setState(activePanel.idleFrame, focus, true, true);
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.setAnimation(23);
                              activePanel.setState(0, focus, true, true);
                              leftPanel.setState(leftPanel.idleFrame, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 4 && !dialogOpen) {
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.setAnimation(21);
                     activePanel.setState(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.setState(leftPanel.actionFrame, focus, true, false);
                  }
               }

               this.pendingSlot = 4;
            } else if ((keys & 4096) != 0 && selectPhase == 1) {
               // The first two extra keys act only in phase 1, where they pick slots 0 and 1.
               this.pendingSlot = 0;
            } else if ((keys & 16384) != 0 && selectPhase == 1) {
               this.pendingSlot = 1;
            }

            // a key already bound to another action cannot be chosen again
            if (selectPhase == 1) {
               // The picked key is compared with the key already held by the action in choice. On
               // a match, pendingSlot reverts to its value on entry, which keeps phase 1 fire
               // blocked when that value was -1.
               switch (choice) {
                  case 0:
                     if (this.pendingSlot == Game.primaryItemKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 1:
                     if (this.pendingSlot == Game.secondaryItemKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 2:
                     if (this.pendingSlot == Game.formationKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 3:
                     if (this.pendingSlot == Game.summonKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 4:
                     if (this.pendingSlot == Game.specialKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  default:
                     break;
               }
            }

            // Clearing keyState consumes the press, so it is not seen again on the next tick.
            GameCanvas.keyState = 0;
            return;
         }

         if (currentMode == 22) {
            // Rows form a fixed map rather than a list. Left and right follow the chains
            // 0-1-19-18, 4-22-14-15, 21-5 and 6..11. Up and down move within 1..6, 11..14 and
            // 15..18, and between 20 and 21. On 11..18 the direction is reversed: down lowers the
            // row and up raises it.
            if (left && !settled) {
               int previousRow = menuRow;
               if (menuRow == 1) {
                  menuRow = 0;
               } else if (menuRow == 19) {
                  menuRow = 1;
               } else if (menuRow == 18) {
                  ++menuRow;
               } else if (menuRow == 22) {
                  menuRow = 4;
               } else if (menuRow == 14) {
                  menuRow = 22;
               } else if (menuRow == 15) {
                  menuRow = 14;
               } else if (menuRow == 5) {
                  menuRow = 21;
               } else if (menuRow > 6 && menuRow < 12) {
                  --menuRow;
               }

               // Only an actual row change calls clearOnNext. setState is re-applied on every
               // press either way.
               if (embedded && previousRow != menuRow) {
                  clearOnNext();
               }

               currentGame.setState(menuRow, 0, true, true);
            } else if (right && !settled) {
               int previousRow = menuRow;
               if (menuRow == 0) {
                  menuRow = 1;
               } else if (menuRow == 1) {
                  menuRow = 19;
               } else if (menuRow == 19) {
                  menuRow = 18;
               } else if (menuRow == 4) {
                  menuRow = 22;
               } else if (menuRow == 22) {
                  menuRow = 14;
               } else if (menuRow == 14) {
                  menuRow = 15;
               } else if (menuRow == 21) {
                  menuRow = 5;
               } else if (menuRow >= 6 && menuRow < 11) {
                  ++menuRow;
               }

               if (embedded && previousRow != menuRow) {
                  clearOnNext();
               }

               currentGame.setState(menuRow, 0, true, true);
            } else if (down && !settled) {
               int previousRow = menuRow;
               if (menuRow > 0 && menuRow < 6) {
                  ++menuRow;
               } else if (menuRow <= 14 && menuRow > 11) {
                  --menuRow;
               } else if (menuRow <= 18 && menuRow > 15) {
                  --menuRow;
               } else if (menuRow == 20) {
                  menuRow = 21;
               }

               if (embedded && previousRow != menuRow) {
                  clearOnNext();
               }

               currentGame.setState(menuRow, 0, true, true);
            } else if (up && !settled) {
               int previousRow = menuRow;
               if (menuRow > 1 && menuRow <= 6) {
                  --menuRow;
               } else if (menuRow <= 13 && menuRow >= 11) {
                  ++menuRow;
               } else if (menuRow <= 17 && menuRow >= 15) {
                  ++menuRow;
               } else if (menuRow == 21) {
                  menuRow = 20;
               }

               if (embedded && previousRow != menuRow) {
                  clearOnNext();
               }

               currentGame.setState(menuRow, 0, true, true);
            } else if (back) {
               // Back goes to screen 6 with row 0 and tab 4 when embedded, and to screen 21
               // otherwise.
               if (embedded) {
                  selectedRow = 0;
                  currentMenu = 4;
                  enterScreen((byte) 6, true);
               } else {
                  enterScreen((byte) 21, false);
               }
            } else if (!embedded) {
               // When not embedded, any tick on which none of the branches above ran sets settled,
               // including a tick with no key pressed. From then on the directions no longer move
               // the row, and only back acts.
               settled = true;
            }

            GameCanvas.keyState = 0;
            return;
         }

         if (currentMode == 5 && !cursorVisible) {
            // animIndex 1 selects a squad and 2 spends points on it. The up key handler further
            // down steps animIndex back: 2 → 1, and 1 → 0 with focus moved to the tabs.
            switch (animIndex) {
               case 1:
                  if (right) {
                     // Selection moves through enabledIndices, wrapping at both ends. It does
                     // nothing when no squad is enabled.
                     if (enabledSquadCount() != 0) {
                        if (subIndex < enabledSquadCount() - 1) {
                           ++subIndex;
                           selectedIndex = enabledIndices[subIndex];
                           break;
                        }

                        subIndex = 0;
                        selectedIndex = enabledIndices[0];
                     }
                     break;
                  }

                  if (left) {
                     if (enabledSquadCount() != 0) {
                        if (subIndex > 0) {
                           --subIndex;
                           selectedIndex = enabledIndices[subIndex];
                           break;
                        }

                        subIndex = enabledSquadCount() - 1;
                        selectedIndex = enabledIndices[enabledSquadCount() - 1];
                     }
                     break;
                  }

                  if (down) {
                     animIndex = 2;
                  }
                  break;
               case 2:
                  if (enabledSquadCount() != 0) {
                     if (right) {
                        // Right spends one Actor.killCount point into the squad's cooldown, and
                        // left gives one back. Squads of kind 4 accept neither.
                        increaseRequested = true;
                     }

                     if (left) {
                        cancelRequested = true;
                     }

                     Turret turret = (Turret) Unit.squads.elementAt(selectedIndex);
                     if (cancelRequested) {
                        GameCanvas.keyState = 0;
                        if (turret.cooldown > 0 && turret.kind != 4) {
                           --turret.cooldown;
                           ++Actor.killCount;
                        }

                        return;
                     }

                     if (increaseRequested) {
                        GameCanvas.keyState = 0;
                        if (Actor.killCount > 0 && turret.kind != 4) {
                           ++turret.cooldown;
                           --Actor.killCount;
                        }

                        // Once cooldown reaches capacity the squad is upgraded. If that squad is
                        // the one on the player's layer (layer = type + 8), the idle animation
                        // follows its new kind. Type 0 or 1 with kind 3 gives 19 + 3 - 2 = 20 and
                        // also refills ammo to difficulty * 6 + baseAmmo. Type 2 with kind 3 gives
                        // 15.
                        if (turret.cooldown >= turret.capacity) {
                           turret.upgrade();
                           if (turret.type == Actor.layerCount - 8) {
                              switch (turret.type) {
                                 case 0:
                                 case 1:
                                    Game.activeScreen.playerUnit.idleAnim = (byte) (19 + turret.kind - 2);
                                    ((Actor) Game.activeScreen.playerUnit).ammo = Actor.difficulty * 6 + turret.baseAmmo;
                                    return;
                                 case 2:
                                    Game.activeScreen.playerUnit.idleAnim = (byte) (14 + turret.kind - 2);
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }

                        return;
                     }
                  }
                  break;
               default:
                  break;
            }
         }

         if (currentMode == 4) {
            if (!cursorVisible) {
               if (right) {
                  int size = Unit.effects.size();
                  // The grid has five columns and its window shows three rows, starting at row
                  // activeButton, so 14 + activeButton * 5 is the last visible cell. Pressing
                  // right there wraps to cell 0 when no further full row exists (size / 5 <
                  // activeButton + 3). Otherwise the cursor steps on and the window scrolls one
                  // row. With 17 entries, 14 at activeButton 0 moves to 15 with activeButton 1,
                  // and 19 at activeButton 1 wraps to 0.
                  if (cursor == 14 + activeButton * 5 && (cursor != 14 + activeButton * 5 || cursor / 5 < 2 || size / 5 < activeButton + 3)) {
                     idleTicks = 0;
                     if (cursor == 14 + activeButton * 5) {
                        activeButton = 0;
                     }

                     cursor = 0;
                  } else {
                     idleTicks = 0;
                     if (cursor == 14 + activeButton * 5) {
                        ++activeButton;
                     }

                     ++cursor;
                  }
               } else if (left) {
                  int size = Unit.effects.size();
                  if (cursor != 0) {
                     idleTicks = 0;
                     if (activeButton > 0 && cursor == activeButton * 5) {
                        --activeButton;
                     }

                     --cursor;
                  } else {
                     idleTicks = 0;
                     // Left from cell 0 wraps to the last cell of the last window. With 17 entries
                     // that gives activeButton 17 / 5 + 1 - 3 = 1 and cursor 19. With 14 or fewer
                     // entries the cursor goes to 14 and activeButton is left as it is.
                     if (size / 5 > 2) {
                        activeButton = (byte) (size / 5 + 1 - 3);
                        cursor = (byte) (14 + activeButton * 5);
                     } else {
                        cursor = 14;
                     }
                  }
               } else if (up) {
                  if (cursor > 4) {
                     idleTicks = 0;
                     cursor -= 5;
                     // After moving up a row, the window scrolls up when the cursor lands in the
                     // row just above it. For example, activeButton 1 and cursor 7 go to cursor 2,
                     // and (2 - 0) / 5 == 0, so activeButton becomes 0.
                     if (activeButton > 0 && (cursor - (activeButton - 1) * 5) / 5 == 0) {
                        --activeButton;
                     }
                  } else if (cursor >= 0) {
                     idleTicks = 0;
                     cursor = -1;
                     cursorVisible = true;
                  }
               } else if (down) {
                  int size = Unit.effects.size();
                  // Moving down from the bottom visible row (cell 10 + activeButton * 5 onward)
                  // scrolls instead of moving. Cursor -2 and -3 jump to cell 0 rather than adding
                  // 5.
                  if (cursor < 10 + activeButton * 5) {
                     idleTicks = 0;
                     if (cursor != -2 && cursor != -3) {
                        cursor += 5;
                     } else {
                        cursor = 0;
                     }
                  } else if (cursor / 5 >= 2 && size / 5 >= activeButton + 3) {
                     idleTicks = 0;
                     ++activeButton;
                     cursor = (byte) (10 + activeButton * 5);
                  }
               } else if (fire) {
                  // The first fire on an existing entry only sets busy. The item is used on the
                  // next fire while busy, so every use takes two presses.
                  if (cursor >= 0 && !busy) {
                     if (cursor < Unit.effects.size()) {
                        busy = true;
                     }
                  } else if (busy) {
                     Item item = (Item) Unit.effects.elementAt(cursor);
                     item.purchase();
                     // Types up to 8 can be bound to the primary or secondary quick keys, so their
                     // shown counts are synced with the item's new quantity.
                     if (item.type <= 8) {
                        if (item.type == Game.secondaryItemType) {
                           Game.secondaryItemCount = item.quantity;
                        }

                        if (item.type == Game.primaryItemType) {
                           Game.primaryItemCount = item.quantity;
                        }
                     }

                     if (item.quantity <= 0) {
                        Unit.effects.removeElementAt(cursor);
                     }

                     actionDone = true;
                  }
               } else if (back) {
                  if (busy) {
                     actionDone = true;
                  } else {
                     animTick = 0;
                     animStep = 0;
                     busy = false;
                     actionDone = false;
                     cursor = -1;
                     activeButton = 0;
                     cursorVisible = true;
                     ((Game) this).toggleMenu();
                  }
               } else if (isHotkeyPressed(Game.primaryItemKey)) {
                  if (cursor < Unit.effects.size() && isKnownType(cursor)) {
                     Item item = (Item) Unit.effects.elementAt(cursor);
                     Game.primaryItemType = item.type;
                     Game.primaryItemCount = item.quantity;
                  }
               } else if (isHotkeyPressed(Game.secondaryItemKey) && cursor < Unit.effects.size() && isKnownType(cursor)) {
                  Item item = (Item) Unit.effects.elementAt(cursor);
                  Game.secondaryItemType = item.type;
                  Game.secondaryItemCount = item.quantity;
               }

               GameCanvas.keyState = 0;
               return;
            }

            if (currentMode == 4 && fire) {
               GameCanvas.keyState = 0;
               return;
            }
         }

         if (currentMode == 8) {
            if (!canAct) {
               return;
            }

            GameCanvas.keyState = 0;
            if (back) {
               // Back steps out one tab at a time. Tab 2 returns to tab 0 or 1 depending on which
               // side it was entered from, tab 1 returns to tab 0, and tab 0 closes the screen.
               // While an entry is selected in tab 2, back only sets actionDone.
               switch (shopTab) {
                  case 0:
                     shopSelection = 0;
                     cursor = -1;
                     activeButton = 0;
                     ((Game) this).toggleInventory();
                     break;
                  case 1:
                     shopTab = 0;
                     shopSelection = 0;
                     break;
                  case 2:
                     if (itemSelected) {
                        actionDone = true;
                        break;
                     }

                     altValue = 1;
                     mainValue = 0;
                     quantity = 1;
                     if (buyingMode) {
                        shopTab = 0;
                     } else {
                        shopTab = 1;
                     }

                     shopSelection = 0;
                     cursor = 0;
                     activeButton = 0;
                     break;
                  default:
                     break;
               }
            } else if (fire) {
               switch (shopTab) {
                  // In tab 0, row 0 leads to tab 1 and any other row goes straight into tab 2 with
                  // buyingMode set. Tab 1 chooses which list tab 2 shows.
                  case 0:
                     if (shopSelection == 0) {
                        shopTab = 1;
                        buyingMode = false;
                     } else {
                        buyingMode = true;
                        shopSelection = 0;
                        shopTab = 2;
                     }

                     idleTicks = 0;
                     break;
                  case 1:
                     buyingMode = false;
                     shopTab = 2;
                     if (shopSelection == 0) {
                        showPrimaryList = true;
                     } else {
                        shopSelection = 0;
                        showPrimaryList = false;
                     }

                     idleTicks = 0;
                     break;
                  case 2:
                     if (buyingMode) {
                        if (!itemSelected) {
                           if (cursor >= 0 && cursor < Unit.effects.size() + Unit.pendingEffects.size()) {
                              itemSelected = true;
                              animTick = 0;
                              animStep = 0;
                           }
                           break;
                        }

                        // Tab 2 takes three fires: one to pick an entry, one to open the quantity
                        // step (confirmStep 1), and one to carry the action out or refuse it.
                        if (confirmStep == 0) {
                           confirmStep = 1;
                           break;
                        }

                        if (confirmStep == 1) {
                           if (cursor < Unit.effects.size()) {
                              Item item = (Item) Unit.effects.elementAt(cursor);
                              if (quantity > item.quantity) {
                                 confirmStep = 2;
                              } else {
                                 actionDone = true;
                                 // In buyingMode the score is credited a tenth of the cost per
                                 // unit, divided before multiplying: cost 255 and quantity 3 give
                                 // 25 * 3 = 75. A quantity above the owned amount is refused
                                 // through confirmStep 2.
                                 Actor.scoreBonus += leftButtons[cursor].cost / 10 * quantity;
                                 Unit.damageEffect(cursor, (byte) quantity);
                              }
                           } else {
                              Item item = (Item) Unit.pendingEffects.elementAt(cursor - Unit.effects.size());
                              if (quantity > item.quantity) {
                                 confirmStep = 2;
                              } else {
                                 actionDone = true;
                                 Actor.scoreBonus += altSlotItems[cursor].cost / 10 * quantity;
                                 Unit.consumePending((byte) (cursor - Unit.effects.size()), (byte) quantity);
                              }
                           }

                           // The digits go back to the default quantity of 1 after every attempt,
                           // whether or not it went through.
                           altValue = 1;
                           mainValue = 0;
                           quantity = 1;
                           break;
                        }

                        if (confirmStep == 2) {
                           actionDone = true;
                           altValue = 1;
                           mainValue = 0;
                           quantity = 1;
                        }
                        break;
                     }

                     if (!itemSelected) {
                        if (showPrimaryList) {
                           if (cursor >= 0 && cursor < leftButtons.length) {
                              itemSelected = true;
                              animTick = 0;
                              animStep = 0;
                           }
                           break;
                        }

                        if (cursor >= 0 && cursor < altSlotItems.length) {
                           itemSelected = true;
                           animTick = 0;
                           animStep = 0;
                        }
                        break;
                     }

                     if (confirmStep == 0) {
                        confirmStep = 1;
                        break;
                     }

                     if (confirmStep == 1) {
                        if (showPrimaryList) {
                           // Here the full cost times quantity must already be covered by
                           // Actor.scoreBonus, and it is deducted. Cost 120 and quantity 12 need
                           // 1440. If the score falls short, confirmStep 2 shows the refusal and
                           // the next fire closes it.
                           if (Actor.scoreBonus >= leftButtons[cursor].cost * quantity) {
                              actionDone = true;
                              Actor.scoreBonus -= leftButtons[cursor].cost * quantity;
                              Unit.addEffect(leftButtons[cursor].type, (byte) quantity);
                           } else {
                              confirmStep = 2;
                           }
                        } else if (Actor.scoreBonus >= altSlotItems[cursor].cost * quantity) {
                           actionDone = true;
                           Actor.scoreBonus -= altSlotItems[cursor].cost * quantity;
                           Unit.addPending(altSlotItems[cursor].type, (byte) quantity);
                        } else {
                           confirmStep = 2;
                        }

                        altValue = 1;
                        mainValue = 0;
                        quantity = 1;
                        break;
                     }

                     if (confirmStep == 2) {
                        actionDone = true;
                        altValue = 1;
                        mainValue = 0;
                        quantity = 1;
                     }
                     break;
                  default:
                     break;
               }
            } else if (right && shopTab == 2) {
               idleTicks = 0;
               if (itemSelected) {
                  if (confirmStep == 1) {
                     // Left and right only switch which of the two digits is edited, and only once
                     // confirmStep is 1.
                     quantityColumn = quantityColumn == 0 ? 1 : 0;
                  }
               } else {
                  int total;
                  if (buyingMode) {
                     total = Unit.pendingEffects.size() + Unit.effects.size();
                  } else if (showPrimaryList) {
                     total = leftButtons.length;
                  } else {
                     total = altSlotItems.length;
                  }

                  // Same wrap rule as the item grid above, with total taken from whichever list
                  // tab 2 is showing.
                  if (cursor == 14 + activeButton * 5 && (cursor != 14 + activeButton * 5 || cursor / 5 < 2 || total / 5 < activeButton + 3)) {
                     if (cursor == 14 + activeButton * 5) {
                        activeButton = 0;
                     }

                     cursor = 0;
                  } else {
                     if (cursor == 14 + activeButton * 5) {
                        ++activeButton;
                     }

                     ++cursor;
                  }
               }
            } else if (left && shopTab == 2) {
               idleTicks = 0;
               if (itemSelected) {
                  if (confirmStep == 1) {
                     quantityColumn = quantityColumn == 0 ? 1 : 0;
                  }
               } else {
                  int total;
                  if (buyingMode) {
                     total = Unit.pendingEffects.size() + Unit.effects.size();
                  } else if (showPrimaryList) {
                     total = leftButtons.length;
                  } else {
                     total = altSlotItems.length;
                  }

                  if (cursor != 0) {
                     if (activeButton > 0 && cursor == activeButton * 5) {
                        --activeButton;
                     }

                     --cursor;
                  } else if (total / 5 > 2) {
                     activeButton = (byte) (total / 5 + 1 - 3);
                     cursor = (byte) (14 + activeButton * 5);
                  } else {
                     cursor = 14;
                  }
               }
            } else if (up) {
               switch (shopTab) {
                  case 0:
                  case 1:
                     if (!itemSelected) {
                        if (shopSelection == 0) {
                           shopSelection = 1;
                           break;
                        }

                        shopSelection = 0;
                     }
                     break;
                  case 2:
                     if (itemSelected) {
                        if (confirmStep == 1) {
                           // Up lowers and down raises the digit under quantityColumn: 0 edits the
                           // units in altValue, otherwise the tens in mainValue. Each digit wraps
                           // within 0..9. The quantity rebuilt after the key handling therefore
                           // ranges 0..99; tens 2 and units 5 give 25.
                           if (quantityColumn == 0) {
                              if (altValue == 0) {
                                 altValue = 9;
                              } else {
                                 --altValue;
                              }
                              break;
                           }

                           if (mainValue == 0) {
                              mainValue = 9;
                           } else {
                              --mainValue;
                           }
                        }
                        break;
                     }

                     if (cursor > 4) {
                        idleTicks = 0;
                        cursor -= 5;
                        if (activeButton > 0 && (cursor - (activeButton - 1) * 5) / 5 == 0) {
                           --activeButton;
                        }
                     }
                     break;
                  default:
                     break;
               }
            } else if (down) {
               switch (shopTab) {
                  case 0:
                  case 1:
                     if (!itemSelected) {
                        if (shopSelection == 0) {
                           shopSelection = 1;
                           break;
                        }

                        shopSelection = 0;
                     }
                     break;
                  case 2:
                     if (itemSelected) {
                        if (confirmStep == 1) {
                           if (quantityColumn == 0) {
                              if (altValue == 9) {
                                 altValue = 0;
                              } else {
                                 ++altValue;
                              }
                              break;
                           }

                           if (mainValue == 9) {
                              mainValue = 0;
                           } else {
                              ++mainValue;
                           }
                        }
                        break;
                     }

                     int total;
                     if (buyingMode) {
                        total = Unit.pendingEffects.size() + Unit.effects.size();
                     } else if (showPrimaryList) {
                        total = leftButtons.length;
                     } else {
                        total = altSlotItems.length;
                     }

                     if (cursor < 10 + activeButton * 5) {
                        cursor += 5;
                        idleTicks = 0;
                        break;
                     }

                     if (cursor / 5 >= 2 && total / 5 >= activeButton + 3) {
                        idleTicks = 0;
                        ++activeButton;
                        cursor = (byte) (10 + activeButton * 5);
                     }
                     break;
                  default:
                     break;
               }
            }

            // quantity is entered as two digits
            quantity = mainValue * 10 + altValue;
            // Negative cursor values select the list in use. -2 and -3 also set buyingMode; -4 and
            // -5 only pick the list.
            if (cursor == -2) {
               showPrimaryList = true;
               buyingMode = true;
            }

            if (cursor == -3) {
               showPrimaryList = true;
               buyingMode = false;
            }

            if (cursor == -4) {
               showPrimaryList = true;
            }

            if (cursor == -5) {
               showPrimaryList = false;
            }

            return;
         }

         // Mode -1 lets one tick pass when skipNext is set, then returns to screen 0 on the next
         // tick.
         if (currentMode == -1) {
            if (skipNext) {
               skipNext = false;
            } else {
               enterScreen((byte) 0, false);
            }
         }

         if (currentMode == 18) {
            // Moves 5 per tick and never goes below hudOffset.
            scrollY -= 5;
            if (scrollY < hudOffset) {
               scrollY = hudOffset;
            }
         }

         if (!embedded && (currentMode == 18 || currentMode == 10 || currentMode == 20 || currentMode == 11 || currentMode == 12 || currentMode == 31 || currentMode == 32)) {
            // The background strip moves 4 per tick and wraps by the width of
            // Sprite.frames[98][0]; with a width of 64, -64 comes back to 0.
            bounceOffset -= 4;
            int frameWidth = Sprite.frames[98][0].width;
            if (bounceOffset <= -frameWidth) {
               bounceOffset += frameWidth;
            }
         }

         // Re-read here because branches above may already have cleared keyState.
         int pressed = GameCanvas.keyState;
         if (currentMode == 20 && pressed != 0) {
            // The pressed keyState must equal one digitKeyCodes entry exactly. The entry's index
            // is the digit, appended as the character '0' + index.
            int digit = -1;
            for (int i = 0; i < digitKeyCodes.length; ++i) {
               if (pressed == digitKeyCodes[i]) {
                  digit = i;
               }
            }

            if (digit != -1) {
               logBuffer.append((char) (digit + 48));
               GameCanvas.keyState = 0;
               boolean withinLength = false;
               String typed = logBuffer.toString();
               // Codes are compared as whole strings. The buffer is kept while some code is at
               // least as long as the input, and cleared otherwise. Any non-digit key clears it
               // too, so a code must be typed without interruption.
               for (int i = 0; i < cheatCodes.length; ++i) {
                  if (typed.length() <= cheatCodes[i].length()) {
                     withinLength = true;
                     if (typed.equals(cheatCodes[i])) {
                        if (i == 0) {
                           cheatOneEntered = true;
                        } else if (i == 1) {
                           musicEnabled = true;
                        } else if (i == 2) {
                           cheatTwoEntered = true;
                        } else if (i == 3) {
                           cheatThreeEntered = true;
                        }
                     }
                  }
               }

               if (!withinLength) {
                  logBuffer = new StringBuffer();
               }
            } else {
               logBuffer = new StringBuffer();
            }
         }

         if ((pressed & 4) != 0) {
            GameCanvas.keyState = 0;
            if (embedded) {
               if (cursorVisible) {
                  switch (currentMode) {
                     case 4:
                        cursorVisible = false;
                        cursor = 0;
                        break;
                     case 5:
                        animIndex = 1;
                        cursorVisible = false;
                        break;
                     case 6:
                        cursorVisible = false;
                        selectedRow = 0;
                        break;
                     case 7:
                        cursorVisible = false;
                        cursor = 0;
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (currentMode) {
                     case 4:
                        if (!busy && scrollPosition < visibleRows << 2) {
                           scrollPosition += 4;
                           if (pendingCount + 3 <= scrollPosition / 4) {
                              ++pendingCount;
                           }
                        }
                        break;
                     case 6:
                     case 9:
                     case 10:
                     case 33:
                        // The list stops at itemCount - 1 without wrapping. The first visible line
                        // moves once the selection goes past firstVisibleLine + visibleCount; with
                        // firstVisibleLine 0 and visibleCount 5, it scrolls on reaching row 6.
                        if (selectedRow != itemCount - 1) {
                           ++selectedRow;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow > firstVisibleLine + visibleCount) {
                           ++firstVisibleLine;
                        }
                        break;
                     case 7:
                        if (!busy) {
                           // Down follows the cell map: 0 → 2, 1 → 3, 2 and 3 → 4, and any squad
                           // or bonus cell → 8.
                           if (cursor >= 4 && cursor < 8) {
                              extraSelected = 0;
                              cursor = 8;
                           } else if (cursor == 3 || cursor == 2) {
                              cursor = 4;
                           } else if (cursor == 1) {
                              cursor = 3;
                           } else if (cursor == 0) {
                              cursor = 2;
                           }
                        }
                        break;
                     default:
                        break;
                  }
               }
            } else {
               switch (currentMode) {
                  case 21:
                     // Down steps introLayout 0 → 1 → 2 → 0 and up reverses it. Layout 2 is
                     // reachable only while Game.bonusUnlocked holds; without it, down stops at 1
                     // and up stops at 0.
                     switch (introLayout) {
                        case 0:
                           introLayout = 1;
                           break;
                        case 1:
                           if (Game.bonusUnlocked) {
                              introLayout = 2;
                           }
                           break;
                        case 2:
                           introLayout = 0;
                           break;
                        default:
                           break;
                     }

                     animFrame2 = 0;
                     break;
                  default:
                     break;
               }

               if (selectedRow != itemCount - 1) {
                  ++selectedRow;
               }

               GameCanvas.keyState = 0;
               if (selectedRow > firstVisibleLine + visibleCount) {
                  ++firstVisibleLine;
               }
            }
         }

         if ((pressed & 2) != 0) {
            GameCanvas.keyState = 0;
            if (embedded) {
               if (!cursorVisible) {
                  switch (currentMode) {
                     case 4:
                        if (!busy) {
                           if (scrollPosition >= 4) {
                              if ((scrollPosition -= 4) / 4 < pendingCount) {
                                 --pendingCount;
                              }
                              break;
                           }

                           cursorVisible = true;
                        }
                        break;
                     case 5:
                        switch (animIndex) {
                           case 1:
                              animIndex = 0;
                              cursorVisible = true;
                              break;
                           case 2:
                              animIndex = 1;
                              break;
                           default:
                              break;
                        }
                        break;
                     case 6:
                        // Up from row 0 moves focus to the tab row instead.
                        if (selectedRow != 0) {
                           --selectedRow;
                        } else if (selectedRow == 0) {
                           cursorVisible = true;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow < firstVisibleLine) {
                           --firstVisibleLine;
                        }
                        break;
                     case 7:
                        if (!busy) {
                           // Up reverses the map: 4 and 5 → 2, 6 and 7 → 3. The top cells hand
                           // focus to the tabs with cursor -1.
                           if (cursor >= 8) {
                              extraSelected = 0;
                              cursor = 4;
                           } else if (cursor == 4 || cursor == 5) {
                              cursor = 2;
                           } else if (cursor == 6 || cursor == 7) {
                              cursor = 3;
                           } else if (cursor == 3) {
                              cursor = 1;
                           } else if (cursor == 2) {
                              cursor = 0;
                           } else if (cursor == 0 || cursor == 1) {
                              cursorVisible = true;
                              cursor = -1;
                           }
                        }
                        break;
                     case 9:
                     case 10:
                     case 33:
                        if (selectedRow != 0) {
                           --selectedRow;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow < firstVisibleLine) {
                           --firstVisibleLine;
                        }
                        break;
                     default:
                        break;
                  }
               }
            } else {
               switch (currentMode) {
                  case 21:
                     switch (introLayout) {
                        case 0:
                           if (Game.bonusUnlocked) {
                              introLayout = 2;
                           }
                           break;
                        case 1:
                           introLayout = 0;
                           break;
                        case 2:
                           introLayout = 1;
                           break;
                        default:
                           break;
                     }

                     animFrame2 = 0;
                     break;
                  default:
                     break;
               }

               if (selectedRow != 0) {
                  --selectedRow;
               }

               GameCanvas.keyState = 0;
               if (selectedRow < firstVisibleLine) {
                  --firstVisibleLine;
               }
            }
         }

         if (currentMode == 16) {
            contentY = targetY;
         }

         smoothOffset = approach(smoothOffset, selectedTextWidth, 5);
         updateAlphas(false);
         // find the item behind the selected row, counting only selectable entries
         int selectedItem = -1;
         pageIndex = -1;
         // selectedItem counts every entry up to the match, while pageIndex counts only entries of
         // type 1 or 2. Setting i to itemIndex ends the loop at the match. With types {0,1,0,2}
         // and selectedRow 1, the match is at i = 3, so selectedItem is 3 and isSecondType is
         // true. Without a match, selectedItem ends at itemIndex - 1.
         for (int i = 0; i < itemIndex; ++i) {
            ++selectedItem;
            if ((itemTypes[i] == 1 || itemTypes[i] == 2) && ++pageIndex == selectedRow) {
               isSecondType = itemTypes[i] == 2;
               i = itemIndex;
            }
         }

         boolean leftKey = (pressed & 8) != 0;
         boolean rightKey = (pressed & 16) != 0;
         // Fire is tested on what is left in keyState, so a press consumed above does not reach
         // this block.
         if ((pressed & 96) != 0) {
            GameCanvas.keyState = 0;
            switch (currentMode) {
               case 0:
                  // menuDelay must have run down before the main menu accepts input.
                  if (menuDelay <= 0) {
                     switch (currentMenu) {
                        case 0:
                           // Entry 0 toggles the HUD overlay when nothing is loading, saving or
                           // syncing and the HUD is not already visible. Otherwise it goes to
                           // screen 21.
                           if (!Overlay.loadPending && !Overlay.savePending && !Overlay.syncPending && !GameCanvas.instance.hud.visible) {
                              GameCanvas.instance.overlay = GameCanvas.instance.hud;
                              GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
                              break;
                           }

                           currentMenu = 0;
                           enterScreen((byte) 21, false);
                           break;
                        case 1:
                           gameState = 3;
                           break;
                        case 2:
                           enterScreen((byte) 10, false);
                           break;
                        case 3:
                           enterScreen((byte) 20, false);
                           break;
                        case 4:
                           enterScreen((byte) 23, false);
                           break;
                        case 5:
                           enterScreen((byte) 11, false);
                           break;
                        case 6:
                           enterScreen((byte) 12, false);
                           break;
                        case 7:
                           enterScreen((byte) 32, false);
                           return;
                        default:
                           return;
                     }
                  }
                  break;
               case 1:
                  if (selectedItem == specialRow) {
                     return;
                  }
                  break;
               case 2:
                  gameMode = 0;
                  // The level code is the entry index minus two: selectedItem 3 gives lastCode 1.
                  lastCode = (byte) (selectedItem - 1 - 1);
                  Actor.resetStats();
                  canvas.currentScreen = new GameCanvas2((byte) 1);
                  return;
               case 4:
                  if (!busy) {
                     if (scrollPosition < Unit.effects.size()) {
                        busy = true;
                        return;
                     }
                     break;
                  }

                  Item usedItem = (Item) Unit.effects.elementAt(scrollPosition);
                  usedItem.purchase();
                  if (usedItem.type <= 8) {
                     if (usedItem.type == Game.secondaryItemType) {
                        Game.secondaryItemCount = usedItem.quantity;
                     }

                     if (usedItem.type == Game.primaryItemType) {
                        Game.primaryItemCount = usedItem.quantity;
                     }
                  }

                  if (usedItem.quantity <= 0) {
                     Unit.effects.removeElementAt(scrollPosition);
                  }

                  busy = false;
                  return;
               case 6:
                  switch (selectedRow) {
                     case 0:
                        Game.activeScreen.toggleMenu();
                        break;
                     case 1:
                        // The autoplay switch needs a player unit, unlocked input and no active
                        // mission. Otherwise the press does nothing.
                        if (Game.activeScreen.playerUnit != null && !Game.activeScreen.inputLocked && !Game.missionActive) {
                           Game.autoPlay2 = !Game.autoPlay2;
                           Game.activeScreen.toggleMenu();
                           break;
                        }
                        return;
                     case 2:
                        enterScreen((byte) 22, false);
                        currentMenu = 22;
                        break;
                     case 3:
                        enterScreen((byte) 33, false);
                        currentMenu = 33;
                        break;
                     case 4:
                        enterScreen((byte) 11, false);
                        currentMenu = 11;
                        break;
                     case 5:
                        enterScreen((byte) 20, false);
                        currentMenu = 20;
                        break;
                     case 6:
                        enterScreen((byte) 15, false);
                        currentMenu = 15;
                        return;
                     default:
                        return;
                  }
                  break;
               case 7:
                  if (!busy) {
                     // Cells 0..3 are equipment slots, 4..6 are squads by type (cursor - 4), and 7
                     // is the bonus. Cells 8..12 are a five-wide strip listing, in order, the
                     // bonus entry when extraCount is 1, the squads and then the pending items.
                     // The first fire only arms busy, and only when the cell holds something.
                     if (cursor - 8 < Unit.pendingEffects.size() + visibleSquadCount() + extraCount + extraSelected && cursor > 7) {
                        busy = true;
                     }

                     if (cursor < 4 && cursor >= 0 && Unit.slots[cursor] != null) {
                        busy = true;
                     }

                     if (cursor >= 4 && cursor < 7 && hasSquad(cursor - 4)) {
                        busy = true;
                     }

                     if (cursor == 7 && Unit.bonus != null && Unit.bonus.active) {
                        busy = true;
                        return;
                     }
                     break;
                  }

                  if (cursor - 8 < Unit.pendingEffects.size() + Unit.squads.size() + extraCount + extraSelected && cursor > 7) {
                     // extraSelected is taken out of the offset for the index arithmetic below and
                     // added back before returning.
                     extraOffset -= extraSelected;
                     Item item = null;
                     Turret turret = null;
                     if (cursor == 8 && extraCount == 1) {
                        Unit.bonus.active = true;
                        actionDone = true;
                        Game.activeScreen.playerUnit.bonusActive = true;
                        return;
                     }

                     // The index into the pending list is cursor + extraOffset - 8 -
                     // visibleSquadCount() - extraCount. Cursor 10, offset 1, one squad shown and
                     // the bonus entry present give index 1.
                     if (cursor - 8 < visibleSquadCount() + extraCount - extraOffset) {
                        turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + extraOffset);
                        if (Unit.squads.size() == 3 && visibleSquadCount() == 2 && cursor - 8 == visibleSquadCount() + extraCount - 1 + extraOffset) {
                           if ((turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + 1 + extraOffset)).active) {
                              turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + extraOffset);
                           }
                        } else {
                           // Steps forward past squads that are already active, at most two
                           // places, so the squad switched on is not one that was already on.
                           for (int step = 1; step < 3 && turret.active; ++step) {
                              turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + step + extraOffset);
                           }
                        }
                     } else {
                        item = (Item) Unit.pendingEffects.elementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                        item.purchase();
                        if (item.type <= 8) {
                           if (item.type == Game.secondaryItemType) {
                              Game.secondaryItemCount = item.quantity;
                           }

                           if (item.type == Game.primaryItemType) {
                              Game.primaryItemCount = item.quantity;
                           }
                        }
                     }

                     if (turret != null) {
                        switch (turret.type) {
                           case 0:
                              turret.active = true;
                              break;
                           case 1:
                              turret.active = true;
                              break;
                           case 2:
                              turret.active = true;
                              break;
                           default:
                              break;
                        }
                     }

                     // Item types map to slots: 12..14 go to slot 1, 15..17 to slot 3, 18..20 to
                     // slot 2 and 21..23 to slot 0. An empty slot takes the item directly.
                     if (item != null) {
                        switch (item.type) {
                           case 12:
                           case 13:
                           case 14:
                              if (Unit.slots[1] == null) {
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[1].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[1].rate;
                              // A filled slot is swapped. Its rate has just come off the player's
                              // stepIndex, and the new rate is added once the swap is done. The
                              // old type returns to the pending list as one unit. The pending
                              // entry is removed here only when its quantity is exactly 0.
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[1].type;
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[1].type;
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[1].rate;
                              break;
                           case 15:
                           case 16:
                           case 17:
                              if (Unit.slots[3] == null) {
                                 Unit.slots[3] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[3].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[3].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[3].type;
                                 Unit.slots[3] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[3].type;
                                 Unit.slots[3] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[3].rate;
                              break;
                           case 18:
                           case 19:
                           case 20:
                              if (Unit.slots[2] == null) {
                                 Unit.slots[2] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[2].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[2].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[2].type;
                                 Unit.slots[2] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[2].type;
                                 Unit.slots[2] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[2].rate;
                              break;
                           case 21:
                           case 22:
                           case 23:
                              if (Unit.slots[0] == null) {
                                 Unit.slots[0] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[0].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[0].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[0].type;
                                 Unit.slots[0] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[0].type;
                                 Unit.slots[0] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[0].rate;
                              break;
                           default:
                              break;
                        }
                     }

                     if (extraOffset > 0) {
                        --extraOffset;
                     }

                     actionDone = true;
                     extraOffset += extraSelected;
                     return;
                  }

                  // Cells 0..3 unequip: the rate comes off stepIndex, the item returns to the
                  // pending list as a single unit, and the slot is emptied.
                  if (cursor < 8) {
                     if (cursor >= 4) {
                        switch (cursor) {
                           case 4:
                           case 5:
                           case 6:
                              // A squad is switched off only while more than one is enabled, so at
                              // least one always stays on.
                              if (enabledSquadCount() != 1) {
                                 for (int i = 0; i < Unit.squads.size(); ++i) {
                                    Turret squad;
                                    if ((squad = (Turret) Unit.squads.elementAt(i)).type == cursor - 4 && squad.active) {
                                       squad.active = false;
                                       // the squad shown on screen was switched off: move to the next active one
                                       if (Actor.layerCount == squad.type + 8) {
                                          int next;
                                          int start = next = Actor.layerCount - 8;
                                          // Searches the squad list cyclically from the next
                                          // index, wrapping at the end and stopping after a full
                                          // turn. With three squads and squad 1 on screen, it
                                          // tries 2 and then 0. If none is active, the layer is
                                          // left unchanged.
                                          do {
                                             ++next;
                                             if (next >= Unit.squads.size()) {
                                                next = 0;
                                             }

                                             Turret candidate = (Turret) Unit.squads.elementAt(next);
                                             Item candidateItem = candidate;
                                             if (candidate.active) {
                                                byte layer = (byte) (candidateItem.type + 8);
                                                Game.activeScreen.playerUnit.setLayer(layer);
                                                break;
                                             }
                                          } while (start != next);
                                       }
                                       break;
                                    }
                                 }
                              }

                              actionDone = true;
                              break;
                           case 7:
                              Game.activeScreen.playerUnit.bonusActive = false;
                              Unit.bonus.active = false;
                              actionDone = true;
                              return;
                           default:
                              return;
                        }
                        break;
                     }

                     ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[cursor].rate;
                     Unit.addPending(Unit.slots[cursor].type, (byte) 1);
                     Unit.slots[cursor] = null;
                     actionDone = true;
                     return;
                  }
                  break;
               case 9:
                  // The overlay for the selected row is toggled only when it is not already
                  // visible.
                  GameCanvas.instance.overlay = GameCanvas.instance.overlays[selectedRow];
                  if (!GameCanvas.instance.overlay.visible) {
                     GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
                     return;
                  }
                  break;
               case 10:
                  // Loading an occupied slot from inside the game asks once (slotConfirm 1), and
                  // the second fire loads it. From the main menu, only an occupied slot loads, and
                  // it loads without a prompt.
                  if (slotConfirm == 0 && slotUsed[selectedRow] && embedded) {
                     slotConfirm = 1;
                     return;
                  }

                  if (slotConfirm != 1 && (embedded || !slotUsed[selectedRow])) {
                     break;
                  }

                  actionDone = true;
                  GameCanvas.tick = 0;
                  loadGame(saveSlotNames[selectedRow]);
                  // The slot table supplies the difficulty and level code for the new game.
                  Actor.difficulty = slotDifficulties[selectedRow];
                  lastCode = slotLevels[selectedRow];
                  gameMode = 0;
                  Actor.resetStats();
                  canvas.currentScreen = new GameCanvas2((byte) 1);
                  return;
               case 13:
                  if (selectedItem != specialRow) {
                     enterScreen((byte) 14, false);
                     return;
                  }
                  break;
               case 14:
                  enterScreen((byte) 1, false);
                  return;
               case 15:
                  // Restart sequence: setup, tick reset, sprite reload, then the level restart.
                  // Mode -1 then returns to screen 0 on a later tick.
                  Actor.setup((Game) this);
                  GameCanvas.tick = 0;
                  Sprite.reloadRequired = true;
                  Game.updateAlphas(false);
                  Game.restartLevel();
                  currentMenu = 0;
                  currentMode = -1;
                  break;
               case 16:
                  Game.exitRequested = true;
                  Game.updateAlphas(true);
                  return;
               case 17:
                  // answerCorrect records whether the chosen entry is specialRow.
                  answerCorrect = selectedItem == specialRow;
                  choiceMade = true;
                  enterScreen((byte) 18, false);
                  return;
               case 18:
               case 19:
                  return;
               case 21:
                  animFrame2 = 0;
                  currentMenu = 0;
                  enterScreen((byte) 22, false);
                  return;
               case 22:
                  enterScreen((byte) 21, false);
                  return;
               case 33:
                  // Overwriting an occupied slot takes a second fire, while an empty slot is
                  // written at once.
                  if (slotConfirm == 0 && slotUsed[selectedRow]) {
                     slotConfirm = 1;
                     return;
                  }

                  actionDone = true;
                  saveGame(saveSlotNames[selectedRow]);
                  // The table entries are updated before saveOptions, so that call sees the new
                  // slot.
                  slotUsed[selectedRow] = true;
                  slotLevels[selectedRow] = lastCode;
                  slotDifficulties[selectedRow] = Actor.difficulty;
                  slotLabels[selectedRow] = buildSaveLabel();
                  saveOptions();
                  return;
               default:
                  break;
            }

            return;
         }

         if (leftKey || rightKey) {
            GameCanvas.keyState = 0;
            int step = leftKey ? -1 : 1;
            if (embedded) {
               if (cursorVisible) {
                  if (leftKey && currentMenu > 0) {
                     // With focus on the tab row, left and right move currentMenu through 0..4
                     // without wrapping. Each tab sets both currentMode and the screen: 0 → 3, 1 →
                     // 7, 2 → 4, 3 → 5, 4 → 6.
                     switch (--currentMenu) {
                        case 0:
                           currentMenu = 0;
                           currentMode = 3;
                           enterScreen((byte) 3, true);
                           break;
                        case 1:
                           currentMode = 7;
                           enterScreen((byte) 7, true);
                           break;
                        case 2:
                           currentMode = 4;
                           enterScreen((byte) 4, true);
                           break;
                        case 3:
                           currentMode = 5;
                           enterScreen((byte) 5, true);
                           break;
                        case 4:
                           currentMode = 6;
                           enterScreen((byte) 6, true);
                           break;
                        default:
                           break;
                     }
                  }

                  if (rightKey && currentMenu < 4) {
                     switch (++currentMenu) {
                        case 0:
                           currentMode = 3;
                           enterScreen((byte) 3, true);
                           break;
                        case 1:
                           currentMode = 7;
                           enterScreen((byte) 7, true);
                           break;
                        case 2:
                           currentMode = 4;
                           enterScreen((byte) 4, true);
                           break;
                        case 3:
                           currentMode = 5;
                           enterScreen((byte) 5, true);
                           break;
                        case 4:
                           currentMode = 6;
                           enterScreen((byte) 6, true);
                           break;
                        default:
                           break;
                     }

                     if (currentMenu == 4) {
                        return;
                     }
                  }
               } else {
                  switch (currentMode) {
                     case 4:
                        if (!busy) {
                           if (leftKey) {
                              if (scrollPosition > 0) {
                                 if (--scrollPosition / 4 < pendingCount) {
                                    --pendingCount;
                                 }
                              } else {
                                 scrollPosition = (visibleRows + 1 << 2) - 1;
                                 pendingCount = visibleRows - 3 + 1;
                              }
                           }

                           if (rightKey) {
                              if (scrollPosition + 1 < visibleRows + 1 << 2) {
                                 ++scrollPosition;
                                 if (pendingCount + 3 <= scrollPosition / 4) {
                                    ++pendingCount;
                                    break;
                                 }
                                 return;
                              }

                              scrollPosition = 0;
                              pendingCount = 0;
                              break;
                           }
                        }
                        return;
                     case 5:
                        break;
                     case 7:
                        if (!busy) {
                           if (rightKey) {
                              // At the strip's right end (cell 12), right scrolls the strip while
                              // more than five entries remain beyond the offset. Once it scrolls
                              // with a bonus entry present, extraSelected becomes 1.
                              if (cursor == 12 && Unit.pendingEffects.size() + visibleSquadCount() + extraCount > 5
                                    && extraOffset < Unit.pendingEffects.size() - 5 + visibleSquadCount() + extraCount + extraSelected) {
                                 idleTicks = 0;
                                 if (extraCount == 1) {
                                    extraSelected = 1;
                                 }

                                 ++extraOffset;
                              }

                              if (cursor >= 8 && cursor < 12) {
                                 ++cursor;
                                 idleTicks = 0;
                                 break;
                              }

                              if (cursor >= 4 && cursor < 7) {
                                 ++cursor;
                                 break;
                              }

                              if (cursor == 2) {
                                 cursor = 3;
                                 break;
                              }

                              if (cursor == 0) {
                                 cursor = 1;
                                 break;
                              }

                              return;
                           }

                           // At the left end (cell 8), left scrolls back, and reaching offset 0
                           // clears extraSelected.
                           if (cursor == 8 && extraOffset > 0) {
                              if (extraOffset == 1) {
                                 extraSelected = 0;
                              }

                              --extraOffset;
                              idleTicks = 0;
                           }

                           if (cursor > 8 && cursor <= 12) {
                              idleTicks = 0;
                              --cursor;
                              break;
                           }

                           if (cursor > 4 && cursor <= 7) {
                              --cursor;
                              break;
                           }

                           if (cursor == 3) {
                              cursor = 2;
                              break;
                           }

                           if (cursor == 1) {
                              cursor = 0;
                              break;
                           }
                        }
                        return;
                     case 11:
                     case 12:
                        // Adding pageCount keeps the sum non-negative, since Java's % keeps the
                        // sign of the dividend: page 0 with step -1 and five pages gives 4.
                        // pageCount must be above zero, because % by zero throws
                        // ArithmeticException.
                        currentPage = (currentPage + pageCount + step) % pageCount;
                        refreshCaption();
                        break;
                     case 20:
                        // Volume moves in steps of 10 and stays within 0..100.
                        if (leftKey && Sprite.getVolume() > 0) {
                           Sprite.setVolume(Sprite.getVolume() - 10);
                        }

                        if (rightKey && Sprite.getVolume() < 100) {
                           Sprite.setVolume(Sprite.getVolume() + 10);
                        }
                        return;
                     default:
                        return;
                  }
               }
            } else {
               switch (currentMode) {
                  case 0:
                     if (menuDelay <= 0) {
                        if (leftKey) {
                           // Entry 1 is skipped until Overlay.gameStarted, so before that right
                           // goes 0 → 2 and left goes 2 → 0. Both ends wrap.
                           if (currentMenu != 0) {
                              if (Overlay.gameStarted || currentMenu != 2) {
                                 --currentMenu;
                              } else if (currentMenu == 2) {
                                 currentMenu = 0;
                              }
                           } else {
                              currentMenu = (byte) (cells.length - 1);
                           }

                           reset();
                           return;
                        }

                        if (currentMenu != cells.length - 1) {
                           if (Overlay.gameStarted || currentMenu != 0) {
                              ++currentMenu;
                           } else if (currentMenu == 0) {
                              currentMenu = 2;
                           }
                        } else {
                           currentMenu = 0;
                        }

                        reset();
                     }
                     break;
                  case 11:
                  case 12:
                     currentPage = (currentPage + pageCount + step) % pageCount;
                     refreshCaption();
                     return;
                  case 20:
                     if (leftKey && Sprite.getVolume() > 0) {
                        Sprite.setVolume(Sprite.getVolume() - 10);
                     }

                     if (rightKey && Sprite.getVolume() < 100) {
                        Sprite.setVolume(Sprite.getVolume() + 10);
                        return;
                     }
                     break;
                  case 21:
                     // Same rule as the down and up keys: layout 2 is reachable only with
                     // Game.bonusUnlocked.
                     if (leftKey) {
                        if (introLayout != 0) {
                           --introLayout;
                        } else if (Game.bonusUnlocked) {
                           introLayout = 2;
                        }
                     } else if (introLayout != 2) {
                        if (introLayout == 0 || Game.bonusUnlocked) {
                           ++introLayout;
                        }
                     } else {
                        introLayout = 0;
                     }

                     animFrame2 = 0;
                     return;
                  default:
                     break;
               }
            }

            return;
         }

         if ((pressed & 128) != 0) {
            GameCanvas.keyState = 0;
            switch (currentMode) {
               case 1:
               case 11:
                  if (embedded) {
                     enterScreen((byte) 6, true);
                     selectedRow = 0;
                     currentMenu = 4;
                     return;
                  }

                  enterScreen((byte) 0, true);
                  return;
               case 2:
                  enterScreen((byte) 1, true);
                  return;
               case 4:
               case 5:
                  animTick = 0;
                  animStep = 0;
                  busy = false;
                  actionDone = false;
                  return;
               case 9:
                  animTick = 0;
                  animStep = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
                  ((Game) this).toggleMenu();
                  return;
               case 10:
               case 33:
                  if (embedded) {
                     // Back with a slot prompt open (slotConfirm 1) closes the prompt through
                     // actionDone instead of leaving the screen.
                     if (slotConfirm == 0) {
                        enterScreen((byte) 6, true);
                        selectedRow = 0;
                        currentMenu = 4;
                        return;
                     }

                     if (slotConfirm == 1) {
                        actionDone = true;
                        return;
                     }
                     break;
                  }

                  enterScreen((byte) 0, true);
                  return;
               case 12:
                  enterScreen((byte) 0, true);
                  return;
               case 13:
                  saveOptions();
                  enterScreen((byte) 0, true);
                  return;
               case 14:
                  enterScreen((byte) 13, true);
                  break;
               case 15:
                  currentMenu = 4;
                  enterScreen((byte) 6, true);
                  return;
               case 16:
                  Game.exitRequested = true;
                  Game.updateAlphas(true);
                  return;
               case 17:
                  enterScreen((byte) 0, true);
                  return;
               case 18:
                  enterScreen((byte) 0, true);
                  return;
               case 19:
                  return;
               case 20:
                  saveOptions();
                  if (embedded) {
                     selectedRow = 0;
                     currentMenu = 4;
                     enterScreen((byte) 6, true);
                     return;
                  }

                  enterScreen((byte) 0, true);
                  return;
               default:
                  break;
            }
         }

         return;
      }

      if (currentMode == 21) {
         currentMenu = 0;
         animFrame2 = 0;
      }

      enterScreen((byte) 0, false);
   }
}
