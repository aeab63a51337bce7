allowFly 1
end
