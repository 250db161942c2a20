// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: id, constructor and codec of a saved data.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

// dataFixType stands for Minecraft's DataFixTypes, which the stand-in has none of.
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
