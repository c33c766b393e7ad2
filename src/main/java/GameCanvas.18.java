import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int[] sinusTable;
	static int gameState;
	static int subState;
	static boolean suspendReqFlag;
	static boolean fullRedraw;
	static int lastKey;
	static int stateTimer;
	static boolean stateReady;
	static int cursorIndex = 0;
	static int scrollOffset = 0;
	static int listLength = 0;
	static boolean listChanged = false;
	static int listTimer = 0;
	static boolean listLocked = false;
	static int fps = -1;
	static boolean resumedInMenu;
	static boolean showDebugInfo;
	private static String message;
	private static int messageY;
	static Graphics g;
	private long frameStartTime;
	// key states seen by the game for the current frame
	static byte[] keyStates;
	// raw key states: positive = frames held, negative = released since last frame
	static byte[] keyBuf2;
	static boolean suspendFlag;
	static long curTime;
	private boolean started = false;
	static long frameCount;
	static long frameT;
	private static long lastFrameTime;
	static long frameTime;
	// lifecycle trace: +1 pause, +2 resume, +4 show, +8 hide
	static int lifecycleCounter;
	static boolean initialized;
	static boolean painting;

	final void goToState4() throws Exception {
		setState(4);
	}

	GameCanvas() {
		keyStates = new byte[15];
		keyBuf2 = new byte[15];
		setState(0);
		suspendReqFlag = true;
	}

//-------------------------------------------------
	@Override
	public final void hideNotify() { //pause
		// A hide also runs pauseGame, so it adds 9 in total.
		lifecycleCounter += 8;
		suspendReqFlag = true;
		clearKeys();
		try {
			GloftDEHO.suspendMedia(0);
		} catch (Exception _ex) {
		}
		pauseGame();
	}

	@Override
	public final void showNotify() { //resume
		lifecycleCounter += 4;
		if(gameState == 48 && lastKey != 165) {
			resumedInMenu = true;
		}
		suspendReqFlag = true;
		fullRedraw = true;
		try {
			if(gameState != 49) {
				GloftDEHO.resumeMedia(0);
			}
		} catch (Exception _ex) {
		}
		if(suspendFlag) resumeGame();
	}

//-------------------------------------------------
	final void pauseGame() {
		lifecycleCounter++;
		suspendFlag = true;
		clearKeys();
		pauseAudio();
	}

	final void resumeGame() {
		lifecycleCounter += 2;
		if(suspendFlag) {
			suspendFlag = false;
			setFullScreenMode(true);
		}
		suspendReqFlag = true;
		fullRedraw = true;
		clearKeys();
		g.setColor(0x00000000);
		g.fillRect(0, 0, 132, 176);
		painting = false;
		repaint();
	}

//-------------------------------------------------
	final void stopGame() {
		gameState = -1;
	}

//-------------------------------------------------
	public final void run() { // main loop
		if(!initialized) {
			GloftDEHO.init();
			initialized = true;
		}
		try {
			GloftDEHO.canvas.setCommandListener(null);
			GloftDEHO.canvas.setFullScreenMode(true);
			started = true;
			do {
				if(gameState < 0) break;
				if(GloftDEHO.pendingUrl != null) {
					try {
						GloftDEHO.midlet.platformRequest(GloftDEHO.pendingUrl);
					} catch(Exception _ex) {
					}
					// Cleared even when the request fails, so each URL is tried only once.
					GloftDEHO.pendingUrl = null;
				}
				frameStartTime = System.currentTimeMillis();
				if(!suspendFlag) {
					repaint();
					while(painting) Thread.yield();
					try {
						Thread.sleep(1L);
					} catch(Exception _ex) {
					}
				}
				long time;
				if((time = System.currentTimeMillis() - frameStartTime) > 0L) {
					if(fps != -1) {
						// fps must not be 0: the division would throw and end the loop. Example:
						// fps 15 gives 66 ms per frame.
						while(time < 1000 / fps) {
							Thread.yield();
							time = System.currentTimeMillis() - frameStartTime;
						}
					} else {
						// Without an fps set, frames are paced to 100 ms.
						while(time < 100L) {
							Thread.yield();
							time = System.currentTimeMillis() - frameStartTime;
						}
					}
				}
			} while(true);
		} catch(Exception _ex) {
		}
		GloftDEHO.midlet.destroyApp(true);
	}

//-------------------------------------------------
	public final void paint(Graphics graphics) {
		painting = true;
		try {
			drawFrame(graphics);
		} catch(Throwable throwable) {
			g.drawString(throwable.toString(), 1, 0, 0x14);
		}
		painting = false;
	}

//-------------------------------------------------
	final void drawFrame(Graphics g2) {
		if(!started) return;

		if(suspendFlag) return;

		curTime = System.currentTimeMillis();
		frameT = curTime - lastFrameTime;
		// A negative or very large gap, from a clock jump or a long suspend, is replaced by 66 ms
		// so timers do not leap.
		if(frameT < 0L || frameT >= 5000L) frameT = 66L;
		lastFrameTime = curTime;
		frameTime += frameT;
		frameCount += 1L;
		try {
			g = g2;
			processState();
		} catch(Exception _ex) {
		}
		if(message != null && message.length() > 0) {
			g2.setClip(0, 0, getWidth(), getHeight());
			g2.setColor(0, 0, 0);
			g2.fillRect(0, messageY, getWidth(), g2.getFont().getHeight());
			g2.setColor(255, 255, 255);
			g2.drawString(message, 1, messageY, 0x14);
		}
		// Keys advance only after processState, so each press is seen at least once.
		updateKeys();
		fullRedraw = false;
		if(showDebugInfo) drawDebugInfo();
		Renderer.render(g);
	}

	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	// KEYBOARD //
	protected final void keyPressed(int k) {
		// A held key ignores repeat presses. A negative value is a release the game has not yet
		// seen; it restarts at 0 so this press counts as frame 1.
		int i = mapKey(k);
		if(keyBuf2[i] > 0) {
			return;
		}
		if(keyBuf2[i] < 0) {
			keyBuf2[i] = 0;
		}
		// Capped at 126 so the byte count never overflows past 127.
		if(keyBuf2[i] < 126) {
			keyBuf2[i]++;
		}
	}

	protected final void keyReleased(int k) {
		int i = mapKey(k);
		if(keyBuf2[i] > 0) {
			// Negating keeps the held count. The game sees the release as a negative value for
			// exactly one frame.
			keyBuf2[i] *= -1;
		}
	}

	final int mapKey(int k) {
		if(k == -1) {
			// Soft keys get slots 13 and 14. They are checked first so game-action lookup cannot
			// remap them.
			return 13;
		} else if(k == -4) {
			return 14;
		}
		try {
			int i = getGameAction(k);
			if(i == UP) {
				return 1;
			} else if(i == LEFT) {
				return 3;
			} else if(i == RIGHT) {
				return 4;
			} else if(i == DOWN) {
				return 2;
			} else if(i == FIRE) {
				return 5;
			}
		} catch(Exception _ex) {
		}
		int abs = Math.abs(k);
		if(abs == 1) return 1;
		if(abs == 2) return 3;
		if(abs == 5) return 4;
		if(abs == 6) return 2;
		if(abs == '#') return 12;
		if(abs == '*') return 11;
		if(abs == '0') return 6;
		if(abs == '1') return 7;
		if(abs == '2') return 1;
		if(abs == '3') return 8;
		if(abs == '4') return 3;
		if(abs == '5') return 5;
		if(abs == '6') return 4;
		if(abs == '7') return 9;
		if(abs == '8') return 2;
		if(abs == '9') return 10;
		// Slot 0 collects every unmapped key, so all 15 slots stay in range.
		return 0;
	}

//-------------------------------------------------
	final void updateKeys() {
		int i;
		for(i = 0; i < 15; i++) {
			// Snapshot first: processState sees this frame's values before the counters move on.
			keyStates[i] = keyBuf2[i];
			if(keyBuf2[i] == 0) continue;
			if(keyBuf2[i] < 0) {
				keyBuf2[i] = 0;
			} else if(keyBuf2[i] < 126) {
				keyBuf2[i]++;
				// soft keys count as released right after one frame
				if(i >= 13) keyBuf2[i] *= -1;
			}
		}
	}

//-------------------------------------------------
	static final void clearKeys() {
		for(int i = 0; i < 15; i++) {
			keyStates[i] = keyBuf2[i] = 0;
		}
	}
}
