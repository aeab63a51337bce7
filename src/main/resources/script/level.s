# Job 11: raising the hero to level 20 shows the level-20 advice in the world
setLevel 0 20 1 1
end
