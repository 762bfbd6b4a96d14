-- Game data: the preload list, the new player, the shop, items and skills.

-- Loaded one a frame by the splash screen; the last entry is a function.
GAME_PRELOAD = {
	"I_Icon.xmod", "I_System.xmod", "I_System.xani",
	"A_WolfMan.xani", "E_WolfManLight.xani", "E_WolfManLight2.xani",
	"A_Monster.xani", "A_Npc.xani", "M_DragonLeft.xani", "M_DragonRight.xani",
	"I_BackGround.png", "T_Tiles.png",
	"initPlayer"
}

-- Player stats: each {base, growth}, both 0..255.
PLAYER_PROP = {
	exprience = {0, 0},
	crit = 5, fatal = 5,
	v = {6, 24},
	skill = {0, 1},
	base = {
		hp = {120, 20}, mp = {50, 5},
		phydmg = {20, 3}, phydef = {5, 1}, phycrit = {5, 0}, phyten = {5, 0},
		magicdmg = {15, 2}, magicdef = {5, 1}, magiccrit = {5, 0}, magicten = {5, 0}
	}
}

function initPlayer()
	game.createPlayer{x = 60, y = 208, level = 1, base_prop = PLAYER_PROP}
end

-- Called by a new game: first stats, items and skills, then level 0.
function newPlayer()
	game.createPlayer{x = 60, y = 208, level = 1, base_prop = PLAYER_PROP}
	game.addItems{1, 4, 80} -- sword, healing potion, save crystal (ITEM)
	game.addSkills{0, 1} -- skill ids of the SKILL section, 0..8
	game.enterGame(0)
end

-- Gold shop (root menu): item ids of ITEM
GAME_SHOP = {4, 5, 80, 81, 87, 88}

-- The one monster kind (A_Monster.xani, class 1 subclass 10: a walker), used by the levels.
MONSTER_PROP = {
	exprience = {10, 2},
	crit = 0, fatal = 0,
	v = {4, 0},
	base = {
		hp = {60, 10}, mp = {0, 0},
		phydmg = {6, 1}, phydef = {2, 1}, phycrit = {0, 0}, phyten = {0, 0},
		magicdmg = {0, 0}, magicdef = {2, 1}, magiccrit = {0, 0}, magicten = {0, 0}
	},
	attack = {attackrange = 30, walkrange = 100, freq = 30, hurtmode = 0, visual = {-120, -80, 120, 0}}
}
MONSTER_DROP = {drop_prob = 50, data = {4, 5}}

-- ITEM (Item.java reads it)
-- ITEM[id] = { name, desc, icon (tile of I_Icon.xmod), type (0 usable, 1 equipment, 2 material, 3 gem),
--   slot (equipment 0..7), max (stack size), value (coins; gold shop price value/100), rarity (0..5),
--   sockets (open sockets), bound (1 = bound), bonus = { {stat id, value}, ... } }
-- Stat ids: 0 hp, 1 max hp, 2 mp, 3 max mp, 5 phys atk, 6 phys def, 7 crit chance, 8 phys ten,
--   9 magic atk, 10 magic def, 11 magic crit, 12 magic ten, 15 crit, 16 fatal.
ITEM = {
	[1] = { name = "Iron Sword", desc = "A plain iron blade.", icon = 0, type = 1, slot = 0, max = 1, value = 300, rarity = 0, sockets = 1, bonus = { {5, 8}, {7, 2} } },
	[2] = { name = "Leather Armour", desc = "Light armour of boiled leather.", icon = 1, type = 1, slot = 1, max = 1, value = 300, rarity = 0, sockets = 1, bonus = { {6, 6}, {1, 30} } },
	[3] = { name = "Silver Ring", desc = "A ring humming with magic.", icon = 2, type = 1, slot = 4, max = 1, value = 500, rarity = 1, sockets = 0, bonus = { {9, 5}, {3, 20} } },
	[4] = { name = "Healing Potion", desc = "Restores 50 HP.", icon = 3, type = 0, max = 20, value = 100, bonus = { {0, 50} } },
	[5] = { name = "Mana Potion", desc = "Restores 30 MP.", icon = 4, type = 0, max = 20, value = 100, bonus = { {2, 30} } },
	[6] = { name = "Ruby", desc = "A gem for a socket.", icon = 5, type = 3, max = 10, value = 400, rarity = 2, bonus = { {5, 3} } },
	[80] = { name = "Save Crystal", desc = "Needed to save the game.", icon = 6, type = 2, max = 20, value = 500, bound = 1 },
	[81] = { name = "Socket Stone", desc = "Opens a new socket.", icon = 7, type = 2, max = 20, value = 1000 },
	[87] = { name = "Enhance Stone", desc = "Raises the enhance chance by 1% each.", icon = 8, type = 2, max = 99, value = 100 },
	[88] = { name = "Star Dust", desc = "Raises an item's rarity.", icon = 9, type = 2, max = 99, value = 100 },
}

-- SKILL (Effect.java reads it)
-- SKILL[id] = { name, desc, icon (tile of I_Icon.xmod), max (level), usable (true: cast from the quick bar),
--   cost (mp), cooldown (frames, ~16 a second), range (a cast hits monsters up to range px ahead),
--   heal (a cast restores heal * level hp), stat, value (passive: stat id gains value * level) }
-- The id is the skill's kind: 1 is the sustained aura (45 frames of hits around the player).
-- Casting plays A_WolfMan.xani animations 30 + id, then 33 + id. Ids 0..8 (game.addSkills).
SKILL = {
	[0] = { name = "Moon Slash", desc = "A magic slash hits the foes ahead.", icon = 10, max = 5, usable = true, cost = 10, cooldown = 40, range = 96 },
	[1] = { name = "Wolf Aura", desc = "For a while, light hurts all foes you touch.", icon = 11, max = 5, usable = true, cost = 20, cooldown = 160 },
	[2] = { name = "Howl", desc = "Restores 30 HP per level.", icon = 12, max = 5, usable = true, cost = 15, cooldown = 200, heal = 30 },
	[3] = { name = "Wild Blood", desc = "Passive: +3 physical attack per level.", icon = 13, max = 5, stat = 5, value = 3 },
	[4] = { name = "Thick Fur", desc = "Passive: +20 max HP per level.", icon = 14, max = 5, stat = 1, value = 20 },
}
