# Job 12: a merchant's shop. addShopItem goods-id count (-1 = no limit); openMenu page (any page
# but 0-3, 5, 11 and 15 is a script's shop). Buying costs silver; too little is refused.
message "商人：看看我的货吧。" 0 0 0 0
addShopItem 1 -1
addShopItem 2 1
openMenu 20
end
