import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int[] palette;
	static int state;
	static int frameCounter;
	static boolean paused;
	static boolean loadFailed;
	static Unit[] stageViews;
	static Sprite[] sprites;
	static boolean ready;
	static int selectedIndex3 = -1;
	static int lives;
	static boolean running;
	static int screen;
	static Font[] fonts2;
	static Font backgroundLayers[];
	static Font buttons[];
	static Font buttonPanels[];
	static Font menuFonts[];
	static Sprite[] hudSprites;
	static Font[] fonts;
	static Image[] images;
	static boolean hideUnits;
	static int unitIndex;
	static int aimRow;
	static int lineHeight;
	static int angleUnit;
	static boolean bubbleMeasured = false;
	static int mode = 0;
	static int lastMode = 0;
	static boolean battleDone;
	static boolean allowSelect;
	static int ammoCount;
	static boolean hpChanged;
	static int shakeAmount;
	static int shakeTimer;
	static boolean canRetry2;
	static int shakeX;
	static int shakeY;
	static int shakeStart2;
	static boolean effectActive;
	static boolean dirtyCache;
	static boolean clearFlag2;
	static int headerColor;
	static boolean introDone;
	static int headerOffset;
	static int hoverIndex;
	static int itemCount;
	static int cursorY2;
	static int cursorYOffset;
	static int cursorIndex;
	static int attackStep;
	static int errorCode;
	static boolean confirmed4;
	static int lastFocus;
	static int barWidth;
	static int actionStart;
	static int drawX;
	static int drawY;
	static int spriteIndex;
	static int startTime2;
	static int intsFa[];
	static boolean dropPending;
	static boolean flagB;
	static boolean flagC;
	static boolean canTransit;
	static int timerStart2;
	static boolean isSwapping;
	static boolean transitionPending;
	static boolean flag;
	static boolean redrawAll;
	static boolean showSlots;
	static boolean energyBlink;
	static boolean showEnergy;
	static boolean energyHighlight;
	static int originX;
	static int originY;
	static int phase;
	static int slideOffset;
	static int frameIndex;
	static int phaseStart;
	static boolean footerDrawn;
	static int bubbleTextHeight;
	static int bubbleWidth;
	static int bubbleHeight;
	static int bubbleOffset;
	static int hoverIndex2;
	static int bannerY;
	static boolean showIcons;
	static boolean showStats;
	static Graphics graphics;
	static long clock;

	static final void drawNumber(int x, int y, int num, int align, int idx, int offset, int color, boolean border) {
		if(border) {
			// The shake start time is taken once. canRetry2 is never cleared here, so later border
			// calls keep the first start time.
			if(!canRetry2) {
				shakeStart2 = (int)clock;
				canRetry2 = true;
			}

			if(((int)clock - shakeStart2) < 800) {
				// The shake fades from 4 px to 0 over 800 ms, e.g. 400 ms in gives 4 - 2 = 2.
				shakeX = (4 - ((4*((int)clock - shakeStart2))/800));
				shakeY = (4 - ((4*((int)clock - shakeStart2))/800));
			} else {
				shakeX = 0;
				shakeY = 0;
			}
		} else {
			shakeX = 0;
			shakeY = 0;
		}

		// Draws digits from right to left, so x is the right edge of the number. At least one
		// digit is always drawn, so 0 prints as "0".
		for(;;) {
			drawSprites(graphics, idx, offset + num%10, x + GloftDEHO.randomInt(-shakeX, shakeX), y + GloftDEHO.randomInt(-shakeY, shakeY), hudSprites, true);
			// Measures the next digit to the left, so x steps back by that digit's width plus the
			// align spacing.
			SpriteHelper.measureFrame(hudSprites[idx], offset + ((num/10)%10));

			x -= (SpriteHelper.frameWidth + align);

			num /= 10;
			if(num == 0) {
				break;
			}
		}

		// After the loop, x sits left of the last digit, so this extra frame lands in front of the
		// number.
		if(color != -1) drawSprites(graphics, idx, color, x + GloftDEHO.randomInt(-shakeX, shakeX), y + GloftDEHO.randomInt(-shakeY, shakeY), hudSprites, true);
	}

	static final void drawAmmoCounter(int unit, boolean active) throws Exception {
		if(hpChanged) {
			hpChanged = false;
			shakeAmount = 6;
			shakeTimer = 0;
		}

		if(shakeAmount > 0) {
			effectActive = true;
			redrawAll = true;
			// The jitter fades with integer division. From 6: timer 0 keeps 6, timer 1 gives
			// 239/40 = 5, timer 2 gives 198/40 = 4. After 40 frames it is forced to 0.
			shakeAmount = (shakeAmount*40 - shakeTimer)/40;
			shakeTimer++;
			if(shakeTimer > 40) {
				shakeTimer = 0;
				shakeAmount = 0;
				effectActive = false;
			}
		}

		drawSprites(graphics, 52, 1, -46, -11, hudSprites, true);
		drawSprites(graphics, 5, 64, 88, 3, hudSprites, true);
		// Hundreds, tens and units digits. This assumes ammo is in 0..999, or the hundreds frame
		// runs past the digit frames.
		drawSprites(graphics, 5, 52 + stageViews[unit].ammo/100, 98 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), hudSprites, true);
		drawSprites(graphics, 5, 52 + stageViews[unit].ammo%100/10, 105 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), hudSprites, true);
		drawSprites(graphics, 5, 52 + stageViews[unit].ammo%100%10, 112 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.randomInt(-shakeAmount, shakeAmount + 1), hudSprites, true);
	}

	static final void drawUnitSlots(int unit) {
		for(int i2 = 0; i2 < bannerY; i2++) {
			drawSprites(graphics, 39, i2 < stageViews[unit].releaseCount ? 17 : 18, 15+i2*17, 6, hudSprites, true);
		}
	}

	static final void adjustUnitStats(int unitIndex, int damage) {
		hoverIndex = -1;

		redrawAll = true;
		// Both ammo and maxAmmo move, so the gain also raises the cap. hpChanged starts the
		// counter shake in drawAmmoCounter.
		stageViews[unitIndex].ammo += damage;
		stageViews[unitIndex].maxAmmo += damage;

		hpChanged = true;
	}

	static final void damageUnit(int unitIndex, int damage, boolean fromHit) {
		// The value before the hit is kept in ammoCount, and ammo is clamped at 0. Only hits
		// (fromHit) start the counter shake.
		ammoCount = stageViews[unitIndex].ammo;

		stageViews[unitIndex].ammo -= damage;
		if(stageViews[unitIndex].ammo < 0) stageViews[unitIndex].ammo = 0;

		hpChanged = fromHit;
		redrawAll = true;
	}

	static final void drawTopBar(boolean fullScreen, boolean transIn) throws Exception {
		// Clipped to the header height. The clip is restored to the full 132x176 screen at the
		// end.
		graphics.setClip(0, 0, 132, 14+headerOffset);
		fillRectColored(0, 0, 132, 14+headerOffset, 0xffffff);
		fillRectColored(0, 8+headerOffset+1, 132, 3, headerColor);

		if(fullScreen) drawSprites(
				graphics, 53, 0, 0, headerOffset+1, 
				hudSprites, true);

		if(transIn && hoverIndex2 == -1) {
			drawUnitSlots(unitIndex);
		} else if(hoverIndex2 != -1) {
			if(hoverIndex != -1) drawSprites(graphics, SpriteHelper.spriteBase+2,  
					hoverIndex, 
					114, 7+headerOffset+1, 
					SpriteHelper.sprites, false);

			fonts[0].drawString(graphics, GloftDEHO.getString(hoverIndex2), 5, 3, 20, 1);
		}

		drawLineColored(0, 14+headerOffset-1, 132, 14+headerOffset-1, 15918579);

		if(showEnergy) {
			drawEnergyBar(energyHighlight, energyBlink);
		}

		if(hoverIndex == -1) redrawAll = true;

		graphics.setClip(0, 0, 132, 176);
	}

	static final void drawBar(int width) {
		// Centered on x 66, half the 132 px width. The 2 + 9 + 3 rows fill y 162..175 at the
		// screen bottom.
		fillRectColored(66 - width/2, 162, width, 2, 16777215);
		fillRectColored(66 - width/2, 164, width, 9, headerColor);
		fillRectColored(66 - width/2, 173, width, 3, 15918579);
	}

	static final void drawFrame(boolean drawBody) {
		graphics.setClip(0, 0, 132, 176);

		drawBar(132);

		// On the first call only the bar is drawn. The body and corner sprites appear from the
		// second call on.
		if(clearFlag2) {
			if(drawBody) {
				drawSprites(graphics, 53, 1, 0, 0, hudSprites, true);
			}

			drawSprites(graphics, 39, 19, 132, 176, hudSprites, true);
		}

		clearFlag2 = true;
		footerDrawn = true;
	}

	static final void drawPointer(int x, int y, boolean flip, int color) {
		int dir = flip ? -1 : 1;
		int tipX = flip ? x + 4 : x - 4;

		// White outline first, then the colored fill on top
		fillTriangle(tipX - dir*25, y + 12, tipX - dir*12, y - 24, tipX + dir*25, y - 9, 16777215);
		fillTriangle(tipX + dir*1 - dir*26, y + dir*1 + 12, tipX + dir*1 + dir*11, y + dir*1 + 25, tipX + dir*1 + dir*24,
				y + 1 - 11, 16777215);
		fillTriangle(tipX - dir*19, y + 10, tipX - dir*10, y - 19, tipX + dir*20, y - 7, color);
		fillTriangle(tipX + dir*1 - dir*20, y + dir*1 + 10, tipX + dir*1 + dir*9, y + dir*1 + 19, tipX + dir*1 + dir*19,
				y + dir*1 - 9, color);
	}

	static final void drawUnit(int unit, int x, int y, boolean highlighted, boolean withPointer, boolean draw) throws Exception {
		if(hideUnits) return;

		// A true draw mirrors the unit to the right side (132 - x) and uses the mirrored frames 6
		// higher. y is counted up from the bottom edge.
		drawX = (!draw) ? x : (132 - x);
		drawY = 176 - y;

		if(withPointer) {
			graphics.setClip(0, 0, 132, 176);

			if(!draw) {
				drawPointer(20 + x, 166 - y, draw, !highlighted ? 7647222 : 16285621);
			} else {
				drawPointer(110 + x, 166 - y, draw, !highlighted ? 7647222 : 16285621);
			}
		}

		drawX = (!draw) ? x : (132 - x);
		drawY = 176 - y;

		// Random jitter for 1000 ms after the spriteIndex time. It is up to 3 px at first,
		// (1000+1)/333, and shrinks to 0.
		if(elapsedSince(spriteIndex) < 1000) {
			drawX += (-1 + GloftDEHO.randomInt(0, 2)*2)*(GloftDEHO.randomInt(0, ((1000 - elapsedSince(spriteIndex)) + 1))/333);
			drawY += (-1 + GloftDEHO.randomInt(0, 2)*2)*(GloftDEHO.randomInt(0, ((1000 - elapsedSince(spriteIndex)) + 1))/333);
			dirtyCache = true;
		}

		drawSprites(graphics, stageViews[unit].spriteId, stageViews[unit].baseFrame + stageViews[unit].faceId + (!draw ? 0 : 6), drawX, drawY, hudSprites, true);

		if(showIcons && stageViews[unit].hudIcon != -1) {
			int x_1 = (stageViews[unit].spriteId == 27 ? 20 : 0);

			int iconX = (!draw) ? (40 + x_1) : (132 - (40 + x_1));
			drawMarker(stageViews[unit].hudIcon, iconX, 146);
		}

		if(showStats) {
			int shk = ageGroup(stageViews[unit].rank);
			int offY = 4;

			if(shk == 1) {
				offY = 3;
			}

			// rank is 1-based here, so rank 1 maps to string 170.
			drawMenuItem(170 + stageViews[unit].rank-1, false, -1, -1, -1, -1, (!draw) ? 40 : 20, 123, 72, true, offY);
		}
	}

	static final void setUnitEquip(int unitIndex, int equipType) {
		stageViews[unitIndex].faceId = equipType;
		stageViews[unitIndex].labelSet = true;
	}

	static final void clearUnitEquip(int unitIndex) {
		stageViews[unitIndex].faceId = 0;
		stageViews[unitIndex].labelSet = false;

		spriteIndex = 0;
	}

	static final void drawIntroBanner() throws Exception {
		if(!canTransit) {
			fillRectColored(0, 48, 132, 27, 16777215);
			fillRectColored(0, 75, 132, 2, 0);
			drawBand(true);
			fonts[0].drawText(graphics, GloftDEHO.getString(4), 66, 62, 3, 1, true);

			// This fires once: canTransit becomes true and the whole block is skipped after that.
			if(elapsedSince(timerStart2) > 1500) {
				canTransit = true;
				isSwapping = true;
				lastMode = mode;
				introDone = true;
				dirtyCache = true;
				transitionPending = false;
			}
		}
	}

	/**
	 * Fades over 1000 ms from start. Direction 0 goes from the first RGB triple to the second, and
	 * any other value goes back.
	 */
	static final void fadeHeaderColor(int start, int direction) {
		if(direction == 0) {
			headerColor = blendColor(start, 1000, 135, 204, 255, 255, 156, 200);
		} else {
			headerColor = blendColor(start, 1000, 255, 156, 200, 135, 204, 255);
		}

		dirtyCache = true;
		effectActive = true;
	}

	static final void resetScreen(boolean resetAll, int unitIndex) {
		canTransit = false;
		flag = false;
		isSwapping = resetAll;

		clearUnitEquip(unitIndex);
	}

	static final void drawBand(boolean player) {
		fillRectColored(0, 51, 132, 21, player ? 1089535 : 16751816);
		drawSprites(graphics, 53, 2, 0, 0, hudSprites, true);
	}

	static final void drawTurnBanner(int unit, boolean player) throws Exception {
		// The slide-in branch is skipped because the banner is marked as shown right away
		canTransit = true;
		introDone = false;

		if(!canTransit) {
			if(!isSwapping) {
				timerStart2 = (int)clock;
				isSwapping = true;
			} else {
				// Clamping the start time keeps the elapsed time at 500 or less, so the slide
				// freezes at its end pose.
				if(elapsedSince(timerStart2) > 500) {
					timerStart2 = (int)clock - 500;
				}

				// The band grows to 27 px and the stripe to 21 px over 500 ms, e.g. at 250 ms they
				// are 13 and 10.
				int bandHeight = 27*elapsedSince(timerStart2)/500;
				int stripeHeight = 21*elapsedSince(timerStart2)/500;

				fillRectColored(0, 73 + 2*elapsedSince(timerStart2)/500, 132, 2, 0);
				fillRectColored(0, 75 - bandHeight, 132, bandHeight, 16777215);

				if(elapsedSince(timerStart2) < 500) {
					fillRectColored(0, 75 - bandHeight/2 - stripeHeight/2, 132, stripeHeight, player ? 1089535 : 16751816);
				}

				fadeHeaderColor(timerStart2, lastMode);
				drawFrame(false);
				drawTopBar(false, showSlots);

				graphics.setClip(0, 0, 132, 75 - bandHeight/2 + stripeHeight/2);
				drawUnit(unit, 20, 27 + 73*elapsedSince(timerStart2)/500, false, false, false);

				if(elapsedSince(timerStart2) >= 500) {
					canTransit = true;
					introDone = false;
					headerColor = mode == 0 ? 1089535 : 16751816;
				}
			}
		} else {
			fillRectColored(0, 48, 132, 27, 16777215);
			fillRectColored(0, 75, 132, 2, 0);
			drawBand(player);

			graphics.setClip(0, 0, 132, 72);
			drawPointer(39, 62, false, player ? 7647222 : 16285621);
			drawUnit(unit, 20, 100, false, false, false);

			// Units 8 to 16 get no side badge.
			if(unit != 8 && unit != 9 && unit != 10 && unit != 11 && unit != 12 && unit != 13 && unit != 14 && unit != 15 && unit != 16) {
				drawSprites(graphics, 8, player ? 0 : 1, 56, 15, hudSprites, false);
			}

			if(!player) {
				fonts[0].drawText(graphics, GloftDEHO.getString(26 + stageViews[unit].typeIndex), 74, 62, 6, 1, true);
			} else {
				fonts[0].drawText(graphics, GloftDEHO.getString(3), 74, 62, 6, 1, true);
			}
		}

		graphics.setClip(0, 0, 132, 176);
	}

	static final void drawHint() throws Exception {
		int height = Font.textHeight;
		int offset = 0;
		String text = GloftDEHO.getString(10);
		fonts[0].measure(text);
		int width = Font.textWidth;

		// A black copy offset 1 px right and down is drawn first, so it shows as a shadow behind
		// the hint box.
		fillRectColored(27, 163, width + 4 + 1, height + 2 + 1 + 1, 0);
		fillRectColored(26, 162, width + 4, height + 2, 16316664);
		drawRectColored(26, 162, width + 4 - 1, height + 2, 6328552);

		fonts[0].drawText(graphics, text, 28, 166, 20, 0, true);
		drawSprites(graphics, 41, 0, 10, 164, hudSprites, true);
	}

	static final void drawTabBackdrop(int centerY, int height, int bottom) {
		// Rounds an odd height up, so the box spans centerY - height/2 to centerY + height/2
		// evenly, e.g. 23 becomes 24, giving ±12.
		if(height%2 == 1) height++;

		fillRectColored(0, centerY - height/2, 132, height, 16316664);
		drawRectColored(-1, centerY - height/2 + 1, 134, height - 3, 6328552);
		fillRectColored(0, centerY + height/2, 132, bottom, 0);
	}

	static final void showTextBox(int type, int msg) throws Exception {
		drawTextBox(type, msg, null, 0, false);
	}

	static final void showTextBox(int type, int msg, int center, boolean wrapFull) throws Exception {
		drawTextBox(type, msg, null, center, wrapFull);
	}

	static final void drawTextBox(int type, int msg, String extra, int center, boolean wrapFull) throws Exception {
		String text = GloftDEHO.getText(type, msg);

		if(extra != null) {
			text = text + extra;
		}

		String str = wrapText(0, text, 116, wrapFull);
		// angleUnit holds the box height: the wrapped text height plus 10 px of padding.
		angleUnit = 10+measureWrappedText(0, str, 116, wrapFull);

		drawTabBackdrop(65 + center, angleUnit, 3);

		fonts[0].drawText(graphics, str, 66, 65-(angleUnit/2) + 5 + center + 3, 17, 0, wrapFull);
	}

	static final void drawBubble(int type, int msg, int style, boolean plain) throws Exception {
		drawBubble(type, msg, style, plain, 0);
	}

	static final void drawBubble(int type, int msg, int style, boolean plain, int lift) throws Exception {
		// The height is measured only on the first call and cached in bubbleTextHeight; later
		// calls reuse it, even with other text, until bubbleMeasured is cleared to false.
		if(!bubbleMeasured) {
			boolean bold = plain ? false : style == 1;
			bubbleTextHeight = measureWrappedText(0, GloftDEHO.getText(type, msg), 76, bold);
			bubbleMeasured = true;
		}

		bubbleWidth = 86;
		bubbleHeight = bubbleTextHeight + 10;
		bubbleOffset = 0;

		drawPanel(36, 150 - bubbleHeight - lift, bubbleWidth, bubbleHeight, false, true, bubbleOffset, 0);

		if(bubbleWidth >= 86) {
			if(!plain) {
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(type, msg), 76, style == 1), 41, 150 - (lineHeight + 5) - lift, 20, style);
				return;
			}

			fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(type, msg), 76, false), 41, 150 - (lineHeight + 5) - lift, 20, style, 1);
		}
	}

	static final int countAlive(int unitIndex) {
		int alive = 0;

		for(int k_1 = 0; k_1 < stageViews[unitIndex].slots.length; k_1++) {
			if(stageViews[unitIndex].slots[k_1] != 0) {
				alive++;
			}
		}

		return alive;
	}

	/**
	 * Shifts non-empty slots to the front and keeps their order, e.g. [0,3,0,5] becomes [3,5,0,0].
	 * A zero slot means empty.
	 */
	static final void compactUnits(int from, boolean resetCursor) {
		for(int slot = 0; slot < stageViews[from].slots.length; slot++) {
			if(stageViews[from].slots[slot] == 0) {
				int next = slot;

				// The scan stops at the last slot. If every later slot is empty, the copy below
				// just moves a zero onto a zero.
				while(stageViews[from].slots[next] == 0) {
					if(next >= stageViews[from].slots.length - 1) {
						break;
					}
					next++;
				}

				if(next >= stageViews[from].slots.length) {
					break;
				}

				stageViews[from].slots[slot] = stageViews[from].slots[next];
				stageViews[from].slots[next] = 0;
			}
		}

		itemCount = countAlive(from);
		if(resetCursor) {
			cursorY2 = -1;
			cursorYOffset = 0;
			if(itemCount != 0) {
				cursorY2 = (7 + itemCount) - 1;
				cursorYOffset = (10 + itemCount) - 1;
			}

			cursorIndex = 0;
		}
	}

	static final boolean pressButton(int x, int y, int w) {
		drawSprites(graphics, 12, w, x, y, hudSprites, true);

		// When sprite 12's animation ends, sprite 11 restarts and lastFocus drops to 1, so the
		// focus ramp up to 5 plays again.
		boolean ret = hudSprites[12].isFinished();
		if(ret) {
			resetSpriteFrame(11);
			lastFocus = 1;
		}

		return ret;
	}

	static final void drawSelector(int k, int cx, int i, int slotId) throws Exception {
		// attackStep 99 tries the move at the cursor, but only while errorCode is -1, and skips
		// drawing if it succeeds. 98 confirms. Any other value moves the cursor within
		// 0..itemCount-1.
		if(attackStep != 0) {
			if(attackStep == 99) {
				if(errorCode == -1 && applyMove(i, cursorIndex, -1, true)) {
					return;
				}
			} else if(attackStep == 98) {
				confirmed4 = true;
			} else {
				cursorIndex = clampValue(cursorIndex, attackStep, 0, itemCount-1, false);
				errorCode = -1;
			}
			// Any input restarts the timer, so the result bar grows again.
			actionStart = (int)clock;
		}

		hudSprites[11].setAnimation(slotId);
		int idx = getSpriteFrame(hudSprites[11]);

		if(lastFocus != 5) lastFocus++;

		for(int i_3 = 0; i_3 < itemCount; i_3++) {
			drawOption(
					k + hudSprites[11].frames.getX(idx, i_3),
					cx + hudSprites[11].frames.getY(idx, i_3),
					i_3 == cursorIndex,
					lastFocus, 5, stageViews[i].slots[i_3]-1, false);
		}

		// The bar grows to 127 px over 200 ms, e.g. 100 ms gives 63.
		barWidth = 127*elapsedSince(actionStart)/200;
		if(elapsedSince(actionStart) > 200)
			barWidth = 127;

		// This needs at least one item, or cursorIndex 0 reads an empty slot.
		drawResultPanel(stageViews[i].slots[cursorIndex]);

		fonts[0].drawText(graphics, GloftDEHO.getString(44), 66, 3, 17, 0, true);
	}

	static final boolean animateSelect(int i, int k, int cx, int px) throws Exception {
		if(lastFocus != 5) {
			lastFocus++;
			allowSelect = false;
			// The 1000 ms wait counts from the frame where lastFocus reached 5, because the timer
			// restarts on every ramp frame.
			actionStart = (int)clock;
		} else {
			startTimer(200);

			fonts[0].drawText(graphics, GloftDEHO.getString(170 + stageViews[i].slots[px]-1), 66, 23, 3, 1, true);
		}

		drawOption(k, cx - 50 - 33 + 10, false, lastFocus, 5, stageViews[i].slots[px]-1, false);

		if(elapsedSince(actionStart) > 1000) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first slot holding val, or -1.
	 */
	static final int indexOfValue(int from, int val) {
		int ret = -1;

		for(int k_3 = 0; k_3 < stageViews[from].slots.length; k_3++) {
			if(stageViews[from].slots[k_3] == val) {
				ret = k_3;
				break;
			}
		}

		return ret;
	}

	static final void startBattle(int unitIndex, int battleResult, boolean equip) {
		battleDone = false;
		startTime2 = (int)clock;
		phaseStart = (int)clock;
		flagB = false;

		stageViews[unitIndex].reset();

		// The position is saved before the animation, which draws at this fixed origin.
		originX = stageViews[unitIndex].pos[0];
		originY = stageViews[unitIndex].pos[1];

		phase = 1;
		slideOffset = 0;

		frameIndex = 1;

		// Only 0 and 1 set a flag, and neither flag is cleared here.
		if(battleResult == 0) {
			dropPending = true;
		} else if(battleResult == 1) {
			flagC = true;
		}

		setUnitEquip(unitIndex, 3);
	}

	static final void drawRadar(int x, int y, int t, int tEnd, int yOffset) throws Exception {
		// intsFa is shared scratch output, with [0] as the width and [1] as the height. Each call
		// overwrites it, so use it right after.
		interpolateInto(t, 830, 1105, 34, 22, false, false, intsFa);
		fillArcColored(x-intsFa[0]/2, y-intsFa[1]/2, intsFa[0], intsFa[1], 0, 360, 16777215);
		interpolateInto(t, 750, 1100, 19, 29, false, true, intsFa);
		fillRectColored(x-intsFa[0]/2, y-intsFa[1], intsFa[0], intsFa[1], 10079487);
		interpolateInto(t, 830, 1105, 14, 31, false, true, intsFa);
		fillRectColored(x-intsFa[0]/2, y+1-intsFa[1], intsFa[0], intsFa[1], 13559807);
		interpolateInto(t, 920, 1100, 6, 33, false, true, intsFa);
		fillRectColored(x-intsFa[0]/2, y+2-intsFa[1], intsFa[0], intsFa[1], 15529471);
		interpolateInto(t, 665, 920, 1, 36, true, false, intsFa);
		fillRectColored(x-intsFa[0]/2, y-intsFa[1], intsFa[0], intsFa[1], 16777215);

		// The clip covers y 14..161, between the top bar and the bottom bar.
		graphics.setClip(0, 14, 132, 148);

		if(interpolateInto(t, tEnd, tEnd+250, 60, 60, false, false, intsFa)) {
			fillArcColored(x-(60-intsFa[0])/2, (y-(yOffset + 15))-(60-intsFa[1])/2, 60-intsFa[0], 60-intsFa[1], 0, 360, 16777215);
		}

		if(interpolateInto(t, tEnd, tEnd+250, 60, 0, false, true, intsFa)) {
			drawLineColored(x-intsFa[0]/2, y-(yOffset + 15), x+intsFa[0]/2, y-(yOffset + 15), 15529471);
		}

		graphics.setClip(0, 0, 132, 176);
	}

	static final boolean updateAttackAnim(int i, int bup) throws Exception {
		int y1 = originY;

		if(phase == 1) {
			drawRadar(originX, y1, elapsedSince(startTime2), 1500, 40);

			if((elapsedSince(startTime2)) >= 1000 && (elapsedSince(startTime2)) < 1500) {
				interpolateInto((elapsedSince(startTime2)), 1000, 1499, 0, 40, true, false, intsFa);

				drawSprites(graphics, 51, 0, originX, y1 - intsFa[1], hudSprites, true);
			}

			// Switching to phase 2 in the same frame applies the stat change exactly once. The
			// number then rises 12 px until 2750 ms.
			if((elapsedSince(startTime2)) > 1750) {
				phase = 2;
				adjustUnitStats(i, bup);
			}
		} else if(phase == 2) { // Show damage
			if(((elapsedSince(startTime2) - 1750)) > 1000) {
				resetAnim(51);
				return true;
			}

			interpolateInto((elapsedSince(startTime2)), 1750, 2750, 0, 12, true, false, intsFa);

			y1 = y1 - (40 + intsFa[1]);
			drawNumber(originX, y1, bup, 1, 5, 52, 62, false);
		}

		return false;
	}

	static final boolean updateDefendAnim(int i, int bup) throws Exception {
		int y1 = originY - 40;

		if(phase == 1) {
			// Phases run one after another: a 400 ms wait, then an 800 ms 20 px rise, then a 1000
			// ms number. phaseStart restarts at each step, and the stats change once, at the end
			// of phase 2.
			if((elapsedSince(phaseStart)) > 400) {
				phase = 2;
				phaseStart = (int)clock;
			}
		} else if(phase == 2) {
			int y = y1+20 - (20*((elapsedSince(phaseStart)))/800);
			drawSprites(graphics, 51, 3, originX, y, hudSprites, true);

			if((elapsedSince(phaseStart)) > 800) {
				adjustUnitStats(i, bup);
				phase = 3;
				phaseStart = (int)clock;

				fillArcColored(originX-15, y-15, 30, 30, 0, 360, 16777215);
			}
		} else if(phase == 3) { // Dmg
			if((elapsedSince(phaseStart)) > 1000) {
				resetAnim(51);
				return true;
			}

			interpolateInto((elapsedSince(phaseStart)), 0, 1000, 0, 12, true, false, intsFa);

			y1 = y1 - intsFa[1];
			drawNumber(originX, y1, bup, 1, 5, 52, 62, false);
		}

		return false;
	}
}
