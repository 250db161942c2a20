/*
 * Checks that every mixin listed in the better_claim mixin configuration is present and that each
 * class they target can be loaded. It reads the configuration JSON, parses each listed mixin's
 * class bytes with ASM to collect the target names from its @Mixin annotation without loading the
 * mixin, and then loads and initializes every target. On success it writes a JSON report to the
 * working directory and prints a marker line, and any failure is rethrown inside one
 * IllegalStateException.
 */
package dev.telreren.testing;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ClaimMixinPreflight {
    private ClaimMixinPreflight() {}

    public static void verify() {
        ClassLoader loader = ClaimMixinPreflight.class.getClassLoader();
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        try (InputStream input = loader.getResourceAsStream("better_claim.mixins.json")) {
            if (input == null) throw new IllegalStateException("Missing mixin configuration");
            JsonObject config = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            String packageName = config.get("package").getAsString();
            for (JsonElement element : config.getAsJsonArray("mixins")) {
                String mixin = packageName + "." + element.getAsString();
                // Turns the dotted class name into a resource path, so a name like a.b.C is read
                // from a/b/C.class.
                try (InputStream bytes = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
                    if (bytes == null) throw new IllegalStateException("Missing configured mixin " + mixin);
                    // Collect the class targets named in each mixin's @Mixin annotation
                    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override public AnnotationVisitor visitArray(String name) {
                                    // Only the value and targets array entries are read: value
                                    // holds class literals, which ASM delivers as Type objects,
                                    // while targets holds plain strings.
                                    if (!name.equals("value") && !name.equals("targets")) return null;
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override public void visit(String ignored, Object value) {
                                            // The set drops duplicates when several mixins share a
                                            // target, and its insertion order fixes the order in
                                            // the report.
                                            targets.add(value instanceof Type type ? type.getClassName() : (String) value);
                                        }
                                    };
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
                }
            }
            // Loading each target here makes a missing server class fail during the preflight
            // rather than later, when a mixin is applied.
            for (String target : targets) Class.forName(target, true, loader);
            // A configuration whose mixins name no targets fails instead of passing with nothing
            // checked.
            if (targets.isEmpty()) throw new IllegalStateException("No mixin targets inspected");
            Files.writeString(Path.of("mixin-preflight-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "success", true,
                    "server_targets", targets.size(),
                    "targets", targets)));
            System.out.println("BETTER_CLAIM_MIXIN_PREFLIGHT_PASSED: " + targets.size() + " server targets");
        } catch (Exception failure) {
            throw new IllegalStateException("Server mixin preflight failed", failure);
        }
    }
}
