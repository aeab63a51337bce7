set boss 1
message "打败了蛇妖！回去告诉老者吧。" 0 0 0 0
end
