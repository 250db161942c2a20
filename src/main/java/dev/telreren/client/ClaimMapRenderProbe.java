/*
 * Drives a scripted client run that joins a server, opens the claim map and checks captured
 * framebuffer pixels over four capture stages, failing by exception. tick runs each client tick:
 * it connects once after 100 ticks, then waits 100 ticks with a loaded world before opening
 * ClaimMapScreen at stage 0. afterRender runs after each frame: it captures every 40 frames,
 * verifies the capture, records a result and advances the stage. The two entry points share static
 * counters and screen references, so afterRender does nothing until tick has opened the map. After
 * stage 3 a JSON report is written, and tick then calls method_1592 on every following tick.
 */
package dev.telreren.client;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Client render regression test. It connects to a server, opens the claim map and
 * checks pixels of the captured main framebuffer after rendering.
 */
final class ClaimMapRenderProbe {
    /**
     * Nothing runs unless the JVM starts with the telreren.mapRenderTest system property set to
     * true; both entry points return at once otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("telreren.mapRenderTest");
    /**
     * Captures and result.json go in this directory, which is created on the first capture.
     */
    private static final Path OUTPUT = Path.of(System.getProperty("telreren.mapRenderOutput", "map-render-test"));
    /**
     * Holds one entry per passed stage, in capture order; the final report embeds this list.
     */
    private static final ArrayList<Map<String, Object>> RESULTS = new ArrayList<>();
    /**
     * stage is -1 until the map opens, and 0 to 3 after that pick the capture name and checks;
     * frames counts render calls since the last capture.
     */
    private static int ticks, loadedTicks, frames, stage = -1;
    private static boolean connecting, finished;
    /**
     * expected is the screen that must be current at every capture; it switches from the map to
     * the areas screen at stage 3.
     */
    private static ClaimMapScreen map;
    private static class_437 expected;

    private ClaimMapRenderProbe() {}

    static void tick(class_310 minecraft) {
        if (!ENABLED) return;
        // Once the report is written, every further tick calls method_1592 and skips the rest.
        if (finished) {
            minecraft.method_1592();
            return;
        }
        ticks++;
        // The whole run, connecting included, fails after 2,400 enabled ticks.
        if (ticks >= 2_400) throw new IllegalStateException("Map render regression timed out");
        // Connects only once, after 100 ticks, and only while field_1724 and method_1562() are
        // both null and the current screen is not a class_412.
        if (!connecting && ticks >= 100 && minecraft.field_1724 == null
                && minecraft.method_1562() == null && !(minecraft.field_1755 instanceof class_412)) {
            connecting = true;
            String address = System.getProperty("telreren.mapRenderServer", "127.0.0.1:25579");
            class_642 server = new class_642("Better Claim map regression", address, class_642.class_8678.field_45611);
            class_412.method_36877(new class_442(), minecraft, class_639.method_2950(address), server, true, null);
        }
        // Nothing below runs until field_1724, field_1687 and method_1562() are all present.
        if (minecraft.field_1724 == null || minecraft.field_1687 == null || minecraft.method_1562() == null) return;
        // loadedTicks only counts while that holds; after 100 such ticks the map opens exactly
        // once, because stage becomes 0 and this condition turns false.
        if (stage < 0 && ++loadedTicks >= 100) {
            // This option is set to 2 and method_15993 is called before the map opens; stage 2
            // later sets it to 4 the same way, which is the only change behind the map-small-gui
            // capture.
            minecraft.field_1690.method_42474().method_41748(2);
            minecraft.method_15993();
            map = new ClaimMapScreen();
            stage = 0;
            // The screen is recorded before it opens so that afterRender can reject any other
            // screen that replaces it.
            expected = map;
            minecraft.method_1507(map);
        }
    }

    static void afterRender(class_332 graphics) {
        // ++frames is last in the condition, so frames only counts once the map is open; each
        // capture fires on the 40th such frame after a stage change.
        if (!ENABLED || finished || stage < 0 || ++frames < 40) return;
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 != expected) {
            throw new IllegalStateException("Unexpected regression screen");
        }
        // Flush the pending GUI draws so the capture contains the finished frame.
        graphics.method_51452();
        // The capture is taken once and shared by all checks of this stage, so later checks that
        // draw into the framebuffer do not disturb earlier comparisons.
        try (class_1011 screen = class_318.method_1663(minecraft.method_1522())) {
            Files.createDirectories(OUTPUT);
            // The name comes from the stage before it advances below: 0 is map, 1 is
            // map-panned-zoomed, 2 is map-small-gui, and 3 or higher is areas.
            String name = switch (stage) {
                case 0 -> "map";
                case 1 -> "map-panned-zoomed";
                case 2 -> "map-small-gui";
                default -> "areas";
            };
            screen.method_4314(OUTPUT.resolve(name + ".png"));
            var result = new LinkedHashMap<String, Object>();
            result.put("screen", name);
            result.put("width", screen.method_4307());
            result.put("height", screen.method_4323());
            // Stages 0 to 2 verify the map; verifyClipping and verifyLoaderOverlay draw into the
            // framebuffer and take their own captures, so they run after the checks that read this
            // one.
            if (stage <= 2) {
                verifyTerrain(minecraft, screen, map, result);
                verifyBorder(minecraft, screen, map, result);
                verifyClipping(minecraft, screen, map, result);
                verifyLoaderOverlay(minecraft, screen, map, result);
            } else {
                // The areas screen passes when at least 80 pixels in the top fifth and left half
                // lie within 2 per channel of 0xffffc95b; on a 1920x1080 capture that region is
                // 960x216.
                int gold = 0;
                for (int y = 0; y < screen.method_4323() / 5; y++) {
                    for (int x = 0; x < screen.method_4307() / 2; x++) {
                        int color = argb(screen.method_4315(x, y));
                        if (distance(color, 0xffffc95b) <= 2) gold++;
                    }
                }
                if (gold < 80) throw new IllegalStateException("Area title lost its sharp gold pixels: " + gold);
                result.put("sharp_title_pixels", gold);
            }
            RESULTS.add(result);
            System.out.println("BETTER_CLAIM_MAP_RENDER_PASSED " + result);

            // The frame count resets so the next capture waits another 40 frames after the change
            // made here.
            frames = 0;
            stage++;
            // Stage 1 pans by +2 on centerX and -2 on centerZ and sets cell to 30, writing
            // ClaimMapScreen's private fields directly.
            if (stage == 1) {
                setInt(map, "centerX", integer(map, "centerX") + 2);
                setInt(map, "centerZ", integer(map, "centerZ") - 2);
                setInt(map, "cell", 30);
            } else if (stage == 2) {
                minecraft.field_1690.method_42474().method_41748(4);
                minecraft.method_15993();
            } else if (stage == 3) {
                // Stage 3 opens the areas screen, passing it the map, and makes it the expected
                // screen.
                expected = new ClaimAreasScreen(map);
                minecraft.method_1507(expected);
            } else {
                // After the fourth capture the report holds the player name, the dimension id and
                // every stage result; finished then hands control back to tick.
                var report = new LinkedHashMap<String, Object>();
                report.put("success", true);
                report.put("player", minecraft.field_1724.method_7334().getName());
                report.put("dimension", minecraft.field_1687.method_27983().method_29177().toString());
                report.put("screens", RESULTS);
                report.put("normal_terrain_capture", true);
                Files.writeString(OUTPUT.resolve("result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
                finished = true;
            }
        } catch (Exception failure) {
            // Any failure, including IO and reflection errors, is rethrown with the stage in which
            // it happened.
            throw new IllegalStateException("Actual GPU map regression failed at stage " + stage, failure);
        }
    }

    /**
     * Checks that ExploredTerrainCache tiles appear where the map places them. Each tile key
     * splits into chunk x in the high 32 bits and z in the low 32 bits. The cell centre comes from
     * ClaimMapScreen's private screenX and screenY, and its captured pixel must lie within 5 per
     * channel of some texel in the tile's central 5x5 block.
     */
    private static void verifyTerrain(class_310 minecraft, class_1011 screen, ClaimMapScreen map,
                                      Map<String, Object> result) throws Exception {
        var tilesField = ExploredTerrainCache.class.getDeclaredField("TILES");
        tilesField.setAccessible(true);
        // The cache's private static TILES map is read directly, and each value is indexed as a
        // 16x16 array at z*16+x.
        var tiles = (Map<Long, int[]>) tilesField.get(null);
        int checked = 0;
        int matched = 0;
        int terrainPixels = 0;
        int mapX = integer(map, "mapX");
        int mapY = integer(map, "mapY");
        int mapW = integer(map, "mapW");
        int mapH = integer(map, "mapH");
        int cell = integer(map, "cell");
        for (var tile : tiles.entrySet()) {
            // For a key of (3L << 32) | 0xffffffffL this gives cx 3 and cz -1.
            int cx = (int) (tile.getKey() >> 32);
            int cz = (int) (long) tile.getKey();
            double x = coordinate(map, "screenX", cx) + cell * 0.5D;
            double y = coordinate(map, "screenY", cz) + cell * 0.5D;
            // Skip samples near the map edges and inside the top strip.
            if (x < mapX + 4 || y < mapY + 30 || x >= mapX + mapW - 4
                    || y >= mapY + mapH - 4) {
                continue;
            }
            int actual = pixel(minecraft, screen, map, x, y);
            int best = Integer.MAX_VALUE;
            int[] terrain = tile.getValue();
            // Compare against the central 5x5 texels of the chunk's 16x16 tile.
            for (int tz = 6; tz <= 10; tz++) {
                for (int tx = 6; tx <= 10; tx++) {
                    best = Math.min(best, distance(actual, terrain[tz * 16 + tx]));
                }
            }
            checked++;
            if (best <= 5) matched++;
            // A sample also counts as terrain when it is not the 0x15202a background and its
            // brightest channel exceeds 65, so a blank or dark map fails even if many texels
            // match.
            if ((actual & 0x00FFFFFF) != 0x15202a && Math.max(actual >> 16 & 255,
                    Math.max(actual >> 8 & 255, actual & 255)) > 65) terrainPixels++;
        }
        // Passing needs at least 20 checked samples, 80 percent of them matched, and 15 terrain
        // samples; with 25 checked, at least 20 must match.
        if (checked < 20 || matched < checked * 0.80D || terrainPixels < 15) {
            throw new IllegalStateException("World texels were not drawn correctly: checked=" + checked
                    + " matched=" + matched + " terrain=" + terrainPixels);
        }
        result.put("captured_chunks", tiles.size());
        result.put("checked_world_texels", checked);
        result.put("matching_world_texels", matched);
        result.put("visible_terrain_samples", terrainPixels);
    }

    /**
     * Samples the frame 0.6 units left of mapX every 8 units, from mapY+40 to 20 units above the
     * map bottom, and needs 10 samples within 2 of 0xff536170. That yields ceil((mapH-60)/8)
     * samples, so a map shorter than 133 units fails whatever its colour.
     */
    private static void verifyBorder(class_310 minecraft, class_1011 screen, ClaimMapScreen map,
                                     Map<String, Object> result) throws Exception {
        int mapX = integer(map, "mapX");
        int mapY = integer(map, "mapY");
        int mapH = integer(map, "mapH");
        int sharpSamples = 0;
        // Sample the frame just left of the map along its height.
        for (int y = mapY + 40; y < mapY + mapH - 20; y += 8) {
            int outside = pixel(minecraft, screen, map, mapX - 0.6D, y + 0.5D);
            if (distance(outside, 0xff536170) <= 2) sharpSamples++;
        }
        if (sharpSamples < 10) {
            throw new IllegalStateException("Map frame was blurred or covered: " + sharpSamples);
        }
        result.put("sharp_border_samples", sharpSamples);
    }

    /**
     * Takes a fresh capture after drawing and reads device pixels from 8*scale up to 29*scale
     * using only the window scale. It needs at least 30 stripe pixels, with red above 80 and blue
     * above 90, and 30 pixels within 2 of the background.
     */
    private static void verifyLoaderOverlay(class_310 minecraft, class_1011 screen, ClaimMapScreen map,
                                            Map<String, Object> result) throws Exception {
        // Draw the loader over a dark square, then check that stripes appear and the
        // background still shows through between them.
        class_332 check = new class_332(minecraft, minecraft.method_22940().method_23000());
        check.method_25294(0, 0, 40, 40, 0xff15202a);
        ClaimMapMarkers.loader(check, 4, 4, 30);
        check.method_51452();
        try (class_1011 overlay = class_318.method_1663(minecraft.method_1522())) {
            double scale = minecraft.method_22683().method_4495();
            int stripePixels = 0;
            int transparentPixels = 0;
            for (int y = (int) (8 * scale); y < (int) (29 * scale); y++) {
                for (int x = (int) (8 * scale); x < (int) (29 * scale); x++) {
                    int color = argb(overlay.method_4315(x, y));
                    if ((color >> 16 & 255) > 80 && (color & 255) > 90) stripePixels++;
                    if (distance(color, 0xff15202a) <= 2) transparentPixels++;
                }
            }
            if (stripePixels < 30 || transparentPixels < 30) {
                throw new IllegalStateException("Loader stripes or transparency missing: "
                        + stripePixels + "/" + transparentPixels);
            }
            result.put("loader_stripe_pixels", stripePixels);
            result.put("loader_transparent_pixels", transparentPixels);
        }
    }

    /**
     * Draws a magenta rectangle 5 units larger than the map on every side inside the map's scaled
     * scissor, then captures again. Points 3 units outside each edge midpoint must be unchanged
     * from the stage capture, and the map centre must be within 2 of magenta.
     */
    private static void verifyClipping(class_310 minecraft, class_1011 screen, ClaimMapScreen map,
                                       Map<String, Object> result) throws Exception {
        int x = integer(map, "mapX");
        int y = integer(map, "mapY");
        int w = integer(map, "mapW");
        int h = integer(map, "mapH");
        class_332 graphics = new class_332(minecraft, minecraft.method_22940().method_23000());
        graphics.method_51448().method_22903();
        // Scaling by uiScale in both axes puts map coordinates where pixel() reads them, since
        // pixel() multiplies by the same uiScale.
        graphics.method_51448().method_22905(map.uiScale(), map.uiScale(), 1.0F);
        map.enableScaledScissor(graphics, x, y, x + w, y + h);
        graphics.method_25294(x - 5, y - 5, x + w + 5, y + h + 5, 0xffff00ff);
        graphics.method_44380();
        graphics.method_51448().method_22909();
        graphics.method_51452();
        int checked = 0;
        try (class_1011 clipped = class_318.method_1663(minecraft.method_1522())) {
            double[][] outside = {
                {x - 3.0D, y + h / 2.0D}, {x + w + 3.0D, y + h / 2.0D},
                {x + w / 2.0D, y - 3.0D}, {x + w / 2.0D, y + h + 3.0D}
            };
            for (double[] point : outside) {
                int before = pixel(minecraft, screen, map, point[0], point[1]);
                int after = pixel(minecraft, clipped, map, point[0], point[1]);
                // Exact equality is required at outside points; any change means the rectangle
                // escaped the scissor.
                if (before != after) {
                    throw new IllegalStateException("Map overscan escaped its viewport at "
                            + Arrays.toString(point));
                }
                checked++;
            }
            int inside = pixel(minecraft, clipped, map, x + w / 2.0D, y + h / 2.0D);
            if (distance(inside, 0xffff00ff) > 2) {
                throw new IllegalStateException("Scissor blocked the inside of the map");
            }
        }
        result.put("clipped_edges", checked);
    }

    /**
     * Converts GUI coordinates to a device pixel by multiplying by uiScale and the window's
     * method_4495, then flooring and clamping into the image. With uiScale 1 and factor 2, guiX
     * 100.5 reads column 201, and -3 clamps to 0.
     */
    private static int pixel(class_310 minecraft, class_1011 screen, ScaledClaimScreen map,
                             double guiX, double guiY) {
        double scale = map.uiScale() * minecraft.method_22683().method_4495();
        int x = Math.clamp((int) Math.floor(guiX * scale), 0, screen.method_4307() - 1);
        int y = Math.clamp((int) Math.floor(guiY * scale), 0, screen.method_4323() - 1);
        return argb(screen.method_4315(x, y));
    }

    /**
     * Swaps the first and third colour bytes and keeps alpha and green, so a captured 0xff2a2015
     * becomes 0xff15202a and compares directly with the constants here.
     */
    private static int argb(int nativeColor) {
        return (nativeColor & 0xff00ff00) | ((nativeColor & 255) << 16) | (nativeColor >>> 16 & 255);
    }

    /**
     * Returns the largest difference among red, green and blue, ignoring alpha; 0xff536170 against
     * 0xff546172 gives 2.
     */
    private static int distance(int a, int b) {
        return Math.max(Math.abs((a >> 16 & 255) - (b >> 16 & 255)),
                Math.max(Math.abs((a >> 8 & 255) - (b >> 8 & 255)), Math.abs((a & 255) - (b & 255))));
    }

    /**
     * These reflection helpers look only at members declared on the runtime class itself, not
     * inherited ones; a missing name throws and fails the stage.
     */
    private static int integer(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }

    private static void setInt(Object object, String name, int value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(object, value);
    }

    /**
     * The invoked method must return int, because the cast unboxes its result.
     */
    private static int coordinate(Object object, String name, int value) throws Exception {
        Method method = object.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return (int) method.invoke(object, value);
    }
}
