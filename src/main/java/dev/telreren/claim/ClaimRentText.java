/*
 * Builds translatable chat components for rent text, using a shared bank key when both rent kinds
 * apply and otherwise a key from ClaimRentType.
 */
package dev.telreren.claim;

import net.minecraft.network.chat.Component;

public final class ClaimRentText {
    private ClaimRentText() {}

    public static Component subtitle(boolean claims, boolean loaders) {
        // With neither flag set this falls back to CLAIMS, so subtitle(false, false) gives
        // "better_claim.rent.subtitle".
        return Component.translatable(claims && loaders ? "better_claim.rent.bank_subtitle" : (loaders ? ClaimRentType.LOADERS : ClaimRentType.CLAIMS).text("subtitle"));
    }

    public static Component hint(boolean claims, boolean loaders) {
        return Component.translatable(claims && loaders ? "better_claim.rent.bank_hint" : (loaders ? ClaimRentType.LOADERS : ClaimRentType.CLAIMS).text("hint"));
    }
}
