package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String gainedText = "\u83b7\u5f97\uff1a\n";
    public static String lostText = "\u5931\u53bb\uff1a\n";
    public static String moneyText = "\u94f6\u4e24";
    public static String learnedSkillText = "\u4e60\u5f97\u6280\u80fd\uff1a\n";
    public static String leaveTeamText = "\u79bb\u5f00\u961f\u4f0d";
    public static String musicText = "\u97f3\u4e50";
    public static String noText = "\u5426";
    public static String emptyText = "\u7a7a";
	public static byte sceneState;
    public static Animation currentScene;
    public int menuX;
    public int animIndex;
    BattlePanel battlePanel;
    public String boxTitle;
    private Image backImage1;
    private Image backImage2;
    private byte dirState;
    private byte savedState;
    static int clip1X;
    static int clip1Y;
    boolean fadeOn;
    int fadeColor;
    int fadeAlpha;
    int[] effectPoints;
    boolean flashOn;
    int flashDuration;
    int flashTimer;
    int flashColor;
    int flashInterval;
    int flashAlpha;
    boolean sweepOn;
    int sweepSpeed;
    int sweepTimer;
    int sweepColor;
    int sweepWidth;
    byte sweepHAlign;
    byte sweepVAlign;
    boolean shakeOn;
    int shakeDuration;
    int shakeTimer;

    public static PlayerStats playerStats;

    int scrollIndex;
    TextPager scrollList;
    int attackPower;
    String lineText;
    int defensePower;
    boolean faceLeft;
    Animation portrait;
    int charWidth;
	int cursorCol;
	int[] pageCharCounts = new int[2];
	int dodgeRate;
    boolean firstTapPending;
	boolean blinkOn;
    int blinkInterval;
    int blinkDuration;
    int blinkTimer;

    // 0 = centered popup, 1 = full screen, 2 = narrow popup
    byte dialogStyle;
    boolean hasIcon;
    BattlePanel currentDialog;

    Vector messages = new Vector();
    public boolean messageVisible;
    int actionCount;

    BattlePanel confirmDialog;
    OptionMenu confirmMenu;
    BattlePanel choiceDialog;
    OptionMenu choiceList;
    boolean choiceResult;

    public static String imageExt = ".png";
    public static String picDir = "/pic/";
    public static Image keyImage;
    public int selectedIndex;
    public static int maxEnemies = 100;
    public static int maxParticles = 10;
    public static final TextStyle panelStyle = new TextStyle(0xffffff, 0x000000, (byte) 0);

    BattlePanel textBox;
    boolean overlayOn;
    int overlayColor;
    int overlayAlpha;
    public static int topMargin = 10;
    public static int scrollThreshold = 10;

    Image introImage;
    int introElapsed;
    int introSpeed;
    byte introAlign;

    String pendingMessage;
    int tintColor;
    int tintAlpha;

    public Vector lineTexts;
    public Vector eventQueue;
    public int scrollPosX;
	public int lineTickCounter;

    public Image backImage;
    public Image gaugeImage;
    public Image hintImage;

    int frameCount;
    	
    private void drawSpiritBadge(Graphics g) {
        g.drawImage(hintImage, 240 - hintImage.getWidth(), 0, 0);
        int fillHeight = 0;
        if (playerStats.spirit < 100) {
            // Hidden rows grow as spirit drops: with a 50 px gauge and spirit 40, 50 - 40*50/100 =
            // 30 rows are cut from the top. At 100 or more the whole gauge shows.
            fillHeight = gaugeImage.getHeight() - playerStats.spirit * gaugeImage.getHeight() / 100;
        }
        // The clip top moves down by fillHeight while the image stays at y 12, so the gauge
        // appears to fill from the bottom up.
        g.setClip(240 - hintImage.getWidth() + 26, 12 + fillHeight, gaugeImage.getWidth(), gaugeImage.getHeight());
        g.drawImage(gaugeImage, 240 - hintImage.getWidth() + 26, 12, 0);
        
        Screen.resetPaint(g);

        int val = playerStats.spirit;
        // The label is capped at three digits so it stays centred within the badge width.
        if (val > 999) {
            val = 999;
        }
        int textX = (hintImage.getWidth() - Screen.font.stringWidth("\u5143\u795e " + val)) / 2;
        Screen.font.drawString(g, ("\u5143\u795e " + val), 240 - hintImage.getWidth() + textX, 29, 0xff01f0ff, 0, (byte) 1);
    }
    
    private void drawMessageBox(Graphics g) {
        int boxWidth = 176;
        int boxHeight = 208;
        // Subtraction binds tighter than the shift, so this is (240 - 176) / 2 = 32. The next line
        // gives (320 - 208) / 2 = 56.
        int boxX = 240 - boxWidth >> 1;	
        int boxY = 320 - boxHeight >> 1;
        
        // drawFramedPanel stores the bar height in frameCount, and every offset below depends on
        // it, so this call must come first.
        drawFramedPanel(g, boxX, boxY, boxWidth, boxHeight);
        
        int innerWidth = 128;
        int innerHeight = 85;
        
        Screen.resetPaint(g);
        
        //shadow
        g.setColor(0x360c00);
        g.fillRect(boxX + 25 + 1, boxY + frameCount + 1, innerWidth - 4, innerHeight);
        g.fillRect(boxX + 25, boxY + frameCount + 2, innerWidth - 2, innerHeight - 2);
            g.fillRect(boxX + 24, boxY + frameCount + 3, innerWidth, innerHeight - 4);
            g.drawLine(boxX + 15, boxY + frameCount + innerHeight + 4, boxX + boxWidth - 15, boxY + frameCount + innerHeight + 4);

        Screen.font.drawString(g, boxTitle, (240 - Screen.font.stringWidth(boxTitle)) >> 1, boxY + frameCount + 5, 0xff00a81c, 0, (byte) 1);

        if (battlePanel != null) {
        	battlePanel.draw(g, boxX + 22, boxY + frameCount + innerHeight + 7);
        }

        if (currentScene != null) {
            currentScene.drawScrolling(g, menuX, animIndex, 110, boxY + 90, false);
        }
    }

    private int drawTopBar(Graphics g, int x, int y, int panelWidth) {
        g.setClip(x, y, 240, 320);
        
        int width = backImage1.getWidth();
        int height = backImage1.getHeight();
        
        // The middle span is the panel width minus both end caps. The bands start one pixel under
        // the left cap, and the extra pixel closes the seam at the right cap.
        int len = panelWidth - (width * 2);
        len++;
        
        // black border
        g.setColor(0x000000);
        g.drawRect(x + width - 1, y + 1, len, height - 3);
        
        g.setColor(0x641f0b);
        g.drawRect(x + width - 1, y + 2, len, height - 5);
        
        // outer
        g.setColor(0xa13600);
        g.fillRect(x + width - 1, y + 3, len, 2);
        g.fillRect(x + width - 1, y + 23, len, 2);
        
        // middle
        g.setColor(0xd97000);
        g.fillRect(x + width - 1, y + 5, len, 2);
        g.fillRect(x + width - 1, y + 21, len, 2);

        // inner
        g.setColor(0xe68a00);
        g.fillRect(x + width - 1, y + 7, len, 2);
        g.fillRect(x + width - 1, y + 19, len, 2);

        // core
        g.setColor(0xf6c046);
        g.fillRect(x + width - 1, y + 9, len, 10);
        
        // The caps are drawn after the bands so they cover the band ends.
        g.drawImage(backImage1, x, y, 0);
        Draw.drawImage(g, backImage1, x + panelWidth - backImage1.getWidth(), y, 2);
        
        // The cap image height is the bar thickness, which callers use as frameCount.
        return height;
    }

    private void drawFramedPanel(Graphics g, int x, int y, int panelWidth, int panelHeight) {
        // This first call mainly measures the bar height. The bars are drawn again at the end so
        // they sit on top of the side borders.
        frameCount = drawTopBar(g, x, y, panelWidth);
        g.setClip(x, y, 240, 320);
        
        // inner
        g.setColor(0x803900);
        // The body starts 2 px above the top bar's lower edge and is 4 px taller than the gap
        // between the bars, so it runs under both bars. With height 208 and bars 28 high it spans
        // y+26 to y+182.
        g.fillRect(x + 7, y + frameCount - 2, panelWidth - 15, (panelHeight - 2 * frameCount) + 4);
        
        // lines
        g.setColor(0x4a1c00);
        g.drawRect(x + 5, y + frameCount - 2, panelWidth - 11, (panelHeight - 2 * frameCount) + 4);
        g.drawRect(x + 7, y + frameCount - 2, panelWidth - 15, (panelHeight - 2 * frameCount) + 4);
        
        g.setColor(0xedda83);
        g.drawRect(x + 6, y + frameCount - 2, panelWidth - 13, (panelHeight - 2 * frameCount) + 4);
        
        // left border chunky pattern 
        drawTiledImage(g, backImage2, x + 8, y + frameCount - 2, (panelHeight - 2 * frameCount) + 4, 0, false);
        
        // right border chunky pattern 
        drawTiledImage(g, backImage2, (x + panelWidth) - 15, y + frameCount - 2, (panelHeight - 2 * frameCount) + 4, 2, false);
        
        // top and bottom bars
        drawTopBar(g, x, y, panelWidth);
        // The bottom bar is placed so its lower edge meets the panel's bottom edge.
        drawTopBar(g, x, y + panelHeight - frameCount, panelWidth);
    }

    /**
     * Tiles an image along one axis inside a clip of the given length.
     *
     * @param x the origin x
     * @param y the origin y
     * @param length the length of this tiled sequence
     * @param rotation transform passed to drawRegion, 0 draws the image unchanged
     * @param useForeground true tiles along x, false along y
     */
    private void drawTiledImage(Graphics g, Image image, int x, int y, int length, int rotation, boolean useForeground) {
        int width = image.getWidth();
        int height = image.getHeight();
        
        //horizontal
        if (useForeground) {
        	g.setClip(x, y, length, height);
            // One extra tile covers the remainder, and the clip trims it. For example, length 50
            // with 16 px tiles draws 4 tiles (64 px), clipped to 50.
            int tileCount = length / width;
            ++tileCount;
            for (int i = 0; i < tileCount; i++) {
                if (rotation == 0) {
                    g.drawImage(image, x + i * width, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, width, height, rotation, x + i * width, y, Draw.anchorTopLeft);
                }
            }
            
        //vertical
        } else {
            g.setClip(x, y, width, length);
            int tileCount = length / width;
            ++tileCount;
            for (int i = 0; i < tileCount; i++) {
                if (rotation == 0) {
                	g.drawImage(image, x, y + i * width, 0);
                } else {
                	g.drawRegion(image, 0, 0, width, height, rotation, x, y + i * width, Draw.anchorTopLeft);
                }
            }
        }
    }
    
    public void addLine(String lineText) {
		// Each line gets an age counter at the same index in eventQueue. Both vectors must always
		// be added to and removed from together.
		lineTexts.addElement(lineText);
		eventQueue.addElement(new Integer(0));
	}
	
	public void updateLines() {
		if (lineTexts == null) {
			return;
		}
		if (lineTexts.isEmpty()) {
			scrollPosX = 0;
			lineTickCounter = 0;
			return;
		}
		// One more queued line is revealed every 5 ticks, up to the queue size. scrollPosX counts
		// the lines currently shown.
		if ((lineTickCounter % 5 == 0) && (scrollPosX < lineTexts.size())) {
			++scrollPosX;
		}
		if (scrollPosX > 0) {
			// The oldest line is dropped once it has aged 25 ticks. scrollPosX is decremented so
			// it still counts only the lines shown.
			if (((Integer) eventQueue.elementAt(0)).intValue() >= 25) {
				lineTexts.removeElementAt(0);
				eventQueue.removeElementAt(0);
				--scrollPosX;
			}
			// Only revealed lines age, so a line's 25 ticks start when it appears.
			for (int i = 0; i < scrollPosX; i++) {
				int oldVal = ((Integer) eventQueue.elementAt(i)).intValue();
				eventQueue.setElementAt(new Integer(oldVal + 1), i);
			}
		}
		++lineTickCounter;
	}
	
	 public void drawLines(Graphics g) {
			if (lineTexts == null) {
				return;
			}
			if (lineTexts.isEmpty()) {
				return;
			}
			
			Screen.resetPaint(g);
			
			String lineText;
			int textX = 3;
			// The block grows upward from 50 px above the bottom. With a 16 px line height and 3
			// lines it starts at 222, and the lines sit at 222, 238 and 254.
			int lineTexty = 320 - (Screen.font.lineHeight() * scrollPosX) - 50;
			
			for (int i = 0; i < scrollPosX; i++) {
				lineText = (String) lineTexts.elementAt(i);
				Screen.font.drawString(g, lineText, textX, lineTexty + (Screen.font.lineHeight() * i), 0xffff00, 0, (byte) 1);
			}
		}

    public void showTextBox(String text, byte style, int remainingDelayedActions, byte align) {
        // Zero selects the default of two lines.
        if (remainingDelayedActions == 0) {
            remainingDelayedActions = 2;
        }
        textBox = new BattlePanel(text, 220, Screen.font, panelStyle, style);
        textBox.setLayout(maxEnemies, Screen.font.lineHeight(), remainingDelayedActions);
        textBox.setAlign(align);
        textBox.setMaxLines(remainingDelayedActions);
    }

    /**
     *
     * @param color a negative value hides the overlay
     * @param percentTransparent opacity in percent, values outside 1..99 give full opacity
     */
    public void showOverlay(int color, int percentTransparent) {
        if (color < 0) {
            overlayOn = false;
            return;
        }
        overlayOn = true;
        int alpha;
        if (percentTransparent > 0 && percentTransparent < 100) {
            // For example, 50 percent gives alpha 127.
            alpha = (255 * percentTransparent) / 100;
        } else {
            alpha = 255;
        }
        overlayColor = color;
        overlayAlpha = alpha;
    }

    public void hideTextBox() {
        textBox = null;
        overlayOn = false;
    }

    public void updateTextBox() {
        if (textBox != null) {
            textBox.advance();
        }
    }

    public void drawTextBox(Graphics g) {
        if (textBox != null) {
            
            Screen.resetPaint(g);
            
            if (overlayOn) {
            	// With the defaults the band is 100 + 2*10 = 120 px high from y 200. The box below
            	// is drawn at y 210, inside it.
            	Draw.fillRectArgb(g, (overlayAlpha << 24) | overlayColor, 0, (320 - maxEnemies - maxParticles * 2), 240, maxEnemies + maxParticles * 2);
            }
            textBox.draw(g, 10, 320 - maxEnemies - maxParticles);
        }
    }

    public void setPendingMessage(String m) {
        pendingMessage = m;
    }

    public void drawFooter(Graphics g) {
        if (pendingMessage != null) {
        	Draw.drawImage(g, backImage, 240 - backImage.getWidth() - 5, 320 - backImage.getHeight() - 5, 0);
        }
    }

    public void commitPendingMessage() {
        // This only acts while a message is pending and key 10 is pressed. Clearing it afterwards
        // makes each message run once.
        if (pendingMessage != null && Screen.wasPressed(10, true)) {
            stepScript();
        	setScriptPath(pendingMessage);
            hideTextBox();
            setPendingMessage((String) null);
        }
    }

    public void showIntroImage(Image image, int scrollRate, byte align) {
        introImage = image;
        introSpeed = scrollRate;
        introAlign = align;
        introElapsed = 0;
        sceneState = 10;
    }

    public void showIntroByName(String name, int scrollRate, byte align) {
        showIntroImage(Draw.loadImage(picDir + name + imageExt), scrollRate, align);
        pauseScript();
    }

    public void advanceIntro() {
        if (introImage != null) {
            introElapsed++;
        }
    }

    public void endIntro() {
        if (Screen.wasPressed(10, true)) {
            introImage = null;
            hideTextBox();
            // The current state is saved before switching to state 5.
            savedState = sceneState;
            sceneState = 5;
            resumeScript();
        }
    }
    
    public void drawIntro(Graphics g) {
        if (introImage == null) {
            return;
        }
        
        Screen.resetPaint(g);
        
        Screen.clearArea(g, 0x000000);
        
        int mVisibleHeight = maxEnemies + maxParticles * 2;
        int mVisibleWidth = 0;
        // Scrolling starts only after scrollThreshold ticks. For example, speed 2 at tick 30 with
        // threshold 10 has moved 40 px.
        if (introElapsed > scrollThreshold) {
            mVisibleWidth = introSpeed * (introElapsed - scrollThreshold);
        }
        
        int x = 0;
        int y = 0;
        
        if (introAlign == 0 || introAlign == 1) {
            x = 240 - introImage.getWidth() >> 1;
            // An image that fits between topMargin and the bottom band is centred there and never
            // scrolls.
            if (introImage.getHeight() <= 320 - mVisibleHeight - topMargin) {
                    y = topMargin + (320 - mVisibleHeight - topMargin - introImage.getHeight() >> 1);
            } else if (introAlign == 0) {
                    y = topMargin - mVisibleWidth;
                    int limit = 320 - mVisibleHeight - introImage.getHeight();
                    if (y < limit) {
                        y = limit;
                    }
            } else if (introAlign == 1) {
                    y = 320 - mVisibleHeight - introImage.getHeight() + mVisibleWidth;
                    if (y > topMargin) {
                        y = topMargin;
                    }
            }
            
        } else if (introAlign == 2 || introAlign == 3) {
            // This is (320 - band - height) / 2, because subtraction binds before the shift.
            y = 320 - mVisibleHeight - introImage.getHeight() >> 1;
            if (introImage.getWidth() <= 240) {
            	x = 240 - introImage.getWidth() >> 1;
            } else if (introAlign == 2) {
            	x = -mVisibleWidth;
            	if(x < (240 - introImage.getWidth())) {
            		x = 240 - introImage.getWidth();
            	}
            } else if (introAlign == 3) {
            	x = 240 - introImage.getWidth() + mVisibleWidth;
            	if(x > 0) {
            		x = 0;
            	}
            }
        }  
        
        g.setClip(0, topMargin, 240, 320 - topMargin - mVisibleHeight);
        
        // The image fades in at 2 alpha per tick and is drawn opaque from tick 128 on.
        int alpha = introElapsed * 2;
        if(alpha < 255) {
            Draw.drawImageAlpha(g, introImage, x, y, 0, alpha);
        } else {
            Draw.drawImage(g, introImage, x, y, 0);
        }
        
        Draw.drawImage(g, backImage, 240 - backImage.getWidth() - 5, 320 - backImage.getHeight() - 5, 0);
    }

    public void showBallPopup(int ballIndex, String text) {
        if (text != null) {
            showTextBox(text, (byte) 1, 0, (byte) 0);
        }
        Image popupbg = Draw.loadImage(picDir + "ballbg" + imageExt);
        // The background and the ball are combined into one mutable image so the intro path can
        // show them. Scroll rate 0 keeps it still.
        Image ballpic = Image.createImage(popupbg.getWidth(), popupbg.getHeight());
        Graphics gr = ballpic.getGraphics();
        gr.drawImage(popupbg, 0, 0, Draw.anchorTopLeft);
        Image ball = Draw.loadImage(picDir + "ball" + ballIndex + imageExt);
        gr.drawImage(ball, (popupbg.getWidth() - ball.getWidth()) >> 1, (popupbg.getHeight() - ball.getHeight()) >> 1, Draw.anchorTopLeft);
        showIntroImage(ballpic, 0, (byte) 0);
        pauseScript();
    }

    public void drawPopups(Graphics g) {
        renderFrame(g);
        
        int _y;
        int width;
        int height;
        int _x;
        if (confirmDialog != null) {
        	
        	width = confirmDialog.width();
        	height = confirmDialog.height();
            _x = (240 - width) >> 1;
            // The dialog and its menu are centred together as one block. The menu sits 25 px below
            // the dialog.
            _y = (320 - height - confirmMenu.height()) / 2;
            drawPanel(g, _x - 10, _y - 10, width + 20, height + 20, true);
            
            Screen.resetPaint(g);
            
            confirmDialog.draw(g, _x, _y);
            if (confirmMenu != null) {
            	
                Screen.resetPaint(g);
                
                int menuWidth = confirmMenu.width();
                int menuHeight = confirmMenu.height();
                _x = (240 - menuWidth) >> 1;
                _y += height + 25;
                drawPanel(g, _x - 20, _y - 10, menuWidth + 40, menuHeight + 20, true);
                drawGauge(g, confirmMenu, _x, _y, (byte) 0);
            }
        }
    }

    public void drawSecondPopups(Graphics g) {
        // Without a choice dialog the list is drawn at y 80.
        int _y = 80;
        int width;
        int height;
        int _x;
        if (choiceDialog != null) {
        	
        	Screen.resetPaint(g);
        	
            width = choiceDialog.width();
            height = choiceDialog.height();
            _x = (240 - width) >> 1;
            int dialogY = (320 - height - choiceList.height()) / 2;
            // The list is placed 25 px below the dialog, as in drawPopups.
            _y = dialogY + height + 25;
            drawPanel(g, _x - 10, dialogY - 10, width + 20, height + 20, true);
            
            Screen.resetPaint(g);
            
            choiceDialog.draw(g, _x, dialogY);
        }
        if (choiceList != null) {
        	
        	Screen.resetPaint(g);
        	
            width = choiceList.width();
            height = choiceList.height();
            _x = (240 - width) >> 1;
            drawPanel(g, _x - 20, _y - 10, width + 40, height + 20, true);
            drawGauge(g, choiceList, _x, _y, (byte) 0);
        }
        if (choiceResult) {
        }
    }

    //////////////////////////////////////
    ///////////Toast MESSAGE////////////////
    //////////////////////////////////////
    public void drawToast(Graphics g) {
        if (messageVisible) {
        	
            Screen.resetPaint(g);
            
            int _y = 320 - Screen.font.lineHeight() - 10;
            Draw.fillRectArgb(g, 0x88000000, 0, _y - 2, 240, Screen.font.lineHeight() + 4);
            String message = (String) messages.firstElement();
            // The message starts at the right edge and moves 4 px left for each increment of
            // actionCount.
            Screen.font.drawString(g, message, 240 - actionCount * 4, _y, 0xffffff, 0, (byte) 0);
        }
    }
    
	//////////////////////
	///////POPUP DIALOG //////
	///////////////////
    public void drawDialog(Graphics g) {
        if (currentDialog == null) {
            return;
        }
        
        Screen.resetPaint(g);
        
        int _x = 0;
        int _y = 0;
        if (dialogStyle == 1) {
            int left = 10;
            _y = 25;
            drawPanel(g, 0, 0, 240, 320, true);
            currentDialog.draw(g, left, _y);
        } else if (dialogStyle == 0) {
            _x = 10;
            _y = (320 - currentDialog.height()) / 2 - 10;
            int hg = currentDialog.height() + 20;
            // The panel grows by the icon height so it encloses the key icon drawn below the text.
            if (hasIcon) {
                hg += keyImage.getHeight();
            }
            drawPanel(g, 0, _y - 10, 240, hg, true);
            currentDialog.draw(g, _x, _y);
            
        } else if (dialogStyle == 2) {
            _x = 10;
            _y = (320 - currentDialog.height()) / 2 - 10;
            // The narrow style is ten characters wide and centred.
            int wid = Screen.font.charWidth() * 10;
            int hg = currentDialog.height() + 20;
            if (hasIcon) {
                hg += keyImage.getHeight();
            }
            drawPanel(g, (240 - wid) / 2, _y - 10, wid, hg, true);
            currentDialog.draw(g, _x, _y);
        }
        
        if (hasIcon) {
        	Draw.drawImage(g, keyImage, 240 - keyImage.getWidth() >> 1, _y + currentDialog.height() + 5, 0);
        }        
    }
    
	public void updateBlink() {
		
		if(portrait == null) {
			return;
		}
		
		if(!blinkOn) {
			if(blinkInterval == 0) {
				// Zero means no interval has been chosen yet, so the first idle tick only picks a
				// wait of 20 to 40 ticks.
				blinkInterval = Draw.randomRange(20, 40);
			} else {
				blinkTimer++;
				
				if(blinkTimer >= blinkInterval) {
					int mand = Draw.randomPercent();
					// There is an 80% chance the blink lasts one frame duration, otherwise it
					// lasts two.
					if(mand < 80) {
						blinkDuration = portrait.frames[0].duration;
					} else {
						blinkDuration = portrait.frames[0].duration * 2;
					}
					blinkInterval = 0;
					blinkTimer = 0;
					blinkOn = true;
				}
			}	
		} else {	      
			blinkTimer++;
			if (blinkTimer >= blinkDuration) {
				blinkTimer = 0;
				blinkOn = false;
			}
		}
	}
	
	public void drawRevealPanel(Graphics g) {
        renderFrame(g);
        
        Screen.resetPaint(g);
        
        int textLineHeight = Screen.font.lineHeight() + 5;
        int panelHeight = (textLineHeight * 3) + 10;
        
        // Subtraction precedes the shift, so the text of width attackPower is centred.
        int left = 240 - attackPower >> 1;
        
        int top = 320 - panelHeight;
        
        drawPanel(g, 0, top, 240, panelHeight, true);
        
        if(portrait != null) {
	        if(blinkOn) {
				if (faceLeft) {
					portrait.drawScrolling(g, 0, blinkTimer, 0, top, true);
				} else {
					portrait.drawScrolling(g, 0, blinkTimer, 240, top, false);
				}
			} else {
				if (faceLeft) {
					portrait.draw(g, 0, 0, top, true);
				} else {
					portrait.draw(g, 0, 240, top, false);
				}
			}
        }
        
        Screen.resetPaint(g);
        
        top += 5;
        top += (textLineHeight - Screen.font.lineHeight()) >> 1;
        
		Screen.font.drawString(g, lineText, left, top, 0xffffff, 0xff, (byte)1);
		
		// The reveal cursor moves one character per draw. Once it passes dodgeRate, all pages are
		// shown in full.
		if(!firstTapPending) {
			cursorCol++;
			if(cursorCol > dodgeRate) {
				firstTapPending = true;
			}
		}
		
		top += textLineHeight;
		
		if (scrollList != null) {
			int currentChars = 0;
			
			for (int i = 0; i < 2 && scrollIndex + i < scrollList.pageCount(); i++) {
				boolean pageUp = false;
                
                if (firstTapPending) {
                    pageUp = true;
                } else {
                    // A page appears only after the cursor has passed the characters of the pages
                    // above it. For example, with counts {10, 8} and cursorCol 13, page 0 is full
                    // and page 1 is clipped to 3 characters.
                    if (cursorCol > currentChars) {
                        pageUp = true;
                        
                        // reveal only the characters typed so far on this line
                        if (cursorCol < currentChars + pageCharCounts[i]) {                    
                            g.setClip(left, top + textLineHeight * i, charWidth * (cursorCol - currentChars), textLineHeight);
                        }
                    }
                }
                
                if (pageUp) {
                    scrollList.drawPage(g, scrollIndex + i, left, top + textLineHeight * i);
                }
               
                currentChars += pageCharCounts[i];
			}
		}
	}    

    /**
     *
     * @param color a negative value turns the fade off
     * @param percent opacity in percent, values outside 1..99 give full opacity
     */
    public void setFade(int color, int percent) {
        if (color < 0) {
            fadeOn = false;
            return;
        }
        fadeOn = true;
        int alpha;
        if (percent > 0 && percent < 100) {
            alpha = percent * 255 / 100;
        } else {
            alpha = 255;
        }
        fadeColor = color;
        fadeAlpha = alpha;
    }

    public void startFlash(int color, int interval, int percent, int duration) {
        // A negative colour or negative duration turns the flash off instead.
        if (color >= 0 && duration >= 0) {
            flashColor = color;
            flashInterval = interval;
            int alpha;
            if (percent > 0 && percent < 100) {
                alpha = percent * 255 / 100;
            } else {
                alpha = 255;
            }
            flashAlpha = alpha;
            flashDuration = duration;
            flashTimer = 0;
            flashOn = true;
        } else {
            flashOn = false;
        }
    }

    public void startSweep(int color, int width, int speed, byte hAlign, byte vAlign) {
        if (color < 0) {
            sweepOn = false;
        } else {
            sweepColor = color;
            sweepWidth = width;
            sweepHAlign = hAlign;
            sweepVAlign = vAlign;
            sweepSpeed = speed;
            sweepTimer = 0;
            sweepOn = true;
        }
    }

    public void startShake(int duration) {
        // Any call, including one that stops the shake, also stops the sweep.
        sweepOn = false;
        if (duration <= 0) {
            shakeOn = false;
        } else {
            shakeDuration = duration;
            shakeTimer = 0;
            shakeOn = true;
        }
    }

    public void clearEffects() {
        fadeOn = false;
        flashOn = false;
        sweepOn = false;
        shakeOn = false;
        effectPoints = null;
    }

    public void setTint(int color, int percent) {
        tintColor = color;
        int alpha;
        if (percent > 0 && percent < 100) {
            alpha = percent * 255 / 100;
        } else {
            alpha = 255;
        }
        tintAlpha = alpha;
    }
}
