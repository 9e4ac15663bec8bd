/*
 * Runs the start-up sequence as a state machine: update() advances timers, key input and
 * positions, and paintFrame() draws the current state from the same fields. The constructor reads
 * the resource index from resource0.pak. When SmsItem.sendLimit is positive it also loads that
 * many logo images from logo.pak, and each logo shows for about two seconds before a title screen
 * with a scrolling strip and a volume meter. Bit 0x40 of GameCanvas.keyState then loads the
 * cutscene frames and leads through a prompt, a fade, a blinking sequence and a panel-by-panel
 * sequence with particles, ending in releaseImages(). update() records when a frame starts and
 * paintFrame() records the time and sleeps to fill 100 ms, so the two calls must alternate.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen
{
	/**
	 * Runs -2 (logos), -1 (title), 0 (prompt), 1 (fade), 2 and 3 (cutscene), with 4 and 5 drawn by
	 * paintFrame; the constructor starts at -1 instead of -2 when there are no logos.
	 */
	private int state;// 当前状态
  /**
   * Reused by each state: the logo index in -2, the frames[] index of the blinking figure in 2,
   * the panel and effect index in 3, and a backdrop index cycling 1 to 3 in 4.
   */
  private int subStage;// 子状态
  private boolean animDone;// 动画结束
  private boolean promptVisible;// 点击提示

  // 动画帧图片资源
  private Image[] frames;

  // 分块图片的坐标
  private int image0X;
  /**
   * Each panel position is set to an off-screen or half-shown start at tick 18 of state 3, then
   * stepped into place while the actor is hidden.
   */
  private int image0Y;

  private int image1X;
  private int image1Y;
  
  private int image2X;
  private int image2Y;

  private int image3X;
  private int image3Y;

  private int image4X;
  private int image4Y;

  /**
   * Set on leaving state 1 to (screenHeight - frames[0] height) / 2; for example 320 and 200 give
   * 60-pixel bars above and below.
   */
  private int centerY;// 上下黑边的高度

  // 粒子效果
  private short[] particlePos;
  /**
   * A life of 0 marks a slot for respawn on the next updateParticles call; positions sit
   * interleaved in particlePos as x at 2i and y at 2i+1.
   */
  private byte[] particleLife;
  private byte[] particleFade;
  private byte[] particleSpeed;
  /**
   * With particleScale this gives each new particle a leftward speed of particleScale *
   * (Actor.random(particleSpread) + particleSpread).
   */
  private int particleSpread;
  private int particleScale;

  /**
   * Kept in (-tileWidth, 0] so that tiling from this x rightwards always covers the left edge.
   */
  private int bgScroll;// 背景图片滚动
  
  private int tick;// 帧计数 用于实现动画
  /**
   * frames[] index of the state 2 backdrop; switched to 1 for ticks 10 to 11 of the last blink so
   * the reloaded cg_0_2 shows briefly.
   */
  private int altFrame;// 动画1的交替奇偶帧
  private boolean showActor;// 画人 用于实现移动效果
  private int actorX;// 人的坐标
  private int actorY;
  
  private boolean showEffect;// 是否显示动态效果
  /**
   * Title logo image from icond.png, centred at y 145 on the title screen.
   */
  public static Sprite sprites;

  /**
   * Set at the start of update(); paintFrame() sleeps until 100 ms have passed since then.
   */
  private long frameStartTime;// 记录逻辑帧开始时间，用于强制停顿
  private long currentTime;
  /**
   * Zero means the current logo has not been drawn yet; paintFrame() sets it on the first draw, so
   * the two-second count starts from what is on screen.
   */
  private long logoStartTime = 0;

  // 渐隐渐现参数
  private static int fadeTick = 0;
  /**
   * Static, so the fade position outlives one IntroScreen; fadeTick returns to 0 only when a fade
   * finishes.
   */
  private static int fadeAlpha = 0;

  // 客户LOGO图片资源
  private Image[] logoImages;
  private int logoCount;
  /**
   * Indexed by the logo number as the background colour: setColor keeps the low 24 bits, so -1
   * gives white behind logo 0 and 0 gives black behind logo 1.
   */
  private static int[] directionSteps = new int[] {-1, 0};

  /**
   * Loads the resource index before anything else, because the Sprite loads at the end read
   * through it.
   */
  public IntroScreen()
  {
    state = -2;
    frames = new Image[7];
    particleSpread = 20;
    particleScale = 1;
    showActor = true;
    animDone = false;

    tick = 0;
    altFrame = 0;
    showEffect = false;
    image0Y = 0;

    // Number of logos to show; zero or less skips logo loading and sends the screen straight to
    // the title state.
    logoCount = SmsItem.sendLimit;

    loadResources();
    if (logoCount > 0)
    {
      loadLogo();
    }
    else
    {
      state = -1;
    }

    // Groups 98 and 116 are what the title screen draws as its scrolling tile and its footer.
    sprites = new Sprite("icond.png");
    Sprite.load(98);
    Sprite.load(116);
  }

  /**
   * Reads the pak header (a short base offset, a short entry count, then per entry a UTF name, a
   * long offset and an int value) into GameCanvas2's shared tables. Each offset is stored with the
   * base added. On any exception the trace is printed and the tables may be partly filled.
   */
  private void loadResources()
  {
    // 读取图片资源包
    try
    {
      // Closes any earlier stream first, as the shared resourceStream field is about to be
      // replaced.
      GameCanvas2.closeResourcePak();
      GameCanvas2.resourceStream = new DataInputStream(getClass().getResourceAsStream("/" + "resource0.pak"));
      int readerOffset = GameCanvas2.resourceStream.readShort();

      int amount = GameCanvas2.resourceStream.readShort();

      GameCanvas2.resourceNames = new String[amount];
      GameCanvas2.resourceOffsets = new long[amount];
      GameCanvas2.cellValues = new int[amount];

      for (int i = 0; i < amount; i++)
      {
        GameCanvas2.resourceNames[i] = GameCanvas2.resourceStream.readUTF();
        GameCanvas2.resourceOffsets[i] = (readerOffset + GameCanvas2.resourceStream.readLong());
        GameCanvas2.cellValues[i] = GameCanvas2.resourceStream.readInt();
      }

      // Set only after the whole loop has read without error.
      GameCanvas2.resourcesInit = true;
      GameCanvas2.closeResourcePak();

      Sprite.setup(GameCanvas.screenWidth);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 读取LOGO资源包
  private static String[] logoNames;
  private static int[] logoOffsets;
  private static int[] logoSizes;

  /**
   * Reads the logo index (short base, short count, then per entry a UTF name, an int offset and a
   * short byte size), then decodes logo0.png up to logo(logoCount-1).png. A logo that fails to
   * load leaves a null slot, which paintFrame skips.
   */
  private void loadLogo()
  {
    try
    {
      GameCanvas2.closeResourcePak();
      
      GameCanvas2.resourceStream = new DataInputStream(getClass().getResourceAsStream("/logo.pak"));      
      
      int readerOffset = GameCanvas2.resourceStream.readShort();
      int length = GameCanvas2.resourceStream.readShort();

      logoNames = new String[length];
      logoOffsets = new int[length];
      logoSizes = new int[length];
      
      for (int i = 0; i < length; i++)
      {
        logoNames[i] = GameCanvas2.resourceStream.readUTF();
        logoOffsets[i] = (readerOffset + GameCanvas2.resourceStream.readInt());
        logoSizes[i] = GameCanvas2.resourceStream.readShort();
      }
      GameCanvas2.closeResourcePak();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    logoImages = new Image[logoCount];
    for (int n = 0; n < logoCount; n++)
    {
      try
      {
        // When readLogoBytes returns null, logoBytes.length throws, so the catch below also covers
        // a name missing from the index.
        byte[] logoBytes = readLogoBytes("logo" + n + ".png");
        logoImages[n] = Image.createImage(logoBytes, 0, logoBytes.length);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Resets the logo index so that the display starts at logo 0.
    subStage = 0;
  }

  // 读取LOGO图片数据，首字节需还原
  private static byte[] readLogoBytes(String name) throws IOException
  {
    // Matches by name and opens the resource "/_" plus the entry's index, reading exactly
    // logoSizes[i] bytes; the stored offset is not used here.
    for (int i = 0; i < logoNames.length; i++)
    {
      if (name.equals(logoNames[i]))
      {
        GameCanvas2.resourceStream = new DataInputStream(name.getClass().getResourceAsStream("/_" + i));
        byte[] b = new byte[logoSizes[i]];
        GameCanvas2.resourceStream.readFully(b);
        GameCanvas2.resourceStream.close();
        GameCanvas2.resourceStream = null;
        // Subtracts 8 from the first byte in place, as the data is stored with that byte changed
        // and the image cannot be decoded without restoring it.
        b[0] -= 8;
        return b;
      }
    }

    // Null when no index entry has this name.
    return null;
  }

  // 图片未加载时才加载
  private static Image ensureImage(Image image, String name)
  {
    // Loads only into an empty slot; a load failure is swallowed and returns null, so callers may
    // still hold null.
    if (image == null) {
      try
      {
        image = GameCanvas2.loadImage(name + ".png");
      }
      catch (Exception e) {}
    }
    return image;
  }

  /**
   * Drops the frame array and the sprite table, then sets GameCanvas.instance.inMenu to false,
   * which the shared code reads once the sequence is over.
   */
  private void releaseImages()
  {
    frames = null;
    Sprite.sprites = null;
    Sprite.releaseAll();
    GameCanvas.instance.inMenu = false;
  }

  protected final void paintFrame(Graphics g)
  {
    g.setFont(GameCanvas2.tinyFont);

    // Each frame is first cleared to black, so every state draws onto a blank screen.
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    switch (state)
    {
    case -2:
      // The whole screen is filled with the logo's background colour, and the logo is drawn on it
      // centred; subtraction binds tighter than >>, so (240 - 100) >> 1 puts a 100-wide logo at x
      // 70.
      g.setColor(directionSteps[subStage]);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (logoImages[subStage] != null)
        g.drawImage(logoImages[subStage], GameCanvas.screenWidth - logoImages[subStage].getWidth() >> 1, GameCanvas.screenHeight - logoImages[subStage].getHeight() >> 1, 0);

      if (logoStartTime == 0)
        logoStartTime = System.currentTimeMillis();
      break;
    case -1:
    {
      // 滚动背景
      Sprite tile;
      // Tiles the strip from bgScroll to the right edge; bgScroll is zero or negative, so the
      // first tile may start off-screen.
      for (int x = bgScroll; x < GameCanvas.screenWidth; x += tile.width)
      {
        tile = Sprite.sprites[98][0];
        tile.draw(g, x, 0);
      }
      g.setColor(-1);
      int logoX = GameCanvas.screenWidth - sprites.width >> 1;
      sprites.draw(g, logoX, 145);

      // 音量条
      g.setColor(65280);
      // Draws one bar per 10 volume; bar i is at x logoX+33+9i, top 189-4i and height (i+1)*4, so
      // at volume 30 the bars are 4, 8 and 12 high and all end at y 193.
      for (int i = 0; i < Sprite.getVolume() / 10; i++)
      {
        g.fillRect(logoX + 33 + i * 9, 189 - (i << 2), 6, i + 1 << 2);
      }
      g.setColor(-1);
      // Resets the clip to the full screen so the footer drawing is not cut off.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      Sprite footer = Sprite.sprites[116][0];
      footer.draw(g, 0, GameCanvas.screenHeight - footer.height);
      break;
    }
    case 0:
      g.setColor(16777215);
      // Anchors 17, 40 and 36 are HCENTER|TOP, RIGHT|BOTTOM and LEFT|BOTTOM, placing the question
      // at mid-screen and the two answers in the lower corners.
      g.drawString("是否观看开场动画", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
      g.drawString("否", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
      g.drawString("是", 0, GameCanvas.screenHeight, 36);
      break;
    case 1:
    {
      g.drawImage(frames[0], 0, GameCanvas.screenHeight - frames[0].getHeight() >> 1, 0);

      int offX = 0;
      int offY = GameCanvas.screenHeight - frames[0].getHeight() >> 1;
      int height = 100;
      int delay = 3000;
      int fadeStep = 5;

      int w = frames[0].getWidth();
      int h = frames[0].getHeight();

      int startY = offY;
      int finalX = offX;
      int startAlpha = 0;
      int startTime = 1;
      Graphics gr = g;

      // A new array is all zero, so the loop below makes a black overlay whose alpha alone is
      // fadeAlpha, drawn over frames[0].
      int[] rgb = new int[w * h];

      boolean isfinished = false;

      // Alpha starts at 255 each time a fade begins.
      if (fadeTick == 0)
        fadeAlpha = 255;

      for (int i = 0; i < rgb.length; i++)
      {
        rgb[i] = (fadeAlpha << 24 | rgb[i] & 0xFFFFFF);
      }

      gr.drawRGB(rgb, 0, w, finalX, startY, w, h, true);

      // Each paint adds 100 and takes 5 off the alpha, so the fade finishes on the 30th paint,
      // which draws alpha 255 - 5*29 = 110.
      fadeTick += height;

      if (fadeTick >= delay)
      {
        fadeTick = 0;
        isfinished = true;
      }
      else {
        fadeAlpha -= fadeStep;
      }

      // True only on the paint where the fade finished; update() moves on to state 2 when it sees
      // it.
      promptVisible = isfinished;
      break;
    }
    case 2:
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      // The backdrop is centred vertically; the figure below is drawn centred horizontally with
      // its bottom at the lower bar's top edge.
      g.drawImage(frames[altFrame], 0, GameCanvas.screenHeight - frames[0].getHeight() >> 1, 0);

      if (showActor)
      {
        g.drawImage(frames[subStage], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - centerY - frames[subStage].getHeight(), 17);
      }
      
      break;
      
    case 3:
      if (showActor)
      {
        g.setColor(8979121);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        Graphics gr = g;
        IntroScreen emitter = this;
        // All 300 particles are drawn with frames[6], which update() loads before state 3 begins.
        for (int i = 0; i < emitter.particleLife.length; i++)
        {
          gr.drawImage(emitter.frames[6], emitter.particlePos[(i << 1)], emitter.particlePos[((i << 1) + 1)], 0);
        }
        
        if (showEffect)
        {
          switch (subStage)
          {
          case 0:
            Sprite.sprites[80][1].draw(g, actorX, actorY);
            break;
          case 1:
            Sprite.sprites[79][0].draw(g, actorX, actorY);
            break;
          case 2:
            Sprite.sprites[81][0].draw(g, actorX, actorY);
            break;
          case 3:
            Sprite.sprites[78][0].draw(g, actorX, actorY);
            break;
          case 4:
            Sprite.sprites[82][0].draw(g, actorX, actorY);
          }
        }

        // The bars are drawn last so that particles and the effect sprite never show inside them.
        g.setColor(1);

        g.fillRect(0, 0, GameCanvas.screenWidth, centerY);
        g.fillRect(0, GameCanvas.screenHeight - centerY, GameCanvas.screenWidth, centerY);
      }
      else {
        g.setColor(1);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Panels add up: at subStage n, panels 0 to n are drawn, and from subStage 5 on nothing
        // but the fill is drawn.
        switch (subStage)
        {
        case 0:
          g.drawImage(frames[0], 0, image0Y, 20);
          break;
        case 1:
          g.drawImage(frames[0], 0, image0Y, 20);
          g.drawImage(frames[1], image1X, image1Y, 20);
          break;
        case 2:
          g.drawImage(frames[0], 0, image0Y, 20);
          g.drawImage(frames[1], image1X, image1Y, 20);
          g.drawImage(frames[2], image2X, image2Y, 20);
          break;
        case 3:
          g.drawImage(frames[0], 0, image0Y, 20);
          g.drawImage(frames[1], image1X, image1Y, 20);
          g.drawImage(frames[2], image2X, image2Y, 20);
          g.drawImage(frames[3], image3X, image3Y, 20);
          break;
        case 4:
          g.drawImage(frames[0], 0, image0Y, 20);
          g.drawImage(frames[1], image1X, image1Y, 20);
          g.drawImage(frames[2], image2X, image2Y, 20);
          g.drawImage(frames[3], image3X, image3Y, 20);
          g.drawImage(frames[4], 0, image4Y, 20);
          break;
        default:
          break;
        }

      }

      break;
    case 4:
      g.drawImage(frames[subStage], 0, 0, 20);
      g.drawImage(frames[0], GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - frames[0].getHeight()) / 2, 17);

      if (promptVisible)
      {
        g.setColor(0);
        g.drawString("按任意键继续", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 17);
      }
      break;
    case 5:
      g.drawImage(frames[subStage], 0, 0, 0);
      g.drawImage(frames[3], GameCanvas.screenWidth - frames[3].getWidth() >> 1, GameCanvas.screenHeight - frames[3].getHeight() >> 1, 0);

      if (promptVisible)
      {
        g.setColor(0);
        g.drawString("按任意键继续", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 17);
      }

    }

    // Stores the paint time for update(), which uses it in state -2 to time the logos.
    currentTime = System.currentTimeMillis();
    long delay = currentTime - frameStartTime;
    // Sleeps for whatever remains of 100 ms since update() began; a slower frame gets no sleep.
    if (delay < 100)
      try
      {
        Thread.sleep(100 - delay);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
  }

  /**
   * Called once per frame before paintFrame. All timing in the cutscene states counts these calls
   * through tick, so one tick is about 100 ms given paintFrame's sleep.
   */
  public final void update()
  {
    frameStartTime = System.currentTimeMillis();
    switch (state)
    {
    case -2:
    {
      IntroScreen emitter = this;

      // Before the first paint both times are 0, so no logo is skipped.
      if (currentTime - emitter.logoStartTime > 2000)
      {
        emitter.logoStartTime = emitter.currentTime;

        emitter.subStage += 1;
        // After the last logo, moves to the title, sets Sprite.mode and clears the logo images.
        if (emitter.subStage == emitter.logoCount)
        {
          emitter.state = -1;
          Sprite.mode = 12;

          IntroScreen lh = emitter;
          try {
            for (int i = 0; i < lh.logoCount; i++)
            {
              if (lh.logoImages[i] != null)
              {
                lh.logoImages[i] = null;
              }
            }
          }
          catch (Exception lhe) {
            lhe.printStackTrace();
          }
        }
      }
      return;
    }
    case -1:
    {
      IntroScreen emitter = this;

      // Bits 0x8 and 0x10 step the volume down and up by 10, kept within 0 to 100.
      if ((GameCanvas.keyState & 0x8) != 0)
      {
        if (Sprite.getVolume() > 0)
        {
          Sprite.setVolume(Sprite.getVolume() - 10);
        }
      }
      if ((GameCanvas.keyState & 0x10) != 0)
      {
        if (Sprite.getVolume() < 100)
        {
          Sprite.setVolume(Sprite.getVolume() + 10);
        }
      }

      // Moves to the prompt state and loads the six cutscene frames at once; a failed load is
      // ignored, leaving that slot as it was.
      if ((GameCanvas.keyState & 0x40) != 0)
      {
        emitter.state += 1;

        try
        {
          emitter.frames[0] = GameCanvas2.loadImage("cg_0_2.png");
          emitter.frames[1] = GameCanvas2.loadImage("cg_1_0.png");
          emitter.frames[2] = GameCanvas2.loadImage("cg_1_1.png");
          emitter.frames[3] = GameCanvas2.loadImage("cg_1_2.png");
          emitter.frames[4] = GameCanvas2.loadImage("cg_1_3.png");
          emitter.frames[5] = GameCanvas2.loadImage("cg_1_4.png");
        }
        catch (Exception e) {
        }
      }
      // Clearing the bits means a press is used by one update only.
      GameCanvas.keyState = 0;

      int speed = 8;

      emitter.bgScroll -= speed;

      int imgW = Sprite.sprites[98][0].width;

      // Wraps by one tile width, so with 8-pixel steps and a 64-wide tile the offset runs 0, -8
      // ... -56, then -64 becomes 0.
      if (emitter.bgScroll <= -imgW) emitter.bgScroll += imgW;

      return;
    }
    case 0:
    {
      IntroScreen emitter = this;

      if ((GameCanvas.keyState & 0x40) != 0)
      {
        emitter.state += 1;
      }

      // Bit 0x80 here ends the sequence at once through releaseImages.
      if ((GameCanvas.keyState & 0x80) != 0)
      {
        emitter.releaseImages();
      }
      return;
    }
    case 1:
    {
      IntroScreen emitter = this;
      // Waits for the fade in paintFrame to finish.
      if (!promptVisible) return;

      // The bar height is fixed here from the first backdrop, before frames[0] is replaced later.
      emitter.centerY = (GameCanvas.screenHeight - emitter.frames[0].getHeight()) / 2;
      try
      {
        // State 2 starts with frames[1] as the first blinking figure.
        emitter.subStage = 1;
        emitter.state += 1;
        break;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    case 2:
    {
      IntroScreen emitter = this;

      emitter.tick += 1;

      // From the fourth figure on, the particle image and the arrays for 300 particles are made
      // once, and the particles start moving before state 3.
      if (emitter.subStage > 3)
      {
        if (emitter.frames[6] == null)
        {
          emitter.frames[6] = ensureImage(emitter.frames[6], "cg_3_0");
          emitter.particlePos = new short[600];
          emitter.particleLife = new byte[300];
          emitter.particleFade = new byte[300];
          emitter.particleSpeed = new byte[300];
        }
        emitter.updateParticles(true);
      }

      // Last figure, after frames[1] was dropped: the actor stays hidden, the backdrop flickers at
      // ticks 10 and 12, and state 3 begins at tick 14.
      if ((emitter.subStage == 5) && (emitter.tick >= 8) && (emitter.animDone))
      {
        emitter.showActor = false;
        if (emitter.tick == 10)
        {
          emitter.frames[1] = ensureImage(emitter.frames[1], "cg_0_2");
          emitter.altFrame = 1;
        }
        if (emitter.tick == 12)
        {
          emitter.altFrame = 0;
        }
        if (emitter.tick == 14)
        {
          emitter.showActor = true;
          emitter.tick = 0;
          emitter.subStage = 0;
          emitter.state += 1;

          // Clears slots 0 to 5 only, so the particle image in frames[6] is kept for state 3.
          for (int i = 0; i < 6; i++)
          {
            if (emitter.frames[i] != null)
            {
              emitter.frames[i] = null;
            }

          }

          emitter.frames[0] = ensureImage(emitter.frames[0], "cg_1");
          emitter.frames[1] = ensureImage(emitter.frames[1], "cg_2");
          emitter.frames[2] = ensureImage(emitter.frames[2], "cg_3");
          emitter.frames[3] = ensureImage(emitter.frames[3], "cg_4");
          emitter.frames[4] = ensureImage(emitter.frames[4], "cg_5");

          Sprite.load(Sprite.introGroup);

          // Places the first effect sprite so half its width would still be on screen; tick 4 of
          // state 3 then moves it left.
          emitter.actorX = (GameCanvas.screenWidth - Sprite.sprites[80][1].width / 2);
          emitter.actorY = (GameCanvas.screenHeight - emitter.centerY - Sprite.sprites[80][1].height);
        }
      }
      else
      {
        // The figure hides at 2, shows at 4, hides at 6 and shows at 8. Figures 1 and 3 also hide
        // at 10 (moving to the next figure) and restart at 12. Figures 2 and 4 move on at tick 8
        // instead.
        switch (emitter.tick)
        {
        case 2:
          emitter.showActor = false;
          break;
        case 4:
          emitter.showActor = true;
          break;
        case 6:
          emitter.showActor = false;
          break;
        case 8:
        {
          if ((emitter.subStage == 2) || (emitter.subStage == 4))
          {
            emitter.tick = 0;
            emitter.subStage += 1;
          }

          // Reached straight after figure 4 moves on at tick 8, so the last figure starts with
          // animDone set and frames[1] released.
          if (emitter.subStage == 5)
          {
            emitter.frames[1] = null;
            emitter.animDone = true;
          }

          emitter.showActor = true;
          break;
        }
        case 10:
          emitter.showActor = false;

          emitter.subStage += 1;
          break;
        // Falls through into the empty odd-tick cases, which do nothing.
        case 12:
        {
          emitter.showActor = true;
          emitter.tick = 0;
        }
        case 3:
        case 5:
        case 7:
        case 9:
        case 11:
        }
      }
      return;
    }
    case 3:
    {
      IntroScreen emitter = this;
      emitter.updateParticles(true);
      emitter.tick += 1;
      // With the actor shown, each subStage runs 18 ticks: the effect appears at tick 2, jumps
      // left at tick 4, and moves 2 pixels left on each even tick from 6 to 16. At tick 18 it
      // hides and places the next panel.
      if (emitter.showActor)
      {
        if (emitter.tick == 1)
        {
          emitter.showEffect = false;
        }
        switch (emitter.tick)
        {
        case 2:
          emitter.showEffect = true;
          break;
        case 4:
          switch (emitter.subStage)
          {
          case 0:
          case 1:
          case 3:
          case 4:
            // For a 240-wide screen this is a 100-pixel jump; subStage 2 jumps only 20 because its
            // sprite starts 20 pixels in from the right edge.
            emitter.actorX -= (GameCanvas.screenWidth / 2 - 20);
            break;
          case 2:
            emitter.actorX -= 20;
          }
          break;
        case 6:
        case 8:
        case 10:
        case 12:
        case 14:
        case 16:
          switch (emitter.subStage)
          {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
            emitter.actorX -= 2;
          }
          break;
        case 18:
          emitter.showActor = false;
          emitter.tick = 0;
          switch (emitter.subStage)
          {
          case 0:
            emitter.image0X = 0;
            // Panel 0 starts with its upper half above the screen.
            emitter.image0Y = (-(emitter.frames[0].getHeight() >> 1));
            break;
          case 1:
            // Starts two thirds of the screen width to the left, then moves right by a third at
            // ticks 2 and 4; for width 240 that is -160, -80, then 0.
            emitter.image1X = (-(GameCanvas.screenWidth / 3) << 1);
            emitter.image1Y = ((emitter.frames[0].getHeight() >> 1) + 6);
            break;
          case 2:
            emitter.image2X = (GameCanvas.screenWidth - GameCanvas.screenWidth / 3);
            // Panels stack downward: half the summed heights of the earlier panels plus a fixed
            // gap. + binds tighter than >>, so the sum is halved before the gap is added.
            emitter.image2Y = ((emitter.frames[0].getHeight() + emitter.frames[1].getHeight() >> 1) + 13 + 8);
            break;
          case 3:
            emitter.image3X = (-(GameCanvas.screenWidth / 3) << 1);
            emitter.image3Y = ((emitter.frames[0].getHeight() + emitter.frames[1].getHeight() + emitter.frames[2].getHeight() >> 1) + 23 + 11);
            break;
          case 4:
            emitter.image4X = 0;
            // Starts with its upper half showing at the bottom edge; tick 2 raises it so its
            // bottom meets the screen bottom.
            emitter.image4Y = (GameCanvas.screenHeight - emitter.frames[4].getHeight() / 2);
          }
          break;
        case 5:
        case 7:
        case 9:
        case 11:
        case 13:
        case 15:
        case 17:
        }
      }
      else
      {
        // While the actor is hidden, each subStage slides its panel in, then sets up the next
        // effect sprite at the lower bar and shows the actor again.
        emitter.showEffect = false;
        switch (emitter.subStage)
        {
        case 0:
          if (emitter.tick == 2)
          {
            emitter.image0Y = 0;
          }
          else if (emitter.tick == 6)
          {
            emitter.tick = 0;
            emitter.showActor = true;

            emitter.subStage += 1;

            emitter.actorX = (GameCanvas.screenWidth - Sprite.sprites[79][0].width / 2);
            emitter.actorY = (GameCanvas.screenHeight - emitter.centerY - Sprite.sprites[79][0].height);
          }
          break;
        case 1:
          if (emitter.tick == 2)
          {
            emitter.image1X += GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 4)
          {
            emitter.image1X += GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 8)
          {
            emitter.tick = 0;
            emitter.showActor = true;

            emitter.subStage += 1;

            emitter.actorX = (GameCanvas.screenWidth - Sprite.sprites[81][0].width - 20);
            emitter.actorY = (GameCanvas.screenHeight - emitter.centerY - Sprite.sprites[81][0].height);
          }
          break;
        case 2:
          if (emitter.tick == 2)
          {
            emitter.image2X -= GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 4)
          {
            emitter.image2X -= GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 8)
          {
            emitter.tick = 0;
            emitter.showActor = true;

            emitter.subStage += 1;

            emitter.actorX = (GameCanvas.screenWidth - Sprite.sprites[78][0].width / 2);
            emitter.actorY = (GameCanvas.screenHeight - emitter.centerY - Sprite.sprites[78][0].height);
          }
          break;
        case 3:
          if (emitter.tick == 2)
          {
            emitter.image3X += GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 4)
          {
            emitter.image3X += GameCanvas.screenWidth / 3;
          }
          else if (emitter.tick == 8)
          {
            emitter.tick = 0;
            emitter.showActor = true;

            emitter.subStage += 1;

            emitter.actorX = (GameCanvas.screenWidth - Sprite.sprites[82][0].width / 2);
            emitter.actorY = (GameCanvas.screenHeight - emitter.centerY - Sprite.sprites[82][0].height);
          }
          break;
        case 4:
          if (emitter.tick == 2)
          {
            // Panel 4 stays for 14 more ticks before subStage 5 keeps the actor hidden for good.
            emitter.image4Y = (GameCanvas.screenHeight - emitter.frames[4].getHeight());
          }
          else if (emitter.tick == 16)
          {
            emitter.tick = 0;
            emitter.showActor = false;
            emitter.subStage += 1;
          }
          break;
        case 5:
          // Ends the sequence: all frames, including the particle image, are released along with
          // the sprite table.
          if (emitter.tick == 2)
          {
            Sprite.load(Sprite.introGroup);

            IntroScreen lh = emitter;
            for (int i = 0; i < lh.frames.length; i++)
            {
              if (lh.frames[i] != null)
              {
                lh.frames[i] = null;
              }
            }
            emitter.releaseImages();
          }
        }
      }
      return;
    }
    case 4:
    {
      IntroScreen emitter = this;

      // Cycles the backdrop index 1, 2, 3, 1 and so on, once per update.
      emitter.subStage += 1;
      if (emitter.subStage > 3)
      {
        emitter.subStage = 1;
      }
    }
    }
  }

  /**
   * Respawns dead particles and moves the living ones. A respawn gives life 127, a random position
   * anywhere on screen, a fade of Actor.random(5)+5 and a speed from the spread and scale; a zero
   * spread becomes 1 with scale 0, so new speeds are 0.
   */
  private void updateParticles(boolean activeLife)
  {
particleLoop:
    for (int i = 0; i < particleLife.length; i++)
    {
      if (particleLife[i] == 0)
      {
        if (particleSpread == 0)
        {
          particleSpread = 1;
          particleScale = 0;
        }

        particleLife[i] = 127;
        particlePos[(i << 1)] = (short) Actor.random(GameCanvas.screenWidth);
        particlePos[((i << 1) + 1)] = (short) Actor.random(GameCanvas.screenHeight);
        particleFade[i] = (byte) (Actor.random(5) + 5);
        particleSpeed[i] = (byte) (particleScale * (Actor.random(particleSpread) + particleSpread));
      }
      else
      {
        // Living particles move left by their speed and lose their fade from their life each call.
        particlePos[(i << 1)] -= particleSpeed[i];

        particleLife[i] -= particleFade[i];
        // A negative life is set to 0 so the slot respawns on the next call; with fade 5, 127
        // drops to 2 after 25 calls and to -3 on the 26th.
        if (particleLife[i] >= 0) continue particleLoop;
        particleLife[i] = 0;
      }
    }
  }
}
