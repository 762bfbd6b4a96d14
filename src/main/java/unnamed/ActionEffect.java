/*
 * Drives a family of full-screen game windows, each chosen by the integer mode passed to the
 * constructor. The modes cover a root icon menu, a stat sheet, equipment and inventory panels,
 * shops, selling, shortcut assignment, socketing, enhancement, an effect list, item details and a
 * coin-to-gold exchange. init loads the resources and grid sizes for the mode. onKey turns action
 * keys into sub-menus, prompts or item changes and sends arrow keys to handleNav, and paint draws
 * the mode while stepping its animation and scroll counters. Choices made in pushed ItemMenu
 * windows and MessageBox prompts come back through forwardEvent, and quantities go through a MIDP
 * Form checked by handleForm and applied by onFormEvent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A window is a Container, so it can hold child components such as the item-detail text panel and
 * push modal children. The mode field fixes which branch of every method runs for the window's
 * whole life.
 */
public final class ActionEffect extends Container implements Screen
{
	/** 根菜单各项对应的子窗口，8 为存档 */
	private static final byte[]	MENU_ENTRIES	= {
			0, 1, 2, 5, 7, 8
	};

	/**
	 * Grid size in cells, and cell size in pixels; every grid cell, selector and shortcut slot is
	 * cellWidth square. Mode 0 uses a 3 by 2 icon grid. The item modes use 16 columns and compute
	 * visibleRows from the space left on the 320 by 240 screen. panelHeight is the height of the
	 * upper info panel in modes 3, 5 and 21.
	 */
	private byte				visibleRows, visibleCols, cellWidth=17, panelHeight;

	/**
	 * Animation sheet for the root-menu icons, loaded from the file named by the script table.
	 */
	private MapData				iconAnim;

	/**
	 * entryAnims packs each root entry as: idle group in bits 24-31, highlight group in bits
	 * 16-23, current frame in the low 16 bits. positions packs each cell centre as x << 16 | y.
	 */
	private int[]				entryAnims, positions;

	/**
	 * Set only by the constructor. It selects the behaviour of init, onKey, handleNav, paint,
	 * buildItemInfo and the form methods.
	 */
	private int					mode;

	/**
	 * scrollX is the slide-in offset of the root icons in mode 0 and the marquee x of the effect
	 * description in mode 6. scrollY is the vertical scroll of the info text in modes 3 and 5.
	 */
	private short				scrollX, scrollY;

	/**
	 * Cursor state shared by navigation, input and painting. selected indexes whichever list has
	 * focus. firstRow is the first inventory index shown (a multiple of visibleCols), or the first
	 * visible list row in mode 6, and firstRowAlt does the same for the shop grid. panelState says
	 * which area has focus. pendingIndex holds a remembered index whose meaning depends on the
	 * mode (item to move, shortcut or socket slot, or saved shop cursor), with -1 meaning none.
	 */
	private byte				selected = 0, firstRow = 0, pendingIndex = -1, firstRowAlt = 0,
			panelState = 0;

	/**
	 * Animation sheet for borders, dividers and the mode 6 slider arrow.
	 */
	private MapData				uiAnim;

	/**
	 * Animation group numbers. borderSrc holds the four corner ornaments (top-left, top-right,
	 * bottom-left, bottom-right); borderFrames holds the top, bottom, left and right border tiles.
	 */
	private int[]				borderSrc = {
											  4, 5, 6, 7
									  },
			borderFrames = {
					8, 9, 10, 11
			};

	/**
	 * Current frames of the corner and border animations, advanced once per drawFrame call.
	 * sliderFrame holds the last frame computed for a root icon or for the mode 6 slider.
	 */
	private short				borderOffsetX, borderOffsetY, sliderFrame;

	/**
	 * Wrapped lines of item description or stat comparison, rebuilt whenever the selection
	 * changes; null means no text.
	 */
	private String[]            infoLines;

	/**
	 * Player whose inventory, equipment, effects and skill bar every mode reads and edits. It is
	 * captured once, when the window object is created.
	 */
	private Fighter				playerData = GameEngine.getInstance().getPlayer();

	/**
	 * Monster whose drop items are offered in mode 50; it must be set with setShop before init in
	 * that mode. When set, closing the window calls its runDialog(true).
	 */
	private Monster				shop;

	/**
	 * Item icon sheet, drawn by the index returned from getIcon.
	 */
	private Music iconSprite;

	/**
	 * Last pushed ItemMenu or child window. forwardEvent compares event tags against it by
	 * identity to recognise menu choices.
	 */
	private Screen subScreen;

	/**
	 * Last prompt whose answer matters. An answer is recognised only when it comes from the
	 * MessageBox currently stored here, so each new prompt that needs handling must be assigned to
	 * this field.
	 */
	private MessageBox dialog;

	/**
	 * Scrollable text area: the stats text in mode 2 and the detail text in mode 23. It also
	 * receives every key event whose kind is not 0.
	 */
	private TextRenderer        textPanel;

	/**
	 * Item the current action applies to. It is set on confirm in several modes, on each move in
	 * the shop, and by the parent window before init in modes 21, 22 and 23.
	 */
	private Item selectedItem;

	/**
	 * Items offered for sale: from the script global GAME_SHOP in mode 1, and from the monster's
	 * drops in mode 50.
	 */
	private Item[]              shopItems;

	private Image background;

	/**
	 * Enhancement stones committed in mode 22, kept between 0 and maxStoneCount. maxStoneCount is
	 * the number of item 87 the player holds.
	 */
	private int stoneCount,maxStoneCount;

	/**
	 * Name colours indexed by Item.getRarity, so rarity must be in the range 0 to 5.
	 */
	private static int[]rarityColors = {
			0xffffff, 0x0033ff, 0x00ff66, 0xff0000, 0xffcc00, 0xcc00ff
	};

	/**
	 * Effects whose isUsable returns true, collected once in mode 8 init. The middle row of the
	 * shortcut screen shows the first five.
	 */
	private Vector              usableSkills;

	/**
	 * Mode 0 starts visible and every other mode starts focused. init must be called afterwards,
	 * and any field the mode needs (shop, selectedItem) must be set before that call.
	 */
	public ActionEffect(int mode)
	{
		this.mode = mode;
		if ( mode == 0 )
		{
			setVisible(true);
		}
		else
		{
			setFocused(true);
		}
	}

	/**
	 * Loads the resources and grid sizes for the mode. Several cases fall through to share loading
	 * code: 2 runs into 6, and 3 and 5 run into 21 and then 23.
	 */
	public final void init()
	{
		GameEngine gameEngine = GameEngine.getInstance();
		Table table,item;
		Callable callable;
		int i,icon,flag;

		switch ( mode )
		{
		case 0:
			visibleRows = 2;
			visibleCols = 3;
			// The script global gameSystem is called with this window. It must return a table
			// holding an icon_file entry and a 1-based list of [idle group, highlight group]
			// pairs, one per root entry.
			callable = ( Callable ) gameEngine.getVm().getGlobals().get("gameSystem");
			table = ( Table ) gameEngine.getVm().call(callable,this,null,null);
			iconAnim = MapData.load(Convert.toText(table.get("icon_file")));
			entryAnims = new int[table.size()];
			for ( i = 1; i <= table.size(); i++ )
			{
				item = ( Table ) table.get(i);
				icon = ( int ) Convert.toLong(item.get(1)).longValue();
				flag = ( int ) Convert.toLong(item.get(2)).longValue();
				// Entry 1 starts on its highlight animation because the cursor starts at 0; the
				// others start idle. For example, icon 3 and flag 7 pack as 0x03070000 plus the
				// group's first frame.
				if ( i == 1 )
				{
					entryAnims[i - 1] = ( icon << 24 ) & 0xff000000 | ( flag << 16 ) & 0x00ff0000
							| iconAnim.firstFrame(flag, 0);
				}
				else
				{
					entryAnims[i - 1] = ( icon << 24 ) & 0xff000000 | ( flag << 16 ) & 0x00ff0000
							| iconAnim.firstFrame(icon, 0);
				}
			}
			positions = new int[visibleRows * visibleCols];
			// Each cell centre is (col + 1) * dx - dx / 2. With dx = 106 the three columns sit at
			// x 53, 159 and 265, and the rows divide the height above the footer line the same
			// way.
			int dx = 320 / visibleCols;
			int dy = ( 240 - TextRenderer.lineHeight ) / visibleRows;
			for ( i = 0; i < positions.length; i++ )
			{
				positions[i] = ( ( ( i % visibleCols ) + 1 ) * dx - ( dx >> 1 ) << 16 )
						| ( ( ( i / visibleCols ) + 1 ) * dy - ( dy >> 1 ) );
			}
			// Icons start 320 pixels to the right, and each paint pulls them left by 50: 320, 270
			// and so on down to 20, then 0 on the seventh call.
			scrollX = 320;
			break;
		case 1:
			// Mode 1 opens with focus on the shop grid. pendingIndex 0 is the shop cursor to
			// return to when leaving the inventory.
			panelState = 1;
			pendingIndex = 0;
			Table itemTable = ( Table ) gameEngine.getVm().getGlobals().get("GAME_SHOP");
			if ( itemTable != null )
			{
				shopItems = new Item[itemTable.size()];
				for ( i = 1; i <= itemTable.size(); i++ )
				{
					shopItems[i - 1] = Item.fromId(( int ) Convert.toLong(itemTable.get(i)).longValue());
				}
			}
			visibleCols = 16;
			// Rows that fit under the title in the upper half of the screen. With a line height of
			// 16, (120 - 21 - 16) / 17 gives 4 rows.
			visibleRows = ( byte ) ( ( 120 - ( TextRenderer.lineHeight + 5 ) - 16 ) / cellWidth );

			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			infoLines = null;
			// The first shop item's description is prepared at once, so its tooltip has text
			// before any key is pressed.
			this.selectedItem = shopItems != null && selected < shopItems.length ? shopItems[selected] : null;
			if ( selectedItem != null )
			{
				String info = selectedItem.getDescription();
				if ( info != null )
				{
					infoLines = TextRenderer.wrapText(info, 320);
				}
			}
			break;
		case 2:
			// Stat sheet: each line is a localised label, a colon and the player's value.
			StringBuffer text = new StringBuffer();
			text.append("\\c0000002a1508");
			text.append(GameEngine.getString(13));
			text.append("：\\cffff99ff00cc");
			text.append(GameEngine.getString(12));
			text.append("\n\\c0000002a1508");
			text.append(GameEngine.getString(14));
			text.append("：");
			text.append(playerData.getLevel());
			text.append("\n");
			text.append(GameEngine.getString(15));
			text.append("：");
			text.append(playerData.getExp());
			text.append("/");
			// Experience needed for the next level is (level + 49) * (level + 1): 100 at level 1
			// and 649 at level 10.
			text.append(( playerData.getLevel() + 49 ) * ( playerData.getLevel() + 1 ));
			text.append("\n");
			text.append(GameEngine.getString(16));
			text.append("：");
			text.append(playerData.getHp());
			text.append("/");
			text.append(playerData.getMaxHp());
			text.append("\n");
			text.append(GameEngine.getString(17));
			text.append("：");
			text.append(playerData.getMp());
			text.append("/");
			text.append(playerData.getMaxMp());
			text.append("\n");
			text.append(GameEngine.getString(31));
			text.append("：");
			text.append(playerData.getGold());
			text.append("\n");
			text.append(GameEngine.getString(32));
			text.append("：");
			text.append(playerData.getCoins());
			text.append("\n");
			text.append(GameEngine.getString(20));
			text.append("：");
			text.append(playerData.getPhysAtk());
			text.append("\n");
			text.append(GameEngine.getString(21));
			text.append("：");
			text.append(playerData.getPhysDef());
			text.append("\n");
			text.append(GameEngine.getString(22));
			text.append("：");
			text.append(playerData.getCritRate());
			text.append("\n");
			text.append(GameEngine.getString(23));
			text.append("：");
			text.append(playerData.getPhysTen());
			text.append("\n");
			text.append(GameEngine.getString(24));
			text.append("：");
			text.append(playerData.getMagicAtk());
			text.append("\n");
			text.append(GameEngine.getString(25));
			text.append("：");
			text.append(playerData.getMagicDef());
			text.append("\n");
			text.append(GameEngine.getString(26));
			text.append("：");
			text.append(playerData.getMagicCrit());
			text.append("\n");
			text.append(GameEngine.getString(27));
			text.append("：");
			text.append(playerData.getMagicTen());
			text.append("\n");
			text.append(GameEngine.getString(28));
			text.append("：");
			text.append(playerData.getCrit());
			text.append("\n");
			text.append(GameEngine.getString(29));
			text.append("：");
			text.append(playerData.getFatal());
			textPanel = new TextRenderer();
			// The text area starts below the top border and leaves (lineHeight + 12) * 2 pixels
			// free for the title and footer.
			textPanel.setText(text.toString(), 20, TextRenderer.lineHeight + 13, 280, 240
					- ( TextRenderer.lineHeight + 12 << 1 ));
			textPanel.setPadding(0, 0, 0x2a1508);
			textPanel.setScrollStyle(0, new Long(0x2a1508), 4, 0, new Long(0x2a1508), 4);
		// Mode 2 reaches this case too, to share resource loading and the cursor reset with mode
		// 6. scrollX 305 is the right edge where the mode 6 description marquee restarts.
		case 6:
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			iconSprite = Music.load("I_Icon.xmod");
			selected = 0;
			firstRow = 0;
			scrollX = 305;
			break;
		case 3:
		case 5:
			// Mode 3 starts with the cursor on inventory slot 0, so the info panel is built for
			// that slot. Mode 5 builds its fixed help text here.
			buildItemInfo(playerData.getInventory()[0]);
		case 21:
			// Of the modes that reach this test only 21 matches it, which gives the socket row the
			// initial focus.
			if ( mode == 1 || mode == 21 )
				panelState = 1;
			visibleCols = 16;
			panelHeight = 90;
			// Rows left below the title, the 90-pixel info panel and the borders. With a line
			// height of 16, (240 - 42 - 16 - 90 - 16) / 17 gives 4.
			visibleRows = ( byte ) ( ( 240 - ( TextRenderer.lineHeight + 5 << 1 )
					- TextRenderer.lineHeight - panelHeight - 16 ) / cellWidth );
		case 23:
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			break;
		case 8:
			panelState = 2;
			visibleCols = 16;
			// panelState 2 gives the shortcut bar the first focus. The rows left under the title,
			// the two slot rows and their labels are, with a line height of 16, (240 - 80 - 34 -
			// 25) / 17 = 5.
			visibleRows = ( byte ) ( ( 240 - TextRenderer.lineHeight * 5 - ( cellWidth << 1 ) - 25 ) / cellWidth );
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			if ( playerData.getEffects() != null )
			{
				// Only effects that report isUsable can be placed on the shortcut bar from the
				// middle row.
				usableSkills = new Vector(2, 2);

				for ( int e = 0; e < playerData.getEffects().size(); e++ )
				{
					Effect effect = ( Effect ) playerData.getEffects().elementAt(e);
					if ( effect.isUsable() )
					{
						usableSkills.addElement(effect);
					}
				}
			}
			break;
		case 22:
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			break;
		case 50:
			panelState = 1;
			pendingIndex = 0;
			// shop must already be set through setShop; the shop grid lists that monster's drop
			// items.
			shopItems = shop.getDropItems();
			visibleCols = 16;
			visibleRows = ( byte ) ( ( 120 - ( TextRenderer.lineHeight + 5 ) - 16 ) / cellWidth );
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			break;
		case 51:
			visibleCols = 16;
			// The whole framed area below the title holds the inventory, giving (240 - (lineHeight
			// + 5) * 2 - 16) / 17 rows.
			visibleRows = ( byte ) ( ( 240 - ( TextRenderer.lineHeight + 5 << 1 ) - 16 ) / cellWidth );
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			break;
		case 52:
			visibleCols = 16;
			visibleRows = ( byte ) ( ( 240 - ( TextRenderer.lineHeight + 5 ) - 16 ) / cellWidth );
			iconSprite = Music.load("I_Icon.xmod");
			uiAnim = MapData.load("I_System.xani");
			background = ResourceLoader.loadImage("I_BackGround.png");
			break;
		case 53:
			// Mode 53 has no grid and goes straight to the quantity form.
			openQuantityForm();
			break;
		}
	}

	public final void setShop(Monster monster)
	{
		this.shop = monster;
	}

	/**
	 * Events whose kind is not 0 go only to the text panel. For other events, keys 0, 2 and 53 act
	 * on the current selection, key 1 closes the window, and the arrow keys go to handleNav.
	 */
	public final void onKey(int key, int kind)
	{
		if ( kind != 0 )
		{
			if ( textPanel != null )
				textPanel.onKey(key, kind);
			return;
		}
		switch ( key )
		{
		case 0:
		case 2:
		case 53:
			switch ( mode )
			{
			case 3:
				// With no pending move, confirming opens an ItemMenu for the inventory item
				// (panelState 0) or the equipped item (panelState 1). An empty cell does nothing.
				if ( pendingIndex == -1 )
				{
					if ( panelState == 0 )
					{
						selectedItem = playerData.getInventory()[selected];
						if ( selectedItem == null )
						{
							return;
						}
						byte area = selectedItem.getType();
						subScreen = new ItemMenu(area, false);
					}
					else
					{
						selectedItem = playerData.getEquipment()[selected];
						if ( selectedItem == null )
							return;
						subScreen = new ItemMenu(selectedItem.getType(), true);
					}
					pushModal(subScreen);
					return;
				}
				// 交换背包中的两个位置
				if ( playerData.getInventory()[selected] == null )
				{
					// A pending move happens only when the target cell is empty: the item at
					// pendingIndex moves there and its old cell is cleared.
					playerData.getInventory()[selected] = playerData.getInventory()[pendingIndex];
					playerData.getInventory()[pendingIndex] = null;
				}
				// The pending mark is cleared whether or not anything moved, so confirming on an
				// occupied cell drops the move.
				pendingIndex = -1;
				break;
			case 5:
				// In mode 5 only inventory items of type 1 get a menu, matching the type filter of
				// its grid.
				selectedItem = playerData.getInventory()[selected];
				if ( selectedItem != null && selectedItem.getType() == 1 )
				{
					subScreen = new ItemMenu(3);
					pushModal(subScreen);
				}
				break;
			case 8:
				Effect effect;
				// panelState 1 is the usable-effect row and panelState 0 the inventory;
				// pendingIndex is the shortcut slot picked on the top row. Slots 0 to 4 map to
				// skill bar entries 7, 9, 10, 0 and 11, the order paint labels them. The second
				// argument is the source type that paint later reads from the top four bits: 3 for
				// effects, 2 for inventory items.
				if ( this.panelState == 1 )
				{
					effect = playerData.findEffect(selected);
					if ( effect == null ) return;
					switch (pendingIndex)
					{
					case 0:
						playerData.setSkillSlot(7,3,selected);
						break;
					case 1:
						playerData.setSkillSlot(9,3,selected);
						break;
					case 2:
						playerData.setSkillSlot(10,3,selected);
						break;
					case 3:
						playerData.setSkillSlot(0,3,selected);
						break;
					case 4:
						playerData.setSkillSlot(11,3,selected);
						break;
					}
					return;
				}
				if (this.panelState == 0)
				{
					selectedItem = playerData.getInventory()[selected];
					// Only inventory items of type 0 can be bound to a shortcut.
					if ( selectedItem != null && selectedItem.getType() == 0 )
					{
						switch (pendingIndex)
						{
						case 0:
							playerData.setSkillSlot(7,2,selected);
							break;
						case 1:
							playerData.setSkillSlot(9,2,selected);
							break;
						case 2:
							playerData.setSkillSlot(10,2,selected);
							break;
						case 3:
							playerData.setSkillSlot(0,2,selected);
							break;
						case 4:
							playerData.setSkillSlot(11,2,selected);
							break;
						}
					}
				}
				break;
			case 1:
			case 50:
				// Confirming acts only while the shop grid has focus; a valid shop item opens its
				// ItemMenu.
				if ( this.panelState == 1 )
				{
					if(this.shopItems == null || this.shopItems.length <= this.selected)
					{
						return;
					}
					selectedItem = this.shopItems[selected];
					if ( selectedItem != null )
					{
						subScreen = new ItemMenu(11);
						pushModal(subScreen);
					} 
				}
				break;
			case 21:
				// On the inventory only items of type 3 can be socketed. pendingIndex is the
				// socket picked on the top row, and the checks run in order: no socket picked,
				// socket index beyond the item's sockets, socket already filled. Only when all
				// three pass does the ItemMenu open.
				if ( panelState == 0 )
				{
					if ( playerData.getInventory()[selected] == null
							|| playerData.getInventory()[selected].getType() != 3 )
					{
						return;
					}
					if ( pendingIndex == -1 )
					{
						MessageBox notify = new MessageBox(20, 80, GameEngine.getString(45), null,
								null, 0x4CD3F5);
						pushModal(notify);
					}
					else if ( pendingIndex >= selectedItem.getSockets().length )
					{
						MessageBox notify = new MessageBox(20, 80, GameEngine.getString(46), null,
								null, 0x4CD3F5);
						pushModal(notify);
					}
					else if ( selectedItem.getSockets()[pendingIndex] != null )
					{
						MessageBox notify = new MessageBox(20, 80, GameEngine.getString(47), null,
								null, 0x4CD3F5);
						pushModal(notify);
					}
					else
					{
						subScreen = new ItemMenu(4);
						pushModal(subScreen);
					}
				}
				else
				{
					// On the socket row, the cell just past the last socket (selected == length)
					// offers a new socket, and a filled socket opens its own menu; any other cell
					// does nothing. For example, with 2 sockets, cell 2 opens the add menu.
					int end = selectedItem.getSockets().length;
					if ( this.selected == end )
					{
						subScreen = new ItemMenu(6);
						pushModal(subScreen);
					}
					else if ( this.selected < end )
					{
						if ( selectedItem.getSockets()[selected] != null )
						{
							subScreen = new ItemMenu(5);
							pushModal(subScreen);
						}
					}
				}
				break;
			case 22:
				// Enhancement stops at level 10 and costs level * 100 coins, so level 3 costs 300.
				if ( selectedItem.getEnhanceLevel() >= 10 )
				{
					MessageBox notify = new MessageBox(20, 80, GameEngine.getString(40), null, null,
							0x4CD3F5);
					pushModal(notify);
					break;
				}
				if ( playerData.getCoins() < selectedItem.getEnhanceLevel() * 100 )
				{
					MessageBox notify = new MessageBox(20, 80, GameEngine.getString(48), null, null,
							0x4CD3F5);
					pushModal(notify);
					break;
				}
				// Stones are removed and coins paid before the roll, so both are spent whether or
				// not tryEnhance succeeds. maxStoneCount is recounted so the stone selector cannot
				// go above what is left.
				playerData.removeItemsById(87, stoneCount);
				playerData.setCoins(playerData.getCoins() - selectedItem.getEnhanceLevel() * 100);
				maxStoneCount = playerData.countItemById(87);
				MessageBox notify;
				if ( selectedItem.tryEnhance(stoneCount) )
				{
					notify = new MessageBox(20, 80, GameEngine.getString(49), null, null, 0x4CD3F5);
				}
				else
				{
					notify = new MessageBox(20, 80, GameEngine.getString(50), null, null, 0x4CD3F5);
				}
				pushModal(notify);
				stoneCount = 0;
				break;
			case 51:
				// Any occupied inventory cell opens its ItemMenu.
				this.selectedItem = this.playerData.getInventory()[this.selected];
				if ( this.selectedItem != null )
				{
					subScreen = new ItemMenu(10);
					pushModal(subScreen);
				}
				break;
			case 0:
				byte entry;
				// Entry 8 asks for confirmation before saving. The dialog's result tag 100 routes
				// the answer to the save branch of forwardEvent.
				switch ( ( entry = MENU_ENTRIES[selected] ) )
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// Entries 0 to 7 open a child window in mode entry + 1. Its init runs before
					// it is pushed, so its resources are ready for the first paint.
					ActionEffect window = new ActionEffect(entry + 1);
					window.init();
					pushModal(window);
					break;
				case 8:
					dialog = new MessageBox(20, 80, GameEngine.getString(44), GameEngine.getString(2),
							GameEngine.getString(3), 0x4CD3F5);
					dialog.setResult(100);
					pushModal(dialog);
					break;
				}
				break;
			}
			break;
		case 1:
			// Closes this window; when a monster shop is attached, runDialog(true) is called on
			// that monster.
			detach();
			if ( shop != null )
			{
				shop.runDialog(true);
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 50:
		case 52:
		case 54:
		case 56:
			handleNav(this, key);
			break;
		}
	}

	/**
	 * Moves the cursor for the window's mode. It is static and takes the window explicitly, but it
	 * only touches that window's fields. Key pairs 3/52, 4/54, 5/50 and 6/56 mean left, right, up
	 * and down.
	 */
	private static void handleNav( ActionEffect window, int key )
	{
		byte old = window.selected;

		switch ( window.mode )
		{
		case 0:
			switch ( key )
			{
			case 3: // 左
			case 52:
				window.selected--;
				break;
			case 6: // 下
			case 56:
				// Vertical moves wrap inside the 3 by 2 grid. With 6 cells, down from 4 gives (4 +
				// 3) % 6 = 1, and up from 1 gives (1 - 3 + 6) % 6 = 4. Horizontal moves do not
				// wrap; the result is clamped to the number of script entries.
				window.selected = ( byte ) ( ( window.selected + window.visibleCols )
						% ( window.visibleCols * window.visibleRows ) );
				break;
			case 4: // 右
			case 54:
				window.selected++;
				break;
			case 5: // 上
			case 50:
				window.selected = ( byte ) ( ( window.selected - window.visibleCols + window.visibleCols
						* window.visibleRows ) % ( window.visibleCols * window.visibleRows ) );
				break;
			}

			if ( window.selected < 0 )
			{
				window.selected = 0;
			}
			else if ( window.selected >= window.entryAnims.length )
			{
				window.selected = ( byte ) ( window.entryAnims.length - 1 );
			}
			if ( window.firstRow > window.selected )
			{
				window.firstRow -= window.visibleCols;
			}
			else if ( window.firstRow + window.visibleRows * window.visibleCols <= window.selected )
			{
				window.firstRow += window.visibleCols;
			}
			// When the cursor moved, the old entry restarts at the first frame of its idle group
			// and the new one at the first frame of its highlight group. The group bytes are kept
			// and only the frame is replaced.
			if ( old != window.selected )
			{
				window.entryAnims[old] = ( window.entryAnims[old] & 0xffff0000 )
						| window.iconAnim.firstFrame(( window.entryAnims[old] >>> 24 ), 0);
				window.entryAnims[window.selected] = ( window.entryAnims[window.selected] & 0xffff0000 )
						| window.iconAnim
								.firstFrame((( window.entryAnims[window.selected] >> 16 ) & 0xff), 0);
			}
			break;
		case 2:
		case 23:
			// Modes 2 and 23 have no cursor; the arrow keys scroll the text panel.
			if ( window.textPanel != null )
			{
				window.textPanel.onKey(key, 0);
			}
			break;
		// Three areas stacked from top to bottom: the shortcut bar (panelState 2, five slots),
		// usable effects (panelState 1, five slots) and the inventory (panelState 0).
		case 8: // 快捷键
			switch ( key )
			{
			case 3:
			case 52: // 左
				if ( window.panelState == 0 )
				{
					window.selected--;
					if ( window.selected < 0 )
					{
						window.selected = 0;
						window.firstRow = 0;
					}
					else if ( window.firstRow > window.selected )
					{
						// Scrolling back sets firstRow to the start of the cursor's row: cursor 33
						// with 16 columns gives 32.
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				else
				{
					window.selected--;
					if ( window.selected < 0 )
					{
						window.selected = 0;
					}
				}
				break;
			case 6:
			case 56: // 下
				if ( window.panelState == 0 )
				{
					// Down moves a whole row only when the target cell exists. firstRow advances
					// one row once the cursor passes the last visible cell: with 4 rows of 16,
					// cursor 70 and firstRow 0 give 70 >= 64, so firstRow becomes 16.
					if ( window.selected + window.visibleCols < window.playerData.getInventory().length )
					{
						window.selected += window.visibleCols;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else if ( window.panelState == 1 )
				{
					// Down from the effect row enters the inventory at its first cell.
					window.firstRow = 0;
					window.selected = 0;
					window.panelState = 0;
				}
				else
				{
					// Leaving the shortcut bar stores the chosen slot in pendingIndex, which the
					// confirm handler uses as the target slot.
					window.firstRow = 0;
					window.pendingIndex = window.selected;
					window.selected = 0;
					window.panelState = 1;
				}
				break;
			case 4:
			case 54: // 右
				if ( window.panelState == 0 )
				{
					if ( window.selected + 1 < window.playerData.getInventory().length )
					{
						window.selected++;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					window.selected++;
					if ( window.selected > 4 )
					{
						window.selected = 4;
					}
				}
				break;
			case 5:
			case 50: // 上
				if ( window.panelState == 0 )
				{
					window.selected -= window.visibleCols;
					if ( window.selected < 0 )
					{
						// Up out of the first inventory row returns to the effect row.
						window.panelState = 1;
						window.selected = 0;
					}
					else if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
					}
				}
				else if ( window.panelState == 1 )
				{
					// Up from the effect row returns to the shortcut bar at the remembered slot
					// and clears the mark.
					window.panelState = 2;
					window.selected = window.pendingIndex;
					window.firstRow = 0;
					window.pendingIndex = -1;
				}
				break;
			}
			break;
		// scrollY is reset so the info text starts from the top for the new selection. In the
		// equipment area (panelState 1), slots 0-3 are the left column and 4-7 the right, top to
		// bottom, matching paint.
		case 3: // 角色面板
			window.scrollY = 0;
			switch ( key )
			{
			case 3:
			case 52: // 左
				if ( window.panelState == 0 )
				{
					window.selected--;
					if ( window.selected < 0 )
					{
						window.selected = 0;
						window.firstRow = 0;
					}
					else if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				else
				{
					// Left moves from the right column to the same row on the left: slot 6 becomes
					// 2.
					window.selected = ( byte ) ( ( window.selected > 3 ) ? window.selected - 4
							: window.selected );
				}
				break;
			case 6:
			case 56: // 下
				if ( window.panelState == 0 )
				{
					if ( window.selected + window.visibleCols < window.playerData.getInventory().length )
					{
						window.selected += window.visibleCols;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					// Down from a bottom slot (3 or 7) moves into the inventory; otherwise the
					// cursor moves one slot down.
					if ( window.selected == 3 || window.selected == 7 )
					{
						window.firstRow = 0;
						window.selected = 0;
						window.panelState = 0;
					}
					else
					{
						window.selected++;
					}
				}
				break;
			case 4:
			case 54: // 右
				if ( window.panelState == 0 )
				{
					if ( window.selected + 1 < window.playerData.getInventory().length )
					{
						window.selected++;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					window.selected = ( byte ) ( ( window.selected < 4 ) ? window.selected + 4
							: window.selected );
				}
				break;
			case 5:
			case 50: // 上
				if ( window.panelState == 0 )
				{
					if ( window.selected - window.visibleCols < 0 )
					{
						// Up from the first inventory row enters the equipment area at slot 7.
						// This does not happen while a move is pending, so the pending item stays
						// in the inventory.
						if ( window.pendingIndex == -1 )
						{
							window.panelState = 1;
							window.selected = 7;
							window.firstRow = 0;
						}
					}
					else
					{
						window.selected -= window.visibleCols;
						if ( window.firstRow > window.selected )
						{
							window.firstRow = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
						}
					}
				}
				else
				{
					if ( window.selected != 0 && window.selected != 4 )
					{
						window.selected--;
					}
				}
				break;
			}
			// The info panel always follows the cursor: a stat comparison for an inventory item,
			// plain stats in the equipment area.
			if ( window.panelState == 0 )
			{
				window.buildItemInfo(window.playerData.getInventory()[window.selected]);
			}
			else
			{
				window.buildItemInfo(null);
			}
			break;
		// Two grids: the shop (panelState 1, scrolled by firstRowAlt) above the inventory
		// (panelState 0, scrolled by firstRow). pendingIndex keeps the shop cursor while the
		// inventory has focus.
		case 1:
		case 50:
			switch ( key )
			{
			case 3:
			case 52: // 左
				window.selected--;
				if ( window.panelState == 0 )
				{
					if ( window.selected < 0 )
					{
						window.selected = 0;
						window.firstRow = 0;
					}
					else if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				else
				{
					if ( window.selected < 0 )
					{
						window.selected = 0;
						window.firstRowAlt = 0;
					}
					else if ( window.firstRowAlt > window.selected )
					{
						window.firstRowAlt = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				break;
			case 6:
			case 56: // 下
				if ( window.panelState == 0 )
				{
					if ( window.selected + window.visibleCols < window.playerData.getInventory().length )
					{
						window.selected += window.visibleCols;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					if ( window.shopItems != null && window.selected + window.visibleCols < window.shopItems.length )
					{
						window.selected += window.visibleCols;
						if ( window.selected >= window.firstRowAlt + window.visibleCols
								* window.visibleRows )
						{
							window.firstRowAlt += window.visibleCols;
						}
					}
					else
					{
						// Down from the last shop row saves the shop cursor and moves to the first
						// inventory cell.
						window.pendingIndex = window.selected;
						window.panelState = 0;
						window.selected = 0;
					}
				}
				break;
			case 4:
			case 54: // 右
				if ( window.panelState == 0 )
				{
					if ( window.selected + 1 < window.playerData.getInventory().length )
					{
						window.selected++;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					if ( window.shopItems != null && window.selected + 1 < window.shopItems.length )
					{
						window.selected++;
					}
					if ( window.selected >= window.firstRowAlt + window.visibleCols
							* window.visibleRows )
					{
						window.firstRowAlt += window.visibleCols;
					}
				}
				break;
			case 5:
			case 50: // 上
				if ( window.panelState == 0 )
				{
					if ( window.selected - window.visibleCols < 0 )
					{
						// Up from the first inventory row restores the saved shop cursor.
						window.panelState = 1;
						window.selected = window.pendingIndex;
					}
					else
					{
						window.selected -= window.visibleCols;
						if ( window.firstRow > window.selected )
						{
							window.firstRow = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
						}
					}
				}
				else
				{
					if ( window.selected >= window.visibleCols )
					{
						window.selected -= window.visibleCols;
						if ( window.firstRowAlt > window.selected )
						{
							window.firstRowAlt = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
						}
					}
				}
				break;
			}
			// Tooltip text is rebuilt after every move. It stays null while the inventory has
			// focus, so inventory tooltips show only the name and price.
			window.infoLines = null;
			if ( window.panelState == 1 )
			{
				window.selectedItem = window.shopItems != null && window.selected < window.shopItems.length
						? window.shopItems[window.selected] : null;
				if ( window.selectedItem != null )
				{
					String info = window.selectedItem.getDescription();
					if ( info != null )
					{
						window.infoLines = TextRenderer.wrapText(info, 320);
					}
				}
			}

			break;
		case 6:
			switch ( key )
			{
			case 4:
			case 54: // 右
				Effect effect;
				// Right applies the effect under the cursor to the player.
				if ( window.playerData.getEffects() != null && !window.playerData.getEffects().isEmpty()
						&& ( effect = ( Effect ) window.playerData.getEffects().elementAt(window.selected) ) != null )
				{
					effect.applyTo(window.playerData);
				}
				break;
			case 6:
			case 56: // 下
				if ( window.playerData.getEffects() != null && window.selected < window.playerData.getEffects().size() - 1 )
				{
					window.selected++;
					// visibleRows here is the value computed by the last paint. The window moves
					// down just enough to keep the cursor on its last visible row, and the marquee
					// restarts so the new description scrolls in from the right edge.
					if ( window.selected - window.firstRow >= window.visibleRows )
					{
						window.firstRow = ( byte ) ( window.selected - window.visibleRows + 1 );
					}
					window.scrollX = 305;
				}
				break;
			case 5:
			case 50: // 上
				if ( window.selected != 0 )
				{
					window.selected--;
					if ( window.selected < window.firstRow )
					{
						window.firstRow = window.selected;
					}
					window.scrollX = 305;
				}
				break;
			}
			break;
		// Like the shortcut screen but with two areas: the socket row (panelState 1, cells 0-4)
		// and the inventory (panelState 0). Moving down from the socket row records the chosen
		// socket in pendingIndex.
		case 21:
			switch ( key )
			{
			case 3:
			case 52: // 左
				if ( window.panelState == 0 )
				{
					window.selected--;
					if ( window.selected < 0 )
					{
						window.selected = 0;
						window.firstRow = 0;
					}
					else if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				else
				{
					window.selected--;
					if ( window.selected < 0 )
					{
						window.selected = 0;
					}
				}
				break;
			case 6:
			case 56: // 下
				if ( window.panelState == 0 )
				{
					if ( window.selected + window.visibleCols < window.playerData.getInventory().length )
					{
						window.selected += window.visibleCols;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					window.firstRow = 0;
					window.pendingIndex = window.selected;
					window.selected = 0;
					window.panelState = 0;
				}
				break;
			case 4:
			case 54: // 右
				if ( window.panelState == 0 )
				{
					if ( window.selected + 1 < window.playerData.getInventory().length )
					{
						window.selected++;
					}
					if ( window.selected >= window.firstRow + window.visibleCols
							* window.visibleRows )
					{
						window.firstRow += window.visibleCols;
					}
				}
				else
				{
					window.selected++;
					if ( window.selected > 4 )
					{
						window.selected = 4;
					}
				}
				break;
			case 5:
			case 50: // 上
				if ( window.panelState == 0 )
				{
					window.selected -= window.visibleCols;
					// Up out of the first inventory row returns to the socket row at cell 0 and
					// drops the chosen socket.
					if ( window.selected < 0 )
					{
						window.panelState = 1;
						window.selected = 0;
						window.firstRow = 0;
						window.pendingIndex = -1;
					}
					else if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols )
								* window.visibleCols );
					}
				}
				break;
			}
			break;
		case 22:
			switch ( key )
			{
			case 3:
			case 52: // 左
			case 5:
			case 50: // 上
				// Left or up adds a stone, and down or right removes one. Adding past
				// maxStoneCount clamps the count and shows a notice; removing stops at 0.
				window.stoneCount++;
				if ( window.stoneCount > window.maxStoneCount )
				{
					window.stoneCount = window.maxStoneCount;
					MessageBox notify = new MessageBox(20, 80, GameEngine.getString(51), null,
							null, 0x4CD3F5);
					window.pushModal(notify);
				}
				break;
			case 6:
			case 56: // 下
			case 4:
			case 54: // 右
				window.stoneCount--;
				if ( window.stoneCount < 0 )
				{
					window.stoneCount = 0;
				}
				break;
			}
			break;
		// A single inventory grid; up stops at the first row.
		case 51:
			switch ( key )
			{
			case 3:
			case 52: // 左
				window.selected--;
				if ( window.selected < 0 )
				{
					window.selected = 0;
					window.firstRow = 0;
				}
				else if ( window.firstRow > window.selected )
				{
					window.firstRow = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
				}
				break;
			case 6:
			case 56: // 下
				if ( window.selected + window.visibleCols < window.playerData.getInventory().length )
				{
					window.selected += window.visibleCols;
				}
				if ( window.selected >= window.firstRow + window.visibleCols * window.visibleRows )
				{
					window.firstRow += window.visibleCols;
				}
				break;
			case 4:
			case 54: // 右
				if ( window.selected + 1 < window.playerData.getInventory().length )
				{
					window.selected++;
				}
				if ( window.selected >= window.firstRow + window.visibleCols * window.visibleRows )
				{
					window.firstRow += window.visibleCols;
				}
				break;
			case 5:
			case 50: // 上
				if ( window.selected >= window.visibleCols )
				{
					window.selected -= window.visibleCols;
					if ( window.firstRow > window.selected )
					{
						window.firstRow = ( byte ) ( ( window.selected / window.visibleCols ) * window.visibleCols );
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Draws the background, then the mode's content. Several modes advance animation or scroll
	 * state here, so each call moves those counters one step.
	 */
	public final void paint(Canvas g)
	{
		if ( background != null )
		{
			g.drawImage(background, 0, 0, 0);
		}
		switch ( mode )
		{
		case 0: // 根菜单
			g.fillGradient(0, 0, 320, 240, 0, 60);
			scrollX -= 50;
			if ( scrollX < 0 )
			{
				scrollX = 0;
			}
			for ( int i = 0; i < entryAnims.length; i++ )
			{
				// Each icon is drawn at its packed centre, shifted left by the remaining slide
				// offset.
				int dx = ( positions[i] >> 16 & 0x0000ffff ) - scrollX;
				int dy = ( positions[i] & 0x0000ffff );
				int frame;
				// i + firstRow is the entry index. The selected entry plays its highlight group
				// and the others their idle group.
				if ( i + firstRow == selected )
				{
					frame = ( entryAnims[i + firstRow] >> 16 & 0x000000ff );
				}
				else
				{
					frame = entryAnims[i + firstRow] >>> 24;
				}
				// nextFrame advances the stored frame of the group being shown. The result is
				// written back into the low 16 bits so the next paint continues from it.
				sliderFrame = iconAnim.nextFrame(frame, (entryAnims[i + firstRow] & 0x0000ffff));
				iconAnim.drawGroup(g, dx, dy, frame, sliderFrame, 0, false);
				entryAnims[i + firstRow] = ( entryAnims[i + firstRow] & 0xffff0000 )
						| sliderFrame;
			}

			drawFooter(g, GameEngine.getString(2), GameEngine.getString(4));

			break;
		case 51:
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(62), 320 / 2, 4,
					0x99FF000000L, 1);
			drawInventoryGrid(g, 8, TextRenderer.lineHeight + 16, -1, 3);
			drawFooter(g, null, GameEngine.getString(4));
			break;
		case 1:
		case 50:
			// Horizontal divider at y 120 between the shop grid and the inventory: 39 tiles 8
			// pixels apart from x 2, plus a final tile at 310.
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), 120, borderFrames[0], borderOffsetY, 0, false);
			}
			uiAnim.drawGroup(g, 310, 120, borderFrames[0], borderOffsetY, 0, false);

			drawFrame(g);

			if ( mode == 1 )
			{
				TextRenderer.drawText(g, GameEngine.getString(60), 320 / 2, 4, 0x99FF000000L, 1);
			}
			else
			{
				TextRenderer.drawText(g, GameEngine.getString(61), 320 / 2, 4, 0x99FF000000L, 1);
			}
			// The focused grid is drawn second, so its selector and tooltip sit on top of the
			// other grid. The shop tooltip uses type 1 in mode 1 and type 2 in mode 50.
			if ( panelState == 1 )
			{
				drawInventoryGrid(g, 8, 130, -1, 0);
				if ( mode == 1 )
				{
					drawItemGrid(g, 8, TextRenderer.lineHeight + 16, shopItems, 1);
				}
				else
				{
					drawItemGrid(g, 8, TextRenderer.lineHeight + 16, shopItems, 2);
				}
			}
			else
			{
				if ( mode == 1 )
				{
					drawItemGrid(g, 8, TextRenderer.lineHeight + 16, shopItems, 1);
				}
				else
				{
					drawItemGrid(g, 8, TextRenderer.lineHeight + 16, shopItems, 2);
				}
				drawInventoryGrid(g, 8, 130, -1, 0);
			}
			drawFooter(g, null, GameEngine.getString(4));
			break;
		case 2:
			TextRenderer.drawText(g, GameEngine.getString(52), 320 / 2, 4, 0x99FF000000L, 1);
			if ( textPanel != null )
			{
				textPanel.paint(g);
			}
			drawFrame(g);
			drawFooter(g, null, GameEngine.getString(4));
			break;
		case 6:
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), 12 + ( TextRenderer.lineHeight << 1 ), borderFrames[0], borderOffsetY, 0, false);
			}
			uiAnim.drawGroup(g, 310, 12 + ( TextRenderer.lineHeight << 1 ), borderFrames[0], borderOffsetY, 0, false);
			// Column for effect levels: 30 pixels past the width of the name label.
			int titleWidth = 30
					+ TextRenderer.font.stringWidth(GameEngine.getString(74));
			// The slider arrow beside the selected effect advances one frame per paint.
			sliderFrame = uiAnim.nextFrame(14, sliderFrame);
			int top = TextRenderer.lineHeight;
			TextRenderer.drawText(g, GameEngine.getString(55), 320 / 2, 4, 0x99FF000000L, 1);
			top += 12;
			g.setColor(0x2a1508);
			g.drawString(GameEngine.getString(74) + playerData.getName(), 12, top, 0);
			Vector effects = playerData.getEffects();
			if ( effects != null && !effects.isEmpty() )
			{
				top += TextRenderer.lineHeight + 8;
				g.setColor(0xF29400);
				// Rows are 26 pixels tall; the highlight is drawn at the cursor's position inside
				// the visible window.
				g.fillRoundRect(8, top + 26 * ( selected - firstRow ), 320 - 22, 26, 8, 8);
				// visibleRows is recomputed on every paint from the space left after the header,
				// keeping four text lines free below the list for the description. handleNav
				// relies on this value.
				visibleRows = ( byte ) ( ( 240 - top - ( TextRenderer.lineHeight << 2 ) - 5 ) / 26 );
				int size = effects.size();
				Effect effect;
				for ( int idx = 0; idx < size; idx++ )
				{
					if ( idx < firstRow )
					{
						continue;
					}
					else if ( idx - firstRow >= visibleRows )
					{
						break;
					}
					effect = ( Effect ) effects.elementAt(idx);
					g.setColor(0x2a1508);
					iconSprite.draw(g, 10, top + ( idx - firstRow ) * 26
							+ ( 26 - TextRenderer.lineHeight >> 1 ), effect.getIcon(), 0);

					g.drawString(effect.getTitle(), 30, top + ( idx - firstRow ) * 26
							+ ( 26 - TextRenderer.lineHeight >> 1 ), 0);
					g.drawString(String.valueOf(effect.getLevel()),
							titleWidth + 26, top + ( idx - firstRow ) * 26
									+ ( 26 - TextRenderer.lineHeight >> 1 ), 0);
				}
				uiAnim.drawGroup(g, 280, top + 26 * ( selected - firstRow ) + 13, 13,
						sliderFrame, 0, false);
				g.setColor(0xF29400);
				String desc = (( Effect ) effects.elementAt(selected)).getDesc();
				int width = TextRenderer.font.stringWidth(desc);
				TextRenderer.drawText(g, GameEngine.getString(163), 15, top
						+ visibleRows * 26 + ( 26 - TextRenderer.lineHeight >> 1 ), 0x2A1508F29400L, 0);

				g.setColor(0x2a1508);

				// Descriptions wider than 290 pixels scroll as a marquee inside a 290-pixel clip,
				// 2 pixels per paint. They restart at x 305 once the text has fully passed x 15,
				// so a 400-pixel text restarts when scrollX reaches -385.
				if ( width > 290 )
				{
					g.setClip(15, top
							+ TextRenderer.lineHeight + visibleRows * 26
							+ ( 26 - TextRenderer.lineHeight >> 1 ), 290, TextRenderer.lineHeight);
					g.drawString(desc, scrollX, top
							+ TextRenderer.lineHeight + visibleRows * 26
							+ ( 26 - TextRenderer.lineHeight >> 1 ), 0);
					scrollX -= 2;
					if ( 15 - scrollX >= width )
					{
						scrollX = 305;
					}
				}
				else
				{
					g.drawString(desc, 15, top
							+ TextRenderer.lineHeight + visibleRows * 26
							+ ( 26 - TextRenderer.lineHeight >> 1 ), 0);
				}
				// pages is ceil(size / visibleRows) and rest is the largest firstRow. With 7
				// effects and 3 rows that gives 3 pages and rest 4.
				int pages = size / visibleRows;
				if ( size % visibleRows != 0 )
				{
					pages++;
				}
				int rest = size - visibleRows;
				if ( pages > 1 )
				{
					drawScrollbar(g, 320 - 12, top, 4, visibleRows * 26 - 13, pages, rest,
							firstRow);
				}
			}
			drawFrame(g);
			drawFooter(g, null, GameEngine.getString(4));
			break;
		case 8:
			// 快捷栏
			short skillID;
			short iconID;
			int top2 = TextRenderer.lineHeight;
			TextRenderer.drawText(g, GameEngine.getString(56), 320 / 2, 4, 0x99FF000000L, 1);
			top2 += TextRenderer.lineHeight + 10;
			// Five shortcut slots read skill bar entries 7, 9, 10, 0 and 11, each drawn with its
			// label above the cell.
			for ( int idx = 0; idx < 5; idx++ )
			{
				skillID = 0;
				iconID = -1;
				String desc = null;
				switch ( idx )
				{
				case 0:
					skillID = playerData.getSkillBar()[7];
					desc = "7";
					break;
				case 1:
					skillID = playerData.getSkillBar()[9];
					desc = "9";
					break;
				case 2:
					skillID = playerData.getSkillBar()[10];
					desc = "*";
					break;
				case 3:
					skillID = playerData.getSkillBar()[0];
					desc = "0";
					break;
				case 4:
					skillID = playerData.getSkillBar()[11];
					desc = "#";
					break;
				}
				// 高 4 位为来源类型，低 12 位为索引
				int flag = ( skillID & 0xF000 ) >> 12;
				// skillID keeps only its index. For example, 0x2005 gives source 2 and index 5,
				// the inventory item in slot 5, and 0x3002 gives the effect found by
				// findEffect(2). Any other source leaves the slot drawn empty.
				skillID &= 0xFFF;
				switch ( flag )
				{
				case 2:
					if ( playerData.getInventory()[skillID] != null )
					{
						iconID = playerData.getInventory()[skillID].getIcon();
					}
					break;
				case 3:
					Effect effect = playerData.findEffect(skillID);
					if ( effect != null )
					{
						iconID = effect.getIcon();
					}
					break;
				}
				if ( iconID != -1 )
				{
					iconSprite.draw(g, 15 + idx * cellWidth + 1, top2 + 1, iconID, 0);
				}
				else
				{
					g.setColor(0x2a1508);
					g.fillRect(15 + idx * cellWidth, top2, cellWidth, cellWidth);
				}
				g.setColor(0x82ECFF);
				g.drawRect(15 + idx * cellWidth, top2, cellWidth, cellWidth);
				if ( desc != null )
				{
					g.setColor(0xff0000);
					// Every label is centred using the width of "*".
					int width = TextRenderer.font.stringWidth("*");
					g.drawString(desc, 15 + idx * cellWidth + ( cellWidth - width >> 1 ), top2
							- TextRenderer.lineHeight, 0);
				}
			}
			// While the bar has focus the cursor is drawn there; otherwise the slot chosen earlier
			// (pendingIndex) blinks.
			if ( panelState != 2 )
			{
				if ( pendingIndex != -1 )
				{
					// 闪烁
					drawSelector(g, 15 + pendingIndex * cellWidth, top2, true);
				}
			}
			else
			{
				drawSelector(g, 15 + selected * cellWidth, top2, false);
			}
			top2 += cellWidth + 4;
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), top2, borderFrames[0], borderOffsetY, 0,
						false);
			}
			uiAnim.drawGroup(g, 310, top2, borderFrames[0], borderOffsetY, 0, false);
			top2 += 4;
			g.setColor(0x2a1508);
			g.drawString(GameEngine.getString(73), 15, top2, 0);
			top2 += TextRenderer.lineHeight;
			for ( int idx = 0; idx < 5; idx++ )
			{
				Effect effect;
				// The middle row shows at most the first five usable effects; cells without one
				// are filled dark.
				if ( usableSkills != null && idx < usableSkills.size()  && ( effect = ( Effect ) usableSkills.elementAt(idx) ) != null )
				{
					iconSprite.draw(g, 15 + idx * cellWidth + 1, top2 + 1, effect.getIcon(), 0);
				}
				else
				{
					g.setColor(0x2a1508);
					g.fillRect(15 + idx * cellWidth, top2, cellWidth, cellWidth);
				}

				g.setColor(0x82ECFF);
				g.drawRect(15 + idx * cellWidth, top2, cellWidth, cellWidth);
			}
			if ( panelState == 1 )
			{
				drawSelector(g, 15 + selected * cellWidth, top2, false);
			}
			top2 += cellWidth + 4;
			g.setColor(0x2a1508);
			g.drawString(GameEngine.getString(72), 15, top2, 0);
			top2 += TextRenderer.lineHeight;
			// Inventory with type filter 0, so only items that can be bound to shortcuts are drawn
			// and the others show as black cells.
			drawInventoryGrid(g, 15, top2, 0, 0);
			drawFrame(g);
			drawFooter(g, GameEngine.getString(2), GameEngine.getString(4));
			break;
		case 3: // 角色面板
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), TextRenderer.lineHeight + 5 + panelHeight,
						borderFrames[0], borderOffsetY, 0, false);
			}
			uiAnim.drawGroup(g, 310, TextRenderer.lineHeight + 5 + panelHeight, borderFrames[0],
					borderOffsetY, 0, false);
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(53), 320 / 2, 4, 0x99FF000000L, 1);
			// width is the stat column width, sized for a label plus "9999 +999"; the portrait is
			// centred in the space to its left.
			int width = TextRenderer.font.stringWidth(GameEngine.getString(20) + "9999 +999") + 8;
			playerData.getPortrait().drawGroup(
					g,
					8 + ( 320 - width - 8 >> 1 ),
					TextRenderer.lineHeight + panelHeight,
					playerData.getPortraitGroup(),
					playerData.getPortraitFrame(),
					0,
					false);
			int dx, dy;
			Item item;
			for ( int i = 0; i < 8; i++ )
			{
				// Equipment slots 0-3 run down the left column and 4-7 down a column just left of
				// the stats, each row cellWidth + 3 apart.
				dy = TextRenderer.lineHeight + 8 + 5 + ( cellWidth + 3 ) * ( i % 4 );
				dx = ( i < 4 ) ? 32 + 3 : 320 - width - 6 - 24 - cellWidth + 3;
				if ( ( item = playerData.getEquipment()[i] ) != null )
				{
					iconSprite.draw(g, dx + 1, dy + 1, item.getIcon(), 0);
				}
				else
				{
					g.setColor(0xFFE88D);
					g.fillRect(dx, dy, cellWidth, cellWidth);
				}
				// 分格子
				g.setColor(0xB37B24);
				g.drawRect(dx, dy, cellWidth, cellWidth);

				if ( panelState == 1 )
				{
					if ( selected == i )
					{
						drawSelector(g, dx, dy, false);
					}
				}
			}
			// 显示属性
			g.setClip(320 - width + 4, TextRenderer.lineHeight + 13, width - 12,
					panelHeight - 10);
			// Each drawText call returns a long that is passed into the next call, so state set
			// inside one line carries over to the following lines.
			long colors = 0x2a1508;
			for ( int i = 0; i < infoLines.length; i++ )
			{
				colors = TextRenderer.drawText(g, infoLines[i], 320 - width + 4, 13
						+ ( i + 1 ) * TextRenderer.lineHeight - scrollY, colors, 0);
			}
			// The stats scroll up 2 pixels per paint. Once all lines have passed, scrollY becomes
			// 10 - panelHeight (-80 for a 90-pixel panel), so the text re-enters from the bottom
			// of the 80-pixel clip.
			scrollY += 2;
			if ( scrollY >= TextRenderer.lineHeight * infoLines.length )
			{
				scrollY = ( short ) ( 10 - panelHeight );
			}
			// 道具栏
			g.resetClip();
			drawInventoryGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, -1, 0);
			drawFooter(g, GameEngine.getString(2), GameEngine.getString(4));
			break;
		case 5:
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), TextRenderer.lineHeight + 5 + panelHeight,
						borderFrames[0], borderOffsetY, 0, false);
			}
			uiAnim.drawGroup(g, 310, TextRenderer.lineHeight + 5 + panelHeight, borderFrames[0],
					borderOffsetY, 0, false);
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(54), 320 / 2, 4, 0x99FF000000L, 1);

			g.setClip(10, TextRenderer.lineHeight + 13, 320 - 20, panelHeight - 10);
			long skin = 0;
			for ( int i = 0; i < infoLines.length; i++ )
			{
				skin = TextRenderer.drawText(g, infoLines[i], 10, 13
						+ ( i + 1 ) * TextRenderer.lineHeight - scrollY, skin, 0);
			}
			// Mode 5 scrolls only when its text is taller than the clip.
			if ( infoLines.length * TextRenderer.lineHeight > panelHeight - 10 )
			{
				scrollY += 2;
				if ( scrollY >= TextRenderer.lineHeight * infoLines.length )
				{
					scrollY = ( short ) ( 10 - panelHeight );
				}
			}
			// 道具栏
			g.resetClip();
			// Filter 1 draws only type-1 items, the same type onKey accepts in this mode.
			drawInventoryGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, 1, 0);
			drawFooter(g, GameEngine.getString(2), GameEngine.getString(4));
			break;
		case 21:
			for ( int y = 0; y < 39; y++ )
			{
				uiAnim.drawGroup(g, 2 + ( y << 3 ), TextRenderer.lineHeight + 5 + panelHeight,
						borderFrames[0], borderOffsetY, 0, false);
			}
			uiAnim.drawGroup(g, 310, TextRenderer.lineHeight + 5 + panelHeight, borderFrames[0],
					borderOffsetY, 0, false);
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(57), 320 / 2, 4, 0x99FF000000L, 1);
			if ( selectedItem != null )
			{
				// The name colour comes from the rarity table. The five socket cells below show
				// each filled socket's icon and a dark cell otherwise.
				g.setColor(rarityColors[selectedItem.getRarity()]);
				g.drawString(selectedItem.getName(), 8 + 3, TextRenderer.lineHeight + 13, 0);
				// 图标
				iconSprite.draw(g, 8 + 3, 14 + ( TextRenderer.lineHeight << 1 ),
						selectedItem.getIcon(), 0);
				g.setColor(0xF29400);
				g.drawString(GameEngine.getString(75), 8 + 2, 13
						+ ( TextRenderer.lineHeight << 1 ) + cellWidth, 0);
				int socketTop = TextRenderer.lineHeight * 3 + 13 + cellWidth;
				for ( int idx = 0; idx < 5; idx++ )
				{
					if ( idx < selectedItem.getSockets().length && selectedItem.getSockets()[idx] != null )
					{
						iconSprite.draw(g, 8 + 2 + idx * cellWidth + 1, socketTop + 1, selectedItem
								.getSockets()[idx].getIcon(), 0);
					}
					else
					{
						g.setColor(0x2a1508);
						g.fillRect(8 + 2 + idx * cellWidth, socketTop, cellWidth, cellWidth);
					}
					// 分格子
					g.setColor(0x82ECFF);
					g.drawRect(8 + 2 + idx * cellWidth, socketTop, cellWidth, cellWidth);
				}
				
				if ( panelState == 0 )
				{
					if ( pendingIndex != -1 )
					{
						// 闪烁
						drawSelector(g, 8 + 2 + pendingIndex * cellWidth, socketTop, true);
					}
				}
				else
				{
					drawSelector(g, 8 + 2 + selected * cellWidth, socketTop, false);
				}
				
			}
			// Filter 3 draws only type-3 items, the same type onKey accepts for socketing.
			drawInventoryGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, 3, 0);
			drawFooter(g, GameEngine.getString(2), GameEngine.getString(4));
			break;
		case 22:
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(58), 320 / 2, 4, 0x99FF000000L, 1);
			if ( selectedItem != null )
			{
				iconSprite.draw(g, 10, TextRenderer.lineHeight + 14, selectedItem.getIcon(), 0);
				g.setColor(rarityColors[selectedItem.getRarity()]);
				g.drawString(selectedItem.getName(), 8 + 3 + cellWidth, TextRenderer.lineHeight + 13, 0);
				g.setColor(0x2a1508);
				g.drawString(GameEngine.getString(77) + (
						selectedItem.getEnhanceLevel() + 1
				), 10, TextRenderer.lineHeight + 13 + cellWidth, 0);
				g.drawString(GameEngine.getString(78), 10, ( TextRenderer.lineHeight << 1 ) + 13
						+ cellWidth, 0);
				g.setColor(0xff0000);
				g.drawString(String.valueOf(stoneCount), 15, TextRenderer.lineHeight * 3 + 13
						+ cellWidth, 0);
				// The chance shown is 50 - 5 * level + stones, capped at 100: level 3 with 10
				// stones shows 45%.
				int chance = 50 - selectedItem.getEnhanceLevel() * 5 + stoneCount;
				chance = ( chance > 100 ) ? 100 : chance;
				g.setColor(0x2a1508);
				g.drawString(GameEngine.getString(80) + chance + "%", 10, ( TextRenderer.lineHeight << 2 ) + 13
						+ cellWidth, 0);
				g.drawString(GameEngine.getString(81) + selectedItem.getEnhanceLevel() * 100, 10,
						TextRenderer.lineHeight * 5 + 13 + cellWidth, 0);
				g.drawString(GameEngine.getString(83) + playerData.getCoins(), 10,
						TextRenderer.lineHeight * 6 + 13 + cellWidth, 0);
			}
			drawFooter(g, GameEngine.getString(135), GameEngine.getString(4));
			break;
		case 23:
			drawFrame(g);
			TextRenderer.drawText(g, GameEngine.getString(59), 320 / 2, 4, 0x99FF000000L, 1);
			if ( selectedItem != null )
			{
				iconSprite.draw(g, 10, TextRenderer.lineHeight + 14, selectedItem.getIcon(), 0);
				g.setColor(rarityColors[selectedItem.getRarity()]);
				g.drawString(selectedItem.getName(), 8 + 3 + cellWidth, TextRenderer.lineHeight + 13, 0);
				// super.paint draws the children, here the detail text panel added by
				// forwardEvent.
				super.paint(g);
			}
			drawFooter(g, null, GameEngine.getString(4));
			break;
		}
	}

	/**
	 * Draws optional labels in the bottom-left and bottom-right corners; a null label is skipped.
	 */
	private static void drawFooter(Canvas g, String left, String right)
	{
		if ( left != null )
		{
			TextRenderer.drawText(g, left, 8, 240 - TextRenderer.lineHeight + 2, 0x99FF000000L, 0);
		}
		if ( right != null )
		{
			TextRenderer.drawText(g, right, 320 - ( TextRenderer.spacing << 1 ) - 8,
					240 - TextRenderer.lineHeight + 2, 0x99FF000000L, 0);
		}
	}

	/**
	 * Draws a shop grid from firstRowAlt onward, one icon per cell starting at x 8. When the shop
	 * has focus it then draws the selector and tooltip, and it adds a scrollbar when the items
	 * need more than one page.
	 */
	private void drawItemGrid(Canvas g, int x, int y, Item[] items, int tipType)
	{
		if ( items == null || items.length == 0 )
		{
			return;
		}
		int dx, dy;
		for ( int i = 0; i < visibleRows * visibleCols; i++ )
		{
			if ( i + firstRowAlt >= items.length )
				break;
			dx = 8 + i % visibleCols * cellWidth;
			dy = y + i / visibleCols * cellWidth;
			Item item;
			if ( ( item = items[i + firstRowAlt] ) != null )
			{
				iconSprite.draw(g, dx + 1, dy + 1, item.getIcon(), 0);
			}
			else
			{
				g.setColor(0x2a1508);
				g.fillRect(dx, dy, cellWidth, cellWidth);
			}
			g.setColor(0x82ECFF);
			g.drawRect(dx, dy, cellWidth, cellWidth);
		}
		dx = 8 + ( selected - firstRowAlt ) % visibleCols * cellWidth;
		dy = y + ( selected - firstRowAlt ) / visibleCols * cellWidth;
		if ( panelState == 1 )
		{
			drawSelector(g, dx, dy, false);
			// items[selected] is read directly, so selected must be inside the array while the
			// shop has focus.
			Item item = items[selected];
			if ( item != null )
			{
				drawItemTooltip(item, g, dx, dy, tipType);
			}
		}
		// count is ceil(length / cells per page) and threshold is the number of rows beyond one
		// page, rounded up. With 100 items, 16 columns and 3 rows that is 3 pages and 4 rows, and
		// firstRowAlt / 16 is the bar position.
		int count = items.length / ( visibleCols * visibleRows );
		if ( items.length % ( visibleCols * visibleRows ) != 0 )
		{
			count++;
		}
		int threshold = items.length / visibleCols - visibleRows;
		if ( items.length % visibleCols != 0 )
		{
			threshold++;
		}
		// 滚动条
		if ( count > 1 )
		{
			drawScrollbar(g, 320 - 12, y, 4, visibleRows * cellWidth, count, threshold,
					firstRowAlt / visibleCols);
		}
	}

	// 道具栏
	private void drawInventoryGrid(Canvas g, int x, int y, int bar, int tipType)
	{
		// Draws the player's inventory from firstRow onward. bar is a type filter: -1 shows every
		// item, and any other value shows only items of that type and draws the rest as black
		// cells. The tooltip appears only for items that pass the filter.
		Item item;
		int px, py;
		for ( int i = 0; i < visibleRows * visibleCols; i++ )
		{
			if ( i + firstRow >= playerData.getInventory().length )
				break;
			px = x + i % visibleCols * cellWidth;
			py = y + i / visibleCols * cellWidth;
			if ( ( item = playerData.getInventory()[i + firstRow] ) == null
					|| ( bar != -1 && ( bar != -1 && item.getType() != bar ) ) )
			{
				g.setColor(0x000000);
				g.fillRect(px, py, cellWidth, cellWidth);
			}
			else
			{
				iconSprite.draw(g, px + 1, py + 1, item.getIcon(), 0);
				// Stackable items show their count using digit frames from I_System.xmod: 23 draws
				// 2 and 3, while 7 draws only the 7.
				if ( item.getMaxCount() > 1 )
				{
					Music numbers = Music.load("I_System.xmod");
					int tens = item.getCount() / 10;
					if ( tens != 0 )
					{
						numbers.draw(g, px + 6, py + 11, tens, 0);
					}
					numbers.draw(g, px + 11, py + 11, item.getCount() % 10, 0);
				}
			}
			// 分格子
			g.setColor(0x3D84C4);
			g.drawRect(px, py, cellWidth, cellWidth);
		}
		px = x + ( selected - firstRow ) % visibleCols * cellWidth;
		py = y + ( selected - firstRow ) / visibleCols * cellWidth;
		if ( panelState == 0 )
		{
			drawSelector(g, px, py, false);
			if ( ( item = playerData.getInventory()[selected] ) != null
					&& ( bar == -1 || ( bar != -1 && item.getType() == bar ) ) )
			{
				drawItemTooltip(item, g, px, py, tipType);
			}
		}
		// In mode 3 the item waiting to be moved blinks, but only when its cell is inside the
		// visible window.
		if ( mode == 3 )
		{
			if ( pendingIndex != -1
					&& ( pendingIndex >= firstRow && ( pendingIndex - firstRow ) < ( visibleCols * visibleRows ) ) )
			{
				// 闪烁
				drawSelector(g, x + ( pendingIndex - firstRow ) % visibleCols * cellWidth, y
						+ ( pendingIndex - firstRow ) / visibleCols * cellWidth, true);
			}
		}

		int count = playerData.getInventory().length / ( visibleCols * visibleRows );
		if ( playerData.getInventory().length % ( visibleCols * visibleRows ) != 0 )
		{
			count++;
		}
		int threshold = playerData.getInventory().length / visibleCols - visibleRows;
		if ( playerData.getInventory().length % visibleCols != 0 )
		{
			threshold++;
		}
		// 滚动条
		if ( count > 1 )
		{
			drawScrollbar(g, 320 - 12, y, 4, visibleRows * cellWidth, count, threshold, firstRow
					/ visibleCols);
		}
	}

	/**
	 * Draws the animated frame around the content and advances both border animations by one
	 * frame, so it belongs once per paint. Tiles are 8 pixels apart: 37 along the top and bottom
	 * from x 10 plus end tiles at 302, and enough along the sides to fill the height between the
	 * top and bottom borders.
	 */
	private void drawFrame(Canvas g)
	{
		borderOffsetX = uiAnim.nextFrame(borderSrc[0], borderOffsetX);
		borderOffsetY = uiAnim.nextFrame(borderFrames[0], borderOffsetY);
		// 横边框
		for ( int x = 0; x < 37; x++ )
		{
			uiAnim.drawGroup(g, 10 + ( x << 3 ), TextRenderer.lineHeight + 5, borderFrames[0],
					borderOffsetY, 0, false);
			uiAnim.drawGroup(g, 10 + ( x << 3 ), 240 - ( TextRenderer.lineHeight + 5 ),
					borderFrames[1], borderOffsetY, 0, false);
		}
		// 横角边框
		uiAnim.drawGroup(g, 320 - 18, TextRenderer.lineHeight + 5, borderFrames[0],
				borderOffsetY, 0, false);
		uiAnim.drawGroup(g, 320 - 18, 240 - ( TextRenderer.lineHeight + 5 ), borderFrames[1],
				borderOffsetY, 0, false);
		// 竖边框
		final int number = ( 240 - ( TextRenderer.lineHeight + 5 << 1 ) - 16 ) >> 3;
		for ( int y = 0; y < number; y++ )
		{
			uiAnim.drawGroup(g, 2, TextRenderer.lineHeight + 13 + ( y << 3 ), borderFrames[2],
					borderOffsetY, 0, false);
			uiAnim.drawGroup(g, 320 - 2, TextRenderer.lineHeight + 13 + ( y << 3 ),
					borderFrames[3], borderOffsetY, 0, false);
		}
		// 竖角边框
		uiAnim.drawGroup(g, 2, 240 - TextRenderer.lineHeight - 21, borderFrames[2],
				borderOffsetY, 0, false);
		uiAnim.drawGroup(g, 320 - 2, 240 - TextRenderer.lineHeight - 21,
				borderFrames[3], borderOffsetY, 0, false);
		// 花边
		uiAnim.drawGroup(g, 2, TextRenderer.lineHeight + 5, borderSrc[0], borderOffsetX, 0, false);
		uiAnim.drawGroup(g, 320 - 2, TextRenderer.lineHeight + 5, borderSrc[1], borderOffsetX, 0,
				false);
		uiAnim.drawGroup(g, 2, 240 - ( TextRenderer.lineHeight + 5 ), borderSrc[2], borderOffsetX,
				0, false);
		uiAnim.drawGroup(g, 320 - 2, 240 - ( TextRenderer.lineHeight + 5 ), borderSrc[3],
				borderOffsetX, 0, false);
	}

	/**
	 * The bar is height / contentHeight tall and moves (height - bar) / dragHeight per unit of
	 * dragTop; it snaps to the bottom when dragTop equals dragHeight. With height 78, 3 pages, 4
	 * steps and position 2: bar 26, step 13, drawn at top + 26. The bar is always drawn at x 308
	 * with width 4.
	 */
	private static void drawScrollbar(Canvas g, int x, int top, int width, int height,
			int contentHeight, int dragHeight, int dragTop)
	{
		int dHei = height / contentHeight;
		int dTop;
		if ( dragTop == dragHeight )
		{
			dTop = top + height - dHei;
		}
		else
		{
			dTop = top + ( ( height - dHei ) / ( dragHeight ) ) * dragTop;
		}
		g.setColor(0xF29400);
		g.fillRect(308, dTop, 4, dHei);
		g.drawRect(308, top, 4, height);
	}

	/**
	 * 构建物品的装备属性
	 * 
	 * @param item 要构建的物品
	 */
	private void buildItemInfo(Item item)
	{
		// In mode 3 this builds one line per stat with the player's current value. For an
		// equippable item (type 1), each line also gets the item's stat minus the stat of the item
		// now in the same equipment slot, or the full stat when that slot is empty. A stat of 12
		// against 8 appends +4, 5 against 8 appends -3, and equal values append nothing. Each line
		// reads its own getStat index.
		StringBuffer sb;
		Item fixedItem = null;
		int added;
		if ( mode == 3 )
		{
			// 角色面
			if ( item != null && item.getType() == 1 )
			{
				fixedItem = playerData.getEquipment()[item.getSlot()];
			}
			sb = new StringBuffer();
			sb.append(GameEngine.getString(16));
			sb.append(" ");
			sb.append(playerData.getHp());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(0);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(0);
				}
				// The sign picks which of two prefix sequences comes before the number; a
				// difference of zero adds no text.
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(17));
			sb.append(" ");
			sb.append(playerData.getMp());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(2);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(2);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(18));
			sb.append(" ");
			sb.append(playerData.getMaxHp());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(1);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(1);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(19));
			sb.append(" ");
			sb.append(playerData.getMaxMp());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(3);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(3);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(20));
			sb.append(" ");
			sb.append(playerData.getPhysAtk());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(5);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(5);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(21));
			sb.append(" ");
			sb.append(playerData.getPhysDef());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(6);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(6);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(22));
			sb.append(" ");
			sb.append(playerData.getCritRate());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(7);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(7);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(23));
			sb.append(" ");
			sb.append(playerData.getPhysTen());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(8);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(8);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(24));
			sb.append(" ");
			sb.append(playerData.getMagicAtk());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(9);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(9);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(25));
			sb.append(" ");
			sb.append(playerData.getMagicDef());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(10);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(10);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(26));
			sb.append(" ");
			sb.append(playerData.getMagicCrit());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(11);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(11);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(27));
			sb.append(" ");
			sb.append(playerData.getMagicTen());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(12);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(12);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(28));
			sb.append(" ");
			sb.append(playerData.getCrit());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(15);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(15);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			sb.append("\n\\c0000002a1508");
			sb.append(GameEngine.getString(29));
			sb.append(" ");
			sb.append(playerData.getFatal());
			if ( item != null && item.getType() == 1 )
			{
				added = item.getStat(16);
				if ( fixedItem != null )
				{
					added -= fixedItem.getStat(16);
				}
				if ( added > 0 )
				{
					sb.append("\\c000000008000");
					sb.append("+");
					sb.append(added);
				}
				else if ( added < 0 )
				{
					sb.append("\\c000000FF0000");
					sb.append(added);
				}
			}
			// Lines are wrapped to the width of a stat label plus "9999 +9999".
			int width = TextRenderer.font.stringWidth(GameEngine.getString(20) + "9999 +9999");
			infoLines = TextRenderer.wrapText(sb.toString(), width);
		}
		else if ( mode == 5 )
		{
			// Mode 5 ignores item and shows four fixed strings as help text.
			sb = new StringBuffer();
			sb.append(GameEngine.getString(85));
			sb.append(GameEngine.getString(86));
			sb.append(GameEngine.getString(87));
			sb.append(GameEngine.getString(88));
			infoLines = TextRenderer.wrapText(sb.toString(), 320 - 20);
		}

	}

	/**
	 * Handles events from child windows after the base class has seen them. Only type 1 events are
	 * interpreted: from subScreen the value is the ItemMenu action number, and from dialog it is a
	 * packed result. In mode 3 the info panel is rebuilt after every event, since any action may
	 * have changed the inventory.
	 */
	public final void forwardEvent(int type, Object tag, Object value)
	{
		super.forwardEvent(type, tag, value);
		if ( type == 1 )
		{
			if ( tag == subScreen )
			{
				int action = ( ( Integer ) value ).intValue();
				switch ( action )
				{
				case 1:
					// 装备
					if ( selectedItem != null )
					{
						// Equipping swaps items: the item already in the slot moves to the
						// inventory cell the new item came from, or that cell is cleared when the
						// slot was empty. Stats are recalculated afterwards.
						Item equipped = playerData.getEquipment()[selectedItem.getSlot()];
						if ( selectedItem.canEquip() )
						{
							if ( equipped != null )
							{
								equipped.moveTo(selected);
							}
							else playerData.getInventory()[selected] = null;
							playerData.getEquipment()[selectedItem.getSlot()] = selectedItem;
							playerData.recalcStats();
						}
					}
					break;
				case 2:
					// 卸下
					if ( selectedItem == null )
						return;
					int slot = -1;
					// Unequipping needs the first empty inventory cell; with none, a notice is
					// shown and nothing moves.
					for ( int i = 0; i < playerData.getInventory().length; i++ )
					{
						if ( playerData.getInventory()[i] == null )
						{
							slot = i;
							break;
						}
					}
					if ( slot == -1 )
					{
						pushModal(new MessageBox(20, 80, GameEngine.getString(89), null,
								null, 0x4CD3F5));
						break;
					}
					selectedItem.moveTo(slot);
					break;
				case 3:
					if ( selectedItem != null )
					{
						if ( selectedItem.canEquip() )
						{
							dialog = new MessageBox(20, 80, GameEngine.getString(6), null, null,
									0x4CD3F5);
						}
						else
						{
							dialog = new MessageBox(20, 80, GameEngine.getString(7), null, null,
									0x4CD3F5);
						}
						pushModal(dialog);
					}
					break;
				case 4:
					// 强化
					ActionEffect window = new ActionEffect(21);
					// Child windows receive selectedItem before being pushed, so their paint and
					// key handling act on it.
					window.selectedItem = selectedItem;
					window.init();
					pushModal(window);
					break;
				case 5:
					// 强化确定
					window = new ActionEffect(22);
					window.selectedItem = selectedItem;
					window.stoneCount = 0;
					// The enhancement window starts with no stones chosen and a limit equal to the
					// stones the player holds.
					window.maxStoneCount = playerData.countItemById(87);
					window.init();
					pushModal(window);
					break;
				case 6:
					// Rarity 5 is refused. Otherwise the prompt shows the name in its rarity
					// colour and the number 20 * (rarity + 1), which is 60 for rarity 2. Its
					// result tag 6 sends the answer to the tryUpgrade branch.
					if ( selectedItem.getRarity() == 5 )
					{
						MessageBox warn = new MessageBox(20, 80, GameEngine.getString(42), null,
								null, 0x4CD3F5);
						pushModal(warn);
						break;
					}
					StringBuffer title = new StringBuffer();
					title.append(GameEngine.getString(90));
					title.append("\\c000000");
					title.append(toHexColor(rarityColors[selectedItem.getRarity()]));
					title.append(" ");
					title.append(selectedItem.getName());
					title.append(GameEngine.getString(91));
					title.append(20 * ( selectedItem.getRarity() + 1 ));
					title.append(GameEngine.getString(92));

					dialog = new MessageBox(20, 80, title.toString(), GameEngine.getString(2),
							GameEngine.getString(3), 0x4CD3F5);
					dialog.setResult(action);
					pushModal(dialog);
					break;
				case 7:
					// 回炉
					if ( selectedItem != null )
					{
						Item inventoryItem = selectedItem;
						GameEngine engine = GameEngine.getInstance();
						Fighter playerData = engine.getPlayer();
						playerData.removeItem(inventoryItem);
						int num;
						// Recycling removes the item, then num picks the return: 0 gives nothing,
						// 1 only item 87, 2 only item 88, and 3 a split between them. count is 1
						// for rarity 0 and Random.nextInt(rarity) + 1 otherwise. With count 3 and
						// temp 2 the player gets 2 of item 87 and 1 of item 88.
						if ( ( num = Random.nextInt(4) ) != 0 )
						{
							int count = 1;
							if ( inventoryItem.getRarity() > 0 )
							{
								count = Random.nextInt(inventoryItem.getRarity()) + 1;
							}
							if ( num == 1 )
							{
								playerData.addItem(Item.fromId(87), count);
							}
							else if ( num == 2 )
							{
								playerData.addItem(Item.fromId(88), count);
							}
							else if ( num == 3 )
							{
								int temp = Random.nextInt(count) + 1;
								playerData.addItem(Item.fromId(87), temp);
								if ( count - temp > 0 )
								{
									playerData.addItem(Item.fromId(88), count - temp);
								}
							}
						}
						MessageBox alert = new MessageBox(20, 80, GameEngine.getString(93), null,
								null, 0x4CD3F5);
						pushModal(alert);
					}
					break;
				// Records the selected cell in pendingIndex; in mode 3 this starts the move that
				// the next confirm completes.
				case 8:
					// 用于快捷栏
					pendingIndex = selected;
					break;
				case 9:
				{
					// 整理背包：先按编号归并，再按类型归并
					int length = playerData.getInventory().length;
					// Sorting runs in two passes. Each item is inserted just after the last item
					// with the same id, or appended, so ids A, B, A become A, A, B. The second
					// pass groups that result by type the same way, keeping the order inside each
					// group. Every cell is cleared as it is read, so copyInto fills the front of
					// the inventory and leaves the rest null.
					Vector sorted = new Vector(length);
					for ( int i = 0; i < length; i++ )
					{
						if ( playerData.getInventory()[i] != null )
						{
							boolean inserted = false;
							if ( !sorted.isEmpty() )
							{
								for ( int j = sorted.size() - 1; j >= 0; j-- )
								{
									if ( ( ( Item ) sorted.elementAt(j) ).getId() == playerData.getInventory()[i].getId() )
									{
										sorted.insertElementAt(playerData.getInventory()[i], j + 1);
										inserted = true;
										break;
									}
								}
								if ( !inserted )
								{
									sorted.addElement(playerData.getInventory()[i]);
								}
							}
							else
							{
								sorted.addElement(playerData.getInventory()[i]);
							}
							playerData.getInventory()[i] = null;
						}
					}
					Vector byType = new Vector(sorted.size());
					for ( int i = 0; i < sorted.size(); i++ )
					{
						boolean inserted = false;
						Item current = ( Item ) sorted.elementAt(i);
						if ( !byType.isEmpty() )
						{
							for ( int j = byType.size() - 1; j >= 0; j-- )
							{
								if ( ( ( Item ) byType.elementAt(j) ).getType() == current.getType() )
								{
									byType.insertElementAt(current, j + 1);
									inserted = true;
									break;
								}
							}
							if ( !inserted )
							{
								byType.addElement(current);
							}
						}
						else
						{
							byType.addElement(current);
						}
					}
					byType.copyInto(playerData.getInventory());
					break;
				}
				case 10:
					openQuantityForm();
					break;
				case 11:
				case 23:
					// 详细物品信息
					if ( selectedItem == null )
						return;
					// The detail window gets its own scrollable text panel as a child. Paint in
					// mode 23 draws it through super.paint, and keys reach it through textPanel.
					window = new ActionEffect(23);
					window.selectedItem = selectedItem;
					window.init();
					
					TextRenderer panel = new TextRenderer();
					panel.setText(window.selectedItem.getInfo(), 10, ( TextRenderer.lineHeight << 1 ) + 14,
							320 - 25, 240 - TextRenderer.lineHeight * 3 - 26);
					panel.setPadding(0, 0, 0x2a1508);
					panel.setScrollStyle(0, new Long(0xF29400L), 4, 0, new Long(0xF29400L), 4);
					
					window.textPanel = panel;
					window.addChild(panel);
					
					pushModal(window);
					break;
				case 13:
					if ( selectedItem != null )
					{
						// pendingIndex is passed to combine, then cleared whether or not
						// selectedItem was set.
						selectedItem.combine(playerData.getInventory()[selected], this.pendingIndex);
					}
					pendingIndex = -1;
					break;
				case 14:
					// Result tag 14 sends the answer to the socket-adding branch, which costs one
					// item 81.
					dialog = new MessageBox(20, 80, GameEngine.getString(95),
							GameEngine.getString(2), GameEngine.getString(3), 0x4CD3F5);
					dialog.setResult(action);
					pushModal(dialog);
					break;
				// Only an unbound item gets a prompt tagged 1; confirming that prompt opens the
				// mode 1 shop.
				case 15:
					if ( selectedItem != null && selectedItem.isBound() == false )
					{
						dialog = new MessageBox(20, 80, GameEngine.getString(97),
								GameEngine.getString(2), GameEngine.getString(3), 0x4CD3F5);
						dialog.setResult(1);
					}
					else
					{
						dialog = new MessageBox(20, 80, GameEngine.getString(98), null, null, 0x4CD3F5);
					}
					pushModal(dialog);
					break;
				case 21:
				case 22:
					openQuantityForm();
					break;
				}
			}
			else if ( tag == dialog )
			{
				int result = ( ( Integer ) value ).intValue();
				// The packed result holds the tag given to setResult in its upper 16 bits and the
				// chosen button in the lower 16. Only button 0 is handled, so the other buttons
				// cause no action here.
				int from = result >> 16 & 0x0000ffff;
				int to = result & 0x0000ffff;
				switch ( to )
				{
				case 0:
					// 确定
					if ( from == 1 )
					{
						// Prompts tagged 1 (unbound item, failed upgrade, missing items) open the
						// mode 1 shop when confirmed.
						ActionEffect window = new ActionEffect(1);
						window.init();
						pushModal(window);
					}
					else if ( from == 6 )
					{
						if ( selectedItem != null )
						{
							// On failure the new prompt is tagged 1, so confirming it leads to the
							// shop.
							if ( selectedItem.tryUpgrade() )
							{
								dialog = new MessageBox(20, 80, GameEngine.getString(99), null,
										null, 0x4CD3F5);
							}
							else
							{
								dialog = new MessageBox(20, 80, GameEngine.getString(100),
										GameEngine.getString(2), GameEngine.getString(3), 0x4CD3F5);
								dialog.setResult(1);
							}
							pushModal(dialog);
						}
					}
					else if ( from == 14 )
					{

						// Adding a socket at the selected position costs one item 81; without one,
						// the prompt offers the shop instead.
						int stone = playerData.countItemById(81);
						dialog = null;
						if ( stone <= 0 )
						{
							dialog = new MessageBox(20, 80, GameEngine.getString(96),
									GameEngine.getString(2), GameEngine.getString(3), 0x4CD3F5);
							dialog.setResult(1);
						}
						else
						{
							if ( selectedItem != null )
							{
								playerData.removeItemsById(81, 1);
								selectedItem.addSocket(selected);
								dialog = new MessageBox(20, 80, GameEngine.getString(94), null,
										null, 0x4CD3F5);
							}
						}
						if ( dialog != null )
						{
							pushModal(dialog);
						}
					}
					else if ( from == 100 )
					{
						// 存档
						int stone = playerData.countItemById(80);
						// Saving costs one item 80, removed before saveGame runs. Without one, the
						// prompt is tagged 1 and offers the shop.
						if ( stone <= 0 )
						{
							dialog = new MessageBox(20, 80, GameEngine.getString(101),
									GameEngine.getString(2), GameEngine.getString(3), 0x4CD3F5);
							dialog.setResult(1);
						}
						else
						{
							playerData.removeItemsById(80, 1);
							GameEngine engine = GameEngine.getInstance();
							engine.saveGame();
							dialog = new MessageBox(20, 80, GameEngine.getString(102), null, null,
									0x4CD3F5);
						}
						pushModal(dialog);
					}
					break;
				}
			}
		}

		if ( mode == 3 )
		{
			if ( panelState == 0 )
			{
				buildItemInfo(playerData.getInventory()[selected]);
			}
			else
			{
				buildItemInfo(null);

			}
		}
	}

	/**
	 * Type 0 draws a one-line name bubble above the cell. Other types draw a box below the cell
	 * with the name, a price and the current infoLines. Prices follow the trade rules: type 1
	 * shows value / 100 as in the mode 1 purchase, type 2 the full value as in mode 50, and type 3
	 * value / 2 as in selling.
	 */
	private void drawItemTooltip(Item item, Canvas g, int px, int py, int tipType)
	{
		if ( item == null )
			return;
		int width;
		if ( tipType == 0 )
		{
			int left = px, top = py - TextRenderer.lineHeight - 15;
			int start = left + cellWidth;
			int end = start + 10;
			width = TextRenderer.font.stringWidth(item.getName()) + 5;

			// When the cursor is in the right half of the grid (column 8 or more of 16), the
			// bubble and its pointer flip to the left of the cell so they stay on screen.
			if ( selected % visibleCols >= visibleCols >> 1 )
			{
				left -= width - cellWidth;
				start -= cellWidth;
				end = start - 10;
			}
			g.setColor(0x2A1508);
			g.fillRoundRect(left, top, width, 5 + TextRenderer.lineHeight, 10, 10);
			g.fillTriangle(start, py, start, py - 10, end, py - 10);
			g.setColor(0xB4F3FD);
			g.drawRoundRect(left, top, width, 5 + TextRenderer.lineHeight, 10, 10);
			g.drawLine(start, py, start, py - 10);
			g.drawLine(start, py, end, py - 10);
			g.setColor(0x2A1508);
			g.drawLine(start, py - 10, end, py - 10);
			g.setColor(rarityColors[item.getRarity()]);
			g.drawString(item.getName(), left + 3, top + 3, 0);
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(item.getName());
		if ( tipType == 1 )
		{
			sb.append("（");
			sb.append(GameEngine.getString(31));
			sb.append(": ");
			sb.append(item.getValue() / 100);
		}
		else if ( tipType == 2 )
		{
			sb.append("（");
			sb.append(GameEngine.getString(32));
			sb.append(": ");
			sb.append(item.getValue());
		}
		else if ( tipType == 3 )
		{
			sb.append("（");
			sb.append(GameEngine.getString(32));
			sb.append(": ");
			sb.append(item.getValue() / 2);
		}
		sb.append("）");
		width = TextRenderer.font.stringWidth(sb.toString());
		int height = 5 + TextRenderer.lineHeight;
		if ( infoLines != null )
		{
			for ( int i = 0; i < infoLines.length; i++ )
			{
				int w = TextRenderer.font.stringWidth(infoLines[i]);
				if ( w > width )
				{
					width = w;
				}
			}
			height += infoLines.length * TextRenderer.lineHeight;
		}
		int left = px, top = py + cellWidth + 10;
		// The box is pulled left so it ends by x 305. In the right half of the grid it is anchored
		// to the cell's right edge instead, with its left side at x 10 or more.
		if ( px + width > 320 - 15 )
		{
			left -= px + width - ( 320 - 15 );
		}
		int start = px + cellWidth;
		int end = start + 10;
		if ( selected % visibleCols >= visibleCols >> 1 )
		{
			left = px - width + cellWidth;
			if ( left < 10 )
			{
				left = 10;
			}
			start -= cellWidth;
			end = start - 10;
		}
		g.setColor(0x2A1508);
		g.fillRoundRect(left, top, width, height, 10, 10);
		g.fillTriangle(start, py + cellWidth, start, top, end, top);
		g.setColor(0xB4F3FD);
		g.drawRoundRect(left, top, width, height, 10, 10);
		g.drawLine(start, py + cellWidth, start, top);
		g.drawLine(start, py + cellWidth, end, top);
		g.setColor(0x2A1508);
		g.drawLine(start, top, end, top);
		g.setColor(rarityColors[item.getRarity()]);
		g.drawString(sb.toString(), left + 3, top + 3, 0);

		if ( infoLines != null )
		{
			for ( int i = 0; i < infoLines.length; i++ )
			{
				g.drawString(infoLines[i], left + 3, top + 3 + TextRenderer.lineHeight * ( i + 1 ), 0);
			}
		}
	}

	/**
	 * Draws a two-pixel outline around a cell. With blink set, the outline is skipped on frames
	 * whose count is a multiple of 5, so it disappears one frame in five.
	 */
	private void drawSelector(Canvas g, int x, int y, boolean blink)
	{
		if ( blink )
		{
			if ( GameEngine.getFrameCount() % 5 == 0 )
			{
				return;
			}
		}
		g.setColor(0x193B7D);
		g.drawRect(x - 2, y - 2, cellWidth + 4, cellWidth + 4);
		g.setColor(0xFFFFFF);
		g.drawRect(x - 1, y - 1, cellWidth + 2, cellWidth + 2);
	}

	/**
	 * Releases every loaded sheet and the background image, drops the references the window holds
	 * and clears its children.
	 */
	public final void onExit()
	{
		if ( iconAnim != null )
		{
			iconAnim.release();
			iconAnim = null;
		}
		if ( uiAnim != null )
		{
			uiAnim.release();
			uiAnim = null;
		}
		if ( background != null )
		{
			ResourceLoader.removeCachedImage(background);
			background = null;
		}
		if ( shopItems != null )
		{
			for ( int i = 0; i < shopItems.length; i++ )
			{
				shopItems[i] = null;
			}
			shopItems = null;
		}
		if ( iconSprite != null )
		{
			iconSprite.release();
			iconSprite = null;
		}
		borderSrc = null;
		borderFrames = null;
		infoLines = null;
		clearChildren();
	}

	
	/**
	 * Left-pads the hex form of rgb to six digits: 0x0033ff gives "0033ff". Longer values are
	 * returned unpadded.
	 */
	private static String toHexColor(int rgb)
	{
		String str = Integer.toHexString(rgb);
		int sublen = 6 - str.length();
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < sublen; i++ )
		{
			sb.append(0);
		}
		sb.append(str);
		return sb.toString();
	}

	/**
	 * Builds a MIDP Form whose first item is the quantity TextField, which handleForm and
	 * onFormEvent read at index 0, and adds information lines for the mode. It registers the form
	 * with the camera through attachForm and shows it. Constraint 5 is TextField.DECIMAL, and the
	 * maximum size allows 4 characters in mode 53 and 2 in the other modes, so at most 99 units.
	 */
	private void openQuantityForm()
	{
		String title;
		Camera camera = GameEngine.getInstance().getCamera();
		if ( mode == 1 || mode == 50 )
		{
			title = GameEngine.getString(105);
		}
		else
		{
			if ( mode == 51 )
			{
				title = GameEngine.getString(106);
			}
			else if ( mode == 3 )
			{
				title = GameEngine.getString(107);
			}
			else if ( mode == 53 )
			{
				title = GameEngine.getString(108);
			}
			else
			{
				title = GameEngine.getString(109);
			}
		}
		Form form = new Form(title);
		TextField field;
		StringItem stringItem;
		Command cmdEnter = new Command(GameEngine.getString(2), Command.OK, 0);
		Command cmdCancel = new Command(GameEngine.getString(3), Command.CANCEL, 1);
		switch ( mode )
		{
		case 53:
			// Mode 53 exchanges coins for gold, and its field allows up to four characters.
			field = new TextField(GameEngine.getString(110), "1", 4, 5);
			form.append(field);
			stringItem = new StringItem(GameEngine.getString(122), GameEngine.getString(123));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(120), String.valueOf(this.playerData.getCoins()));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(119), String.valueOf(this.playerData.getGold()));
			form.append(stringItem);
			break;
		case 1:
			// 购买
			field = new TextField(GameEngine.getString(110), "1", 2, 5);
			form.append(field);
			stringItem = new StringItem(GameEngine.getString(111), selectedItem.getName());
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(112), String.valueOf(selectedItem
					.getValue() / 100));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(119), String.valueOf(this.playerData.getGold()));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(121), String.valueOf(this.playerData.freeSlotsFor(selectedItem)));
			form.append(stringItem);
			break;
		case 50:
			// 购买
			field = new TextField(GameEngine.getString(110), "1", 2, 5);
			form.append(field);
			stringItem = new StringItem(GameEngine.getString(111), selectedItem.getName());
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(113), String.valueOf(selectedItem.getValue()));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(120), String.valueOf(this.playerData.getCoins()));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(121), String.valueOf(this.playerData.freeSlotsFor(selectedItem)));
			form.append(stringItem);
			break;
		case 51:
			// 出售
			field = new TextField(GameEngine.getString(110), "1", 2, 5);
			form.append(field);
			stringItem = new StringItem(GameEngine.getString(111), selectedItem.getName());
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(117), String.valueOf(selectedItem
					.getValue() / 2));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(118), String.valueOf(selectedItem
					.getCount()));
			form.append(stringItem);
			stringItem = new StringItem(GameEngine.getString(120), String.valueOf(this.playerData.getCoins()));
			form.append(stringItem);
			break;
		case 3:
			// 直接抛弃
			field = new TextField(GameEngine.getString(110), "1", 2, 5);
			form.append(field);
			stringItem = new StringItem(GameEngine.getString(115), String.valueOf(selectedItem
					.getCount()));
			form.append(stringItem);
			break;
		}
		form.addCommand(cmdEnter);
		form.addCommand(cmdCancel);
		form.setCommandListener(camera);
		camera.attachForm(this, form);
		camera.getDisplay().setCurrent(form);
	}

	/**
	 * Validates the quantity before onFormEvent applies it. It shows an alert over the form and
	 * returns false for non-numbers, values below 1, and amounts the player cannot afford or
	 * store.
	 */
	public final boolean handleForm(Form form)
	{
		Camera camera = GameEngine.getInstance().getCamera();
		TextField field = ( TextField ) form.get(0);
		int quantity;
		try
		{
			quantity = Integer.parseInt(field.getString());
		}
		catch ( Exception e )
		{
			camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(124), 2000,
					form);
			return false;
		}
		if ( quantity <= 0 )
		{
			camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(125), 2000,
					form);
			return false;
		}
		switch ( mode )
		{
		case 53:
			if ( quantity * 100 > this.playerData.getCoins() )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(127), 2000,
						form);
				return false;
			}
			break;
		case 3:
		case 51:
			if ( selectedItem.getCount() < quantity )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(129), 2000,
					form);
				return false;
			}
			break;
		// Mode 1 needs value * quantity / 100 gold (value 250 and quantity 3 need 750 / 100 = 7).
		// Mode 50 needs value * quantity coins. Both also need freeSlotsFor to be at least the
		// quantity.
		case 1:
			// 购买
			if ( selectedItem.getValue() * quantity / 100 > this.playerData.getGold() )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(126), 2000,
						form);
				return false;
			}
			else if ( playerData.freeSlotsFor(selectedItem) < quantity )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(128), 2000,
					form);
				return false;
			}
			break;
		case 50:
			// 购买
			if ( selectedItem.getValue() * quantity > this.playerData.getCoins() )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(127), 2000,
						form);
				return false;
			}
			else if ( playerData.freeSlotsFor(selectedItem) < quantity )
			{
				camera.getDisplay().alert(GameEngine.getString(5), GameEngine.getString(128), 2000,
					form);
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Applies a confirmed quantity. It parses the field again without a try, relying on handleForm
	 * having accepted it.
	 */
	public final void onFormEvent(Form form, int commandType)
	{
		if ( commandType == Command.OK )
		{
			TextField field = ( TextField ) form.get(0);
			int quantity = Integer.parseInt(field.getString());
			switch ( mode )
			{
			case 53:
				// 100 coins buy 1 gold, so quantity 3 spends 300 coins for 3 gold. The exchange
				// window then closes, and its notice goes to the level screen.
				this.playerData.setCoins(this.playerData.getCoins() - quantity * 100);
				this.playerData.setGold(this.playerData.getGold() + quantity);
				MessageBox notify = new MessageBox(20, 80
						, GameEngine.getString(103), null, null, 0x4CD3F5);
				GameEngine.getInstance().getLevelScreen().pushModal(notify);
				detach();
				break;
			case 1:
				this.playerData.addItem(selectedItem, quantity);
				// Gold is charged at value / 100 per unit, truncated per unit: value 250 charges 2
				// each.
				this.playerData.setGold(this.playerData.getGold()-(selectedItem.getValue()/100 * quantity));
				break;
			case 3:
				this.playerData.removeItemCount(selectedItem, quantity);
				break;
			case 50:
				this.playerData.addItem(selectedItem, quantity);
				this.playerData.setCoins(this.playerData.getCoins()-(selectedItem.getValue() * quantity));
				break;
			case 51:
				this.playerData.removeItemCount(selectedItem, quantity);
				// Selling pays value / 2 coins per unit, so selling 3 of a 25-value item pays 3 *
				// 12 = 36.
				this.playerData.setCoins(quantity * (selectedItem.getValue() / 2)
						+ this.playerData.getCoins());
				break;
			}

		}
		else
		{
			// 取消
			if ( mode == 53 )
			{
				// Cancelling the exchange closes it; the other modes keep their window open.
				detach();
			}
		}
	}
}
