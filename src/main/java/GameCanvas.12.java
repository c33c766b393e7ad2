import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] table;
    static int counter;
    static boolean toggle;
    static Player[] players;
    static int selectedIndex = -1;
    static int step;
    static Sprite[] menuSprites;
    static Sprite[] mapSprites;
    static Sprite[] itemSprites;
    static SpriteSet[] spriteSets;
    static Sprite[] fonts;
    static int moveRange;
    static int currentPlayer;
    static int targetPlayer;
    static int anchorX;
    static int anchorY;
    static int boxWidth;
    static int boxHeight;
    static boolean[] flags;
    static int messageTime;
    static boolean gameCompleted;
    static boolean soundEnabled = true;
    static boolean musicEnabled = true;
    static boolean vibrationEnabled = true;
    static boolean hintsEnabled = true;
    static boolean tutorialEnabled = true;
    static boolean bonusUnlocked = false;
    static int currentLocation = 0;
    static int totalPoints = 0;
    static int rank = 0;
    /**
     * Points needed for ranks 1 to 4. Rank 0 applies below the first threshold.
     */
    static int[] rankThresholds = {1500, 4500, 9300, 16300};
    static boolean messageSoundPlayed;
    /**
     * The size must match the 8 achievement bytes at offsets 48 to 55 in the save record.
     */
    static boolean[] achievements = new boolean[8];
    static boolean bonusAvailable;
    static int roundCount;
    static boolean inProgress;
    static int turnCounter;
    static int firstPlayer;
    static int secondPlayer;
    static int[] bestScores;
    static int effectTimer;
    static boolean selectionChanged;
    static int messageId;
    static boolean actionPerformed;
    static int menuChoice;
    static int unlockedCount;
    static byte[] unlockedEpisodes;
    static byte[] unlockedOutfits;
    static int difficulty;
    static boolean walking;
    static boolean actionStarted;
    static boolean cardTwoUsed;
    static boolean truceUsed;
    static boolean truceAccepted;
    static int truceOwner;
    static int truceTimer;
    static int moveSpeed;
    static int savedMode;
    static int savedSlot;
    static int savedStage;
    static int savedStep;
    static int targetX;
    static int targetY;
    static int targetLocation;
    static int effectId;
    static int nextState;
    static boolean truceActive;
    static int moveSteps;
    static int waitFrames;
    static boolean showAnimation;
    static boolean targetsOpponent;
    static boolean showResult;
    static boolean selfEffect;
    static boolean skipTurn;
    static boolean extraEffect;
    static boolean finished;
    static byte[] cardFlags;
    static byte[] saveBuffer;
    static int[] levelState;
    static int levelTier;
    static int levelSelection;
    static Graphics graphics;
    /**
     * A key is pressed when its entry is negative.
     */
    static byte[] keys;
    static long currentTime;

    // Plays the given card, either taken from the player's hand slot (fromHand) or given directly.
    // Returns false and sets messageId when the card cannot be played now.
    static final boolean useCard(int player, int card, int option, boolean fromHand) {
        boolean success = true;
        int cardId;
        if (fromHand) {
            cardId = players[player].cards[card];
        } else {
            cardId = card;
        }
        // All per-play results are cleared first so nothing from the previous card leaks into this
        // one.
        targetX = -1;
        targetY = -1;
        targetLocation = -1;
        messageId = -1;
        moveSteps = 0;
        waitFrames = 0;
        targetsOpponent = false;
        showAnimation = false;
        showResult = false;
        selfEffect = false;
        skipTurn = false;
        extraEffect = false;
        messageSoundPlayed = false;
        finished = false;
        // Any card id not listed, such as 14, falls to the default case. It counts as a success,
        // so a card taken from the hand is still removed.
        switch (cardId) {
            case 1:
                if (truceActive && truceOwner != currentPlayer) {
                    messageTime = (int) currentTime;
                    messageId = 310;
                    success = false;
                    break;
                }
                moveSteps = 3;
                effectId = 10;
                nextState = 9;
                break;
            case 2:
                if (!players[player].cardNineActive && (!truceActive || truceOwner == currentPlayer)) {
                    players[player].cardTwoActive = true;
                    cardTwoUsed = true;
                    players[player].action = 2;
                    players[player].animState = 0;
                    break;
                }
                messageTime = (int) currentTime;
                if (truceActive) {
                    messageId = 310;
                } else {
                    messageId = 311;
                }
                success = false;
                break;
            case 3:
                if (!players[player].cardNineActive && !truceActive) {
                    waitFrames = 12;
                    walking = false;
                    effectId = 8;
                    players[player].action = 3;
                    players[player].animState = 0;
                    break;
                }
                messageTime = (int) currentTime;
                if (truceActive) {
                    messageId = 310;
                } else {
                    messageId = 311;
                }
                success = false;
                break;
            case 4:
                if (truceActive && truceOwner != currentPlayer) {
                    messageTime = (int) currentTime;
                    messageId = 310;
                    success = false;
                    break;
                }
                selfEffect = true;
                players[player].action = 4;
                players[player].animState = 2;
                nextState = 4;
                break;
            case 5:
                if (truceActive && truceOwner != currentPlayer) {
                    messageTime = (int) currentTime;
                    messageId = 310;
                    success = false;
                    break;
                }
                selfEffect = true;
                effectId = 29;
                // The saved state comes from currentPlayer, while the new action goes to player.
                // Action 0 and animState -1 count as nothing to save.
                players[currentPlayer].savedAction = 0;
                players[currentPlayer].savedAnimState = -1;
                if (players[currentPlayer].action != 0) {
                    players[currentPlayer].savedAction = players[currentPlayer].action;
                }
                if (players[currentPlayer].animState != -1) {
                    players[currentPlayer].savedAnimState = players[currentPlayer].animState;
                }
                players[player].action = 5;
                players[player].animState = 2;
                nextState = 4;
                break;
            case 6:
                if (truceActive && truceOwner != currentPlayer) {
                    messageTime = (int) currentTime;
                    messageId = 310;
                    success = false;
                    break;
                }
                selfEffect = true;
                effectId = 28;
                players[currentPlayer].savedAction = 0;
                players[currentPlayer].savedAnimState = -1;
                if (players[currentPlayer].action != 0) {
                    players[currentPlayer].savedAction = players[currentPlayer].action;
                }
                if (players[currentPlayer].animState != -1) {
                    players[currentPlayer].savedAnimState = players[currentPlayer].animState;
                }
                players[player].action = 6;
                players[player].animState = 2;
                nextState = 4;
                break;
            case 7:
                if (players[targetPlayer].busyState == 0 && roundCount >= 2) {
                    targetsOpponent = true;
                    effectId = 18;
                    players[targetPlayer].savedAnimState = players[targetPlayer].animState;
                    players[targetPlayer].animState = 4;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                if (roundCount < 2) {
                    messageId = 318;
                } else {
                    messageId = 314;
                }
                success = false;
                break;
            case 8:
                if (players[targetPlayer].busyState == 0) {
                    targetsOpponent = true;
                    effectId = 17;
                    players[targetPlayer].cardEightActive = true;
                    players[targetPlayer].action = 8;
                    players[targetPlayer].animState = 3;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 314;
                success = false;
                break;
            case 9:
                // Unlike cards 1, 2, 4, 5 and 6, this card is refused while the current player's
                // own truce is active, not the other player's.
                if (truceActive && truceOwner == currentPlayer || players[targetPlayer].busyState != 0) {
                    messageTime = (int) currentTime;
                    if (players[targetPlayer].busyState != 0) {
                        messageId = 314;
                    } else {
                        messageId = 310;
                    }
                    success = false;
                    break;
                }
                targetsOpponent = true;
                effectId = 17;
                players[targetPlayer].cardNineActive = true;
                players[targetPlayer].action = 9;
                players[targetPlayer].animState = 1;
                nextState = 4;
                break;
            case 10:
                if (players[targetPlayer].busyState == 0) {
                    targetsOpponent = true;
                    effectId = 19;
                    players[targetPlayer].animState = 3;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 314;
                success = false;
                break;
            case 11:
                if (players[targetPlayer].money > 0 && players[targetPlayer].busyState == 0) {
                    targetsOpponent = true;
                    effectId = 17;
                    players[targetPlayer].cardElevenActive = true;
                    players[targetPlayer].action = 11;
                    players[targetPlayer].animState = 7;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 295;
                if (players[targetPlayer].busyState != 0) {
                    messageId = 314;
                }
                success = false;
                break;
            case 12:
                if (players[targetPlayer].itemCount > 0) {
                    targetsOpponent = true;
                    effectId = 21;
                    players[targetPlayer].animState = 6;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 294;
                success = false;
                break;
            case 13:
                if (countItems(targetPlayer) != 0) {
                    targetsOpponent = true;
                    effectId = 24;
                    players[targetPlayer].animState = 5;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 293;
                success = false;
                break;
            case 15:
                if (!truceUsed) {
                    truceActive = true;
                    startTruce();
                    truceUsed = true;
                    truceAccepted = false;
                    truceOwner = player;
                    truceTimer = 0;
                    nextState = 53;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 310;
                success = false;
                break;
            case 16:
                targetsOpponent = true;
                extraEffect = true;
                effectId = 22;
                players[targetPlayer].animState = 2;
                nextState = 4;
                break;
            case 17:
                players[player].cardSeventeenActive = true;
                players[player].action = 17;
                players[player].animState = 8;
                break;
            case 18:
                if (players[targetPlayer].money > 0) {
                    targetsOpponent = true;
                    effectTimer = 5;
                    effectId = 23;
                    players[targetPlayer].animState = 7;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 295;
                success = false;
                break;
            default:
                break;
        }
        // The hand slot is emptied only when the card was played. A refused card stays in the
        // hand, and messageId/messageTime carry the reason.
        if (success) {
            if (fromHand) {
                players[player].cards[card] = 0;
            }
            actionPerformed = true;
            actionStarted = true;
        }
        return success;
    }

    // Picks a random card (or forcedCard) and, when addToHand is set, puts it into the first empty hand slot.
    static final int drawRandomCard(int player, boolean addToHand, int forcedCard) {
        // Picks randomInt(0, 18) plus one. forcedCard only replaces it when addToHand is set.
        int card = GloftDEHO.randomInt(0, 18) + 1;
        if (addToHand && forcedCard != -1) {
            card = forcedCard;
        }
        // The remaps also apply to forcedCard. Cards 4 and 14 are never handed out, and card 7
        // becomes 9 before round 2, matching the roundCount check in useCard.
        if (card == 4) {
            card = 5;
        }
        if (card == 14) {
            card = 13;
        }
        if (card == 7 && roundCount < 2) {
            card = 9;
        }
        // A value of 0 marks an empty slot. With a full hand the card is still returned, but
        // nothing is stored.
        if (addToHand) {
            for (int slot = 0; slot < players[player].cards.length; slot++) {
                if (players[player].cards[slot] == 0) {
                    players[player].cards[slot] = (byte) card;
                    return card;
                }
            }
            return card;
        }
        return card;
    }

    static final int tierOf(int index) {
        if (++index >= 7 && index < 14) {
            return 1;
        }
        if (index >= 14 && index < 17) {
            return 2;
        }
        if (index >= 17) {
            return 3;
        }
        return 0;
    }

    static final void applyActionEffect(int player) {
        if (players[player].action != 0) {
            switch (players[player].action) {
                case 15:
                    moveSpeed /= 2;
                    if (moveSpeed <= 0) {
                        moveSpeed = 1;
                    }
                    moveRange = moveSpeed * 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Shows the yes/no dialog next to the current player; returns true once the choice is confirmed.
    static final boolean updateConfirmDialog(int textOffset, boolean highlight, boolean inputLocked, boolean resultOnly) throws Exception {
        players[currentPlayer].updatePosition();
        // The box goes 66 pixels above the player. Its top is capped at 54 so the box's lower edge
        // (y + 34) stays at or above 90.
        int y = players[currentPlayer].position[1] - 50 - 16;
        if (y + 34 > 90) {
            y = 54;
        }
        int x;
        // Players on the left of the 132-pixel-wide screen get the box to their right, and the
        // others get it to their left.
        if (players[currentPlayer].position[0] < 66) {
            x = players[currentPlayer].position[0] + 20;
        } else {
            x = players[currentPlayer].position[0] - 85;
        }
        if (!resultOnly) {
            if (!bonusAvailable) {
                drawDialog(-1, true, 45, 2, menuChoice, -1, x, y, 65, highlight, 4);
            } else {
                drawDialog(-1, true, 307, 2, menuChoice, -1, x, y, 65, highlight, 4);
            }
            if (!inputLocked) {
                // A negative key entry means the key is pressed. The choice is clamped to 0
                // (yes/first) and 1.
                if (keys[1] < 0) {
                    menuChoice--;
                    if (menuChoice < 0) {
                        menuChoice = 0;
                    } else {
                        selectionChanged = true;
                    }
                } else if (keys[2] < 0) {
                    menuChoice++;
                    if (menuChoice > 1) {
                        menuChoice = 1;
                    }
                } else if (keys[5] < 0) {
                    selectionChanged = true;
                    return true;
                }
            }
        } else if (!bonusAvailable) {
            drawDialog(170 + textOffset, false, -1, -1, -1, -1, 40, 123, 72, true, 0);
        } else {
            drawDialog(309, false, -1, -1, -1, -1, 40, 93, 72, true, 1);
        }
        return false;
    }

    // Draws the card description panel, or the pending message when messageId is set.
    static final void drawCardInfo(int card) throws Exception {
        if (messageId == -1) {
            drawPanel(77, 108, 94, 37, true, false, 0, 0);
        } else {
            drawPanel(77, 108, 94, 37, true, false, 0, 3);
        }
        // The title comes from text 170 and the description from text 188, each offset by the card
        // id minus 1. Card 1 uses texts 170 and 188.
        if (messageId == -1) {
            fonts[0].drawString(graphics, GloftDEHO.getText(170 + card - 1), 81, 95, 17, 1);
            fonts[0].drawStringLines(graphics, wrapText(0, GloftDEHO.getText(188 + card - 1), 86, false), 34, 103, 20, 0, 1);
        } else {
            fonts[0].drawPage(graphics, wrapText(0, GloftDEHO.getText(messageId), 86, true), 34, 111, 6, 0, true);
        }
        // The message sound plays once per message. useCard clears messageSoundPlayed for each new
        // play.
        if (!messageSoundPlayed && messageId != -1) {
            playSound(4, 0, 1);
            messageSoundPlayed = true;
        }
        // A message stays up until elapsedSince reports more than 1500 from messageTime, then the
        // card description returns.
        if (elapsedSince(messageTime) > 1500) {
            messageId = -1;
        }
    }

    static final void drawCardIcon(int icon, int x, int y) throws Exception {
        int color = 16746388;
        if (icon != 0 && icon != 2 && icon != 9) {
            if (icon == 8) {
                color = 16771975;
            }
        } else {
            color = 10414748;
        }
        // The icon is 24 pixels across, or 36 for icon 9. The inner white disc is 4 pixels
        // smaller, leaving a 2-pixel colored ring.
        int width = 24;
        if (icon == 9) {
            width = 36;
        }
        int height = width;
        // Drawing is clipped to the area below the top 14 pixels. The full 132x176 clip is
        // restored at the end.
        graphics.setClip(0, 14, 132, 162);
        // shadow, colored ring and white inner disc
        fillArc(x - width / 2 + 2, y - height / 2 + 2, width, height, 0, 360, 0);
        fillArc(x - width / 2, y - height / 2, width, height, 0, 360, color);
        fillArc(x - (width - 4) / 2, y - (height - 4) / 2, width - 4, height - 4, 0, 360, 16777215);
        if (icon == 9) {
            drawSpriteFrame(graphics, 13, 6, x, y, spriteSets, true);
        } else {
            // Icons up to 4 use frame 37 plus the icon number. Icons 6 to 8 are built from two
            // layered frames.
            if (icon <= 4) {
                drawSpriteFrame(graphics, 67, 37 + icon, x, y, spriteSets, true);
            }
            if (icon == 0) {
                drawSpriteFrame(graphics, 5, 72, x, y, spriteSets, true);
            } else if (icon == 6) {
                drawSpriteFrame(graphics, 5, 73, x, y, spriteSets, true);
                drawSpriteFrame(graphics, 67, 43, x, y, spriteSets, true);
            } else if (icon == 7) {
                drawSpriteFrame(graphics, 52, 8, x, y, spriteSets, true);
                drawSpriteFrame(graphics, 67, 43, x, y, spriteSets, true);
            } else if (icon == 8) {
                drawSpriteFrame(graphics, 52, 8, x, y, spriteSets, true);
                drawSpriteFrame(graphics, 5, 72, x, y, spriteSets, true);
            } else if (icon == 5) {
                drawSpriteFrame(graphics, 67, 37 + icon, x - 3, y - 4, spriteSets, true);
                fonts[0].drawPage(graphics, "?", x, y + 2, 3, 0, true);
            }
        }
        graphics.setClip(0, 0, 132, 176);
    }

    // Whether the card at the given index may be played in the current situation.
    static final boolean isCardUsable(int index) {
        // Side effect: bonusAvailable is recomputed here and is true when the current player holds
        // at least 3 items. The confirm dialog reads it to choose its text.
        bonusAvailable = false;
        if (countItems(currentPlayer) >= 3) {
            bonusAvailable = true;
        }
        byte cardFlag = cardFlags[index];
        // Bit 0 of the card's flag byte must be set for the card to be offered at all.
        if ((cardFlag >> 0 & 1) == 0) {
            return false;
        }
        // Card ids start at 1, so index 0 is card 1.
        int card = index + 1;
        if (card == 12 && players[targetPlayer].itemCount <= 0) {
            return false;
        }
        // Cards 11 and 18 need the target to have money. Every other card passes this test and
        // goes on to the remaining checks.
        if (card != 11 && card != 18 || players[targetPlayer].money > 0) {
            if (card == 13 && countItems(targetPlayer) <= 0) {
                return false;
            }
            if (truceActive) {
                switch (card) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        if (truceOwner != currentPlayer) {
                            return false;
                        }
                        break;
                    case 3:
                    case 15:
                        return false;
                    case 9:
                        if (truceOwner == currentPlayer) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Cards 7 to 11 act on the opponent and are blocked while the target is busy, as
            // useCard does.
            if (players[targetPlayer].busyState != 0 && (card == 7 || card == 8 || card == 9 || card == 10 || card == 11)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Writes a little-endian int and returns the offset after it.
    static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    static final int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 0xff so a negative byte does not sign-extend over the higher
        // bytes.
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    static final boolean accessSettings(boolean save) {
        return accessRecord(save, false);
    }

    static final boolean accessRecord(boolean save, boolean gameState) {
        return accessRecordStore(save, gameState, false);
    }

    // Saves (save == true) or loads the settings block, or the game state block when gameState is set.
    // With chapterOnly only the chapter and the progress flag of the game state are handled.
    static final boolean accessRecordStore(boolean save, boolean gameState, boolean chapterOnly) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // One record holds both blocks: settings in bytes 0 to 55 and game state in bytes 56
            // to 119. Saving either block writes the whole 120-byte buffer, so the other block
            // goes out exactly as saveBuffer currently holds it. Load before saving to keep it
            // intact.
            if (saveBuffer == null) {
                saveBuffer = new byte[120];
            }
            store = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives")
                    .append(0).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                if (!gameState) {
                    saveBuffer[0] = (byte) savedMode;
                    saveBuffer[1] = (byte) savedSlot;
                    saveBuffer[2] = (byte) savedStage;
                    saveBuffer[3] = (byte) savedStep;
                    saveBuffer[4] = (byte) (soundEnabled ? 1 : 0);
                    saveBuffer[5] = (byte) (musicEnabled ? 1 : 0);
                    saveBuffer[6] = (byte) (vibrationEnabled ? 1 : 0);
                    saveBuffer[7] = (byte) (hintsEnabled ? 1 : 0);
                    saveBuffer[8] = (byte) (tutorialEnabled ? 1 : 0);
                    saveBuffer[9] = (byte) difficulty;
                    writeInt(saveBuffer, 10, totalPoints);
                    for (int index = 0; index < 24; index++) {
                        saveBuffer[14 + index] = unlockedEpisodes[index];
                    }
                    saveBuffer[38] = (byte) (gameCompleted ? 1 : 0);
                    // bestScores, unlockedCount and the mode/slot/stage/step values are kept in
                    // one byte each.
                    saveBuffer[39] = (byte) bestScores[1];
                    saveBuffer[40] = (byte) (bonusUnlocked ? 1 : 0);
                    saveBuffer[41] = (byte) unlockedCount;
                    saveBuffer[42] = (byte) bestScores[0];
                    saveBuffer[43] = unlockedOutfits[0];
                    saveBuffer[44] = unlockedOutfits[1];
                    saveBuffer[45] = unlockedOutfits[2];
                    saveBuffer[46] = unlockedOutfits[3];
                    saveBuffer[47] = unlockedOutfits[4];
                    for (int index = 0; index < 8; index++) {
                        saveBuffer[48 + index] = achievements[index] ? (byte) 1 : (byte) 0;
                    }
                }
                if (gameState) {
                    int first = firstPlayer;
                    int second = secondPlayer;
                    if (!chapterOnly) {
                        writeInt(saveBuffer, 56, players[first].money);
                        writeInt(saveBuffer, 60, players[second].money);
                        writeInt(saveBuffer, 64, players[first].score);
                        writeInt(saveBuffer, 68, players[second].score);
                        saveBuffer[72] = players[first].cards[0];
                        saveBuffer[73] = players[first].cards[1];
                        saveBuffer[74] = players[first].cards[2];
                        saveBuffer[75] = players[second].cards[0];
                        saveBuffer[76] = players[second].cards[1];
                        saveBuffer[77] = players[second].cards[2];
                        writeInt(saveBuffer, 80, players[first].itemCount);
                        // Bytes 78 and 79 are not written.
                        writeInt(saveBuffer, 84, players[second].itemCount);
                        saveBuffer[88] = (byte) (players[first].marked ? 1 : 0);
                        saveBuffer[89] = (byte) (players[second].marked ? 1 : 0);
                    }
                    writeInt(saveBuffer, 90, Story.chapter);
                    if (!chapterOnly) {
                        saveBuffer[94] = (byte) (truceActive ? 1 : 0);
                        writeInt(saveBuffer, 95, truceOwner);
                        writeInt(saveBuffer, 99, currentLocation);
                        writeInt(saveBuffer, 103, targetLocation);
                        writeInt(saveBuffer, 107, levelState[5]);
                        writeInt(saveBuffer, 111, levelState[6]);
                        writeInt(saveBuffer, 116, turnCounter);
                    }
                    // Byte 115 sits between the int at 111 (bytes 111 to 114) and the int at 116
                    // (bytes 116 to 119). It is written even when chapterOnly is set. Moving
                    // either int would overlap it.
                    saveBuffer[115] = (byte) (inProgress ? 1 : 0);
                }
                // Only the first enumerated record is ever rewritten. A new record is added only
                // when the store is empty.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, and the load
                // returns false with every field unchanged.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                // A record shorter than 120 bytes is ignored and the method falls through to
                // return false.
                if (record.length >= 120) {
                    System.arraycopy(record, 0, saveBuffer, 0, record.length);
                    if (!gameState) {
                        savedMode = saveBuffer[0];
                        savedSlot = saveBuffer[1];
                        savedStage = saveBuffer[2];
                        savedStep = saveBuffer[3];
                        soundEnabled = saveBuffer[4] == 1;
                        musicEnabled = saveBuffer[5] == 1;
                        vibrationEnabled = saveBuffer[6] == 1;
                        hintsEnabled = saveBuffer[7] == 1;
                        tutorialEnabled = saveBuffer[8] == 1;
                        difficulty = saveBuffer[9];
                        totalPoints = readInt(saveBuffer, 10);
                        // The rank is the index of the first threshold still above totalPoints, or
                        // 4 when all are reached. For example, 5000 points is past 1500 and 4500
                        // but below 9300, so the rank is 2.
                        rank = 4;
                        for (int index = 0; index < rankThresholds.length; index++) {
                            if (totalPoints < rankThresholds[index]) {
                                rank = index;
                                break;
                            }
                        }
                        for (int index = 0; index < 24; index++) {
                            unlockedEpisodes[index] = saveBuffer[14 + index];
                        }
                        gameCompleted = saveBuffer[38] == 1;
                        bestScores[1] = saveBuffer[39];
                        bonusUnlocked = saveBuffer[40] == 1;
                        // unlockedCount is read unsigned, 0 to 255. The other single-byte values
                        // are read back signed.
                        unlockedCount = saveBuffer[41] & 0xff;
                        bestScores[0] = saveBuffer[42];
                        unlockedOutfits[0] = saveBuffer[43];
                        unlockedOutfits[1] = saveBuffer[44];
                        unlockedOutfits[2] = saveBuffer[45];
                        unlockedOutfits[3] = saveBuffer[46];
                        unlockedOutfits[4] = saveBuffer[47];
                        for (int index = 0; index < 8; index++) {
                            achievements[index] = saveBuffer[48 + index] == 1;
                        }
                    }
                    if (gameState) {
                        int first = firstPlayer;
                        int second = secondPlayer;
                        if (!chapterOnly) {
                            players[first].money = readInt(saveBuffer, 56);
                            players[second].money = readInt(saveBuffer, 60);
                            players[first].score = readInt(saveBuffer, 64);
                            players[second].score = readInt(saveBuffer, 68);
                            players[first].cards[0] = saveBuffer[72];
                            players[first].cards[1] = saveBuffer[73];
                            players[first].cards[2] = saveBuffer[74];
                            players[second].cards[0] = saveBuffer[75];
                            players[second].cards[1] = saveBuffer[76];
                            players[second].cards[2] = saveBuffer[77];
                            players[first].itemCount = readInt(saveBuffer, 80);
                            players[second].itemCount = readInt(saveBuffer, 84);
                            players[first].marked = saveBuffer[88] == 1;
                            players[second].marked = saveBuffer[89] == 1;
                        }
                        Story.chapter = readInt(saveBuffer, 90);
                        if (!chapterOnly) {
                            truceActive = saveBuffer[94] == 1;
                            truceOwner = readInt(saveBuffer, 95);
                            currentLocation = readInt(saveBuffer, 99);
                            targetLocation = readInt(saveBuffer, 103);
                            levelState[5] = readInt(saveBuffer, 107);
                            levelState[6] = readInt(saveBuffer, 111);
                            turnCounter = readInt(saveBuffer, 116);
                        }
                        inProgress = saveBuffer[115] == 1;
                    }
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
            System.gc();
        }
        return false;
    }

    // Restores default settings and progress and writes them to the record store.
    static final void resetSaveData() {
        savedMode = 0;
        savedSlot = -1;
        savedStage = 0;
        savedStep = 0;
        soundEnabled = true;
        musicEnabled = true;
        vibrationEnabled = true;
        hintsEnabled = true;
        tutorialEnabled = true;
        difficulty = 1;
        totalPoints = 0;
        for (int index = 0; index < 24; index++) {
            unlockedEpisodes[index] = 0;
        }
        unlockedEpisodes[0] = 1;
        unlockedCount = 1;
        bestScores[0] = 0;
        for (int index = 0; index < unlockedOutfits.length; index++) {
            unlockedOutfits[index] = 0;
        }
        unlockedOutfits[0] = 1;
        for (int index = 0; index < 8; index++) {
            achievements[index] = false;
        }
        // Saving and then loading again also recomputes rank from the reset totalPoints.
        accessSettings(true);
        accessSettings(false);
    }

    static final void initLevelState(boolean release) {
        // release only drops the array, and no other level field is touched.
        if (release) {
            levelState = null;
            return;
        }
        // levelState[5] depends on the chapter: 2 for chapters 0 to 7, 0 for chapters 8 to 15
        // (tier 1), and 1 for chapter 16 and up (tier 2). For example, chapter 8 gives 8 + 1 = 9,
        // so tier 1.
        levelState = new int[15];
        levelTier = 0;
        levelState[5] = 2;
        if (Story.chapter + 1 >= 17) {
            levelTier = 2;
            levelState[5] = 1;
        } else if (Story.chapter + 1 >= 9) {
            levelTier = 1;
            levelState[5] = 0;
        }
        levelState[6] = 0;
        levelState[9] = 0;
        levelState[10] = 0;
        levelSelection = -1;
        levelState[13] = -255;
        levelState[14] = 0;
    }

    static final int addHours(int hour, int delta) {
        return wrapInRange(hour, delta, 0, 23);
    }
}
