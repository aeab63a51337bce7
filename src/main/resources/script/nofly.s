allowFly 0
end
