/*
 * Carries the three delays between config, admin screen and network: current() reads
 * TelreRenConfig, apply() writes it back, and write and read encode the delays as three varints.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** The safety delays in seconds: before a claim completes, after a fight, and before a PvP change applies. */
public record ClaimSafetySettings(int claimSeconds, int combatSeconds, int pvpSeconds) {
    public static final ClaimSafetySettings DEFAULT = new ClaimSafetySettings(30, 30, 60);

    public static ClaimSafetySettings current() {
        return new ClaimSafetySettings(TelreRenConfig.CLAIM_DELAY.get(), TelreRenConfig.COMBAT_DELAY.get(),
                TelreRenConfig.PVP_DELAY.get());
    }

    public void apply() {
        TelreRenConfig.CLAIM_DELAY.set(claimSeconds);
        TelreRenConfig.COMBAT_DELAY.set(combatSeconds);
        TelreRenConfig.PVP_DELAY.set(pvpSeconds);
    }

    /**
     * Allows up to an hour for the claim and PvP delays and ten minutes for combat; negatives are
     * refused, including the -1 the admin screen uses for unreadable text.
     */
    public boolean valid() {
        return claimSeconds >= 0 && claimSeconds <= 3600 && combatSeconds >= 0 && combatSeconds <= 600
                && pvpSeconds >= 0 && pvpSeconds <= 3600;
    }

    /**
     * Field order must match read().
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(claimSeconds);
        buffer.writeVarInt(combatSeconds);
        buffer.writeVarInt(pvpSeconds);
    }

    public static ClaimSafetySettings read(RegistryFriendlyByteBuf buffer) {
        return new ClaimSafetySettings(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }
}
