-- Level 0 (group 0, map 0): the player, six NPCs, one monster; exit right to map 1.

game.loadMap("M0_0.map", false, 0, false, nil)
game.loadSound("bgm.wav")
game.createPlayer{x = 60, y = 208}
game.addMaps{0}

-- NPCs (class 3), one of each subclass
game.createActor{anifile = "A_Npc.xani", name = "Shop", class = 3, subclass = 0, x = 120, y = 208, direction = "left",
	base_prop = {start_dlg = {"Buy something?"}, end_dlg = {"Come again."}, data = {1, 2, 3, 6}}}
game.createActor{anifile = "A_Npc.xani", name = "Buyer", class = 3, subclass = 1, x = 180, y = 208, direction = "left",
	base_prop = {start_dlg = {"I buy items for coins."}, end_dlg = {"Thanks."}}}
game.createActor{anifile = "A_Npc.xani", name = "Healer", class = 3, subclass = 2, x = 240, y = 208, direction = "left",
	base_prop = {start_dlg = {"I can heal you."}, end_dlg = {"Take care."}}}
game.createActor{anifile = "A_Npc.xani", name = "Guide", class = 3, subclass = 3, x = 300, y = 208, direction = "left",
	base_prop = {start_dlg = {"I can take you to the cave."}, end_dlg = {"Bye."}, data = {60, 208, 0, 1, 8}}}
game.createActor{anifile = "A_Npc.xani", name = "Villager", class = 3, subclass = 4, x = 360, y = 208, direction = "left",
	base_prop = {start_dlg = {"Hello.", "Monsters live to the east."}, end_dlg = {"Good luck."}}}
game.createActor{anifile = "A_Npc.xani", name = "Banker", class = 3, subclass = 5, x = 420, y = 208, direction = "left",
	base_prop = {start_dlg = {"I change coins into gold."}, end_dlg = {"Done."}}}

game.createActor{anifile = "A_Monster.xani", name = "Slime", class = 1, subclass = 10, level = 1, x = 500, y = 208,
	direction = "left", base_prop = MONSTER_PROP, drop_item = MONSTER_DROP}

-- Points the player's body must cover to leave: {x, y, dx, dy, map, direction}
TRANSFER = {
	{x = 610, y = 200, dx = 60, dy = 208, map = 1, direction = "right"}
}
