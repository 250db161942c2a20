/*
 * Outcome of an addon permission or rule check: the verdict plus the Reason that decided it.
 */
package dev.telreren.api.v1;

public record ClaimAccessResult(boolean allowed, Reason reason) {
    public enum Reason {
        UNKNOWN_SETTING,
        WRONG_KIND,
        OUTSIDE_CLAIM,
        SERVER_ALLOW,
        SERVER_DENY,
        OWNER_OR_ADMIN,
        PERSONAL,
        GROUP,
        ROLE,
        AREA,
        FAKE_PLAYER_DENIED
    }
}
