# Job 4: a question; the script branches on lastchoice (-1 = cancelled)
menu 去哪里？ 1 3 东边 西边 留在村里
if lastchoice == 0 east
if lastchoice == 1 west
message "那就留下吧。" 0 0 0 0
end
east:
message "东边有蛇妖出没，小心！" 0 0 0 0
end
west:
message "西边是一片湖。" 0 0 0 0
end
