/*
 * Defines the game's AI-driven actors: combat monsters, map projectiles, hit popups, the player's
 * skill hit areas, contact hazards and interactable map objects, all told apart by group and
 * subtype. The constructor sets per-kind defaults. applyStats then loads level-scaled stats,
 * attack settings and drops, or dialogs, shop items and warp data. runDialog moves an interaction
 * forward one stage per call, and updateAI runs one tick of the per-kind state machine, calling
 * setState, moveTo, attack and hit. takeDamage applies incoming hits. The timer, action and
 * dialogState fields carry state between ticks, and some AI kinds reuse dialogState as a step
 * counter for their movement legs.
 */
package unnamed;

import java.util.Vector;

/**
 * Represents a moving AI-controlled entity.
 * Can either be a map event or a combat NPC.
 */
public final class Monster extends Actor {
	
	/**
	 * Dialog table shown before the interaction's main action. When it is null, runDialog skips
	 * straight to the next stage in the same call.
	 */
	private Table startDialog;
	private Table endDialog;
	/**
	 * Stage of the current interaction in runDialog. Group 1 subtypes 3 and 4 also use it in
	 * updateAI to count the legs of a multi-step move.
	 */
	private byte dialogState = 0;
	
	/** Drop Table. */
	private byte dropProb = 0; //drop chance in percent
	/**
	 * Stays null until applyStats loads a drop list or a shop list. getDropItems reads its length
	 * without checking for null first.
	 */
	private short[] dropItems; //item IDs
	
	/** Targeting. */
	private int[] visualParts; //sight area, relative to the monster
	/**
	 * Stored in world units, so a data value of 40 becomes 40 << 10 = 40960.
	 */
	private int attackRange;
	/**
	 * Base of the AI cooldown timer = attackFreq * hp / maxHp. With 30 at 40 of 100 HP that is 12
	 * ticks, so a wounded monster acts sooner.
	 */
	private byte attackFreq = 30;
	private int homeX, homeY; //home position; walkers stay within walkRange of it
	
	/** State Variables */
	private byte standAnim = 1; //animation played while stationary
	/**
	 * Other actors set this field on popup monsters found through findActor, just before placing
	 * them, to choose which appear animation plays.
	 */
	protected byte appearAnim = 0; //animation played in state 2
	private byte walkAnim = 2; //animation played while moving
	/**
	 * runDialog reads indices 0 to 4 when warping, so a travel object's data table needs at least
	 * five entries.
	 */
	private short[] warpData;
	
	/** Animation. */
	private byte[] hurtAnims =
		{4, 5, 6, 7, 8};
	/**
	 * Indexed by action when entering attack state 9, so action must be 0 to 4 at that point.
	 */
	private byte[] attackAnims =
		{9, 10, 11, 12, 13};
	private byte dieAnim = 3;
	private byte getUpAnim = 14;
	private byte airAnim = 15;
	
	/** Movement. */
	private int walkRange = -1; //max distance from home (-1 for no limit)

	/**
	 * Creates a monster.
	 * @param id object group
	 * @param subt subtype within the group
	 */
	public Monster(int id, int subt) {
		// Both ids are stored as bytes. Groups other than 1 and 5 keep the Actor defaults for
		// gravity and speed.
		group = (byte) id;
		subtype = (byte) subt;
		// Keeping maxHp nonzero keeps the cooldown divisions in updateAI defined until applyStats
		// replaces these values.
		hp = 1; //default HP (forces update)
		maxHp = 1; 
		startDialog = null;
		endDialog = null;
		
		// Only group 1 subtypes 0, 4 and 5 reach the line that turns gravity off. Subtype 4 also
		// gets a left and a right animation.
		switch (id) {
		case 1: //monster AI
			switch (subtype) {
			case 0:
			case 5:
				break;
			case 4:
				animations = new MapData[2];
				animations[0] = MapData.load("M_DragonLeft.xani");
				animations[1] = MapData.load("M_DragonRight.xani"); //left- and right-moving animations
				break;
			// Returning early skips the usesGravity = false below, so these subtypes keep the
			// inherited gravity setting.
			default:
				return;
			}
			usesGravity = false;
			break;
			
		case 5:
			usesGravity = false;
			// Group 5 hit areas get a fixed speed of 20 px per tick, that is 20480 in world units.
			moveSpeed = 20 << 10;
			return;
		}
	}
	
	/**
	 * Loads stats, attack settings and drops, or the dialogs and data of an interactable object.
	 * @param subject stat and attack properties, or dialog properties
	 * @param caster drop properties
	 */
	public final void applyStats(Table subject, Table caster) {
		Object obj;
		
		// Groups 1, 2 and 6 take combat data and group 3 takes interaction data. Any other group
		// leaves every field unchanged.
		switch (group) {
			case 1: //monster
			case 2:
			case 6:
			
				if (subject != null) {
						
						// Each scaled stat table holds the base value at index 1 and the per-level
						// gain at index 2, applied with the level current at call time. For
						// example, base 20 with gain 5 at level 3 gives 35.
						if ((obj = subject.get("exprience")) != null) {
							Table expTable;
							
							int read = (int) Convert.toLong((expTable = (Table) obj).get(1)).longValue();
							int gain = (int) (Convert.toLong(expTable.get(2)).longValue());
							
							this.exp = read + gain * this.level; //update EXP reward
						}
						
						if ((obj = subject.get("base")) != null) {
							
							Table base = (Table) obj;
	
							if ((obj = base.get("hp")) != null) {
		
								Table hpTable = (Table) obj;
								int read = (int) Convert.toLong(hpTable.get(1)).longValue();
								int gain = (int) (Convert.toLong(hpTable.get(2)).longValue());
								
								// The result is stored as a short, so the scaled value must fit in
								// 16 bits.
								hp = (short) (read + gain * this.level);
								// Setting both equal spawns the monster at full health. The mp
								// block below does the same the other way round.
								maxHp = hp; //origHP = currHP
								
							}
							
							if ((obj = base.get("mp")) != null) {
	
								Table mpTable = (Table) obj;
								int read = (int) Convert.toLong(mpTable.get(1)).longValue();
								int gain = (int) (Convert.toLong(mpTable.get(2)).longValue());
								
								maxMp = (short) (read + gain * this.level);
								mp = maxMp; //mp = omp
								
							}
							
							if ((obj = base.get("phydmg")) != null) {
	
								Table dmg = (Table) obj;
								int read = (int) Convert.toLong(dmg.get(1)).longValue();
								int gain = (int) (Convert.toLong(dmg.get(2)).longValue());
								
								physAtk = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phydef")) != null) {
	
								Table def = (Table) obj;
								int read = (int) Convert.toLong(def.get(1)).longValue();
								int gain = (int) (Convert.toLong(def.get(2)).longValue());
								
								physDef = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phycrit")) != null) {
	
								Table critTable = (Table) obj;
								int read = (int) Convert.toLong(critTable.get(1)).longValue();
								int gain = (int) (Convert.toLong(critTable.get(2)).longValue());
								
								critChance = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phyten")) != null) {
		
								Table ten = (Table) obj;
								int read = (int) Convert.toLong(ten.get(1)).longValue();
								int gain = (int) (Convert.toLong(ten.get(2)).longValue());
								
								physTenFinal =  (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicdmg")) != null) {
		
								Table dmg = (Table) obj;
								int read = (int) Convert.toLong(dmg.get(1)).longValue();
								int gain = (int) (Convert.toLong(dmg.get(2)).longValue());
								
								magicAtk =  (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicdef")) != null) {
		
								Table def = (Table) obj;
								int read = (int) Convert.toLong(def.get(1)).longValue();
								int gain = (int) (Convert.toLong(def.get(2)).longValue());
								
								magicDef = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magiccrit")) != null) {
		
								Table critTable = (Table) obj;
								int read = (int) Convert.toLong(critTable.get(1)).longValue();
								int gain = (int) (Convert.toLong(critTable.get(2)).longValue());
								
								magicCritFinal = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicten")) != null) {
		
								Table ten = (Table) obj;
								int read = (int) Convert.toLong(ten.get(1)).longValue();
								int gain = (int) (Convert.toLong(ten.get(2)).longValue());
								
								magicTen = (short) (read + gain * this.level);
								
							}
						
							// These two keys sit at the subject's top level, but they are only
							// read when a "base" table is also present.
							if ((obj = subject.get("crit")) != null) {
			
								critFinal = (short) Convert.toLong(obj).longValue();
								
							}
							
							if ((obj = subject.get("fatal")) != null) {
			
								fatalFinal = (short) Convert.toLong(obj).longValue();
								
							}
						
						}
						
						//Attack properties:
						//Attack range, walk range, frequency, hurt mode and sight area
						if ((obj = subject.get("attack")) != null) {
		
							Table attack = (Table) obj;
							
							if ((obj = attack.get("attackrange")) != null) {
								attackRange = (int) Convert.toLong(obj).longValue();
								attackRange <<= 10; //convert to px * 1024 (standard scaling unit)
							}
							
							// If the key is absent, walkRange keeps -1, which means no limit
							// around home.
							if ((obj = attack.get("walkrange")) != null) {
								walkRange = (int) Convert.toLong(obj).longValue();
								walkRange <<= 10; //convert to px * 1024 (standard scaling unit)
							}
							
							if ((obj = attack.get("freq")) != null) {
								attackFreq = (byte) Convert.toLong(obj).longValue();
							}
							
							if ((obj = attack.get("hurtmode")) != null) {
								hurtMode = (byte) Convert.toLong(obj).longValue();
							}
							
							if ((obj = attack.get("visual")) != null) {
								Table vis = (Table) obj;
								// The array is made once with four slots and reused on a reload.
								// The table's entries fill it in order.
								if (visualParts == null)
									visualParts = new int[4];
								for (int i = 1; i <= vis.size(); i++)
									visualParts[i - 1] = (int) Convert.toLong(vis.get(i)).longValue();

							}
							
						}
						
						//Velocity properties
						if ((obj = subject.get("v")) != null) {

							Table velocity = (Table) obj;
							
							// The "v" table holds move speed at index 1 and jump speed at index 2,
							// both in pixels and both scaled to world units.
							moveSpeed = (int) Convert.toLong(velocity.get(1)).longValue();
							moveSpeed <<= 10; //scale
							
							this.jumpSpeed = (int) Convert.toLong(velocity.get(2)).longValue();
							this.jumpSpeed <<= 10; //scale
							
						}
						
					}
						
						// The drop data is read whether or not subject was null.
						if (caster != null) {
							
							//Drop Table:
							if ((obj = caster.get("drop_prob")) != null)
								dropProb = (byte) Convert.toLong(obj).longValue();
							
							obj = caster.get("data");
							
							// This break leaves the whole switch, so an empty drop list keeps any
							// earlier dropItems, or null.
							if (obj == null || ((Table) obj).size() == 0) break;
							
							Table drop = (Table) obj;
							// The array has exactly one slot per table entry, and each item id is
							// narrowed to a short.
							dropItems = new short[drop.size()];
							
							for (int i = 1; i <= drop.size(); i++) {
								short itemId = (short) Convert.toLong(drop.get(i)).longValue();
								dropItems[i-1] = itemId;
							}
							
						}
						
						break;
						
			// For interactables, subject holds the dialogs and data, and caster is not read.
			case 3: //interactable
				
				if ((obj = subject.get("start_dlg")) != null) {
					startDialog = (Table) obj;
				}
				
				if ((obj = subject.get("end_dlg")) != null) {
					endDialog = (Table) obj;
				}
				
				// With no data, the dialogs are still kept, but dropItems and warpData stay as
				// they were.
				if ((obj = subject.get("data")) == null || ((Table) obj).size() == 0) break;
				
				// Subtype 0 reuses dropItems as the shop's item list, and subtype 3 fills
				// warpData. Other subtypes ignore the data.
				switch (subtype) {
				case 0: //data = item table
					Table items = (Table) obj;
					dropItems = new short[items.size()];
					for (int i = 1; i <= items.size(); i++) {
						short itemId = (short) Convert.toLong(items.get(i)).longValue();
						dropItems[i-1] = itemId;
					}
					break;
					
				case 3: //travel; data = [x px, y px, map id high, map id low, direction]
					Table location = (Table) obj;
					warpData = new short[location.size()];
					for (int i = 1; i <= location.size(); i++) {
						short destNum = (short) Convert.toLong(location.get(i)).longValue();
						warpData[i-1] = destNum;
					}
					break;
				}
				
				break;
		}
	}
	
	/*
	 * Get drop table items.
	 */
	public final Item[] getDropItems() {
		// Converts each stored id with Item.fromId, keeping the table order. It needs dropItems to
		// have been loaded by applyStats.
		Item[] items = new Item[dropItems.length];
		
		for (int i = 0; i < dropItems.length; i++)
			items[i] = Item.fromId(dropItems[i]);
		
		return items;
	}
	
	/*
	 * Get next line of object interaction dialog, or perform interaction action when done.
	 */
	
	public final void runDialog(boolean confirmed) {
		/* Only interactable objects in an active state respond. */
		if (group != 3 || state == 1 || state == 0) return;
		
		// Each call does one stage and returns. The pushed modal is owned by this object, and the
		// next call runs the next stage. Only subtypes 2 and 3 read confirmed.
		GameEngine engine = GameEngine.getInstance();
		LevelScreen gameMenu = engine.getLevelScreen();
		Fighter player = engine.getPlayer();
		
		switch (subtype) { //switch for object type
		case 0:
			// Stage 0 always advances to 1. Without a start dialog, control falls through and runs
			// stage 1 in the same call.
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				// The shop effect is given this object as its owner and initialised before it is
				// pushed. Subtype 1 does the same with 51.
				ActionEffect effect = new ActionEffect(50);
				effect.setShop(this);
				effect.init();
				GameEngine.getInstance().pushModal(effect);
				
				dialogState = 2;
				return;
			} else if (dialogState == 2) { 
				//end dialog
				if (endDialog != null) {
					DialogAction dlg = new DialogAction(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 3;
					return;
				} else {
					// Without an end dialog, the interaction resets here, so the next call starts
					// again from the start dialog.
					dialogState = 0;
				}
			} else if (dialogState == 3) {
				//end interaction
				dialogState = 0;
			}
			break;
			
		case 1:
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				ActionEffect effect = new ActionEffect(51);
				effect.setShop(this);
				effect.init();
				GameEngine.getInstance().pushModal(effect);
				
				dialogState = 2;
				return;
			} else if (dialogState == 2) { 
				//end dialog
				if (endDialog != null) {
					DialogAction dlg = new DialogAction(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 3;
					return;
				} else {
					dialogState = 0;
				}
			} else if (dialogState == 3) {
				//end interaction
				dialogState = 0;
			}
			break;
			
		case 2: //restore HP/MP for gold
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				
				// The price is one gold per missing HP and MP point. For example, 100/70 HP and
				// 50/40 MP costs 30 + 10 = 40.
				int cost = player.getMaxHp() - player.getHp();
				cost += player.getMaxMp() - player.getMp();
				
				// If nothing is missing and there is no end dialog, dialogState stays 1, so the
				// next call checks the cost again.
				if (cost > 0) {
					
					String str = GameEngine.getString(190) +
									cost + GameEngine.getString(191);
					MessageBox cmd = new MessageBox(
									20, 80, str, GameEngine.getString(2), GameEngine.getString(3), 5034997
								);
					cmd.setOwner(this);
					gameMenu.pushModal(cmd);
					
					dialogState = 2;
					return;
				}
				
				//else, has max HP and MP, so end immediately
				if (endDialog != null) {
					
					DialogAction dlg = new DialogAction(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 3; //more dialog to show
					return;
				}
			} else if (dialogState == 2) {
				if (confirmed) {
					// The cost is recomputed at confirmation because HP and MP may have changed
					// while the box was open.
					int cost = player.getMaxHp() - player.getHp();
					cost += player.getMaxMp() - player.getMp();
					
					// A failed purchase still goes on to the end dialog below. Only the notice box
					// is pushed through the engine rather than the level screen.
					if (player.getGold() < cost) {
						
						//Can't afford.
						engine.pushModal(
								new MessageBox(
										20, 80, GameEngine.getString(192), null,
										GameEngine.getString(4), 5034997
									)
								);
						
					} else {
						
						//Deduct funds, replenish
						player.setGold(player.getGold() - cost);
						// Both pools are refilled to their maxima only after the gold has been
						// deducted.
						player.setMp((int) player.getMaxMp());
						player.setHp((int) player.getMaxHp());
					}
					
				}
				
				//end all dialogue now
				if (endDialog != null) {
					
					DialogAction dlg = new DialogAction(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 3; //more dialog to show
					return;
				} else {
					dialogState = 0;
				}
			} else if (dialogState == 3) {
				//concluded
				dialogState = 0;
			}
			break;
			
		case 3: //travel
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				MessageBox cmd = new MessageBox(
								20, 80, GameEngine.getString(187),
								GameEngine.getString(2), GameEngine.getString(3), 5034997
							);
				cmd.setOwner(this);
				gameMenu.pushModal(cmd);
				dialogState = 2;
				
				return;
			} else if (dialogState == 2) {
				//go to the warp point
				dialogState = 0;
				
				if (confirmed) {
					if (warpData != null) {
						// The x and y coordinates are scaled to world units, and index 4 gives the
						// direction. The map id combines index 2 as the high 16 bits with index 3.
						// For example, 1 and 2 give 65538.
						player.place(warpData[0] << 10, warpData[1] << 10, (byte) warpData[4]);
						engine.restart((((int) warpData[2]) << 16) | ((int) (warpData[3])));
					}
				}
				
				break;
			}
			break;
			
		case 4: //dialog only
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			// The dialog-only kind shows the end dialog as its second stage, then resets on the
			// call after that.
			if (dialogState == 1) {
				if (endDialog != null) {
					
					DialogAction dlg = new DialogAction(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 2; //more dialog to show
					return;
				} else {
					dialogState = 0;
				}
			} else if (dialogState == 2) {
				//concluded
				dialogState = 0;
			}
			break;
			
		case 5:
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogAction dlg = new DialogAction(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				// Unlike subtypes 0 and 1, this effect gets no owner and is pushed before init.
				// The interaction resets at once.
				ActionEffect effect = new ActionEffect(53);
				GameEngine.getInstance().pushModal(effect);
				effect.init();
				
				dialogState = 0;
				return;
			}
			break;
		}
		
	}
	
	/**
	 * Decide a drop.
	 */
	private void tryDrop() {
		// Does nothing when the chance is zero or there is nothing to drop.
		if (dropProb == 0 || dropItems == null || dropItems.length == 0) return;
		
		Sprite map = GameEngine.getInstance().getLevelScreen().getMapView();
		// Looks up the tile one pixel above the monster's position. It divides pixel coordinates
		// by the tile size to get the row and column.
		int tidx = map.getCollisionValue(
				((y >> 10) - 1) / map.getFrameHeight(), (x >> 10) / map.getFrameWidth()
			);
		
		// A nonzero value in the low six bits stops the drop, so loot is never placed inside a
		// tile marked that way.
		if ((tidx & 63) != 0) {
			//not walkable
			return;
		}
		
		// The roll is 0 to 99, so a dropProb of 25 succeeds on 25 of 100 rolls. One listed item is
		// then picked uniformly.
		int roll = Random.nextInt(100);
		
		if (roll < this.dropProb) {
			int pick = Random.nextInt(dropItems.length);
			Item item = Item.fromId(dropItems[pick]);
			if (item == null) {
				return;
			}
			
			item.dropAt(x, y);
		}
	}
	
	/** Listener passed along when skill areas hit their targets. */
	private HitListener listener;
	
	/**
	 * This listener is handed to player.hit when a group 5 hit area strikes an actor.
	 */
	public final void setListener(HitListener l) {
		listener = l;
	}
	
	public final synchronized void setState(int newState) {
		
		// Repeating the current state does nothing. While the state is 0, only a change to 1 is
		// accepted.
		if ((state != 0 || newState == 1) && state != newState) {
			
			//animation
			int previous = state;
			// The old state is kept because state 14 chooses its animation based on it.
			state = (byte) newState;
			
			switch (newState) {
			case 2:
				playAnimation(appearAnim);
				break;
			case 3: //stationary
				// Each time this kind becomes stationary it picks one of stand animations 0 to 7
				// at random.
				if (group == 5 && subtype == 0) {
					standAnim = (byte) Random.nextInt(8);
				}
				playAnimation(standAnim);
				break;
			case 4: //moving
			case 15:
				playAnimation(walkAnim);
				break;
			case 5:
			case 6:
				// Hit type 0 shows the airborne pose. Any other hit type shows hurt animation 3.
				if (hitType == 0) {
					playAnimation(airAnim);
				} else {
					playAnimation(hurtAnims[3]);
				}
				break;
			case 7:
			case 8:
				playAnimation(airAnim);
				break;
			case 9: //attack
				playAnimation(attackAnims[action]);
				break;
			case 12: //die
				playAnimation(dieAnim);
				break;
			case 14:
				// Hit types 1 and 4 play hurt animation 2. Other types play hurt animation 4 only
				// when coming from state 2, and otherwise keep the current animation.
				if (hitType != 1 && hitType != 4) {
					if (previous == 2) {
						playAnimation(hurtAnims[4]);
					}
					break;
				}
				playAnimation(hurtAnims[2]);
				break;
			case 16:
				playAnimation(getUpAnim);
				break;
			}
			
			LevelScreen m;
			if ((m = GameEngine.getInstance().getLevelScreen()) != null) {
				// Listeners on the level screen learn of every accepted change, sent as event 2
				// with the new state. This happens only when a level screen exists.
				m.postEvent(2, this, new Long(newState));
			}
		}
	}
	
	/**
	 * Updates the monster's AI when they aren't in dialogue.
	 */
	public final void updateAI() {
		
		// Runs one tick of behaviour. In most combat kinds, states 2 and 10 wait for their
		// animation to end, 12 drops loot and removes the actor, and 16 either stands up or dies.
		switch (group) { //switch for object type
		case 1: //monster AI
			switch (subtype) {
			case 0: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				Sprite map = engine.getLevelScreen().getMapView();
				
				switch (state) {
				case 2:
				case 10:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 3: //stationary
					// When the input mode is 2, short-circuiting skips the decrement, so the
					// cooldown pauses as well as the decision.
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0; //reset
						// Action 0 walks to a point attackRange away on this monster's side of the
						// player and then attacks. Action 1 moves with contact hurt mode 4.
						action = (byte) Random.nextInt(2);
						if (action == 0) {
							hurtMode = 0;
							moveTo(x < player.getX() ? player.getX() - attackRange :
									player.getX() + attackRange, player.getY());
							break;
						}
						if (action == 1) {
							hurtMode = 4;
							setDirection(x < player.getX() ? 24 : 20);
							setState(4);
						}
					}
					break;
				case 4: //moving
					applyGravity();
					// Action -1 marks the leg back to a random spot after an attack. On arrival,
					// the cooldown is set from the current HP.
					if (action == -1) {
						if (isFinished()) {
							timer = attackFreq * hp / maxHp;
							resetState();
						}
						break;
					}
					if (action == 0) {
						if (isFinished()) {
							setFacing(x < player.getX() ? (byte) 8 : (byte) 4);
							attack();
						}
						break;
					}
					if (action == 1) {
						//bounce off the map edges
						int[] bounds = getBounds();
						if (bounds[0] <= 0 || bounds[2] >= map.getGridWidth()) {
							dirX = -dirX;
							setFacing(dirX < 0 ? (byte) 4 : (byte) 8);
							timer++;
						}
						if (bounds[1] <= 0 || bounds[3] >= map.getGridHeight()) {
							dirY = -dirY;
							timer++;
						}
						if (timer >= 7) {
							timer = attackFreq * hp / maxHp;
							resetState();
						}
					}
					break;
				case 5:
					if (hp > 0) {
						resetState();
						break;
					}
					setState(12); //die
					break;
				case 9: //attack
					if (action == 0 && anim.isLastFrame(frame, speed)) {
						//find a random destination on the map
						int[] bounds = getBounds();
						// Picks a spot offset from the current left and top edges by a random
						// amount below the map size minus the sprite size. For bounds 100 to 140
						// on a 640 px map, x falls between 100 and 699 px.
						targetX = (bounds[0] + Random.nextInt(map.getGridWidth() + bounds[0] - bounds[2])) << 10;
						targetY = (bounds[1] + Random.nextInt(map.getGridHeight() + bounds[1] - bounds[3])) << 10;
						moveTo(targetX, targetY);
						action = -1;
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 14:
					applyGravity();
					break;
				case 16:
					if (anim.isLastFrame(frame, speed)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				// Contact damage is checked every tick using the hurt mode current at that moment.
				if (collidesWith(player)) {
					hit(player, null, hurtMode);
				}
				return;
			}
			case 1: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				
				switch (state) {
				case 2:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
						timer = attackFreq * hp / maxHp;
						action = -1;
					}
					break;
				case 3: //stationary
					// Returning here starts the fall and skips this tick's contact check.
					if (isAirborne(0)) {
						startFall();
						return;
					}
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0; //reset
						// Inside attack range, the monster either attacks or jumps through state
						// 7. Outside it, the monster walks toward the player and state 4 stops it
						// once it is in range.
						if (Math.abs(x - player.getX()) <= attackRange) {
							action = (byte) Random.nextInt(2);
							if (action == 0) {
								attack();
								break;
							}
							if (action == 1) {
								setDirection(x < player.getX() ? 24 : 20);
								setState(7);
							}
							break;
						}
						//too far, come closer
						setDirection(x < player.getX() ? 8 : 4);
						setState(4);
					}
					break;
				case 4: //moving
					applyGravity();
					if (gameMenu.getInputMode() != 2 && Math.abs(x - player.getX()) <= attackRange) {
						resetState();
					}
					break;
				case 5:
					applyGravity();
					if (anim.isLastFrame(frame, speed)) {
						setState(6);
					}
					break;
				case 6:
				case 8:
				case 14:
					applyGravity();
					break;
				case 7:
					applyGravity();
					if (anim.isLastFrame(frame, speed)) {
						setState(8);
					}
					break;
				case 9: //attack
					// The low ten bits of speed must equal 6, so the skill effect is spawned at
					// one point of the attack animation.
					if ((speed & 0x3ff) == 6) {
						SkillEffects.spawn(this);
					}
					if (anim.isLastFrame(frame, speed)) {
						resetState();
						action = -1;
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 10:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (anim.isLastFrame(frame, speed)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				if (collidesWith(player)) {
					// During any planned action, touching the player uses hurt mode 4. When idle
					// (action -1), it keeps the current mode.
					if (action != -1) {
						hurtMode = 4;
					}
					hit(player, null, hurtMode);
				}
				return;
			}
			case 3: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				
				switch (state) {
				case 2:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 3: //stationary
					if (isAirborne(0)) {
						startFall();
						return;
					}
					if (gameMenu.getInputMode() != 2) {
						setFacing(x < player.getX() ? (byte) 8 : (byte) 4); //face
						if (timer-- <= 0) {
							dialogState = 0;
							timer = 0;
							action = (byte) Random.nextInt(2);
							// dialogState is reset here because this kind uses it to count move
							// legs. The first leg aims 150 px from the player on a side picked by
							// the facing bit.
							moveTo((facing & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), y);
						}
					}
					break;
				case 4: //moving in up to three steps
					// Action 0 closes to 50 px and then attacks. Action 1 makes two more 150 px
					// repositions. The third arrival resets everything and starts the cooldown.
					hurtMode = 4;
					applyGravity();
					if (isFinished()) {
						setFacing(x < player.getX() ? (byte) 8 : (byte) 4); //face
						if (dialogState == 0) {
							if (action == 0) {
								moveTo((facing & 4) != 0 ? player.getX() + (50 << 10) : player.getX() - (50 << 10), y);
							} else {
								moveTo((facing & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), y);
							}
							dialogState++;
							break;
						}
						if (dialogState == 1) {
							if (action == 0) {
								attack();
							} else {
								moveTo((facing & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), y);
							}
							dialogState++;
							break;
						}
						if (dialogState == 2) {
							resetState();
							timer = attackFreq * hp / maxHp;
							action = -1;
							hurtMode = 0;
							dialogState = 0;
						}
					}
					break;
				case 5:
					if (anim.isLastFrame(frame, speed)) {
						setState(6);
					}
					break;
				case 6:
				case 8:
				case 14:
					applyGravity();
					break;
				case 7:
					applyGravity();
					if (anim.isLastFrame(frame, speed)) {
						setState(8);
					}
					break;
				case 9: //attack
					// Hurt mode 3 is in force only during the attack. Both end paths set it back
					// to 0.
					hurtMode = 3;
					if ((speed & 0x3ff) == 0) {
						SkillEffects.spawn(this, 0, 5);
					}
					if (gameMenu.getInputMode() != 2) {
						setFacing(x < player.getX() ? (byte) 8 : (byte) 4); //face
					}
					if (anim.isLastFrame(frame, speed)) {
						resetState();
						timer = attackFreq * hp / maxHp;
						action = -1;
						hurtMode = 0;
						dialogState = 0;
					}
					break;
				case 10:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (anim.isLastFrame(frame, speed)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				//hurts every sprite it touches
				Vector sprites = GameEngine.getInstance().getLevelScreen().getActors();
				
				for (int i = 0; i < sprites.size(); i++) {
					Actor other = (Actor) sprites.elementAt(i);
					
					if (collidesWith(other)) {
						hit(other, null, hurtMode);
					}
				}
				return;
			}
			case 4: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				
				switch (state) {
				case 3: //stationary
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0;
						
						//the lower the HP, the more aggressive the choice
						if (hp > (maxHp << 3) / 10) {
							action = (byte) Random.nextInt(2);
						} else if (maxHp * 6 / 10 < hp && hp <= (maxHp << 3) / 10) {
							action = (byte) Random.nextInt(3);
						} else if ((maxHp << 2) / 10 < hp && hp <= maxHp * 6 / 10) {
							action = (byte) (Random.nextInt(2) + 2);
						} else if (hp <= (maxHp << 2) / 10) {
							action = (byte) (Random.nextInt(3) + 2);
						}
						
						// Action 2 moves to a random x between 160 px and the map width minus 160
						// px. Every other action is an attack whose animation is indexed by
						// action.
						if (action == 2) {
							//move to a random spot
							moveTo((160 + Random.nextInt(engine.getLevelScreen().getMapView().getGridWidth() - 320)) << 10,
									y);
							dialogState = 0;
							break;
						}
						
						attack();
					}
					break;
				case 4: //moving
					applyGravity();
					if (gameMenu.getInputMode() != 2 && isFinished()) {
						// Counts three legs: a random x, home x, then facing left and stopping.
						// The counter stays above 2 until the next action 2 sets it back to 0.
						if (dialogState == 0) {
							Sprite map = engine.getLevelScreen().getMapView();
							moveTo(Random.nextInt(map.getGridWidth()) << 10, y);
						} else if (dialogState == 1) {
							moveTo(homeX, y);
						} else if (dialogState == 2) {
							setFacing((byte) 4);
							resetState();
						}
						dialogState++;
					}
					break;
				case 9: //attack
					// Only action 4 spawns an effect, and only when the low ten bits of speed
					// equal 4.
					if (action == 4 && (speed & 0x3ff) == 4) {
						SkillEffects.spawn(this, 0, 10);
					}
					if (anim.isLastFrame(frame, speed)) {
						resetState();
						action = -1;
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					// This kind enters state 16 only from takeDamage at 0 HP, so the end of the
					// animation always leads to death.
					if (anim.isLastFrame(frame, speed)) {
						setState(12);
					}
					break;
				}
				
				if (collidesWith(player)) {
					hit(player, null, 3);
				}
				return;
			}
			case 5: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				
				switch (state) {
				case 2:
				case 10:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 3: //stationary; approach when the player is in sight
					// Idles until the player's bounds overlap the sight area. It then heads to
					// attackRange beside the player and 80 px above, with action 0 marking this as
					// an attack run.
					if (gameMenu.getInputMode() != 2 && Random.intersects(getVisualCopy(), player.getBounds())) {
						moveTo(x < player.getX() ? player.getX() - attackRange :
									player.getX() + attackRange,
								player.getY() - (80 << 10));
						action = 0;
					}
					break;
				case 4: //moving
					applyGravity();
					if (isFinished()) {
						// An arrival with action -1 is the trip home, so it just stands again.
						if (gameMenu.getInputMode() != 2 && action != -1) {
							setFacing(x < player.getX() ? (byte) 8 : (byte) 4);
							attack();
							break;
						}
						resetState();
					}
					break;
				case 5:
					if (hp > 0) {
						resetState();
						break;
					}
					setState(12); //die
					break;
				case 9: //attack
					if (anim.isLastFrame(frame, speed)) {
						// If the player is still in sight after an attack, the monster stays and
						// waits for the cooldown. Otherwise it flies home.
						if (Random.intersects(getVisualCopy(), player.getBounds())) {
							resetState();
						} else {
							moveTo(homeX, homeY); //return home
							action = -1;
						}
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 14:
					applyGravity();
					break;
				case 16:
					if (anim.isLastFrame(frame, speed)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				if (collidesWith(player)) {
					hit(player, null, hurtMode);
				}
				return;
			}
			case 6:
			case 10:
			case 11:
			case 12: {
				GameEngine engine = GameEngine.getInstance();
				LevelScreen gameMenu = engine.getLevelScreen();
				Fighter player = engine.getPlayer();
				
				switch (state) {
				case 2:
				case 10:
					if (anim.isLastFrame(frame, speed)) {
						resetState();
					}
					break;
				case 3: //stationary
					if (isAirborne(0)) {
						startFall();
						return;
					}
					// The timer is not reset here, so once it reaches zero a decision is made on
					// every tick until the state changes.
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						if (Random.intersects(getVisualCopy(), player.getBounds())) {
							if (Math.abs(x - player.getX()) < attackRange) {
								//close: attack
								action = 0;
								setFacing(x < player.getX() ? (byte) 8 : (byte) 4);
								attack();
								return;
							}
							
							//far: charge
							setDirection(x > player.getX() ? 4 : 8);
							setState(4);
							break;
						}
						
						//too far from home: walk back
						if (walkRange >= 0 && Math.abs(x - homeX) > walkRange + (5 << 10)) {
							setDirection(x > homeX ? 4 : 8);
							setState(4);
							break;
						}
						
						// A walkRange of 0 keeps the monster standing. Otherwise it walks in its
						// current facing, using the low four bits of facing.
						if (walkRange != 0) {
							setDirection(facing & 15);
							setState(4);
						}
					}
					break;
				case 4: //moving
					if (gameMenu.getInputMode() == 2) {
						applyGravity();
						return;
					}
					
					if (Random.intersects(getVisualCopy(), player.getBounds())) {
						if (Math.abs(x - player.getX()) < attackRange) {
							//close: attack
							action = 0;
							setFacing(x < player.getX() ? (byte) 8 : (byte) 4);
							attack();
							return;
						}
						
						//cannot go on: stop for a while
						if (getTerrain(dirX, 0) == 0 || !hasObstacle(2) && isPathBlocked(0)) {
							resetState();
							timer = 10;
							return;
						}
					} else {
						//turn around at the end of the walk range or of the walkable ground
						if (walkRange >= 0 && homeY == y &&
								((facing & 4) != 0 && homeX - x > walkRange ||
								 (facing & 8) != 0 && x - homeX > walkRange) ||
							getTerrain(dirX, 0) == 0 ||
							!hasObstacle(2) && isPathBlocked(0)) {
							dirX = -dirX;
							setFacing(dirX > 0 ? (byte) 8 : (byte) 4);
							
							// Setting walkRange to -1 turns off the range tests, so the walker is
							// not forced to flip every tick between two blocked sides.
							if (walkRange != -1 &&
								(getTerrain(dirX, 0) == 0 || !hasObstacle(2) && isPathBlocked(0))) {
								//cannot turn back either
								walkRange = -1;
							}
							return;
						}
						
						// A monster with walkRange 0 that was sent home stops once it is within 5
						// px of homeX.
						if (walkRange == 0 && Math.abs(x - homeX) < (5 << 10)) {
							resetState();
							return;
						}
					}
					
					applyGravity();
					break;
				case 5:
					applyGravity();
					if (anim.isLastFrame(frame, speed)) {
						setState(6);
					}
					break;
				case 6:
				case 8:
				case 14:
					applyGravity();
					break;
				case 7:
					applyGravity();
					if (anim.isLastFrame(frame, speed)) {
						setState(8);
					}
					break;
				case 9: //attack
					if (anim.isLastFrame(frame, speed)) {
						Monster spike;
						// Subtype 6 takes a group 2 subtype 0 actor from findActor and launches it
						// 24 px ahead and 36 px up. Its launch point becomes homeY, which the arc
						// code below uses as its base height.
						if (subtype == 6 && (spike = (Monster) gameMenu.findActor(2, 0)) != null) {
							spike.owner = this;
							spike.setPosition(
									(facing & 4) != 0 ? x - (24 << 10) : x + (24 << 10),
									y - (36 << 10));
							spike.setHome(spike.getX(), spike.getY());
							spike.walkAnim = 0;
							spike.setDirection(facing);
							spike.setState(4);
						}
						
						setFacing(x < player.getX() ? (byte) 8 : (byte) 4);
						resetState();
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (anim.isLastFrame(frame, speed)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (anim.isLastFrame(frame, speed)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				if (collidesWith(player)) {
					hit(player, null, hurtMode);
				}
				return;
			}
			default:
				return;
			}
			
		case 2: {
			GameEngine engine = GameEngine.getInstance();
			Fighter player = engine.getPlayer();
			
			switch (subtype) {
			case 0:
				switch (state) {
				case 4: {
					//move across on an arc
					x = ((facing & 4) != 0) ? x - moveSpeed
								: x + moveSpeed;
					
					timer++;
					
					// The height follows a parabola of jump speed times t minus 2t². With a jump
					// speed of 20 px, it rises 18 px at t = 1 and 50 px at t = 5, and is back to 0
					// at t = 10.
					int height = (jumpSpeed >> 10) * timer - (timer * timer << 1);
					
					y = homeY - (height << 10);
					
					// The flight continues while the projectile misses the player and is still
					// airborne. Hitting the player or landing ends it.
					if (!Random.intersects(player.getBounds(), getBounds()) && isAirborne(0)) {
						break;
					}
					
					//spawn the follow-up sprite where this one landed
					Monster spawned;
					// On impact, a group 2 subtype 1 actor takes over at the landing point with
					// appear animation 1, credited to the same owner.
					if ((spawned = (Monster) engine.getLevelScreen().findActor(2, 1)) != null) {
						spawned.owner = owner;
						spawned.appearAnim = 1;
						spawned.setPosition(x, y);
					}
					
					timer = 0;
					finishAction();
					break;
				}
				}
				return;
			case 1:
				switch (state) {
				case 2:
					// The follow-up damages the player on contact for as long as its appear
					// animation plays, then removes itself.
					if (collidesWith(player)) {
						hit(player, null, hurtMode);
					}
					if (anim.isLastFrame(frame, speed)) {
						finishAction();
					}
					break;
				}
				break;
			}
			break;
		}
			
		case 3:
			return;
			
		case 4: {
			if (subtype == 2) {
				//stay at a fixed offset from the camera
				Camera view = GameEngine.getInstance().getCamera();
				// Subtype 2 stays 160 px right of and 120 px below the camera origin, the same
				// spot takeDamage uses for the sparkle.
				x = view.getX() + (160 << 10);
				y = view.getY() + (120 << 10);
			}
			
			switch (state) {
			case 2:
				if (anim.isLastFrame(frame, speed)) {
					finishAction();
				}
				break;
			}
			return;
		}
			
		case 5: {
			GameEngine engine = GameEngine.getInstance();
			Fighter player = engine.getPlayer();
			Vector sprites = engine.getLevelScreen().getActors();
			
			switch (subtype) {
			case 0:
				if (anim.isLastFrame(frame, speed)) {
					finishAction();
					return;
				}
				
				for (int i = sprites.size() - 1; i >= 0; i--) {
					Actor target;
					
					// The player's skill areas hit every actor they touch except the player. The
					// player is passed as attacker along with the listener, using hurt type 4 here
					// and type 3 in subtype 2.
					if ((target = (Actor) sprites.elementAt(i)) != player && collidesWith(target)) {
						player.hit(target, listener, 4);
					}
				}
				return;
			case 1:
				return;
			case 2:
				applyGravity();
				
				if (anim.isLastFrame(frame, speed)) {
					finishAction();
					return;
				}
				
				for (int i = sprites.size() - 1; i >= 0; i--) {
					Actor target;
					
					if ((target = (Actor) sprites.elementAt(i)) != player && collidesWith(target)) {
						player.hit(target, listener, 3);
					}
				}
				break;
			}
			return;
		}
			
		case 6: {
			Fighter player = GameEngine.getInstance().getPlayer();
			
			// Group 6 is a plain hazard that damages the player on each touching tick.
			if (collidesWith(player)) {
				hit(player, null, hurtMode);
			}
			return;
		}
		}
		
	}
	
	/**
	 * Applies a hit: spawns the hit popups, lowers HP and reacts to the hit type
	 * with knockback or a hurt animation. On death the attacker, if it is the hero,
	 * gets the EXP reward.
	 * @param attacker
	 * @param type hit type
	 * @param damage HP to subtract
	 * @param detail passed on with the damage display
	 */
	public final void takeDamage(
			Actor attacker, int type, int damage, int detail) {

		GameEngine engine = GameEngine.getInstance();
		LevelScreen gameMenu = engine.getLevelScreen();
		
		Monster expose;
		// Hits from non-Monster attackers reposition a group 4 subtype 0 popup 48 px above this
		// actor. The popup copies the hit type as its animation and takes the attacker's facing.
		if (!(attacker instanceof Monster) && (expose = (Monster) gameMenu.findActor(4, 0)) != null) {
			expose.appearAnim = (byte) type;
			expose.facing = attacker.facing;
			expose.setPosition(x, y - (48 << 10));
		}
			
		Monster indicator;
		if ((indicator = (Monster) gameMenu.findActor(4, 1)) != null) {
			indicator.appearAnim = (byte) Random.nextInt(4);
			indicator.setPosition(x, y - (48 << 10));
		}
		
		Monster sparkle;
		// Only hit type 4 can trigger this, and only on a roll below 20 out of 100.
		if (type == 4 && Random.nextInt(100) < 20 && (sparkle = (Monster) gameMenu.findActor(4, 2)) != null) { 
			//20% chance
			sparkle.appearAnim = 0;
			
			Camera camera = GameEngine.getInstance().getCamera();
			sparkle.setPosition(camera.getX() + (160 << 10), camera.getY() + (120 << 10));
		}
		
		// HP may go below zero, and every death check below tests for hp <= 0.
		hp -= damage;

		// Subtype 4 only enters state 16 at death, with no knockback or EXP here. updateAI then
		// moves it to state 12.
		if (subtype == 4) {
			if (hp <= 0) {
				setState(16);
			}
		} else if (hp <= 0) {
			//death: knock back
			int leapx = (x < attacker.getX() ? -moveSpeed : moveSpeed);
			knockback(leapx, -(32 << 10), 1);
			
			//exp reward
			if (attacker instanceof Fighter) {
				Fighter hero = (Fighter) attacker;
				// Only Fighter attackers gain EXP, so kills made by other monsters award none.
				hero.setExp(hero.getExp() + exp);
			}

		//Not dead -> flinch
		} else {
			// Clears the low four direction bits, keeps the high bits, and sets the direction
			// opposite to the attacker's so this monster faces it.
			facing &= 0xf0;
			facing |= (attacker.facing & 4) != 0 ? 8 : 4; //face the attacker
			
			switch (type) {
			case 0:
				nudge((facing & 4) != 0 ? (4 << 10) :
					(-4 << 10), 0);
				applyGravity();
				
				playAnimation(hurtAnims[0]);
				setState(10);
				break;
			case 1:
				playAnimation(hurtAnims[1]);
				setState(10);
				break;
			case 2:
			case 3:
				playAnimation(hurtAnims[2]);
				knockback(
						x < attacker.getX() ? (-3 << 10) : (3 << 10),
						(-28 << 10), 3);
				break;
			case 4:
				// Knockback speed is at least 10 px per tick, so slow monsters are still pushed
				// clearly.
				int speed = this.moveSpeed < (10 << 10) ? (10 << 10) : this.moveSpeed;
				knockback((x < attacker.getX() ? -speed : speed),
						(10 << 10), 4);
				break;
			case 5:
				knockback(
						x < attacker.getX() ? (-12 << 10) : (12 << 10),
						(-20 << 10), 3);
				break;
			case 6:
				knockback(
						x < attacker.getX() ? (-4 << 10) : (4 << 10),
						(-36 << 10), 1);
				break;
			}
		}
		
		if (damage > 0) {
			// Zero or negative damage still triggers the popups and reactions above, but shows no
			// number.
			showDamage(damage, detail);
		}

	}
	
	/**
	 * Sets home to X, Y world coordinates.
	 * @param x
	 * @param y
	 */
	public final void setHome(int x, int y) {
		// Used by patrol range checks and return trips, and set on launched projectiles as the
		// base of their arc.
		homeX = x;
		homeY = y;
	}
	
	/**
	 * Gets the sight area in world coordinates.
	 * @return int[]
	 */
	private int[] getVisualCopy() {
		// Converts a fresh four-slot copy rather than visualParts, so the stored relative sight
		// area stays as loaded. It needs visualParts to have been set by applyStats.
		int[] area = new int[4];
		System.arraycopy(visualParts, 0, area, 0, visualParts.length);
		
		return toWorldBounds(area);
	}
	
}
