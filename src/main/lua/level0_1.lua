-- Level 1 (group 0, map 1): the player and one monster; exit left to map 0.

game.loadMap("M0_1.map", false, 0, false, nil)
game.loadSound("bgm.wav")
game.createPlayer{x = 60, y = 208}
game.addMaps{1}
game.sceneEffect{effect = 0, wind = 1, color = 0x8888ff, frequence = 40} -- rain

game.createActor{anifile = "A_Monster.xani", name = "Slime", class = 1, subclass = 10, level = 2, x = 500, y = 208,
	direction = "left", base_prop = MONSTER_PROP, drop_item = MONSTER_DROP}

-- Points the player's body must cover to leave: {x, y, dx, dy, map, direction}
TRANSFER = {
	{x = 30, y = 200, dx = 580, dy = 208, map = 0, direction = "left"}
}
