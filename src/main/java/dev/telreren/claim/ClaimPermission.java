/*
 * Each protected action carries a category string, an optional parent permission and a default for
 * visitors. Only the first LEGACY_COUNT constants map to bits in an int rights mask; every later
 * one returns 0 from `bit`. `migrateLegacy` widens old masks so the split permissions inherit from
 * the broad ones. Because bits come from ordinals, the order of the first 13 constants fixes
 * stored data.
 */
package dev.telreren.claim;

import java.util.Locale;

/**
 * One server-enforced action. The first LEGACY_COUNT entries keep their
 * bit positions in stored rights.
 */
public enum ClaimPermission {
    /**
     * BREAK through TRAMPLE are the 13 bit-bearing constants, at bits 0 to 12.
     */
    BREAK("building"), PLACE("building"), INTERACT("use"), CONTAINERS("use"), ENTITIES("animals"),
    PVP("animals"), DOORS("use"), REDSTONE("technology"), TOOLS("building"), BUCKETS("building"),
    ENTITY_DAMAGE("animals"), VEHICLES("animals"), TRAMPLE("building"), TRAPDOORS("use", DOORS),
    GATES("use", DOORS), BUTTONS("technology", REDSTONE), LEVERS("technology", REDSTONE),
    CHESTS("use", CONTAINERS), BARRELS("use", CONTAINERS), SHULKERS("use", CONTAINERS),
    ENDER_CHESTS("use", CONTAINERS), FURNACES("use", CONTAINERS), HOPPERS("technology", CONTAINERS),
    DISPENSERS("technology", CONTAINERS), WORKSTATIONS("use", CONTAINERS),
    ENCHANTING("use", CONTAINERS), ANVILS("use", CONTAINERS), BEDS("use", INTERACT),
    BEACONS("use", CONTAINERS), JUKEBOXES("use", CONTAINERS), SIGNS("use", INTERACT),
    HARVEST("building", BREAK), PLANT("building", PLACE), FERTILIZE("building", INTERACT),
    FEED_BREED("animals", ENTITIES), SHEAR("animals", ENTITIES), TAME("animals", ENTITIES),
    RIDE("animals", ENTITIES), TRADE("animals", ENTITIES), VILLAGER_CHANGE("animals", ENTITIES),
    VILLAGER_DAMAGE("animals", ENTITY_DAMAGE), ANIMAL_DAMAGE("animals", ENTITY_DAMAGE),
    ITEM_FRAMES("use", ENTITIES), ARMOR_STANDS("use", ENTITIES),
    /**
     * ITEM_DROP and ENTER are the only constants allowing visitors by default.
     */
    ITEM_PICKUP("use"), XP_PICKUP("use"), ITEM_DROP("use", true),
    ENDER_PEARLS("access"), CHORUS_FRUIT("access"), PORTALS("access"), ENTER("access", true),
    PRESSURE_PLATES("technology", REDSTONE), TRIPWIRE("technology", REDSTONE),
    PROJECTILE_BUTTONS("technology", REDSTONE), PROJECTILE_TARGETS("technology", REDSTONE),
    MACHINES("technology", CONTAINERS), FAKE_PLAYERS("technology", false);

    public static final int LEGACY_COUNT = 13;
    private final String category;
    /**
     * For example, CHORUS_FRUIT gives the key "chorus_fruit" and the server key
     * "permission.chorus_fruit".
     */
    private final String key = name().toLowerCase(Locale.ROOT);
    private final String serverKey = "permission." + key;
    private final ClaimPermission fallback;
    /** Whether visitors are allowed by default when nothing else decides. */
    private final boolean publicDefault;

    ClaimPermission(String category) { this(category, null, false); }
    ClaimPermission(String category, ClaimPermission fallback) { this(category, fallback, false); }
    ClaimPermission(String category, boolean publicDefault) { this(category, null, publicDefault); }
    ClaimPermission(String category, ClaimPermission fallback, boolean publicDefault) {
        this.category = category; this.fallback = fallback; this.publicDefault = publicDefault;
    }
    public String key() { return key; }
    public String serverKey() { return serverKey; }
    public String category() { return category; }
    /** Parent permission consulted when no policy sets this one. */
    public ClaimPermission fallback() { return fallback; }
    public boolean publicDefault() { return publicDefault; }
    /**
     * PVP (ordinal 5) gives 32, while TRAPDOORS (ordinal 13) gives 0, so setting or testing it on
     * a mask has no effect.
     */
    public int bit() { return ordinal() < LEGACY_COUNT ? 1 << ordinal() : 0; }
    /**
     * 0x1FFF sets all 13 legacy bits; clearing PVP leaves 0x1FDF.
     */
    public static int defaultMemberRights() { return 0x1FFF & ~PVP.bit(); }

    /** Expand rights stored before rights version 2 into the split bits. */
    public static int migrateLegacy(int rights) {
        // INTERACT adds doors, redstone, tools and trample, and BUCKETS needs both PLACE and
        // BREAK. For example, rights 4 (INTERACT alone) become 4 + 64 + 128 + 256 + 4096 = 4548.
        if ((rights & INTERACT.bit()) != 0)
            rights |= DOORS.bit() | REDSTONE.bit() | TOOLS.bit() | TRAMPLE.bit();
        if ((rights & PLACE.bit()) != 0 && (rights & BREAK.bit()) != 0)
            rights |= BUCKETS.bit();
        if ((rights & ENTITIES.bit()) != 0)
            rights |= ENTITY_DAMAGE.bit() | VEHICLES.bit();
        return rights;
    }
}
