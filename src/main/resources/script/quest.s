# Job 5: offer quest 1 (accept or refuse), key 7 shows its hint, complete after the boss fight
questState 1
if lastvalue == 2 done
if lastvalue == 1 check
offerQuest 1 0
questState 1
if lastvalue == -1 refused
message "去东边找将军，打败蛇妖吧。按7键可查看任务。" 0 0 0 0
end
refused:
message "那你改主意了再来找我。" 0 0 0 0
end
check:
if boss == 1 finish
message "蛇妖还没有打败。" 0 0 0 0
end
finish:
completeQuest 1 1
giveGoods 1 2 1
silver 100 1
addExp 0 50 1
end
done:
message "多谢少侠！" 0 0 0 0
end
