/*
 * Holds a claim rent policy as a record of the enabled flag, the payment settings and a recovery
 * window in seconds, and moves it between the live config values, the network buffer and validity
 * checks. The current methods read either the regular or the chunk-loader config group, apply
 * writes one back, and write and read encode the same seven fields in the same order.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Rent policy ({@link ClaimRentSettings}) plus the recovery-window it implies. */
public record ClaimRentConfig(boolean enabled, ClaimRentSettings settings, int recoverySeconds) {
    /**
     * 172800 seconds is two days; this is used whenever a policy is built without an explicit
     * recovery window.
     */
    public static final int DEFAULT_RECOVERY_SECONDS = 172800;

    public ClaimRentConfig(boolean enabled, ClaimRentSettings settings) {
        this(enabled, settings, DEFAULT_RECOVERY_SECONDS);
    }

    public static final ClaimRentConfig DEFAULT = new ClaimRentConfig(false,
            new ClaimRentSettings(ClaimPayment.Mode.XP, "minecraft:emerald", 10, 86400, 259200));

    /** Live configuration values of the regular rent group. */
    public static ClaimRentConfig current() {
        return new ClaimRentConfig(TelreRenConfig.RENT_ENABLED.get(), ClaimRentSettings.current(),
                TelreRenConfig.RENT_RECOVERY.get());
    }

    /** The config group matching a claim type: chunk-loaders have their own policy. */
    public static ClaimRentConfig current(ClaimRentType type) {
        // Loader policies use the two-argument constructor, so their recovery window is always the
        // default rather than a configured value.
        return type.loaders()
                ? new ClaimRentConfig(TelreRenConfig.LOADER_RENT_ENABLED.get(), ClaimRentSettings.current(type))
                : current();
    }

    /** Writes a policy back to the config group matching its claim type. */
    public static void apply(ClaimRentType type, ClaimRentConfig config) {
        if (config == null) return;
        ClaimRentSettings settings = config.settings();
        // The loader branch writes no recovery entry; only the regular group stores
        // config.recoverySeconds().
        if (type.loaders()) {
            TelreRenConfig.LOADER_RENT_ENABLED.set(config.enabled());
            TelreRenConfig.LOADER_RENT_PAYMENT.set(settings.mode());
            TelreRenConfig.LOADER_RENT_ITEM.set(settings.item());
            TelreRenConfig.LOADER_RENT_COST.set(settings.cost());
            TelreRenConfig.LOADER_RENT_INTERVAL.set(settings.intervalSeconds());
            TelreRenConfig.LOADER_RENT_GRACE.set(settings.graceSeconds());
        } else {
            TelreRenConfig.RENT_ENABLED.set(config.enabled());
            TelreRenConfig.RENT_PAYMENT.set(settings.mode());
            TelreRenConfig.RENT_ITEM.set(settings.item());
            TelreRenConfig.RENT_COST.set(settings.cost());
            TelreRenConfig.RENT_INTERVAL.set(settings.intervalSeconds());
            TelreRenConfig.RENT_GRACE.set(settings.graceSeconds());
            TelreRenConfig.RENT_RECOVERY.set(config.recoverySeconds());
        }
    }

    /**
     * Recovery is bounded to 0 through 31,536,000 seconds, which is 365 days, and a null settings
     * object makes the config invalid rather than throwing.
     */
    public boolean valid() {
        return settings != null && settings.valid()
                && recoverySeconds >= 0 && recoverySeconds <= 31_536_000;
    }

    /** The settings must be usable only while rent is enabled and not free. */
    public boolean usable() {
        // A disabled policy or FREE mode passes on validity alone, so settings.usable() is
        // consulted only for enabled paid rent.
        return valid() && (!enabled || settings.mode() == ClaimPayment.Mode.FREE || settings.usable());
    }

    /**
     * Field order here must match read exactly; the item id is capped at 256 characters on both
     * sides.
     */
    public void write(RegistryFriendlyByteBuf b) {
        b.writeBoolean(enabled);
        b.writeEnum(settings.mode());
        b.writeUtf(settings.item(), 256);
        b.writeVarInt(settings.cost());
        b.writeVarInt(settings.intervalSeconds());
        b.writeVarInt(settings.graceSeconds());
        b.writeVarInt(recoverySeconds);
    }

    public static ClaimRentConfig read(RegistryFriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the reads consume the buffer in the order
        // write produced them: enabled, mode, item, cost, interval, grace, recovery.
        return new ClaimRentConfig(b.readBoolean(), new ClaimRentSettings(b.readEnum(ClaimPayment.Mode.class),
                b.readUtf(256), b.readVarInt(), b.readVarInt(), b.readVarInt()), b.readVarInt());
    }
}
