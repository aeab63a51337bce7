# Scripted battle: enemies 2 and 1, no modifier, win script win.s, defeat not ignored, bg 0
message "将军：蛇妖就在前面，去吧！" 0 0 0 0
battle 2 1 -1 -1 win 0 0
end
