// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: rule values, the default unless set.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
    public static final GameRule<Boolean> PVP = new GameRule<>("pvp", true);
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }

    public <T> void set(GameRule<T> rule, T value) { values.put(rule, value); }
}
