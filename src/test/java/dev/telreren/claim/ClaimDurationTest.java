/*
 * Checks how ClaimDuration.format splits a count of seconds into translated parts. Each nonzero
 * unit gets one part, with a singular or plural key by its count, and zero still shows seconds. A
 * negative count gives a single "none" text.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

class ClaimDurationTest {
    private static List<String> keys(Component text) {
        return text.getSiblings().stream().filter(part -> part.getContents() instanceof TranslatableContents)
                .map(part -> ((TranslatableContents) part.getContents()).getKey()).toList();
    }

    @Test
    void formatsTheNonZeroUnitsWithPlurals() {
        // 90_061 seconds is 86_400 + 3_600 + 60 + 1: one day, one hour, one minute and one second,
        // so every key is singular.
        Component text = ClaimDuration.format(90_061);
        assertEquals(List.of("better_claim.time.day", "better_claim.time.hour", "better_claim.time.minute",
                "better_claim.time.second"), keys(text));
        // 7_205 seconds is 2 hours (7_200) and 5 seconds, giving plural keys and no minute or day
        // part.
        assertEquals(List.of("better_claim.time.hours", "better_claim.time.seconds"), keys(ClaimDuration.format(7_205)));
        // The hour part passes its count as a long argument to the translation.
        var hours = (TranslatableContents) text.getSiblings().get(2).getContents();
        assertArrayEquals(new Object[]{1L}, hours.getArgs());
        assertEquals(List.of("better_claim.time.seconds"), keys(ClaimDuration.format(0)), "zero still shows seconds");
        assertEquals("better_claim.time.none",
                ((TranslatableContents) ClaimDuration.format(-1).getContents()).getKey());
    }
}
