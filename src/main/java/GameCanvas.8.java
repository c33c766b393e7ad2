import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] sharedInts;
    static int stateValue;
    static int stateValue2;
    static boolean stateFlag;
    static boolean stateFlag2;
    static Unit[] units;
    static Sprite[] sprites3;
    static int stateValue3;
    static int lastKey2 = -1;
    static int cursorX = -1;
    static int stateValue4 = 0;
    static int stateValue5;
    static boolean stateFlag3;
    static int stateValue6;
    static int stateValue7;
    static Font[] fonts3;
    static Font[] fonts;
    static Font[] buttons;
    static Font[] buttonPanels;
    static Font[] fonts2;
    static Font[] fonts4;
    static Font[] pack12Anims;
    static Font[] pack6Anims;
    static Sprite[] pack6Sprites;
    static Sprite[] sprites2;
    static Font[] textFonts;
    static Image[] images;
    static Image[] images2;
    static boolean hasFocus2;
    static int selectedSlot;
    static int unitCount;
    static int currentTurn;
    static int effectCount;
    static boolean stateFlag4;
    static boolean stateFlag5;
    static int cameraX;
    static int cameraY;
    static int stateValue8;
    static int stateValue9;
    static boolean stateFlag6;
    static int stateValue10;
    static boolean stateFlag7;
    static boolean stateFlag8;
    static short[] kernelShorts;
    static int stateValue11;
    static boolean[] stageFlags;
    static boolean[] stageFlags2;
    static byte[] stageBytes2;
    static int currentEntryValue;
    static int entryPhase;
    static int currentZ2 = -1;
    static boolean enabledHitArea = false;
    static int previousEntryValue;
    static byte[] stageBytes5;
    static byte[] titleFlags;
    static byte[] stageBytes6;
    static byte[] stageBytes7;
    static byte[] stageBytes8;
    static byte[] stageBytes3;
    static int[] stageInts;
    static byte[] stageBytes4;
    static boolean hasPerfect;
    static int[] keptInts;
    static int[] stageInts2;
    static byte unloadType;
    static int pointsNumber;
    static int callNumber;
    static int leftStartX;
    static int leftStartY;
    static int dashX;
    static int dashY;
    static int controlStartX;
    static int controlStartY;
    static boolean isCancelled;
    static int[][] initialPoints;
    static int[][] controls;
    static int startTime;
    static int curveX;
    static int curveY;
    static int lineX;
    static int lineY;
    static int damage;
    static byte[][] entryTable;
    static int entryIndex;
    static int cursorIndex2;
    static int dialogueId;
    static int choiceId;
    static int entryReadCount;
    static int startEntryValue;
    static int endEntryValue;
    static byte[] keptBytes;
    static boolean[] keptFlags;
    static boolean paused2;
    static boolean gameOver3;
    static int[] keptInts2;
    static int gridMode;
    static int currentPiece;
    static byte[] keptBytes2;
    static boolean actionPending;
    static boolean animating2;
    static boolean[] sceneFlags;
    static boolean[] keptFlags2;
    static boolean[] keptFlags3;
    static short[] sharedShorts;
    static byte[] stageBytes;
    static byte[] sceneBytes;
    static byte[] sceneBytes2;
    static byte[] sceneBytes3;
    static byte[] sceneBytes4;
    static byte[] sceneBytes5;
    static byte[][] sceneTable;
    static byte[] sceneBytes6;
    static Graphics graphics;
    static long clock;

    /**
     * Releases one sprite slot and, if still loaded, the anim it was built from. Several sprites
     * share one anim (fonts[0] feeds sprites 13 and 14), so only the first call for that anim
     * resets it; later calls only clear their sprite slot.
     */
    static final void unloadSlotStep(int index, int slot, Font[] animArr, Sprite[] spriteArr, int step) {
        spriteArr[slot] = null;

        if (animArr[index] != null) {
            // The step value goes to resetAnimation before the reference is dropped. Only the unit
            // loop in unloadStep passes a non-zero step.
            GameCanvas.resetAnimation(index, step, animArr);
            animArr[index] = null;
        }
    }

    static final void unloadSlot(int index, int slot, Font[] animArr, Sprite[] spriteArr) {
        unloadSlotStep(index, slot, animArr, spriteArr, 0);
    }

    /**
     * Each call runs one unload stage selected by unloadType, then advances it. After stage 7 the
     * counter becomes -1. Stage 6 has no case and only collects and logs. Calling again at -1
     * matches no case and the increment wraps it back to 0, so the cycle starts over.
     */
    static final void unloadStep(boolean minigame) {
        int MAX_TYPE = 8;
        switch(unloadType) {
            case 0: {
                Font.glyphs = null;
                stageBytes = null;
                stageBytes2 = null;
                stageInts = null;
                stageInts2 = null;
                stageBytes3 = null;
                stageFlags = null;
                stageFlags2 = null;
                stageBytes4 = null;
                stageBytes5 = null;
                titleFlags = null;
                stageBytes6 = null;
                stageBytes7 = null;
                stageBytes8 = null;
                // A minigame keeps the kept* arrays alive across the unload.
                if (!minigame) {
                    keptInts = null;
                    keptInts2 = null;
                    keptBytes = null;
                    keptFlags = null;
                    keptBytes2 = null;
                    keptFlags2 = null;
                    keptFlags3 = null;
                    sharedShorts = null;
                }
                sceneBytes = null;
                sceneBytes2 = null;
                sceneBytes3 = null;
                sceneBytes6 = null;
                sceneBytes4 = null;
                sceneBytes5 = null;
                sceneTable = null;
                sceneFlags = null;
                entryTable = null;
                // This runs in both modes, so sharedShorts is released even when minigame is true.
                sharedShorts = null;
                kernelShorts = null;
                GameData.auxData = null;
                break;
            }
            case 1: {
                if (fonts3 != null && sprites3 != null) {
                    // The bound is inclusive, so fonts3, sprites3 and units (when present) need at
                    // least unitCount + currentTurn + effectCount + 1 entries.
                    for (int i2 = 0; i2 <= unitCount + currentTurn + effectCount; ++i2) {
                        // Slot 13 is the only one reset with step 1.
                        if (i2 == 13) {
                            GameCanvas.unloadSlotStep(i2, i2, fonts3, sprites3, 1);
                        }
                        else {
                            GameCanvas.unloadSlot(i2, i2, fonts3, sprites3);
                        }
                        if (units != null) {
                            units[i2] = null;
                        }
                    }
                }
                fonts3 = null;
                units = null;
                sprites3 = null;
                break;
            }
            case 2: {
                if (images2 != null) {
                    for (int i2 = 0; i2 < images2.length; ++i2) {
                        images2[i2] = null;
                    }
                    images2 = null;
                }
                if (images != null) {
                    for (int i2 = 0; i2 < images.length; ++i2) {
                        images[i2] = null;
                    }
                    images = null;
                }
                break;
            }
            case 3: {
                if (!minigame) {
                    GloftDEHO.cache1 = null;
                    GloftDEHO.cache2 = null;
                    GloftDEHO.cache3 = null;
                    GloftDEHO.cache4 = null;
                    GloftDEHO.cache5 = null;
                    GloftDEHO.cache6 = null;
                    GloftDEHO.cache7 = null;
                    GloftDEHO.cache8 = null;
                    GloftDEHO.cache9 = null;
                }
                break;
            }
            case 4: {
                if (!minigame) {
                    resetLevelArrays(true);
                    // Dropping each old array before System.gc() lets it be reclaimed before its
                    // replacement is allocated. The new sizes cover the highest index each loader
                    // writes (fonts2 up to 16, fonts4 up to 5, sprites2 up to 73).
                    pack12Anims = null;
                    System.gc();
                    if (pack12Anims != null) {
                        pack12Anims = null;
                    }
                    pack12Anims = new Font[13];
                    System.gc();
                    if (sprites2 != null) {
                        sprites2 = null;
                    }
                    sprites2 = new Sprite[74];
                    if (fonts != null) {
                        fonts = null;
                    }
                    fonts = new Font[7];
                    if (fonts2 != null) {
                        fonts2 = null;
                    }
                    fonts2 = new Font[17];
                    if (fonts4 != null) {
                        fonts4 = null;
                    }
                    fonts4 = new Font[6];
                    // buttons and buttonPanels are left null, not reallocated, so they must be
                    // recreated before the menu or HUD set loads again.
                    buttons = null;
                    buttonPanels = null;
                    break;
                }
                // These pairs mirror the createSprite calls in loadDefaultSetFor, loadLevelSetFor,
                // loadHudSetFor and loadMapSetFor. Add or remove a pair here whenever one of those
                // changes.
                GameCanvas.unloadSlot(0, 13, fonts, sprites2);
                GameCanvas.unloadSlot(0, 14, fonts, sprites2);
                GameCanvas.unloadSlot(4, 15, fonts, sprites2);
                GameCanvas.unloadSlot(3, 51, fonts, sprites2);
                GameCanvas.unloadSlot(3, 52, fonts, sprites2);
                GameCanvas.unloadSlot(5, 65, fonts, sprites2);
                GameCanvas.unloadSlot(1, 64, fonts, sprites2);
                GameCanvas.unloadSlot(2, 67, fonts, sprites2);
                GameCanvas.unloadSlot(6, 66, fonts, sprites2);
                GameCanvas.unloadSlot(16, 35, fonts2, sprites2);
                GameCanvas.unloadSlot(3, 41, fonts4, sprites2);
                GameCanvas.unloadSlot(5, 53, fonts4, sprites2);
                GameCanvas.unloadSlot(12, 72, pack12Anims, sprites2);
                GameCanvas.unloadSlot(12, 73, pack12Anims, sprites2);
                break;
            }
            case 5: {
                GameData.clear();
                GameData.levelData = null;
                GameData.levelIndex = null;
                GameData.tileSets = null;
                GameData.tileMap = null;
                GameData.objects = null;
                GameData.frames = null;
                GameData.flags = null;
                GameData.spawnTable = null;
                GameData.spawnTable2 = null;
                GameData.flagsAf = null;
                GameData.palettes = null;
                GameData.paletteIndex = null;
                GameData.extraA = null;
                GameData.extraB = null;
                GameData.colors = null;
                break;
            }
            case 7: {
                // An exception from releasePack is swallowed so the image arrays below are still
                // reallocated.
                try {
                    GloftDEHO.releasePack();
                }
                catch (final Exception e) {}
                Font.atlas = null;
                if (images != null) {
                    images = null;
                }
                images = new Image[14];
                if (images2 != null) {
                    images2 = null;
                }
                images2 = new Image[1];
                break;
            }
        }
        System.gc();
        DebugLog.log("MASSIVE UNLOAD MINIGAME=" + minigame + " STEP " + unloadType);
        ++unloadType;
        if (unloadType == MAX_TYPE) {
            unloadType = -1;
        }
    }
    
    static final void loadDefaultSet() throws Exception {
    	
    	loadDefaultSetFor(true);
    }
        
    /**
     * Anims load whatever keepForMainMenu is; sprites are built into sprites2 only when it is
     * true. This set makes no explicit loadPack/releasePack call. Its first load passes true in
     * the first flag and its last load passes true in the second.
     */
    static final void loadDefaultSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, fonts, "/8", 1, true, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, fonts, "/8", false, false, keepForMainMenu);
        loadAnimSetSingle(2, 0, fonts, "/8", false, false, keepForMainMenu);
        loadAnimSet(3, 0, fonts, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(4, 0, fonts, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(5, 0, fonts, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(6, 0, fonts, "/8", 1, false, true, keepForMainMenu);

        if (keepForMainMenu) {

            createSprite(0, 13, fonts, sprites2);
            createSprite(0, 14, fonts, sprites2);
            createSprite(4, 15, fonts, sprites2);
            createSprite(3, 51, fonts, sprites2);
            createSprite(3, 52, fonts, sprites2);
            createSprite(5, 65, fonts, sprites2);
            createSprite(1, 64, fonts, sprites2);
            createSprite(2, 67, fonts, sprites2);
            createSprite(6, 66, fonts, sprites2);
        }

        System.gc();
    }
    
    static final void loadLevelSet() throws Exception {
        loadLevelSetFor(true);
    }

    static final void loadLevelSetFor(boolean keepForMainMenu) throws Exception {

        GloftDEHO.loadPack("/13");

        // enabledHitArea is true only while the pack "/13" anims load in this loop.
        enabledHitArea = true;
        for (int i = 0; i < 16; ++i) {
            // Entries whose titleFlags bit is set are not loaded.
            if (!isFlagSet(titleFlags, i)) {
                if (i == 11) {
                    // currentZ2 is set before the load to the same value that playAnimation then
                    // receives (0 for 11, 1 for 13, 2 for 12 in loadHudSetFor). Keep the two in
                    // step.
                    currentZ2 = 0;
                    loadAnimSet(11, 0, fonts2, "/13", 2, false, false, keepForMainMenu);
                    playAnimation(11, 0, fonts2);
                }
                else if (i == 13) {
                    currentZ2 = 1;
                    loadAnimSet(13, 0, fonts2, "/13", 2, false, false, keepForMainMenu);
                    playAnimation(13, 1, fonts2);
                }
                else {
                    loadAnimSet(0 + i, 0, fonts2, "/13", 1, false, false, keepForMainMenu);
                }
            }
        }
        loadAnimSet(16, 0, fonts2, "/13", 1, false, false, keepForMainMenu);
        enabledHitArea = false;

        GloftDEHO.releasePack();

        GloftDEHO.loadPack("/14");
        
        loadAnimSet(0, 0, fonts4, "/14", 1, false, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, fonts4, "/14", false, false, keepForMainMenu);
        loadAnimSet(2, 0, fonts4, "/14", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, fonts4, "/14", 1, false, false, keepForMainMenu);
        loadAnimSet(5, 0, fonts4, "/14", 2, false, false, keepForMainMenu);

        GloftDEHO.releasePack();
        
 
        if (keepForMainMenu) {
        	
        	createSprite(1, 11, fonts4, sprites2); 
        	createSprite(1, 12, fonts4, sprites2); 
        	
        	// Sprite slot 19 + i takes fonts2[i]. loadMapSetFor refills slots 19 to 25 and 35 in
        	// the same pattern from pack12Anims.
        	for (int i = 0; i < 16; ++i) {
        		createSprite(0 + i, 19 + i, fonts2, sprites2);
        	}
        	 
        	
        	createSprite(16, 35, fonts2, sprites2);
        	createSprite(0, 8, fonts4, sprites2);
        	createSprite(0, 9, fonts4, sprites2);
        	createSprite(3, 41, fonts4, sprites2);
        	createSprite(2, 36, fonts4, sprites2);
        	createSprite(2, 37, fonts4, sprites2);
        	createSprite(2, 39, fonts4, sprites2);
        	createSprite(2, 10, fonts4, sprites2);
        	createSprite(2, 5, fonts4, sprites2);
        	createSprite(5, 53, fonts4, sprites2);
        }  

        System.gc();
    }

    static final void resetLevelArrays(boolean minigame) {
        fonts2 = null;
        fonts4 = null;
        System.gc();
        if (fonts2 != null) {
            fonts2 = null;
        }
        fonts2 = new Font[17];
        if (fonts4 != null) {
            fonts4 = null;
        }
        fonts4 = new Font[6];
    }

    static final void loadMenuSet() throws Exception {
    	
    	loadMenuSetFor(true);
    }
        
    static final void loadMenuSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, buttons, "/10", 1, true, false, keepForMainMenu);
        loadAnimSet(2, 0, buttons, "/10", 1, false, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, buttons, "/10", false, true, keepForMainMenu);

        if (keepForMainMenu) {

            createSprite(0, 0, buttons, sprites2);  
            createSprite(0, 1, buttons, sprites2);
            createSprite(0, 2, buttons, sprites2);
            createSprite(0, 3, buttons, sprites2);
           
            createSprite(0, 46, buttons, sprites2);  
            createSprite(0, 47, buttons, sprites2);
            createSprite(2, 31, buttons, sprites2);
            createSprite(1, 4, buttons, sprites2);
          
        }

        System.gc();
    }

    static final void loadHudSet() throws Exception {
    	loadHudSetFor(true);
    }
        
    static final void loadHudSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, buttonPanels, "/11", 1, true, false, keepForMainMenu);
        loadAnimSet(1, 0, buttonPanels, "/11", 1, false, true, keepForMainMenu);

        // Same pairing as in loadLevelSetFor: currentZ2 equals the playAnimation argument.
        currentZ2 = 2;     
        loadAnimSet(12, 0, pack12Anims, "/12", 4, true, true, keepForMainMenu);
        playAnimation(12, 2, pack12Anims);
        loadAnimSet(7, 0, fonts2, "/13", 1, true, true, keepForMainMenu);
        
        if (keepForMainMenu) {
        	
        	 
            createSprite(0, 56, buttonPanels, sprites2);         
            createSprite(0, 57, buttonPanels, sprites2);
            createSprite(0, 58, buttonPanels, sprites2);
            createSprite(1, 59, buttonPanels, sprites2);
            createSprite(1, 60, buttonPanels, sprites2);
            createSprite(1, 61, buttonPanels, sprites2);
            createSprite(1, 62, buttonPanels, sprites2);
            createSprite(1, 63, buttonPanels, sprites2);  
            createSprite(12, 72, pack12Anims, sprites2); 
            createSprite(7, 26, fonts2, sprites2);  
        }
               
        System.gc();
    }

    static final void loadMapSet() throws Exception {
    	loadMapSetFor(true);
    }
    
    static final void loadMapSetFor(boolean keepForMainMenu) throws Exception {
         
        /* pack 12 */

    	GloftDEHO.loadPack("/12");
        loadAnimSet(0, 0, pack12Anims, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(1, 1, pack12Anims, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(2, 0, pack12Anims, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, pack12Anims, "/12", 2, false, false, keepForMainMenu);
        loadAnimSet(12, 0, pack12Anims, "/12", 4, false, false, keepForMainMenu);
        GloftDEHO.releasePack();
        
        /* pack 6 */
        pack6Anims = new Font[14];
        pack6Sprites = new Sprite[14];
        loadAnimSet(5, 0, pack6Anims, "/6", 1, true, false, keepForMainMenu);    
        loadAnimSet(6, 0, pack6Anims, "/6", 1, false, false, keepForMainMenu); 
        createSprite(5, 5, pack6Anims, pack6Sprites);  
        createSprite(6, 6, pack6Anims, pack6Sprites);  
         
        
        // pack6Anims has 14 entries, but only indices 5 to 13 are loaded. Each sprite uses the
        // same index as its anim.
        for (int i = 0; i < 5; ++i) {
            loadAnimSet(7 + i, 0, pack6Anims, "/6", 1, false, false, keepForMainMenu);   //7-11  
            createSprite(7 + i, 7 + i, pack6Anims, pack6Sprites); 
        }
        loadAnimSetSingle(12, 0, pack6Anims, "/6", false, false, keepForMainMenu);   //12   
        loadAnimSetSingle(13, 0, pack6Anims, "/6", false, false, keepForMainMenu);    //13       
        createSprite(12, 12, pack6Anims, pack6Sprites);  //12  
        createSprite(13, 13, pack6Anims, pack6Sprites);  //13  
        GloftDEHO.releasePack();
       
        // Every pack6 anim loaded above gets the same reposition. Extend this list when a new
        // index is loaded.
        pack6Anims[5].reposition(0, 0, -1, -1);
        pack6Anims[6].reposition(0, 0, -1, -1);       
        pack6Anims[12].reposition(0, 0, -1, -1);
        pack6Anims[13].reposition(0, 0, -1, -1);
        for (int i = 0; i < 5; ++i) {
            pack6Anims[7 + i].reposition(0, 0, -1, -1);                      
        }  
    
        
    
        /// from Pack 14 other animsets
        GloftDEHO.loadPack("/14");
        Font[] fonts4p14 = new Font[6];
        loadAnimSet(2, 0, fonts4p14, "/14", 1, false, false, keepForMainMenu);
        // pack12Anims slots 4 to 11 borrow anims loaded into temporary arrays from packs "/14" and
        // "/13". The temporary arrays are dropped, and only these references survive.
        pack12Anims[4] = fonts4p14[2];
        GloftDEHO.releasePack();
 
        /// from Pack 13 other animsets
        GloftDEHO.loadPack("/13");
        
        Font[] fonts2p13 = new Font[17];
        loadAnimSet(0, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(1, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(2, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(4, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(6, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(16, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        GloftDEHO.releasePack();
    
        pack12Anims[5] = fonts2p13[0];
        pack12Anims[6] = fonts2p13[1];
        pack12Anims[7] = fonts2p13[2];
        pack12Anims[8] = fonts2p13[3];
        // Slot 10 takes fonts2p13[4] and slot 9 takes fonts2p13[6]. Sprites 23 and 25 below match
        // the level set's 19 + 4 and 19 + 6.
        pack12Anims[10] = fonts2p13[4];
        pack12Anims[9] = fonts2p13[6];
        pack12Anims[11] = fonts2p13[16];

        if (keepForMainMenu) {
            createSprite(0, 68, pack12Anims, sprites2);
            createSprite(0, 70, pack12Anims, sprites2);
            createSprite(1, 69, pack12Anims, sprites2);
            createSprite(2, 71, pack12Anims, sprites2);
            createSprite(3, 53, pack12Anims, sprites2);
            createSprite(4, 36, pack12Anims, sprites2);
            createSprite(4, 37, pack12Anims, sprites2);
            createSprite(5, 19, pack12Anims, sprites2); //5 
            createSprite(6, 20, pack12Anims, sprites2); //6 
            createSprite(7, 21, pack12Anims, sprites2); //7     
            createSprite(8, 22, pack12Anims, sprites2); //8 
            createSprite(9, 25, pack12Anims, sprites2); // 9   
            createSprite(10, 23, pack12Anims, sprites2); //10
            createSprite(12, 72, pack12Anims, sprites2); // 12     
            createSprite(12, 73, pack12Anims, sprites2); // 12
            createSprite(11, 35, pack12Anims, sprites2); // 11

        }      
        GloftDEHO.releasePack();
    }

    static final void initGrid() throws Exception {

        startTime = (int) clock;
        isCancelled = true;
        pointsNumber = GloftDEHO.randomInt(3, 5);
        int angle;

        // Both arrays are allocated once, on the first call, and zeroed on every call.
        if (initialPoints == null) {
        	if (initialPoints != null) {
        		initialPoints = (int[][])null;
        	}
            // initialPoints holds pointsNumber - 1 rows and controls holds pointsNumber rows. With
            // 3 and 4 rows, pointsNumber must not exceed 4.
            initialPoints = new int[3][2];
            if (controls != null) {
            	controls = (int[][])null;
            }
            controls = new int[4][2];
        }

        for (int i = 0; i < 3; ++i) {
        	initialPoints[i][0] = 0;
        	initialPoints[i][1] = 0;
        }
        for (int i = 0; i < 4; ++i) {
        	controls[i][0] = 0;
        	controls[i][1] = 0;
        }

        leftStartX = 10;
        leftStartY = 146;
        controlStartX = 10;
        // Control points lie on a line starting 10 pixels above the path's start, which bends each
        // segment.
        controlStartY = 136;
        angle = GloftDEHO.randomInt(5, 30); // angle in degrees
        dashX = leftStartX + (363 * GloftDEHO.cos(angle) >> 8); // right border
        dashY = leftStartY - (363 * GloftDEHO.sin(angle) >> 8); // top border
        dashX = (dashX > 124) ? 124 : dashX;
        dashY = (dashY < 25) ? 25 : dashY;

        // initial points excluding first and last one
        for (int i = 0; i < (pointsNumber - 1); ++i) {
        	// Interior points are spaced evenly in x along the straight line to (dashX, dashY).
        	// With start 10, dash 124 and 3 points, x = 48 and 86.
        	initialPoints[i][0] = leftStartX + (dashX - leftStartX) * (i + 1) / pointsNumber;
        	initialPoints[i][1] = interpolate(leftStartX, leftStartY, dashX, dashY, initialPoints[i][0]);
        }

        // control points
        for (int i = 0; i < pointsNumber; ++i) {
        	// Each control sits half a step before its segment's midpoint. In the example above, x
        	// = 29, 67 and 105.
        	controls[i][0] = leftStartX + (initialPoints[0][0] - leftStartX) / 2 + (dashX - leftStartX) * i / pointsNumber;
        	controls[i][1] = interpolate(controlStartX, controlStartY, dashX, dashY, controls[i][0]);
        }
    }

    /**
     * Maps elapsed time in 0..1999 onto the path. callNumber picks the segment and t runs 0..63
     * within it. With 3 points, segTime is 666, so time 1000 gives segment 1 and t = 64 * 334 /
     * 666 = 32. Time 2000 or more ends the path, clears isCancelled and returns -1.
     */
    static final int stepPath(int time) {
    	if (time >= 2000) {

    		isCancelled = false;
    		return -1;
    	}

    	int minTime = 2000;
    	callNumber = time * pointsNumber / minTime;
    	int segTime = minTime / pointsNumber;
    	int t = 64 * (time % segTime) / segTime;

    	// Segment k runs between consecutive path points and bends through controls[k].
    	// curveX/curveY hold the curved position, and lineX/lineY hold the straight chord at the
    	// same t.
    	if (callNumber == 0) {
    		// start
    		GloftDEHO.lerpPoints(leftStartX, leftStartY, controls[callNumber][0], controls[callNumber][1], initialPoints[callNumber][0], initialPoints[callNumber][1], t);
    		lineX = leftStartX + (initialPoints[callNumber][0] - leftStartX) * t / 64;
    		lineY = leftStartY + (initialPoints[callNumber][1] - leftStartY) * t / 64;
    	}
    	else if (callNumber == (pointsNumber - 1)) {
    		// end
    		GloftDEHO.lerpPoints(initialPoints[callNumber - 1][0], initialPoints[callNumber - 1][1], controls[callNumber][0], controls[callNumber][1], dashX, dashY, t);
    		lineX = initialPoints[callNumber - 1][0] + (dashX - initialPoints[callNumber - 1][0]) * t / 64;
    		lineY = initialPoints[callNumber - 1][1] + (dashY - initialPoints[callNumber - 1][1]) * t / 64;
    	}
    	else {
    		// middle segment
    		GloftDEHO.lerpPoints(initialPoints[callNumber - 1][0], initialPoints[callNumber - 1][1], controls[callNumber][0], controls[callNumber][1], initialPoints[callNumber][0], initialPoints[callNumber][1], t);
    		lineX = initialPoints[callNumber - 1][0] + (initialPoints[callNumber][0] - initialPoints[callNumber - 1][0]) * t / 64;
    		lineY = initialPoints[callNumber - 1][1] + (initialPoints[callNumber][1] - initialPoints[callNumber - 1][1]) * t / 64;
    	}
    	curveX = GloftDEHO.resultX;
    	curveY = GloftDEHO.resultY;
    	return t;
    }
    
    static final void drawMarker() {
    	
    	// For the first 1200 clock units after initGrid, frame 0 is drawn. After that the frame
    	// equals damage, so damage must be at least 1.
    	if ((int) clock - startTime <= 1200) { 		
             amFillArc2(lineX - 5, lineY + 3, 18, 8, 0, 360, 6831229); 
            GameCanvas.drawSprites(graphics, 13, 0, curveX, curveY, sprites2, true);	 
    	}
    	else {
            amFillArc2(lineX - 5, lineY + 3, 18, 8, 0, 360, 6831229); 
    		GameCanvas.drawSprites(graphics, 13, 1  + (damage - 1), curveX, curveY, sprites2, false);
    	} 
    }
        
    /**
     * Returns y at x on the line through (x0, y0) and (xEnd, yEnd), truncated toward zero. For a
     * vertical line it returns 0. Example: (10, 146) to (124, 25) at x = 48 gives -12046 / -114 =
     * 105.
     */
    static final int interpolate(int x0, int y0, int xEnd, int yEnd, int x) {

    	int denom = x0 - xEnd;
    	if (denom == 0) {
    		return 0;
    	}
    	return ((y0 - yEnd) * x + (x0 * yEnd - xEnd * y0)) / denom;
    }

    static final void drawButtons() throws Exception {
        GameCanvas.drawSprites(graphics, 13, 0, 66, 136, sprites2, true);

        // The text is drawn twice with a one-pixel offset. The first pass, at (72, 142), ends up
        // underneath.
        if (hasPerfect && timeCanDamageForLate(500)) {
        	textFonts[0].draw(graphics, GloftDEHO.textFor(149), 72, 142, 20, 0, true); 
        	textFonts[0].draw(graphics, GloftDEHO.textFor(149), 71, 141, 20, 1, true);
        }
    }

    static final void centerCamera(int player, boolean onlyTarget) {
    	int[] undoOf = new int[]{0, 0};
    	int[] pass = {0,0};
    	int[] task = {0,0};
    	int margin;
    	GameData.project(units[selectedSlot].pos[0], units[selectedSlot].pos[1], undoOf);
    	undoOf[0] += GameData.offsetX;
    	// This +14 is subtracted again in every cameraY branch, so the net vertical shift is
    	// GameData.offsetY.
    	undoOf[1] += GameData.offsetY + 14;
    	if (!onlyTarget) {
    		task = units[selectedSlot].getPoint(2 * player, false);
    	}
    	else {
    		// With onlyTarget set, the target is the midpoint of part points 0 and 1.
    		task = units[selectedSlot].getPartPoint(2 * player, false, 0);
    		pass = units[selectedSlot].getPartPoint(2 * player, false, 1);
    		task[0] = (task[0] + pass[0]) / 2;
    		task[1] = (task[1] + pass[1]) / 2;
    	}
    	if (task[0] >= 0) {
    		// When the target offset leaves room, the margin splits it evenly. For task[0] = 20,
    		// margin = (132 - 20 - 80) / 2 = 16 and cameraX = x - 56. Past 52 pixels the margin
    		// goes negative, and the fixed position is used instead.
    		if ((margin = (132 - task[0] - 80) / 2) >= 0) {
    			cameraX = undoOf[0] - margin - (80/2);
    		}
    		else {
    			cameraX = undoOf[0] - (80/2);
    		}
    	}
    	else {
    		if ((margin = (132 + task[0] - 80) / 2) >= 0) {
    			cameraX = undoOf[0] + task[0] - margin - (80/2);
    		}
    		else {
    			cameraX = undoOf[0] + (80/2) - 132;
    		}
    	}
    	if (task[1] >= 0) {
    		if ((margin = (132 - task[1] - 80) / 2) >= 0) {
    			cameraY = (undoOf[1] - margin) - (80/2) - 14;
    		}
    		else {
    			cameraY = (undoOf[1]) - (80/2) - 14;
    		}
    	}
    	else {
    		if ((margin = (132 + task[1] - 80) / 2) >= 0) {
    			cameraY = undoOf[1] + task[1] - margin - (80/2) - 14;
    		}
    		else {
    			cameraY = undoOf[1] + (80/2) - 132 - 14;
    		}
    	}
    	// The camera is also copied into lastKey2 and cursorX.
    	lastKey2 = cameraX;
    	cursorX = cameraY;
    	hasFocus2 = false;
    	GameData.redraw = true;
    }

    // Reads the entry table of the given slot from pack "/1": a slot starts where a 0 follows a 0xFE marker.
    static final void loadEntries(int slot) throws Exception {

        entryPhase = 0;
        GloftDEHO.loadPack("/1");
        entryReadCount = 0; 
        int n = 0;
        int recog2 = 0;
        GloftDEHO.seekPack(0);
        int temp2 = 0;
        // If slot is never reached before 0xFF, entryTable keeps its previous value.
        while (recog2 != 0xFF) {
            recog2 = readSmallInt();
            if (temp2 != 0 && recog2 == 0) {
                if (n == slot) {
                    int len = readSmallInt();
                    // The stored count is 2 more than the number of pairs that follow. A count
                    // below 2 makes the allocation throw.
                    len -= 2;
                    entryTable = null;
                    if (entryTable != null) {
                        entryTable = null;
                    }
                    entryTable = new byte[len][2];
                    for (int i = 0; i < len; ++i) {
                        entryTable[i][0] = (byte) (readSmallInt() & 0xFF);
                        entryTable[i][1] = (byte) (readSmallInt() & 0xFF);
                    }
                }
                n++;
            }
            if (recog2 == 0xFE) {
                temp2 = 1;
                continue;
            }
            temp2 = 0;
        }
        GloftDEHO.releasePack();
        findEntry(0, 9);
        advanceEntry();
        startEntryValue = cursorIndex2; 
        currentEntryValue = startEntryValue;
        // Starting one below start makes previousEntryValue differ from currentEntryValue.
        previousEntryValue = startEntryValue - 1;
        findEntry(0, 16);
        advanceEntry();
        endEntryValue = cursorIndex2;
    }

    /**
     * Walks the table as a flat byte stream, reading column 0 and then column 1 of each row. A
     * match is a byte equal to type right after 0xFE, and skip says how many matches to pass over.
     * entryIndex becomes the row of the matched byte. The table must contain 0xFF, or the walk
     * runs past its end.
     */
    static final boolean findEntry(int skip, int type) {
        int currentByte = 0;
        int i = 0;
        int numEntries = 0;
        boolean wasFE = false;
        boolean readingType = true;

        while (currentByte != 0xFF) {
            currentByte = entryTable[i][readingType ? 0 : 1] & 0xFF;
            if (wasFE && currentByte == type) {
                if (numEntries == skip) {
                    entryIndex = i;
                    return true;
                }
                ++numEntries;
            }
            if (currentByte == 0xFE) {
                wasFE = true;
            }
            else {
                wasFE = false;
            }
            if (!readingType) {
                ++i;
            }
            readingType = !readingType;
        }

        return false;
    }

    /**
     * Moves to the next row. Column 1 gives cursorIndex2. Column 0 decodes as follows: 100 and up
     * sets choiceId to value - 100 and leaves dialogueId unchanged; 99 stays 99; 20 to 98 maps to
     * value - 20; 0 to 19 maps to 19 + value. So raw 39 and raw 0 both give 19.
     */
    static final boolean advanceEntry() {
        entryIndex++;

        cursorIndex2 = entryTable[entryIndex][1] & 0xFF;
        choiceId = -1;

        if ((entryTable[entryIndex][0] & 0xFF) >= 100) {
            choiceId = (entryTable[entryIndex][0] & 0xFF) - 100;
        }
        else {
            if ((entryTable[entryIndex][0] & 0xFF) == 99) {

                dialogueId = entryTable[entryIndex][0] & 0xFF;
            }
            else {
                if ((entryTable[entryIndex][0] & 0xFF) >= 20) {
                    dialogueId = (entryTable[entryIndex][0] & 0xFF) - 20;
                }
                else {
                    dialogueId = 19 + (entryTable[entryIndex][0] & 0xFF);
                }
            }
        }
        // Returns true when the next row starts with the 0xFE marker. A following row must
        // therefore exist.
        return(entryTable[entryIndex + 1][0] & 0xFF) == 0xFE;
    }

    final void restartGame() throws Exception {

        paused2 = true;
        gameOver3 = false;
        actionPending = false;
        animating2 = true;
        drawHeader2(false, false);
        drawPanel(0, false);
        drawAllCells(false);
        drawGrid(0);
        // The clip is reset to the full 132 x 176 screen before the remaining drawing.
        graphics.setClip(0, 0, 132, 176);

        updateSpinner();
        drawTimerGauge(0);
        if (gridMode == 1) {
            drawCell(-1, 1, false);
            drawCellIcon(-1, 1, currentPiece);
        }
        setState(12);
    }
    
    /**
     * Sets two distinct bits. When both draws match, b moves to the next position modulo 4.
     * Example: a = b = 2 gives b = 3 and the result 12.
     */
    static final byte randomBits(){
    	int a = GloftDEHO.randomInt(0, 4);
    	int b = GloftDEHO.randomInt(0, 4);
    	if(a == b){
    		b = (b+1)%4;
    	}
    	return (byte) ((1<<a)|(1<<b));
    }
    
}
