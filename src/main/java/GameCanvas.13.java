import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	static int state;
	static int frameCounter;
	static boolean paused;
	static boolean loadFailed;

	static Unit[] units;

	static int screenId;

	static int animStep = 0;

	static int loadStep2;

	static Font[] panels;

	static boolean hasFocus;

	static int lastKey;

	static int playerIndex;
	static int opponentIndex;

	static boolean allReady;

	static int aiTimer;
	static boolean aiFlip = false;
	static boolean isEnding;
	static boolean hasEnded;
	static int timerStart;

	static int lastTick;
	static boolean fireDown;
	static boolean isLoading = false;

	static int comboCount = 0;

	static boolean clearFlag = true;

	static boolean forceMove;
	static int[] priceLevels = { 10, 15, 20, 25, 30, 0 };
	static boolean finished;

	static int startTime;

	static int bestScore;

	static int attackerIndex;
	static int defenderIndex;
	static int activeIndex2;

	static int chargeA;
	static int bannerY;
	static boolean canCounterAttack;

	// ---- AI 系統 ----

	static int[] aiState;
	static int[][] moveTables;
	static byte[][] moveRanges;
	static byte[] baseWeights;
	static int[][] patterns;
	static byte[] rangeTable;
	static byte[] hitRanges;
	static byte[] scoreTable2;
	static byte[] moveIds;
	static byte[] minRanges;
	static byte[] flagTable;
	static int[] moveScores;
	static int bestOffset;
	static boolean forceAttack;
	static int difficulty;
	static boolean hasMenu;
	static int focusIndex;
	static int moveDistance;
	static int priceTier;

	static byte[] keyStates;

	static long clock;

	/**
	 * Scales linearly from base toward d as GameData.turn moves from diff to diff+span. The result
	 * is not clamped outside that range. Example: interpolate(3, 1, 0, 8) at turn 4 gives 3 +
	 * (-2*4)/8 = 2.
	 */
	static final int interpolate(int base, int d, int diff, int span) {
		return base + (d - base) * (GameData.turn - diff) / span;
	}

	static final boolean meetsThreshold(int idx, int lo, int hi) {
		return aiState[idx] >= pickAround(lo, hi);
	}

	/**
	 * Picks the AI's plan for a turn. aiState[6] is the phase and aiState[5] the pattern, and both
	 * index the AI tables, so they must stay within those tables' row counts.
	 */
	static final void planMove(boolean moving, boolean trivial, boolean skipBest) {

		Unit aUnit = units[attackerIndex];
		Unit dUnit = units[defenderIndex];

		if (skipBest) {
			aiState[11] = searchPathPreserved(aUnit, aUnit.anim, aUnit.flip, aUnit.frame, aUnit.pos[0] >> 6,
					aUnit.pos[1] >> 6, aUnit.stepsLeft, aUnit.dir, 64, 1, null);
			// The 32768 "unreachable" value is not halved, so it can still be recognised later.
			if (aiState[11] != 32768) {
				aiState[11] = aiState[11] / 2;
			}

			aiState[1] = searchPathPreserved(dUnit, dUnit.anim, dUnit.flip, dUnit.frame, dUnit.pos[0] >> 6,
					dUnit.pos[1] >> 6, dUnit.stepsLeft, dUnit.dir, 64, 1, null);
			if (forceMove) {
				aiState[1] = aiState[11];
			} else if (aiState[1] != 32768) {
				aiState[1] = aiState[1] / 2;
			}

			// aiState[4] becomes 2 when the attacker's cost (aiState[11]) is larger and 1
			// otherwise. aiState[0] keeps only the size of the gap.
			int gap = Math.abs(aiState[11] - aiState[1]);

			if (aiState[11] != aiState[1] && !forceMove) {
				if (aiState[11] > aiState[1]) {
					aiState[0] = -gap;
				} else {
					aiState[0] = gap;
				}
			} else {
				aiState[0] = 0;
			}

			aiState[2] = chargeA;
			aiState[3] = bannerY;

			aiState[4] = (aiState[0] >= 0) ? 1 : 2;
			aiState[7] = GameData.turn;
			aiState[8] = 0;

			aiState[0] = Math.abs(aiState[0]);
		}

		boolean canRandom = trivial;
		int fallbackPattern = -1;
		int nextPhase = -1;

		if (canRandom) {
			switch (aiState[6]) {
			case -1:
				nextPhase = 1;
				break;
			case 0: {
				int pick = 0;
				int cnt = 8;
				if (difficulty == 1) {
					pick = 9;
					cnt = 7;
				} else if (difficulty == 2) {
					pick = 17;
					cnt = 6;
				}

				int curMax = interpolate(3, 1, pick, cnt);

				int minV = pickAround(10, 3);
				int clampV = pickAround(1, 5);
				boolean timeOut = meetsThreshold(9, curMax, curMax);

				if (timeOut || !(meetsThreshold(1, clampV, clampV) && meetsThreshold(11, clampV, clampV)
						&& (aiState[4] != 1 || !meetsThreshold(0, minV, minV)) && aiState[2] == 0)) {
					nextPhase = 1;
				}
				break;
			}
			case 1:
				if (aiState[1] <= pickAround(5, 1)) {
					nextPhase = 2;
					aiState[12] = 0;
				}
				break;
			case 2:
				nextPhase = 1;
				aiState[12] = 0;
				break;
			default:
				break;
			}
		}

		// On a phase change the counter in aiState[9] restarts. Otherwise it counts the non-moving
		// turns spent in the same phase.
		if (nextPhase != -1) {
			aiState[6] = nextPhase;
			aiState[9] = 0;

			if (nextPhase == 1) {
				aiState[5] = 0;
			} else if (nextPhase == 2) {
				if (aUnit.charge >= dUnit.charge && GameData.turn != 0) {
					aiState[5] = 0;
				} else {
					aiState[5] = 3;
				}
			}
		} else if (!moving && canRandom) {
			aiState[9]++;
		}

		boolean canSearch = trivial;

		int[] actionRandom = { -1, -1, -1, -1 };
		int actionCount = 0;
		byte[] rangeRandom = { 0, 0, 0 };

		int attempt = 0;
		// With pattern 0 already set, attempt starts at 1, so the search makes one pass instead of
		// two.
		if (aiState[5] == 0) {
			attempt = 1;
		}

		int counterId = 0;

		rangeRandom[0] = (byte) pickAround(3, 8);

		if (!trivial) {
			if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[0], rangeRandom[0])) {
				aiState[5] = 2;
			}

			if (aiState[4] == 1 && meetsThreshold(0, 7, 7)) {
				aiState[5] = 1;
				fallbackPattern = 2;
				counterId = 1;
			}
		}

		if (canSearch) {
			while (attempt < 2) {
				fillInts(actionRandom, -1);
				actionCount = 0;

				switch (aiState[5]) {
				case 0:
					rangeRandom[1] = (byte) pickAround(3, 5);
					rangeRandom[2] = (byte) pickAround(10, 10);
					if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])
							&& meetsThreshold(1, rangeRandom[2], rangeRandom[2])) {
						actionCount++;
						actionRandom[0] = 2;
					}

					rangeRandom[1] = (byte) pickAround(6, 1);
					rangeRandom[2] = (byte) pickAround(6, 6);
					if (aiState[4] == 1 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])
							&& meetsThreshold(1, rangeRandom[2], rangeRandom[2])) {
						actionRandom[actionCount++] = 1;
					}
					break;
				case 1:
					if (trivial) {
						rangeRandom[1] = (byte) pickAround(2, 5);
					} else {
						rangeRandom[1] = 0;
					}

					if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])) {
						actionCount++;
						actionRandom[0] = 0;
					}

					rangeRandom[1] = (byte) pickAround(5, 1);
					if (!meetsThreshold(0, rangeRandom[1], rangeRandom[1]) && aiState[4] == 1) {
						actionRandom[actionCount++] = 0;
					}
					break;
				case 2:
					rangeRandom[1] = (byte) pickAround(6, 1);
					if (aiState[4] == 1 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])) {
						actionCount++;
						actionRandom[0] = 0;
					}

					rangeRandom[1] = (byte) pickAround(1, 5);
					if (!meetsThreshold(0, rangeRandom[1], rangeRandom[1]) && aiState[4] == 2) {
						actionRandom[actionCount++] = 0;
					}
					break;
				case 3:
				case 4:
					break;
				default:
					break;
				}

				if (actionCount > 0) {
					for (int pg = 0; pg < actionCount; pg++) {
						int pv = actionRandom[pg];
						for (int pk = 0; pk < moveTables[aiState[6]].length; pk++) {
							if (pv == moveTables[aiState[6]][pk]) {
								aiState[5] = pv;
								// Setting pg to actionCount and then breaking leaves both loops at
								// the first candidate listed in moveTables for the current phase.
								pg = actionCount;
								break;
							}
						}
					}
				}

				if (aiState[5] == 0) {
					attempt++;
					continue;
				}

				// Any pattern other than 0 ends the search at once.
				attempt = 5;
			}
		} else if (counterId == 0) {
			fallbackPattern = 0;
			if (aiState[5] == 2) {
				fallbackPattern = 1;
			}
		}

		forceAttack = false;
		if (!moving && trivial) {
			forceAttack = GloftDEHO.random(0, 101) <= pickAround(rangeTable[aiState[5] * 2 + 0],
					rangeTable[aiState[5] * 2 + 1]);
		}

		if (moving) {
			// baseWeights holds a (lo, hi) pair for each entry in priceLevels, so it needs 12
			// entries. The last level costs 0 and is never removed by the money check.
			byte[] weightPool = new byte[baseWeights.length];
			for (int j = 0; j < weightPool.length; j++) {
				weightPool[j] = baseWeights[j];
			}

			if (aiState[5] == 2) {
				weightPool[3] = 0;
				weightPool[2] = 0;
				weightPool[5] = 0;
				weightPool[4] = 0;
				weightPool[7] = 1;
				weightPool[6] = 1;
				weightPool[9] = 0;
				weightPool[8] = 0;
			}

			if (aiState[5] == 1) {
				weightPool[3] = 3;
				weightPool[2] = 3;
				weightPool[5] = 3;
				weightPool[4] = 3;
				weightPool[7] = 2;
				weightPool[6] = 2;
				weightPool[8] = 1;
				weightPool[9] = 2;
			}

			if (units[opponentIndex].status != 0) {
				weightPool[5] = 0;
				weightPool[4] = 0;
				weightPool[9] = 0;
				weightPool[8] = 0;
			}

			int totalWeight = 0;

			for (int l = 0; l < priceLevels.length; l++) {
				if (priceLevels[l] > units[playerIndex].money) {
					weightPool[l * 2 + 1] = 0;
					weightPool[l * 2] = 0;
				}
				totalWeight += pickAround(weightPool[l * 2], weightPool[l * 2 + 1]);
			}

			int ran = GloftDEHO.random(0, totalWeight + 1);
			int run2 = 0;
			// If no running sum goes above ran, the last tier, 5, is kept.
			priceTier = 5;

			for (int w = 0; w < (weightPool.length / 2); w++) {
				run2 += pickAround(weightPool[w * 2], weightPool[w * 2 + 1]);
				if (ran < run2) {
					priceTier = w;
					break;
				}
			}
		}

		focusIndex = -1;

		if (moving) {
			int activeItems = 0;
			int ourItems = 0;
			int mustUseItem = 0;

			for (int m = 0; m < dUnit.items.length; m++) {
				if (dUnit.items[m] != 0) {
					activeItems++;
				}
			}

			for (int n = 0; n < aUnit.items.length; n++) {
				if (aUnit.items[n] != 0) {
					ourItems++;
				}
			}

			if (pickAround(hitRanges[aiState[5] * 2], hitRanges[aiState[5] * 2 + 1]) > GloftDEHO.random(0, 101)) {
				mustUseItem = 1;
			}

			if (activeItems > 0 && mustUseItem != 0) {
				byte[] itemWeights = new byte[18];

				for (int k = 0; k < 18; k++) {
					// scoreTable2 rows hold 18 (lo, hi) pairs, giving a stride of 36 for each
					// pattern.
					itemWeights[k] = (byte) pickAround(scoreTable2[aiState[5] * 36 + k * 2],
							scoreTable2[aiState[5] * 36 + (k * 2 + 1)]);
				}

				if (aUnit.money < 10) {
					itemWeights[10] = 0;
					itemWeights[17] = 0;
				}

				if (aUnit.money < 20) {
					itemWeights[9] = 0;
				}

				if (aUnit.charge <= 0 || difficulty == 0) {
					itemWeights[11] = 0;
				}

				if (aiState[1] <= 3) {
					itemWeights[5] = 0;
				}

				if (aiState[4] == 2 || aiState[0] == 0) {
					itemWeights[4] = 0;
				}

				if (ourItems <= 0) {
					itemWeights[12] = 0;
				}

				if (aiState[4] == 2 && aiState[11] > 6) {
					itemWeights[15] = 0;
				}

				if (units[playerIndex].acted == false) {
					itemWeights[1] = 0;
					itemWeights[2] = 0;
				}

				if (canCounterAttack) {
					itemWeights[2] = 0;
					itemWeights[14] = 0;

					if (activeIndex2 != playerIndex) {
						itemWeights[0] = 0;
						itemWeights[1] = 0;
						itemWeights[4] = 0;
						itemWeights[5] = 0;
					} else {
						itemWeights[8] = 0;
					}
				}

				if (units[opponentIndex].status != 0) {
					itemWeights[6] = 0;
					itemWeights[7] = 0;
					itemWeights[8] = 0;
					itemWeights[10] = 0;
					itemWeights[4] = 0;
				}

				int totalItemW = 0;
				for (int wi = 0; wi < 18; wi++) {
					totalItemW += itemWeights[wi];
				}

				if (totalItemW > 0) {
					int ranItem = GloftDEHO.random(0, totalItemW) + 1;
					int runItem = 0;
					int ii = 0;

					for (; ii < 18; ii++) {
						runItem += itemWeights[ii];
						if (ranItem <= runItem) {
							break;
						}
					}
					// The item is stored as an index plus one, so 0 in a slot stays "no item".
					dUnit.items[0] = (byte) (ii + 1);
					focusIndex = 0;
				} else {
					focusIndex = -1;
				}
			}
		}

		hasMenu = false;

		int foundIndex = 0;
		boolean hasSpecial = false;

		for (int r2 = 0; r2 < moveIds.length; r2++) {
			if (moveIds[r2] == aiState[5]) {
				// moveIds, minRanges and flagTable share this pair index.
				foundIndex = r2 * 2;
				hasSpecial = true;
				break;
			}
		}

		if (hasSpecial && pickAround(minRanges[foundIndex], minRanges[foundIndex + 1]) <= GloftDEHO.random(0, 11)) {
			hasSpecial = false;
		}

		if (hasSpecial && !meetsThreshold(0, flagTable[foundIndex], flagTable[foundIndex + 1])) {
			hasSpecial = false;
		}

		if (hasSpecial) {
			hasMenu = true;
		}

		if (!moving) {
			int steps = 6;

			if (trivial) {
				if (aiState[5] == 2) {
					steps = 4;
				}

				if (aiState[5] == 3) {
					steps = 3;
				}
			}

			if (trivial) {
				searchPathPreserved(dUnit, dUnit.anim, dUnit.flip, dUnit.frame, dUnit.pos[0] >> 6, dUnit.pos[1] >> 6,
						dUnit.stepsLeft, dUnit.dir, steps * 2, 2, null);
			} else {
				searchPathPreserved(aUnit, aUnit.anim, aUnit.flip, aUnit.frame, aUnit.pos[0] >> 6, aUnit.pos[1] >> 6,
						aUnit.stepsLeft, aUnit.dir, steps * 2, 2, null);
			}

			// moveItems keeps the raw tile values, because moveScores is overwritten with weights
			// below.
			int[] moveItems = new int[moveScores.length];

			int totalSlots = 0;
			int treasureZone = 0;

			if (trivial) {
				treasureZone = aiState[5];
			} else {
				treasureZone = fallbackPattern;
			}

			if (treasureZone != 0) {
				for (int z = 0; z < steps; z++) {
					int[] zoneWeights = patterns[treasureZone];
					moveItems[z] = moveScores[z];

					int mapVal = moveScores[z];
					if (forceAttack && mapVal == 0) {
						mapVal = 3;
					}

					// aiState[13] holds the last chosen tile and aiState[14] its repeat count.
					// Once the repeats reach the moveRanges limit, that step's weight drops to 0.
					// The row is tile+1, so tile -1 uses row 0.
					if (aiState[13] == mapVal) {
						int maxVal = pickAround(moveRanges[moveScores[z] + 1][0], moveRanges[moveScores[z] + 1][1]);

						if (aiState[14] >= maxVal) {
							moveScores[z] = 0;
							continue;
						}
					}

					for (int z2 = 0; z2 < zoneWeights.length / 3; z2++) {
						if (zoneWeights[z2 * 3 + 0] == moveScores[z]) {
							moveScores[z] = pickAround(zoneWeights[z2 * 3 + 1], zoneWeights[(z2 * 3 + 2)]);
							break;
						}
					}

					if (treasureZone == 2 || treasureZone == 3) {
						// Zones 2 and 3 favour near steps and the others favour far ones. With
						// steps = 6, step 0 is multiplied by 6 in zones 2 and 3, but by 1
						// elsewhere.
						moveScores[z] *= (steps - 1 - z) + 1;
					} else {
						moveScores[z] *= z + 1;
					}
					totalSlots += moveScores[z];
				}

				int minStep = -1;
				if (treasureZone != 2 && !trivial) {
					if (difficulty == 0 && forceMove) {
						minStep = 3;
					} else if (difficulty == 1 && forceMove) {
						minStep = 2;
					}
				}

				int failed = GloftDEHO.random(0, totalSlots) + 1;
				int run = 0;
				int chosen = 0;

				for (int s = 0; s < steps; s++) {
					run += moveScores[s];
					// With minStep at -1 every step qualifies. With minStep at 3 the earliest
					// choice is step index 2, so moveDistance is at least 3. If no step qualifies,
					// chosen stays 0.
					if (s >= minStep - 1 && failed <= run) {
						chosen = s;
						break;
					}
				}
				moveDistance = chosen + 1;

				if (trivial && !moving) {
					if (forceAttack && moveItems[chosen] == -1) {
						moveItems[chosen] = 2;
					}

					if (aiState[13] == moveItems[chosen]) {
						aiState[14]++;
					} else {
						aiState[13] = moveItems[chosen];
						aiState[14] = 1;
					}
				}
			} else {
				moveDistance = GloftDEHO.random(1, 7);
				// -255 stands for "no previous tile", so the next pick starts a new repeat count.
				aiState[13] = -255;
				aiState[14] = 0;
			}
		}

		// forceMove lasts for one plan only.
		forceMove = false;
	}

	/**
	 * searchPath changes the unit's fields and the shared lastKey. This wrapper saves and restores
	 * them, along with hasFocus, so a trial walk leaves the real unit untouched.
	 */
	static final int searchPathPreserved(Unit unit, int anim, boolean flip, int frame, int startX, int startY,
			int stepsLeft, int dir, int budget, int mode, Unit target) {
		boolean savedFlip = unit.flip;
		int savedAnim = unit.anim;
		int savedKey = lastKey;
		int savedFrame = unit.frame;
		int savedDir = unit.dir;
		int savedSteps = unit.stepsLeft;
		boolean savedFocus = hasFocus;

		// A key of -1 makes the first junction search every branch.
		lastKey = -1;
		int result = searchPath(unit, anim, flip, frame, startX, startY, stepsLeft, dir, budget, mode, target, 0, 0);

		unit.flip = savedFlip;
		unit.anim = savedAnim;
		lastKey = savedKey;
		unit.frame = savedFrame;
		unit.dir = savedDir;
		unit.stepsLeft = savedSteps;
		hasFocus = savedFocus;

		return result;
	}

	/**
	 * Walks the unit's path from (startX, startY), moving the unit itself through advance. Mode 0
	 * stops on the target's tile and mode 1 on a tile of type 5; both return the step cost. Mode 2
	 * records the tiles it passes into moveScores and ends only when the budget runs out, so it
	 * always returns 32768. The value 32768 means no end was reached.
	 */
	static final int searchPath(Unit unit, int anim, boolean flip, int frame, int startX, int startY,
			int stepsLeft, int dir, int budget, int mode, Unit target, int cost, int depth) {

		boolean done = false;
		int dx = 0;
		int dy = 0;
		int x = startX;
		int y = startY;
		while (!done) {
			int tileX = x + dx;
			int tileY = y + dy;

			if (mode == 0) {
				if (tileX == (target.pos[0] >> 6) && tileY == (target.pos[1] >> 6)) {
					done = true;
				}
			} else if (mode == 1 && GameData.tileAt(tileX, tileY) == 5) {
				done = true;
			}

			if (stepsLeft == 0) {
				flip = true;
				anim = frame;
			}

			int length = GameData.links[anim].length;
			int[] branchCosts = { 0, 0, 0 };
			int bestBranch = 0;

			// A junction is a segment with more than one link, reached with no key chosen yet and
			// no steps left. branchCosts holds three entries, so a junction may offer at most
			// three links.
			if (length > 1 && lastKey == -1 && stepsLeft == 0) {
				if (mode == 2) {
					// Mode 2 takes the branch that the last depth-0 mode 1 search stored in
					// bestOffset. This is the same branch at every junction.
					lastKey = bestOffset;
					// Mode 1 subtracts 2 at a junction as well, so mode 2's step count and
					// moveScores slots stay in line with the mode 1 cost.
					cost -= 2;
					budget += 2;

					return searchPath(unit, anim, flip, frame, tileX, tileY, stepsLeft, dir, budget, mode, target,
							cost, depth + 1);
				} else {
					// try every branch and keep the cheapest
					for (int branch = 0; branch < length; branch++) {
						lastKey = branch;
						branchCosts[branch] = searchPath(unit, anim, flip, frame, tileX, tileY, stepsLeft, dir, budget,
								mode, target, 0, depth + 1);
						// The test uses <=, so a tie goes to the later branch.
						if (branchCosts[branch] <= branchCosts[bestBranch]) {
							bestBranch = branch;
						}
					}

					if (branchCosts[bestBranch] == 32768) {
						return 32768;
					}

					if (mode == 1 && depth == 0) {
						bestOffset = bestBranch;
					}

					// Branches are searched from cost 0, so the cost walked before the junction is
					// added back here.
					return cost + branchCosts[bestBranch] - 2;
				}
			} else {
				if (length <= 1) {
					lastKey = -1;
				}
			}

			unit.flip = flip;
			unit.anim = anim;
			unit.frame = frame;
			unit.dir = dir;
			unit.stepsLeft = stepsLeft;

			unit.advance(false);

			lastKey = -1;
			flip = unit.flip;
			anim = unit.anim;
			frame = unit.frame;
			dir = unit.dir;
			stepsLeft = unit.stepsLeft;

			// Directions 0 to 7 go round from +x. Directions 1 to 3 decrease y and directions 5 to
			// 7 increase it.
			switch (dir) {
			case 0:
				dx++;
				break;
			case 1:
				dx++;
				dy--;
				break;
			case 2:
				dy--;
				break;
			case 3:
				dx--;
				dy--;
				break;
			case 4:
				dx--;
				break;
			case 5:
				dx--;
				dy++;
				break;
			case 6:
				dy++;
				break;
			case 7:
				dx++;
				dy++;
				break;
			default:
				break;
			}

			stepsLeft--;
			cost++;

			if (mode == 2) {
				if (cost > 0 && cost % 2 == 0) {
					int tile = GameData.tileAt(startX + dx, startY + dy);
					// One tile is recorded for every two steps: cost 2 fills slot 0 and cost 4
					// fills slot 1. A budget of steps*2 therefore fills the first steps slots, and
					// moveScores must hold at least that many.
					moveScores[cost / 2 - 1] = tile;
				}
			}

			// The budget is checked only after a move, so a walk can take budget+1 steps before it
			// returns 32768.
			if (budget <= 0) {
				return 32768;
			}

			budget--;
		}

		if (mode == 0 || mode == 1) {
			return cost;
		} else {
			return 32768;
		}
	}

	static final void resetBattle() {
		// The indices are read before saveGameSlot, so the flags below are reset on the pair that
		// was active when this was called.
		int attacker1 = attackerIndex;
		int defender1 = defenderIndex;

		final boolean NO_DISPLAY = false;
		final boolean PRESERVE_POS = true;
		saveGameSlot(NO_DISPLAY, PRESERVE_POS);

		units[attacker1].actionState = 0;
		units[attacker1].actionId = -1;
		units[attacker1].moved = false;
		units[attacker1].acted = false;
		units[attacker1].defended = false;
		units[attacker1].countered = false;
		units[attacker1].usedItem = false;
		units[defender1].actionState = 0;
		units[defender1].actionId = -1;
		units[defender1].moved = false;
		units[defender1].acted = false;
		units[defender1].defended = false;
		units[defender1].countered = false;
		units[defender1].usedItem = false;

		chargeA = units[attacker1].charge;
		startTime = (int) clock;
	}

	static final boolean advanceAndCheck() {
		final boolean SAVE = false;
		final boolean FORCE_REBUILD = true;
		final boolean PRESERVE_POS = true;
		persistRecords(SAVE, FORCE_REBUILD, PRESERVE_POS);

		if (finished) {
			return true;
		}
		return false;
	}

	static final void resetRound() {
		finished = false;

		final boolean REBUILD = true;
		final boolean DEFEND = true;
		final boolean PRESERVE_POS = true;

		persistRecords(REBUILD, DEFEND, PRESERVE_POS);
	}

	static final void suspendTimer() {
		finished = true;
		int savedBest = bestScore;
		// The slot is saved with the elapsed time taken off, then the field is restored. Example:
		// best 300 with 120 elapsed saves 180, and the field stays 300.
		bestScore -= (int) clock - startTime;

		final boolean DISPLAY = true;
		final boolean PRESERVE_POS = true;
		saveGameSlot(DISPLAY, PRESERVE_POS);

		bestScore = savedBest;
	}

	final void processState() throws Exception {
		int haltKeys = 0;
		// States 0, 4 and 49 are exempt. In any other state a failed load pauses the game and
		// saves.
		if (loadFailed && state != 4 && state != 0 && state != 49) {
			paused = true;
			haltKeys = 1;
		}

		if (loadFailed && haltKeys == 1) {
			saveAndStart(state, screenId);
		}

		boolean prevPaused = paused;

		switch (state) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
		case 36: {
			updateLoadStage();
			break;
		}
		case 8: {
			updateGame();

			drawOverlay();

			if (screenId != 1) {
				break;
			}

			if (clearFlag) {
				drawOverlay();

				if (keyStates[14] < 0) {
					saveAndStart(state, screenId);
				}
			}
			clearFlag = true;
			break;
		}
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 21:
		case 22:
		case 23:
		case 29:
		case 30:
		case 31:
		case 32:
		case 43:
		case 44:
		case 45:
		case 48:
		case 49:
		case 50:
		case 58:
		case 59:
		case 60: {
			updateScreen();
			if (clearFlag) {
				drawOverlay();

				if (keyStates[14] < 0) {
					saveAndStart(state, screenId);
				}
			}
			// clearFlag is set again every frame, so a code path that clears it suppresses the
			// overlay for one frame only.
			clearFlag = true;
			break;
		}
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 33:
		case 34:
		case 35:
		case 46:
		case 51:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
			tick();

			if (screenId != 146 && screenId != 102) {
				drawOverlay();

				if (keyStates[14] < 0) {
					saveAndStart(state, screenId);
				}
			}
			break;
		}
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 47: {
			updateState();
			break;
		}
		default:
			break;
		}

		if (prevPaused == false && paused) {
			paused = true;
		} else if (prevPaused == true && paused) {
			paused = false;
		}

		// The flag is cleared every frame, so a failure is acted on only once.
		loadFailed = false;

	}
}
