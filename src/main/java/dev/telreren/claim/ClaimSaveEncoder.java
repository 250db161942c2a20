/*
 * Encodes claim saved data by building the output tree field by field with the ops' map and list
 * builders. It takes that path only when the ops do not compress maps and the prefix is empty;
 * otherwise it hands off to the reference record codec, which is also the decoder. Each encode
 * call makes a fresh Writer, so its identity cache of encoded welcome styles and policies lasts
 * one save. Claims holding the same style or policy instance reuse one encoding, and each use gets
 * a copy so no two claims share one mutable tree.
 */
package dev.telreren.claim;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.ListBuilder;
import com.mojang.serialization.RecordBuilder;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.Tag;

/**
 * Writes a {@link ClaimSavedData} directly with the map and list builders while
 * keeping the declarative {@link ClaimSavedData#REFERENCE_CODEC} as the
 * deserialization schema.
 *
 * <p>Encoded welcome style and policy trees are memoized by identity and copied
 * for each use. When the ops compress maps or the prefix is not empty, it falls
 * back to the reference codec.
 */
final class ClaimSaveEncoder implements Encoder<ClaimSavedData> {
    @Override
    public <T> DataResult<T> encode(ClaimSavedData data, DynamicOps<T> ops, T prefix) {
        // The hand-built path writes a brand-new map with named keys, so it is only correct when
        // keys are not compressed and nothing has to be merged into a prefix.
        if (!ops.compressMaps() && Objects.equals(prefix, ops.empty())) {
            return new Writer<>(ops).write(data, prefix);
        }
        return ClaimSavedData.REFERENCE_CODEC.encode(data, ops, prefix);
    }

    private static final class Writer<T> {
        private final DynamicOps<T> ops;
        /**
         * Keyed by object identity rather than equals, so only claims holding the very same style
         * or policy instance share a cached entry.
         */
        private final IdentityHashMap<Object, DataResult<T>> settings = new IdentityHashMap<>();

        Writer(DynamicOps<T> ops) {
            this.ops = ops;
        }

        DataResult<T> write(ClaimSavedData data, T prefix) {
            RecordBuilder<T> out = ops.mapBuilder();
            if (!data.claims().isEmpty()) {
                ListBuilder<T> claims = ops.listBuilder();
                // List.copyOf snapshots the values before iterating; output order follows the
                // claims HashMap's iteration order.
                for (ClaimEntry claim : List.copyOf(data.claims().values())) claims.add(claim(claim));
                out.add("claims", claims.build(ops.empty()));
            }
            if (!data.serverRules().equals(ClaimServerRules.EMPTY)) {
                out.add("server_rules", ClaimServerRules.CODEC.encodeStart(ops, data.serverRules()));
            }
            out.add("map_id", ops.createString(data.mapId().toString()));
            // Always 1, so decoding never applies the legacy PVP default, which the decoder adds
            // only when this value reads as 0.
            out.add("defaults_version", ops.createInt(1));
            out.add("rent", ClaimRentLedger.CODEC.encodeStart(ops, data.rent()));
            out.add("loader_rent", ClaimRentLedger.CODEC.encodeStart(ops, data.rent(ClaimRentType.LOADERS)));
            out.add("rent_bank", ClaimRentBank.CODEC.encodeStart(ops, data.rentBank()));

            Map<String, Set<String>> completed = data.completedPayments();
            if (!completed.isEmpty()) {
                RecordBuilder<T> ledger = ops.mapBuilder();
                completed.forEach((owner, receipts) -> ledger.add(owner,
                        ops.createList(receipts.stream().map(ops::createString))));
                out.add("reservation_completions", ledger.build(ops.empty()));
            }
            return out.build(prefix);
        }

        DataResult<T> claim(ClaimEntry c) {
            RecordBuilder<T> out = ops.mapBuilder();
            text(out, "dimension", c.dimension);
            out.add("x", ops.createInt(c.x));
            out.add("z", ops.createInt(c.z));
            text(out, "owner", c.owner);
            text(out, "owner_name", c.ownerName);
            optionalText(out, "name", c.name);
            // Visitor rights are written only when non-zero and member rights only when not 31;
            // other values are left out of the claim's map.
            if (c.visitorRights != 0) out.add("visitor_rights", ops.createInt(c.visitorRights));
            if (c.memberRights != 31) out.add("member_rights", ops.createInt(c.memberRights));
            optionalText(out, "area", c.area);
            if (!c.members.isEmpty()) {
                ListBuilder<T> members = ops.listBuilder();
                for (ClaimEntry.Member member : List.copyOf(c.members)) {
                    RecordBuilder<T> item = ops.mapBuilder();
                    text(item, "id", member.id());
                    text(item, "name", member.name());
                    text(item, "role", member.role().name());
                    members.add(item.build(ops.empty()));
                }
                out.add("members", members.build(ops.empty()));
            }
            if (!c.addonSettings.isEmpty()) {
                RecordBuilder<T> addon = ops.mapBuilder();
                Map.copyOf(c.addonSettings).forEach((key, value) -> text(addon, key, value));
                out.add("addon_settings", addon.build(ops.empty()));
            }
            if (c.entryTitleEnabled) out.add("entry_title_enabled", ops.createBoolean(true));
            optionalText(out, "entry_title", c.entryTitle);
            optionalText(out, "entry_subtitle", c.entrySubtitle);
            // Always written as 2, whatever the entry holds.
            out.add("rights_version", ops.createInt(2));
            if (c.forceLoaded()) out.add("force_loaded", ops.createBoolean(true));
            if (!c.welcomeStyle.equals(ClaimWelcomeStyle.DEFAULT)) {
                out.add("welcome_style", setting(c.welcomeStyle, ClaimWelcomeStyle.CODEC));
            }
            if (!c.policy.equals(ClaimPolicy.EMPTY)) {
                out.add("policy", setting(c.policy, ClaimPolicy.CODEC));
            }
            return out.build(ops.empty());
        }

        /**
         * Null values throw NullPointerException rather than being skipped; optionalText also
         * fails on null through isEmpty, and skips only empty strings.
         */
        private void text(RecordBuilder<T> out, String key, String value) {
            out.add(key, ops.createString(Objects.requireNonNull(value)));
        }

        private void optionalText(RecordBuilder<T> out, String key, String value) {
            if (!value.isEmpty()) text(out, key, value);
        }

        /**
         * Cache hit returns a copy of the cached tree. On a miss the value is encoded; a tree that
         * is neither an NBT Tag nor a Gson JsonElement, including a failed encode whose result is
         * absent, is returned uncached because it cannot be copied. Otherwise the original is
         * cached and a copy returned, so the cached tree never lands in the output. Example: two
         * claims sharing one policy instance: the first encodes and caches, the second gets a deep
         * copy of that tree.
         */
        private <A> DataResult<T> setting(A value, Codec<A> codec) {
            DataResult<T> cached = settings.get(value);
            if (cached != null) return cached.map(Writer::copy);
            DataResult<T> encoded = codec.encodeStart(ops, value);
            T tree = encoded.result().orElse(null);
            if (!(tree instanceof Tag) && !(tree instanceof JsonElement)) return encoded;
            settings.put(value, encoded);
            return encoded.map(Writer::copy);
        }

        @SuppressWarnings("unchecked")
        private static <T> T copy(T tree) {
            // setting only caches results whose tree passed the Tag or JsonElement check, so copy
            // receives one of these two kinds there.
            if (tree instanceof Tag tag) return (T) tag.copy();
            if (tree instanceof JsonElement json) return (T) json.deepCopy();
            throw new IllegalStateException("Only copyable trees can be memoized");
        }
    }
}
