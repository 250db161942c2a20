/*
 * Holds a welcome-text colour as a 24-bit RGB int and a font identifier string, checked on every
 * construction. The codec fills in white and the default font when fields are missing, while read
 * and write use a fixed int-then-string byte layout.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ClaimTextStyle(int color, String font) {
	public static final ClaimTextStyle DEFAULT = new ClaimTextStyle(0xFFFFFF, "minecraft:default");
	public static final Codec<ClaimTextStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.intRange(0, 0xFFFFFF).optionalFieldOf("color", 0xFFFFFF)
					.forGetter(ClaimTextStyle::color),
			Identifier.CODEC.xmap(Identifier::toString, Identifier::parse)
					.optionalFieldOf("font", "minecraft:default").forGetter(ClaimTextStyle::font))
			.apply(i, ClaimTextStyle::new));

	/**
	 * Rejects colours outside 0 to 0xFFFFFF, null fonts, fonts over 128 characters and unparsable
	 * identifiers, so bad data passed to read() throws IllegalArgumentException.
	 */
	public ClaimTextStyle {
		if (color < 0 || color > 0xFFFFFF || font == null || font.length() > 128
				|| Identifier.tryParse(font) == null) throw new IllegalArgumentException("Invalid welcome text style");
	}

	public static ClaimTextStyle read(RegistryFriendlyByteBuf b) {
		return new ClaimTextStyle(b.readInt(), b.readUtf(128));
	}

	/**
	 * The order must match read(): colour first, then font.
	 */
	public void write(RegistryFriendlyByteBuf b) {
		b.writeInt(color);
		b.writeUtf(font, 128);
	}
}
