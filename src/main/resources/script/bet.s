# Job 8: slot machine; lastBet 0 all different, 1 two alike, 2 all alike
silver -10 1
bet 确定键开始！ 0
if lastBet == 2 big
if lastBet == 1 small
message "什么都没中。" 0 0 0 0
end
small:
silver 20 1
end
big:
silver 100 1
end
