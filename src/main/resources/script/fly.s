# Job 7: enable the 神马 (key 1 mounts and dismounts); east of column 21 flying is refused
difficulty 1
message "神马已可用：按1键上马或下马。东边的房子附近不能起飞。" 0 0 0 0
end
