import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {
    public boolean paused;
    public boolean paused2;
    public byte mode2;
    public String title;
    public byte level;
    public Player2 scene;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean busy;
    public int menuState;
    public int screenState;
    // pending key code, 8888 when no key is waiting
    public int command;
    public static int dpadKeyMask = 0;
    public static int coins2 = 0;
    public boolean dirty2;
    public boolean active;
    public long lastFrameTime;
    public long startTime;
    public int frameTimer;
    public String messageText;
    public int coins;
    public int cellWidth;
    public int charWidth;
    public int bonusCount;
    public int stageScore;
    public boolean dirty;
    public int charsPerLine;
    public Sprite hero;
    public int animTimer;
    public boolean soundOn;
    public Player bgm;
    public int frameRate;
    public int hudTimer;
    public Image arrowImage;
    public byte animFrame;
    public byte[] effectPhase;
    public byte[] effectType;
    public int[] effectVx;
    public int[] baseY;
    public int[] effectX;
    public int[] effectY;
    public int[] effectTimer;
    public int[] effectValue;
    public String[] effectText;
    public boolean[] alive;
    public byte endingStage;
    public String[] dialogLines;
    private boolean cutsceneRunning;
    public byte animFrame2;
    public int health;
    public boolean enemyHitPending;
    public boolean bulletActive;
    public byte jumpFlag;
    public int fontHeight;
    public short playerX;
    public short playerY;
    public byte actionState;
    public byte tileWidth;
    public final int[][] clipRects;
    public byte faceFrame;
    public int eventCounter;
    public Sprite[] sprites;
    public byte mode;

    public final void paint(Graphics graphics)
    {
        renderFrame(graphics);
    }

    public final void run()
    {
        menuState = -1;
        screenState = 0;
        while(busy) {
            try
            {
                refresh();
                // keep a frame period of about 70 ms
                startTime = 70L - (System.currentTimeMillis() - lastFrameTime);
                if(startTime <= 0L)
                    startTime = 2L;
                Thread.sleep(startTime);

                // Timestamp taken after the sleep, so the next budget counts only refresh time.
                lastFrameTime = System.currentTimeMillis();
            }
            catch(Exception exception)
            {
                Exception exception1 = exception;
                exception.printStackTrace();
            }
        }

        if(Normal.instance != null)
            Normal.instance.destroyApp(true);
    }

    private void refresh()
    {
        repaint();
        serviceRepaints();
    }

    private void renderFrame(Graphics graphics)
    {
        loadFont(graphics);

        // while a dialog is shown, the key is held back from the screen below it
        if(dirty2 || paused2) {
            frameTimer = command;
            command = 8888;
        }

        switch(menuState)
        {
            case -1:
                drawSplash(graphics);
                break;

            case 0:
                drawMenu(graphics);
                break;

            case 1:
                drawScreen(graphics);
                break;

            case 88:
                drawLoading(graphics);
                break;

            default:
                break;
        }

        // Effects run only while some slot is alive. They run on the menu, or in game with
        // screenState 0, so they pause behind sub-screens.
        if(active && (menuState==0 || menuState==1 && screenState==0))
            updateAndDrawEffects(graphics);

        // drawMessageBox always ends with command at 8888. If a message and paintState are both
        // shown, the restore below passes 8888, so only the message box sees the key.
        if(dirty2) {
            command = frameTimer;
            drawMessageBox(graphics, stageScore, bonusCount, 0x00ffffff);
            frameTimer = 8888;
        }
        if(paused2) {
            command = frameTimer;
            paintState(graphics);
            frameTimer = 8888;
        }
    }

    private void showMessage(String text, int iconIndex, int lines, int charSpacing, int posY, boolean play) {
        messageText = text;
        coins = iconIndex;
        charWidth = lines;
        // stageScore and bonusCount are later passed to drawMessageBox as the x and y of the text.
        // This fixes x at 4.
        stageScore = 4;
        bonusCount = posY;
        dirty = play;
        charsPerLine = charSpacing;
        dirty2 = true;
    }

    private void showStyledMessage(String text, int iconIndex, int lines, int charSpacing, int drawMode, int posY, boolean play) {
        messageText = text;
        coins = iconIndex;
        charWidth = lines;
        stageScore = drawMode;
        bonusCount = posY;
        dirty = play;
        charsPerLine = charSpacing;
        dirty2 = true;
    }

    private void clearMessage() {
        messageText = "";
        // coins of -1 hides the icon, and cellWidth 0 resets paging to the first page.
        coins = -1;
        cellWidth = 0;
        dirty2 = false;
    }

    // draws the current page of the message; returns true once the last page is confirmed
    private boolean drawMessageBox(Graphics graphics, int x, int y, int color) {
        String line = "";
        int row = 0;
        int lineHeight = fontHeight + 4;
        int lines = charWidth;
        int perLine = charsPerLine;
        if(dirty && sprites[13] != null)
            sprites[13].draw(graphics, (screenWidth - sprites[13].width()) / 2, 2);
        if(coins != -1 && sprites[5] != null)
            sprites[5].draw(graphics, screenWidth - 65, screenHeight - 65);
        resetClip(graphics);
        graphics.setColor(color);
        // The dirty style swaps to a fixed colour and tighter line spacing. It also draws sprite
        // 13 centred at the top.
        if(dirty) {
            graphics.setColor(0x330099);
            lineHeight = fontHeight + 1;
        }
        for(int i = cellWidth * lines * perLine; i < messageText.length() && i - cellWidth * lines * perLine < lines * perLine; i++) {
            // A new row starts each charsPerLine characters past the page start. The growing line
            // is redrawn for each character, so the last draw shows it whole.
            if(i < cellWidth * lines * perLine + perLine + perLine * row)
                line += messageText.charAt(i);
            else {
                row++;
                line = String.valueOf(messageText.charAt(i));
            }
            graphics.drawString(line, x, y + lineHeight * row, 20);
        }
        switch(command)
        {
            case -6:
            case -5:
            case 32:
            case 53:
                // The confirm keys go to the next page while text remains. On the last page they
                // close the dialog and return true.
                if((cellWidth + 1) * lines * perLine < messageText.length()) {
                    cellWidth++;
                    break;
                }
                cellWidth = 0;
                dirty2 = false;
                messageText = "";
                command = 8888;
                return true;
            case 16:
                // Paging back stops at the first page.
                cellWidth--;
                if(cellWidth < 0)
                    cellWidth = 0;
                break;
            default:
                break;
        }
        // The -7 key skips the running scene, but only while effects are alive.
        if(active && command == -7) {
            skipScene();
            clearMessage();
        }
        command = 8888;
        return false;
    }

    private void drawScrollText(Graphics graphics, String text) {

      resetClip(graphics);
      graphics.setColor(0x00adefff);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      int lineHeight = fontHeight + 4;
      String line="";
      int len=text.length();
      int line2=0, len2=0;
      // Lines wrap at screenWidth - 16 pixels or at '\n'. Width is checked before a character is
      // added, so a line can end one character past the limit. maxln lines fit above the bottom 50
      // pixels.
      int maxw=screenWidth-16,maxln;

      maxln=(screenHeight-50)/lineHeight;

      // The 11x7 marker sprite is loaded on first use. A load failure leaves hero null.
      if(hero==null)
           try {
            hero = new Sprite("/updown.png");
        } catch(Exception exception) {}
      for(int i=0;i<len;i++) {
    	  if(len2<maxw) {
    		  if(text.charAt(i)=='\n') {
    			  // animTimer is the index of the first visible line; only lines animTimer to
    			  // animTimer + maxln - 1 are drawn.
    			  if(line2<maxln+animTimer && line2>=animTimer )
    		          graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
    			  line2++;
    			  line="";
    			  len2=0;
    		  }
    		  else {
    			  line+=text.charAt(i);
    			  len2=graphics.getFont().stringWidth(line);
    		  }
    	  }
    	  else {
    		  if(line2<maxln+animTimer && line2>=animTimer )
    		          graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
    		  line2++;
    		  len2=0;
    		  line=String.valueOf(text.charAt(i));
    	  }
      }

      if(line2<maxln+animTimer && line2>=animTimer )
      		    graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
      // The lower half of the sprite marks lines above the view, and the upper half marks lines
      // below it.
      if(animTimer>0) {
	    	hero.setRegion(0,7,11, 7);
	    	hero.draw(graphics, screenWidth/2-5, 2);
      }
      if(animTimer+maxln<line2+1) {
	    	hero.setRegion(0,0, 11, 7);
	    	hero.draw(graphics, screenWidth/2-5, screenHeight-2-7);
      }
      drawSoftKeys(graphics, "", "返回");
      switch(command)
      {
          case -7:
        	  // Back returns to screenState 0 from the menu or to 1 in game, and resets the
        	  // scroll.
        	  if(menuState==0) {
        		  screenState = 0;
        		  animTimer=0;
        	  }
        	  else if(menuState==1)  {
                   screenState = 1;
               }
        	  animTimer=0;
                break;
          case 16:
               animTimer--;
               if(animTimer<0)
            	   animTimer=0;
               break;

            case 32:
            	// line2 is now the index of the last line, so the text has line2 + 1 lines. Text
            	// that fits in one view does not scroll.
            	if(line2<maxln ) break;
            	animTimer++;
            	// The scroll is capped so the last line stays at the bottom. For example, 12 lines
            	// and maxln 8 cap animTimer at 4.
            	if(animTimer+maxln>line2+1)
            		animTimer=line2+1-maxln;
               break;
        }
        command = 8888;
    }

 private void playMusic(String fileName)
{
    	try
    {
        bgm = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
        bgm.realize();
        bgm.prefetch();
        // A loop count of -1 repeats the tune without end. Start volume is 70. Any failure is
        // swallowed and leaves bgm as it was.
        bgm.setLoopCount(-1);
        VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
        volumecontrol.setLevel(70);
    }

    catch(Exception exception)
    {
    }
}

  private void resumeMusic()  {
        // Playback restarts only when sound is switched on.
        if(soundOn) {
            try {
                bgm.start();
            } catch(Exception exception) {
                return;
            }
        }
    }

  private void stopMusic()  {
        try {
            bgm.stop();
        } catch(Exception exception) {
            return;
        }
    }

    private void drawSwipeHint(Graphics graphics, int centerX, int centerY, int hintWidth)
    {
            if(arrowImage == null)
            {
                try
                {
                    arrowImage = Image.createImage("/rightleft.png");
                }
                catch(Exception exception) { }
            }

            // The image holds two 5x9 arrows stacked. The clip plus drawing 9 pixels higher
            // selects the top arrow for the left edge and the bottom one for the right.
            graphics.setClip(centerX - hintWidth / 2 - 5, centerY - 4, 5, 9);
            graphics.drawImage(arrowImage, centerX-hintWidth / 2 - 5, centerY - 4, 20);

            graphics.setClip(centerX + hintWidth / 2, centerY - 4, 5, 9);
            graphics.drawImage(arrowImage, centerX + hintWidth / 2, centerY - 4-9, 20);

            resetClip(graphics);
    }

    private static void drawGauge(Graphics graphics, int value, int x, int y)
    {
        // One bar is drawn per whole 10 units, each 2 pixels taller and higher than the last. For
        // example, 70 gives 7 bars, the last 12 pixels tall.
        for(int i = 0; i < value / 10; i++)
        {
            graphics.setColor(0x0b2725 + i * 0x2710);
            graphics.fillRect(x + i * 5, y + 20 - i * 2, 3, 2 * i);
        }

    }

    private void drawSoundMenu(Graphics graphics)
    {
         resetClip(graphics);
         // animFrame cycles 0 to 5, and hints show on frames 0 to 3, so they blink.
         animFrame=(byte)(++animFrame % 6);
         graphics.setColor(0x00adefff);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
    	 drawLabel(graphics, sprites[28], screenWidth >> 1, 40, "声音设置", 0, 17);
    	   // hudTimer is the selected row here: 0 is the sound toggle and 1 is volume.
    	   if(animFrame<4 && hudTimer==0)
        	drawSwipeHint(graphics, screenWidth >> 1, 70, 50);
    	 if(soundOn)
        	graphics.drawString("开", screenWidth >> 1, 65, 17);
        else
            graphics.drawString("关", screenWidth >> 1, 65, 17);

    	 drawLabel(graphics, sprites[28], screenWidth >> 1, 90, "音量设置",0, 17);
    	 if(animFrame<4 && hudTimer==1)
    	  drawSwipeHint(graphics, screenWidth >> 1, 130, 90);

        drawGauge(graphics, frameRate, (screenWidth - 50) / 2, 120);
        drawSoftKeys(graphics, "", "返回");
        switch(command)
        {
          case -7:
        	  if(menuState==0) {
        		  screenState = 0;
        	  }
        	  else if(menuState==1)  {
                   screenState = 1;
               }
                break;
            case -6:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
                break;

            case 4:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
            	else {
                 // Volume moves in steps of 10 and is kept within 1 to 98. For example, 5 drops to
                 // 1 and 95 rises to 98. bgm must already exist for the level to be set.
                 if(frameRate > 0)
                {
                    frameRate -= 10;
                    if(frameRate < 0)
                        frameRate = 1;
                    VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
                    volumecontrol.setLevel(frameRate);
                }
            	}
                break;

            case 8:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
                else if(frameRate < 99)
                {
                    frameRate += 10;
                    if(frameRate >= 99)
                        frameRate = 98;
                    VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
                    volumecontrol.setLevel(frameRate);
                }
                break;

            // Keys 16 and 32 move the selection between the two rows.
            case 16:
            		if(hudTimer==1)
            			hudTimer--;
            	break;
            case 32:
            	if(hudTimer==0)
        			hudTimer++;
            	break;
        }
        command = 8888;
    }

    private void spawnEffect(int type, int x, int y, int vx, int arg1, int arg2, String msg) {
        // Uses the first free slot of 20. When all slots are alive, the effect is dropped without
        // notice.
        for (int i = 0; i < 20; i++) {
            if (alive[i])
                continue;
            active = true;
            alive[i] = true;
            effectType[i] = (byte) type;
            effectPhase[i] = 0;
            effectVx[i] = vx;
            baseY[i] = arg1;
            effectX[i] = x;
            effectY[i] = y;
            effectTimer[i] = 0;
            effectValue[i] = arg2;
            effectText[i] = msg;
            return;
        }
    }

    private void updateAndDrawEffects(Graphics graphics) {
        updateEffects();
        drawEffects(graphics);
    }

    private void updateEffects() {
        // active is rebuilt each frame and ends up false once no slot is alive.
        active = false;
        for(int i=0; i < 20; i++) {
            if(!alive[i])
                continue;
            active = true;

            switch(effectType[i]) {

                case 1:
                   switch(effectPhase[i]) {
                        case 0:
                            baseY[i]+=2;
                            effectY[i]-=2;
                            // Extends by 2 per frame up to clipRects[31][3], then retracts and
                            // frees itself at 0.
                            if(baseY[i]>=clipRects[31][3]) {
                               baseY[i] =clipRects[31][3];
                               effectPhase[i] = 1;
                            }
                          break;
                      case 1:
                            baseY[i]-=2;
                            effectY[i]+=2;
                            if(baseY[i]<=0)
                               alive[i] = false;
                            break;
                   }

                 // Costs 10 health each frame the player stays within 16 pixels while it reaches
                 // past 28.
                 if( Math.abs(effectX[i]-playerX)<16 && baseY[i]>28) {
                 	health-=10;
                 	enemyHitPending = true;
    		          if (health<=0) {
    		        	  showGameOver(1);
                      }
                  }
                  break;

                case 2:
                    effectValue[i] += 10;
                    if( effectValue[i] >= 100)  effectValue[i]=100;

                    // Falls faster each frame until effectValue caps at 100. It stops on a solid
                    // tile 30 pixels below.
                    effectY[i] += toTens(effectValue[i]);
                    if(isSolid(effectX[i], effectY[i] + 30, false))
                        alive[i] = false;
                    if(effectY[i] + 30 > playerY && Math.abs(effectX[i]-playerX)<30) {
                        alive[i] = false;
                        health-=10;
                        enemyHitPending = true;
                        // This type ends the game only once health is below zero.
                        if(health<0)
                            showGameOver(1);
                    }
                    break;

                case 3:
                    effectX[i] -= effectVx[i];
                    effectY[i] += baseY[i];
                    if(effectX[i] < 0 || effectY[i] > screenHeight) {
                        // The slot is freed before respawning, so the replacement can reuse it and
                        // the count of this effect stays the same.
                        alive[i] = false;
                        spawnEffect(3, randomInt(screenWidth), randomInt(screenHeight >> 1), 2, 8, 0, "");
                    }
                    break;

                case 5:
                    effectY[i] -= 3;
                    break;

                case 9:
                    switch(effectPhase[i]) {

                        case 0:
                            // Accelerates by 15 tenths per frame. For example, the first frames
                            // move 1, 3, 4 and 6 pixels. It stops at y 40.
                            baseY[i]+=15;
                            effectY[i]+=baseY[i]/10;
                            if(effectY[i] >= 40) {
                                effectY[i] = 40;
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            // A jumpFlag of 1 cuts the drop or the wait short and sends it
                            // straight to the return phase.
                            if(jumpFlag==1) {
                                effectPhase[i] = 2;
                                baseY[i] = 0;
                            }
                            break;

                        case 1:
                            // Holds until effectTimer reaches 20 unless jumpFlag ends the wait.
                            if(effectTimer[i] < 20 && jumpFlag!=1)
                                break;
                            effectPhase[i]++;
                            baseY[i] = 0;
                            break;

                        case 2:
                            baseY[i] -= 15;
                            effectY[i]+=baseY[i]/10;
                            if(effectY[i] <=0) {
                                effectY[i] = 0;
                                // jumpFlag is cleared only when the effect has fully returned.
                                jumpFlag=0;
                                alive[i] = false;
                            }
                            break;
                    }
                    break;

                case 10:
                    cutsceneRunning = true;
                    // The face alternates every 2 timer ticks during the first three phases.
                    if(effectPhase[i] == 0 || effectPhase[i] == 1 || effectPhase[i] == 2) {
                        if(effectTimer[i] % 4 < 2)
                            faceFrame = 0;
                        else
                            faceFrame = 1;
                    }
                    switch(effectPhase[i]) {
                        case 0:
                            effectY[i] += 2;
                            actionState = 0;
                            // animFrame2 cycles 1 to 5 when standing and 1 to 6 when walking.
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            if(effectY[i] >= 20) {
                                effectY[i] = 20;
                                effectPhase[i] = 1;
                                actionState = 1;
                                animFrame2 = 1;
                            }
                            break;
                        case 1:
                            playerX += 6;
                            animFrame2++;
                            if(animFrame2 > 6)
                                animFrame2 = 1;
                            // The walk stops at 25 tiles and parks 18 pixels short, then shows the
                            // line once.
                            if(playerX >= 25 * tileWidth) {
                                playerX = (short)(25 * tileWidth - 18);
                                actionState = 0;
                                animFrame2 = 1;
                                effectPhase[i] = 2;
                                showMessage("\u7adf\u7136\u8ffd\u5230\u8fd9\u91cc\u6765\u4e86\uff0c\u60f3\u6293\u6211\uff0c\u8fc7\u5f97\u4e86\u6811\u602a\u518d\u8bf4\u5427\uff01",
                                        0, 1, 6, screenHeight - 18, false);
                            }
                            break;
                        case 2:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            // The cutscene waits for the message to be closed.
                            if(!dirty2) {
                                effectPhase[i] = 3;
                                // Set to 2 so the next phase waits until the timer passes 3.
                                effectTimer[i] = 2;
                            }
                            break;
                        case 3:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            faceFrame = 2;
                            if(effectTimer[i] > 3)
                                effectPhase[i] = 4;
                            break;
                        case 4:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            faceFrame = 3;
                            effectPhase[i] = 5;
                            break;
                        case 5:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            eventCounter += 4;
                            effectPhase[i] = 6;
                            break;
                        case 6:
                            actionState = 1;
                            animFrame2++;
                            if(animFrame2 > 6)
                                animFrame2 = 1;
                            playerX += 6;
                            if(playerX >= 40 * tileWidth) {
                                playerX = (short)(40 * tileWidth);
                                actionState = 0;
                                animFrame2 = 1;
                                effectPhase[i] = 7;
                            }
                            break;
                        case 7:
                            effectY[i] -= 2;
                            if(effectY[i] <= 0) {
                                // cutsceneRunning clears only after the final phase has scrolled
                                // back to y 0.
                                cutsceneRunning = false;
                                alive[i] = false;
                            }
                            break;
                    }
                    break;

                case 44:
                    baseY[i] += 15;
                    effectY[i]+=baseY[i]/10;
                    if(effectY[i] > screenHeight) {
                        alive[i] = false;
                        bulletActive = false;
                    }
                    break;

                case 45:
                    if (effectTimer[i]>=8) {
                        alive[i] = false;
                        bulletActive=false;
                    }
                    break;

                case 100:
                    // The horizontal offset keeps the effect screenWidth / 5 from the left. It is
                    // 0 near the start and clamped at the world's right edge, 4 *
                    // sprites[1].width().
                    if(effectX[i] < screenWidth / 5)
                        effectVx[i] = 0;
                    else if(effectX[i] < 4*sprites[1].width()-screenWidth*2/3)
                        effectVx[i] = screenWidth / 5-effectX[i];
                    else effectVx[i] = screenWidth - 4*sprites[1].width();

                    // The vertical offset centres the effect in a 320-pixel-tall area, clamped at
                    // the top and bottom.
                    if(effectY[i]<screenHeight/2)
                        baseY[i] = 0;
                    else if(effectY[i]<320-screenHeight/2)
                        baseY[i] = screenHeight/2 - effectY[i];
                    else baseY[i] = screenHeight - 320;

                    switch(effectPhase[i]) {
                        case 0:
                            if(effectTimer[i] >= 15)
                                effectPhase[i]++;
                            break;
                        case 1:
                            effectX[i] += 8;
                            effectY[i] -= 8;
                            if(effectX[i] >= 40) {
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            break;
                        case 2:
                            effectX[i] += 10;
                            if(effectX[i] > 4*sprites[1].width()-150) {
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            break;
                        case 3:
                            effectY[i]+=8;
                            effectX[i]+=2;
                            break;
                    }
                    break;

                case 102:
                    switch(effectPhase[i]) {
                        case 0:
                            // The three dialog lines are chained; each waits for the previous box
                            // to close.
                            showMessage(dialogLines[0], -1, 3, 10, 0x82, false);
                            effectPhase[i] = 1;
                            break;
                        case 1:
                            if(!dirty2) {
                                showMessage(dialogLines[1], -1, 3, 10, 0x82, false);
                                effectPhase[i] = 2;
                            }
                            break;
                        case 2:
                            if(!dirty2) {
                                showMessage(dialogLines[2], -1, 2, 10, 148, false);
                                effectPhase[i] = 3;
                            }
                            break;
                        case 3:
                            if(!dirty2)
                                alive[i] = false;
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void drawEndingScene(Graphics graphics) {
         if(mode==7) switch(endingStage) {
            case 0:
                // This fires once: endingStage advances when the player reaches 93 tiles, and the
                // player is parked 18 pixels short.
                if(playerX >= 93*tileWidth && !dirty2) {
                    playerX = (short)(93 * tileWidth - 18);
                    actionState = 0;
                    animFrame2 = 1;
                    endingStage++;
                    showMessage("小子,算你狠,这次我输了,东西还给你,警告你我还会回来的!", 0, 1, 6, screenHeight - 18, false);
                }
                break;
            case 1:
                // Switches to screenState 101 only after the closing message is dismissed.
                if(!dirty2) {
                     screenState = 101;
                }
                break;
            }
             if(mode==7 ) {
                 	faceFrame=(byte)(animFrame2 % 2);
                   drawPlayer(graphics);
             }
   }

}
