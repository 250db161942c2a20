/*
 * Writes a string as a VarInt byte-length prefix followed by its UTF-8 bytes, sending the bytes to
 * the innermost buffer beneath any FriendlyByteBuf wrappers. It throws EncoderException when the
 * text is longer than maxLength characters.
 */
package dev.telreren.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;

final class ClaimPacketStrings {
	private ClaimPacketStrings() {
	}

	static void write(ByteBuf output, String value, int maxLength) {
		var unwrapped = output;
		while (unwrapped instanceof FriendlyByteBuf) {
			unwrapped = unwrapped.unwrap();
		}
		if (value.length() > maxLength) {
			throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		}
		if (value.isEmpty()) {
			unwrapped.writeByte(0);
			return;
		}
		// Up to 42 characters encode to at most 126 UTF-8 bytes, below 128, so the length fits in
		// one VarInt byte. A placeholder byte is written first and then patched with the real
		// count, so no separate sizing pass is needed.
		if (value.length() <= 42) {
			var lengthIndex = unwrapped.writerIndex();
			unwrapped.writeByte(0);
			var bytes = ByteBufUtil.writeUtf8(unwrapped, value);
			unwrapped.setByte(lengthIndex, bytes);
			return;
		}
		var bytes = ByteBufUtil.utf8Bytes(value);
		var maximumBytes = ByteBufUtil.utf8MaxBytes(maxLength);
		if (bytes > maximumBytes) {
			throw new EncoderException("String too big (was " + bytes + " bytes encoded, max " + maximumBytes + ")");
		}
		VarInt.write(unwrapped, bytes);
		ByteBufUtil.writeUtf8(unwrapped, value);
	}
}
