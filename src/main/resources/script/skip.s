message "跳过了剧情。" 0 0 0 0
end
