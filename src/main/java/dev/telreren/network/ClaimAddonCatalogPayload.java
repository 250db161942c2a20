/*
 * Carries a list of claim addon settings as a custom network payload. On write, a VarInt count
 * goes first, then each setting is encoded by its codec to JSON text and written as a
 * length-limited string. On read, the same order is decoded and the list passes through the
 * canonical constructor. Received lists are therefore checked for the size cap and key uniqueness
 * just like lists built locally.
 */
package dev.telreren.network;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimAddonCatalogPayload(List<ClaimAddonSetting> settings)
        implements CustomPacketPayload {
    /**
     * Caps the string holding one setting's JSON; write and read both use it, so an oversized
     * setting fails on either side.
     */
    static final int MAX_SETTING_JSON_LENGTH = 16_384;

    public static final Type<ClaimAddonCatalogPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "addon_catalog")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAddonCatalogPayload>
            STREAM_CODEC = CustomPacketPayload.codec(
            ClaimAddonCatalogPayload::write,
            ClaimAddonCatalogPayload::new
    );

    public ClaimAddonCatalogPayload {
        // The list is made immutable before checking. Duplicates are found by comparing distinct
        // keys with the list size: keys a, b, a give 2 against 3 and are rejected.
        settings = List.copyOf(settings);
        if (
                settings.size() > ClaimAddonRegistry.MAX_SETTINGS
                        || settings.stream().map(ClaimAddonSetting::key).distinct().count()
                        != settings.size()
        ) {
            throw new IllegalArgumentException("Invalid addon catalog");
        }
    }

    private ClaimAddonCatalogPayload(RegistryFriendlyByteBuf buffer) {
        this(read(buffer));
    }

    private static List<ClaimAddonSetting> read(RegistryFriendlyByteBuf buffer) {
        // A negative or over-cap count is rejected before it can size the ArrayList.
        int count = buffer.readVarInt();
        if (
                count < 0
                        || count > ClaimAddonRegistry.MAX_SETTINGS
        ) {
            throw new IllegalArgumentException("Invalid addon catalog size");
        }

        ArrayList<ClaimAddonSetting> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            var element = JsonParser.parseString(
                    buffer.readUtf(MAX_SETTING_JSON_LENGTH)
            );
            // getOrThrow turns any undecodable setting into an exception, so one bad entry fails
            // the whole payload.
            result.add(ClaimAddonSetting.CODEC
                    .parse(JsonOps.INSTANCE, element)
                    .getOrThrow());
        }
        return result;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(settings.size());
        for (var setting : settings) {
            buffer.writeUtf(
                    ClaimAddonSetting.CODEC
                            .encodeStart(JsonOps.INSTANCE, setting)
                            .getOrThrow()
                            .toString(),
                    MAX_SETTING_JSON_LENGTH
            );
        }
    }

    @Override
    public Type<ClaimAddonCatalogPayload> type() {
        return TYPE;
    }
}
