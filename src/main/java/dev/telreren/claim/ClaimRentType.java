/*
 * Names the two rent kinds, and each method derives a config key, translation key or command
 * string from which kind this is.
 */
package dev.telreren.claim;

public enum ClaimRentType {
    CLAIMS,
    LOADERS;

    public boolean loaders() { return this == LOADERS; }
    public String enabledKey() { return loaders() ? "enableChunkLoaderRent" : "enableClaimRent"; }
    public String configPrefix() { return loaders() ? "chunkLoaderRent" : "claimRent"; }
    /**
     * For example, LOADERS.text("hint") gives "better_claim.loader_rent.hint".
     */
    public String text(String suffix) { return "better_claim." + (loaders() ? "loader_rent." : "rent.") + suffix; }
    public String command() { return "/telreren rent" + (loaders() ? " loader" : ""); }
}
