import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static String levelName;
	static int entryCount;
	static int[] palette;
	static int state;
	static int frameCounter;
	static boolean paused;
	static boolean dirty2;
	static Unit[] units;
	static Sprite[] sprites;
	static boolean soundOn;
	static int subState;
	static int selectedIndex3 = -1;
	static int loadStep2;
	static boolean isLoaded;
	static int lives;
	static int timer;
	static Font[] fonts2;
	static Font[] backgroundLayers;
	static Sprite[] animations;
	static Sprite[] hudSprites;
	static Font[] fonts;
	static Image[] images;
	static int unitIndex;
	static int unitCount;
	static int currentTurn;
	static int actionType;
	static boolean ready;
	static boolean canDraw;
	static int aimRow;
	static int areaTier;
	static boolean cursorVisible2 = false;
	static boolean autoAdvance;
	static boolean editMode;
	static boolean bossAlive;
	static int cursorRow;
	static int timerStart;
	static boolean initialized = false;
	static boolean blinkState = false;
	static boolean confirmed3;
	static boolean isFlashing;
	static boolean animating;
	static boolean debugMode;
	static boolean reloadPending = false;
	static boolean alarmOn;
	static int deathCount = 0;
	static boolean actionDone;
	static boolean autoAdvance2;
	static boolean doubleSpeed;
	static boolean isDrawingMap;
	static boolean newBest;
	static boolean hasSlot;
	static int[] tweenValues;
	static boolean fieldsReady;
	static boolean redrawAll;
	static int introStart;
	static boolean introFinished;
	static int clipInset;
	static int fadeTop;
	static int fadeBottom;
	static int gameState;
	static int nextState;
	static boolean timeoutEnabled;
	static boolean stateEntered;
	static int stateTimeout;
	static boolean hasBomb;
	static int introYStart;
	static int cursorX4;
	static int cursorY4;
	static boolean iconPositioned;
	static boolean barShown;
	static int panelCenterX;
	static int panelCenterY;
	static boolean finalStage;
	static boolean menuMeasured;
	static int gridHeight;
	static int titleHeight;
	static int menuCursor;
	static int gridHeightPx;
	static int gridTop;
	static int startTime3;
	static int wipeStep;
	static int cursorX3;
	static int cursorY3;
	static int lastPressTime;
	static int savedIndex2;
	static int currentStage;
	static int lastStage;
	static int listTop;
	static boolean isMapReady;
	static boolean listLocked;
	static boolean cleared;
	static int cursorIndex2;
	static int dialogueId;
	static boolean canContinue;
	static int bannerY;
	static Graphics graphics;
	static byte[] keyStates;
	static long clock;

	/**
	 * Draws the stage transition screens and advances their state machine.
	 */
	static final void paintFrame() throws Exception {
		fadeTop = 0;
		fadeBottom = 0;
		clipInset = 20;

		introFinished = elapsedSince(introStart) > 800;
		// The letterbox bars grow from 14 to 20 px during the first 800 ms of the intro; at 400 ms
		// the inset is 14 + 6 * 400 / 800 = 17.
		if (!introFinished)
			clipInset = 14 + ((6 * elapsedSince(introStart)) / 800);

		// State 6 paints its own letterbox bars when it redraws, so they are skipped here while it
		// runs unpaused.
		if ((paused | gameState != 6)) {
			graphics.setClip(0, 0, 132, 176);
			fillRectColored(0, 0, 132, clipInset, fadeTop);
			fillRectColored(0, 176 - clipInset, 132, clipInset, fadeTop);
		}

		if ((gameState >= 2) & (gameState < 9) && (gameState != 6 && gameState != 7)) {
			resetBars();
			graphics.setClip(0, clipInset, 132, 176 - (2 * clipInset));
			drawBottomBar(false, 176 - clipInset, true);
		}

		if ((stateEntered && gameState == 1) |
				((gameState == 2) | (gameState == 3) | (gameState == 14) | (gameState == 13) | (gameState == 16)) |
				((gameState == 4) | (gameState == 5) | (gameState == 15))) {

			// The icon position is taken once from the player sprite, dropping 8 fractional bits,
			// and placed 14 px lower; state 1 clears the flag on entry so it is retaken each
			// round.
			if (!iconPositioned) {
				cursorX4 = World.actorSprites[World.playerIndex].posX >> 8;
				cursorY4 = (World.actorSprites[World.playerIndex].posY >> 8) + 14;
				iconPositioned = true;
			}

			if (gameState == 1) {
				drawSprites(graphics, World.spriteBase + 3, 18, cursorX4, cursorY4, World.actorSprites, true);
				drawPair();
			} else if (gameState == 16) {
				drawSprites(graphics, World.spriteBase + 3, 16, cursorX4, cursorY4, World.actorSprites, true);
				drawPair();
			} else if (gameState == 15 && (gameState != 15 || stateEntered)) {
				if (stateEntered) {
					drawSprites(graphics, World.spriteBase + 3, 27, cursorX4, cursorY4, World.actorSprites, true);
					drawPair();
				}
			} else {
				drawSprites(graphics, World.spriteBase + 3, 14, cursorX4, cursorY4, World.actorSprites, true);
				drawPair();
			}

		}

		if ((gameState == 2) | ((gameState == 3) | (gameState == 4) | (gameState == 5) | (gameState == 14) | (gameState == 13))
				|
				(gameState == 15)) {
			if (gameState == 2) {
				drawSprites(graphics, 37, 22, cursorX4, cursorY4, hudSprites, true);
			} else if (gameState == 3 | gameState == 4 | gameState == 5) {
				drawSprites(graphics, 37, 23, cursorX4, cursorY4, hudSprites, true);
			} else if ((gameState == 14 | (gameState == 15 && !stateEntered))) {
				drawSprites(graphics, 37, 25, cursorX4, cursorY4, hudSprites, true);
			} else if (gameState == 13) {
				drawSprites(graphics, 37, 24, cursorX4, cursorY4, hudSprites, true);
			}
		}

		if ((gameState == 2) | ((gameState == 3) | (gameState == 4) | (gameState == 5)) | (gameState == 9)) {
			drawPair();
		}

		if ((stateEntered && gameState == 1) | (gameState == 3) | (gameState == 2)) {
			drawCaption(150, 0, null, -15, false);
		}

		if (gameState == 3) {
			if (elapsedSince(timerStart) < 250 && gameState == 3) {
				// The panel slides in from the right edge over the first 250 ms; at 250 ms it
				// reaches 132 - 66 = 66 and 196 * 250 / 500 = 98, matching the resting centre, so
				// there is no jump.
				panelCenterX = 132 - ((132 * elapsedSince(timerStart)) / 500);
				panelCenterY = (196 * elapsedSince(timerStart)) / 500;
			} else {
				panelCenterX = 66;
				panelCenterY = 98;
			}
			fillTriangleColored(panelCenterX - 25, panelCenterY, panelCenterX - 25 + 33, panelCenterY - 21,
					panelCenterX + 25, panelCenterY, 0xFFFFFF);
			fillTriangleColored(panelCenterX - 25, panelCenterY, panelCenterX + 25, panelCenterY, panelCenterX - 25 + 16,
					panelCenterY + 21, 0xFFFFFF);
		}

		if (barShown && gameState == 3) {
			drawPanel(66, 98, 98, measureWrappedText(0, GloftDEHO.lookup(introYStart, 2), 88, true) + 6, true, false,
					0, 4);
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.lookup(introYStart, 2), 88, true), 66, 100,
					3, 0, true);
		}

		if (gameState == 4) {
			fonts[0].drawText(graphics, GloftDEHO.lookup(introYStart, 2), 66, clipInset / 2, 3, 1, true);
		}

		if (gameState == 9) {
			fonts[0].drawText(graphics, GloftDEHO.get(305), 66, clipInset / 2, 3, 1, false);
		}

		switch (gameState) {
			case 1:
				timeoutEnabled = false;
				if (!stateEntered) {
					isMapReady = false;
					reloadPending = false;
					cleared = false;
					stateEntered = true;
					timerStart = (int) clock;
					useObjectOfType(5, 20);
					iconPositioned = false;

					Sprite leadSprite = null;
					leadSprite = sprites[units[unitIndex].frames[0]];
					leadSprite.setState(21);
					World.actorSprites[World.spriteBase + 3].setState(18);
					actionDone = false;
				} else {

					if (!actionDone) {
						actionDone = true;
						maybeSendEvent(1, 0, 1);
					}

					// State 2 waits on sprite 37, so it is reset here just before the switch.
					if (World.actorSprites[World.spriteBase + 3].isFinished()) {
						World.actorSprites[World.spriteBase + 3].setState(14);
						gameState = 2;
						resetSpriteFrame(37);
					}
				}

				break;

			case 2:
				if (isSpriteDone(37)) {
					barShown = false;
					gameState = 3;
					timerStart = (int) clock;
					resetSpriteFrame(35);
				}
				break;

			case 3:
				timeoutEnabled = true;
				stateTimeout = 3500;
				nextState = 4;
				if (elapsedSince(timerStart) > 250) {
					// barShown guards this so the timer starts on the first frame past 250 ms
					// only; state 2 clears it before entering state 3.
					if (!barShown)
						startTimer(200);

					barShown = true;
					if (interpolateInto(((int) clock), (timerStart + 250), (timerStart + 250) + 250, 60, 60, false,
							false, tweenValues)) {
						fillArcColored(66 - ((60 - tweenValues[0]) / 2), 98 - ((60 - tweenValues[1]) / 2),
								60 - tweenValues[0], 60 - tweenValues[1], 0, 360, 0xFFFFFF);
					}

					if (interpolateInto(((int) clock), (timerStart + 250), (timerStart + 250) + 250, 60, 0, false,
							true, tweenValues)) {
						drawLineColored(66 - (tweenValues[0] / 2), 98, 66 + (tweenValues[0] / 2), 98, 0xECF5FF);
					}

				}

				// Keys are ignored for the first 500 ms, until the tweens that start at 250 ms
				// have run.
				if (elapsedSince(timerStart) > 500) {
					if (keyStates[5] < 0) {
						timerStart = (int) clock;
						gameState = nextState;
						stateEntered = false;
					}
				}
				break;

			case 4:
				timeoutEnabled = false;

				if (!stateEntered) {
					drawBarSimple(1);
					if (isSpriteDone(35)) {
						queueCommand(0);
						timerStart = (int) clock;
						stateEntered = true;
						cursorVisible2 = false;
						findEntry(units[unitIndex].releaseCount,
								15);
						advanceEntry();
					}
				} else {
					drawBarSimple(0);
					drawTextLine(cursorIndex2, 2, 0, true);

					if (keyStates[5] < 0) {
						// This leads to state 5 unless the level is won, or the stage type is 22
						// and doubleSpeed is set; state 14 sets doubleSpeed on every frame.
						if (!World.levelWon && (World.stageType != 22 | !doubleSpeed)) {
							gameState = 5;
						} else {
							resetQueue(true);
							alarmOn = true;
							gameState = 14;
							deathCount++;
							finalStage = currentStage == lastStage;
							resetSpriteFrame(37);
						}
						stateEntered = false;
						cursorVisible2 = false;
					}
				}

				break;

			case 5:
				timeoutEnabled = false;

				// Three phases over successive frames: entry, a single queued command guarded by
				// hasBomb, then waiting for the key.
				if (!stateEntered) {
					stateEntered = true;
					hasBomb = false;
					timerStart = (int) clock;
					resetQueue(true);
				} else if (!hasBomb) {
					hasBomb = true;
					queueCommand(0);
				} else if (keyStates[5] < 0) {
					if (World.stageType == 22) {
						alarmOn = true;
						gameState = 14;
						deathCount++;
						finalStage = currentStage == lastStage;
						resetSpriteFrame(37);
					} else {
						timerStart = (int) clock;
						gameState = 6;
						stateEntered = false;
						clearKeys();
					}
				}

				drawBarSimple(0);
				if (World.stageType == 22 && !doubleSpeed)
					drawTextLine(315, 0, 0, false);
				else
					drawTextLine(212, 0, 1, false);

				break;

			case 6:
				if (dirty2)
					redrawAll = true;

				timeoutEnabled = false;
				if (!stateEntered) {
					clearKeys();
					findEntry(units[unitIndex].releaseCount, 18);
					advanceEntry();
					savedIndex2 = cursorIndex2;
					cursorVisible2 = false;
					currentStage = 0;
					lastStage = dialogueId - 1;
					listLocked = false;
					listTop = 0;

					// The list and header below are repainted only on entry or while paused; other
					// frames draw only the selector over them.
					layoutText(units[unitIndex].releaseCount);
					fillRectColored(0, 176 - clipInset, 132, clipInset, fadeTop);
					resetQueue(true);
					redrawAll = true;
					writeCommandSlot(0, 0, 99, 23, 3);
					writeCommandSlot(1, 75, 75, 22, 3);
				}

				if ((!stateEntered || paused)) {
					isMapReady = true;
					graphics.setClip(0, 20, 132, 136);

					drawScrollList(148, 0, 0xA9DAFF, false);

					graphics.setClip(0, 0, 132, 176);
					fillRectColored(0, 0, 132, 30, 0);
					fillRectColored(0, 176 - clipInset, 132, clipInset, 0);
					fonts[0].drawText(graphics, wrapText(0, GloftDEHO.lookup(savedIndex2, 2),
							112, true), 66, 3,
							17, 1, true);
					stateEntered = true;
				}

				if (handleSelector(false)) {
					timerStart = (int) clock;
					gameState = 7;
					stateEntered = false;
				}

				// Clears a 44 px strip in the bottom bar, clipInset - 14 px high, 0 to 6 px as the
				// bars grow.
				fillRectColored(44, (176 - clipInset), 44, clipInset - 14, 0);
				break;

			case 7:
				// dirty2 forces the entry branch to run again so the list and header are
				// repainted.
				if (dirty2)
					stateEntered = false;

				if (!stateEntered) {
					graphics.setClip(0, 20, 132, 136);
					drawScrollList(148, 0, 0xA9DAFF, false);
					graphics.setClip(0, 0, 132, 176);
					fillRectColored(0, 0, 132, 30, 0);
					setToggle(true);
					stateEntered = true;
					queueCommand(0);

					if (currentStage == lastStage) {
						if (units[unitIndex].releaseCount + 1 < bannerY) {
							maybeSendEvent(6, 0, 1);
						} else {
							maybeSendEvent(5, 0, 1);
						}
					} else {
						maybeSendEvent(4, 0, 1);
					}
				} else {

					fillBand(0, 64, 176, 15, currentStage == lastStage ? 0x2CC096 : 0xC02C2C);

					updateBlink(500);

					fillRectColored(0, 0, 132, 30, 0);
					if (currentStage == lastStage) {
						if (blinkState) {
							fonts[0].drawText(graphics, GloftDEHO.get(208), 66, 15,
									3, 1, true);
						}
						if (units[unitIndex].releaseCount + 1 < bannerY) {
							fonts[0].drawText(graphics, GloftDEHO.get(210), 66, 72,
									3, 1, true);
							drawMarker(9, 66, 110);
						} else {
							fonts[0].drawText(graphics, GloftDEHO.get(296), 66, 75,
									3, 1, true);
						}
					} else {
						if (blinkState) {
							fonts[0].drawText(graphics, GloftDEHO.get(209), 66, 15,
									3, 1, true);
						}
						fonts[0].drawText(graphics, GloftDEHO.get(211), 66, 72,
								3, 1, true);
						drawMarker(4, 66, 108);
					}

					if (keyStates[5] < 0) {
						alarmOn = currentStage == lastStage;
						stateEntered = false;
						isMapReady = false;
						if (currentStage == lastStage) {
							gameState = 14;
							// deathCount counts only a repeated confirm on the last stage, since
							// newBest is cleared whenever another stage is confirmed.
							if (newBest)
								deathCount++;
							newBest = true;
						} else {
							gameState = 13;
							newBest = false;
						}
						finalStage = currentStage == lastStage;
						resetSpriteFrame(37);
						resetQueue(true);
					}

				}
				break;

			case 9:
				timeoutEnabled = false;
				if (!stateEntered) {
					stateEntered = true;
					if (gameState == 9) {
						autoAdvance2 = false;
						findEntry(units[unitIndex].releaseCount, 8);
						maybeSendEvent(7, 0, 1000);
					} else if (gameState == 13) {
						findEntry(units[unitIndex].releaseCount - 1, 13);
					} else {
						findEntry(0, 14);
					}
					resetQueue(true);
					queueCommand(0);
					autoAdvance = false;
					cursorVisible2 = false;
					canContinue = advanceEntry();
					// For dialogueId 99, setting hasBomb here also skips the sprite draw and timer
					// reset further down.
					if (dialogueId == 99)
						hasBomb = true;
					// The entry frame leaves here and draws nothing; the text first appears on the
					// next frame.
					break;
				} else {
					if (keyStates[6] < 0) {
						autoAdvance2 = true;
						canContinue = true;
						if (World.levelWon)
							finalStage = true;
					}

					if ((hasBomb && keyStates[5] < 0) | autoAdvance2 == true) {
						if (canContinue) {
							if (gameState == 9) {
								stateEntered = false;
								canContinue = false;
								timerStart = (int) clock;
								pushSlot(false);
								if (units[unitIndex].releaseCount < bannerY && debugMode)
									GloftDEHO.playCue(0);

								if (units[unitIndex].releaseCount != bannerY) {
									if (hasSlot) {
										byte moveX = World.patterns[World.patternIndex][0];
										byte moveY = World.patterns[World.patternIndex][1];
										// Move to next pattern index (wraps automatically)
										World.patternIndex = (World.patternIndex + 1) % World.patterns.length;
										World.moveActor(units[unitIndex].position[0] >> 6,
												units[unitIndex].position[1] >> 6, false,
												moveX, moveY);
									} else {
										World.moveActor(units[unitIndex].position[0] >> 6,
												units[unitIndex].position[1] >> 6, false, 0, 1);
									}
								} else {
									World.moveActor(units[unitIndex].position[0] >> 6,
											units[unitIndex].position[1] >> 6, false, 0, 1);
								}
								setToggle(true);
								isDrawingMap = true;
								gameState = 17;
							} else {
								if (gameState == 14) {
									hasSlot = false;
									units[unitIndex].releaseCount = bannerY;
								}
								gameState = 17;
							}
							autoAdvance = true;
							resetQueue(true);
						} else {
							cursorVisible2 = false;
							canContinue = advanceEntry();
							// Clearing hasBomb makes the block further down redraw the sprite and
							// restart the timer on the next frame.
							hasBomb = false;
							autoAdvance = false;
						}
					}
				}

				graphics.setClip(0, 0, 132, 176);

				if (!hasBomb) {
					hasBomb = true;
					cursorVisible2 = false;
					timerStart = (int) clock;
					drawSprites(graphics, dialogueId, 0, 0, 176, hudSprites, true);
				}

				if (!autoAdvance) {
					if (dialogueId == 99) {
						drawMessage(cursorIndex2, 2);
					} else {
						drawTextLine(cursorIndex2, 2, 0, false);
						drawSprites(graphics, dialogueId, 0, 0, 176, hudSprites, true);
					}
				}

				break;

			case 10:
				timeoutEnabled = false;

				if (!stateEntered) {
					restoreSprite(unitIndex);
					state = 47;
					subState = 97;
					ready = false;
					lastPressTime = (int) clock;
					cleared = true;
					animating = false;
					gameState = 9;
					// stateEntered stays false, so state 9 runs its entry branch on the next
					// frame.
					stateEntered = false;
					fieldsReady = true;
				}

				break;

			case 13:
				timeoutEnabled = false;

				if (isSpriteDone(37)) {
					gameState = 16;
					stateEntered = false;
				}

				break;

			case 14:
				timeoutEnabled = false;
				doubleSpeed = true;

				if (isSpriteDone(37)) {
					gameState = 15;
					stateEntered = false;
				}

				break;

			case 15:
				timeoutEnabled = false;
				if (!stateEntered) {
					World.actorSprites[World.spriteBase + 3].setState(27);
					stateEntered = true;
				} else {
					if (World.actorSprites[World.spriteBase + 3].isFinished()) {
						World.actorSprites[World.spriteBase + 3].setState(18);
						gameState = 10;
						stateEntered = false;
					}
				}

				break;

			case 16:
				timeoutEnabled = false;

				if (!stateEntered) {
					World.actorSprites[World.spriteBase + 3].setState(16);
					stateEntered = true;
				} else {
					if (!confirmed3) {
						isFlashing = false;
						gameState = 17;
						stateEntered = false;
					}
				}

				break;
		}

		// Only state 3 sets timeoutEnabled, so only it falls through after stateTimeout (3500 ms)
		// to nextState, the same move a key press makes there.
		if ((elapsedSince(timerStart) > stateTimeout) & timeoutEnabled) {
			timerStart = (int) clock;
			gameState = nextState;
			stateEntered = false;
		}
	}

	/**
	 * Corners are cut by drawing each border twice, once inset 3 px horizontally and once
	 * vertically; borderStyle 1 and 3 are red, 2 and 4 are green, any other value is blue, and
	 * only 1 and 2 get a tinted fill.
	 */
	static final void drawPanel(int panelX, int panelY, int panelWidth, int panelHeight, boolean centerPanel, boolean showArrow, int arrowOffset, int borderStyle) {
		if (centerPanel) {
			panelX = panelX - (panelWidth / 2);
			panelY = panelY - (panelHeight / 2);
		}

		// drop shadow
		fillRectColored(panelX + 3 + 2, panelY + 3, panelWidth - 6 + 1, panelHeight + 1, 0x000000);
		fillRectColored(panelX + 2, panelY + 3 + 3, panelWidth + 1, panelHeight - 6 + 1, 0x000000);

		// subState 165 and panels 6 px wide or less get no sprite decorations.
		if (panelWidth > 6 && subState != 165) {

			drawSprites(graphics, 11, 30, panelX + panelWidth + 2, panelY + 3 + 1, hudSprites, true);
			drawSprites(graphics, 11, 31, panelX + 2 + 1, panelY + panelHeight + 3 - 1, hudSprites, true);
			drawSprites(graphics, 11, 32, panelX + panelWidth + 2 - 1, panelY + panelHeight + 3 - 1, hudSprites,
					true);
		}

		int borderColor = 0x6090E8;
		if ((borderStyle == 3) || (borderStyle == 1))
			borderColor = 0xEF4671;
		else if ((borderStyle == 4) || (borderStyle == 2))
			borderColor = 0x33AA4D;
		drawRectColored(panelX + 3, panelY, panelWidth - 6, panelHeight, 0xFFFFFF);
		drawRectColored(panelX + 3, panelY + 1, panelWidth - 6, panelHeight - 2, borderColor);
		drawRectColored(panelX, panelY + 3, panelWidth, panelHeight - 6, 0xFFFFFF);
		drawRectColored(panelX + 1, panelY + 3, panelWidth - 2, panelHeight - 6, borderColor);

		if ((borderStyle == 2 || borderStyle == 1)) {
			fillRectColored(panelX + 2, panelY + 2, panelWidth - 4 + 1, panelHeight - 4 + 1,
					(borderStyle == 2) ? 0xE4F4E2 : 0xFFC9C9);
		} else {
			fillRectColored(panelX + 2, panelY + 2, panelWidth - 4 + 1, panelHeight - 4 + 1, 0xFFFFFF);
		}

		if (panelWidth > 6 && subState != 165) {
			// Styles 3 and 4 reuse the corner frames of 1 and 2, so style 0 uses frames 17, 20, 23
			// and 26, and styles 1 and 3 use 18, 21, 24 and 27.
			int hudFrameBase = ((borderStyle == 3) || (borderStyle == 4)) ? borderStyle - 2
					: borderStyle;
			drawSprites(graphics, 11, 17 + hudFrameBase, panelX + 1, panelY + 1, hudSprites, true);
			drawSprites(graphics, 11, 20 + hudFrameBase, panelX + panelWidth - 1, panelY + 1, hudSprites, true);
			drawSprites(graphics, 11, 23 + hudFrameBase, panelX + 1, panelY + panelHeight - 1, hudSprites, true);
			drawSprites(graphics, 11, 26 + hudFrameBase, panelX + panelWidth - 1, panelY + panelHeight - 1,
					hudSprites, true);
		}

		// The arrow sits 14 px from the left edge, less arrowOffset, so it needs a panel wider
		// than 14 px.
		if (showArrow & panelWidth > 14) {
			drawSprites(graphics, 11, 29, (panelX + 14) - arrowOffset,
					panelY + panelHeight, hudSprites, true);
		}
	}

	static final void drawMenuItem(int optionsCount, boolean hCenter, int title, int move, int tmpOffY, int skipindex,
			int x, int y, int w, boolean hFlip, int n_trans) throws Exception {
		drawMenuItemWithValues(optionsCount, hCenter, title, move, tmpOffY, skipindex, x, y, w, hFlip, n_trans, false,
				null);
	}

	static final void drawMenuItemWithValues(int optionsCount, boolean hCenter, int title, int move, int tmpOffY,
			int skipindex, int x, int y, int w, boolean hFlip, int n_trans, boolean optionalValue, int[] numbValues)
			throws Exception {
		drawOptionList(optionsCount, hCenter, title, move, tmpOffY, skipindex, x, y, w, hFlip, n_trans, optionalValue,
				numbValues, false, false);
	}

	static final void drawOptionList(int optionsCount, boolean hCenter, int title, int move, int tmpOffY, int skipindex,
			int x, int y, int w, boolean hFlip, int n_trans, boolean optionalValue, int[] numbValues, boolean bodyBold,
			boolean bodyGlow) throws Exception {

		// measure the panel once, until the flag is cleared elsewhere
		if (!menuMeasured) {
			// The height is cached in statics, so menuMeasured must be cleared whenever the title
			// or the options change, or the panel keeps its old size.
			menuCursor = 0;
			titleHeight = 0;
			if (optionsCount != -1)
				titleHeight = measureWrappedText(0, GloftDEHO.get(optionsCount), w - 8, bodyBold);

			gridHeight = bodyGlow ? 8 + titleHeight + 5
					: 8 + titleHeight + 5;

			if (hCenter) {
				for (int k = 0; k < move; k++) {
					String optionText = GloftDEHO.get(title + k);
					gridHeight += 1 + measureWrappedText(0, optionText, w - 8, true);
				}
			}
			menuMeasured = true;
		}

		drawPanel(x, y, w, gridHeight, false, false, 0, n_trans);

		updateBlink(500);

		if (optionsCount != -1)
			if (!bodyGlow || bodyGlow && blinkState)
				fonts[0].drawTextAnchored(graphics, wrapText(0, GloftDEHO.get(optionsCount), w - 8, bodyBold), x + 4,
						y + 4, 20, bodyBold ? 1 : 0);

		if (hCenter) {
			for (int k = 0; k < move; k++) {
				// The selected row's label is drawn only when hFlip is set, and then in style 1.
				if ((k == tmpOffY && hFlip)
						|| k != tmpOffY) {
					String optionText = GloftDEHO.get(title + k);
					// Rows are placed 10 px apart below the title: row 2 sits at y + 4 +
					// titleHeight + 3 + 18 + 2.
					fonts[0].drawTextAnchored(graphics, optionText, x + 4
							+ ((optionsCount != -1) ? 14 : 0),
							y + 4 + titleHeight + (k + 1) * 1 + k * 9 + 2,
							20, (k == tmpOffY) ? 1 : 0);
				}

				// With no values array, only the row at skipindex gets a badge, and it shows 30.
				if (numbValues == null || numbValues[k] != 0) {

					if (optionalValue) {
						if (numbValues[k] != -1)
							drawNumberBadge(x + w - 20 + 3,
									y + 4 + titleHeight + (k + 1) * 1 + k * 9,
									numbValues[k]);
						else
							fonts[0].drawText(graphics, "X", x + w - 20 + 3,
									y + 4 + titleHeight + (k + 1) * 1 + k * 9 + 2,
									20, 0, true);
					} else if (k == skipindex)
						drawNumberBadge(x + w - 20 + 3,
								y + 4 + titleHeight + (k + 1) * 1 + k * 9,
								30);
				}

			}

			// cursor next to the selected option
			if (subState != 165)
				drawSprites(graphics, 11, 16, x + 4
						+ ((optionsCount != -1) ? 14 : 0),
						y + 4 + titleHeight + (tmpOffY + 1) * 1 + tmpOffY * 9, hudSprites,
						true);
		}
	}

	static final void drawNumberBadge(int x, int y, int number) {
		fonts[0].drawText(graphics, "" + number, x, y + 2,
				24, 0, true);
		drawSprites(graphics, 52, 2, x + 8, y + 4, hudSprites, true);
	}

	static final void drawStageSlots(int RANK, boolean zoom, int index, int newCursorX, boolean drawSprite)
			throws Exception {
		int spriteId = 0;
		int spriteWidth = 0;
		int spriteHeight = 0;
		// slots are 30 px apart, centred on the screen
		int baseX = 66 - (RANK - 1) * 30 / 2;

		for (int j = 0; j < 1; j++) {
			for (int i = 0; i < RANK; i++) {
				spriteId = World.spriteBase + 4;

				if (drawSprite)
					drawSprites(graphics, spriteId, 14, baseX + i * 30 + newCursorX, 88 + j * 46, World.actorSprites,
							true);

				// index -1 highlights every slot, -2 the first releaseCount slots, 0 or more every
				// slot but that one, and when zoomed only that one.
				if (((!zoom && index == -1)
						|| (!zoom && index == -2 && i < units[unitIndex].releaseCount)
						|| (!zoom && index >= 0 && index != i))
						|| (zoom && index == i)) {
					drawHighlight(baseX + i * 30 + newCursorX, 88 + j * 46, true, 7, false);
				}

				// The cursor goes on the zoomed slot, or at index -2 on the slot just past the
				// first releaseCount.
				if ((zoom && i == index) || (!zoom && index == -2 && i == units[unitIndex].releaseCount)) {
					cursorX3 = baseX + i * 30 + newCursorX;
					cursorY3 = 88 + j * 46;
				}

			}
		}

		// wipeStageSlots scans rows from gridTop over gridHeightPx rows.
		gridHeightPx = 46;
		gridTop = 42;
	}

	/**
	 * Draws the stage slots with a wavy interlaced wipe; returns true once the wipe has finished.
	 */
	static final boolean wipeStageSlots(int RANK) throws Exception {
		int stripWidth = 3;
		int num = 0;
		int half = 15;

		for (int j = gridTop; j < gridTop + gridHeightPx; j++)
			if (j % 3 == 0) {
				graphics.setClip(0, j, 132, stripWidth);
				num = GloftDEHO.cosine(startTime3);
				num = wipeStep * num;
				num = num / 2;
				num = GloftDEHO.sine(num);
				// The parameter is passed here as the slot index, and the slot count comes from
				// bannerY; num shifts the whole row sideways for this 3 px strip only.
				drawStageSlots(bannerY, false, RANK, num, false);
				// startTime3 is never reset here, so the wave phase carries over between frames
				// and keeps the strips moving; 15 per strip, wrapping at 255.
				startTime3 = (startTime3 + half) % 255;
				graphics.setClip(0, 0, 132, 176);
				// The black bar over each strip grows with time, centred on row j: elapsed 400 ms
				// gives 400 * 4 / 800 = 2 px, and 800 ms gives 4 px.
				num = elapsedSince(lastPressTime);
				num = num * 4;
				num = num / 800;
				fillRectColored(0, j - (num / 2), 132, num, 0);
			}

		drawStageSlots(bannerY, true, RANK, 0, false);
		// wipeStep ramps from 0 to 12 over 800 ms (400 ms gives 6) and scales the wave for the
		// next frame; after 800 ms it is pinned at 12 and the wipe reports done.
		wipeStep = 12 * elapsedSince(lastPressTime);
		wipeStep = wipeStep / 800;

		if (elapsedSince(lastPressTime) > 800) {
			wipeStep = 12;
			return true;
		} else
			return false;
	}

	static final void drawHighlight(int x, int y, boolean tryAnim, int id, boolean drawSprite) throws Exception {
		// The frame is replaced by id unless tryAnim is false and id is -1, which keeps the
		// current frame.
		if ((tryAnim) || (!tryAnim & id != -1))
			World.actorSprites[World.spriteBase + 3].frame = id;

		drawSprites(graphics, World.spriteBase + 3, 17, x, y, World.actorSprites, true);
	}
}
