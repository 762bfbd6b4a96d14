package unnamed;

import java.util.Vector;

/**
 * Represents a moving AI-controlled entity.
 * Can either be a map event or a combat NPC.
 */
public final class Monster extends Entity {
	
	private ScriptTable startDialog;
	private ScriptTable endDialog;
	private byte dialogState = 0;
	
	/** Drop Table. */
	private byte dropProb = 0; //drop chance in percent
	private short[] dropItems; //item IDs
	
	/** Targeting. */
	private int[] visualParts; //sight area, relative to the monster
	private int attackRange;
	private byte attackFreq = 30;
	private int homeX, homeY; //home position; walkers stay within walkRange of it
	
	/** State Variables */
	private byte idleState = 1; //animation played while stationary
	protected byte fleeMode = 0; //animation played in state 2
	private byte hitState = 2; //animation played while moving
	private short[] warpData;
	
	/** Animation. */
	private byte[] animIds =
		{4, 5, 6, 7, 8};
	private byte[] deathAnims =
		{9, 10, 11, 12, 13};
	private byte castAnim = 3;
	private byte deadAnim = 14;
	private byte idleAnim = 15;
	
	/** Movement. */
	private int walkRange = -1; //max distance from home (-1 for no limit)

	/**
	 * Creates a monster.
	 * @param id object group
	 * @param subt subtype within the group
	 */
	public Monster(int id, int subt) {
		group = (byte) id;
		subtype = (byte) subt;
		hp = 1; //default HP (forces update)
		maxHp = 1; 
		startDialog = null;
		endDialog = null;
		
		switch (id) {
		case 1: //monster AI
			switch (subtype) {
			case 0:
			case 5:
				break;
			case 4:
				animations = new SpriteAnimation[2];
				animations[0] = SpriteAnimation.load("M_DragonLeft.xani");
				animations[1] = SpriteAnimation.load("M_DragonRight.xani"); //left- and right-moving animations
				break;
			default:
				return;
			}
			usesGravity = false;
			break;
			
		case 5:
			usesGravity = false;
			moveSpeed = 20 << 10;
			return;
		}
	}
	
	/**
	 * Loads stats, attack settings and drops, or the dialogs and data of an interactable object.
	 * @param subject stat and attack properties, or dialog properties
	 * @param caster drop properties
	 */
	public final void loadProperties(ScriptTable subject, ScriptTable caster) {
		Object obj;
		
		switch (group) {
			case 1: //monster
			case 2:
			case 6:
			
				if (subject != null) {
						
						if ((obj = subject.get("exprience")) != null) {
							ScriptTable exp;
							
							int read = (int) NumberUtil.toLong((exp = (ScriptTable) obj).get(1)).longValue();
							int gain = (int) (NumberUtil.toLong(exp.get(2)).longValue());
							
							expReward = read + gain * this.level; //update EXP reward
						}
						
						if ((obj = subject.get("base")) != null) {
							
							ScriptTable base = (ScriptTable) obj;
	
							if ((obj = base.get("hp")) != null) {
		
								ScriptTable hpTable = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(hpTable.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(hpTable.get(2)).longValue());
								
								hp = (short) (read + gain * this.level);
								maxHp = hp; //origHP = currHP
								
							}
							
							if ((obj = base.get("mp")) != null) {
	
								ScriptTable mpTable = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(mpTable.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(mpTable.get(2)).longValue());
								
								maxMp = (short) (read + gain * this.level);
								mp = maxMp; //mp = omp
								
							}
							
							if ((obj = base.get("phydmg")) != null) {
	
								ScriptTable dmg = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(dmg.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(dmg.get(2)).longValue());
								
								phyDmg = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phydef")) != null) {
	
								ScriptTable def = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(def.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(def.get(2)).longValue());
								
								phyDef = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phycrit")) != null) {
	
								ScriptTable critTable = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(critTable.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(critTable.get(2)).longValue());
								
								phyCrit = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("phyten")) != null) {
		
								ScriptTable ten = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(ten.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(ten.get(2)).longValue());
								
								phyTen =  (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicdmg")) != null) {
		
								ScriptTable dmg = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(dmg.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(dmg.get(2)).longValue());
								
								magicDmg =  (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicdef")) != null) {
		
								ScriptTable def = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(def.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(def.get(2)).longValue());
								
								magicDef = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magiccrit")) != null) {
		
								ScriptTable critTable = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(critTable.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(critTable.get(2)).longValue());
								
								magicCrit = (short) (read + gain * this.level);
								
							}
							
							if ((obj = base.get("magicten")) != null) {
		
								ScriptTable ten = (ScriptTable) obj;
								int read = (int) NumberUtil.toLong(ten.get(1)).longValue();
								int gain = (int) (NumberUtil.toLong(ten.get(2)).longValue());
								
								magicTen = (short) (read + gain * this.level);
								
							}
						
							if ((obj = subject.get("crit")) != null) {
			
								crit = (short) ((int) NumberUtil.toLong(obj).longValue());
								
							}
							
							if ((obj = subject.get("fatal")) != null) {
			
								fatal = (short) ((int) NumberUtil.toLong(obj).longValue());
								
							}
						
						}
						
						//Attack properties:
						//Attack range, walk range, frequency, hurt mode and sight area
						if ((obj = subject.get("attack")) != null) {
		
							ScriptTable attack = (ScriptTable) obj;
							
							if ((obj = attack.get("attackrange")) != null) {
								attackRange = (int) NumberUtil.toLong(obj).longValue();
								attackRange <<= 10; //convert to px * 1024 (standard scaling unit)
							}
							
							if ((obj = attack.get("walkrange")) != null) {
								walkRange = (int) NumberUtil.toLong(obj).longValue();
								walkRange <<= 10; //convert to px * 1024 (standard scaling unit)
							}
							
							if ((obj = attack.get("freq")) != null) {
								attackFreq = (byte) NumberUtil.toLong(obj).longValue();
							}
							
							if ((obj = attack.get("hurtmode")) != null) {
								hurtMode = (byte) NumberUtil.toLong(obj).longValue();
							}
							
							if ((obj = attack.get("visual")) != null) {
								ScriptTable vis = (ScriptTable) obj;
								if (visualParts == null)
									visualParts = new int[4];
								for (int i = 1; i <= vis.size(); i++)
									visualParts[i - 1] = (int) NumberUtil.toLong(vis.get(i)).longValue();

							}
							
						}
						
						//Velocity properties
						if ((obj = subject.get("v")) != null) {

							ScriptTable vis = (ScriptTable) obj;
							
							moveSpeed = (int) NumberUtil.toLong(vis.get(1)).longValue();
							moveSpeed <<= 10; //scale
							
							this.jumpHeight = (int) NumberUtil.toLong(vis.get(2)).longValue();
							this.jumpHeight <<= 10; //scale
							
						}
						
					}
						
						if (caster != null) {
							
							//Drop Table:
							if ((obj = caster.get("drop_prob")) != null)
								dropProb = (byte) NumberUtil.toLong(obj).longValue();
							
							obj = caster.get("data");
							
							if (obj == null || ((ScriptTable) obj).size() == 0) break;
							
							ScriptTable drop = (ScriptTable) obj;
							dropItems = new short[drop.size()];
							
							for (int i = 1; i <= drop.size(); i++) {
								short itemId = (short) NumberUtil.toLong(drop.get(i)).longValue();
								dropItems[i-1] = itemId;
							}
							
						}
						
						break;
						
			case 3: //interactable
				
				if ((obj = subject.get("start_dlg")) != null) {
					startDialog = (ScriptTable) obj;
				}
				
				if ((obj = subject.get("end_dlg")) != null) {
					endDialog = (ScriptTable) obj;
				}
				
				if ((obj = subject.get("data")) == null || ((ScriptTable) obj).size() == 0) break;
				
				switch (subtype) {
				case 0: //data = item table
					ScriptTable items = (ScriptTable) obj;
					dropItems = new short[items.size()];
					for (int i = 1; i <= items.size(); i++) {
						short itemId = (short) NumberUtil.toLong(items.get(i)).longValue();
						dropItems[i-1] = itemId;
					}
					break;
					
				case 3: //travel; data = [x px, y px, map id high, map id low, direction]
					ScriptTable location = (ScriptTable) obj;
					warpData = new short[location.size()];
					for (int i = 1; i <= location.size(); i++) {
						short destNum = (short) NumberUtil.toLong(location.get(i)).longValue();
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
		Item[] items = new Item[dropItems.length];
		
		for (int i = 0; i < dropItems.length; i++)
			items[i] = Item.byId(dropItems[i]);
		
		return items;
	}
	
	/*
	 * Get next line of object interaction dialog, or perform interaction action when done.
	 */
	
	public final void runDialog(boolean confirmed) {
		/* Only interactable objects in an active state respond. */
		if (group != 3 || state == 1 || state == 0) return;
		
		Engine engine = Engine.getInstance();
		LevelScreen gameMenu = engine.getCurrentMenu();
		Hero player = engine.getSaveData();
		
		switch (subtype) { //switch for object type
		case 0:
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				SceneEffect effect = new SceneEffect(50);
				effect.setOwner(this);
				effect.init();
				Engine.getInstance().pushModal(effect);
				
				dialogState = 2;
				return;
			} else if (dialogState == 2) { 
				//end dialog
				if (endDialog != null) {
					DialogBox dlg = new DialogBox(endDialog);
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
			
		case 1:
			if (dialogState == 0) {
				dialogState = 1;
				if (startDialog != null) {
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				SceneEffect effect = new SceneEffect(51);
				effect.setOwner(this);
				effect.init();
				Engine.getInstance().pushModal(effect);
				
				dialogState = 2;
				return;
			} else if (dialogState == 2) { 
				//end dialog
				if (endDialog != null) {
					DialogBox dlg = new DialogBox(endDialog);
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
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				
				int cost = player.getMaxHp() - player.getHp();
				cost += player.getMaxMp() - player.getMp();
				
				if (cost > 0) {
					
					String str = Engine.getString(190) +
									cost + Engine.getString(191);
					MessageBox cmd = new MessageBox(
									20, 80, str, Engine.getString(2), Engine.getString(3), 5034997
								);
					cmd.setOwner(this);
					gameMenu.pushModal(cmd);
					
					dialogState = 2;
					return;
				}
				
				//else, has max HP and MP, so end immediately
				if (endDialog != null) {
					
					DialogBox dlg = new DialogBox(endDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					
					dialogState = 3; //more dialog to show
					return;
				}
			} else if (dialogState == 2) {
				if (confirmed) {
					int cost = player.getMaxHp() - player.getHp();
					cost += player.getMaxMp() - player.getMp();
					
					if (player.getGold() < cost) {
						
						//Can't afford.
						engine.pushModal(
								new MessageBox(
										20, 80, Engine.getString(192), null,
										Engine.getString(4), 5034997
									)
								);
						
					} else {
						
						//Deduct funds, replenish
						player.setGold(player.getGold() - cost);
						player.setMp((int) player.getMaxMp());
						player.setHp((int) player.getMaxHp());
					}
					
				}
				
				//end all dialogue now
				if (endDialog != null) {
					
					DialogBox dlg = new DialogBox(endDialog);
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
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				MessageBox cmd = new MessageBox(
								20, 80, Engine.getString(187),
								Engine.getString(2), Engine.getString(3), 5034997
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
						player.warpTo(warpData[0] << 10, warpData[1] << 10, (byte) warpData[4]);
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
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				if (endDialog != null) {
					
					DialogBox dlg = new DialogBox(endDialog);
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
					DialogBox dlg = new DialogBox(startDialog);
					dlg.setOwner(this);
					gameMenu.pushModal(dlg);
					return;
				}
			}
			if (dialogState == 1) {
				SceneEffect effect = new SceneEffect(53);
				Engine.getInstance().pushModal(effect);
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
		if (dropProb == 0 || dropItems == null || dropItems.length == 0) return;
		
		TileMap map = Engine.getInstance().getCurrentMenu().getMapView();
		int tidx = map.getCollisionValue(
				((posY >> 10) - 1) / map.getTileHeight(), (posX >> 10) / map.getTileWidth()
			);
		
		if ((tidx & 63) != 0) {
			//not walkable
			return;
		}
		
		int roll = GameMath.nextInt(100);
		
		if (roll < this.dropProb) {
			int pick = GameMath.nextInt(dropItems.length);
			Item item = Item.byId(dropItems[pick]);
			if (item == null) {
				return;
			}
			
			item.dropAt(posX, posY);
		}
	}
	
	/** Listener passed along when skill areas hit their targets. */
	private HitListener listener;
	
	public final void setListener(HitListener l) {
		listener = l;
	}
	
	public final synchronized void setState(int newState) {
		
		if ((state != 0 || newState == 1) && state != newState) {
			
			//animation
			state = (byte) newState;
			
			switch (newState) {
			case 2:
				playAnim(fleeMode);
				break;
			case 3: //stationary
				if (group == 5 && subtype == 0) {
					idleState = (byte) GameMath.nextInt(8);
				}
				playAnim(idleState);
				break;
			case 4: //moving
			case 15:
				playAnim(hitState);
				break;
			case 5:
			case 6:
				if (hitType == 0) {
					playAnim(idleAnim);
				} else {
					playAnim(animIds[3]);
				}
				break;
			case 7:
			case 8:
				playAnim(idleAnim);
				break;
			case 9: //attack
				playAnim(deathAnims[action]);
				break;
			case 12: //die
				playAnim(castAnim);
				break;
			case 14:
				if (hitType != 1 && hitType != 4) {
					if (state == 2) {
						playAnim(animIds[4]);
					}
					break;
				}
				playAnim(animIds[2]);
				break;
			case 16:
				playAnim(deadAnim);
				break;
			}
			
			LevelScreen m;
			if ((m = Engine.getInstance().getCurrentMenu()) != null) {
				m.postEvent(2, this, new Long(newState));
			}
		}
	}
	
	/**
	 * Updates the monster's AI when they aren't in dialogue.
	 */
	public final void updateAI() {
		
		switch (group) { //switch for object type
		case 1: //monster AI
			switch (subtype) {
			case 0: {
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				TileMap map = engine.getCurrentMenu().getMapView();
				
				switch (state) {
				case 2:
				case 10:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 3: //stationary
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0; //reset
						action = (byte) GameMath.nextInt(2);
						if (action == 0) {
							hurtMode = 0;
							moveTo(posX < player.getX() ? player.getX() - attackRange :
									player.getX() + attackRange, player.getY());
							break;
						}
						if (action == 1) {
							hurtMode = 4;
							setDirection(posX < player.getX() ? 24 : 20);
							setState(4);
						}
					}
					break;
				case 4: //moving
					applyGravity();
					if (action == -1) {
						if (isFinished()) {
							timer = attackFreq * hp / maxHp;
							resetState();
						}
						break;
					}
					if (action == 0) {
						if (isFinished()) {
							setFacing(posX < player.getX() ? (byte) 8 : (byte) 4);
							attack();
						}
						break;
					}
					if (action == 1) {
						//bounce off the map edges
						int[] bounds = getBounds();
						if (bounds[0] <= 0 || bounds[2] >= map.getWidth()) {
							dirX = -dirX;
							setFacing(dirX < 0 ? (byte) 4 : (byte) 8);
							timer++;
						}
						if (bounds[1] <= 0 || bounds[3] >= map.getHeight()) {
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
					if (action == 0 && animator.checkFrame(animIndex, currentFrame)) {
						//find a random destination on the map
						int[] bounds = getBounds();
						targetX = (bounds[0] + GameMath.nextInt(map.getWidth() + bounds[0] - bounds[2])) << 10;
						targetY = (bounds[1] + GameMath.nextInt(map.getHeight() + bounds[1] - bounds[3])) << 10;
						moveTo(targetX, targetY);
						action = -1;
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 14:
					applyGravity();
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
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
			case 1: {
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				
				switch (state) {
				case 2:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
						timer = attackFreq * hp / maxHp;
						action = -1;
					}
					break;
				case 3: //stationary
					if (isInAir(0)) {
						startFalling();
						return;
					}
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0; //reset
						if (Math.abs(posX - player.getX()) <= attackRange) {
							action = (byte) GameMath.nextInt(2);
							if (action == 0) {
								attack();
								break;
							}
							if (action == 1) {
								setDirection(posX < player.getX() ? 24 : 20);
								setState(7);
							}
							break;
						}
						//too far, come closer
						setDirection(posX < player.getX() ? 8 : 4);
						setState(4);
					}
					break;
				case 4: //moving
					applyGravity();
					if (gameMenu.getInputMode() != 2 && Math.abs(posX - player.getX()) <= attackRange) {
						resetState();
					}
					break;
				case 5:
					applyGravity();
					if (animator.checkFrame(animIndex, currentFrame)) {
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
					if (animator.checkFrame(animIndex, currentFrame)) {
						setState(8);
					}
					break;
				case 9: //attack
					if ((currentFrame & 0x3ff) == 6) {
						SkillEffects.spawn(this);
					}
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
						action = -1;
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 10:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				if (collidesWith(player)) {
					if (action != -1) {
						hurtMode = 4;
					}
					hit(player, null, hurtMode);
				}
				return;
			}
			case 3: {
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				
				switch (state) {
				case 2:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 3: //stationary
					if (isInAir(0)) {
						startFalling();
						return;
					}
					if (gameMenu.getInputMode() != 2) {
						setFacing(posX < player.getX() ? (byte) 8 : (byte) 4); //face
						if (timer-- <= 0) {
							dialogState = 0;
							timer = 0;
							action = (byte) GameMath.nextInt(2);
							moveTo((flags & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), posY);
						}
					}
					break;
				case 4: //moving in up to three steps
					hurtMode = 4;
					applyGravity();
					if (isFinished()) {
						setFacing(posX < player.getX() ? (byte) 8 : (byte) 4); //face
						if (dialogState == 0) {
							if (action == 0) {
								moveTo((flags & 4) != 0 ? player.getX() + (50 << 10) : player.getX() - (50 << 10), posY);
							} else {
								moveTo((flags & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), posY);
							}
							dialogState++;
							break;
						}
						if (dialogState == 1) {
							if (action == 0) {
								attack();
							} else {
								moveTo((flags & 4) != 0 ? player.getX() - (150 << 10) : player.getX() + (150 << 10), posY);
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
					if (animator.checkFrame(animIndex, currentFrame)) {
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
					if (animator.checkFrame(animIndex, currentFrame)) {
						setState(8);
					}
					break;
				case 9: //attack
					hurtMode = 3;
					if ((currentFrame & 0x3ff) == 0) {
						SkillEffects.spawn(this, 0, 5);
					}
					if (gameMenu.getInputMode() != 2) {
						setFacing(posX < player.getX() ? (byte) 8 : (byte) 4); //face
					}
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
						timer = attackFreq * hp / maxHp;
						action = -1;
						hurtMode = 0;
						dialogState = 0;
					}
					break;
				case 10:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
						if (hp > 0) {
							resetState();
							break;
						}
						setState(12);
					}
					break;
				}
				
				//hurts every sprite it touches
				Vector sprites = Engine.getInstance().getCurrentMenu().getSprites();
				
				for (int i = 0; i < sprites.size(); i++) {
					Entity other = (Entity) sprites.elementAt(i);
					
					if (collidesWith(other)) {
						hit(other, null, hurtMode);
					}
				}
				return;
			}
			case 4: {
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				
				switch (state) {
				case 3: //stationary
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						timer = 0;
						
						//the lower the HP, the more aggressive the choice
						if (hp > (maxHp << 3) / 10) {
							action = (byte) GameMath.nextInt(2);
						} else if (maxHp * 6 / 10 < hp && hp <= (maxHp << 3) / 10) {
							action = (byte) GameMath.nextInt(3);
						} else if ((maxHp << 2) / 10 < hp && hp <= maxHp * 6 / 10) {
							action = (byte) (GameMath.nextInt(2) + 2);
						} else if (hp <= (maxHp << 2) / 10) {
							action = (byte) (GameMath.nextInt(3) + 2);
						}
						
						if (action == 2) {
							//move to a random spot
							moveTo((160 + GameMath.nextInt(engine.getCurrentMenu().getMapView().getWidth() - 320)) << 10,
									posY);
							dialogState = 0;
							break;
						}
						
						attack();
					}
					break;
				case 4: //moving
					applyGravity();
					if (gameMenu.getInputMode() != 2 && isFinished()) {
						if (dialogState == 0) {
							TileMap map = engine.getCurrentMenu().getMapView();
							moveTo(GameMath.nextInt(map.getWidth()) << 10, posY);
						} else if (dialogState == 1) {
							moveTo(homeX, posY);
						} else if (dialogState == 2) {
							setFacing((byte) 4);
							resetState();
						}
						dialogState++;
					}
					break;
				case 9: //attack
					if (action == 4 && (currentFrame & 0x3ff) == 4) {
						SkillEffects.spawn(this, 0, 10);
					}
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
						action = -1;
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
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
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				
				switch (state) {
				case 2:
				case 10:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 3: //stationary; approach when the player is in sight
					if (gameMenu.getInputMode() != 2 && GameMath.intersects(getVisualCopy(), player.getBounds())) {
						moveTo(posX < player.getX() ? player.getX() - attackRange :
									player.getX() + attackRange,
								player.getY() - (80 << 10));
						action = 0;
					}
					break;
				case 4: //moving
					applyGravity();
					if (isFinished()) {
						if (gameMenu.getInputMode() != 2 && action != -1) {
							setFacing(posX < player.getX() ? (byte) 8 : (byte) 4);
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
					if (animator.checkFrame(animIndex, currentFrame)) {
						if (GameMath.intersects(getVisualCopy(), player.getBounds())) {
							resetState();
						} else {
							moveTo(homeX, homeY); //return home
							action = -1;
						}
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 14:
					applyGravity();
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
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
				Engine engine = Engine.getInstance();
				LevelScreen gameMenu = engine.getCurrentMenu();
				Hero player = engine.getSaveData();
				
				switch (state) {
				case 2:
				case 10:
					if (animator.checkFrame(animIndex, currentFrame)) {
						resetState();
					}
					break;
				case 3: //stationary
					if (isInAir(0)) {
						startFalling();
						return;
					}
					if (gameMenu.getInputMode() != 2 && timer-- <= 0) {
						if (GameMath.intersects(getVisualCopy(), player.getBounds())) {
							if (Math.abs(posX - player.getX()) < attackRange) {
								//close: attack
								action = 0;
								setFacing(posX < player.getX() ? (byte) 8 : (byte) 4);
								attack();
								return;
							}
							
							//far: charge
							setDirection(posX > player.getX() ? 4 : 8);
							setState(4);
							break;
						}
						
						//too far from home: walk back
						if (walkRange >= 0 && Math.abs(posX - homeX) > walkRange + (5 << 10)) {
							setDirection(posX > homeX ? 4 : 8);
							setState(4);
							break;
						}
						
						if (walkRange != 0) {
							setDirection(flags & 15);
							setState(4);
						}
					}
					break;
				case 4: //moving
					if (gameMenu.getInputMode() == 2) {
						applyGravity();
						return;
					}
					
					if (GameMath.intersects(getVisualCopy(), player.getBounds())) {
						if (Math.abs(posX - player.getX()) < attackRange) {
							//close: attack
							action = 0;
							setFacing(posX < player.getX() ? (byte) 8 : (byte) 4);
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
						if (walkRange >= 0 && homeY == posY &&
								((flags & 4) != 0 && homeX - posX > walkRange ||
								 (flags & 8) != 0 && posX - homeX > walkRange) ||
							getTerrain(dirX, 0) == 0 ||
							!hasObstacle(2) && isPathBlocked(0)) {
							dirX = -dirX;
							setFacing(dirX > 0 ? (byte) 8 : (byte) 4);
							
							if (walkRange != -1 &&
								(getTerrain(dirX, 0) == 0 || !hasObstacle(2) && isPathBlocked(0))) {
								//cannot turn back either
								walkRange = -1;
							}
							return;
						}
						
						if (walkRange == 0 && Math.abs(posX - homeX) < (5 << 10)) {
							resetState();
							return;
						}
					}
					
					applyGravity();
					break;
				case 5:
					applyGravity();
					if (animator.checkFrame(animIndex, currentFrame)) {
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
					if (animator.checkFrame(animIndex, currentFrame)) {
						setState(8);
					}
					break;
				case 9: //attack
					if (animator.checkFrame(animIndex, currentFrame)) {
						Monster spike;
						if (subtype == 6 && (spike = (Monster) gameMenu.findSprite(2, 0)) != null) {
							spike.owner = this;
							spike.place(
									(flags & 4) != 0 ? posX - (24 << 10) : posX + (24 << 10),
									posY - (36 << 10));
							spike.setHome(spike.getX(), spike.getY());
							spike.hitState = 0;
							spike.setDirection(flags);
							spike.setState(4);
						}
						
						setFacing(posX < player.getX() ? (byte) 8 : (byte) 4);
						resetState();
						timer = attackFreq * hp / maxHp;
					}
					break;
				case 12: //die: drop loot and remove
					if (animator.checkFrame(animIndex, currentFrame)) {
						tryDrop();
						finishAction();
					}
					break;
				case 16:
					if (animator.checkFrame(animIndex, currentFrame)) {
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
			Engine engine = Engine.getInstance();
			Hero player = engine.getSaveData();
			
			switch (subtype) {
			case 0:
				switch (state) {
				case 4: {
					//move across on an arc
					posX = ((flags & 4) != 0) ? posX - moveSpeed
								: posX + moveSpeed;
					
					timer++;
					
					int height = (jumpHeight >> 10) * timer - (timer * timer << 1);
					
					posY = homeY - (height << 10);
					
					if (!GameMath.intersects(player.getBounds(), getBounds()) && isInAir(0)) {
						break;
					}
					
					//spawn the follow-up sprite where this one landed
					Monster spawned;
					if ((spawned = (Monster) engine.getCurrentMenu().findSprite(2, 1)) != null) {
						spawned.owner = owner;
						spawned.fleeMode = 1;
						spawned.place(posX, posY);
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
					if (collidesWith(player)) {
						hit(player, null, hurtMode);
					}
					if (animator.checkFrame(animIndex, currentFrame)) {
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
				ViewCamera view = Engine.getInstance().getCamera();
				posX = view.getX() + (160 << 10);
				posY = view.getY() + (120 << 10);
			}
			
			switch (state) {
			case 2:
				if (animator.checkFrame(animIndex, currentFrame)) {
					finishAction();
				}
				break;
			}
			return;
		}
			
		case 5: {
			Engine engine = Engine.getInstance();
			Hero player = engine.getSaveData();
			Vector sprites = engine.getCurrentMenu().getSprites();
			
			switch (subtype) {
			case 0:
				if (animator.checkFrame(animIndex, currentFrame)) {
					finishAction();
					return;
				}
				
				for (int i = sprites.size() - 1; i >= 0; i--) {
					Entity target;
					
					if ((target = (Entity) sprites.elementAt(i)) != player && collidesWith(target)) {
						player.hit(target, listener, 4);
					}
				}
				return;
			case 1:
				return;
			case 2:
				applyGravity();
				
				if (animator.checkFrame(animIndex, currentFrame)) {
					finishAction();
					return;
				}
				
				for (int i = sprites.size() - 1; i >= 0; i--) {
					Entity target;
					
					if ((target = (Entity) sprites.elementAt(i)) != player && collidesWith(target)) {
						player.hit(target, listener, 3);
					}
				}
				break;
			}
			return;
		}
			
		case 6: {
			Hero player = Engine.getInstance().getSaveData();
			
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
	 * @param stun hit type
	 * @param damage HP to subtract
	 * @param detail passed on with the damage display
	 */
	public final void takeDamage(
			Entity attacker, int stun, int damage, int detail) {

		Engine engine = Engine.getInstance();
		LevelScreen gameMenu = engine.getCurrentMenu();
		
		Monster expose;
		if (!(attacker instanceof Monster) && (expose = (Monster) gameMenu.findSprite(4, 0)) != null) {
			expose.fleeMode = (byte) stun;
			expose.flags = attacker.flags;
			expose.place(posX, posY - (48 << 10));
		}
			
		Monster indicator;
		if ((indicator = (Monster) gameMenu.findSprite(4, 1)) != null) {
			indicator.fleeMode = (byte) GameMath.nextInt(4);
			indicator.place(posX, posY - (48 << 10));
		}
		
		Monster sparkle;
		if (stun == 4 && GameMath.nextInt(100) < 20 && (sparkle = (Monster) gameMenu.findSprite(4, 2)) != null) { 
			//20% chance
			sparkle.fleeMode = 0;
			
			ViewCamera camera = Engine.getInstance().getCamera();
			sparkle.place(camera.getX() + (160 << 10), camera.getY() + (120 << 10));
		}
		
		hp -= damage;

		if (subtype == 4) {
			if (hp <= 0) {
				setState(16);
			}
		} else if (hp <= 0) {
			//death: knock back
			int leapx = (posX < attacker.getX() ? -moveSpeed : moveSpeed);
			applyKnockback(leapx, -(32 << 10), 1);
			
			//exp reward
			if (attacker instanceof Hero) {
				Hero me = (Hero) attacker;
				me.setExp(me.getExp() + expReward);
			}

		//Not dead -> flinch
		} else {
			flags &= 0xf0;
			flags |= (attacker.flags & 4) != 0 ? 8 : 4; //face the attacker
			
			switch (stun) {
			case 0:
				nudge((flags & 4) != 0 ? (4 << 10) :
					(-4 << 10), 0);
				applyGravity();
				
				playAnim(animIds[0]);
				setState(10);
				break;
			case 1:
				playAnim(animIds[1]);
				setState(10);
				break;
			case 2:
			case 3:
				playAnim(animIds[2]);
				applyKnockback(
						posX < attacker.getX() ? (-3 << 10) : (3 << 10),
						(-28 << 10), 3);
				break;
			case 4:
				int speed = this.moveSpeed < (10 << 10) ? (10 << 10) : this.moveSpeed;
				applyKnockback((posX < attacker.getX() ? -speed : speed),
						(10 << 10), 4);
				break;
			case 5:
				applyKnockback(
						posX < attacker.getX() ? (-12 << 10) : (12 << 10),
						(-20 << 10), 3);
				break;
			case 6:
				applyKnockback(
						posX < attacker.getX() ? (-4 << 10) : (4 << 10),
						(-36 << 10), 1);
				break;
			}
		}
		
		if (damage > 0) {
			showDamage(damage, detail);
		}

	}
	
	/**
	 * Sets home to X, Y world coordinates.
	 * @param x
	 * @param y
	 */
	public final void setHome(int x, int y) {
		homeX = x;
		homeY = y;
	}
	
	/**
	 * Gets the sight area in world coordinates.
	 * @return int[]
	 */
	private int[] getVisualCopy() {
		int[] area = new int[4];
		System.arraycopy(visualParts, 0, area, 0, visualParts.length);
		
		return toWorldBounds(area);
	}
	
}
