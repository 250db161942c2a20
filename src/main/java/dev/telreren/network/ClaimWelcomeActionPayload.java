/*
 * Carries a welcome-text change for a claim area: the request id, a dimension with x and z, the
 * area id, a subtitle flag, the text and its ClaimTextStyle. The buffer constructor and write
 * handle these fields in the same order, and the style is delegated to ClaimTextStyle.read and
 * write last.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimTextStyle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Both sides share the length caps: dimension 128, area id 36 and text 96. Unlike the other
 * payloads here, the buffer constructor is public.
 */
public record ClaimWelcomeActionPayload(int requestId,String dimension,int x,int z,String areaId,boolean subtitle,String text,ClaimTextStyle style)implements CustomPacketPayload{public static final Type<ClaimWelcomeActionPayload>TYPE=new Type<>(Identifier.fromNamespaceAndPath("better_claim","welcome_action"));public static final StreamCodec<RegistryFriendlyByteBuf,ClaimWelcomeActionPayload>STREAM_CODEC=CustomPacketPayload.codec(ClaimWelcomeActionPayload::write,ClaimWelcomeActionPayload::new);public ClaimWelcomeActionPayload(RegistryFriendlyByteBuf b){this(b.readVarInt(),b.readUtf(128),b.readVarInt(),b.readVarInt(),b.readUtf(36),b.readBoolean(),b.readUtf(96),ClaimTextStyle.read(b));}private void write(RegistryFriendlyByteBuf b){b.writeVarInt(requestId);b.writeUtf(dimension,128);b.writeVarInt(x);b.writeVarInt(z);b.writeUtf(areaId,36);b.writeBoolean(subtitle);b.writeUtf(text,96);style.write(b);}@Override public Type<ClaimWelcomeActionPayload>type(){return TYPE;}}
