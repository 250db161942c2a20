/*
 * Enumerates on/off claim rules, each fixed with a default value, a lowercase key taken from its
 * constant name and a category chosen by a switch. Every value is set per constant, so no mutable
 * state is shared.
 */
package dev.telreren.claim;

import java.util.Locale;

public enum ClaimRule {
    EXPLOSION_BLOCKS(false),
    EXPLOSION_ENTITIES(false),
    EXPLOSION_PLAYERS(false),
    NATURAL_HOSTILE(true),
    NATURAL_FRIENDLY(true),
    SPAWNER_HOSTILE(true),
    SPAWNER_FRIENDLY(true),
    PROJECTILE_HOSTILE(true),
    PROJECTILE_FRIENDLY(true),
    MOB_GRIEFING(false),
    FIRE_SPREAD(false),
    FLUID_CROSSING(false),
    PISTON_CROSSING(false),
    DISPENSER_CROSSING(false),
    HOPPER_CROSSING(false),
    RAIDS(false),
    PVP(false),
    ENTITY_FIRE(false),
    PLAYER_MOB_DAMAGE(true),
    PLAYER_OTHER_DAMAGE(true),
    MOB_PRESSURE_PLATES(true),
    OTHER_PRESSURE_PLATES(true),
    MOB_TRIPWIRE(true),
    OTHER_TRIPWIRE(true),
    MOB_ITEM_PICKUP(true),
    MOB_ITEM_DROP(true),
    MOB_LOOT(true),
    MOB_PORTALS(true),
    OTHER_PORTALS(true),
    PLAYER_LIGHTNING(false),
    BLOCK_ENCHANTMENTS(false);

    /**
     * True for the spawning, projectile, damage, plate, tripwire, mob item, loot and portal rules;
     * false for the rest.
     */
    private final boolean defaultValue;

    ClaimRule(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean defaultValue() {
        return defaultValue;
    }

    /**
     * Built once per constant from name() using Locale.ROOT, so casing does not follow the default
     * locale; MOB_GRIEFING gives "mob_griefing".
     */
    private final String key = name().toLowerCase(Locale.ROOT);

    public String key() {
        return key;
    }

    public String category() {
        return switch (this) {
            case FLUID_CROSSING, PISTON_CROSSING, DISPENSER_CROSSING, HOPPER_CROSSING,
                    MOB_PRESSURE_PLATES, OTHER_PRESSURE_PLATES, MOB_TRIPWIRE, OTHER_TRIPWIRE -> "technology";
            case PVP, ENTITY_FIRE, PLAYER_MOB_DAMAGE, PLAYER_OTHER_DAMAGE,
                    MOB_ITEM_PICKUP, MOB_ITEM_DROP, MOB_LOOT -> "animals";
            case MOB_PORTALS, OTHER_PORTALS -> "access";
            // Explosion, spawning, projectile, griefing, fire spread, raid, lightning and
            // enchantment rules all fall through to here.
            default -> "environment";
        };
    }
}
