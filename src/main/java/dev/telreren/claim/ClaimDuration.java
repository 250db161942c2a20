/*
 * Turns a number of seconds into translated text made of up to four day, hour, minute and second
 * parts, joined by spaces.
 */
package dev.telreren.claim;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Localized compact duration text from a number of seconds. */
public final class ClaimDuration {
    private ClaimDuration() {
    }

    public static Component format(long seconds) {
        if (seconds < 0) return Component.translatable("better_claim.time.none");
        // For example, 90061 gives 1 day, 1 hour, 1 minute and 1 second, and 3600 gives 0, 1, 0,
        // 0.
        long[] values = {seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        MutableComponent text = Component.empty();
        for (int i = 0; i < values.length; i++) {
            // Zero parts are skipped, except seconds when the total is zero, so 0 still yields a
            // seconds entry rather than empty text.
            if (values[i] <= 0 && !(i == 3 && seconds == 0)) continue;
            if (!text.getSiblings().isEmpty()) text.append(" ");
            text.append(Component.translatable("better_claim.time." + units[i]
                    + (values[i] == 1 ? "" : "s"), values[i]));
        }
        return text;
    }
}
