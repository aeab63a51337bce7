package unnamed;

import com.zalsavel.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas for a fixed 240x320 layout. Scene drawing is selected by sceneState, and the camera,
 * map and drawables are shared statics.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String gainText = "获得：\n";
    public static String loseText = "失去：\n";
    public static String silverText = "银两";
    public static String learnSkillText = "习得技能：\n";
    public static String levelUpText = "等级提升：";
    public static String gainExpText = "获得经验：";
    public static String gainSilverText = "获得银两：";
    public static String joinPartyText = "加入队伍";
    public static String musicText = "音乐";
    public static String noText = "否";
    public static String emptyText = "空";
    public static String landscapeNotSupportedMsg = "本游戏不支持横屏操作";
    public static byte sceneState;
    public boolean paused;
    int confirmMode;
    private GameData gameData;
    private byte phase;
    public static GameMap gameMap;
    static int cameraX;
    static int cameraY;
    public Player player;
    public static Vector drawables = new Vector();
    public int posX;
    int curX;
    int curY;
    int originY;
    private Image titleImage;
    Image boardImage;
    Image diceImage;
    Image[] menuFrames;
    int selectedIndex;
    boolean pendingTick;
    int selectionPulse;
    int frameCounter;
    byte subState;
    Menu activeMenu;
    int camX;
    String[] wrappedLines;
    BattlePanel hudPanel;
    public static Image dzsImage;
    BattleManager battleController;
    public static AudioPanel audio;
    public int stepCount;
    private Image lastLogoImage;
    private Image logo13Image;


    // Moves the camera towards the monster's centre, or jumps there when immediate.
    private void updateCamera(Monster monster, boolean immediate) {
        if (gameMap == null) {
            return;
        }
        // Target the monster's centre. The camera origin is that centre minus half the screen
        // (120, 160), then clamped to the map.
        int cx = monster.x + (monster.width >> 1);
        int cy = monster.y + (monster.height >> 1);
        int targetX;
        // A map no wider than the screen pins the camera to 0. Otherwise the camera stays within
        // [0, width - 240]. With centre x 500 on a 1000-wide map the target is 380; with centre
        // 250 on a 300-wide map, 130 is clamped to 60.
        if (gameMap.width <= 240) {
            targetX = 0;
        } else {
            targetX = cx - 120;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > gameMap.width - 240) {
                targetX = gameMap.width - 240;
            }
        }
        int targetY;
        if (gameMap.height <= 320) {
            targetY = 0;
        } else {
            targetY = cy - 160;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > gameMap.height - 320) {
                targetY = gameMap.height - 320;
            }
        }
        if (immediate) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Non-immediate moves step 2 pixels per call unless the monster sets its own speed.
            // Only the magnitude of camSpeedX/Y is used, because the direction comes from
            // comparing against the target.
            int speedX = 2;
            if (monster.camSpeedX != 0) {
                speedX = Math.abs(monster.camSpeedX);
            }
            if (cameraX < targetX) {
                cameraX += speedX;
                // Clamp the overshoot so the camera settles exactly on the target instead of
                // oscillating. From 379 at speed 2 towards 380, it stops at 380, not 381.
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            } else if (cameraX > targetX) {
                cameraX -= speedX;
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            }
            int speedY = 2;
            if (monster.camSpeedY != 0) {
                speedY = Math.abs(monster.camSpeedY);
            }
            if (cameraY < targetY) {
                cameraY += speedY;
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                cameraY -= speedY;
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            }
        }
        // curX/curY are the screen centre in map coordinates.
        curX = cameraX + 120;
        curY = cameraY + 160;

        // The map is told the new offset on every call, including when the camera did not move.
        gameMap.setViewOffset(cameraX, cameraY);
    }

    /**
     * Same clamping as updateCamera, but it only sets cameraX/cameraY. curX/curY and the map's
     * view offset are left unchanged. gameMap must be non-null here.
     */
    public void centerCamera(int cx, int cy) {
        if (gameMap.width <= 240) {
            cameraX = 0;
        } else {
            cameraX = cx - 120;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > gameMap.width - 240) {
                cameraX = gameMap.width - 240;
            }
        }
        if (gameMap.height <= 320) {
            cameraY = 0;
        } else {
            cameraY = cy - 160;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > gameMap.height - 320) {
                cameraY = gameMap.height - 320;
            }
        }
    }

    public static boolean canMove(Monster monster) {
        return canMoveBy(monster, monster.moveDx, monster.moveDy);
    }

    /**
     * A zero move is reported as blocked, so callers cannot treat "no motion" as a successful
     * step.
     */
    public static boolean canMoveBy(Monster monster, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (gameMap == null) {
            return false;
        }
        int nx = monster.x + dx;
        int ny = monster.y + dy;
        // The bounds are strict. A box touching x or y 0, or whose far edge reaches the map width
        // or height, is rejected.
        if (nx <= 0 || ny <= 0 || nx + monster.width >= gameMap.width || ny + monster.height >= gameMap.height) {
            return false;
        }
        // Non-collidable monsters skip both the tile and the sprite tests once they are inside the
        // bounds.
        if (!monster.collidable) {
            return true;
        }

        // The tile range is inclusive of the pixel just past the far edge. With tileWidth 16, nx
        // 30 and width 16, tiles 1 through 2 are tested (46 / 16 = 2).
        int tileX0 = nx / gameMap.tileWidth;
        int tileY0 = ny / gameMap.tileHeight;
        int tileX1 = (nx + monster.width) / gameMap.tileWidth;
        int tileY1 = (ny + monster.height) / gameMap.tileHeight;
        for (int tx = tileX0; tx <= tileX1; ++tx) {
            for (int ty = tileY0; ty <= tileY1; ++ty) {
                if (!gameMap.isWalkable(tx, ty)) {
                    return false;
                }
            }
        }

        // Only team 0 is blocked by other sprites. Those sprites must be visible, solid and have a
        // non-zero collisionMode.
        if (monster.team == 0) {
            for (int i = 0; i < drawables.size(); ++i) {
                Sprite drawable = (Sprite) drawables.elementAt(i);
                if (!drawable.hidden && drawable.solid && drawable.collisionMode != 0) {
                    if (Draw.rectsOverlap(nx, ny, monster.width, monster.height,
                            drawable.x, drawable.y, drawable.width, drawable.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void paintDiceScene(Graphics g) {
        GameEngine.drawOverlay(g);
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0, 0);
        }
        if (menuFrames == null) {
            return;
        }
        // While pendingTick is set, the pressed frame is shown. It clears once selectionPulse
        // exceeds 2.
        if (pendingTick) {
            ++selectionPulse;
            if (selectionPulse > 2) {
                pendingTick = false;
            }

            int bankX = 240 - menuFrames[1].getWidth();
            int bankY = 257;
            Draw.drawImage(g, menuFrames[1], bankX, bankY, 0);

            // boardImage and diceImage are vertical strips with one frame per menu item. Frame
            // height is image height / menuItems.length.
            Draw.drawImageFrame(g, boardImage, selectedIndex, boardImage.getWidth(),
                    boardImage.getHeight() / menuItems.length, 0, bankX + 20, bankY + 10);
        } else {
            int bankX = 240 - menuFrames[2].getWidth();
            int bankY = 245;
            Draw.drawImage(g, menuFrames[2], bankX, bankY, 0);

            // The dice frame is one ahead of the selection and wraps, so the last item shows frame
            // 0.
            Draw.drawImageFrame(g, diceImage, (selectedIndex + 1) % menuItems.length,
                    diceImage.getWidth(), diceImage.getHeight() / menuItems.length, 0, bankX + 20, bankY + 12);

            int padX = 240 - menuFrames[0].getWidth();
            int padY = 270;
            Draw.drawImage(g, menuFrames[0], padX, padY, 0);

            int iconX = padX + 30;
            // The bob offset advances every second frameTick.
            int iconY = padY + 15 + Draw.bobOffsets[(Draw.frameTick >> 1) % Draw.bobOffsets.length];
            Draw.drawImageFrame(g, boardImage, selectedIndex, boardImage.getWidth(),
                    boardImage.getHeight() / menuItems.length, 0, iconX, iconY);
        }
        drawParticles(g);
    }

    public void handleChannelConfirm() {
        // The URL is opened before exitGame, so the request is issued before the game closes.
        if (GameEngine.consumeKey(9, true)) {
            DoMidlet.openUrl("http://portal.example/channel");
            exitGame();
        } else if (GameEngine.consumeKey(10, true)) {
            loadGameImages();
        }
    }

    public void paintExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String msg1 = "你确定要访问游戏频道";
        String msg2 = "并退出游戏吗？";
        // Shift binds looser than subtraction, so this is (240 - width) >> 1, which centres the
        // image.
        g.drawImage(lastLogoImage, 240 - lastLogoImage.getWidth() >> 1,
                320 - lastLogoImage.getHeight() >> 1, 0);
        GameEngine.font.drawText(g, msg1, 240
                - GameEngine.font.stringWidth(msg1) >> 1,
                160 - GameEngine.font.getHeight(), 16777215);
        GameEngine.font.drawText(g, msg2, 240
                - GameEngine.font.stringWidth(msg2) >> 1,
                162, 16777215);
        // Anchor 17 is HCENTER | TOP, so the logo is centred on x 120.
        g.drawImage(logo13Image, 120, 320
                - logo13Image.getHeight()
                - GameEngine.font.getHeight() - 10, 17);
        // Soft-key labels swap sides with the key layout. The second label is right-aligned to the
        // right edge of the centred logo: 240 - (240 - logoWidth) / 2 - textWidth.
        if (GameEngine.isSwappedKeys()) {
            g.drawString("确认", 240
                    - logo13Image.getWidth() >> 1,
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
            g.drawString("返回", 240
                    - (240
                    - logo13Image.getWidth() >> 1)
                    - GameEngine.font.stringWidth("返回"),
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
        } else {
            g.drawString("返回", 240
                    - logo13Image.getWidth() >> 1,
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
            g.drawString("确认", 240
                    - (240
                    - logo13Image.getWidth() >> 1)
                    - GameEngine.font.stringWidth("确认"),
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
        }
    }

    public void paintWithOverlay(Graphics g) {
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0, 0);
            Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
        }
        drawFramedPanel(g, 0, 0, 240, 320, true);
        GameEngine.drawOverlay(g);
    }

    public void paintDimmedPanel(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);
        GameEngine.drawOverlay(g);
    }

    /**
     * Draws a bevelled border from 1-pixel lines. The top and bottom rows sit between the corner
     * widths, and the side columns sit between the corner heights. dzsImage must be loaded, and w
     * and h should be at least twice its width and height.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        int frame = dzsImage.getWidth();
        int side = dzsImage.getHeight();
        g.setColor(10184704);
        g.fillRect(x + frame, y, w - frame * 2, 1);
        g.fillRect(x + frame, y + h - 1, w - frame * 2, 1);
        g.setColor(16766322);
        g.fillRect(x + frame, y + 1, w - frame * 2, 1);
        g.fillRect(x + frame, y + h - 2, w - frame * 2, 1);
        g.setColor(7420929);
        g.fillRect(x + frame, y + 2, w - frame * 2, 1);
        g.fillRect(x + frame, y + h - 3, w - frame * 2, 1);
        g.setColor(3344128);
        g.fillRect(x + frame, y + 3, w - frame * 2, 1);
        g.fillRect(x + frame, y + h - 4, w - frame * 2, 1);
        g.setColor(10184704);
        // Seven side columns per edge give an inner area inset 7 horizontally and 4 vertically,
        // which matches the w - 14 by h - 8 fill below.
        g.fillRect(x, y + side, 1, h - side * 2);
        g.fillRect(x + w - 1, y + side, 1, h - side * 2);
        g.setColor(15053119);
        g.fillRect(x + 1, y + side, 1, h - side * 2);
        g.fillRect(x + w - 2, y + side, 1, h - side * 2);
        g.setColor(7420929);
        g.fillRect(x + 2, y + side, 1, h - side * 2);
        g.fillRect(x + w - 3, y + side, 1, h - side * 2);
        g.setColor(16766322);
        g.fillRect(x + 3, y + side, 1, h - side * 2);
        g.fillRect(x + w - 4, y + side, 1, h - side * 2);
        g.setColor(7420929);
        g.fillRect(x + 4, y + side, 1, h - side * 2);
        g.fillRect(x + w - 5, y + side, 1, h - side * 2);
        g.setColor(10184704);
        g.fillRect(x + 5, y + side, 1, h - side * 2);
        g.fillRect(x + w - 6, y + side, 1, h - side * 2);
        g.setColor(3344128);
        g.fillRect(x + 6, y + side, 1, h - side * 2);
        g.fillRect(x + w - 7, y + side, 1, h - side * 2);
        if (translucent) {
            Draw.fillTranslucent(g, -1306391801, x + 7, y + 4, w - 14, h - 8);
        } else {
            g.setColor(2231047);
            g.fillRect(x + 7, y + 4, w - 14, h - 8);
        }
        // Corners are drawn last so they cover the ends of the border lines. The same image is
        // used at each corner with transform argument 0 to 3.
        Draw.drawImage(g, dzsImage, x, y, 0);
        Draw.drawImage(g, dzsImage, x + w - dzsImage.getWidth(), y, 2);
        Draw.drawImage(g, dzsImage, x, y + h - dzsImage.getHeight(), 1);
        Draw.drawImage(g, dzsImage, x + w - dzsImage.getWidth(), y + h - dzsImage.getHeight(), 3);
    }

    /**
     * Renders the whole map into an off-screen image at offset 0, drawing back layer, drawables
     * and front layer in that order.
     */
    public void renderToImage(Image image, int color, int alpha) {
        if (gameMap == null) {
            return;
        }
        Graphics g = image.getGraphics();
        gameMap.drawBackLayer(g, 0, 0);
        paintDrawables(g, (byte) 2);
        gameMap.drawFrontLayer(g, 0, 0);
        // A negative color skips the tint. The alpha goes into the top byte, so alpha 128 with
        // color 0xFF0000 gives 0x80FF0000. color must fit in 24 bits or it changes the alpha.
        if (color >= 0) {
            Draw.fillTranslucent(g, (alpha << 24) | color, 0, 0, image.getWidth(), image.getHeight());
        }
    }

    protected void paint(Graphics g) {
        GameEngine.drawOverlay(g);
        // The pause screen replaces the whole scene and returns before drawScene. The return hint
        // names the soft key that matches the current layout.
        if (paused) {
            GameEngine.drawOverlay(g);
            String msg;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            msg = "游戏暂停";
            GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                    160 - GameEngine.altFont.getHeight(), 16777215);
            if (GameEngine.isSwappedKeys()) {
                msg = "按右软键返回";
                GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                        160, 16777215);
                GameEngine.altFont.drawText(g, "返回",
                        240 - GameEngine.altFont.stringWidth("返回") - 5,
                        320 - GameEngine.altFont.getHeight() - 5, 16777215);
            } else {
                msg = "按左软键返回";
                GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                        160, 16777215);
                GameEngine.altFont.drawText(g, "返回", 5,
                        320 - GameEngine.altFont.getHeight() - 5, 16777215);
            }
            return;
        }
        drawScene(g);
        g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }

    /**
     * Dispatches on sceneState. States without a case draw only the shared text box, footer and
     * toast. battleController must be non-null on every call, because it is read after the switch.
     */
    public void drawScene(Graphics g) {
        int lineStart, i, x, y;
        String msg;
        String msg1;
        String msg2;
        switch (sceneState) {
            case 0: {
                playSong("sound1");
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                drawLogoBackground(g, 240, 320);
                break;
            }
            case 1: {
                drawIntro2(g);
                break;
            }
            case 2: {
                paintDiceScene(g);
                break;
            }
            // Loading screen: text in the bottom-right corner, the player sprite to its left, and
            // the wrapped lines stacked above. wrappedLines must be set before entering state 4.
            case 4: {
                GameEngine.drawOverlay(g, 0);
                msg = "加载中...";
                int textX = 240 - GameEngine.font.stringWidth(msg) - 20;
                int textY = 320 - GameEngine.font.getHeight() - 20;
                GameEngine.font.drawText(g, msg, textX, textY, 255, 16777215, 1, (byte) 1);
                if (player != null) {
                    int offsetX = -30;
                    // Wide player sprites are shifted a further 30 pixels left so they do not
                    // overlap the text.
                    if (player.isWide) {
                        offsetX = -60;
                    }
                    player.sprite.draw(g, 7, Draw.frameTick, textX + offsetX, textY + GameEngine.font.getHeight() - player.drawOffsetY, false);
                }
                GameEngine.drawOverlay(g);
                lineStart = textY + GameEngine.font.getHeight() - 120 + 10;
                g.setColor(16777215);
                // The block ends 10 pixels above lineStart, so its top moves up by one font height
                // for each line.
                int y2 = lineStart - 10 - GameEngine.font.getHeight() * wrappedLines.length;
                for (i = 0; i < wrappedLines.length; ++i) {
                    GameEngine.font.drawText(g, wrappedLines[i], 240 - GameEngine.font.stringWidth(wrappedLines[i]) >> 1,
                            y2 + GameEngine.font.getHeight() * i, 16777215, 0, (byte) 0);
                }
                break;
            }
            case 5:
            case 6: {
                renderFrame(g);
                break;
            }
            case 7: {
                drawRevealPanel(g);
                break;
            }
            case 8: {
                renderFrame(g);
                audio.paint(g);
                break;
            }
            case 9: {
                // subState 5 shows the map behind the dialog. subState 20 shows the battle only
                // when allowAttackSkill is set, and any other subState draws the dialog alone.
                if (subState == 5) {
                    renderFrame(g);
                } else if (subState == 20 && battleController.allowAttackSkill) {
                    battleController.paint(g);
                }
                drawDialog(g);
                break;
            }
            case 10: {
                drawIntro(g);
                break;
            }
            case 11: {
                renderFrame(g);
                break;
            }
            case 12: {
                drawPopups(g);
                break;
            }
            case 13: {
                renderFrame(g);
                drawSecondPopups(g);
                break;
            }
            case 14: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                if (activeMenu != null) {
                    GameEngine.drawOverlay(g);
                    int panelW = activeMenu.getWidth();
                    int panelH = activeMenu.getHeight();
                    x = 240 - panelW >> 1;
                    y = 320 - panelH >> 1;
                    drawFramedPanel(g, x - 20, y - 10, panelW + 20 + 20, panelH + 10 + 10, true);
                    GameEngine.drawOverlay(g);
                    drawGauge(g, activeMenu, x, y, (byte) 0);
                }
                break;
            }
            case 15: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                y = (320 - (GameEngine.font.getHeight() + 20)) >> 1;
                drawVolumeBar(g, 1, y);
                break;
            }
            case 16:
            case 17: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                drawFramedPanel(g, 0, 0, 240, 320, true);
                if (hudPanel != null) {
                    hudPanel.paintAt(g, 10, 10);
                }
                GameEngine.drawOverlay(g);
                msg = "返回";
                GameEngine.font.drawText(g, msg, 230 - GameEngine.font.stringWidth(msg),
                        310 - GameEngine.font.getHeight(), 16777215, -1, (byte) 0);
                break;
            }
            case 19: {
                // confirmMode 99 and 98 show the yes/no quit prompt. Every other mode shows the
                // channel screen.
                if (confirmMode == 99 || confirmMode == 98) {
                    GameEngine.drawOverlay(g);
                    GameEngine.drawOverlay(g, 0);
                    g.setColor(16777215);
                    String[] lines = {"是否退出？"};
                    y = 320 - GameEngine.font.getHeight() * lines.length >> 1;
                    for (i = 0; i < lines.length; ++i) {
                        GameEngine.font.drawText(g, lines[i], 240 - GameEngine.font.stringWidth(lines[i]) >> 1,
                                y + GameEngine.font.getHeight() * i, 16777215);
                    }
                    // The yes/no labels trade corners when the keys are swapped, so each label
                    // stays over its key.
                    if (GameEngine.isSwappedKeys()) {
                        GameEngine.font.drawText(g, "否", 5, 320 - GameEngine.font.getHeight() - 5, 16777215);
                        msg2 = "是";
                        GameEngine.font.drawText(g, msg2, 240 - GameEngine.font.stringWidth(msg2) - 5,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                    } else {
                        GameEngine.font.drawText(g, "是", 5, 320 - GameEngine.font.getHeight() - 5, 16777215);
                        msg2 = "否";
                        GameEngine.font.drawText(g, msg2, 240 - GameEngine.font.stringWidth(msg2) - 5,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                    }
                } else {
                    msg1 = "更多精彩游戏";
                    msg2 = "尽在游戏频道";
                    String msg4 = "mobile.portal.example";
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(lastLogoImage, 240 - lastLogoImage.getWidth() >> 1,
                            320 - lastLogoImage.getHeight() >> 1, 0);
                    GameEngine.font.drawText(g, msg1, 240
                            - GameEngine.font.stringWidth(msg1) >> 1,
                            160 - GameEngine.font.getHeight(), 16777215);
                    GameEngine.font.drawText(g, msg2, 240
                            - GameEngine.font.stringWidth(msg2) >> 1,
                            162, 16777215);
                    GameEngine.font.drawText(g, msg4, 240
                            - GameEngine.font.stringWidth(msg2) >> 1,
                            160 + GameEngine.font.getHeight() + 4, 16777215);
                    g.drawImage(logo13Image, 120, 320
                            - logo13Image.getHeight()
                            - GameEngine.font.getHeight() - 10, 17);
                    if (GameEngine.isSwappedKeys()) {
                        GameEngine.font.drawText(g, "确认", 240
                                - logo13Image.getWidth() >> 1,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                        GameEngine.font.drawText(g, "退出",
                                240
                                        - (240
                                        - logo13Image.getWidth() >> 1)
                                        - GameEngine.font.stringWidth("退出"),
                                320 - GameEngine.font.getHeight() - 5,
                                16777215);
                    } else {
                        GameEngine.font.drawText(g, "退出", 240
                                - logo13Image.getWidth() >> 1,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                        GameEngine.font.drawText(g, "确认",
                                240
                                        - (240
                                        - logo13Image.getWidth() >> 1)
                                        - GameEngine.font.stringWidth("确认"),
                                320 - GameEngine.font.getHeight() - 5,
                                16777215);
                    }
                }
                break;
            }
            case 20: {
                battleController.paint(g);
                break;
            }
            case 21: {
                drawEffect(g);
                break;
            }
            case 22: {
                drawBet(g);
                break;
            }
            case 23: {
                paintWithOverlay(g);
                break;
            }
            case 24: {
                paintDimmedPanel(g);
                break;
            }
            case 30: {
                paintConfirm(g);
                break;
            }
            case 32: {
                renderFrame(g);
                drawSecondPopups(g);
                break;
            }
            case 33: {
                paintExitConfirm(g);
                break;
            }
            case 37: {
                drawMessageBox(g);
                break;
            }
            // This state uses the real canvas size, not 240x320, because the device is in
            // landscape. y holds the width and x the height. The message is placed at the
            // bottom-right corner.
            case 45: {
                y = getWidth();
                x = getHeight();
                g.setColor(0);
                g.setClip(0, 0, y, x);
                g.fillRect(0, 0, y, x);
                GameEngine.font.drawText(g, landscapeNotSupportedMsg, y - GameEngine.font.stringWidth(landscapeNotSupportedMsg), x - GameEngine.font.getHeight(), 16777215, -1, (byte) 0);
                break;
            }
        }
        // The text box and footer are drawn after every scene. The toast appears only once the
        // battle controller reports finished.
        drawTextBox(g);
        drawFooter(g);
        if (battleController.finished) {
            drawToast(g);
        }
    }
}
