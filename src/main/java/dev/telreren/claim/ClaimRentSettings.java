/*
 * Holds one rent policy: payment mode, item id, cost, and interval and grace in seconds. It is
 * saved through CODEC, built from config by current, and read by the ledger through currency,
 * intervalMillis and graceMillis.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.TelreRenConfig;

import net.minecraft.resources.Identifier;

public record ClaimRentSettings(ClaimPayment.Mode mode, String item, int cost, int intervalSeconds, int graceSeconds) {
    /**
     * Mode is stored by enum name and an unknown name fails decoding; the numeric ranges match
     * those checked in valid.
     */
    public static final Codec<ClaimRentSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.comapFlatMap(value -> { try { return DataResult.success(ClaimPayment.Mode.valueOf(value)); } catch (IllegalArgumentException e) { return DataResult.error(() -> "Unknown rent currency: " + value); } }, ClaimPayment.Mode::name).fieldOf("mode").forGetter(ClaimRentSettings::mode),
            Codec.STRING.fieldOf("item").forGetter(ClaimRentSettings::item),
            Codec.intRange(0, 100_000).fieldOf("cost").forGetter(ClaimRentSettings::cost),
            Codec.intRange(1, 31_536_000).fieldOf("interval").forGetter(ClaimRentSettings::intervalSeconds),
            Codec.intRange(0, 31_536_000).fieldOf("grace").forGetter(ClaimRentSettings::graceSeconds)
    ).apply(i, ClaimRentSettings::new));

    public static ClaimRentSettings current() {
        return new ClaimRentSettings(TelreRenConfig.RENT_PAYMENT.get(), TelreRenConfig.RENT_ITEM.get(), TelreRenConfig.RENT_COST.get(), TelreRenConfig.RENT_INTERVAL.get(), TelreRenConfig.RENT_GRACE.get());
    }

    /**
     * Uses the loader config when type.loaders() is true, otherwise the general rent config.
     */
    public static ClaimRentSettings current(ClaimRentType type) {
        return type.loaders() ? new ClaimRentSettings(TelreRenConfig.LOADER_RENT_PAYMENT.get(), TelreRenConfig.LOADER_RENT_ITEM.get(), TelreRenConfig.LOADER_RENT_COST.get(), TelreRenConfig.LOADER_RENT_INTERVAL.get(), TelreRenConfig.LOADER_RENT_GRACE.get()) : current();
    }

    /**
     * Balance key for the ledger: all XP shares one key, while each item id gets its own.
     */
    public String currency() { return mode == ClaimPayment.Mode.XP ? "xp" : "item:" + item; }
    public ClaimPayment payment(int amount) { return new ClaimPayment(mode, amount, item, amount); }
    /**
     * Repeats the codec ranges and also requires item to be at most 256 characters and to parse as
     * an identifier, covering settings built outside the codec.
     */
    public boolean valid() {
        return mode != null && item != null && item.length() <= 256 && Identifier.tryParse(item) != null && cost >= 0 && cost <= 100_000 &&
                intervalSeconds >= 1 && intervalSeconds <= 31_536_000 && graceSeconds >= 0 && graceSeconds <= 31_536_000;
    }
    /**
     * FREE mode is never usable, and a payment of one unit must itself be usable.
     */
    public boolean usable() { return valid() && mode != ClaimPayment.Mode.FREE && payment(1).usable(); }
    /**
     * The 1_000L literal makes the product a long; the largest interval gives 31,536,000,000 ms.
     */
    public long intervalMillis() { return intervalSeconds * 1_000L; }
    public long graceMillis() { return graceSeconds * 1_000L; }
}
