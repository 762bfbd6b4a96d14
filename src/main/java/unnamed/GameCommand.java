/*
 * Publishes engine operations to scripts as a global table named game, with one GameCommand
 * instance per command number. register fills that table from the shared instances. When a script
 * calls an entry, resolve switches on the instance's index to a static handler. The handler reads
 * its arguments from the frame slots, acts on the GameEngine singleton's level screen, camera,
 * player or sound manager, pushes any results, and returns how many it pushed. Script coordinates
 * are whole units and engine coordinates are those units shifted left by 10 bits (times 1024), so
 * handlers shift on the way in and out.
 */
package unnamed;

/**
 * 游戏引擎方法
 * game.createPlayer(Table 属性)		 0
 * game.enterGame(ID)				 5
 * game.dialog						 7
 *
 * game.createActor(Table 属性, 数量)	 1
 *
 * game.loadMap(地图名, autoPlay, layer, reverse, actions)	 2
 * game.lockTransfer(Bool)			 8
 *
 * game.getDeviceInfo				 3
 * game.loadSound("声音文件")		 4
 *
 * game.addComponent(ComponentData)	 6
 * game.removeComponent				32
 *
 * game.addMaps({ID, ID, ...})		 9
 *
 * game.getPlayerInfo() -> Info			10
 *
 * game.setStoryState(ID)			11
 * game.getStoryState -> ID			12
 *
 * game.save()					13
 *
 * game.addItems({ID, ID, ...})	14
 * game.addSkills({ID, ID, ...})		15
 *
 * game.getInfo(角色/精灵)			16
 * game.hide(角色/精灵)				17
 * game.show(角色/精灵, x, y)		18
 *
 * game.moveTo(角色, toX, toY)		19
 * game.threw(角色, toX, toY)		20
 * game.attack(角色, 攻击动作序号)	21
 * game.turn(角色, toDirection)		22
 * game.jump(角色, 跳高)			23
 *
 * game.action(精灵, 动作)		24
 * game.setFocus(精灵)				25
 * game.mapLock(锁定地图)			26
 *
 * game.sceneEffect(Table 特效属性)	27
 * game.setSceneBg(String,boolean)	28
 *
 * game.setWinEffect(Sprite,ID,Table 动态效果)	29
 *
 * game.tip(Table 参数)				30
 *
 * game.setScriptMode(Bool)			31
 *
 * LevelScreen.loadMapView(String mapName, boolean autoPlay, int layer, boolean reverse, byte[] action)
 */
public final class GameCommand implements Resolver
{
	/**
	 * The array position is the command number. It serves both as the key into the game table and
	 * as the case label in resolve, so a name and its switch case must share an index. The array
	 * length also fixes how many instances exist.
	 */
	private static final String[] names = new String[33];
	static {
		names[0] = "createPlayer";
		names[10] = "getPlayerInfo";
		names[9] = "addMaps";
		names[1] = "createActor";
		names[2] = "loadMap";
		names[6] = "addComponent";
		names[7] = "dialog";
		names[8] = "lockTransfer";
		names[4] = "loadSound";
		names[3] = "getDeviceInfo";
		names[5] = "enterGame";
		names[11] = "setStoryState";
		names[12] = "getStoryState";
		names[13] = "save";
		names[14] = "addItems";
		names[15] = "addSkills";
		names[16] = "getInfo";
		names[18] = "show";
		names[17] = "hide";
		names[21] = "attack";
		names[19] = "moveTo";
		names[20] = "threw";
		names[22] = "turn";
		names[23] = "jump";
		names[24] = "action";
		names[25] = "setFocus";
		names[26] = "mapLock";
		names[29] = "setWinEffect";
		names[27] = "sceneEffect";
		names[32] = "removeComponent";
		names[30] = "tip";
		names[28] = "setSceneBg";
		names[31] = "setScriptMode";
	}
	
	/**
	 * Built once and shared by every VM passed to register; element i always carries index i.
	 */
	private static GameCommand[] instances;
	
	/**
	 * Selects both the script-visible name and the handler that resolve runs.
	 */
	private int index;
	
	private GameCommand(int index)
	{
		this.index = index;
	}

	/**
	 * Each call puts a fresh table under the global game in the given VM, but the entries are the
	 * shared instances.
	 */
	public static void register(Vm vm)
	{
		// Must run before the loop below, which reads instances by position.
		initInstances();
		
		Table table = new DefaultTable();
		vm.getGlobals().put("game", table);
		
		for (int i = 0; i < names.length; i++) {
			table.put(names[i], instances[i]);
		}
	}
	
	/**
	 * Synchronized with a null check, so concurrent first registrations build only one array.
	 */
	private static synchronized void initInstances()
	{
		if (instances == null) {
			instances = new GameCommand[names.length];
			for (int i = 0; i < instances.length; i++)
				instances[i] = new GameCommand(i);
		}
	}
	
	public final String toString()
	{
		if (index < names.length) {
			// For index 2 this yields game.loadMap.
			return new StringBuffer().append("game.").append(names[index]).toString();
		} else {
			return super.toString();
		}
	}

	/**
	 * The returned int is the number of values pushed onto the frame, for example 2 for
	 * getDeviceInfo's width and height. An index with no case pushes nothing and returns 0.
	 */
	public final int resolve(CallFrame frame, int argCount)
	{
		switch(index) {
		case 0:	return createPlayer(frame);
		case 1:	return createActor(frame, argCount);
		case 2:	return loadMap(frame);
		case 3: return getDeviceInfo(frame);
		case 4:	return loadSound(frame);
		case 5:	return enterGame(frame);
		case 6:	return addComponent(frame, argCount);
		case 7:	return callDialog(frame, argCount);
		case 8:	return lockTransfer(frame);
		case 9:	return addMaps(frame);
		case 10:return getPlayerInfo(frame);
		case 11:return setStoryState(frame);
		case 12:return getStoryState(frame);
		case 13:return saveData(frame);
		case 14:return giveItems(frame);
		case 15:return giveSkills(frame);
		case 16:return getInfo(frame);
		case 17:return hide(frame);
		case 18:return show(frame, argCount);
		case 21:return attack(frame, argCount);
		case 19:return move(frame);
		case 20:return throwTo(frame, argCount);
		case 22:return turn(frame);
		case 23:return jump(frame);
		case 24:return action(frame);
		case 25:return follow(frame);
		case 26:return lockMap(frame);
		case 27:return sceneEffect(frame, argCount);
		case 28:return setSceneBg(frame);
		case 29:return setWinEffect(frame);
		case 30:return tip(frame, argCount);
		case 31:return setScriptMode(frame);
		case 32:return removeComponent(frame, argCount);
		}
		
		return 0;
	}

	/**
	 * Expects slots: map name, autoPlay Boolean, layer number, reverse Boolean, and an optional
	 * table of action numbers. It returns the loaded view as one value.
	 */
	private static int loadMap(CallFrame frame)
	{
		LevelScreen screen = GameEngine.getInstance().getLevelScreen();
		String mapName = Convert.toText(frame.getSlot(0));
		boolean autoPlay = ((Boolean) frame.getSlot(1)).booleanValue();
		int layer = (int) Convert.toLong(frame.getSlot(2)).longValue();
		boolean reverse = ((Boolean) frame.getSlot(3)).booleanValue();
		Table actions = (Table) frame.getSlot(4);
		
		byte[] as = null;
		// A nil actions argument passes null through. Otherwise the script's 1-based array becomes
		// a 0-based byte array, so {3, 5} becomes [3, 5].
		if (actions != null) {
			as = new byte[actions.size()];
			for (int i = 1; i <= actions.size(); i++) {
				// Narrowing to byte wraps values above 127, so 200 is stored as -56.
				as[i - 1] = (byte) Convert.toLong(actions.rawGetIndex(i)).longValue();
			}
		}
		
		Sprite view = screen.loadMapView(mapName, autoPlay, layer, reverse, as);
		// The camera is pointed at the new view before the view is handed back to the script.
		GameEngine.getInstance().getCamera().follow(view);
		
		frame.pushSlot(view);
		
		return 1;
	}
	
	private static int getDeviceInfo(CallFrame frame)
	{
		// A fixed 320 by 240 pair, the same size createEffect gives every effect.
		frame.pushSlot(new Long(320));
		frame.pushSlot(new Long(240));
		return 2;
	}

	private static int loadSound(CallFrame frame)
	{
		String fileName = Convert.toText(frame.getSlot(0));
		SoundManager sm = GameEngine.getInstance().getSoundManager();
		// Without a sound manager the call does nothing and still returns no values.
		if (sm != null) {
			sm.loadSound(fileName);
		}
		return 0;
	}

	private static int enterGame(CallFrame frame)
	{
		int level = (int) Convert.toLong(frame.getSlot(0)).longValue();
		
		// A negative level number is ignored, so enterGame(-1) does nothing.
		if (level >= 0) {
			GameEngine.getInstance().restart(level);
		}
		
		return 0;
	}

	/**
	 * Builds count monsters from one property table and adds them to the level screen. Only the
	 * last one created is returned to the script.
	 */
	private static int createActor(CallFrame frame, int argCount)
	{
		Table props = (Table) frame.getSlot(0);
		
		GameEngine engine = GameEngine.getInstance();
		
		// Defaults used when a key is absent: group 0, subclass -1, direction 8, no forced action,
		// visible, level 1.
		String battleAni = null;
		int group = 0;
		int subclass = -1;
		int x = 0, y = 0, direction = 8;
		int action = -1;
		boolean visable = true;
		int count = 1;
		String name = null;
		byte level = 1;
		
		Table baseProp = null;
		Table dropItem = null;
		
		// The count argument is read only when exactly two arguments are given; with one argument
		// a single actor is made.
		if (argCount == 2) {
			count = (int) Convert.toLong(frame.getSlot(1)).longValue();
		}
		
		Object obj = props.get("anifile");
		if (obj != null) battleAni = Convert.toText(obj);
		
		obj = props.get("name");
		if (obj != null) name = Convert.toText(obj);	
		
		obj = props.get("class");
		if (obj != null) group = (int) Convert.toLong(obj).longValue();
		
		obj = props.get("subclass");
		if (obj != null) subclass = (int) Convert.toLong(obj).longValue();
		
		obj = props.get("level");
		if (obj != null) level = (byte) Convert.toLong(obj).longValue();
				
		obj = props.get("x");
		if (obj != null) {
			// Script units become engine units: x = 5 gives 5120. The y key is read only when an x
			// key is present.
			x = (int) Convert.toLong(obj).longValue() << 10;
			y = (int) Convert.toLong(props.get("y")).longValue() << 10;
		}
		
		obj = props.get("direction");
		if (obj != null) {
			String s = Convert.toText(obj);
			// Only the text "left", in any case, changes the direction (to 4); any other text
			// keeps 8.
			if (s.toLowerCase().equals("left")) direction = 4;
		}
		
		obj = props.get("visable");
		if (obj != null) {
			visable = ((Boolean) obj).booleanValue();
		}
		
		obj = props.get("action");
		if (obj != null) action = (int) Convert.toLong(obj).longValue();
		
		baseProp = (Table) props.get("base_prop");
		dropItem = (Table) props.get("drop_item");
		
		LevelScreen screen = engine.getLevelScreen();
		
		Actor ch = null;
		
		// Every pass makes a new Monster and loads its map data again. With a count of 0 no actor
		// is made and null is pushed.
		for( int i = 0; i < count; i ++) {
			ch = new Monster(group, subclass);
			ch.setLevel(level);
			
			MapData data = MapData.load(battleAni);
			if (data != null) ch.setMapData(data);
			
			if (name != null) ch.setName(name);
			
			// A position of exactly (0, 0) counts as not given, so such an actor is neither placed
			// nor given a home.
			if (x != 0 || y != 0) {
				ch.place(x, y, (byte) direction);
				((Monster) ch).setHome(x, y);
			}
					
			// Keyed by the property spelled visable. The hide-then-reset pair runs only when it is
			// true, which is the default.
			if (visable) {
				ch.hide();
				ch.resetState();
			}
			
			if (action != -1) {
				ch.setAction(action);
			}
			
			// Drop items are applied only together with base_prop; a drop_item table without
			// base_prop has no effect.
			if (baseProp != null) ch.applyStats(baseProp, dropItem);
			
			if (screen != null) screen.addActor(ch);
		}
		
		frame.pushSlot(ch);
		
		return 1;
	}
	
	/**
	 * Reuses the engine's existing player if there is one; otherwise it makes a new Fighter. x and
	 * y stay in script units here and are shifted only when placed.
	 */
	private static int createPlayer(CallFrame frame)
	{
		Table props = (Table) frame.getSlot(0);
		
		int x = 0;
		int y = 0;
		int direction = 8;
		boolean visable = true;
		byte level = 0;
		Table baseProp = null;
		
		if (props != null) {
			if (props.get("x") != null) {
				x = (int) Convert.toLong(props.get("x")).longValue();
			}
			
			if (props.get("y") != null) {
				y = (int) Convert.toLong(props.get("y")).longValue();
			}
			
			if (props.get("level") != null) {
				level = (byte) Convert.toLong(props.get("level")).longValue();
			}
			
			if (props.get("direction") != null) {
				String s = Convert.toText(props.get("direction"));
				if (s.toLowerCase().equals("left")) direction = 4;
			}
			
			if (props.get("visable") != null) {
				visable = ((Boolean) props.get("visable")).booleanValue();
			}
			
			baseProp = (Table) props.get("base_prop");
		}
		
		GameEngine engine = GameEngine.getInstance();
		LevelScreen screen = engine.getLevelScreen();
		
		Actor actor = engine.getPlayer();
		if (actor == null) actor = new Fighter();
		// A level of 0, the default, means the current level is kept.
		if (level != 0) actor.setLevel(level);
				
		// Only an actor still at the origin is placed, so an existing player keeps its position on
		// a repeat call.
		if (actor.getX() == 0 && actor.getY() == 0)
		actor.place(x << 10, y << 10, (byte) direction);		
		actor.hide();
				
		// The actor becomes the engine's player only when visable is true; hide above runs in
		// every case.
		if (visable) {
			engine.setPlayer(actor);
			actor.resetState();
		}
		
		if (baseProp != null) actor.applyStats(baseProp, null);
		
		// The membership check keeps a reused player from being added to the screen's actor list
		// twice.
		if (screen != null && screen.getActors() != null && !screen.getActors().contains(actor)) {
			screen.addActor(actor);
		}
		
		frame.pushSlot(actor);
			
		return 1;
	}

    /**
     * 创建一个窗口并赋给变量window（如果window不为null，窗口menu会自动添加相应对象）
     * @param menu
     * @param prop -> window
     */
	private static int addComponent(CallFrame frame, int argCount)
	{
		Screen menu = null;
		Table prop = null;
		
		// With one argument the level screen is the parent and slot 0 holds the properties;
		// otherwise slot 0 is the parent screen and slot 1 the properties.
		if (argCount == 1) {
			menu = GameEngine.getInstance().getLevelScreen();
			prop = (Table) frame.getSlot(0);	
		} else {
			menu = (Screen) frame.getSlot(0);
			prop = (Table) frame.getSlot(1);
		}
		
		// Returns no values, rather than a nil, when the parent or the properties are missing.
		if (menu == null || prop == null) return 0;
		
		Window window = null;		
		if (prop != null) {
			int id = 0;
			int align = 0;
			int x = (int) Convert.toLong(prop.get("x")).longValue();
			int y = (int) Convert.toLong(prop.get("y")).longValue();
			int width = (int) Convert.toLong(prop.get("width")).longValue();
			int height = (int) Convert.toLong(prop.get("height")).longValue();
			int winType = (int) Convert.toLong(prop.get("win_type")).longValue();
			Object obj = prop.get("align");
			// align and id fall back to 0 when absent; the win value is passed through
			// unconverted.
			if (obj != null) align = (int) Convert.toLong(obj).longValue();
			Object win = prop.get("win");
			obj = prop.get("id");
			if (obj != null) id = (int) Convert.toLong(obj).longValue();
			window = new Window(x, y, width, height, winType, win, id, align);
		}
		if (window != null) menu.addChild(window);
		
		frame.pushSlot(window);

		return 1;
	}
	
    /**
     * 移除窗口
     * @param menu
     * @param component
     */
	private static int removeComponent(CallFrame frame, int argCount) {
		Screen menu;
		
		// With one argument the component to remove is in slot 0 and the parent is the level
		// screen; with two, slot 0 is the parent and slot 1 the component.
		if (argCount == 1) {
			menu = GameEngine.getInstance().getLevelScreen();
		} else {
			menu = (Screen) frame.getSlot(0);
		}
		
		if (menu != null) 
			menu.removeChild((Screen) frame.getSlot(argCount == 1 ? 0 : 1));
		
		return 0;
	}

	private static int callDialog(CallFrame frame, int argCount)
	{
		// No dialog opens while a player exists with hp at or below 0.
		Fighter saveData = GameEngine.getInstance().getPlayer();
		if (saveData != null && saveData.getHp() <= 0) return 0;
		
		Screen menu = null;
		Table prop = null;
		
		if (argCount == 1) {
			menu = GameEngine.getInstance().getLevelScreen();
			prop = (Table) frame.getSlot(0);	
		} else {
			menu = (Screen) frame.getSlot(0);
			prop = (Table) frame.getSlot(1);
		}
		
		if (menu == null || prop == null) return 0;
		
		if (saveData != null) {
			// A player in state 4 is reset before the dialog is pushed as a modal on the target
			// screen.
			if (saveData.getState() == 4) {
				saveData.resetState();
			}
		}
		
		menu.pushModal(new DialogAction(prop));
		
		return 0;
	}

	private static int lockTransfer(CallFrame frame)
	{
		// true disables transfers on the level screen; nothing happens when no level screen
		// exists.
		boolean disable = ((Boolean) frame.getSlot(0)).booleanValue();
		
		LevelScreen level = GameEngine.getInstance().getLevelScreen();
		if (level != null) {
			level.setTransferDisabled(disable);
		}
		
		return 0;
	}
	
    /**
     * 增加地图块
     * @param id1, id2, id3, ...
     */
	private static int addMaps(CallFrame frame)
	{
		// Marks each listed map id as known on the player and shows one message naming only the
		// maps that were new.
		Table maps = (Table) frame.getSlot(0);
		
		Fighter fighter = GameEngine.getInstance().getPlayer();
		if (maps == null || fighter == null) return 0;
		
		GameEngine engine = GameEngine.getInstance();
		Table menuGlobals = engine.getVm().getGlobals();
		Callable c = (Callable) menuGlobals.get("gameMapGroup");
		// Calls the script global gameMapGroup with no arguments and takes the first entry of the
		// table it returns.
		Table mapData = (Table) engine.getVm().call(c, null, null, null);
		mapData = (Table) mapData.rawGetIndex(1);
		
		StringBuffer text = new StringBuffer();
		// The message starts with string resource 200, followed by the map names.
		text.append(GameEngine.getString(200));
		
		boolean success = false;
		Table addResult;
		int id, size = maps.size();
		for( int i = 1; i <= size; i++) {
			// Ids are narrowed to byte, matching the byte status flags they are checked against.
			id = (byte) Convert.toLong(maps.rawGetIndex(i)).longValue();
			
			// Maps the player already has are skipped. The message appears only if at least one id
			// was new.
			if (!fighter.hasStatusFlag((byte) id)) {
				success = true;
				fighter.addStatusFlag(id);
				
				// The data table is 1-based, so map id 0 is read from entry 1.
				addResult = (Table) mapData.rawGetIndex(id + 1);
				addResult = (Table) addResult.get("name");
				
				text.append(Convert.toText(addResult.rawGetIndex(1)));
				
				if (i < size) {
					text.append("，");
				}
			}	
		}
		
		if (success) fighter.showMessage(text.toString(), 1);
		
		return 0;
	}

    /**
     * 得到角色信息，包括当前属性和位置
     */
	private static int getPlayerInfo(CallFrame frame)
	{
		// Engine coordinates are shifted right by 10 bits for the script, so x = 5120 is reported
		// as 5.
		Fighter fighter = GameEngine.getInstance().getPlayer();
		
		Table info = new DefaultTable();
		info.put("hp", new Long(fighter.getHp()));
		info.put("maxHp", new Long(fighter.getMaxHp()));
		info.put("mp", new Long(fighter.getMp()));
		info.put("maxMp", new Long(fighter.getMaxMp()));
		info.put("x", new Long(fighter.getX() >> 10));
		info.put("y", new Long(fighter.getY() >> 10));
		
		frame.pushSlot(info);

		return 1;
	}
	
     /**
     * setStoryState(Int id)
     */
	private static int setStoryState(CallFrame frame)
	{
		// Passes the id straight to the engine as the new progress value.
		int id = (int) Convert.toLong(frame.getSlot(0)).longValue();
		GameEngine.getInstance().setProgress(id);
		return 0;
	}
	
    /**
     * Int getStoryState() -> Int
     */
	private static int getStoryState(CallFrame frame)
	{
		// Returns one value, the engine's current progress number.
		int progress = GameEngine.getInstance().getProgress();
		frame.pushSlot(new Long(progress));
		return 1;
	}
	
    /**
     * save()
     */
	private static int saveData(CallFrame frame)
	{
		// Runs the engine's save and returns no values.
		GameEngine.getInstance().saveGame();
		return 0;
	}
	
	/**
	 * Adds one of each listed item to the player and shows a message with their names joined by
	 * "，".
	 */
	private static int giveItems(CallFrame frame)
	{
		Table items = (Table) frame.getSlot(0);
		Fighter fighter = GameEngine.getInstance().getPlayer();
		if (items == null || fighter == null) return 0;
		
		int size = items.size();
		
		StringBuffer text = new StringBuffer();
		// The message starts with string resource 199. Unlike addMaps, it is shown even when the
		// list is empty, leaving only that prefix.
		text.append(GameEngine.getString(199));
		
		int id;
		Item temp;
		for( int i = 1; i <= size; i++) {
			id = (int) Convert.toLong(items.rawGetIndex(i)).longValue();
			temp = Item.fromId(id);
			fighter.addItem(temp, 1);
			
			text.append(temp.getName());
			
			if (i < size) {
				text.append("，");
			}
		}
			
		fighter.showMessage(text.toString(), 0);
		
		return 0;
	}
	
	/**
	 * Adds one effect per listed id to the player, without a message.
	 */
	private static int giveSkills(CallFrame frame)
	{
		Table skills = (Table) frame.getSlot(0);
		Fighter fighter = GameEngine.getInstance().getPlayer();
		if (skills == null || fighter == null) return 0;
		
		int size = skills.size();
		
		int id;
		Effect temp;
		for( int i = 1; i <= size; i++) {
			id = (int) Convert.toLong(skills.rawGetIndex(i)).longValue();
			// Ids above 8 are skipped, so {2, 9} adds only effect 2.
			if (id > 8) continue;
			temp = new Effect(id);
			fighter.addEffect(temp);
		}
		
		return 0;
	}
	
	private static int getInfo(CallFrame frame)
	{
		// The argument must be a Monster; its position is returned in script units as a table with
		// x and y.
		Monster m = (Monster) frame.getSlot(0);
		
		Table prop = new DefaultTable();
		prop.put("x", new Long(m.getX() >> 10));
		prop.put("y", new Long(m.getY() >> 10));
		
		frame.pushSlot(prop);
		
		return 1;
	}
	
	private static int hide(CallFrame frame)
	{
		// Hides the given actor and returns no values.
		Actor ch = (Actor) frame.getSlot(0);
		ch.hide();
		return 0;
	}
	
	private static int show(CallFrame frame, int argCount)
	{	
		Actor ch = (Actor) frame.getSlot(0);
		
		// The current action is saved before repositioning and set again afterwards, so the actor
		// keeps its action whatever setPosition does to it.
		int action = ch.getAction();
		// With fewer than three arguments the actor is repositioned at its own current
		// coordinates.
		if (argCount >= 3)
			ch.setPosition((int) Convert.toLong(frame.getSlot(1)).longValue() << 10, (int) Convert.toLong(frame.getSlot(2)).longValue() << 10);
		else ch.setPosition(ch.getX(), ch.getY());
		ch.setAction(action);
		
		return 0;
	}
	
	private static int attack(CallFrame frame, int argCount)
	{	
		// The attack type defaults to 0 when no second argument is given. It is set before the
		// attack starts.
		Actor ch = (Actor) frame.getSlot(0);
		
		byte type = 0;
		if (argCount >= 2) {
			type = (byte) Convert.toLong(frame.getSlot(1)).longValue();
		}
		ch.setAttackType(type);
		//开始发动攻击
		ch.attack();

		return 0;
	}
	
	private static int move(CallFrame frame)
	{	
		Actor ch = (Actor) frame.getSlot(0);
		
		// An actor with gravity keeps its current y and ignores a third argument; only one without
		// gravity reads the target y.
		int destX = (int) Convert.toLong(frame.getSlot(1)).longValue() << 10;
		int destY = ch.getY();
		if (!ch.hasGravity()) destY = (int) Convert.toLong(frame.getSlot(2)).longValue() << 10;
			
		ch.moveTo(destX, destY);
		
		return 0;
	}
	
	private static int throwTo(CallFrame frame, int argCount)
	{	
		Actor ch = (Actor) frame.getSlot(0);
		
		// The defaults equal 10 and 32 script units shifted by 10 bits. The throw type is always
		// 3.
		int vx = 10240;
		int vy = 32768;
		int type = 3;
		if (argCount >= 3) {
			vx = (int) Convert.toLong(frame.getSlot(1)).longValue() << 10;
			vy = (int) Convert.toLong(frame.getSlot(2)).longValue() << 10;
		}
		
		ch.throwTo(vx, vy, type);
		
		return 0;
	}
	
	private static int turn(CallFrame frame)
	{	 
		Actor ch = (Actor) frame.getSlot(0);		
		// The direction argument is narrowed to byte unchanged, so scripts pass the engine's own
		// direction codes.
		ch.setDirection((byte) Convert.toLong(frame.getSlot(1)).longValue());		
		return 0;
	}
	
	private static int jump(CallFrame frame)
	{	 
		Actor ch = (Actor) frame.getSlot(0);
		// The jump speed is set before the state switches to 7, so the new state starts with it.
		ch.setJumpSpeed((byte) Convert.toLong(frame.getSlot(1)).longValue());
		ch.setState(7);
		return 0;
	}
	
	private static int action(CallFrame frame)
	{	
		Actor ch = (Actor) frame.getSlot(0);
		// The action number is applied and the actor is made active.
		ch.setAction((int) Convert.toLong(frame.getSlot(1)).longValue());
		ch.setActive(true);
		return 0;
	}
	
	private static int follow(CallFrame frame)
	{	
		Actor ch = (Actor) frame.getSlot(0);
		// Points the camera at the given actor.
		GameEngine.getInstance().getCamera().follow(ch);		
		return 0;
	}
	
	private static int lockMap(CallFrame frame)
	{
		// true locks the camera's map and false unlocks it.
		boolean lock = ((Boolean) frame.getSlot(0)).booleanValue();
		Camera camera = GameEngine.getInstance().getCamera();
		if (lock) camera.lockMap();
		else camera.unlockMap();
		return 0;
	}
	
    /**
     * 增加特效
     * @param menu
     * @param prop -> effect
     */
	private static int sceneEffect(CallFrame frame, int argCount)
	{
		Screen menu;
		Table prop;
		
		// Takes the same one-or-two argument form as addComponent. The built effect is added as a
		// child of the screen and returned to the script.
		if (argCount == 1) {
			menu = GameEngine.getInstance().getLevelScreen();
			prop = (Table) frame.getSlot(0);
		} else {
			menu = (Screen) frame.getSlot(0);
			prop = (Table) frame.getSlot(1);
		}
		
		if (menu == null || prop == null) return 0;
			
		Screen effect = createEffect(prop);
		menu.addChild(effect);
		frame.pushSlot(effect);
		return 1;
	}
	
	private static int setSceneBg(CallFrame frame)
	{
		LevelScreen menu;
				
		// Sets the level screen's background from a name and a Boolean, and does nothing when no
		// level screen exists.
		menu = GameEngine.getInstance().getLevelScreen();
		if (menu != null) 
		menu.setBackground(Convert.toText(frame.getSlot(0)), ((Boolean)frame.getSlot(1)).booleanValue());
		
		return 0;
	}
	
     /**
     * setWinEffect(Screen, EffectID, Table prop)
     */
	private static int setWinEffect(CallFrame frame)
	{
		// A FadeEffect of the given kind is pushed as a modal on the given screen.
		Screen sprite = (Screen) frame.getSlot(0);
		byte kind = (byte) Convert.toLong(frame.getSlot(1)).longValue();
		Screen effect = new FadeEffect(kind);
		
		// Only kinds 21 and 22 read the third argument; these kinds are also set unfocused and
		// configured with the vertical range and tick counts.
		if (kind == 22 || kind == 21) {
			Table prop = (Table) frame.getSlot(2);
			int startY = (int) Convert.toLong(prop.get("startY")).longValue();
			int endY = (int) Convert.toLong(prop.get("endY")).longValue();
			int brightTime = (int) Convert.toLong(prop.get("brightTick")).longValue();
			int darkTime = (int) Convert.toLong(prop.get("darkTick")).longValue();
			int blankTime = (int) Convert.toLong(prop.get("shadeTick")).longValue();
			effect.setFocused(false);
			((FadeEffect) effect).configure(startY, endY, brightTime, darkTime, blankTime);
		}
		sprite.pushModal(effect);
		
		return 0;
	}
	
     /**
     * tip(Menu menu, Table prop)
     */
	private static int tip(CallFrame frame, int argCount)
	{
		Screen menu;
		Table tip;
		
		// Takes the same one-or-two argument form as addComponent. The message box opens only when
		// both a screen and a table exist, and nothing is returned.
		if (argCount == 1) {
			menu = GameEngine.getInstance().getLevelScreen();
			tip = (Table) frame.getSlot(0);
		} else {
			menu = (Screen) frame.getSlot(0);
			tip = (Table) frame.getSlot(1);	
		}
		
		if (menu != null && tip != null) {
			int x = (int) Convert.toLong(tip.get("x")).longValue();
			int y = (int) Convert.toLong(tip.get("y")).longValue();		

			String hintTip = Convert.toText(tip.get("tip"));
			String msgOK = Convert.toText(tip.get("ok"));
			String msgCancel = Convert.toText(tip.get("cancel"));
			int color = (int) Convert.toLong(tip.get("color")).longValue();
			
			menu.pushModal(new MessageBox(x, y, hintTip, 
					msgOK, msgCancel, color));
		}
		
		return 0;
	}
	
	private static int setScriptMode(CallFrame frame)
	{
		// true switches the level screen to input mode 2 and false to 0.
		boolean mode = ((Boolean) frame.getSlot(0)).booleanValue();
		LevelScreen menu = null;
		menu = GameEngine.getInstance().getLevelScreen();
		if (menu != null) menu.setInputMode(mode ? (byte) 2 : (byte) 0);
		
		return 0;
	}
	
	/**
	 * 构建特效
	 * @param prop 特效结构
	 * @return 特效
	 **/
	public static Screen createEffect(Table prop)
	{
		// Builds an effect sized 320 by 240 from the effect number, 0 to 4. Any other number gives
		// null, as does a null table.
		if (prop == null) return null;
		
		int effectID = (int) Convert.toLong(prop.get("effect")).longValue();
		Container effect = null;
		Object obj;
		
		switch(effectID) {
		case 0:
			effect = new WeatherEffect(320, 240);
			// Optional keys are applied only when present, so missing ones keep the effect's own
			// defaults.
			if ((obj = prop.get("wind")) != null)
				((WeatherEffect) effect).setWind( (int) Convert.toLong(obj).longValue());
			if ((obj = prop.get("color")) != null)
				((WeatherEffect) effect).setColor( (int) Convert.toLong(obj).longValue());
			if ((obj = prop.get("frequence")) != null)
				((WeatherEffect) effect).setFrequence( (int) Convert.toLong(obj).longValue());
			break;
		case 1:
			effect = new FlashEffect(320, 240);
			if ((obj = prop.get("color")) != null)
				((FlashEffect) effect).setColor( (int) Convert.toLong(obj).longValue());
			if ((obj = prop.get("frequence")) != null)
				((FlashEffect) effect).setFrequence( (int) Convert.toLong(obj).longValue());
			break;
		case 2:
			effect = new ParticleSystem(320, 240);
			if ((obj = prop.get("color")) != null)
				((ParticleSystem) effect).setColor( (int) Convert.toLong(obj).longValue());
			// For particles the frequence key sets the flake count.
			if ((obj = prop.get("frequence")) != null)
				((ParticleSystem) effect).setFlakeCount( (int) Convert.toLong(obj).longValue());			
			break;
		case 3:
			effect = new SparkEffect(320, 240);
			if ((obj = prop.get("color")) != null)
				((SparkEffect) effect).setColor( (int) Convert.toLong(obj).longValue());
			if ((obj = prop.get("frequence")) != null)
				((SparkEffect) effect).setFrequence( (int) Convert.toLong(obj).longValue());			
			break;
		case 4:
			// The animation effect needs every key: file, count, up flag and an actions table. The
			// table is copied from its 1-based positions into a 0-based byte array.
			String animationFile = Convert.toText(prop.get("animation"));
			int count = (int) Convert.toLong(prop.get("count")).longValue();
			boolean up = ((Boolean) prop.get("up")).booleanValue();
			
			Table array = (Table) prop.get("actions");
			byte[] actions = new byte[array.size()];
			for (int i = 1; i <= array.size(); i++) {
				actions[i - 1] = (byte) Convert.toLong(array.rawGetIndex(i)).longValue();
			}
			
			effect = new AnimationEffect(animationFile, count, actions, up);
			break;
		}
		
		return effect;
	}

}
