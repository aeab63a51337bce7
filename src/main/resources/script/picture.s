# Job 9: a full-screen picture (scrolls) or a prize-ball popup; right soft key closes
menu 看什么？ 1 2 画卷 宝珠
if lastchoice == 0 scroll
if lastchoice == 1 ball
end
scroll:
picture juanzhou 2 u
end
ball:
ballPopup 1 你得到了一颗宝珠。
end
