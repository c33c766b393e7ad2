import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] valueTable;
    static int counter;
    static int index;
    static Entity[] entities;
    static Sprite[] sprites;
    static int offset;
    static int total;
    static boolean enabled;
    static int amount;
    static int limit;
    static Sprite[] iconSheets;
    static Image[] images2;
    static int step;
    static boolean active;
    static boolean ready;
    static boolean loaded;
    static boolean started;
    static boolean stopped;
    static boolean running;
    static boolean waiting;
    static boolean locked;
    static boolean pending;
    static boolean changed;
    static boolean shown;
    static boolean hidden;
    static int cursor;
    static boolean selected;
    static boolean blinkState = false;
    static int blinkTime = 0;
    static int bgIndex;
    static int dialogIndex;
    static int dialogFrame;
    static int cursorLimit;
    static int levelIndex;
    static int patternPos;
    static byte[][] levelData;
    static int hintLevel;
    static int lastHitTime;
    static boolean canHit;
    static int lastStateTime;
    static int bannerY2;
    static int bannerX;
    static int bannerTargetY;
    static int offsetX;
    static int bannerSlide;
    static int playerFrame;
    static int moveDeltaX;
    static int elapsedTicks;
    static int jumpVelocity;
    static boolean jumpActive;
    static boolean allDone;
    static int jumpStartTime;
    static int landStartTime;
    static int jumpDuration;
    static int selectedIndex2;
    static int fixedX;
    static boolean finishedLevel;
    static boolean dying;
    static boolean hudAnimating;
    static int hudStartTime;
    static int hudX;
    static int bgScroll;
    static int spawnTime;
    static int[] itemQueue;
    static int hitboxX;
    static int hitboxY;
    static int hitboxW;
    static int hitboxH;
    static int playerHitX;
    static int playerHitY;
    static int pendingEvent;
    static int[][] roomGrid;
    static int facing;
    static int startRow;
    static int startCol;
    static int mapCellX;
    static int mapCellY;
    static int mapPixelX;
    static int mapPixelY;
    static int roomIndex;
    static boolean showHint;
    static int hintTime;
    static int visited;
    static boolean generateMap;
    static boolean[] enemyAlive;
    static boolean[] eventFlag;
    static short[] slotIndices;
    static Graphics graphics;
    static byte[] keyStates;
    static long clock;

    static final void updateRunScene(int elapsed, boolean update) throws Exception {
        // Bands paint in order, each over the previous one where they overlap, inside the
        // playfield clip y 20..155.
        graphics.setClip(0, 20, 132, 136);
        fillRectColored(0, 20, 132, 51, 10472959);
        fillRectColored(0, 71, 132, 54, 13232127);
        fillRectColored(0, 95, 132, 20, 9090328);
        fillRectColored(0, 126, 132, 30, 11836588);
        fillRectColored(0, 113, 132, 10, 16772805);
        fillRectColored(0, 123, 132, 3, 7555690);

        int centerX = 66;
        // bgScroll here still holds the previous call's value; it is recomputed below.
        int lineX = bgScroll - moveDeltaX;
        // Lines lean toward centerX. lineX 0 gives slant 26, 66 gives 0 and 110 gives -17. lineX +
        // slant grows with lineX, so the loop ends.
        int slant = (centerX - lineX) * 10 / 25;

        for (; lineX + slant < 132; ) {
            // Only stripes whose top end is on screen are drawn; stripes repeat every 44 px.
            if (lineX + slant > 0) {
                drawLineColored(lineX, 123, lineX + slant, 113, 16177035);
                drawLineColored(lineX, 123, lineX, 125, 2558240);
            }

            lineX += 44;
            slant = (centerX - lineX) * 10 / 25;
        }

        // elapsed is in ms, so this layer scrolls 60 px/s and wraps at 100. Java % keeps the sign,
        // so values lie in -99..0; at 2000 ms, -120 % 100 = -20. The far layer scrolls at 30 px/s
        // and the mid layer at 45 px/s. The int products overflow once elapsed passes about 35
        // million ms.
        bgScroll = -(2 * elapsed * 30 / 1000) % 100;
        int farOffset = -(elapsed * 30 / 1000) % 170;
        int midOffset = -(3 * elapsed * 30 / 2000) % 95;
        int nearOffset = -(2 * elapsed * 30 / 1000) % 100;

        if (update
           ) {
            if (elapsedSince(spawnTime)
                    > 3000 - 400 * elapsedSince(lastStateTime) / 30000) {
                 spawnItem();
                spawnTime = (int) clock;
            }

            if (!allDone) {
                pendingEvent =  checkCollisions();
                if (pendingEvent != -1) {
                    startEvent(pendingEvent);
                }
            } else {
                toggleByTimer(100);
                if (jumpActive) {
                    if (elapsedSince(jumpStartTime) > jumpDuration) {
                        jumpVelocity = 0;
                        // If the ride pushed bannerX past 136, the player is put back at 33, 136.
                        if (bannerX > 136) {
                            bannerY2 = 33;
                            bannerX = 136;
                        }

                        // Clearing elapsedTicks stops the 10-per-frame bannerX drift that event 1
                        // starts.
                        finishedLevel = false;
                        elapsedTicks = 0;
                        jumpActive = false;
                        landStartTime = (int) clock;
                    }
                } else if (elapsedSince(landStartTime) > 1000) {
                    allDone = false;
                    blinkState = true;
                }
            }
        }

        if (update && hudAnimating
           ) {
            // Slides in from the right edge at 60 px/s and stops once below 0, about 2.2 s for 132
            // px.
            hudX = 132 - 2 * elapsedSince(hudStartTime) * 30 / 1000;
            if (hudX < 0) {
                hudAnimating = false;
            }
        }

         drawScrollingBackground(farOffset, midOffset, nearOffset);
        if (update
           ) {
            updateLaneItems();
        }

        // The clip ends at y 138, so nothing below the ground line is drawn.
        graphics.setClip(0, 0, 132, 138);
        // bannerY2 acts as the player's x and bannerX as its y, matching updatePlayerHitbox. The
        // shadow is narrower while dying.
        fillArcColored(bannerY2 - 7, bannerX - 4, dying
                ? 14:20, 8, 0, 360, 8347508);
        graphics.setClip(0, 20, 132, 136);
        graphics.setClip(0, 0, 132, 138);
        if (blinkState) {
            if (!dying
               ) {
                 drawSprites(graphics, 56, playerFrame, bannerY2, bannerX, iconSheets, true);
            } else {
                 drawSprites(graphics, 56, 3, bannerY2, bannerX, iconSheets, true);
                // The sprite-56 animation plays once, then its frame is reset and dying clears.
                if (isSpriteDone(56)) {
                      resetSpriteFrame(56);
                    dying = false;
                }
            }
        }

         updatePlayerHitbox();

        graphics.setClip(0, 20, 132, 136);
        fillArcColored(bannerTargetY - 7, bannerX - 4, 14, 8, 0, 360, 8347508);
         drawSprites(graphics, 57, cursorLimit, bannerTargetY, offsetX, iconSheets, true);
    }

    static final void updateLaneItems() throws Exception {
        int passed = 0;

        // Each queued item is packed as x << 16 | phase << 8 | type, or -1 for an empty slot.
        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] != -1) {
                int x = itemQueue[slot] >> 16 & '\uffff';
                int phase = itemQueue[slot] >> 8 & 255;
                switch (itemQueue[slot] & 255) {
                    case 0:
                        drawSprites(graphics, 60, 1, x, 138, iconSheets, true);
                        break;
                    case 1:
                        drawSprites(graphics, 60, 2, x, 138, iconSheets, true);
                        if (slot == selectedIndex2
                                ) {
                             // Tracks the touched type-1 item's x every frame. updatePlayer pins
                             // the player to it while finishedLevel is set.
                             fixedX = x;
                        }
                        break;
                    case 2:
                        fillArcColored(x - 15, 126 + phase - 5, 30, 10, 0, 360, 8347508);
                         drawSprites(graphics, 58, 8, x, 126 + phase, iconSheets, true);
                        // Phase is type 2's vertical offset and is stored in 8 bits, so it would
                        // wrap to 0 after 255.
                        ++phase;
                        break;
                    case 3:
                        drawSprites(graphics, 62, 0, x, 138 - GloftDEHO.fixedToInt(GloftDEHO.sin(phase) * 50), iconSheets, true);
                        // Phase advances 6 per frame and stays in 0..126. 120 becomes 126, then
                        // 132 is clamped to 127 and wraps to 0, so the hop restarts.
                        phase += 6;
                        if (phase > 127 || phase < 0) {
                            phase = 127;
                        }

                        phase %= 127;
                        // This cancels part of the shared 4 px step below, so type 3 moves 3 px
                        // per frame. Type 5 moves 6 px and the others 4 px.
                        ++x;
                        break;
                    case 4:
                        drawSprites(graphics, 59, 7, x, 138, iconSheets, true);
                        break;
                    case 5:
                        drawSprites(graphics, 61, 0, x, 138, iconSheets, true);
                        x -= 2;
                }

                x -= 4;
                 // x is masked to 16 bits, so a negative x would read back next frame as a large
                 // value (-4 becomes 65532). Items that went below 0 are counted just below and
                 // dropped from the front of the queue.
                 itemQueue[slot] = (x & '\uffff') << 16 | (phase & 255) << 8 | itemQueue[slot] & 255;
                if (x < 0) {
                    ++passed;
                }
            }
        }

        // Each removeOldestItem call drops slot 0 and shifts the rest down. So as many front slots
        // are removed as items went below x 0 this frame.
        if (passed > 0) {
            for (int removed = 0; removed < passed; ++removed) {
                removeOldestItem();
            }
        }
    }

    static final void spawnItem() {
        // At most one item spawns per call. A full queue spawns nothing and leaves patternPos
        // unchanged.
        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] == -1) {
                // Patterns switch when patternPos reaches the last index, so a row's last byte is
                // not spawned.
                if (patternPos == levelData[levelIndex].length - 1
                        ) {
                    levelIndex = GloftDEHO.randomInt(0, levelData.length);
                    patternPos = 0;
                }

                // New items start at x = 132, the right edge of the screen.
                itemQueue[slot] = 8650752 | levelData[levelIndex][patternPos] & 255;
                ++patternPos;
                return;
            }
        }

    }

    static final void removeOldestItem() {
        for (int slot = 1; slot < itemQueue.length; ++slot) {
             itemQueue[slot - 1] = itemQueue[slot];
        }

        itemQueue[itemQueue.length - 1] = -1;
    }

    static final void updatePlayer(int elapsed) {
        // Gives 2000 ms without losing a life after a hit.
        if (!canHit && (int) (clock - lastHitTime) >= 2000) {
            canHit = true;
        }

        if (!jumpActive) {
            playerFrame = 1;
            if (bannerTargetY - bannerY2 < 50) {
                playerFrame = 2;
            }
        }

        // With no input the player drifts 1 px left per frame.
        moveDeltaX = -1;
        // Input is ignored only while a jump is active with finishedLevel set, during the event-1
        // ride.
        if (!jumpActive || !finishedLevel) {
            if (keyStates[3] > 0) {
                moveDeltaX = -4;
                playerFrame = 0;
            } else if (keyStates[4] > 0) {
                moveDeltaX = 4;
            } else if (keyStates[5] < 0 || keyStates[1] < 0) {
                if (!dying
                   ) {
                     resetSpriteFrame(56);
                    dying = true;
                }
            }
        }

        // Rightward moves apply only while bannerY2 < 40; leftward moves always apply.
        if (bannerY2 < 40 && moveDeltaX >= 0 || moveDeltaX < 0) {
            bannerY2 += moveDeltaX;
        }

        if (finishedLevel) {
            bannerY2 = fixedX;
        }

        // jumpVelocity only applies while bannerY2 is below 60.
        if (bannerY2 < 60) {
            bannerY2 += jumpVelocity;
        }

        bannerX += elapsedTicks;
        bannerSlide -= 2 * jumpVelocity;
        // At elapsed 30000 ms, 92 * 30000 / 75000 = 36, so the target sits 72 px below
        // bannerSlide. 92 * elapsed overflows past about 23 million ms.
        bannerTargetY = bannerSlide - 2 * (92 * elapsed / 75000);
        // Coming within 20 px of bannerTargetY sets bgIndex 1. Otherwise, with no lives left or
        // after 30000 ms, bgIndex becomes 2. Both branches record the stretch length in
        // dialogIndex and restart lastStateTime.
        if (bannerY2 > bannerTargetY - 20) {
            bgIndex = 1;
            dialogIndex = elapsedSince(lastStateTime);
            lastStateTime = (int) clock;
            dialogFrame = 0;
        } else if (hintLevel == 0 || (int) (clock - lastStateTime) >= 30000) {
            bgIndex = 2;
            dialogIndex = elapsedSince(lastStateTime);
            lastStateTime = (int) clock;
            dialogFrame = 0;
        }

        if (bannerY2 < 0) {
            bannerY2 = 0;
        }

    }

    static final void updatePlayerHitbox() {
        int frame = getSpriteFrame(iconSheets[56]);
        playerHitX = bannerY2;
        playerHitY = bannerX + iconSheets[56].frameData.getOffset(frame, 0);
    }

    static final int checkCollisions() throws Exception {
        int hits = 0;

        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] != -1) {
                int x = itemQueue[slot] >> 16 & '\uffff';
                int phase = itemQueue[slot] >> 8 & 255;
                // While dying, meeting any item of type 0, 1, 4 or 5 ends the scan with -1. No
                // slot after it is tested this frame.
                if (dying
                   ) {
                    switch (itemQueue[slot] & 255) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            return -1;
                    }
                }

                switch (itemQueue[slot] & 255) {
                    case 0:
                        hitboxX = x;
                        hitboxY = 131;
                        hitboxW = 8;
                        hitboxH = 7;
                        if (collidesRect()) {
                            // A life is lost only while canHit is set, which updatePlayer restores
                            // 2000 ms after lastHitTime. The event is still returned during that
                            // grace period. The 10 px push back comes only with a lost life.
                            if (hintLevel > 0 && canHit) {
                                --hintLevel;
                                bannerY2 -= 10;
                                canHit = false;
                                lastHitTime = (int) clock;
                            }

                            return 0;
                        }
                        break;
                    case 1:
                        hitboxX = x + 4;
                        hitboxY = 135;
                        hitboxW = 8;
                        hitboxH = 6;
                        if (collidesCentered()
                           ) {
                            if (hintLevel > 0 && canHit) {
                                --hintLevel;
                                canHit = false;
                                lastHitTime = (int) clock;
                                bannerY2 -= 10;
                            }

                             // Remembers the touched slot so updateLaneItems can copy that item's
                             // x into fixedX, which the player follows while finishedLevel is set.
                             selectedIndex2 = slot;
                            return 1;
                        }
                        break;
                    case 2:
                        hitboxX = x - 3;
                        hitboxY = 126 + phase - 10;
                        hitboxW = 7;
                        hitboxH = 10;
                        // Type 2 descends one pixel per frame from y 126. It only hits while its
                        // box starts above the ground line at 138.
                        if (collidesRect() && hitboxY < 138) {
                            if (hintLevel > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --hintLevel;
                                bannerY2 -= 10;
                            }

                            return 2;
                        }
                        break;
                    case 3:
                        hitboxX = x + 2;
                        hitboxY = 138 - GloftDEHO.fixedToInt(GloftDEHO.sin(phase) * 50) - 2;
                        hitboxW = 5;
                        hitboxH = 5;
                        if (collidesCentered()) {
                            if (hintLevel > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --hintLevel;
                                bannerY2 -= 10;
                            }

                            return 3;
                        }
                        break;
                    case 4:
                        hitboxX = x;
                        hitboxY = 133;
                        hitboxW = 6;
                        hitboxH = 5;
                        if (collidesRect()) {
                            if (hintLevel > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --hintLevel;
                                bannerY2 -= 10;
                            }

                            // Type 4 reports event 0, so it shares the 500 ms reaction that
                            // startEvent gives type 0.
                            return 0;
                        }
                        break;
                    case 5:
                        hitboxX = x;
                        hitboxY = 133;
                        hitboxW = 5;
                        hitboxH = 5;
                        if (collidesRect()
                           ) {
                            if (hintLevel > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --hintLevel;
                                bannerY2 -= 10;
                            }

                            return 5;
                        }
                }
            }
        }

        return -1;
    }

    /**
     * The item box is centred on hitboxX/hitboxY with half-size extents. The player box spans 8 px
     * right and 23 px down from playerHitX/playerHitY. Example: player x 50, item x 56, width 8:
     * 58 > 52, so x overlaps.
     */
    static final boolean collidesCentered() {
        boolean overlapX;
        boolean overlapY;
        if (playerHitX < hitboxX) {
            overlapX = playerHitX + 8 > hitboxX - hitboxW / 2;
        } else {
            overlapX = playerHitX < hitboxX + hitboxW / 2;
        }

        if (playerHitY > hitboxY) {
            overlapY = playerHitY < hitboxY + hitboxH / 2;
        } else {
            overlapY = playerHitY + 23 > hitboxY - hitboxH / 2;
        }

        return overlapX && overlapY;
    }

    /**
     * Both boxes are anchored top-left, and the player box is 8x23. Strict comparisons mean boxes
     * that only touch edges do not collide.
     */
    static final boolean collidesRect() {
        return hitboxX < playerHitX + 8 && hitboxX + hitboxW > playerHitX
                && hitboxY < playerHitY + 23 && hitboxY + hitboxH > playerHitY;
    }

    static final void startEvent(int event) {
        finishedLevel = false;
        jumpActive = true;
        allDone = true;
        playerFrame = 4;
        jumpVelocity = -1;
        switch (event) {
            case 0:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 1:
                finishedLevel = true;
                elapsedTicks = 10;
                playerFrame = 5;
                jumpDuration = 1500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 2:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 3:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 4:
            default:
                break;
            case 5:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
        }

    }

    static final void drawLives() {
         graphics.setClip(0, 0, 132, 176);
         graphics.setColor(0);
         graphics.fillRect(66, 156, 66, 20);

        for (int life = 0; life < hintLevel; ++life) {
             // Icons run right to left from x 112 in 10 px steps.
             drawSprites(graphics, 72, 0, 112 - 10 * life, 166, iconSheets, true);
        }

    }

    static final void drawProgressBar(int elapsed) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 132, 176);
         graphics.fillRect(0, 0, 132, 18);
         graphics.setColor(16777215);
         graphics.drawLine(30, 11, 102, 11);
         graphics.drawLine(30, 9, 30, 13);
         graphics.drawLine(102, 9, 102, 13);
        // The marker moves 72 px over 30000 ms, so 15000 ms puts it at 66. It is not clamped after
        // 30000 ms.
        int markerX = 30 + elapsed * 72 / 30000;
         graphics.fillTriangle(markerX, 11, markerX - 4, 7, markerX + 4, 7);
    }

    /**
     * Repeats whole random walks until more than 12 new cells are entered.
     */
    static final void generateMaze() {
         showHint = false;
         hintTime = (int) clock;
         roomIndex = 0;
         generateMap = true;
        int row = 0;
        int col = 0;
        int extra = 0;

        while (true) {
            int move;
            int direction;
            if ( generateMap) {
                 visited = 0;
                 roomGrid = (int[][]) null;
                if (roomGrid != null) {
                     roomGrid = (int[][]) null;
                }

                 roomGrid = new int[6][6];
                startRow = GloftDEHO.randomInt(0, 6);
                startCol = GloftDEHO.randomInt(0, 6);
                row = startRow;
                col = startCol;
                 roomGrid[row][col] = 1;
                 generateMap = false;
            }

            // Random walk of 16 steps over the 6x6 grid, marking each newly entered cell.
            for (move = 0; move < 16; ++move) {
                direction = GloftDEHO.randomInt(0, 4);
                switch (direction) {
                    case 0:
                        if (row < 5 && roomGrid[row + 1][col] == 0) {
                             roomGrid[row + 1][col] = 1;
                            ++row;
                             // Only newly entered cells count. Blocked or repeated moves still use
                             // one of the 16 steps, and the start cell is not counted.
                             ++visited;
                        }
                        break;
                    case 1:
                        if (col > 0 && roomGrid[row][col - 1] == 0) {
                             roomGrid[row][col - 1] = 1;
                            --col;
                             ++visited;
                        }
                        break;
                    case 2:
                        if (row > 0 && roomGrid[row - 1][col] == 0) {
                             roomGrid[row - 1][col] = 1;
                            --row;
                             ++visited;
                        }
                        break;
                    case 3:
                        if (col < 5 && roomGrid[row][col + 1] == 0) {
                             roomGrid[row][col + 1] = 1;
                            ++col;
                             ++visited;
                        }
                }
            }

            // Over 12 of the 16 steps must succeed, or the grid is rebuilt from a new random
            // start.
            if (visited > 12) {
                 roomGrid[startRow][startCol] = 2;
                int[] position = new int[]{0, 0};
                int objectId = World.findObject(29, -1);
                World.getObjectPosition(objectId, position);
                // >> 6 turns world units into 64-unit tiles.
                scrollToTile(position[0] >> 6, position[1] >> 6, 0);
                 World.cameraX -= 10;
                 mapCellX = (position[0] >> 6) - 3;
                 // Grid rows grow against world y, so cell (row, col) sits at tile (mapCellX +
                 // col, mapCellY - row).
                 mapCellY = (position[1] >> 6) + 3;
                 // + binds tighter than <<, so this is (mapCellX + startCol) << 6.
                 mapPixelX =  mapCellX + startCol << 6;
                 mapPixelY =  mapCellY - startRow << 6;
                return;
            }

            generateMap = true;
        }
    }

    static final void drawRoom() {
        int tileSlot;
        // Finds the first of 16 tile entries whose second byte is 200, falling back to entry 0.
        for (tileSlot = 0; tileSlot < 16
                && (World.tileData[World.tileDataOffset + tileSlot * 3 + 1] & 255) != 200; ++tileSlot) ;

        if (tileSlot == 16) {
            tileSlot = 0;
        }

        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 6; ++col) {
                int screenX;
                int[] position;
                // Unentered cells (0) draw images2[0], the start cell (2) draws the found tile,
                // and entered cells (1) draw nothing.
                if ( roomGrid[row][col] == 0) {
                    position = new int[]{0, 0};
                    World.toScreen( mapCellX + col << 6,  mapCellY - row << 6, position);
                    screenX = position[0] + 0;
                    // Same 14 px vertical offset that copySpriteState subtracts when turning
                    // screen positions back into world units.
                    int screenY = position[1] + 5 + 14;
                     // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
                     graphics.drawImage(images2[0], screenX, screenY, 3);
                } else if ( roomGrid[row][col] == 2) {
                    position = new int[]{0, 0};
                    World.toScreen( mapCellX + col << 6,  mapCellY - row << 6, position);
                    screenX = position[0] + 0;
                    int screenY = position[1] + 5 + 14;
                    Image[][] tileImages = World.tileSets[0].images;
                     graphics.drawImage(tileImages[World.tileData[World.tileDataOffset + tileSlot * 3 + 1] & 255][World.tileData[World.tileDataOffset + tileSlot * 3 + 0] & 255], screenX, screenY, 3);
                }
            }
        }

        int[] playerPos;
        playerPos = new int[]{0, 0};
        World.toScreen( mapPixelX,  mapPixelY, playerPos);
        switch ( facing) {
            case 0:
                 drawSprites(graphics, 66, 1, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, iconSheets, true);
                break;
            case 1:
                 drawSprites(graphics, 66, 0, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, iconSheets, true);
                break;
            case 2:
                 drawSprites(graphics, 66, 3, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, iconSheets, true);
                break;
            case 3:
                 drawSprites(graphics, 66, 2, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, iconSheets, true);
        }

        // Direction arrows appear 500 ms after generateMaze and stay while showHint is false.
        if (!showHint && (int) (clock - hintTime) >= 500) {
             drawWedge(playerPos[0] + 0 + 0 + 10, playerPos[1] + 5 + 14 - 5, 4, 0);
             drawWedge(playerPos[0] + 0 + 0 - 10, playerPos[1] + 5 + 14 - 5, 4, 1);
             drawWedge(playerPos[0] + 0 + 0 - 10, playerPos[1] + 5 + 14 + 5, 4, 2);
             drawWedge(playerPos[0] + 0 + 0 + 10, playerPos[1] + 5 + 14 + 5, 4, 3);
             drawSprites(graphics, 5, 42, playerPos[0] + 0 + 0 + 15, playerPos[1] + 5 + 14 - 7 + 5, iconSheets, true);
             drawSprites(graphics, 5, 40, playerPos[0] + 0 + 0 - 15, playerPos[1] + 5 + 14 - 7 + 5, iconSheets, true);
             drawSprites(graphics, 5, 46, playerPos[0] + 0 + 0 - 15, playerPos[1] + 5 + 14 + 7 + 5, iconSheets, true);
             drawSprites(graphics, 5, 48, playerPos[0] + 0 + 0 + 15, playerPos[1] + 5 + 14 + 7 + 5, iconSheets, true);
        }

    }

    /**
     * Draws a right triangle of size rows from (x, y). Directions 0 and 1 grow downward and 2 and
     * 3 upward; size 0 draws nothing.
     */
    static final void drawWedge(int x, int y, int size, int direction) {
         graphics.setColor(16711680);
        int line;
        switch (direction) {
            case 0:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x - size + line, y + line, x, y + line);
                }
                break;
            case 1:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x + size - line, y + line, x, y + line);
                }
                break;
            case 2:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x + size - line, y - line, x, y - line);
                }
                break;
            case 3:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x - size + line, y - line, x, y - line);
                }
        }

    }

    /**
     * Arc angles are degrees counter-clockwise from 3 o'clock, so the bands fill only the top
     * half: red at both ends, orange next, green over 60..120. The black half-disc 2 px down-right
     * is the shadow.
     */
    static final void drawSunIcon(Graphics g, int angle, int x, int y) {
         g.setClip(0, 0, 132, 176);
         g.setColor(0);
         g.fillArc(x + 2, y + 2, 52, 52, 0, 180);
         g.setColor(16742400);
         g.fillArc(x, y, 50, 50, 0, 60);
         g.fillArc(x, y, 50, 50, 120, 60);
         g.setColor(16711680);
         g.fillArc(x, y, 50, 50, 0, 25);
         g.fillArc(x, y, 50, 50, 155, 25);
         g.setColor(65280);
         g.fillArc(x, y, 50, 50, 60, 60);
         g.setColor(0);

        // The outline is drawn at y-1, y and y+1 for a 3 px rim.
        for (int shift = -1; shift <= 1; ++shift) {
             g.drawArc(x, y + shift, 50, 50, 0, 173);
        }

         g.setColor(0);
        int needleX = 0;
        int needleY = 0;

        // If a call throws, its component stays 0, so the needle shortens instead of the frame
        // failing.
        try {
            needleX = GloftDEHO.cos(angle) * 25;
            needleY = GloftDEHO.sin(angle) * 25;
        } catch (Exception ignored) {
        }

        // Needle is drawn twice: a dark shadow one pixel right, then the white needle.
        for (int pass = 1; pass >= 0; --pass) {
            if (pass == 0) {
                 g.setColor(16777215);
            }

             // y is subtracted because screen y grows downward; length 25 is the dial radius.
             g.drawLine(x + 25 + pass, y + 25, x + 25 + GloftDEHO.fixedToInt(needleX) + pass, y + 25 - GloftDEHO.fixedToInt(needleY));
        }

    }

    /**
     * For kinds 6, 7 and 8, the target gets the source's on-screen spot converted back to world
     * units. posX/posY store it << 8 (8 fractional bits) and World.objects stores whole units as
     * short. Other kinds copy position and animation directly. The follower always takes the
     * source animation.
     */
    static final void copySpriteState(Sprite source, Sprite target, Sprite follower, int sourceIndex, int targetIndex) {
        int[] screenPos = source.getScreenPosition(0);
        target.posX = source.posX;
        target.posY = source.posY;
         World.objects[targetIndex][1] = World.objects[sourceIndex][1];
         World.objects[targetIndex][2] = World.objects[sourceIndex][2];
        if (target.kind == 6 || target.kind == 7 || target.kind == 8) {
            int worldX = screenPos[0] - 0 + World.cameraX;
            int worldY = screenPos[1] - 14 + World.cameraY;
            target.posX = worldX << 8;
            target.posY = worldY << 8;
             World.objects[targetIndex][1] = (short) worldX;
             World.objects[targetIndex][2] = (short) worldY;
        }

        if (target.kind != 6 && target.kind != 7 && target.kind != 8) {
            target.animation = source.animation;
            target.frame = source.frame;
        }

        follower.animation = source.animation;
        follower.frame = source.frame;
    }

    static final void initSlots() {
        if (enemyAlive != null) {
             enemyAlive = null;
        }

         enemyAlive = new boolean[20];
        if (eventFlag != null) {
             eventFlag = null;
        }

         eventFlag = new boolean[20];

        for (int slot = 0; slot < 20; ++slot) {
             eventFlag[slot] = false;
        }

        short[] entry = null;
        int used = 0;
        if (slotIndices != null) {
             slotIndices = null;
        }

         slotIndices = new short[20];
        for (int objectIndex = 0; objectIndex <  World.objectCount; ++objectIndex) {
             entry =  World.objects[objectIndex];
            // Objects with at least 11 entries and entry[10] == 1 take the next slot. More than 20
            // such objects would overrun the 20-entry arrays.
            if (entry.length >= 11 && entry[10] == 1) {
                 slotIndices[used] = (short) objectIndex;
                 enemyAlive[used] = false;
                ++used;
            }
        }

    }

    /**
     * Returns the first slot holding objectIndex, or -1.
     */
    static final int findSlot(int objectIndex) {
        for (int slot = 0; slot < slotIndices.length; ++slot) {
            if (slotIndices[slot] == objectIndex) {
                return slot;
            }
        }

        return -1;
    }

    static final void setActive(int actorIndex, boolean value) {
        if (value) {
             World.actors[actorIndex].active = true;
        } else {
             World.actors[actorIndex].active = false;
        }

    }
}
