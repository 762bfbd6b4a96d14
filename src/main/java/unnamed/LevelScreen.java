/*
 * Runs one level. enterLevel builds a compiled script name from the packed level id, runs it, and
 * keeps its global event function and TRANSFER table; the table becomes transfer zones.
 * checkTransfer finds a zone whose point lies inside the player's bounds, posts event 10 and
 * starts a transfer fade. When a fade finishes, forwardEvent tells the death and transfer fades
 * apart by identity: it places the player and restarts at the target map, or after death reloads
 * the save. onExit releases map, actor and background resources.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LevelScreen extends Container implements Screen {
	
	private Vector actors;
	// Each entry: x, y, target x, target y, target map, direction
	private Vector transferZones;
	private boolean transferDisabled;
	private Vector droppedItems;
	private Screen transferFade;
	private Screen deathFade;
	private Sprite mapView;
	private Image background;
	private boolean backgroundOpaque;
	private Callable eventScript;
	/**
	 * Index into transferZones of the zone that started the transfer fade, read back in
	 * forwardEvent.
	 */
	private byte selectedExit;
	/**
	 * Value 2 makes onKey ignore all input.
	 */
	private byte inputMode;
	private String levelFile;
	private Vm scriptRunner;
	
	public LevelScreen() {
		this.eventScript = null;
		this.actors = new Vector(8, 2);
		this.transferZones = new Vector(2, 2);
		this.transferDisabled = false;
		this.droppedItems = new Vector(2, 2);
	}
	
	/**
	 * The level id packs the group in the upper 16 bits and the map in the lower 16. For example,
	 * 0x00010003 loads "level1_3.luac".
	 */
	public final void enterLevel(final int level) {
		final GameEngine instance;
		final Fighter saveData;
		if ((saveData = (instance = GameEngine.getInstance()).getPlayer()) != null) {
			saveData.setMapId(level >> 16, level & 0xFFFF);
		}
		final StringBuffer sb = new StringBuffer();
		sb.append("level");
		sb.append(level >> 16);
		sb.append("_");
		sb.append(level & 0xFFFF);
		sb.append(".luac");
		this.levelFile = sb.toString();
		this.scriptRunner = instance.getVm();
		final Callable script = Vm.loadChunk(this.levelFile, this.scriptRunner.getGlobals());
		// The chunk must run before the event and TRANSFER globals are read, because running it is
		// what defines them.
		this.scriptRunner.call(script, null, null, null);
		this.eventScript = (Callable)this.scriptRunner.getGlobals().get("event");
		final Table table;
		if ((table = (Table)this.scriptRunner.getGlobals().get("TRANSFER")) != null) {
			// Table indices run from 1 to size, and missing entries are skipped.
			for (int size = table.size(), i = 1; i <= size; ++i) {
				final Table entry;
				if ((entry = (Table)table.rawGetIndex(i)) != null) {
					final short[] zone;
					(zone = new short[6])[0] = (short)Convert.toLong(entry.get("x")).longValue();
					zone[1] = (short)Convert.toLong(entry.get("y")).longValue();
					zone[2] = (short)Convert.toLong(entry.get("dx")).longValue();
					zone[3] = (short)Convert.toLong(entry.get("dy")).longValue();
					zone[4] = (short)Convert.toLong(entry.get("map")).longValue();
					// Direction defaults to 8; "left" in any letter case gives 4. forwardEvent
					// passes this value to place as the arrival direction.
					zone[5] = 8;
					if (entry.get("direction") != null && Convert.toText(entry.get("direction")).toLowerCase().equals("left")) {
						zone[5] = 4;
					}
					this.transferZones.addElement(zone);
				}
			}
		}
		this.pushModal(new FadeEffect((byte)19));
		if (saveData != null) {
			// Sets lockedUntilFrame to 50 frames past the current frame count.
			saveData.lockedUntilFrame = GameEngine.getFrameCount() + 50;
		}
	}
	
	public final Vector getActors() {
		return this.actors;
	}
	
	public final void addActor(final Actor actor) {
		this.actors.addElement(actor);
	}
	
	/**
	 * Walks the actors in list order. An idle actor of the right type is claimed either when its
	 * tag matches or when it is untagged (-1), and an untagged one is then given the tag. So an
	 * untagged actor earlier in the list wins over a matching one later.
	 */
	public final Actor findActor(final int kind, final int tag) {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Actor actor;
			if ((actor = (Actor)this.actors.elementAt(i)).getType() == kind && actor.getState() == 0) {
				if (actor.getTag() == tag) {
					actor.activate();
					return actor;
				}
				if (actor.getTag() == -1) {
					actor.activate();
					actor.setTag((byte)tag);
					return actor;
				}
			}
		}
		return null;
	}
	
	public final Sprite loadMapView(final String name, final boolean loop, final int startFrame, final boolean flipped, final byte[] animationSequence) {
		(this.mapView = Sprite.load(name)).initFrames(loop, startFrame, flipped, animationSequence, 320, 240);
		return this.mapView;
	}
	
	public final Sprite getMapView() {
		return this.mapView;
	}
	
	public final void addDroppedItem(final Item item) {
		this.droppedItems.addElement(item);
	}
	
	public final void removeDroppedItem(final Item item) {
		this.droppedItems.removeElement(item);
	}
	
	/**
	 * The old image is uncached before it is replaced. A null or empty name clears the background
	 * and leaves the opacity flag unchanged.
	 */
	public final void setBackground(final String name, final boolean backgroundOpaque) {
		if (this.background != null) {
			ResourceLoader.removeCachedImage(this.background);
		}
		if (name == null || name.equals("")) {
			this.background = null;
			return;
		}
		this.background = ResourceLoader.loadImage(name);
		this.backgroundOpaque = backgroundOpaque;
	}
	
	public final void update() {
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			final Actor actor;
			(actor = (Actor)this.actors.elementAt(i)).prepare();
		}
	}
	
	public final void paint(final Canvas canvas) {
		if (this.background != null) {
			canvas.drawImage(this.background, 0, 0, 0);
			// With an opaque background, the map, actors, dropped items and player are not drawn;
			// only the container's own painting follows.
			if (this.backgroundOpaque) {
				super.paint(canvas);
				return;
			}
		}
		this.mapView.paint(canvas);
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			final Actor actor;
			(actor = (Actor)this.actors.elementAt(i)).paint(canvas);
		}
		for (int j = 0; j < this.droppedItems.size(); ++j) {
			final Item item;
			(item = (Item)this.droppedItems.elementAt(j)).paint(canvas);
		}
		// The player is drawn after the container so that it appears on top.
		super.paint(canvas);
		final Fighter saveData;
		if ((saveData = GameEngine.getInstance().getPlayer()) != null) {
			saveData.draw(canvas);
		}
	}
	
	/**
	 * Kind 0 starts the death fade and any other kind starts the transfer fade. The two are kept
	 * in separate fields so that forwardEvent can tell their completions apart.
	 */
	public final void fadeOut(final int kind) {
		GameEngine.getInstance().getSoundManager().stop();
		if (kind == 0) {
			this.deathFade = new FadeEffect((byte)20);
			this.pushModal(this.deathFade);
			return;
		}
		this.transferFade = new FadeEffect((byte)20);
		this.pushModal(this.transferFade);
	}
	
	public final void onKey(int key, final int keyState) {
		final GameEngine instance;
		// Input is ignored while the player's HP is 0 or below.
		if ((instance = GameEngine.getInstance()).getPlayer().getHp() <= 0) {
			return;
		}
		if (this.inputMode == 2) {
			return;
		}
		switch (key) {
			case 0: {
				// Keys 0 and 1 in state 0 or 2 open a menu and return early. All other keys go to
				// the player and are then posted as event 5 with (keyState, key).
				if (keyState == 0 || keyState == 2) {
					GameEngine.getInstance().showItemMenu(1);
					return;
				}
				break;
			}
			case 1: {
				if (keyState == 0 || keyState == 2) {
					final ActionEffect menu;
					(menu = new ActionEffect(0)).init();
					instance.pushModal(menu);
					return;
				}
				break;
			}
		}
		instance.getPlayer().handleAction(key, keyState);
		this.postEvent(5, new Long(keyState), new Long(key));
	}
	
	public final void postEvent(final int event, final Object arg1, final Object arg2) {
		if (this.eventScript == null) {
			return;
		}
		this.scriptRunner.call(this.eventScript, new Long(event), arg1, arg2);
	}
	
	public final void forwardEvent(final int event, final Object source, final Object result) {
		super.forwardEvent(event, source, result);
		// Acts only on event 0 whose Integer result is 0, and only for this screen's own fades.
		if (event == 0 && ((Integer)result).intValue() == 0) {
			final short[] zone;
			final GameEngine instance;
			final Fighter saveData = (instance = GameEngine.getInstance()).getPlayer();
			if (source == this.transferFade) {
				zone = (short[])this.transferZones.elementAt(this.selectedExit);
				// A target map of -1 shows help and puts the player at the origin instead of
				// changing level.
				if (zone[4] == -1) {
					instance.showHelp();
					saveData.place(0, 0, saveData.getDirection());
				}
				else {
					// Shifting left by 10 scales the target cell: dx 5 becomes 5120. The target
					// map keeps the player's current group, so group 1 with map 3 restarts level
					// 0x10003.
					saveData.place(zone[2] << 10, zone[3] << 10, (byte)zone[5]);
					instance.restart(zone[4] | saveData.getMapId()[0] << 16);
				}
				this.detach();
				return;
			}
			if (source == this.deathFade) {
				// With save data, the game is loaded and restarts at the saved map; without it, HP
				// and MP are refilled and level 0 restarts.
				if (GameEngine.hasSaveData()) {
					instance.loadGame();
					final byte[] mapId;
					instance.restart((mapId = saveData.getMapId())[0] << 16 | mapId[1]);
				}
				else {
					saveData.setHp(saveData.getMaxHp());
					saveData.setMp(saveData.getMaxMp());
					instance.restart(0);
				}
				this.detach();
			}
		}
	}
	
	public final void onExit() {
		final GameEngine instance = GameEngine.getInstance();
		ResourceLoader.removeCachedImage(this.levelFile);
		if (this.mapView != null) {
			instance.getCamera().setMapView(null);
			this.mapView.dispose();
			this.mapView = null;
		}
		if (this.actors != null) {
			for (int i = 0; i < this.actors.size(); ++i) {
				final Actor actor;
				// The player's animations are skipped because the player object outlives the
				// level.
				if ((actor = (Actor)this.actors.elementAt(i)).getAnimation() != null && actor != instance.getPlayer()) {
					actor.getAnimation().release();
					if (actor.animations != null) {
						for (int j = 0; j < actor.animations.length; ++j) {
							if (actor.animations[j] != null) {
								actor.animations[j].release();
								actor.animations[j] = null;
							}
						}
						actor.animations = null;
					}
				}
			}
			this.actors.removeAllElements();
			this.actors = null;
		}
		if (this.background != null) {
			ResourceLoader.removeCachedImage(this.background);
			this.background = null;
		}
		this.eventScript = null;
	}
	
	public final void setTransferDisabled(final boolean transferDisabled) {
		this.transferDisabled = transferDisabled;
	}
	
	public final void checkTransfer(final int[] bounds) {
		if (this.transferDisabled) {
			return;
		}
		if (bounds == null) {
			return;
		}
		for (int i = 0; i < this.transferZones.size(); ++i) {
			final short[] zone;
			// The zone point must lie strictly inside bounds, read as left, top, right, bottom.
			// With bounds {0,0,10,10}, point (5,5) triggers and (10,5) does not. The first
			// matching zone wins.
			if (bounds[0] < (zone = (short[])this.transferZones.elementAt(i))[0] && zone[0] < bounds[2] && bounds[1] < zone[1] && zone[1] < bounds[3]) {
				this.selectedExit = (byte)i;
				final byte[] mapId = GameEngine.getInstance().getPlayer().getMapId();
				// Passes the current group and the target map to the script.
				this.postEvent(10, new Long(mapId[0]), new Long(zone[4]));
				this.fadeOut(1);
				return;
			}
		}
	}
	
	public final byte getInputMode() {
		return this.inputMode;
	}
	
	public final void setInputMode(final byte inputMode) {
		this.inputMode = inputMode;
	}
}
