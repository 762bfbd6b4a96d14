-- The string table, GameEngine.getString(n) = entry n (no holes).
return {
	"", -- 1
	"OK", -- 2
	"Cancel", -- 3
	"Back", -- 4
	"Notice", -- 5
	"You cannot use this now.", -- 6
	"This item cannot be used.", -- 7
	"", -- 8
	"", -- 9
	"", -- 10
	"", -- 11
	"Hero", -- 12
	"Name", -- 13
	"Level", -- 14
	"Exp", -- 15
	"HP", -- 16
	"MP", -- 17
	"Max HP", -- 18
	"Max MP", -- 19
	"Attack", -- 20
	"Defense", -- 21
	"Crit rate", -- 22
	"Toughness", -- 23
	"Magic attack", -- 24
	"Magic defense", -- 25
	"Magic crit", -- 26
	"Magic toughness", -- 27
	"Crit damage", -- 28
	"Fatal", -- 29
	"", -- 30
	"Gold", -- 31
	"Coins", -- 32
	"", -- 33
	"", -- 34
	"", -- 35
	"", -- 36
	"", -- 37
	"", -- 38
	"", -- 39
	"Enhancement is at maximum.", -- 40
	"Level up!", -- 41
	"Rarity is at maximum.", -- 42
	"", -- 43
	"Save the game?", -- 44
	"Choose a socket first.", -- 45
	"No such socket.", -- 46
	"That socket is taken.", -- 47
	"Not enough coins.", -- 48
	"Enhancement succeeded!", -- 49
	"Enhancement failed.", -- 50
	"No more enhance stones.", -- 51
	"Status", -- 52
	"Equipment", -- 53
	"Help", -- 54
	"Skills", -- 55
	"Shortcuts", -- 56
	"Sockets", -- 57
	"Enhance", -- 58
	"Details", -- 59
	"Gold shop", -- 60
	"Coin shop", -- 61
	"Sell", -- 62
	"", -- 63
	"", -- 64
	"", -- 65
	"", -- 66
	"", -- 67
	"", -- 68
	"", -- 69
	"", -- 70
	"", -- 71
	"Items", -- 72
	"Skills", -- 73
	"Hero: ", -- 74
	"Sockets", -- 75
	"", -- 76
	"Enhance to +", -- 77
	"Stones to add:", -- 78
	"", -- 79
	"Success rate: ", -- 80
	"Cost: ", -- 81
	"", -- 82
	"Your coins: ", -- 83
	"", -- 84
	"Left/Right: walk. Up, 1, 3: jump. ", -- 85
	"Fire or 5: attack, talk. ", -- 86
	"0 2 4 6 7 9 * #: shortcuts. ", -- 87
	"Left soft key: game menu. Right soft key: bag, status, shop, save.", -- 88
	"Your bag is full.", -- 89
	"Upgrade", -- 90
	" needs ", -- 91
	" star dust. Go on?", -- 92
	"Item smelted.", -- 93
	"Socket opened.", -- 94
	"Open a new socket?", -- 95
	"No socket stone. Visit the shop?", -- 96
	"You need a shop tool for that. Visit the shop?", -- 97
	"This item is bound.", -- 98
	"Rarity upgraded.", -- 99
	"Not enough star dust. Visit the shop?", -- 100
	"No save crystal. Visit the shop?", -- 101
	"Game saved.", -- 102
	"Exchange done.", -- 103
	"", -- 104
	"Buy", -- 105
	"Sell", -- 106
	"Drop", -- 107
	"Exchange", -- 108
	"Quantity", -- 109
	"Quantity", -- 110
	"Item", -- 111
	"Price (gold)", -- 112
	"Price (coins)", -- 113
	"", -- 114
	"Owned", -- 115
	"", -- 116
	"Sell price", -- 117
	"Owned", -- 118
	"Gold", -- 119
	"Coins", -- 120
	"Free slots", -- 121
	"Rate", -- 122
	"100 coins = 1 gold", -- 123
	"Enter a number.", -- 124
	"Must be more than 0.", -- 125
	"Not enough gold.", -- 126
	"Not enough coins.", -- 127
	"Not enough space.", -- 128
	"Not enough items.", -- 129
	"", -- 130
	"", -- 131
	"", -- 132
	"", -- 133
	"", -- 134
	"Enhance", -- 135
	"", -- 136
	"", -- 137
	"", -- 138
	"", -- 139
	"", -- 140
	"", -- 141
	"", -- 142
	"", -- 143
	"", -- 144
	"", -- 145
	"", -- 146
	"", -- 147
	"", -- 148
	"", -- 149
	"", -- 150
	"", -- 151
	"", -- 152
	"", -- 153
	"", -- 154
	"", -- 155
	"", -- 156
	"", -- 157
	"", -- 158
	"", -- 159
	"", -- 160
	"", -- 161
	"", -- 162
	"Description", -- 163
	"", -- 164
	"", -- 165
	"", -- 166
	"", -- 167
	"You died.", -- 168
	"", -- 169
	"", -- 170
	"", -- 171
	"", -- 172
	"", -- 173
	"", -- 174
	"", -- 175
	"", -- 176
	"", -- 177
	"", -- 178
	"", -- 179
	"", -- 180
	"", -- 181
	"", -- 182
	"", -- 183
	"", -- 184
	"", -- 185
	"", -- 186
	"Travel there?", -- 187
	"", -- 188
	"", -- 189
	"Restore HP and MP for ", -- 190
	" gold?", -- 191
	"Not enough gold.", -- 192
	"", -- 193
	"", -- 194
	"", -- 195
	"", -- 196
	"", -- 197
	"", -- 198
	"Obtained: ", -- 199
	"Maps unlocked: ", -- 200
	"New game", -- 201
	"Continue", -- 202
	"Help", -- 203
	"Sound: on", -- 204
	"Sound: off", -- 205
	"Exit", -- 206
	"Resume", -- 207
	"Map", -- 208
	"Save", -- 209
	"Main menu", -- 210
	"Quit the game?", -- 211
	"Equip", -- 212
	"Unequip", -- 213
	"Use", -- 214
	"Sockets", -- 215
	"Enhance", -- 216
	"Upgrade", -- 217
	"Smelt", -- 218
	"Shortcut", -- 219
	"Sort bag", -- 220
	"Drop", -- 221
	"Details", -- 222
	"Insert gem", -- 223
	"Add socket", -- 224
	"Remove gem", -- 225
	"Buy", -- 226
	"Sell", -- 227
	"Quit to title", -- 228
}
