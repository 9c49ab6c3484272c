/*
 * Runs the scrolling fight levels: it loads a map and its objects, steps the nearby characters
 * once per tick, resolves hits and pickups, and paints the tiles, sprites, effects and HUD.
 * Characters and items are short arrays of 42 slots kept in lists sorted by x, so a binary search
 * around the player limits the work to nearby entries. update advances the clock, pairs visible
 * sprites with their nearest opponent and moves them through moveSprite, applyMove and findPath,
 * while paint2 draws drawList and the effect lists that tryAttack fills. Menu choices in
 * applySelection switch maps, restart duel rounds, or park and restore a sub-map's sprite list
 * through the slot arrays.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapScene extends GameScreen {
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on later calls.
	 */
	public static final GameScreen getInstance(){
		return instance == null ? (instance = new MapScene()) : instance;
	}		
	
	protected final void applySelection(){
		switch(menuSelection){
			case 0:			
				// Loads the selected level and enters state -3, the state in which update runs the
				// level. The sound is deferred by setting soundPlayAfter 450 ms ahead.
				MapScene.loadMap();					
				playSound(2);							
				nextState = -3;
				soundPlayAfter = System.currentTimeMillis() + 450L;
				break;		
			case 1:
				nextState = -6;
				break;			    	
		    case 2 :
		    	if(levelWon) {
		    		playSound(4);
		    		// Sub-maps 8, 9 and 10 record their results under map 2, and map 7 records
		    		// under map 4.
		    		mapId = (byte) (((mapId == 2 || mapId == 8 || mapId == 9 || mapId == 10) ? 2 : (mapId == 4 || mapId == 7) ? 4 : mapId));
		    		// The score is player[7] plus the points still counting up in player[8]. Row
		    		// slot 1 is a running total, for example 300 here after 1200 before gives
		    		// 1500.
		    		GameScreen2.statValues[mapId][0] = (short) (player[7] + player[8]);
		    		GameScreen2.statValues[mapId][1] = (short) (GameScreen2.statValues[mapId][0] + (mapId > 0 ? GameScreen2.statValues[(mapId - 1)][1] : 0));
		    		GameScreen2.saveSettings();
		    		nextState = 8;
		    	}else{
		    		nextState = 0;
		    	}		    	
		    	// resetLevel leaves mapId alone, so the flag below still sees the map just played.
		    	// It becomes 1 only when that map was 0 and unlockedLevel is not above 0.
		    	resetLevel();		    		
		    	GameScreen2.noProgress = (byte) (1 - ((mapId <= 0 && GameScreen2.unlockedLevel <= 0) ? 0 : 1));	    		
		    	GameScreen2.cachedItems[4] = null;
		    	pendingSlot = pendingMapId = -1;
		    	break;		   		    	   
		    case 3:
		    	nextState = -4;
		    	break;	
		    case 4:
		    	if(pendingMapId != -1){
		    		// Leaving a slot map parks its state: the clock, the score, and the sprite
		    		// list itself together with the player's index in it. resetLevel then
		    		// allocates a fresh list, so the parked one stays intact for loadMap to
		    		// resume.
		    		if(mapId == 2 || mapId == 8 || mapId == 9 || mapId == 10) {
		    			savedTime = elapsedTime;
		    			savedScore = (short) (player[7] + player[8]);
		    			// sprites that are dying are frozen on their last frame
		    			for(int i = 0; i < sprites.size(); i++){
		    				short [] sprite = (short[])sprites.elementAt(i);
		    				// Dying sprites jump to their last frame with no delay left. On
		    				// return, the next moveSprite tick finishes their removal and their
		    				// drop.
		    				if(sprite[16] == 3){
		    					sprite[15] = (short) (spriteTable[sprite[10]][(sprite[16] << 1)+ 1] - 1);
		    					sprite[18] = 0;		    					
		    				}		    				
		    			}					
		    			slotLists[slotIndex] = sprites;
		    			slotIndexes[slotIndex] = player[38];		    			
		    		}
		    		loadMap();
		    		pendingSlot = pendingMapId = -1;
		    	}
		    	nextState = -3;
		    	break; 
		    case 5:  
		    	// Queues the current map's group head for loading (2 for sub-maps, 4 for map 7).
		    	// Case 4 performs the actual load.
		    	pendingMapId = (byte) (((mapId == 2 || mapId == 8 || mapId == 9 || mapId == 10) ? 2 : (mapId == 4 || mapId == 7) ? 4 : mapId));   	
		    	nextState = -5;
		    	break;
		    case 6:   
		    	nextState = -2;
		    	break;
		    case 7:
		    	// Starts another duel round. The counter rises, the clock restarts, and player and
		    	// rival are rebuilt 66 px apart around the map centre, keeping their health and
		    	// folding pending score into slot 7. createSprite counts the rival toward
		    	// enemyCount again.
		    	++progressCount;
		    	timerShownAt = elapsedTime = 0;
		    	sprites.removeAllElements();
		    	effects.removeAllElements();
		    	cameraPos[0] = scrollPos[0] = (short) (maxScroll[0] >> 1);
		    	cameraPos[1] = 134;
		    	short playerHealth = player[25];
		    	short score = (short) (player[7] + player[8]);
		    	player = createSprite(GameScreen2.playerType, 1, (mapBounds[0] - 66) >> 1, 134, 0, 0);
		    	// addSorted returns the list index. It must be stored in slot 38 so that
		    	// sortSprite and slot parking can find the sprite.
		    	player[38] = addSorted(player, sprites);
		    	player[25] = playerHealth;
		    	player[7] = score;
		    	short rivalHealth = rival[25];
		    	score = (short) (rival[7] + rival[8]);
		    	rival = createSprite(5, 0, (mapBounds[0] + 66) >> 1, 134, 0, 1);
		    	rival[38] = addSorted(rival, sprites);
		    	rival[25] = rivalHealth;
		    	rival[7] = score;		    	
		    	playSound(2);	
		    	soundPlayAfter = System.currentTimeMillis() + 100L;
		    	break;
		    case 8:
		    	// Slot 9 makes tryAttack ignore hits while it is above 0, and moveSprite lowers it
		    	// by one per tick. MAX_VALUE therefore keeps the player unhittable for 32767
		    	// ticks.
		    	player[9] = Short.MAX_VALUE;
		    	break;
		    default:
		    	break;
		}
		// Restarting lastTime keeps the time spent in the menu out of elapsedTime on the next
		// update.
		lastTime = System.currentTimeMillis();	
	}
	
	protected final void leaveState() {
	}
	
	protected final void update() {
		if (state == -3) {			
			long now = System.currentTimeMillis();
			// Adding wall-clock deltas keeps the level clock in milliseconds whatever the frame
			// rate. Pickups and slot restores adjust it directly.
			elapsedTime += now - lastTime;
			lastTime = now;
			switch(mapId){
			case 0:
				// The map 0 duel is won only after more than two rounds, once the player's death
				// has finished (slot 13) and the rival is under half health. The rival's health is
				// raised back to a quarter of its maximum here; with its maximum of 80 the floor
				// is 20 and the win threshold is below 40.
				levelWon = (progressCount > 2 && player[13] == 1 && rival[25] < (rival[27] >> 1));
				if(rival[25] < (rival[27] >> 2)){
					rival[25] = (short) (rival[27] >> 2);
					rival[26] = 0;
				}
				break; 
			case 3:
				// While fewer than two enemies are counted, an id 6 enemy spawns at the right edge
				// on ticks within the first 5 s of each 10 s window.
				if((enemyCount < 2) && (elapsedTime % 10000L) < 5000L){
					short[] nSprite = createSprite(6, 0, mapBounds[0] - 16, 128, 0, 1);
					nSprite[38] = addSorted(nSprite, sprites);
				}
				// Map 3's slot 4 is negative, so with -120 the condition holds from 120 s on.
				// Winning still requires the player's finished death flag.
				levelWon = ((elapsedTime / 1000L) + levelSettings[(mapId << 3) + 4]) >= 0L && player[13] == 1;
				break;
			default:
				break;
			}						
			// A positive slot 4 is a time limit in seconds. Once it is reached with the player
			// alive, a timeout layout opens; map 0 uses its own layout arguments.
			if(player[25] > 0 && levelSettings[(mapId << 3) + 4] > 0 && (((elapsedTime / 1000L) - levelSettings[(mapId << 3) + 4]) >= 0L)){
				if(mapId == 0){
					setupLayout((short) 54, (short) 33, (short) -1, (short) 7, (short) -1);
				}else{
					setupLayout((short) 52, (short) 35, (short) 12, (short) 5, (short) 2);
				}
			}
			// The player's slot 13 is set when its dying animation ends. The layout shown then
			// depends on levelWon.
			if(player[13] == 1){
				if(levelWon){
					setupLayout((short) 38, (short) 33, (short) -1, (short) 2, (short) -1);
				}else{
					setupLayout((short) 52, (short) 35, (short) 12, (short) 5, (short) 2);
				}
			}
			// drawList is rebuilt from the visible sprites on every update and then drawn by
			// paint2. Clearing it first prevents duplicate entries.
			drawList.removeAllElements();
			// Range slots 0 and 1 receive the first and last index near the player. An empty list
			// yields 1 and 0, which gives a count of zero.
			computeVisibleRange(sprites, (byte) 0);
			short first = visibleRange[0];
			short last = visibleRange[1];
			short visibleSprites = (short) (last - first + 1);	
			// even slots hold a sprite, odd slots its nearest opponent
			short[][] visibleSpriteA = new short[visibleSprites << 1][];
			for(short i = 0; i < visibleSprites; i++){			
				visibleSpriteA[i << 1] = (short[]) sprites.elementAt(i + first);
				if(visibleSpriteA[i << 1][13] == 1)continue;
				// Visible sprites (slot 12 = 1) whose box meets the screen area, shifted into map
				// coordinates by the scroll, are queued for drawing in y order.
				if(visibleSpriteA[i << 1][12] == 1 && !isEmpty(intersectRect(makeRect(visibleSpriteA[i << 1][3], visibleSpriteA[i << 1][4], visibleSpriteA[i << 1][5], visibleSpriteA[i << 1][6]), offsetRect(middleBounds, scrollPos[0], 0, null), null))){
					insertDeferred(visibleSpriteA[i << 1]);
				}			
				// The search first walks the list in the facing direction; slot 11 = 0 means
				// facing right, which is increasing x. If nothing is found it searches once more
				// the other way.
				int offset = visibleSpriteA[i << 1][11] == 0 ? 1 : -1;
				for(short numAttempts = 0; numAttempts < 2 && offset != 0; numAttempts++) {
					// Only candidates nearer than 147 px, the half-width of the active window, are
					// accepted.
					short closest = 147;
					for(int j = i + offset + first; first <= j && j <= last; j += offset){
						short nextSprite[] = (short[]) sprites.elementAt(j);
						// Items (type 2) pair only with the player. Characters pair only with
						// active non-items of a different type.
						if((visibleSpriteA[i << 1][14] == 2 && nextSprite == player) || (visibleSpriteA[i << 1][14] != 2 && nextSprite[14] != 2 && nextSprite[13] == 0 && visibleSpriteA[i << 1][14] != nextSprite[14])){
							short[] relation = computeRelation(nextSprite, visibleSpriteA[i << 1]);
							short distance = relation[2] > relation[3] ? relation[2] : relation[3];
							if(distance < closest){
								closest = distance;
								visibleSpriteA[(i << 1) + 1] = nextSprite;
							}
						}
					}
					// Setting offset to zero ends the loop once a partner is found; otherwise the
					// direction flips for the second attempt.
					offset = (visibleSpriteA[(i << 1) + 1] == null ? -offset : 0);
				}				
			}
			if(state != -2){
				for (int i = 0; i < visibleSprites; i++) {
					if (visibleSpriteA[i << 1][13] == 1) continue;
					if (visibleSpriteA[i << 1][14] == 2) {
						// Items trigger when they touch the player, with both boxes widened by 2
						// px on each side.
						boolean verdict = (visibleSpriteA[(i << 1) + 1] == player  && !isEmpty(intersectRect(makeRect(visibleSpriteA[((i << 1) + 1)][3] - 2, visibleSpriteA[((i << 1) + 1)][4], visibleSpriteA[((i << 1) + 1)][5] + 2, visibleSpriteA[((i << 1) + 1)][6]), makeRect(visibleSpriteA[(i << 1)][3] - 2, visibleSpriteA[(i << 1)][4], visibleSpriteA[(i << 1)][5] + 2, visibleSpriteA[(i << 1)][6]), null)));
						if (verdict) {								
							switch (visibleSpriteA[i << 1][10]) {
								case 19:
									// Item 19 turns the level clock back 25 s, which adds that
									// much to a countdown. timerShownAt moves with it so the
									// once-a-second timer redraw keeps its rhythm.
									pickupCount++;
									visibleSpriteA[i << 1][13] = 1;
									elapsedTime -= 25000L;
									timerShownAt -= 25000L;
									break;
								case 20:
									// Item 20 is a gateway, used while the player holds up (slot
									// 30) and the item has slot 18 set. The player's slot 41 works
									// as a latch: it fires only from -1 and then flips, so acting
									// and rearming ticks alternate while up is held.
									if (visibleSpriteA[((i << 1) + 1)][30] == 1 && visibleSpriteA[(i << 1)][18] == 1) {
										if (visibleSpriteA[((i << 1) + 1)][41] == -1) {
											visibleSpriteA[((i << 1) + 1)][41] = 1;
											// A gateway numbered below goalCount sends the player
											// to the map in its slot 16 and records its number as
											// the slot to resume. Otherwise the level ends, won if
											// pickupCount is at least goalCount - 1, for example 5
											// of 6.
											if (visibleSpriteA[(i << 1)][19] < goalCount) {									
												setupLayout((short) (58 - (mapId == 2 ? 1 : 0)), (short) 28, (short) 29, (short) 3, (short) -1);
												pendingMapId = visibleSpriteA[(i << 1)][16];
												pendingSlot = visibleSpriteA[(i << 1)][19];												
											}else{
												levelWon = pickupCount >= goalCount - 1;
												setupLayout((short) (levelWon ? 38 : 42), (short) 33, (short) -1, (short) (levelWon ? 2 : -1), (short) -1);
											}
										}else{
											visibleSpriteA[((i << 1) + 1)][41] = -1;
										}
									}
									break;
								case 22:
									// Item 22 sets slot 23, which the ranged attack (action 6)
									// requires.
									visibleSpriteA[i << 1][13] = 1;
									visibleSpriteA[(i << 1) + 1][23] = 1;
									break;
								case 23:
									// Item 23 adds one shot to slot 24, capped at 9.
									visibleSpriteA[(i << 1) + 1][24] = (short) (visibleSpriteA[(i << 1) + 1][24] + (visibleSpriteA[(i << 1) + 1][24] < 9 ? 1 : 0));
									visibleSpriteA[i << 1][13] = 1;
									break;
								case 24:
									visibleSpriteA[i << 1][13] = 1;
									// Item 24 raises slot 22, which adds 5 to melee damage in
									// tryAttack while it is nonzero.
									visibleSpriteA[(i << 1) + 1][22] = (short) (visibleSpriteA[(i << 1) + 1][22] + 1);
									break;
								case 25: 
									// Item 25 feeds progressCount, which findPath checks when the
									// player reaches the exit.
									progressCount++;
									visibleSpriteA[i << 1][13] = 1;
									break;
								default:
									break;
							}	
						}	
					}else {
						moveSprite(visibleSpriteA[i << 1], visibleSpriteA[(i << 1) + 1]);
					}
				}
			}
			updateCamera(0);
			// keyDown[1] opens a menu layout and is cleared, so one press opens it once.
			if(keyDown[1]){
				setupLayout((short) 40, (short) 28, (short) 29, (short) 1, (short) -1);
				keyDown[1] = false;
			}
			requestRedraw();
		}
	}
	
	/**
	 * Steps one sprite by a tick. It commits the action requested through setAction and runs its
	 * counters down. It then moves the sprite and advances its animation. While the sprite idles,
	 * walks or is in action 4, it reads keys (player) or chooses synthetic keys (others). Finally
	 * it tests an attack against target.
	 */
	private static final void moveSprite(short []sprite, short [] target){
		// A pending request (slot 17) takes effect only if spriteTable gives that action a
		// non-negative first frame and the action differs from the current one (slot 16).
		if(sprite[17] != -1 && spriteTable[sprite[10]][sprite[17] << 1] >= 0 && sprite[17] != sprite[16]){
			// Cooldowns restart when an attack ends. Slot 20 covers melee (action 2) and slot 21
			// covers ranged (action 6), refilled from spriteInfo slots 1 and 3.
			switch(sprite[16]){
				case 2:
					sprite[20] = spriteInfo[(sprite[10] << 3) + 1];
					break;
				case 6:
					sprite[21] = spriteInfo[(sprite[10] << 3) + 3];
					break;
				default:
					break;
			}
			sprite[16] = sprite[17];
			sprite[15] = 0;
			sprite[18] = stateDelay[sprite[16]];
			switch(sprite[16]) {
				case 0:
					++sprite[15];
					break;	
				case 2:
					// Slot 19 counts the strikes left in this melee: one for id 2, otherwise
					// randomInt(2, 3).
					sprite[19] = (short) ((sprite[10] == 2) ? 1 : randomInt(2, 3));
					break;
				case 3:					
					// Dying clears horizontal movement. Id 9 instead gets a jump counter of 3 and
					// moves against its facing, so it hops backwards as it dies.
					sprite[32] = -1;
					sprite[33] = -1;
					if(sprite[10] == 9) {
						sprite[33] = (short) (sprite[11] == 1 ? 1 : 0);
						sprite[32] = (short) (sprite[11] == 0 ? 1 : 0);
						sprite[28] = 3;
					}
					if(sprite == player) { 
						vibrate();
						playSound(5);
					}else{
						playSound(6);
					}					
					break;
				case 5:
					// A jump starts with counter 6 in slot 28. It drifts horizontally in the sign
					// of slot 29, which the last left or right key set.
					sprite[28] = 6;
					sprite[33] = (short) (sprite[29] > 0 ? 1 : 0);
					sprite[32] = (short) (sprite[29] < 0 ? 1 : 0);
					break;
				default:
					break;
			}
		}
		// The request is consumed here, so a later tick needs a fresh setAction call.
		sprite[17] = -1;		
		// Counters decay toward zero: the frame delay, both attack cooldowns, invulnerability
		// (slot 9) and the knockback delay (slot 39, which rests at -1). The turning impulse in
		// slot 29 decays from either sign.
		if(sprite[18] > 0){
			sprite[18]--;
		}
		if(sprite[20] > 0){
			sprite[20]--;
		}
		if(sprite[21] > 0){
			sprite[21]--;
		}
		if(sprite[9] > 0){
			sprite[9]--;
		}
		if(sprite[39] > 0){
			sprite[39]--;
		}
		if(sprite[29] > 0){
			sprite[29]--;
		}
		if(sprite[29] < 0){
			sprite[29]++;
		}
		// Health at or below zero requests dying, which has the highest value in priorityTable.
		if(sprite[25] <= 0 && sprite[16] != 3){
			setAction(sprite, (short) 3);
		}
		// A grounded sprite overlapping its target gets slot 36 = 4 when it is to the left and 3
		// otherwise. The ground branch turns this into a 1 px push apart, for example 4 gives dx =
		// -1.
		if(target != null && sprite[2] == 0 && !isEmpty(intersectRect(makeRect(sprite[3], sprite[4], sprite[5], sprite[6]), makeRect(target[3], target[4], target[5], target[6]), null))){
			sprite[36] = (short) ((sprite[0] < target[0] ? 1 : 0) + 3);
		}
	
		// Each direction flag moves the sprite 2 px: slots 32 and 33 are left and right, slots 30
		// and 31 up and down.
		int dx = (sprite[33] - sprite[32]) * 2;
		int dy = (sprite[31] - sprite[30]) * 2;
		if(sprite[28] == 0 && sprite[2] <= 0){
			int push = (sprite[36] != 3 ? 0 - (sprite[36] == 4 ? 1 : 0) : 1);
			if(push != 0){
				dx = push;
			}
			sprite[36] = (sprite[36] != 3 && sprite[36] != 4 ? sprite[36] : 1);
		} else {
			// airborne: jump counter falls back towards the ground
			dx = (sprite[33] - sprite[32]) * 3;
			sprite[28]--;
			sprite[2] += sprite[28];
			if (sprite[2] <= 0){
				sprite[32] = 0;
				sprite[33] = 0;
				sprite[28] = 0;
				sprite[2] = 0;
			}
		}		
		applyMove(sprite, dx, dy);
		boolean canMove = sprite[30] == 1 || sprite[31] == 1 || sprite[32] == 1 || sprite[33] == 1;
		// spriteTable holds a (first frame, frame count) pair per action, so slot 2a + 1 is the
		// count for action a, and maxFrame is the last frame index.
		short maxFrame = (short) (spriteTable[sprite[10]][(sprite[16] << 1) + 1] - 1);
		switch(sprite[16]){
			case 0:
				if(sprite[18] == 0){
					if(canMove){
						// Facing follows slot 29: a positive value turns a left-facing sprite
						// right (slot 11 = 0), and a negative value does the reverse.
						if(sprite[11] == 1 && sprite[29] > 0){
							setDirection(sprite, 0);
						}else if(sprite[11] == 0 && sprite[29] < 0){
							setDirection(sprite, 1);
						}
						sprite[15]++;
						if(sprite[15] > maxFrame){
							sprite[15] = 0;
						}
						if(sprite[15] < 0){
							sprite[15] = maxFrame;
						}						
						sprite[18] = 2;
					}else if(!canMove){
						setAction(sprite, (short) 1);
					}
				}
				break;
			case 1:
				if(canMove){
					setAction(sprite, (short) 0);					
				}
				break;
			case 2:
				if(sprite[18] == 0){
					// Each strike alternates between frame 0 and a random frame from 1 to
					// maxFrame, spending one from slot 19 per random frame. With slot 19 = 2 the
					// frames run, for example, 3, 0, 2 and then idle. Slot 35 is cleared on each
					// change so the strike may hit again.
					if(sprite[19] > 0){
						sprite[35] = 0; 
						sprite[15] = (short) (sprite[15] <= 0 ? randomInt(1, maxFrame) : 0);
						sprite[19] = (short) (sprite[19] - (sprite[15] > 0 ? 1 : 0));
						sprite[18] = (short) ((sprite[15] > 0 ? 1 : 0) + 1);
						// The break skips the return below, so the attack test at the end runs
						// only on ticks where the frame changes. Case 6 follows the same pattern.
						break;
					}
					setAction(sprite, (short) 1);
				}
				return;
			case 3:
				// The death animation advances every 3 ticks. At the last frame the sprite is
				// marked finished (slot 13) and hidden (slot 12), and update then skips it.
				if(sprite[18] == 0 && sprite[15] < maxFrame){
					sprite[18] = 3;
					sprite[15]++;
				}else if(sprite[18] == 0 && sprite[15] == maxFrame){
					sprite[13] = 1;
					sprite[12] = 0;
					if(sprite != player && sprite[10] != 9){
						// Only ids 6, 7 and 8 lower enemyCount here. On map 4 a beaten non-player
						// drops item 25; elsewhere it drops an item when randomInt(0, 2) returns
						// 1, and the drop is always shots (item 23) once the player has the ranged
						// attack.
						if (sprite[10] == 8 || sprite[10] == 7 || sprite[10] == 6){
							--enemyCount;
						}
						short[] effect = null;
						if (mapId == 4) {
							effect = createActor(25, sprite[0], sprite[1]);
						}else if (randomInt(0, 2) == 1){
							effect = createActor((player[23] == 1 ? 23 : randomInt(22, 24)), sprite[0], sprite[1]);	
						}
						if(effect != null) {
							effect[38] = addSorted(effect, sprites);
						}							
					}					
				}
				break;
			case 4:
				// Action 4 lasts while key 13 (slot 34) is held.
				if(sprite[34] == 0){
					setAction(sprite, (short) 1);
				}
				break;
			case 5:
				if(sprite[18] == 0){
					if(sprite[15] < maxFrame){
						sprite[18] = 6;
						sprite[15]++;
						break;
					}
					setAction(sprite, (short) 1);
				}
				break;
			case 6:
				if(sprite[18] == 0){
					if(sprite[15] < maxFrame){
						sprite[35] = 0;
						sprite[18] = 3;
						sprite[15]++;
						// Sound 1 marks frame 1, the only frame at which the attack test fires for
						// action 6.
						if(sprite[15] == 1){
							playSound(1);
						}
						break;
					}
					setAction(sprite, (short) 1);
				}
				return;
			case 7:
				// knockback: push the sprite away until the counter runs out
				if (sprite[39] == 0){
					// Once the delay in slot 39 reaches 0, slot 40 drives one 2 px step per tick
					// away from the attacker, so 8 gives 16 px. Afterwards slot 39 becomes -1 so a
					// new knockback can start.
					if(sprite[40] != 0){
						if (sprite[40] > 0){
							sprite[33] = 1;
							sprite[32] = 0;
							sprite[31] = 0;
							sprite[30] = 0;
						}else{
							sprite[33] = 0;
							sprite[31] = 0;
							sprite[30] = 0;
							sprite[32] = 1;
						}
						sprite[40] -= sign(sprite[40]);
						break;
					}
					sprite[39] = -1;
					sprite[32] = 0;
					sprite[33] = 0;
					setAction(sprite, (short) 1);
				}
				break;
			default:
				break;
		}
		// A dead sprite still animates its death but reads no input and makes no attack.
		if(sprite[25] <= 0){
			return;
		}
		// Input is read only while the sprite idles, walks or is in action 4; other actions run to
		// their end first.
		if(sprite[16] == 1 || sprite[16] == 0 || sprite[16] == 4){
			boolean [] myKeys = keyDown;
			if(sprite != player){
				// Other sprites get a fresh key array here, so a key chosen below lasts one tick.
				myKeys = new boolean[15];
				short [] targetDistance = null;
				short [] chased;
				int activePlayer = 0;
				if(target != null){
					targetDistance = computeRelation(target, sprite);
					// With vertical overlap and a horizontal gap over 10 px, a sprite that has
					// ranged frames, the ranged flag and shots fires when randomInt(0, 99) returns
					// 50. When close or overlapping in x it uses melee; otherwise it chases.
					if(targetDistance[1] == 1 
							&& targetDistance[2] > 10 
							&& randomInt(0, 99) == 50 
							&& spriteTable[sprite[10]][12] >= 0
							&& sprite[23] == 1
							&& sprite[24] > 0){
							myKeys[7] = true;			
					}else if (targetDistance[1] == 1 && (targetDistance[2] < 2 || targetDistance[0] == 1)){
						myKeys[5] = true;
					}else{
						activePlayer = 1;
					}
				}
				if (activePlayer == 1){
					chased = target != null ? target : player;
					int [] intersectRect = intersectRect(makeRect(sprite[3], sprite[4], sprite[5], sprite[6]), makeRect(chased[3], chased[4], chased[5], chased[6]), null);
					// dirConflict is true when the two face each other. In that case horizontal
					// approach stops while their boxes already overlap in x.
					boolean dirConflict = (sprite[0] < chased[0] && sprite[11] == 0 && chased[11] == 1) || (sprite[0] > chased[0] && sprite[11] == 1 && chased[11] == 0);
					boolean moveLeft = sprite[0] > chased[0] && (intersectRect[0] > intersectRect[2] || !dirConflict);
					boolean moveRight = chased[0] > sprite[0] && (intersectRect[0] > intersectRect[2] || !dirConflict);
					boolean moveUp = sprite[1] - chased[1] > 2 && height(intersectRect) < 2;
					boolean moveDown = chased[1] - sprite[1] > 2 && height(intersectRect) < 2;
					// The chaser aligns vertically first, when y differs by more than 2 and the
					// boxes overlap less than 2 px in height. Only after that does it close in on
					// x.
					if(moveDown || moveUp){
						if(moveUp){
							myKeys[4] = true;
						}else if(moveDown){
							myKeys[10] = true;
						}
					}else if (moveLeft || moveRight){
						if(moveLeft){
							myKeys[6] = true;
						}else if(moveRight){
							myKeys[8] = true;
						}
					}				
				}
			}
			// Key indices map to flags: 4 up, 10 down, 6 left, 8 right, and 13 for action 4. Keys
			// 5, 7 and 9 request melee, ranged and jump.
			sprite[30] = (short) (myKeys[4] ? 1 : 0);
			sprite[31] = (short) (myKeys[10] ? 1 : 0);
			sprite[32] = (short) (myKeys[6] ? 1 : 0);
			sprite[33] = (short) (myKeys[8] ? 1 : 0);
			sprite[34] = (short) (myKeys[13] ? 1 : 0);
			// Walking takes precedence over attacks, and slot 29 = ±50 is an impulse that decays
			// over 50 ticks. For the player, myKeys is keyDown itself, so clearing an attack key
			// makes one press trigger one attack.
			if(myKeys[6]){
				sprite[29] = -50;
			} else if(myKeys[8]){
				sprite[29] = 50; 
			} else if (myKeys[5] && (sprite[20] == 0)){
				setAction(sprite, (short) 2);
				myKeys[5] = false;
			} else if (myKeys[7] && (sprite[21] == 0) && sprite[23] == 1 && sprite[24] > 0) {
				sprite[24]--;
				setAction(sprite, (short) 6);
				myKeys[7] = false;
			} else if (myKeys[9]){
				setAction(sprite, (short) 5);
				myKeys[9] = false;
			} else if (myKeys[13]){
				setAction(sprite, (short) 4);
			}
		}
		if(sprite[35] == 0){
			// && binds tighter than ||, so this means melee at any frame, or ranged at frame 1.
			// Slot 35, set after a hit, stops the same frame from hitting twice.
			if(target != null && (sprite[16] == 2 || sprite[16] == 6 && sprite[15] == 1)){ 
				if(tryAttack(sprite, target)){
					sprite[35] = 1;
				}
			}
		}
	}

	/**
	 * Records a requested action in slot 17 unless the request already pending has a higher value
	 * in priorityTable. Attacks are also refused while their cooldown runs. Example: a pending
	 * death (4) is not displaced by a jump (3), while equal priorities replace each other.
	 */
	private static final void setAction(short [] sprite, short action){
		if(
			(sprite[17] == -1 || priorityTable[sprite[17]] <= priorityTable[action]) && 
			((action == 2 && sprite[20] == 0) || (action == 6 && sprite[21] == 0) || (action != 6 && action != 2))
		){
			sprite[17] = action;
		}				
	}
	
	/**
	 * On a change of facing, rebuilds the collision box. The x extent comes from the current
	 * frame's bounds for that facing, and y becomes a 4 px strip around the foot line. New sprites
	 * start facing -1 so this always runs for them.
	 */
	private static final void setDirection(short [] sprite, int direction){
		if(sprite[11] != direction){
			sprite[11] = (short) direction;		
			int [] srect = getSpriteBounds(getFrame(sprite), direction);
			sprite[3] = (short) (sprite[0] + srect[0]);
			sprite[5] = (short) (sprite[0] + srect[2]);
			sprite[4] = (short) (sprite[1] - 2);
			sprite[6] = (short) (sprite[1] + 2);
		}
	}
	
	// binary search for the first and last sprite within reach of the player
	private static final void computeVisibleRange(Vector sprites, byte range){
		// An empty list returns first 1 and last 0, so callers loop zero times.
		if(sprites.size() == 0){						
			visibleRange[range] = 1;
			visibleRange[range + 1] = 0;
			return;
		}
		// The window is the player's x ± 147, clamped to the map. It is kept in minX and maxX for
		// findPath.
		minX = (short) Math.max(mapVoidArea[0], player[0] - 147);
		maxX = (short) Math.min(player[0] + 147, mapBounds[0]);
		int endIndex = sprites.size() - 1;
		short start = 0, end = (short) endIndex;
		short [] nMember = (short [])sprites.elementAt(start);
		short [] eMember = (short [])sprites.elementAt(end);
		while(end - start > 1){
			// start + end >> 1 parses as (start + end) >> 1. The search halves toward the first
			// entry past minX, and the check below moves start up when minX falls strictly between
			// the last two candidates.
			int middle = start + end >> 1;
			short [] cMember = (short [])sprites.elementAt(middle);
			if(cMember[0] > minX){
				eMember = cMember;
				end = (short) middle;				
			}else{
				nMember = cMember;
				start = (short) middle;
			}
			if(end - start == 1 && nMember[0] < minX && minX < eMember[0]){
				start = end;
			}			
		}		
		visibleRange[range] = start;
		end = (short) endIndex;
		// The second search keeps start as its lower bound and narrows toward the last entry
		// before maxX in the same way.
		while(end - start > 1){
			int middle = start + end >> 1;
			short [] cMember = (short [])sprites.elementAt(middle);
			if(cMember[0] < maxX){
				nMember = cMember;
				start = (short) middle;				
			}else{
				eMember = cMember;
				end = (short) middle;
			}
			if(end - start == 1 && nMember[0] < maxX && maxX < eMember[0]){
				end = start;
			}			
		} 		
		visibleRange[range + 1] = end;	
	}
	
	/**
	 * Compares two boxes through their intersection. Slot 0 is 1 when the intersection's left lies
	 * below its right, and slot 1 is 1 unless its top exceeds its bottom. Slot 2 is the distance
	 * between the edges each sprite faces with (the right edge when facing right). Slot 3 is the
	 * intersection height negated when negative, else 0.
	 */
	protected static final short [] computeRelation(short [] target, short [] member){
		short [] result = new short[4];
		result[2] = 147;
		result[3] = 147;
		int [] memberRect = makeRect(member[3], member[4], member[5], member[6]);
		int [] targetRect = makeRect(target[3], target[4], target[5], target[6]);
		int [] intersectRect = intersectRect(memberRect, targetRect, null);		
		result[2] = (short) Math.abs((target[11] == 0 ? targetRect[2] : targetRect[0]) - (member[11] == 0 ? memberRect[2] : memberRect[0]));
		result[3] = (short) Math.abs(Math.min(height(intersectRect), 0));
		result[0] = (short) (intersectRect[0] < intersectRect[2] ? 1 : 0);
		result[1] = (short) (1 - (intersectRect[1] > intersectRect[3] ? 1 : 0));
		return result;
	}
	
	/**
	 * Tests whether the attacker's strike reaches the target and applies it. Returns true when the
	 * strike counts as landed, including one rounded to no damage. Returns false when it is out of
	 * reach, finds no body part, or the target is invulnerable.
	 */
	private static final boolean tryAttack(short [] sprite, short [] target){
		if(target[9] > 0){
			return false;
		}
		int [] tintersectrect, intersectrect = null, s_range = null;
		boolean ranged = sprite[16] == 6;
		boolean facingRight = sprite[11] == 0;
		// Ranged reach runs 132 px ahead of the front edge (and 1 px behind it) with up to
		// randomInt(0, 4) px of vertical slack. Melee reach is the attacker's box widened by 2 px
		// on each side.
		intersectrect = ranged ? makeRect(sprite[(3 + (facingRight ? 2 : 0))] - (facingRight ? 1 : 132), sprite[4] - randomInt(0, 4), sprite[(3 + (facingRight ? 2 : 0))]+ (!facingRight ? 1 : 132), sprite[6] + randomInt(0, 4)) : makeRect(sprite[3] - 2, sprite[4], sprite[5] + 2, sprite[6]);
		tintersectrect = intersectRect(makeRect(target[3] - 2, target[4], target[5] + 2, target[6]), intersectrect, null);
		if(isEmpty(tintersectrect)){
			return false; 
		}
		if(ranged){
			// The shot is a 6 x 4 px box at the target's x, raised by the attacker's jump height
			// plus randomInt(0, 30).
			int shotY = sprite[1] - sprite[2] - randomInt(0, 30);
			s_range = makeRect(target[0] - 3, shotY, target[0] + 3, shotY + 4);
		} else {
			// For melee, the attacker's current frame is scanned as a list of glyph parts ending
			// at a negative entry. The first part numbered 182 or more gives the striking box,
			// mirrored when facing left and widened by 2 px each side. If there is none, s_range
			// stays null and the strike misses.
			int targetFrame = charStart[getFrame(sprite)];
			short glyph;
			for(; (glyph = charSequence[targetFrame]) >= 0 && s_range == null; targetFrame++){
				if (glyph >= 182) {
					short glyphWidth = glyphWidths[glyph];
					int glyphX = sprite[11] == 1 ? sprite[0] - (glyphWidth + (charOffsetX[targetFrame] << 1)) : sprite[0];
					s_range = offsetRect(makeRect(0, 0, glyphWidth + 4, glyphHeights[glyph]), glyphX + charOffsetX[targetFrame] - 2, sprite[1] + charOffsetY[targetFrame] - sprite[2], null);
				}
			}		
		}
		if(s_range != null){
			// Damage is spriteInfo slot 2 for ranged, or slot 0 for melee plus 5 with the slot 22
			// bonus. Away from difficulty 1 it shifts by 1: enemies (type 0) hit softer at 0 and
			// harder otherwise, and the player the reverse. Example: a player base of 5 with the
			// bonus at difficulty 0 gives 11 before randomInt(-1, 1) is added.
			int damage = (ranged ? spriteInfo[(sprite[10] << 3) + 2] : (spriteInfo[(sprite[10] << 3)] + (sprite[22] == 0 ? 0 : 5)));
			if(difficulty != 1 && sprite[14] == 0){
				damage += difficulty == 0 ? -1 : 1;
			}
			if(difficulty != 1 && sprite[14] == 1){
				damage += difficulty == 0 ? 1 : -1;
			}
			// A strike rounded to 0 or less still reports success, so slot 35 stops it repeating,
			// but it changes nothing.
			if(damage <= 0){
				return true;
			}
			if (damage > 1){
				damage += randomInt(-1, 1);
			}
			// The strike must also touch one of the target's glyph parts, scanned the same way.
			// Reaching the end of the list without a touch is a miss.
			int targetFrame = charStart[getFrame(target)];
			while(true){	
				short glyph;
				if ((glyph = charSequence[targetFrame]) < 0) {
					return false;
				}
				short glyphWidth = glyphWidths[glyph];
				int glyphX = target[11] == 1 ? target[0] - (glyphWidth + (charOffsetX[targetFrame] << 1)) : target[0];
				intersectrect = intersectRect(s_range, offsetRect(makeRect(0, 0, glyphWidth + 4, glyphHeights[glyph]), glyphX + charOffsetX[targetFrame] - 2, target[1] + charOffsetY[targetFrame] - target[2], null), null);
				if(!isEmpty(intersectrect)) {
					break;
				}
				targetFrame++;
			}						
			if(ranged){
				if(target == player){
					vibrate();
				}					
			}else{
				playSound(7);					
			}
			// Health drops, and the attacker's pending score in slot 8 grows; paint2 moves it into
			// slot 7 one point per frame. Slot 26 keeps the damage so the health bar shrinks
			// gradually.
			target[25] -= damage;
			sprite[8] += damage;
			target[26] = (short) damage;
			// Knockback skips ids 2 and 9 and targets already in one (slot 39 not -1). Its delay
			// is three ticks per strike the attacker has left in slot 19, and slot 40 = ±8 points
			// away from the attacker.
			if(target[10] != 2 && target[10] != 9 && target[39] == -1){
				setAction(target, (short) 7);					
				target[39] = (short) (sprite[19] * 3);
				target[40] = (short) (sign(target[0] - sprite[0]) * 8);					
			}
			StringBuffer string = new StringBuffer("-").append(damage);
			byte [] damageText = encodeText(string.toString());
			int [] crect = getSpriteBounds(getFrame(target), target[11]);
			// Popup fields: x, a y 10 px above the head, a lifetime of 12 frames, the text width,
			// and a colour chosen by the target's type.
			int [] mstats = new int [] {
					target[0],
					target[1] - target[2] - height(crect) - 10,
					12,
					measureText(1, damageText, 0, damageText.length),
					(target[14] == 1 ? 0x0000FF : 0xFF0F03)
			};
			Vector nProperties = new Vector();
			nProperties.addElement(mstats);
			nProperties.addElement(damageText);
			effects.addElement(nProperties);
			// A burst at the hit point lasts 4 frames. randomInt(1, 4) sparkles move against the
			// target's facing and fall until they reach its foot line, stored in their slot 5.
			int [] cBurst = new int[] {
					centerX(intersectrect),
					centerY(intersectrect),
					4
			};
			bursts.addElement(cBurst);
			for (int template = randomInt(1, 4), i = 0; i < template; i++){
				short [] nSparkle = new short [] {
						(short) centerX(intersectrect),
						(short) centerY(intersectrect),
						(short) (target[11] == 0 ? -randomInt(1, 8) : randomInt(1, 8)),
						(short) randomInt(1, 5),
						12,
						target[1]
				};
				sparkles.addElement(nSparkle);
			}				
			return true;
		}
		return false;
	}
	
    /**
     * The global frame index is the id's first frame (spriteInfo slot 6), plus the action's start
     * in spriteTable, plus the frame within the action.
     */
    private static final short getFrame(short[] sprite) {
		return (short) (spriteInfo[(sprite[10] << 3) + 6] + spriteTable[sprite[10]][sprite[16] << 1] + sprite[15]);
    }
	
	/**
	 * Decides how a move of (dx, dy) is applied. It returns 0 to block the move, with pendingRect
	 * describing the obstruction where one is known; otherwise it returns slot 36 for applyMove.
	 * It also detects the player reaching the exit.
	 */
	private static final short findPath(short [] sprite, int dx, int dy){
		int [] mArea = makeRect(mapVoidArea[0], mapVoidArea[1], mapBounds[0], mapBounds[1]);
		int [] srect = makeRect(sprite[3], sprite[4], sprite[5], sprite[6]);
		int [] destSrect = offsetRect(srect, dx, dy, null);
		int [] oLayout = makeRect(minX, 0, maxX, mapBounds[1]);
		int [] visibleSrect = intersectRect(oLayout, srect, null);
		int [] visibleDestRect = intersectRect(oLayout, destSrect, null);
		int [] mapDestRect = intersectRect(mArea, destSrect, null);
		// isFree means the moved box lies wholly inside the walkable area from mapVoidArea to
		// mapBounds. wasVisible and staysVisible mean the current and moved boxes lie wholly
		// inside the window minX to maxX.
		boolean isFree = !isEmpty(mapDestRect) && width(mapDestRect) == width(destSrect) && height(mapDestRect) == height(destSrect);	
		boolean wasVisible = !isEmpty(visibleSrect) && width(visibleSrect) == width(srect) && height(visibleSrect) == height(srect);
		boolean staysVisible = isFree && !isEmpty(visibleDestRect) && width(visibleDestRect) == width(destSrect) && height(visibleDestRect) == height(destSrect);	
		// When slot 0 is 2, the exit is the right map edge. It counts as won once progressCount is
		// above zero, or otherwise when enemyCount is 0; the assignment inside the condition
		// stores that second result.
		boolean reachedExit = (sprite == player && (levelSettings[(mapId << 3) + 0] == 2 && destSrect[2] >= mapBounds[0]));
		if(reachedExit){
			levelWon = progressCount > 0;
			if(levelWon || (levelWon = (enemyCount == 0))){				
				if(mapId == 4){
					getInstance().setupLayout((short) 67, (short) 33, (short) -1, (short) 3, (short) -1);												
					pendingMapId = 7;
				}else{
					getInstance().setupLayout((short) (mapId == 6 ? 41 : 38), (short) (mapId == 6 ? -1 : 33), (short) -1, (short) 2, (short) -1);
				}				
			}			
		}
		// Slot 37 stays 1 on a new sprite until it is first wholly inside the window, so sprites
		// placed outside can walk in. After that, moves leaving the window or the walkable area
		// are blocked.
		if(wasVisible && sprite[37] == 1){
			sprite[37] = 0;
		}		
		if(!staysVisible && sprite[37] == 0){			
			// On each side where clipping to the window changed the destination, the window edge
			// takes the place of the opposite edge. This roughly gives the slice of the
			// destination outside the window. pendingRect stays null when the sprite is wholly
			// outside.
			pendingRect = (isEmpty(visibleSrect) ? null : makeRect((destSrect[2] != visibleDestRect[2] ? visibleDestRect[2] : destSrect[0]), (destSrect[3] != visibleDestRect[3] ? visibleDestRect[3] : destSrect[1]), (destSrect[0] != visibleDestRect[0] ? visibleDestRect[0] : destSrect[2]), (destSrect[1] != visibleDestRect[1] ? visibleDestRect[1] : destSrect[3])));
			return 0;
		}				
		// Clipping to the map keeps tile indices in range. Tiles are 16 px, so x >> 4 is a column.
		intersectRect(destSrect, makeRect(0, 0, mapBounds[0], mapBounds[1]), destSrect);	
		for (int i = destSrect[1] >> 4; i <= destSrect[3] >> 4; i++){
			for (int j = destSrect[0] >> 4; j <= destSrect[2] >> 4; j++){
				// Any covered tile with a value below tileLimit blocks the move, and the first one
				// found ends the scan.
				if(tileMap[i][j] < tileLimit){
					intersectRect(makeRect(j << 4, i << 4, (1 + j) << 4, (1 + i) << 4), destSrect, pendingRect);								
					return 0;
				}
			}
		}
		if(pendingRect != null){
			intersectRect(pendingRect, destSrect, pendingRect);
		}
		return sprite[36] != 1 ? sprite[36] : 1;		
	}	
	
	/**
	 * Applies findPath's verdict: 1 moves by (dx, dy), and 2 mirrors dx. 0 with a pendingRect
	 * nudges the sprite away from its centre by |2 - width| and |2 - height| px, so a 6 px wide
	 * obstruction on the right pushes it 4 px left.
	 */
	private static final void applyMove(short [] sprite, int dx, int dy){
		int [] srect = makeRect(sprite[3], sprite[4], sprite[5], sprite[6]);
		switch(findPath(sprite, dx, dy)){
			case 0:
				if(pendingRect != null){
					int path1 = (centerX(srect) - centerX(pendingRect));
					int path2 = (centerY(srect) - centerY(pendingRect));
					int point = Math.abs(2 - width(pendingRect));
					int position = Math.abs(2 - height(pendingRect));
					shiftSprite(sprite, (short) (sign(path1) * point), (short) (sign(path2) * position));											
				}						
				break;
			case 1:
				shiftSprite(sprite, dx, dy);
				break;
			case 2:
				shiftSprite(sprite, -dx, dy);
				break;
			default:
				break;
		}
		// Both values are reset so the next sprite starts from a clean state.
		pendingRect = null;
		sprite[36] = 1;
	}
	
	// swaps the sprite with a neighbour to keep the list sorted by x
	private static final void sortSprite(short [] sprite, Vector sprites){
		// Only one neighbour per side is compared, so order is restored only when a move passes at
		// most one neighbour. At the list ends the neighbour index clamps to the sprite itself,
		// which does not swap.
		short index = sprite[38];
		short previous = (short) Math.max(0, index - 1);
		short next = (short) Math.min(sprites.size() - 1, index + 1);		
		short [] adjacent = (short [])sprites.elementAt(previous);								
		if(sprite[0] < adjacent[0]){
			sprite[38] = previous;
			adjacent[38] = index;
			sprites.setElementAt(adjacent, index);
			sprites.setElementAt(sprite, previous);
		}
		adjacent = (short [])sprites.elementAt(next);	
		if(adjacent[0] < sprite[0]){
			sprite[38] = next;
			adjacent[38] = index;
			sprites.setElementAt(adjacent, index);
			sprites.setElementAt(sprite, next);
		}				
	}
	
	/**
	 * Moves the position and the box together, then restores the list order.
	 */
	private static final void shiftSprite(short [] sprite, int dx, int dy){
		sprite[0] += dx;
		sprite[1] += dy;
		sprite[3] += dx;
		sprite[4] += dy;
		sprite[5] += dx;
		sprite[6] += dy;
		sortSprite(sprite, sprites);
	}
	
	/**
	 * Moves the target cameraPos to keep the player within a margin of the screen edges, then
	 * eases the drawn scrollPos toward it. The margin is 33 px on maps with slot 2 = 1 and 66 px
	 * otherwise; with 66 px on the 132 px view the player stays exactly centred.
	 */
	private static final void updateCamera(int axis){
		int viewEnd = axis == 0 ? 132 : 150;
		int viewStart = axis == 0 ? 0 : 75;
		int viewSize = axis == 0 ? 132 : 75;
		int toScroll  = ((levelSettings[(mapId << 3) + 2] == 1 ? (viewSize >> 1) : viewSize));
		toScroll = (toScroll >> 1);
		if(player[0] - cameraPos[axis] > viewEnd - toScroll){
			cameraPos[axis] = (short) (player[0] - (viewEnd - toScroll));
			if(cameraPos[axis] < 0){
				cameraPos[axis] = 0;
			}
			if(cameraPos[axis] > maxScroll[axis]){
				cameraPos[axis] = maxScroll[axis];
			}
		}		
		if(player[0] - cameraPos[axis] < viewStart + toScroll){
			cameraPos[axis] = (short) (player[0] - (toScroll + viewStart));
			if(cameraPos[axis] < 0){
				cameraPos[axis] = 0;
			}
			if(cameraPos[axis] > maxScroll[axis]){
				cameraPos[axis] = maxScroll[axis];
			}
		}
		// The scroll moves 2 px per frame, or 4 px when the gap exceeds half the margin; with a 66
		// px margin, a 40 px gap closes at 4 px.
		int difference = Math.abs(cameraPos[axis] - scrollPos[axis]);
		int amount = sign(cameraPos[axis] - scrollPos[axis]);
		int tStep = 2;
		scrollPos[axis] += amount * Math.min(difference, difference > (toScroll >> 1) ? tStep << 1 : tStep);
		scrollPos[axis] = (scrollPos[axis] < minScroll[axis] ? minScroll[axis] : scrollPos[axis]);
		scrollPos[axis] = (scrollPos[axis] > maxScroll[axis] ? maxScroll[axis] : scrollPos[axis]);
	}
	
	// redraws the one tile row or column that scrolled into the ring buffer
	private static final void updateTileCache(byte axis){
		// The offscreen buffer is a 10 x 10 ring of 16 px tiles. tileOrigin[axis] is the first
		// tile shown and tileOrigin[axis + 2] is the ring slot that holds it, while tileCache maps
		// each slot to a map column (0-9) or row (10-19).
		int distanceCalculation = 10;
		int offset = 10;
		byte newCacheOffset = (byte) (scrollPos[axis] >> 4);
		if(newCacheOffset != tileOrigin[axis]){
			byte column, slot;
			// Scrolling back, the start slot steps back with wrap and receives the newly exposed
			// column. Scrolling forward, the old start slot is refilled with the column 9 tiles
			// ahead, so an origin moving from 4 to 5 refills slot 0 with column 14.
			if(newCacheOffset < tileOrigin[axis]) {
				--tileOrigin[(axis + 2)];
				if(tileOrigin[(axis + 2)] < 0) {
					tileOrigin[(axis + 2)] = (byte) (distanceCalculation - 1);
				}
				column = newCacheOffset;
				slot = tileOrigin[(axis + 2)];
			}else {				
				slot = tileOrigin[(axis + 2)];
				++tileOrigin[(axis + 2)];
				if(tileOrigin[(axis + 2)] > distanceCalculation - 1) {
					tileOrigin[(axis + 2)] = 0;
				}				
				column = (byte) (newCacheOffset + distanceCalculation - 1);
			}			
			tileCache[slot + axis * 10] = column;			
			int tempX = 0, tempY = 0;
			tempX = (axis == 0 ? slot << 4 : tempX);
			tempY = (axis == 0 ? tempY : slot << 4);
			for(byte step = 0; step < offset; step++) {
				if(axis == 0) {
					tempY = (step << 4);
				}else {
					tempX = (step << 4);
				}				
				byte x = (byte) (axis == 0 ? slot : step);
				byte y = (byte) (axis == 0 ? step : slot);				
				// For axis 0 the slot is the x index and each step is a row, so one buffer column
				// is redrawn.
				byte tile = tileMap[tileCache[y + 10]][tileCache[x]];					
				// Tiles are drawn from image 6 + tileset, shifted by the tile's offsets and
				// clipped to its 16 px cell.
				drawImageAligned(offscreenGraphics, 6 + levelSettings[(mapId << 3) + 3], tempX - tileOffsetX[tile], tempY - tileOffsetY[tile], 0, makeRect(tempX, tempY, tempX + 16, tempY + 16));
			}			
		}
		tileOrigin[axis] = newCacheOffset;
	}

	/**
	 * Draws a frame in layers: tile buffer, scenery, the y-sorted drawList with health bars,
	 * bursts, damage popups, sparkles, item icons, timer and score. When pending is set, the whole
	 * screen is cleared and redrawn, and pending is cleared at the end.
	 */
	protected final void paint2(Graphics g) {
		if(state == -2) return;
		updateTileCache((byte) 0);
		if(pending){
			setClipRect(g, screenBounds);
			g.setColor(4);			
			g.fillRect(0, 0, 132, 176);
		}
		// The ring buffer is drawn as four copies 160 px apart, shifted by the start slot and the
		// scroll within a tile, so the wrap seam lands in place. The extra 16 px in y leaves room
		// for the top bar.
		int tx = (scrollPos[0] % 16) + (tileOrigin[2] << 4);
		int ty = (scrollPos[1] % 16) + (tileOrigin[3] << 4);
		drawImageAligned(g, offscreenImage, -tx, -ty + 16, 0, middleBounds);
		drawImageAligned(g, offscreenImage, 160 - tx, -ty + 16, 0, middleBounds);
		drawImageAligned(g, offscreenImage, -tx, 160-ty + 16, 0, middleBounds);
		drawImageAligned(g, offscreenImage, 160 - tx, 160-ty + 16, 0, middleBounds);
		tx = -scrollPos[0];
		ty = -scrollPos[1] + 16;	
		// Scenery uses range slots 2 and 3 with the same window around the player.
		computeVisibleRange(scenery, (byte) 2);
		short first = visibleRange[2];
		short visibleSprites = (short) (visibleRange[3] - first + 1);
		short [][] visibleSpriteA = new short[visibleSprites << 1][];
		// On map 1, randomInt(15, 30) two-pixel specks are scattered over the top 96 px each
		// frame, in a second colour within the top 16 px.
		if(mapId == 1){
			for (int counter = 0; counter < randomInt(15, 30); counter++){
				setClipRect(g, middleBounds);
				int p_y = randomInt(0, 96);
				g.setColor(p_y > 16 ? 0xE4CBC3 : 0xE4B1A2);				
				g.fillRect(randomInt(scrollPos[0], scrollPos[0] + 132) + tx, p_y + ty, 2, 2);
			}
		}
		for(short i = 0; i < visibleSprites; i++){			
			visibleSpriteA[i << 1] = (short[]) scenery.elementAt(i + first);
			visibleSpriteA[(i << 1) + 1] = null;	
			// Ids 2 and 5 bob: slot 28 grows on odd random steps up to the limit in slot 35, then
			// resets and flips slot 29. The sign of slot 29 also selects the composite drawn
			// below.
			switch(visibleSpriteA[i << 1][10]){
				case 2: 
				case 5:
					short step = (short) (visibleSpriteA[i << 1][29] + randomInt(1, 5)); 
				    visibleSpriteA[i << 1][28] = (short) (visibleSpriteA[i << 1][28] + step % 2);
				    if(visibleSpriteA[i << 1][28] > visibleSpriteA[i << 1][35]){
				    	visibleSpriteA[i << 1][29] = (short) -visibleSpriteA[i << 1][29];
				    	visibleSpriteA[i << 1][28] = 0;
				    } 
					visibleSpriteA[i << 1][1] += (visibleSpriteA[i << 1][28] >> 1)* visibleSpriteA[i << 1][29] * sign(step % 2);
					break;
				case 3:
				case 4:
					// Ids 3 and 4 keep a running random value modulo 10 in slot 12, the visibility
					// flag, so they show only on frames where it equals 1.
					step = (short) (visibleSpriteA[i << 1][12] + randomInt(1, 5));
					visibleSpriteA[i << 1][12] = (short) (step % 10);
					break;	
				case 9:
				case 17:
					// Ids 9 and 17 cycle slot 28 from 0 to slot 35 at a random pace and draw id +
					// slot 28 as their animation.
					visibleSpriteA[i << 1][28] += (short) ((visibleSpriteA[i << 1][28] + randomInt(1, 2)) % 2);
					if(visibleSpriteA[i << 1][28] > visibleSpriteA[i << 1][35]){
						visibleSpriteA[i << 1][28] = 0;
					}	
					break;							
				default:
					break;
			}
			boolean membersInFrame = !isEmpty(intersectRect(makeRect(visibleSpriteA[i << 1][3], visibleSpriteA[i << 1][4], visibleSpriteA[i << 1][5], visibleSpriteA[i << 1][6]), offsetRect(middleBounds, scrollPos[0], 0, null), null));
			if(visibleSpriteA[i << 1][12] == 1 && membersInFrame) {
				if(visibleSpriteA[i << 1][10] != 2 && visibleSpriteA[i << 1][10] != 0 && visibleSpriteA[i << 1][10] != 1){
					drawSprite(g, visibleSpriteA[i << 1][10] + (visibleSpriteA[i << 1][10] == 9 || visibleSpriteA[i << 1][10] == 17 ? visibleSpriteA[i << 1][28] : 0), visibleSpriteA[i << 1][0] + tx, visibleSpriteA[i << 1][1] + ty, Graphics.BOTTOM | Graphics.LEFT, middleBounds);
				}else{
					drawComposite(g, visibleSpriteA[i << 1][10] + (1 - (visibleSpriteA[i << 1][29] > 0 ? 1 : 0)), visibleSpriteA[i << 1][0] + tx, visibleSpriteA[i << 1][1] + ty, 0, Graphics.BOTTOM | Graphics.LEFT, middleBounds);
				}
			}
		}
		short index = 0;
		for(int i = 0; i < drawList.size(); i++){
			short [] member = (short[])drawList.elementAt(i);
			// Items draw as single sprites. Characters draw as composites raised by their jump
			// height and add a health bar to the top bar.
			if(member[14] == 2){
				drawSprite(g, member[10], member[0] + tx, member[1] + ty, Graphics.BOTTOM | Graphics.LEFT, middleBounds);
			}else{
				drawComposite(g, getFrame(member), member[0] + tx, member[1] + ty - member[2], member[11], -1, middleBounds);
				boolean isPlayer = member[14] == 1;
				// index counts the non-player bars drawn so far, which stacks enemy bars down the
				// right side.
				index += 1 - (isPlayer ? 1 : 0);
				byte hudGlyph = (byte) ((isPlayer ? 1 : 0) + 26);
				// The fill width scales health plus recent damage (slot 26, decaying one per
				// frame) to the glyph's inner width. With width 40 and health 50 of 100 plus 10,
				// it is 38 * 60 / 100 = 22. Colour 4 then covers the player's bar from that width
				// rightwards and an enemy's from the left.
				int barX = (glyphWidths[hudGlyph] - 2) * (member[25] + member[26]) / member[27];
				int barY = (!isPlayer ? glyphHeights[hudGlyph] * (index - 1) : 0);
				member[26] -= sign(member[26]);
				int hudX = (!isPlayer ? (132 - glyphWidths[hudGlyph]) : 0);
				drawSprite(g, hudGlyph, hudX, 16 + barY, Graphics.BOTTOM | Graphics.LEFT, screenBounds);
				g.setColor(4);
				g.fillRect((!isPlayer ? hudX + 2 : barX), 16 - glyphHeights[hudGlyph] + barY + 1, glyphWidths[hudGlyph] - barX - 2, glyphHeights[hudGlyph] - 2);
				// When the player's bar is drawn before any enemy bar, the top-right bar slot is
				// blanked.
				if(index != 0 || !isPlayer) continue;
				setClipRect(g, topBarBounds);
				g.setColor(4);
				g.fillRect(132 - glyphWidths[hudGlyph], 16 - glyphHeights[hudGlyph], glyphWidths[hudGlyph], glyphHeights[hudGlyph]);
			}			
		}
		for(int i = 0; i < bursts.size(); i++){
			int [] template = (int[])bursts.elementAt(i);
			drawSprite(g, 28, template[0] + tx, template[1] + ty, Graphics.VCENTER | Graphics.HCENTER, middleBounds);
			template[2] = template[2] - 1;
			if(template[2] <= 0){
				// Decrementing i keeps the loop from skipping the entry that moves into the
				// removed position; the popups and sparkles below do the same.
				bursts.removeElementAt(i--);
			}
		}
		for(int i = 0; i < effects.size(); i++){
			Vector properties = (Vector) effects.elementAt(i);
			int [] mstats = (int [])properties.elementAt(0);
			byte [] myText = (byte [])properties.elementAt(1);
			int pwidth = mstats[3] + 5;
			int pheight = fontHeightOf(0) + 5;
			int px = mstats[0] - (pwidth >> 1) + tx;
			int py = mstats[1] + ty;
			setClipRect(g, middleBounds);
			g.setColor(4);
			g.fillRoundRect(px - 2, py - 2, pwidth, pheight, 8, 8);
			g.setColor(mstats[4]);
			g.fillRoundRect(px - 1, py - 1, pwidth - 2, pheight - 2,8, 8);
			// The text shifts 1 px left or right every two frames, following bit 1 of the
			// lifetime, while the popup rises 2 px per frame.
			drawEncodedText(g, 0, myText, 0, myText.length, px + ((mstats[2] & 2) == 0 ? 1 : -1), py, 0, middleBounds);
			mstats[1] = mstats[1] - 2;
			mstats[2] = mstats[2] - 1;
			if(mstats[2] <= 0){
				effects.removeElementAt(i--);
			}
		}
		for(int i = 0; i < sparkles.size(); i++){
			short[] sparkle = ((short [])sparkles.elementAt(i));
			// Sparkles move with their velocity and gain 1 px per frame of downward speed until
			// they pass the foot line in slot 5. They then rest until their lifetime ends.
			if(sparkle[1] <= sparkle[5]){
				sparkle[0] = (short) (sparkle[0] + sparkle[2]);
				sparkle[1] = (short) (sparkle[1] + sparkle[3]);
				sparkle[3] = (short) (sparkle[3] + 1);
			}
			drawSprite(g, 28, sparkle[0] + tx, sparkle[1] + ty, 0, middleBounds);
			sparkle[4] = (short) (sparkle[4] - 1);
			if(sparkle[4] <= 0){
				sparkles.removeElementAt(i--);				
			}
		}
		int iconIndex = 0;
		// Icons for the melee bonus, the ranged attack and the shot count run left to right just
		// below the top bar.
		if(player[22] == 1){
			drawSprite(g, 24, iconIndex++, 16, Graphics.TOP | Graphics.LEFT, middleBounds);
		}
		if(player[23] == 1){
			drawSprite(g, 22, iconIndex++ * glyphWidths[23], 16, Graphics.TOP | Graphics.LEFT, middleBounds);
		}
		if(player[24] > 0){
			drawSprite(g,23, iconIndex * glyphWidths[23], 16, Graphics.TOP | Graphics.LEFT, middleBounds);					
			drawString(g, 0, new StringBuffer().append(player[24]).toString(), (iconIndex + 1) * glyphWidths[23] - 1, 16 + (glyphHeights[23] >> 1), Graphics.RIGHT | Graphics.VCENTER, middleBounds);												
		}
		if(pending){
			drawTextSegment(g, 0, spriteInfo[(player[10] << 3) + 5], 1, 1, Graphics.TOP | Graphics.LEFT, topBarBounds);
		}
		drawTimer(g, (levelSettings[(mapId << 3) + 4]) * 1000);
		// Pending score in slot 8 moves into slot 7 one point per frame, and the bottom bar is
		// repainted each time. The | here is a boolean OR of pending with that test.
		if(pending || player[8] > 0) {
			pending = pending | player[8] > 0;
			if(pending){
				if(player[8] > 0){
					player[7]++;
					player[8]--;
				}				
				setClipRect(g, bottomBarBounds);
				g.setColor(4);
				g.fillRect(0, 0, 132, 176);
			}
			drawString(g, 0, new StringBuffer().append(player[7]).toString(), 66, 171, Graphics.HCENTER | Graphics.VCENTER, bottomBarBounds);
		}
		if(pending){
			drawTextSegment(g, 0, 53, 131, 175, Graphics.BOTTOM | Graphics.RIGHT, bottomBarBounds);
		}		
		pending = false;
	}
	
	/**
	 * Redraws the clock once elapsed time has moved on by more than a second since the last
	 * redraw, or on a full redraw. It draws into the strip between the two health bar glyphs. A
	 * positive duration shows the time left, so 30000 ms after 12500 ms shows 00:17, and it stays
	 * at 00:00 once the time is over.
	 */
	private static final void drawTimer(Graphics g, long duration){
		if(elapsedTime - timerShownAt > 1000L || pending){
			if(!pending){
				setClipRect(g, makeRect(glyphWidths[27], 0, 132 - glyphWidths[26], 16));
				g.setColor(4);
				g.fillRect(0, 0, 132, 176);
			}
			// a negative duration counts up instead of down
			long nDur = duration < 0L ? elapsedTime : duration - elapsedTime;
			long mins = nDur > 0L ? nDur / 60000L : 0L;
			long secs = nDur > 0L ? (nDur % 60000L) / 1000L : 0L;
			timerShownAt = elapsedTime;
			drawString(g, 0, ":", 66, 8, Graphics.HCENTER | Graphics.VCENTER, screenBounds);
			drawString(g, 0, new StringBuffer().append((mins < 10L ? "0" : "")).append(mins).toString(), 62, 8, Graphics.RIGHT | Graphics.VCENTER, screenBounds);
			drawString(g, 0, new StringBuffer().append((secs < 10L ? "0" : "")).append(secs).toString(), 70, 8, Graphics.LEFT | Graphics.VCENTER, screenBounds);				
		}
	}
	
	/**
	 * Rebuilds the whole ring buffer. Slot 0 holds the current first tile on both axes, and the
	 * cache maps slots to the next 10 columns and rows, since updateTileCache can only add one
	 * line per call.
	 */
	private static final void redrawTiles(){
		tileOrigin[0] = (byte) (scrollPos[0] >> 4);
		tileOrigin[1] = (byte) (scrollPos[1] >> 4);
		tileOrigin[3] = tileOrigin[2] = 0;				
		for(int h = 0; h < 10; h++){
			tileCache[h] = (byte)(tileOrigin[0] + h);
		}
		for(int h = 0; h < 10; h++){
			tileCache[h + 10] = (byte)(tileOrigin[1] + h);
		}	
		for(int i = 0; i < 10; i++){
			int posx = i << 4;
			for(int j = 0; j < 10; j++){
				int posy = j << 4;
				byte tile = tileMap[tileCache[j + 10]][tileCache[i]];					
				drawImageAligned(offscreenGraphics, 6 + levelSettings[(mapId << 3) + 3], posx - tileOffsetX[tile], posy - tileOffsetY[tile], 0, makeRect(posx, posy, posx + 16, posy + 16));
			}
		}
	}
	
	// keeps the draw list sorted by y
	private static final void insertDeferred(short [] sprite){
		// A sprite goes before the first member lower on screen (larger y), so equal y keeps
		// arrival order and lower sprites draw on top.
		if(drawList.size() > 0){
			for(int i = 0; i < drawList.size(); i++){
				short [] member = (short [])drawList.elementAt(i);
				if(sprite[1] < member[1]){
					drawList.insertElementAt(sprite, i);
					return;
				}				
			}
		}
		drawList.addElement(sprite);	
	}
	
	/**
	 * Inserts by x before the first larger entry, so equal x goes after. It raises slot 38 of the
	 * entries pushed up by one and returns the new index, which callers store in slot 38.
	 */
	private static final short addSorted(short [] sprite, Vector sprites){
		if(sprites.size() > 0){
			for(short i = 0; i < sprites.size(); i++){	
				short [] mSprite = (short [])sprites.elementAt(i);
				if(sprite[0] < mSprite[0]){
					sprites.insertElementAt(sprite, i);
					for( int j = i + 1; j < sprites.size(); j++){
						((short [])sprites.elementAt(j))[38]++;
					}
					return i;
				}
			}
		}
		sprites.addElement(sprite);
		return (short) (sprites.size() - 1);		
	}

	protected final void enterState() {
		switch(state){
		    case -6:
		    	setupLayout((short) 12, (short) -1, (short) -1, (short) 2, (short) -1);
		    	break;
		    case -5:
		    	setupLayout((short) 41, (short) -1, (short) -1, (short) 6, (short) -1);
		    	break;
		    case -4:
		    	setupLayout((short) 41, (short) -1, (short) -1, (short) 4, (short) -1);
		    	break;
			case -2:
				lastTime = System.currentTimeMillis();
				setupLayout((short) 41, (short) -1, (short) -1, (short) 0, (short) -1);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Drops the level's lists and character data. sprites gets a new Vector instead of being
	 * cleared because a slot map's list may be parked in slotLists and must stay intact.
	 */
	private static final void resetLevel(){
		scenery.removeAllElements();
		drawList.removeAllElements();		
		effects.removeAllElements();
		bursts.removeAllElements();
		sprites = new Vector();
		rival = null;
		player = null;
		tileMap = null;
		visibleRange = new short[4];
		scrollPos = new short[2];
		cameraPos = new short[3];
		for(int i = 6; i < images.length - 1; i++)images[i] = null;
		progressCount = 0;
		enemyCount = 0;
		spawnCount = 0;
		elapsedTime = timerShownAt = 0;
		levelWon = false;
	}	
	
	/**
	 * Loads pendingMapId, or GameScreen2.selectedLevel when none is pending: the tile grid,
	 * tileset offsets and placed objects, then the player and, on map 0, the rival. It resumes a
	 * parked slot when returning into a slot map. A read failure ends the file loading without an
	 * error, and the player is still placed.
	 */
	protected static final void loadMap(){		
		resetLevel(); 
		difficulty = GameScreen2.difficulty;
		mapId = (pendingMapId != -1 ? pendingMapId : GameScreen2.selectedLevel);		
		GameScreen2.playerType = levelSettings[(mapId << 3) + 1];
		try{
			DataInputStream dis = openResource(new StringBuffer("map").append(mapId).append(".mp").toString());
			// The width and height are read as shorts and kept as bytes. The map is width * 16 px
			// wide and scrolls up to that minus the 132 px screen.
			mapWidth = (byte) dis.readShort();
			mapHeight = (byte) dis.readShort();			
			minScroll[0] = mapVoidArea[0] = 0;
			mapBounds[0] = (short) (mapWidth << 4);
			maxScroll[0] = (short) (mapBounds[0] - 132);
			minScroll[1] = 0;
			// levelSettings slot 6 gives the rows of the top band that findPath keeps sprites out
			// of, so 6 rows is 96 px. The vertical scroll range is zero because mapBounds[1]
			// equals 150.
			mapVoidArea[1] = (short) (16 * levelSettings[(mapId << 3) + 6]);
			mapBounds[1] = 150;
			maxScroll[1] = (short) (mapBounds[1] - 150);
			byte tileset = levelSettings[(mapId << 3) + 3];
			// The extra row and column give room for index mapWidth, which findPath reaches when a
			// box touches the right map edge.
			tileMap = new byte[1 + mapHeight][1 + mapWidth];	
			for(int i = 0; i < mapHeight; i++)dis.readFully(tileMap[i], 0, mapWidth);
			dis.close();
			dis = openResource(new StringBuffer().append(tileset).append(".tileinfo").toString());
			byte tileCount = dis.readByte();
			tileOffsetX = readBytes(dis, tileCount);
			tileOffsetY = readBytes(dis, tileCount);
			// tileLimit is the tile count less 1, or less 3 for tileset 4.
			tileLimit = (byte) (tileOffsetX.length - (tileset == 4 ? 3 : 1));
			// Entering a slot map with no slot to resume sets up seven slots. Slots 0 and 6 are
			// map 2, and slots 1 to 5 are 8 plus randomInt(0, 2). This must come before the
			// objects are read because gateways read slotMaps when they are created.
			if((mapId == 2 || mapId == 8 || mapId == 9 || mapId == 10) && pendingSlot == -1) {
				slotLists = new Vector[7];
				slotIndex = 0;
				pickupCount = savedScore = 0;
				slotLists[0] = sprites;
				slotMaps = new short[7];
				slotIndexes = new short[7];
				slotMaps[0] = 2;
				for(int i = 1; i < 6; i++) {
					slotMaps[i] = (byte) (8 + randomInt(0, 2)); 
				}
				slotMaps[6] = 2;
			}
			dis.close();
			dis = openResource(new StringBuffer("mobj").append(mapId).append(".mp").toString());
			boolean eof = false;
			// Records are (id, x, y) shorts, read until the stream throws at its end. Ids 44 and
			// up are enemies of character id - 44 facing left, ids 19 to 43 are items in sprites,
			// and lower ids are scenery.
			while(!eof){
				try{
					short mID = dis.readShort();
					short xpos = dis.readShort();
					short ypos = dis.readShort();
					if (mID >= 19){
						short[] effect = mID >= 44 ? createSprite(mID - 44, 0, xpos, ypos, 0, 1) : createActor(mID, xpos, ypos);
						effect[38] = addSorted(effect, sprites);
					}else{
						short[] npc = createActor(mID, xpos, ypos);
						npc[38] = addSorted(npc, scenery);
					}
				}catch(Exception ex) {
					eof = true;					
				}			
			}
			dis.close();
		} catch (Exception ex) {
			
		}
		byte playerDirection = levelSettings[(mapId << 3) + 2];
		// Slot 2 picks the start: 0 the left (x 66, camera 0), 1 the centre, and 2 the right end,
		// each with a matching scroll. On map 0 the player and rival stand 33 px to either side.
		short startingPoint = (short) (playerDirection == 0 ? 66 : (playerDirection == 1 ? (mapBounds[0] >> 1) : (mapBounds[0] - 66)));
		cameraPos[0] = scrollPos[0] = (short) (playerDirection == 0 ? 0 : (playerDirection == 1 ? (maxScroll[0] >> 1) : maxScroll[0]));	
		cameraPos[1] = 134;
		player = createSprite(GameScreen2.playerType, 1, startingPoint - (mapId == 0 ? 33 : 0), 134, 0, 0);		
		player[38] = addSorted(player, sprites);
		if(mapId == 0){
			rival = createSprite(5, 0, startingPoint + 33, 134, 0, 1);		
			rival[38] = addSorted(rival, sprites);			
		}	
		// Resuming a slot restores its clock. If the slot holds a parked list, that list and its
		// player replace the freshly built ones. The camera is then centred on the player and
		// clamped.
		if((mapId == 2 || mapId == 8 || mapId == 9 || mapId == 10) && pendingSlot != -1) {
			timerShownAt = elapsedTime = savedTime;
			slotIndex = pendingSlot;
			if(slotLists[slotIndex] != null){
				sprites = slotLists[slotIndex];
				player = (short[]) sprites.elementAt(slotIndexes[slotIndex]);				 
			}	
			player[7] = savedScore;
			if((player[0] - 66) < 0) {
				cameraPos[0] = scrollPos[0] = 0;
			}else if((player[0] - 66) > maxScroll[0]) {
				cameraPos[0] = scrollPos[0] = maxScroll[0];
			}else {
				cameraPos[0] = scrollPos[0] = (short) (player[0] - 66);
			}
		}
		// The tile buffer is rebuilt in full because the scroll may have jumped anywhere.
		redrawTiles();
		System.gc();
	}
	
	/**
	 * Builds a character array: idle with a frame delay of 2, visible and active, with health and
	 * attack cooldowns from spriteInfo, so attacks wait until the cooldowns run out. Knockback
	 * starts ready (slot 39 = -1), and type 0 raises enemyCount. Ids with ranged frames get the
	 * level's shots from levelSettings slot 5, for example 3 on map 1.
	 */
	protected static final short [] createSprite(int id, int type, int posx, int posy, int jumpHeight, int direction){
		short [] sprite = new short[42];
		sprite[0] = (short) posx;
		sprite[1] = (short) posy;
		sprite[2] = (short) jumpHeight;
		sprite[10] = (short) id;
		sprite[14] = (short) type;
		sprite[11] = -1;
		sprite[17] = -1;
		sprite[16] = 1;
		sprite[18] = 2;
		sprite[12] = 1;
		sprite[13] = 0;
		sprite[36] = 1;
		sprite[37] = 1;
		sprite[9] = 0; 
		setDirection(sprite, direction);
		sprite[27] = spriteInfo[(sprite[10] << 3) + 4];
		sprite[25] = sprite[27];
		sprite[20] = spriteInfo[(sprite[10] << 3) + 1];
		sprite[21] = spriteInfo[(sprite[10] << 3) + 3];
		sprite[41] = -1; 
		sprite[39] = -1;
		if(sprite[14] == 0) {
			++enemyCount;
		}
		if(levelSettings[(mapId << 3) + 5] > 0 && spriteTable[sprite[10]][12] >= 0) {
			sprite[23] = 1;
			sprite[24] = levelSettings[(mapId << 3) + 5];
		}
		return sprite;
	}
	
	/**
	 * Builds an item or scenery array (type 2) whose box spans the glyph width and a 4 px strip
	 * around y. Slot 35 is the per-id animation limit, and slot 28 starts from it.
	 */
	protected static final short [] createActor(int id, int xpos, int ypos){
		short [] sprite = new short[42];
		sprite[0] = (short) xpos;
		sprite[1] = (short) ypos;
		sprite[2] = 0;
		sprite[10] = (short) id;
		sprite[14] = 2;
		sprite[11] = -1;
		sprite[12] = 1;
		sprite[13] = 0;
		sprite[37] = 1;
		sprite[36] = 1;
		sprite[29] = 1;
		switch(sprite[10]) {
			case 2: 
			case 5:
				sprite[35] = (short) randomInt(2, 3);
				break;
			case 9:
				sprite[35] = 2;
				break;
			case 17:
				sprite[35] = 1;
				break;
			case 20:
				spawnCount++;
				if(levelSettings[(mapId << 3) + 3] == 2){
					// On tileset 2 maps, the nth gateway in map 2 leads to slot n, and elsewhere
					// gateways lead back to slot 0. A gateway stays hidden while spawnCount is
					// below goalCount. Slot 18 = 1 lets update accept it.
					sprite[19] = (mapId == 2 ? spawnCount : 0);						
					sprite[16] = slotMaps[sprite[19]];
					sprite[12] = (short) (1 - (spawnCount < goalCount ? 1 : 0));
					sprite[18] = 1;
				}
				break;
			default:
				break;
		}
		sprite[28] = sprite[35];
		sprite[3] = sprite[0];
		sprite[4] = (short) (sprite[1] - 2);
		sprite[5] = (short) (sprite[0] + glyphWidths[sprite[10]]);
		sprite[6] = (short) (sprite[1] + 2);
		return sprite;
	}	
	private static MapScene instance = null;			
	protected static short difficulty = 1;
	// rounds of the duel, keys picked up in the other levels
	protected static short progressCount = 0; 
	protected static short mapId = 0; 
	/**
	 * The map loadMap loads next; -1 means the selected level.
	 */
	protected static short pendingMapId = -1;
	protected static short slotIndex = 0;
	/**
	 * The slot to resume when a slot map loads; -1 starts a fresh set of slots.
	 */
	protected static short pendingSlot = -1;
	/**
	 * Gateways numbered below goalCount lead to sub-maps, and winning needs goalCount - 1 pickups.
	 */
	protected static short goalCount = 6;	
	private static byte[] tileOrigin = new byte[4];
	private static byte[] tileCache = new byte[20];
	/**
	 * Both tables are indexed by action: the priority used by setAction, with dying highest, and
	 * the frame delay set on entering the action.
	 */
	private static byte [] priorityTable = new byte [] { 0, 0, 2, 4, 1, 3, 3, 3 };
	private static byte [] stateDelay = new byte [] { 2, 2, 2, 3, 2, 2, 2, 2 };
	private static byte mapWidth, mapHeight;
	private static short [] mapBounds = new short[2];
	private static short [] mapVoidArea = new short[2];
	private static short [] maxScroll = new short [2];
	private static short [] minScroll = new short [2];
	/**
	 * The player and rival arrays are also elements of sprites, so changes made through them apply
	 * to the listed entries.
	 */
	private static short [] player = null;
	private static short [] rival = null;
	private static short [] visibleRange = null;
	private static short [] scrollPos = new short[2];
	private static short [] cameraPos = new short[3];
	/**
	 * Set by findPath when a move is blocked, then consumed and cleared by applyMove.
	 */
	private static int [] pendingRect = null;
	private static byte [][] tileMap = null;
	private static byte tileLimit = 0;
	private static byte[] tileOffsetX = null, tileOffsetY = null;
	private static long elapsedTime = 0;
	private static long timerShownAt = 0;
	private static long lastTime = 0;
	private static long savedTime = 0;
	private static short pickupCount = 0;
	private static short savedScore = 0; 	
	/**
	 * slotMaps gives each slot's map id, while slotIndexes and slotLists hold each slot's parked
	 * player index and sprite list.
	 */
	protected static short[] slotMaps = new short[7];
	protected static short[] slotIndexes = new short[7];
	private static Vector[] slotLists = new Vector[7];
	private static Vector sprites = new Vector(20);
	private static final Vector scenery = new Vector(20);
	private static final Vector drawList = new Vector(20);
	private static final Vector bursts = new Vector(5);
	private static final Vector sparkles = new Vector(5);
	private static final Vector effects = new Vector(15);
	/**
	 * Bounds of the active window, set by computeVisibleRange and reused by findPath.
	 */
	private static short minX = 0, maxX = 0;
	private static short enemyCount = 0;
	private static short spawnCount = 0; 
	/**
	 * Eight bytes per map: 0 exit type (2 = right edge), 1 player id, 2 start position, 3 tileset,
	 * 4 time in seconds, 5 starting shots, 6 top band rows.
	 */
	public static byte [] levelSettings = new byte [] { 
			0, 0, 1, 0, 30, 0, 6, 0,
			2, 1, 0, 1, -1, 3, 6, 0,
			0, 2, 0, 2, 120, 0, 6, 0,
			1, 3, 0, 3, -120, 5, 6, 0,
			2, 4, 0, 4, -1, 0, 6, 0,
			2, 4, 0, 5, -1, 2, 6, 0,
			2, 4, 0, 6, -1, 2, 6, 0,
			2, 4, 0, 4, -1, 3, 6, 0,
			1, 2, 0, 2, 120, 0, 6, 0,
			1, 2, 1, 2, 120, 0, 6, 0,
			1, 2, 2, 2, 120, 0, 6, 0,
	};
	/**
	 * Eight bytes per character id: 0 melee damage, 1 melee cooldown, 2 ranged damage, 3 ranged
	 * cooldown, 4 maximum health, 5 text segment shown by paint2 for the player, 6 first frame.
	 */
	public static byte [] spriteInfo = new byte [] {
			2, 12, -1, -1, 100, 63, 8, 0,
			5, 12, 40, 25, 100, 62, 28, 0,
			5, 12, -1, -1, 90, 61, 49, 0,
			5, 12, 45, 25, 100, 66, 61, 0,
			7, 12, 50, 25, 127, 63, 74, 0,
			3, 12, -1, -1, 80, 60, 18, 0,
			3, 12, 20, 100, 50, -1, 87, 0,
			3, 12, 20, 100, 50, -1, 100, 0,
			3, 12, 25, 100, 50, -1, 113, 0,
			2, 12, -1, -1, 4, 62, 41, 0,
	};
	
	/**
	 * One row per character id, holding first-frame and frame-count pairs for actions 0 to 7.
	 * moveSprite ignores requests for an action whose first frame is negative.
	 */
	public static byte [][] spriteTable = new byte[][] {
			new byte [] { 0, 4, 4, 1, 4, 4, 8, 2, -1, 0, -1, 0, -1, 0, 4, 1 },
			new byte [] { 0, 4, 4, 1, 4, 3, 11, 2, 10, 1, -1, 0, 7, 3, 4, 1 },
			new byte [] { 0, 4, 4, 1, 4, 2, 9, 3, -1, 0, 6, 3, -1, 0, 4, 1 },
			new byte [] { 0, 4, 4, 1, 4, 3, 11, 2, 10, 1, -1, 0, 7, 3, 4, 1 },
			new byte [] { 0, 4, 4, 1, 4, 4, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1 },
			new byte [] { 0, 4, 4, 1, 4, 4, 8, 2, -1, 0, -1, 0, -1, 0, 4, 1 },
			new byte [] { 0, 4, 4, 1, 5, 3, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1 },
			new byte [] { 0, 4, 4, 1, 5, 3, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1 },
			new byte [] { 0, 4, 4, 1, 5, 3, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1 },
			new byte [] { 0, 2, 1, 1, 1, 2, 2, 6, -1, 0, -1, 0, -1, 0, 1, 1 },
	};	
	
	/**
	 * Set by the win checks in update and findPath; applySelection reads it to record stats.
	 */
	protected static boolean levelWon = false;
}
