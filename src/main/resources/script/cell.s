# Job 2: a scripted cell
message "你踩到了一块奇怪的石板。" 0 0 0 0
end
