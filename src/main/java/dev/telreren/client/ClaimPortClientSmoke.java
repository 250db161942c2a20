/*
 * Steps the client through eleven claim screens, one stage at a time, and throws if a screen is
 * replaced, has no widgets or lays widgets outside its canvas. tick waits for a current screen
 * plus 80 more ticks, runs ClaimReferenceClientInputTest once, then opens each stage's screen with
 * fixture data and checks it on its 20th tick. Policy screens get a snapshot injected right after
 * opening. checkLayoutAtSizes resizes each screen to three sizes and, for the map, drives a click
 * and a right-drag through checkMapInput. After the last stage, tick calls method_1592.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

/** Client smoke test that opens each claim screen, checks its widgets at several sizes and stops the game. */
final class ClaimPortClientSmoke {
    /**
     * Stage names are indexed by stage, so their order must match the branches in tick that build
     * each screen.
     */
    private static final String[] STAGES = {"map", "areas", "settings", "role_rights", "area_rules", "groups",
            "people", "admin_rights", "admin_rules", "admin", "welcome"};
    private static final int FRAMES_PER_STAGE = 20;
    /**
     * stage is -1 during warm-up; readyTicks counts only ticks that have a current screen.
     */
    private static int stage = -1, frames, readyTicks;
    private static class_437 expected;

    private ClaimPortClientSmoke() {}

    static void tick(class_310 minecraft) {
        if (minecraft.field_1755 == null) {
            return;
        }
        // The 80-tick wait applies only before the first stage.
        if (stage < 0 && ++readyTicks < 80) {
            return;
        }
        // Run the input test once before the first smoke screen opens.
        if (stage < 0) ClaimReferenceClientInputTest.run(minecraft);
        if (stage >= 0) {
            if (minecraft.field_1755 != expected) {
                throw new IllegalStateException("Smoke screen changed during " + STAGES[stage]
                        + " to " + minecraft.field_1755.getClass().getName());
            }
            // frames counts ticks with the expected screen, so each stage is checked on its 20th
            // tick.
            if (++frames < FRAMES_PER_STAGE) {
                return;
            }
            if (minecraft.field_1755.method_25396().isEmpty()) {
                throw new IllegalStateException("No widgets in " + STAGES[stage]);
            }
            checkLayoutAtSizes(minecraft, expected, STAGES[stage]);
            System.out.println("BETTER_CLAIM_PORT_CLIENT_SMOKE_PASSED " + STAGES[stage]
                    + " widgets=" + minecraft.field_1755.method_25396().size());
            // The last stage calls method_1592 instead of advancing, and stage stays at the last
            // index.
            if (stage == STAGES.length - 1) {
                minecraft.method_1592();
                return;
            }
        }
        // Both warm-up and a passed stage reach this point; the branches below build the next
        // screen.
        stage++;
        frames = 0;
        if (stage == 0) {
            // Only stage 0 loads client state: a snapshot with the single fixture claim, which
            // later stages reuse.
            ClaimClientState.clear();
            ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld", 1,
                    30, 0, false, List.of(area().claim())));
            expected = new ClaimMapScreen();
        } else if (stage == 1) {
            expected = new ClaimAreasScreen(new ClaimMapScreen());
        } else if (stage == 2) {
            expected = new ClaimSettingsScreen(new ClaimAreasScreen(new ClaimMapScreen()), area());
        } else if (stage >= 3 && stage <= 8) {
            // Stages 3 to 8 map to the RIGHTS, RULES, GROUPS, PEOPLE, RIGHTS and RULES tabs in
            // that order.
            ClaimPolicyScreen.Tab tab = switch (stage) {
                case 3, 7 -> ClaimPolicyScreen.Tab.RIGHTS;
                case 4, 8 -> ClaimPolicyScreen.Tab.RULES;
                case 5 -> ClaimPolicyScreen.Tab.GROUPS;
                default -> ClaimPolicyScreen.Tab.PEOPLE;
            };
            // Stages 3 to 6 use a claim's policy; 7 and 8 use the global one without a claim.
            expected = new ClaimPolicyScreen(null, stage >= 7 ? null : area(), tab);
        } else if (stage == 9) {
            expected = new ClaimAdminScreen(new AdminSnapshotPayload(
                    true, true, 30, 0, 10, true, true, true));
        } else {
            expected = new ClaimWelcomeScreen(new ClaimSettingsScreen(new ClaimAreasScreen(
                    new ClaimMapScreen()), area()));
        }
        minecraft.method_1507(expected);
        // The policy snapshot is applied after the screen is set, using the requestId that screen
        // holds.
        if (expected instanceof ClaimPolicyScreen policy) applyPolicy(policy);
    }

    /**
     * Resizes to 720x440, 360x220 and 1280x720; widgets must remain, and each class_339 with
     * field_22764 true must lie within the ScaledClaimScreen canvas plus 1 unit. On a 360-wide
     * canvas a widget at x 300 may be 61 wide but not 62. Every staged screen is cast to
     * ScaledClaimScreen, so one that isn't fails with ClassCastException.
     */
    private static void checkLayoutAtSizes(class_310 minecraft, class_437 screen, String name) {
        for (int[] size : new int[][] {{720, 440}, {360, 220}, {1280, 720}}) {
            screen.method_25410(minecraft, size[0], size[1]);
            if (screen.method_25396().isEmpty()) {
                throw new IllegalStateException("No widgets after resizing " + name + " to "
                        + size[0] + "x" + size[1]);
            }
            // Widget bounds are checked against the screen's scaled canvas.
            int width = ((ScaledClaimScreen) screen).canvasWidth();
            int height = ((ScaledClaimScreen) screen).canvasHeight();
            // Map input is exercised at each size before the widget bounds are checked.
            if (screen instanceof ClaimMapScreen map) checkMapInput(map, name);
            for (class_364 child : screen.method_25396()) {
                if (!(child instanceof class_339 widget)) {
                    continue;
                }
                if (!widget.field_22764) {
                    continue;
                }
                if (widget.method_46426() < 0 || widget.method_46427() < 0
                        || widget.method_46426() + widget.method_25368() > width + 1
                        || widget.method_46427() + widget.method_25364() > height + 1) {
                    throw new IllegalStateException("Widget outside " + name + " at "
                            + size[0] + "x" + size[1] + ": "
                            + widget.getClass().getSimpleName() + " ["
                            + widget.method_46426() + "," + widget.method_46427() + " "
                            + widget.method_25368() + "x" + widget.method_25364() + "] canvas="
                            + width + "x" + height);
                }
            }
        }
        if (screen instanceof ClaimMapScreen) {
            System.out.println("BETTER_CLAIM_PORT_MAP_INPUT_PASSED click and right-drag at three sizes");
        }
        System.out.println("BETTER_CLAIM_PORT_CLIENT_LAYOUT_PASSED " + name
                + " at 720x440, 360x220 and 1280x720");
    }

    /**
     * Mouse events take GUI coordinates multiplied by uiScale: with mapX 10, mapW 200 and cell 16
     * the target is guiX 142, and with uiScale 0.5 the event gets 71.
     */
    private static void checkMapInput(ClaimMapScreen map, String name) {
        try {
            // Point two cells right of and below the map centre.
            int guiX = mapField(map, "mapX") + mapField(map, "mapW") / 2
                    + 2 * mapField(map, "cell");
            int guiY = mapField(map, "mapY") + mapField(map, "mapH") / 2
                    + 2 * mapField(map, "cell");
            // A left click there must select a different chunk, and a right drag must pan the map.
            double mouseX = guiX * map.uiScale(), mouseY = guiY * map.uiScale();
            int beforeX = mapField(map, "selectedX"), beforeZ = mapField(map, "selectedZ");
            if (!map.method_25402(mouseX, mouseY, 0)
                    || !map.method_25406(mouseX, mouseY, 0)
                    || mapField(map, "selectedX") == beforeX && mapField(map, "selectedZ") == beforeZ) {
                throw new IllegalStateException("Map click did not select a different chunk at "
                        + map.field_22789 + "x" + map.field_22790);
            }
            int beforeCenter = mapField(map, "centerX");
            // This local holds the drag distance of two map cells, used both as the end offset and
            // as the drag delta in scaled units.
            int cell = 2 * mapField(map, "cell");
            if (!map.method_25402(mouseX, mouseY, 1)
                    || !map.method_25403(mouseX + cell * map.uiScale(), mouseY, 1,
                        cell * map.uiScale(), 0.0D)
                    || !map.method_25406(mouseX + cell * map.uiScale(), mouseY, 1)
                    || mapField(map, "centerX") == beforeCenter) {
                throw new IllegalStateException("Map right-drag did not pan at " + map.field_22789
                        + "x" + map.field_22790);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Map input fixture failed in " + name, exception);
        }
    }

    /**
     * Reads a private int field declared on ClaimMapScreen itself.
     */
    private static int mapField(ClaimMapScreen map, String name) throws ReflectiveOperationException {
        Field field = ClaimMapScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(map);
    }

    /**
     * Injects a policy with one group, builders allowing place, and one person, alex in that group
     * with chests denied. The payload carries the screen's own requestId, and the private snapshot
     * field must then be non-null.
     */
    private static void applyPolicy(ClaimPolicyScreen screen) {
        try {
            var request = ClaimPolicyScreen.class.getDeclaredField("requestId");
            request.setAccessible(true);
            var snapshot = ClaimPolicyScreen.class.getDeclaredField("snapshot");
            snapshot.setAccessible(true);
            var policy = ClaimPolicy.EMPTY.withGroups(List.of(new ClaimPolicy.Group(
                    "builders", "Builders", Map.of("place", true))))
                    .withPeople(List.of(new ClaimPolicy.Person("alex", "Alex",
                            List.of("builders"), Map.of("chests", false))));
            screen.apply(new ClaimPolicySnapshotPayload(request.getInt(screen), "ok", true, true,
                    0, ClaimPermission.defaultMemberRights(), policy, ClaimServerRules.factoryDefaults()));
            if (snapshot.get(screen) == null) {
                throw new IllegalStateException("Policy fixture was not accepted");
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Policy fixture failed", exception);
        }
    }

    /**
     * Builds fresh fixture objects on every call, with fixed UUIDs (0,1) and (0,2), the owner role
     * and default member rights, so every stage starts from identical data.
     */
    private static ClaimAreaSnapshotPayload.Area area() {
        var claim = new ClaimSnapshotPayload.ShownClaim(0, 0,
                new UUID(0, 1).toString(), "Alex", "Home", ClaimRole.OWNER, 0,
                ClaimPermission.defaultMemberRights(), true, "Home", "Welcome", false);
        return new ClaimAreaSnapshotPayload.Area("minecraft:overworld", new UUID(0, 2).toString(),
                1, true, true, claim, ClaimWelcomeStyle.DEFAULT);
    }
}
