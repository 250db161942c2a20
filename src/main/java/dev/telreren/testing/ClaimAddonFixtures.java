/*
 * Declares three addon settings in the claim_test namespace, each with English and German text,
 * and registers them with ClaimAddonRegistry when register() is called; register() walks only
 * definitions(), so a setting left out of that list is never registered.
 */
package dev.telreren.testing;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Small third-party integration fixture for the addon game tests. */
public final class ClaimAddonFixtures {
	/**
	 * Its first boolean flag is false where POTION's is true; the second flag is true for both.
	 */
	public static final ClaimAddonSetting HAND = ClaimAddonSetting.permission(id("revive_hand"),
			ClaimAddonSetting.Category.ADDONS, text("Revive by hand", "Wiederbeleben per Hand"),
			text("Allow reviving a player by hand at the target's location.", "Wiederbeleben per Hand am Standort des betroffenen Spielers erlauben."),
			false, true);
	public static final ClaimAddonSetting POTION = ClaimAddonSetting.permission(id("revive_potion"),
			ClaimAddonSetting.Category.ADDONS, text("Revive by potion", "Wiederbeleben per Trank"),
			text("Allow a revival potion to affect this target.", "Einen Spieler mit einem Wiederbelebungstrank wiederbeleben."), true, true);
	/**
	 * Built with rule rather than permission, so it takes a single boolean.
	 */
	public static final ClaimAddonSetting AREA = ClaimAddonSetting.rule(id("revival"), ClaimAddonSetting.Category.ADDONS,
			text("Revival in this area", "Wiederbelebung im Gebiet"),
			text("Allow revival for everyone, including the owner.", "Wiederbelebung f\u00fcr alle einschlie\u00dflich des Besitzers erlauben."), true);

	/**
	 * List.of yields an unmodifiable list, and this order is the registration order.
	 */
	public static List<ClaimAddonSetting> definitions() { return List.of(HAND, POTION, AREA); }

	public static void register() { definitions().forEach(ClaimAddonRegistry::register); }

	/**
	 * For example, "revival" becomes claim_test:revival.
	 */
	private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("claim_test", path); }

	private static ClaimAddonSetting.Text text(String en, String de) { return ClaimAddonSetting.Text.englishGerman(en, de); }
}
