/*
 * Builds the game's SMS purchase screens and sends the text messages that unlock rewards. init
 * reads the /qy settings and, depending on mode, loads addresses and texts from a resource file, a
 * model-based code or the settings themselves, then creates six instances and places them in menu
 * slots. Each instance keeps its count of sent messages in a record store, prepares a wrapped
 * message with placeholders filled in, and runs a small state machine. update turns key presses
 * into sends or exits, sendPending sends the optional confirmation and then the paid messages, and
 * paint draws whichever state is current.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsItem {
   /**
    * Only non-null while init runs; init sets it to null at the end, so the constructor and
    * loadResource (which reads it in mode 24) are only usable from inside init.
    */
   private static TextResource settings;
   /**
    * Feeds the model lookup in mode 30; this default maps to index 5 there.
    */
   private static String phoneModel = "K790";
   /**
    * Set once sentCount reaches quota, either when the constructor loads the count or when
    * saveSentCount stores it.
    */
   boolean quotaReached;
   /**
    * Number of paid messages one purchase needs; the %R remainder and the sent/total counter are
    * computed from it.
    */
   private byte quota;
   /**
    * Persisted as a single byte in record 1 of the store named by recordName.
    */
   private byte sentCount;
   private String recordName;
   /**
    * Picks the reward in sendPending and the back-key action in update: 0 and 1 return to the main
    * menu, 2 revives the player, 3 adds score, 4 adds a shop upgrade, 5 adds levels.
    */
   private byte kind;
   private String[] lines;
   private String confirmText;
   private String confirmAddress;
   private String text;
   private String address;
   private String message;
   private boolean confirmed;
   /**
    * 0 shows the message and counter, 1 shows success, 2 shows failure with retry, 3 shows
    * sending.
    */
   private int state;
   public static int sendLimit;
   /**
    * When true, one confirmation SMS goes to confirmAddress before the paid ones, and both counts
    * shown to the player include it.
    */
   private static boolean hasFreeSms;
   /**
    * When false, sendPending sends only one paid message per press unless that message completes
    * the quota.
    */
   private static boolean stopOnFail;
   public static boolean extended;
   public static boolean hasMenu;
   public static boolean offline;
   /**
    * Multiplier shown through %Y and %M; in mode 10 the constructor overwrites it with 1 or 2.
    */
   private static int level;
   public static String extraTitle;
   public static String extraNote;
   public static String fontSpec;
   private static String channel;
   public static boolean trialMode;
   /**
    * Selects where addresses and message texts come from: 10, 24, 30 and 0 each have their own
    * branch.
    */
   private static int mode;
   private static String defaultAddress;
   private static String defaultText;
   public static Game canvas;
   public static GameCanvas menu;
   private int tick;
   /**
    * Zero or negative; update moves it one font line at a time.
    */
   private int scrollY = 0;
   private Image arrowImage;
   private int lineCount;
   private static int baseOffset = 0;
   /**
    * baseOffset plus titleHeight is the height of the panel paint draws behind the text.
    */
   private static int titleHeight = GameCanvas.screenHeight;
   /**
    * Filled by init: 22 values from parseConfig in mode 10, two strings from loadResource in modes
    * 24 and 0, one code in mode 30.
    */
   private static String[] resourceStrings;

   private SmsItem(String recordName, byte quota, byte kind, String itemText) {
      // The message starts as itemText followed by settings string 6, or by the first line of the
      // tip file in mode 0.
      if(mode != 0) {
         this.message = new StringBuffer().append(itemText).append(settings.getString(6)).toString();
      } else {
         String[] tip = loadTip();
         this.message = new StringBuffer().append(itemText).append(tip[0]).toString();
      }

      this.kind = kind;
      this.quota = quota;
      this.sentCount = 0;
      this.quotaReached = false;
      this.recordName = recordName;

      // If the store does not exist yet, openRecordStore with false throws a RecordStoreException
      // and the count stays 0.
      try {
         RecordStore store;
         // Reads the first byte of record 1, the layout saveSentCount writes.
         this.sentCount = (store = RecordStore.openRecordStore(this.recordName, false)).getRecord(1)[0];
         if(this.sentCount >= this.quota) {
            this.quotaReached = true;
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         this.sentCount = 0;
      }

      if(mode == 1) {
         this.message = new StringBuffer().append("您现在使用的是示例网络提供的全能助理业务。点击“确认”，短信点播。").append(this.message).toString();
      } else {
         this.message = new StringBuffer().append("短信点播，您将获取").append(this.message).toString();
      }

      this.address = defaultAddress;
      this.text = defaultText;
      // In mode 10 a null value at index 8 selects the first set of values (0, 1, 4, 6) with level
      // 1; otherwise the second set (8, 9, 12, 14) is used with level 2.
      if(mode == 10) {
         if(resourceStrings[8] == null) {
            this.address = resourceStrings[4];
            // a number marked with 'X' means a free confirmation SMS goes first
            if(hasMarker(this.address)) {
               this.text = resourceStrings[0];
               hasFreeSms = true;
               // substring(1) drops the first character, so the marker is expected at the start of
               // the number.
               this.address = this.address.substring(1);
            } else {
               this.text = new StringBuffer().append(resourceStrings[0]).append("45605600000").append(resourceStrings[1]).toString();
               hasFreeSms = false;
            }

            level = 1;
            this.message = new StringBuffer().append(this.message).append('|').append(resourceStrings[6]).append('|').toString();
         } else {
            this.address = resourceStrings[12];
            if(hasMarker(this.address)) {
               this.text = resourceStrings[8];
               hasFreeSms = true;
               this.address = this.address.substring(1);
            } else {
               this.text = new StringBuffer().append(resourceStrings[8]).append("45605600000").append(resourceStrings[9]).toString();
               hasFreeSms = false;
            }

            level = 2;
            this.message = new StringBuffer().append(this.message).append('|').append(resourceStrings[14]).append('|').toString();
         }

         // The confirmation text ends with a dash and quota times level, so a quota of 3 at level
         // 2 ends in "-6".
         this.confirmText = new StringBuffer().append(resourceStrings[16]).append("45605600000").append(resourceStrings[17]).append("-").append(this.quota * level).toString();
         this.confirmAddress = resourceStrings[20];
      } else if(mode == 24) {
         this.message = new StringBuffer().append("点击确定参与示例游戏大赛，").append(this.message).toString();
         this.confirmAddress = resourceStrings[0];
         // Replaces the last character of the stored text with the kind digit, so kind 4 gives a
         // text ending in "4".
         this.confirmText = new StringBuffer().append(resourceStrings[1].substring(0, resourceStrings[1].length() - 1)).append("").append(this.kind).toString();
      } else if(mode == 30) {
         // Appends the model code, "000" and kind plus one; with the code 1036a, kind 2 gives a
         // tail of 1036a0003.
         this.text = new StringBuffer().append(defaultText).append(resourceStrings[0]).append("000").append("").append(this.kind + 1).toString();
      } else if(mode == 0) {
         String[] contact = loadResource("yicha");
         this.text = contact[0];
         this.address = contact[1];
      }

      if(mode != 0) {
         this.message = new StringBuffer().append(this.message).append("。信息费由移动运营商代收。|").toString();
         this.message = new StringBuffer().append(this.message).append("您已经发送%A条短信，还需发送%R条短信。").toString();
      }

      // The note about the free message is left out in mode 24, even when hasFreeSms is set.
      if(hasFreeSms && mode != 24) {
         this.message = new StringBuffer().append(this.message).append("第一条免费短信是用来接收免费游戏信息。").toString();
      }

      // %T, %Y, %M and %P are fixed for the item's lifetime and are filled in once here; %A and %R
      // change with every send and are filled later by formatText.
      this.message = Entity.replaceAll(this.message, "%T", "" + this.quota);
      this.message = Entity.replaceAll(this.message, "%Y", "" + level);
      this.message = Entity.replaceAll(this.message, "%M", "" + this.quota * level);
      this.message = Entity.replaceAll(this.message, "%P", channel);
      // Wraps at screen width minus 20, with '|' forcing a line break, matching the separators
      // added above.
      this.lines = TextResource.wrapText(this.formatText(this.message), GameCanvas.screenWidth - 20, GameCanvas2.tinyFont, '|');
      this.lineCount = this.lines.length;
   }

   /**
    * Must run after menu has been assigned, because it stores the new items in menu fields; the
    * constructors themselves depend on settings, which is cleared here.
    */
   public static void init() {
      settings = new TextResource("/qy");
      mode = settings.getDuration();
      // Page 3 equal to "0" turns on the extra free confirmation message.
      hasFreeSms = settings.getPage(3).equals("0");
      stopOnFail = settings.getSkippable();
      hasMenu = settings.getRepeating();
      extended = settings.getEnabled();
      offline = settings.getAutoAdvance();
      fontSpec = settings.getName();
      channel = settings.getPage(0);
      sendLimit = settings.getSpeed();
      settings.getPage(1);
      trialMode = settings.getPage(2).equals("0");
      if(extended) {
         extraTitle = settings.getTitle();
         extraNote = settings.getFooter();
      }

      defaultAddress = settings.getLongTextLine();
      defaultText = settings.getShortTextLine();
      level = settings.getPriority();
      // In offline mode no items are built and the menu slots keep whatever they held before.
      if(!offline) {
         String[] codes;
         if(mode == 10) {
            resourceStrings = parseConfig();
         } else if(mode == 24) {
            resourceStrings = loadResource("sms");
         } else if(mode == 30) {
            // Mode 30 maps the lower-cased model name to a code; names that are not listed get the
            // same code as index 1.
            String entry = phoneModel;
            codes = resourceStrings = new String[1];
            byte modelIndex;
            String lowerModel;
            if((lowerModel = entry.toLowerCase()).equals("n7370")) {
               modelIndex = 0;
            } else if(lowerModel.equals("n73")) {
               modelIndex = 1;
            } else if(lowerModel.equals("n7610")) {
               modelIndex = 2;
            } else if(lowerModel.equals("k700c")) {
               modelIndex = 3;
            } else if(lowerModel.equals("k700")) {
               modelIndex = 3;
            } else if(lowerModel.equals("d608")) {
               modelIndex = 4;
            } else if(lowerModel.equals("k790")) {
               modelIndex = 5;
            } else if(lowerModel.equals("l7")) {
               modelIndex = 3;
            } else if(lowerModel.equals("e258")) {
               modelIndex = 3;
            } else if(lowerModel.equals("e398")) {
               modelIndex = 6;
            } else if(lowerModel.equals("n7260")) {
               modelIndex = 3;
            } else {
               modelIndex = -1;
            }

            switch(modelIndex) {
            case 0:
               entry = "1026a";
               break;
            case 1:
               entry = "1031a";
               break;
            case 2:
               entry = "1007a";
               break;
            case 3:
               entry = "0001a";
               break;
            case 4:
               entry = "1019a";
               break;
            case 5:
               entry = "1036a";
               break;
            case 6:
               entry = "1010a";
               break;
            default:
               entry = "1031a";
            }

            codes[0] = entry;
         } else if(mode == 0) {
            resourceStrings = loadResource("yicha");
         }

         // Level 1 gives the two level items a quota of 3; any other level gives them a quota of
         // 1.
         boolean singleLevel;
         if(level == 1) {
            singleLevel = true;
         } else {
            singleLevel = false;
         }

         menu.hud = new SmsItem("sms_level_1", (byte)(singleLevel?3:1), (byte)0, settings.getString(0));
         menu.dialog = new SmsItem("sms_level_2", (byte)(singleLevel?3:1), (byte)1, settings.getString(1));
         menu.popup = new SmsItem("sms_live", (byte)1, (byte)2, settings.getString(2));
         menu.buttons[0] = new SmsItem("sms_shop_1", (byte)1, (byte)3, settings.getString(3));
         byte shopQuota = 1;
         // level is read again after four constructors have run, and in mode 10 those constructors
         // have set it to 1 or 2.
         if(level == 1) {
            shopQuota = 2;
         }

         menu.buttons[1] = new SmsItem("sms_shop_2", shopQuota, (byte)4, settings.getString(4));
         menu.buttons[2] = new SmsItem("sms_shop_3", (byte)1, (byte)5, settings.getString(5));
      }

      // Released only after every constructor has run, since they read it.
      settings = null;
   }

   /**
    * Zeroes and saves the count so the same purchase can be made again.
    */
   private void resetState() {
      this.confirmed = false;
      this.quotaReached = false;
      this.sentCount = 0;
      this.saveSentCount();
   }

   /**
    * %A is sentCount plus one if the confirmation was sent; %R is quota plus one if a free message
    * is required, minus %A. With quota 3, a free message, confirmed and sentCount 1, that gives %A
    * 2 and %R 2.
    */
   private String formatText(String template) {
      byte freeExtra;
      if(hasFreeSms) {
         freeExtra = 1;
      } else {
         freeExtra = 0;
      }

      byte confirmedExtra;
      if(this.confirmed) {
         confirmedExtra = 1;
      } else {
         confirmedExtra = 0;
      }

      String remaining = Entity.replaceAll(template, "%R", "" + (this.quota + freeExtra - (this.sentCount + confirmedExtra)));
      return Entity.replaceAll(remaining, "%A", "" + (this.sentCount + confirmedExtra));
   }

   /**
    * Deletes and recreates the store so the single added record gets id 1, the one the constructor
    * reads. Store errors are ignored; the return value still says whether quota is reached.
    */
   private boolean saveSentCount() {
      try {
         RecordStore.deleteRecordStore(this.recordName);
      } catch (RecordStoreException e) {
         ;
      }

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore(this.recordName, true)).addRecord(new byte[]{this.sentCount}, 0, 1);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

      if(this.sentCount >= this.quota) {
         this.quotaReached = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only called while this item is the active overlay; key codes 2 and 4 are compared exactly,
    * while 0x40 and 0x80 are tested as bits.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         int key = GameCanvas.keyState;
         if(key == 2 && this.scrollY < 0) {
            this.scrollY += GameCanvas2.tinyFont.getHeight();
         }

         // Scrolling down stops once the text's total height, less half the screen, has scrolled
         // off the top.
         if(key == 4 && this.scrollY > -(this.lineCount * GameCanvas2.tinyFont.getHeight() - (GameCanvas.screenHeight >> 1))) {
            this.scrollY -= GameCanvas2.tinyFont.getHeight();
         }

         if((GameCanvas.keyState & 0x40) != 0) {
            this.sendPending();
         }

         // Back closes the overlay and drops the confirmation, so a free message is needed again
         // next time; the text is rewrapped so the counts update.
         if((GameCanvas.keyState & 0x80) != 0) {
            menu.overlayActive = !menu.overlayActive;
            this.confirmed = false;
            this.lines = TextResource.wrapText(this.formatText(this.message), GameCanvas.screenWidth - 20, GameCanvas2.tinyFont, '|');
            switch(this.kind) {
            case 0:
               // Kind 0 returns to the main menu only when hasMenu is set; kind 1 always does.
               if(hasMenu) {
                  Game.playBossMusic(false);
                  Game.resetProgress();
                  GameCanvas2.currentMenu = 0;
                  GameCanvas2.currentMode = -1;
               }
               break;
            case 1:
               Game.playBossMusic(false);
               Game.resetProgress();
               GameCanvas2.currentMenu = 0;
               GameCanvas2.currentMode = -1;
               break;
            case 2:
               canvas.failLevel();
               break;
            default:
               break;
            }
         }
         break;
      case 1:
         if((GameCanvas.keyState & 0x40) != 0) {
            // With a free message in use, leaving the success screen clears the confirmation, so
            // the next purchase starts with a new free message.
            if(hasFreeSms) {
               this.confirmed = false;
            }

            this.lines = TextResource.wrapText(this.formatText(this.message), GameCanvas.screenWidth - 20, GameCanvas2.tinyFont, '|');
            this.state = 0;
            menu.overlayActive = !menu.overlayActive;
         }
         break;
      case 2:
         // On the failure screen, the confirm key retries the same step, since confirmed and
         // sentCount still reflect what already succeeded.
         if((GameCanvas.keyState & 0x40) != 0) {
            this.sendPending();
            break;
         }

         if((GameCanvas.keyState & 0x80) != 0) {
            this.state = 0;
         }
         break;
      default:
         break;
      }

      // Clearing the shared key state makes each press act only once.
      GameCanvas.keyState = 0;
   }

   /**
    * The first press sends only the confirmation message when one is required; later presses send
    * the paid messages starting from the saved count.
    */
   private void sendPending() {
      if(hasFreeSms && !this.confirmed) {
         if(this.sendSms(this.confirmAddress, this.confirmText)) {
            this.confirmed = true;
            this.state = 0;
            this.lines = TextResource.wrapText(this.formatText(this.message), GameCanvas.screenWidth - 20, GameCanvas2.tinyFont, '|');
         } else {
            this.state = 2;
         }
      } else {
         // Starts from the persisted count, so messages sent before a failure or restart are not
         // sent again. With quota 3, sentCount 1 and stopOnFail true, two messages are sent and
         // the second one completes the quota.
         int index = this.sentCount;

         while(index < this.quota) {
            if(!this.sendSms(this.address, this.text)) {
               this.state = 2;
               return;
            }

            ++this.sentCount;
            this.lines = TextResource.wrapText(this.formatText(this.message), GameCanvas.screenWidth - 20, GameCanvas2.tinyFont, '|');
            // The count is saved after every message, so progress survives even if a later send
            // fails.
            if(this.saveSentCount()) {
               switch(this.kind) {
               case 2:
                  ((Actor)canvas.playerUnit).health = ((Actor)canvas.playerUnit).maxHealth;
                  canvas.playerUnit.mana = canvas.playerUnit.maxMana;
                  canvas.playerUnit.respawn();
                  this.resetState();
                  break;
               case 3:
                  Actor.scoreBonus += 100000;
                  this.resetState();
                  break;
               case 4:
                  ++GameCanvas2.shopUpgrades;
                  // The shop upgrade can be bought again only while fewer than 4 have been bought;
                  // after that the item stays at its quota.
                  if(GameCanvas2.shopUpgrades < 4) {
                     this.resetState();
                  }
                  break;
               case 5:
                  canvas.playerUnit.gainLevels(3);
                  this.resetState();
               }

               this.state = 1;
            } else if(!stopOnFail) {
               this.state = 0;
               return;
            }

            ++index;
         }

      }
   }

   /**
    * Draws the title panel first, then the text for the current state.
    */
   public final void paint(Graphics graphics, Image image) {
      graphics.setFont(GameCanvas2.tinyFont);
      GameCanvas.instance.currentScreen.drawTextPanel(graphics, null, Sprite.sprites[47], 0, 0, GameCanvas.screenWidth, baseOffset + titleHeight, 0, 0);
      graphics.setColor(16777215);
      switch(this.state) {
      case 0:
         byte freeExtra;
         if(hasFreeSms) {
            freeExtra = 1;
         } else {
            freeExtra = 0;
         }

         byte confirmedExtra;
         if(this.confirmed) {
            confirmedExtra = 1;
         } else {
            confirmedExtra = 0;
         }

         int width = GameCanvas.screenWidth;
         int height = GameCanvas.screenHeight;
         String[] textLines = this.lines;
         // The counter shows sent over total, both including the free message; with quota 3, a
         // free message, confirmed and sentCount 0, it reads 1/4.
         int sent = this.sentCount + confirmedExtra;
         int total = this.quota + freeExtra;
         Image backdrop = null;
         this.tick++;
         if(backdrop != null) {
            graphics.drawImage(backdrop, 0, 0, 17);
         }

         graphics.setColor(16777215);
         // The clip keeps the scrolled text above the counter and soft-key row at the bottom.
         graphics.setClip(0, 0, width, height - 10 - GameCanvas2.tinyFont.getHeight());

         for(int row = 0; row < textLines.length; ++row) {
            graphics.drawString(textLines[row], width >> 1, this.scrollY + row * GameCanvas2.tinyFont.getHeight(), 17);
         }

         // The arrow image is loaded on the first paint and kept for later frames.
         if(this.arrowImage == null) {
            try {
               this.arrowImage = Image.createImage("/triangle.png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         graphics.setClip(0, 0, width, height);
         // blinking arrow while more text is below
         if(this.scrollY > -(this.lineCount * GameCanvas2.tinyFont.getHeight() - (GameCanvas.screenHeight >> 1)) && this.tick % 10 > 3) {
            graphics.drawImage(this.arrowImage, width - 10, height - 10 - GameCanvas2.tinyFont.getHeight(), 24);
         }

         graphics.drawString(sent + "/" + total, width >> 1, height - 10 - GameCanvas2.tinyFont.getHeight(), 17);
         // Anchor 36 is left and bottom for the left soft key; 40 is right and bottom for the
         // right one.
         graphics.drawString("确定", 0, height, 36);
         graphics.drawString("返回", width, height, 40);
         break;
      case 1:
         graphics.drawString("发送成功", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
         graphics.drawString("确定", 0, GameCanvas.screenHeight, 36);
         break;
      case 2:
         graphics.drawString("发送失败", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
         graphics.drawString("重发", 0, GameCanvas.screenHeight, 36);
         graphics.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
         break;
      case 3:
         graphics.drawString("发送中...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
      }

   }

   /**
    * Returns true only if the connection opened, the send did not throw and close did not throw;
    * any failure leaves the state at 3 until the caller sets it.
    */
   private boolean sendSms(String number, String body) {
      this.state = 3;
      MessageConnection connection = null;
      boolean success = true;

      try {
         String url;
         MessageConnection opened = (MessageConnection)Connector.open(url = "sms://" + number);
         connection = opened;
         TextMessage textMessage;
         (textMessage = (TextMessage)opened.newMessage("text")).setAddress(url);
         textMessage.setPayloadText(body);
         opened.send(textMessage);
      } catch (Throwable t) {
         success = false;
      }

      if(connection != null) {
         try {
            connection.close();
            return success;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Drops the last character, then moves each digit back three places with wraparound (so '0'
    * becomes '7') and each capital letter back three places with wraparound (so 'A' becomes 'X');
    * all other bytes are left unchanged.
    */
   private static String decodeText(String encoded) {
      byte[] source;
      byte[] decoded = new byte[(source = encoded.substring(0, encoded.length() - 1).getBytes()).length];

      for(int index = 0; index < source.length; ++index) {
         byte value;
         if((value = source[index]) >= 48 && value <= 57) {
            value += value <= 50?7:-3;
         } else if(value >= 65 && value <= 90) {
            value += value <= 67?23:-3;
         }

         decoded[index] = value;
      }

      return new String(decoded);
   }

   /**
    * Looks for ';', which parseConfig uses to split a field into two values.
    */
   private static boolean hasSeparator(String value) {
      for(int index = 0; index < value.length(); ++index) {
         if(value.charAt(index) == 59) {
            return true;
         }
      }

      return false;
   }

   /**
    * Looks for 'X' anywhere in the number.
    */
   private static boolean hasMarker(String value) {
      for(int index = 0; index < value.length(); ++index) {
         if(value.charAt(index) == 88) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reads /name.txt with the platform's default encoding; a missing resource makes the reader
    * constructor fail, and null is returned.
    */
   private static String[] loadResource(String name) {
      String[] result = new String[2];
      InputStreamReader reader;
      StringBuffer buffer;
      String content;

      try {
         reader = new InputStreamReader("".getClass().getResourceAsStream("/" + name + ".txt"));
      } catch (Exception e) {
         return null;
      }

      buffer = new StringBuffer();

      try {
         int read;
         while((read = reader.read()) != -1) {
            buffer.append((char)read);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            reader.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      content = buffer.toString();
      int separator = 0;
      // Mode 0 splits at the first '|' into two parts; mode 24 keeps the whole file and takes the
      // second string from settings; any other mode returns two nulls.
      if(mode == 0) {
         separator = content.indexOf(124);
      }

      if(mode == 24) {
         result[0] = content;
         result[1] = settings.getSecondLine(1);
      } else if(mode == 0) {
         result[0] = content.substring(0, separator);
         result[1] = content.substring(separator + 1);
      }

      buffer.delete(0, buffer.capacity());
      return result;
   }

   /**
    * Reads /yichaTip.txt as UTF-8 and drops its first character; the text up to the first newline
    * becomes element 0 and the rest becomes element 1, which is null when there is no newline.
    */
   private static String[] loadTip() {
      String[] result = new String[2];
      boolean hasNewline = false;
      InputStreamReader reader;
      StringBuffer buffer;

      try {
         reader = new InputStreamReader("".getClass().getResourceAsStream("/yichaTip.txt"), "UTF-8");
      } catch (Exception e) {
         return null;
      }

      buffer = new StringBuffer();

      try {
         while(true) {
            int read;
            // The newline test comes before the end-of-stream test, so the newline is also
            // appended to the buffer.
            if((read = reader.read()) == 10) {
               hasNewline = true;
               System.out.println("有回车");
            }

            if(read == -1) {
               break;
            }

            buffer.append((char)read);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            reader.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      if(hasNewline) {
         String content = buffer.toString();
         int newline = content.indexOf(10);
         result[0] = content.substring(1, newline);
         result[1] = content.substring(newline + 1).substring(0);

         for(int index = 0; index < result.length; ++index) {
            System.out.println(new StringBuffer().append("strs[").append(index).append("]==").append(result[index]).toString());
         }
      } else {
         System.out.println("没有回车");
         result[0] = buffer.toString().substring(1);
         result[1] = null;

         for(int index = 0; index < result.length; ++index) {
            System.out.println(new StringBuffer().append("strs[").append(index).append("]==").append(result[index]).toString());
         }
      }

      buffer.delete(0, buffer.capacity());
      return result;
   }

   /**
    * Reads eight lines from /dcn.bin as UTF-8 and turns them into 22 values; fields 0, 3 and 6
    * each give two address and code pairs, fields 1, 4 and 7 give two decoded strings, and fields
    * 2 and 5 give two plain strings.
    */
   private static String[] parseConfig() {
      String[] fields = new String[8];
      InputStreamReader reader;
      StringBuffer buffer;
      String rest;
      String decoded;
      String head;

      try {
         reader = new InputStreamReader("".getClass().getResourceAsStream("/dcn.bin"), "UTF-8");
      } catch (Exception e) {
         return null;
      }

      buffer = new StringBuffer();

      try {
         int read;
         while((read = reader.read()) != -1) {
            buffer.append((char)read);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            reader.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      rest = buffer.toString();

      // each line is "key:value" followed by one trailing character before the newline
      for(int index = 0; index < 8; ++index) {
         int newline = rest.indexOf(10);
         int colon = rest.indexOf(58);
         // For "k:ab" plus one extra character and a newline, colon is 1 and newline is 5, so the
         // value is "ab". When only the extra character follows the colon, the two indices meet
         // and the field is null.
         if(colon + 1 == newline - 1) {
            fields[index] = null;
         } else {
            fields[index] = rest.substring(colon + 1, newline - 1);
         }

         rest = rest.substring(newline + 1);
      }

      String[] values = new String[22];
      if(fields[0] != null) {
         if(hasSeparator(fields[0])) {
            decoded = decodeText(fields[0]);
            head = decoded.substring(0, decoded.indexOf(';'));
            decoded = decoded.substring(decoded.indexOf(';') + 1);
            values[0] = head.substring(0, head.indexOf('|'));
            // The code is the three characters right after '|', so "n|abcd" gives "abc".
            values[1] = head.substring(head.indexOf('|') + 1, head.indexOf('|') + 4);
            values[2] = decoded.substring(0, decoded.indexOf('|'));
            values[3] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
         } else {
            decoded = decodeText(fields[0]);
            values[0] = decoded.substring(0, decoded.indexOf('|'));
            values[1] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
            values[2] = null;
            values[3] = null;
         }
      } else {
         values[0] = null;
         values[1] = null;
         values[2] = null;
         values[3] = null;
      }

      if(fields[1] != null) {
         if(hasSeparator(fields[1])) {
            decoded = decodeText(fields[1]);
            values[4] = decoded.substring(0, decoded.indexOf(';'));
            values[5] = decoded.substring(decoded.indexOf(';') + 1);
         } else {
            values[4] = decodeText(fields[1]);
            values[5] = null;
         }
      } else {
         values[4] = null;
         values[5] = null;
      }

      if(fields[2] != null) {
         if(hasSeparator(fields[2])) {
            // Fields 2 and 5 are not decoded; the part before ';' loses its last character, and so
            // does the whole field when there is no ';'.
            values[6] = fields[2].substring(0, fields[2].indexOf(';') - 1);
            values[7] = fields[2].substring(fields[2].indexOf(';') + 1);
         } else {
            values[6] = fields[2].substring(0, fields[2].length() - 1);
            values[7] = null;
         }
      } else {
         values[6] = null;
         values[7] = null;
      }

      if(fields[3] != null) {
         if(hasSeparator(fields[3])) {
            decoded = decodeText(fields[3]);
            head = decoded.substring(0, decoded.indexOf(';'));
            decoded = decoded.substring(decoded.indexOf(';') + 1);
            values[8] = head.substring(0, head.indexOf('|'));
            values[9] = head.substring(head.indexOf('|') + 1, head.indexOf('|') + 4);
            values[10] = decoded.substring(0, decoded.indexOf('|'));
            values[11] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
         } else {
            decoded = decodeText(fields[3]);
            values[8] = decoded.substring(0, decoded.indexOf('|'));
            values[9] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
            values[10] = null;
            values[11] = null;
         }
      } else {
         values[8] = null;
         values[9] = null;
         values[10] = null;
         values[11] = null;
      }

      if(fields[4] != null) {
         if(hasSeparator(fields[4])) {
            decoded = decodeText(fields[4]);
            values[12] = decoded.substring(0, decoded.indexOf(';'));
            values[13] = decoded.substring(decoded.indexOf(';') + 1);
         } else {
            values[12] = decodeText(fields[4]);
            values[13] = null;
         }
      } else {
         values[12] = null;
         values[13] = null;
      }

      if(fields[5] != null) {
         if(hasSeparator(fields[5])) {
            values[14] = fields[5].substring(0, fields[5].indexOf(';') - 1);
            values[15] = fields[5].substring(fields[5].indexOf(';') + 1);
         } else {
            values[14] = fields[5].substring(0, fields[5].length() - 1);
            values[15] = null;
         }
      } else {
         values[14] = null;
         values[15] = null;
      }

      if(fields[6] != null) {
         if(hasSeparator(fields[6])) {
            decoded = decodeText(fields[6]);
            head = decoded.substring(0, decoded.indexOf(';'));
            decoded = decoded.substring(decoded.indexOf(';') + 1);
            values[16] = head.substring(0, head.indexOf('|'));
            values[17] = head.substring(head.indexOf('|') + 1, head.indexOf('|') + 4);
            values[18] = decoded.substring(0, decoded.indexOf('|'));
            values[19] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
         } else {
            decoded = decodeText(fields[6]);
            values[16] = decoded.substring(0, decoded.indexOf('|'));
            values[17] = decoded.substring(decoded.indexOf('|') + 1, decoded.indexOf('|') + 4);
            values[18] = null;
            values[19] = null;
         }
      } else {
         values[16] = null;
         values[17] = null;
         values[18] = null;
         values[19] = null;
      }

      if(fields[7] != null) {
         if(hasSeparator(fields[7])) {
            decoded = decodeText(fields[7]);
            values[20] = decoded.substring(0, decoded.indexOf(';'));
            values[21] = decoded.substring(decoded.indexOf(';') + 1);
         } else {
            values[20] = decodeText(fields[7]);
            values[21] = null;
         }
      } else {
         values[20] = null;
         values[21] = null;
      }

      // Empties the buffer before returning the values, which the constructor reads by fixed
      // index.
      buffer.delete(0, buffer.capacity());
      return values;
   }

}
