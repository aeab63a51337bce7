# Job 10: a cut-scene; while the 返回 icon shows, the right soft key jumps to skip.s
skipScript skip
message "很久很久以前……" 0 0 0 0
message "青石村来了一位仙人。" 0 0 0 0
portrait 仙人 "此地将有大劫。" 0 1
message "……" 0 0 0 0
skipScript null
message "（故事讲完了）" 0 0 0 0
end
