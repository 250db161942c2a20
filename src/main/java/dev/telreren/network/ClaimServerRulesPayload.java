/*
 * Carries a ClaimServerRules value over the network as one JSON string of at most 16384
 * characters. Writing encodes the rules with ClaimServerRules.CODEC into a JSON tree and sends its
 * text. Reading parses that text and decodes it with the same codec. getOrThrow makes an encode or
 * decode failure throw instead of yielding a partial rules object.
 */
package dev.telreren.network;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.telreren.claim.ClaimServerRules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The private buffer constructor and write are paired by CustomPacketPayload.codec, so both must
 * keep the same 16384 length limit and the same codec.
 */
public record ClaimServerRulesPayload(ClaimServerRules rules) implements CustomPacketPayload { public static final Type<ClaimServerRulesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("better_claim", "server_rules")); public static final StreamCodec<RegistryFriendlyByteBuf, ClaimServerRulesPayload> STREAM_CODEC = CustomPacketPayload.codec(ClaimServerRulesPayload::write, ClaimServerRulesPayload::new); private ClaimServerRulesPayload(RegistryFriendlyByteBuf b){this(ClaimServerRules.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(b.readUtf(16384))).getOrThrow());} private void write(RegistryFriendlyByteBuf b){b.writeUtf(ClaimServerRules.CODEC.encodeStart(JsonOps.INSTANCE, rules).getOrThrow().toString(),16384);} @Override public Type<ClaimServerRulesPayload> type(){return TYPE;}}
