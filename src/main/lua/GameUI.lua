-- Screen data read by the Java screens.

-- Title screen look (TitleScreen.setTitle).
function gameTitle(title)
	return {bg = "I_BackGround.png", text = "Time Leap", color = 0xffffff}
end

-- Progress bar of the splash screen.
function gameLoad(splash)
	return {x = 60, y = 200, width = 200, height = 8, color = 0xffffff}
end

-- Root menu: {icon, flag} = I_System.xani groups, normal and selected,
-- for shop, status, equipment, skills, shortcuts, save.
function gameSystem(menu)
	return {
		icon_file = "I_System.xani",
		{15, 16}, {17, 18}, {19, 20}, {21, 22}, {23, 24}, {25, 26}
	}
end

-- Map names by map id + 1.
function gameMapGroup()
	return {
		{ {name = {"Forest"}}, {name = {"Cave"}} }
	}
end
