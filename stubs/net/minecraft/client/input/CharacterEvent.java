// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: only the members better_claim calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
