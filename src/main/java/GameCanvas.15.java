import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static String statusText;
  static int tickCount;
  static int[] valueTable;
  static int state;
  static int stateParam;
  static boolean repaintRequested;
  static boolean interrupted;
  static UnitInfo[] units;
  static Sprite[] sprites;
  static boolean keyLocked;
  static int screenId;
  static int pendingCount = 0;
  static int queueLength;
  static boolean running;
  static int scrollOffset;
  static int tickTime;
  static SpriteFont[] menuFonts;
  static SpriteFont[] titleFonts;
  static SpriteFont[] numberFonts;
  static Sprite[] effectSprites;
  static Sprite[] uiSprites;
  static SpriteFont[] labelSprites;
  static Image[] images;
  static int unitIndex;
  static int unitCount;
  static int targetCount;
  static boolean panActive;
  static boolean ready;
  static int animFrame;
  static int cursorIndex;
  static boolean animationFinished = false;
  static int menuIndex;
  static int timerStart;
  static int timerDuration;
  static int returnState = 0;
  static boolean resetPending;
  static boolean dialogPending = true;
  static boolean dialogOpen = false;
  static boolean needsRepaint;
  static boolean actionDone;
  static boolean smoothReturn;
  static byte[] saveBuffer;
  static boolean deathPending;
  static int bannerY;
  static boolean isDodging;
  static boolean redrawAll;
  static int clipInset;
  static boolean isMenuOpen;
  static int nextAction;
  static int startTime3;
  static int cursorX3;
  static int cursorY3;
  static int targetX2;
  static int targetY2;
  static int lastPressTime;
  static boolean slowMode;
  static int iconSprites;
  static Graphics graphics;
  static byte[] keyStates;
  static long clock;

  /**
   * Advances one frame of the current state, drawing and reading keys; screenId selects the
   * sub-step inside state 47.
   */
  final void updateState() throws Exception {
    switch(state) {
      case 39 :
        if(isDodging) {
          centerCamera(4, false);
          resetCameraToSpawn();
        } else if(resetPending) {
          centerCamera(4, false);
          resetCameraToSpawn();
          panActive = false;
        } else {
          focusActor(unitIndex);
        }
        setState(returnState);
        startTransition(false, 0);
        screenId = 56;
        // With no menu open, screenId is overwritten so the transition leads to nextAction instead
        // of 56.
        if(!isMenuOpen) {
          setTransitionState(2);
          startTransition(true, 8);
          screenId = nextAction;
        }
        break;
      case 40 :
        needsRepaint = true;
        // Full 132x176 screen, with 14-pixel black bars at the top and bottom.
        graphics.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 14, 0);
        fillRectColored(0, 162, 132, 14, 0);
        labelSprites[0].drawString(graphics, GloftDEHO.getText(2), 66,
            (14 + bannerY) / 2 + 1, 3, 1, true);
        resetQueue(true);

        if(dialogPending) {
          openDialog(2, 86, 85, 99, 1);
        } else {
          writeCommandSlot(0, 0, 99, 24, 1);
        }

        setState(41);
        break;
      case 41 :
        // Assigned directly so the next tick redraws the top and bottom bars. This tick still runs
        // in full.
        if(repaintRequested || interrupted) {
          state = 40;
        }

        int scrollXAmount = 0;
        int scrollYAmount = 0;

        boolean moved = false;

        if(dialogPending) {
          if(updateDialog()) {
            resetQueue(true);
            writeCommandSlot(0, 0, 99, 24, 0);
            dialogPending = false;
            needsRepaint = true;
          }
        } else {
          // Negative key states are tested for one-shot actions, positive ones for held scrolling.
          if(keyStates[13] < 0) {
            resetQueue(true);
            if(nextAction != 3) {
              deathPending = true;
            }
            ready = false;
            screenId = nextAction;
            setState(8);
            if(smoothReturn) {
              centerCamera(2, true);
            } else {
              centerCamera(4, false);
            }
          }

          moved = false;

          // Each key assigns rather than adds, so when several are held the last one checked wins.
          // Right beats left, and down beats up.
          if(keyStates[3] > 0) {
            scrollXAmount = -SCROLL_SPEED_X;
            moved = true;
            Unit.focusToggled = false;
          }
          if(keyStates[4] > 0) {
            scrollXAmount = SCROLL_SPEED_X;
            moved = true;
            Unit.focusToggled = false;
          }
          if(keyStates[1] > 0) {
            scrollYAmount = -SCROLL_SPEED_Y;
            moved = true;
            Unit.focusToggled = false;
          }
          if(keyStates[2] > 0) {
            scrollYAmount = SCROLL_SPEED_Y;
            moved = true;
            Unit.focusToggled = false;
          }

          if(keyStates[7] > 0) {
            // Diagonals use half speed on each axis: 8 horizontally and 4 vertically.
            scrollXAmount = -(SCROLL_SPEED_X >> 1);
            scrollYAmount = -(SCROLL_SPEED_Y >> 1);
            moved = true;
            Unit.focusToggled = false;
          }

          if(keyStates[8] > 0) {
            scrollXAmount = (SCROLL_SPEED_X >> 1);
            scrollYAmount = -(SCROLL_SPEED_Y >> 1);
            moved = true;
            Unit.focusToggled = false;
          }

          if(keyStates[9] > 0) {
            scrollXAmount = -(SCROLL_SPEED_X >> 1);
            scrollYAmount = (SCROLL_SPEED_Y >> 1);
            moved = true;
            Unit.focusToggled = false;
          }

          if(keyStates[10] > 0) {
            scrollXAmount = (SCROLL_SPEED_X >> 1);
            scrollYAmount = (SCROLL_SPEED_Y >> 1);
            moved = true;
            Unit.focusToggled = false;
          } else if(keyStates[5] < 0) {
            if(!Unit.focusToggled) {
              useObjectOfType(5, 0);
              Unit.focusToggled = true;
            } else {
              focusActor(unitIndex);
              Unit.focusToggled = false;
            }
          }

          if(!moved && !redrawAll) {
            redrawAll = true;
          }
        }

        // When dialogPending is set, both amounts stay 0, so the camera does not move.
        Unit.cameraX += scrollXAmount;
        Unit.cameraY += scrollYAmount;

        Unit.draw(graphics);
        drawKeypad(moved);

        if(!moved) {
          if(dialogOpen) {
            drawDialog2();
          }

          drawCommandQueue(true, true);

          if(!dialogPending) {
            drawMenu(false);
          }
        } else {
          // While scrolling, the HUD is skipped and its strip of the bottom bar is blacked out
          // instead.
          graphics.setColor(0);
          graphics.fillRect(44, 162, 66, 14);
        }

        drawOverlay();

        if(keyStates[14] < 0) {
          saveAndStart(state, screenId);
          break;
        }

        break;
      case 47 :
        switch(screenId) {
          case 94 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            drawStageBackground(iconSprites, false, -1, 0, false);

            if(!ready) {
              resetQueue(true);
              resetSpriteFrame(35);
              queueCommand(0);
              ready = true;
              animationFinished = false;

              for(int i = 0; i < unitCount; i++) {
                if(notContains(saveBuffer, i)) {
                  continue;
                }

                // The units entry is read at i + 1, so units must hold at least unitCount + 1
                // entries.
                Sprite anim = sprites[units[i + 1].spriteIds[0]];
                anim.setAnimation(0);
              }
            } else {
              if(keyStates[5] < 0) {
                resetQueue(true);
                startTime3 = 0;
                lastPressTime = (int)clock;
                ready = false;
                screenId = 95;
              }
            }

            if(Unit.bannerVisible) {
              drawRectColored(0, 0, 176, 15, 0x2CC096);
              labelSprites[0].drawString(graphics, GloftDEHO.getText(313),
                  66, 12, 3, 1, true);
            }

            drawBarSimple(0);
            drawPanel(1, 2, 0, true);
            drawCurrentCommand();
            break;
          case 95 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(!ready) {
              if(!isSpriteDone(35)) {
                drawBarSimple(0);
              }

              if(isUnitReady(units[unitIndex].eventId)) {
                resetSpriteFrame(35);

                // Drop the low 8 bits of the marker position, for example 4864 >> 8 = 19.
                targetX2 = (Unit.markers[Unit.markerIndex].x >> 8);
                targetY2 = (Unit.markers[Unit.markerIndex].y >> 8);

                lastPressTime = (int)clock;

                ready = true;
              }
            } else {
              if(elapsedSince(lastPressTime) > 2000
                  || keyStates[5] < 0) {
                // Snap to the exact target so no integer rounding from the slide is left over.
                cursorX3 = targetX2;
                cursorY3 = targetY2;
                drawStageSlots(cursorX3, cursorY3, false, -1, false);
                lastPressTime = (int)clock;
                screenId = 96;
                if(keyStates[5] < 0) {
                  // Moving the timestamp back 1000 ms makes screen 96 see more than 500 ms elapsed
                  // at once, so a key press skips the wipe.
                  lastPressTime -= 1000;
                }
              } else {
                // Linear slide from the cursor to the target over 2000 ms. Multiplying before
                // dividing keeps precision: from 0 to 100 at 500 ms gives 0 + 100 * 500 / 2000 =
                // 25.
                drawStageSlots(cursorX3 + (targetX2 - cursorX3)
                    * elapsedSince(lastPressTime) / 2000,
                    cursorY3 + (targetY2 - cursorY3)
                        * elapsedSince(lastPressTime) / 2000, false, -1, false);
              }
            }
            break;
          case 96 :
            Unit.draw(graphics);
            drawPanelAt(clipInset, 0, 0, false);
            if(elapsedSince(lastPressTime) < 500) {
              graphics.setClip(0, 0, 132, 176);
              // Wipe driven by the same timer: at 250 ms the rectangle starts at x = 66 and is 132
              // - 41 = 91 wide. The clip set above bounds it to the screen.
              fillRectColored(132 * elapsedSince(lastPressTime)
                  / 500,
                  0,
                  132 - 132 * elapsedSince(lastPressTime)
                      / 800, 176, 0);
              drawStageSlots(cursorX3, cursorY3, false,
                  Unit.markers[Unit.markerIndex].stage - 1, false);
            } else {
              setState(33);
              screenId = 100;
            }

            break;
          case 97 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(toggleByTimer(750)) {
              labelSprites[0].drawString(graphics, GloftDEHO.getText(48),
                  66, 4, 17, 1, true);
            }
            drawStageBackground(iconSprites, false, -2, 0, true);

            // A key press sets ready, which skips the slide and goes straight to setting up screen
            // 98.
            if(keyStates[5] < 0) {
              ready = true;
            }

            if(!ready) {
              clearBanner();
              slowMode = false;
              if(elapsedSince(lastPressTime) < 1200) {
                // Slide the stage in from y = 0 to cursorY3 over 1200 ms; at 600 ms it is halfway.
                drawStageSlots(cursorX3,
                    cursorY3 * elapsedSince(lastPressTime) / 1200,
                    false, -1, true);
              } else {
                ready = true;
              }
            } else {
              updateWave();
              drawPanelBody(false, 176, true);
              drawStageSlots(cursorX3, cursorY3, true, 7, true);
              ready = false;
              lastPressTime = (int)clock;
              setToggle(false);
              screenId = 98;
              actionDone = false;
            }
            break;
          case 98 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(toggleByTimer(750)) {
              labelSprites[0].drawString(graphics, GloftDEHO.getText(48),
                  66, 4, 17, 1, true);
            }

            drawStageBackground(iconSprites, false, -2, 0, true);

            updateWave();
            drawPanelBody(false, 176, true);
            drawStageSlots(cursorX3, cursorY3, true, 7, true);
            waitFrames(80);

            if(!ready) {
              resetQueue(true);
              resetSpriteFrame(35);
              queueCommand(0);
              ready = true;
              animationFinished = false;
            } else {
              // actionDone makes the event go out once per visit; screen 97 clears it before
              // switching here.
              if(!actionDone) {
                actionDone = true;
                maybeSendEvent(2, 0, 1);
              }

              if(keyStates[5] < 0) {
                resetQueue(true);
                timerStart = (int)clock;
                setState(8);
                ready = false;
              }
            }

            drawCurrentCommand();

            break;
        }
        // Runs after every sub-screen of state 47, including ones not matched above.
        updateAnimation();
        break;

    }
  }

  /**
   * Pixels per frame for camera panning; diagonal keys use half of each.
   */
  final static int SCROLL_SPEED_Y = 8;
  final static int SCROLL_SPEED_X = 16;

}
