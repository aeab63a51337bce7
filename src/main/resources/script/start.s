# New game (startGame(-1) -> newGame -> start.s): loading screen, map, hero, NPCs, world.
chapter 青石村
loadMap village
setPlayerPos 120 124 d
# addNpc id npc.tbd-id dir x y script   (x,y = top-left of the 24x16 foot box, tile = 24 px)
addNpc 1 1 d 192 100 talk
addNpc 2 1 d 264 100 choice
addNpc 3 2 d 336 100 quest
addNpc 4 2 d 408 100 level
addNpc 5 1 d 480 100 fight
addNpc 6 1 d 192 220 gifts
addNpc 7 2 d 264 220 fly
addNpc 8 1 d 336 220 bet
addNpc 9 2 d 408 220 picture
addNpc 10 1 d 480 220 cutscene
addNpc 11 1 d 48 220 shop
# roaming monsters (npc.tbd 3, type 3) and the random-battle list: enemy id, weight, modifier
addNpc 20 3 d 240 460 null
addNpc 21 3 d 420 560 null
addEncounter 1 70 0
addEncounter 2 30 0
enableBattle 1
# step-on scripts: one cell, and the edges of the no-fly area east of column 21
cellScript 5 16 cell
rectScript 21 1 21 28 flyok
rectScript 22 1 22 28 nofly
music cun
showWorld
message "方向键或2/4/6/8行走，面对村民按确定键交谈。" 0 0 0 0
end
