# Job 3: speech bubbles and portrait dialogue (portrait name text style headId; <0 = other side)
message "村长：年轻人，你来啦。" 0 0 0 0
portrait 村长 "青石村最近不太平，\n东边的蛇妖常来作乱。" 0 1
portrait 石小川 "放心吧，交给我了！" 0 -2
dialog "（村长点了点头）" 0
end
