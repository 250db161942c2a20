/*
 * Defines three add-on settings under the claim_test namespace, each with English and German text,
 * and returns them as one list.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.List;

import net.minecraft.class_2960;

/** Strongly typed definitions for the reference add-on settings screen. */
public final class ClaimReferenceAddonFixtures {
    /**
     * HAND and POTION are both built with permission and differ only in their first flag, false
     * versus true.
     */
    public static final ClaimAddonSetting HAND = ClaimAddonSetting.permission(
            id("revive_hand"),
            ClaimAddonSetting.Category.ADDONS,
            text("Revive by hand", "Wiederbeleben per Hand"),
            text("Allow reviving a player by hand at the target's location.",
                    "Wiederbeleben per Hand am Standort des betroffenen Spielers erlauben."),
            false,
            true);
    public static final ClaimAddonSetting POTION = ClaimAddonSetting.permission(
            id("revive_potion"),
            ClaimAddonSetting.Category.ADDONS,
            text("Revive by potion", "Wiederbeleben per Trank"),
            text("Allow a revival potion to affect this target.",
                    "Einen Spieler mit einem Wiederbelebungstrank wiederbeleben."),
            true,
            true);
    /**
     * AREA is built with rule, which takes a single flag.
     */
    public static final ClaimAddonSetting AREA = ClaimAddonSetting.rule(
            id("revival"),
            ClaimAddonSetting.Category.ADDONS,
            text("Revival in this area", "Wiederbelebung im Gebiet"),
            text("Allow revival for everyone, including the owner.",
                    "Wiederbelebung für alle einschließlich des Besitzers erlauben."),
            true);

    /**
     * Returns an immutable list in the order HAND, POTION, AREA.
     */
    public static List<ClaimAddonSetting> definitions() {
        return List.of(HAND, POTION, AREA);
    }

    /**
     * All ids share the claim_test namespace, so each path must be unique among these settings.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("claim_test", path);
    }

    /**
     * Takes the English text first and the German text second.
     */
    private static ClaimAddonSetting.Text text(String en, String de) {
        return ClaimAddonSetting.Text.englishGerman(en, de);
    }
}
