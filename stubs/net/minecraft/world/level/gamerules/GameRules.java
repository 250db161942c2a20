// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: every rule keeps its default value.
package net.minecraft.world.level.gamerules;

public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);

    public <T> T get(GameRule<T> rule) { return rule.defaultValue(); }
}
