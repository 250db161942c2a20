/*
 * Keeps per-owner balances keyed by currency string, rejecting negative amounts when decoding and
 * never storing an empty owner map.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.Map;

public final class ClaimRentBank {
    private static final Codec<Long> MONEY = Codec.LONG.validate(value ->
            value >= 0L ? DataResult.success(value) : DataResult.error(() -> "Negative bank balance"));
    /**
     * Decoding routes each owner through put, so empty owners are dropped; encoding copies the
     * accounts map.
     */
    public static final Codec<ClaimRentBank> CODEC = Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, MONEY))
            .xmap(ClaimRentBank::new, bank -> Map.copyOf(bank.accounts));
    private final Map<String, Map<String, Long>> accounts = new HashMap<>();

    public ClaimRentBank() {
    }

    private ClaimRentBank(Map<String, Map<String, Long>> accounts) {
        accounts.forEach(this::put);
    }

    Map<String, Long> balances(String owner) {
        return accounts.getOrDefault(owner, Map.of());
    }

    /**
     * Stores an unmodifiable copy; an empty map is ignored and leaves any existing entry in place.
     */
    void put(String owner, Map<String, Long> balances) {
        if (!balances.isEmpty()) {
            accounts.put(owner, Map.copyOf(balances));
        }
    }

    /**
     * Adds legacy amounts to current ones per currency with Math.addExact, so overflow throws
     * ArithmeticException; for example {gold=5} plus {gold=3, silver=2} gives {gold=8, silver=2}.
     */
    void migrate(String owner, Map<String, Long> legacy) {
        if (legacy.isEmpty()) {
            return;
        }
        var combined = new HashMap<>(balances(owner));
        legacy.forEach((currency, amount) -> combined.merge(currency, amount, Math::addExact));
        put(owner, combined);
    }
}
