# Job 6: give and take goods, equipment, silver, skills, levels, exp, party members; divine item
menu 要什么？ 1 8 物品 装备 银两 技能 经验 同伴 神器 拿走
if lastchoice == 0 goods
if lastchoice == 1 equip
if lastchoice == 2 money
if lastchoice == 3 skill
if lastchoice == 4 exp
if lastchoice == 5 mate
if lastchoice == 6 divine
if lastchoice == 7 take
end
goods:
giveGoods 1 3 1
giveGoods 2 1 1
end
equip:
giveEquip 1 1 1
giveEquip 2 1 1
end
money:
silver 200 1
end
skill:
learnSkill 0 2 1
end
exp:
addExp 0 100 1
setLevel 0 5 1 1
end
mate:
memberLevel 1
if lastvalue != -1 mateleave
join 1
message "林小禾加入了队伍。" 0 0 0 0
end
mateleave:
leave 1
message "林小禾离开了队伍。" 0 0 0 0
end
divine:
# itemPanel equip-id count scene(shenqi.a2 action)
itemPanel 1 1 0
end
take:
giveGoods 1 -1 1
giveEquip 1 -1 1
silver -50 1
forgetSkill 0 2 1
end
