/*
 * Pairs the title and subtitle text styles of a welcome message. The codec falls back to the
 * default style for either missing field, and the two styles go over the network back to back.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record ClaimWelcomeStyle(ClaimTextStyle title, ClaimTextStyle subtitle) {
	public static final ClaimWelcomeStyle DEFAULT = new ClaimWelcomeStyle(ClaimTextStyle.DEFAULT,
			ClaimTextStyle.DEFAULT);
	public static final Codec<ClaimWelcomeStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
			ClaimTextStyle.CODEC.optionalFieldOf("title", ClaimTextStyle.DEFAULT)
					.forGetter(ClaimWelcomeStyle::title),
			ClaimTextStyle.CODEC.optionalFieldOf("subtitle", ClaimTextStyle.DEFAULT)
					.forGetter(ClaimWelcomeStyle::subtitle)).apply(i, ClaimWelcomeStyle::new));

	/**
	 * Reads the title before the subtitle, matching write(); changing the order on one side alone
	 * would swap the two styles.
	 */
	public static ClaimWelcomeStyle read(RegistryFriendlyByteBuf b) {
		return new ClaimWelcomeStyle(ClaimTextStyle.read(b), ClaimTextStyle.read(b));
	}

	public void write(RegistryFriendlyByteBuf b) {
		title.write(b);
		subtitle.write(b);
	}
}
