/*
 * Splits a command line on runs of spaces and routes its first word to a handler. Most outcomes go
 * through reply, which sends the status to the player and returns 1 for a status in DONE and 0 for
 * any other. Malformed input reaches execute's catch as an IllegalArgumentException and becomes an
 * "invalid" reply. Examples are an unknown enum word, a number out of range, an unknown group or a
 * bad UUID. suggestions mirrors the same word positions for tab completion, using the claim at the
 * player's current chunk. clear drops the per-player state that prepare and the map keep between a
 * quote and its confirmation.
 */
package dev.telreren.server;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimOpenMapPayload;
import dev.telreren.network.ClaimPolicyActionPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** The /telreren text commands: each root word reaches one server action that the map and screens also use. */
public final class ClaimConsole {
    /**
     * The help text lists these words plus "rent", and hides admin and server from players who are
     * not admins.
     */
    public static final List<String> ROOTS = List.of("map", "claim", "unclaim", "load", "unload", "confirm", "cancel",
        "recovery", "invite", "policy", "admin", "server");
    /**
     * Policy kinds; group and person take a subject word before the key (see subjectKind).
     */
    private static final List<String> KINDS = List.of("visitor", "member", "rule", "group", "person");
    /**
     * Statuses that reply counts as success (command result 1); every other status gives 0.
     */
    private static final Set<String> DONE = Set.of("ok", "claimed", "reserved", "removed", "loading_started",
        "loading_stopped", "updated", "invite_sent", "reservation_cancelled", "pvp_pending");

    private ClaimConsole() {}

    public static int execute(ServerPlayer player, String line) {
        // A blank line becomes a single empty word, so words[0] always exists and reaches the
        // default branch. Otherwise runs of spaces collapse, e.g. "claim  2" gives ["claim", "2"].
        String[] words = line.isBlank() ? new String[] {""} : line.strip().split(" +");
        var manager = ClaimManager.get(player.level().getServer());
        try {
            switch (words[0]) {
                case "map" -> {
                    // Without client support for the map payload channel there is nothing to open,
                    // so the player gets "invalid".
                    if (!ClaimNetwork.supports(player, ClaimOpenMapPayload.TYPE)) return reply(player, "invalid");
                    ClaimNetwork.send(player, new ClaimOpenMapPayload());
                    return 1;
                }
                case "claim", "unclaim", "load", "unload" -> {
                    return prepare(player, words);
                }
                case "confirm" -> {
                    // Exactly one token must follow confirm; the token comes from the clickable
                    // link that prepare sends.
                    return reply(player, words.length == 2 ? ClaimOperations.confirm(player, words[1]) : "invalid");
                }
                case "cancel" -> {
                    manager.safety().cancel(player, "reservation_cancel");
                    return reply(player, "reservation_cancelled");
                }
                case "recovery" -> {
                    manager.rent().recoveryStatus(player).forEach(text -> ClaimMessages.send(player, text));
                    return 1;
                }
                case "invite" -> {
                    return invite(player, manager, words);
                }
                case "policy" -> {
                    return policy(player, manager, words);
                }
                case "admin" -> {
                    ClaimNetwork.openAdmin(player);
                    return 1;
                }
                case "server" -> {
                    // Three words set one setting by key; apply's status is the reply.
                    if (words.length == 3) return reply(player, ClaimAdminConfig.apply(player, Map.of(words[1], words[2])));
                    if (words.length > 3) return reply(player, "invalid");
                    // One word lists every setting; two words list only the named one.
                    var shown = words.length == 1 ? ClaimAdminConfig.settings() : List.of(ClaimAdminConfig.setting(words[1]));
                    for (var setting : shown) ClaimMessages.send(player, Component.translatable(
                        "better_claim.console.setting", setting.key(), setting.value().get().toString()));
                    return 1;
                }
                default -> {
                    boolean admin = ClaimManager.isAdmin(player);
                    ClaimMessages.send(player, Component.translatable("better_claim.console.help", String.join(", ",
                        Stream.concat(ROOTS.stream(), Stream.of("rent"))
                            .filter(root -> admin || !root.equals("admin") && !root.equals("server")).toList())));
                    // An unknown word shows help but fails (0); an empty line shows help as a
                    // success (1).
                    return words[0].isEmpty() ? 1 : 0;
                }
            }
        } catch (IllegalArgumentException invalid) {
            // Catches IllegalArgumentException, including NumberFormatException from number and
            // failures from valueOf, UUID.fromString and group.
            return reply(player, "invalid");
        }
    }

    public static List<String> suggestions(ServerPlayer player, String partial) {
        // The -1 limit keeps a trailing empty word, so "policy " gives ["policy", ""], and index 1
        // is the word being typed.
        String[] words = partial.split(" ", -1);
        int index = words.length - 1;
        var manager = ClaimManager.get(player.level().getServer());
        // Looked up before the switch because the invite and policy branches need the claim under
        // the player.
        ClaimEntry claim = here(player, manager);
        switch (words[0]) {
            case "claim", "unclaim", "load", "unload" -> {
                // Radius choices match number's 0 to 3 range (0 is the default and not offered);
                // only admins are offered the server flag.
                return ClaimManager.isAdmin(player) ? List.of("1", "2", "3", "server") : List.of("1", "2", "3");
            }
            case "confirm" -> {
                var pending = ClaimOperations.pending(player);
                return index == 1 && pending != null ? List.of(pending.token()) : List.of();
            }
            case "invite" -> {
                if (index == 1) return player.level().getServer().getPlayerList().getPlayers().stream()
                    .map(online -> online.getGameProfile().name()).toList();
                if (index == 2) return List.of("member", "manager");
                // Words after the role are group names.
                return claim == null ? List.of() : groups(claim);
            }
            case "policy" -> {
                if (index == 1) return KINDS;
                if (claim == null || !KINDS.contains(words[1])) return List.of();
                // at is the position of the key word: 3 for group/person (whose subject sits at
                // 2), else 2. E.g. "policy group Builders " has index 3 == at, so keys are
                // suggested.
                int at = subjectKind(words[1]) ? 3 : 2;
                if (index == 2 && at == 3) return words[1].equals("group") ? groups(claim)
                    : claim.members.stream().map(ClaimEntry.Member::name).toList();
                // The boolean picks rule keys for "rule" and right keys for the other kinds.
                if (index == at) return ClaimPolicyValues.keys(words[1].equals("rule"));
                return index == at + 1 ? List.of("true", "false", "inherit") : List.of();
            }
            case "server" -> {
                var settings = ClaimAdminConfig.settings();
                if (index == 1) return settings.stream().map(ClaimAdminConfig.Setting::key).toList();
                if (index != 2) return List.of();
                for (var setting : settings) {
                    if (!setting.key().equals(words[1])) continue;
                    Object value = setting.value().get();
                    if (value instanceof Boolean) return List.of("true", "false");
                    // Enum settings suggest every constant name of their enum.
                    if (value instanceof Enum<?> mode) return Arrays.stream(mode.getDeclaringClass().getEnumConstants())
                        .map(Enum::name).toList();
                    // Other settings suggest their current value as text.
                    return List.of(value.toString());
                }
                return List.of();
            }
            default -> {
                return List.of();
            }
        }
    }

    /**
     * Drops both the player's pending confirmation and their map quotes.
     */
    public static void clear(ServerPlayer player) {
        ClaimOperations.clear(player);
        ClaimMapQuotes.clear(player);
    }

    /** Quotes a square of chunks around the player and offers a confirmation link carrying the quote's token. */
    private static int prepare(ServerPlayer player, String[] words) {
        // Only the four prepare words reach here, so the upper-cased word names an Action
        // constant.
        var action = ClaimOperations.Action.valueOf(words[0].toUpperCase(Locale.ROOT));
        boolean serverClaims = false;
        int radius = 0;
        // Words may come in any order. "server" sets the flag and any other word must be a number
        // 0 to 3, the last one winning; e.g. "claim 2 server" gives radius 2 with server claims.
        for (int i = 1; i < words.length; i++) {
            if (words[i].equals("server")) serverClaims = true;
            else radius = number(words[i], 0, 3);
        }
        var center = player.chunkPosition();
        var chunks = new ArrayList<ChunkPos>();
        // A square of (2r+1)² chunks centred on the player: radius 0 gives 1 chunk, radius 2 gives
        // 25.
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) chunks.add(new ChunkPos(center.x() + x, center.z() + z));
        var pending = ClaimOperations.prepare(player, action, chunks, serverClaims);
        // A null pending means nothing was reserved, so the preview is computed again only to
        // report its status.
        if (pending == null) return reply(player, ClaimOperations.preview(player, action, chunks, serverClaims).status());
        var preview = pending.preview();
        // The link runs this command on click, which comes back through the confirm branch of
        // execute.
        String command = "/telreren confirm " + pending.token();
        ClaimMessages.send(player, Component.translatable("better_claim.console.preview", words[0], chunks.size(),
                preview.payment().display(preview.cost()), preview.after())
            .append(" ")
            .append(Component.translatable("better_claim.console.confirm")
                .withStyle(style -> style.withUnderlined(true).withClickEvent(new ClickEvent.RunCommand(command)))));
        return 1;
    }

    /** invite NAME member|manager GROUP... for the area the player stands in. */
    private static int invite(ServerPlayer player, ClaimManager manager, String[] words) {
        ClaimEntry claim = here(player, manager);
        // The invite targets the area under the player's chunk, so standing outside a claim ends
        // here.
        if (claim == null) return reply(player, "unclaimed");
        // At least a name and a role are needed; group words are optional.
        if (words.length < 3) return reply(player, "invalid");
        // An unknown role word throws IllegalArgumentException and becomes "invalid".
        ClaimRole role = ClaimRole.valueOf(words[2].toUpperCase(Locale.ROOT));
        var players = player.level().getServer().getPlayerList();
        // An exact online name is tried first. Otherwise the sharing lookup must give at most one
        // match, whose UUID string is resolved to an online player. If no player results, the
        // reply is "target_offline".
        ServerPlayer recipient = players.getPlayerByName(words[1]);
        if (recipient == null) {
            var matches = manager.sharing().matchingPlayers(player, claim, words[1]);
            if (matches.size() > 1) return reply(player, "name_ambiguous");
            if (!matches.isEmpty()) recipient = players.getPlayer(UUID.fromString(matches.getFirst()));
            if (recipient == null) return reply(player, "target_offline");
        }
        var groups = new ArrayList<String>();
        // Each remaining word must name a group of this area, or group throws and the command is
        // "invalid".
        for (int i = 3; i < words.length; i++) groups.add(group(claim, words[i]));
        return reply(player, manager.sharing().invite(player, claim, recipient, role, groups));
    }

    /** policy KIND [SUBJECT] lists keys with stored and effective values; policy KIND [SUBJECT] KEY VALUE sets one. */
    private static int policy(ServerPlayer player, ClaimManager manager, String[] words) {
        ClaimEntry claim = here(player, manager);
        if (claim == null) return reply(player, "unclaimed");
        if (!manager.mayManage(player, claim)) return reply(player, "not_owner");
        String kind = words.length > 1 ? words[1] : "";
        // Valid lengths are at (list) or at+2 (set). E.g. "policy rule" is 2 and "policy group
        // Builders build true" is 5. A missing kind is "" and fails the KINDS check.
        int at = subjectKind(kind) ? 3 : 2;
        if (!KINDS.contains(kind) || words.length != at && words.length != at + 2) return reply(player, "invalid");
        String subject = kind;
        // words[2] exists here because the length check above needs at least 3 words for group and
        // person.
        if (kind.equals("group")) subject = group(claim, words[2]);
        else if (kind.equals("person")) {
            var matches = manager.sharing().matchingPlayers(player, claim, words[2]);
            // A person subject needs exactly one match; zero and several give different replies.
            if (matches.size() != 1) return reply(player, matches.isEmpty() ? "person_unknown" : "name_ambiguous");
            // The subject becomes the matched player's UUID string, not the typed name.
            subject = matches.getFirst();
        }
        if (words.length == at + 2) {
            // visitor and member map to BASE_RIGHT, with the kind word itself as subject.
            var action = switch (kind) {
                case "rule" -> ClaimPolicyActionPayload.Action.RULE;
                case "group" -> ClaimPolicyActionPayload.Action.GROUP_RIGHT;
                case "person" -> ClaimPolicyActionPayload.Action.PERSON_RIGHT;
                default -> ClaimPolicyActionPayload.Action.BASE_RIGHT;
            };
            // The array lets the callback store its result. If process returns without calling
            // back, the command result stays 0.
            int[] result = {0};
            ClaimPolicyActions.process(player, new ClaimPolicyActionPayload(0, action, claim.dimension, claim.x, claim.z,
                claim.area, subject, words[at], words[at + 1]), snapshot -> result[0] = reply(player, snapshot.status()));
            return result[0];
        }
        // Listing prints each key's stored value and its effective value after server rules, with
        // "inherit" where the effective value is null.
        var rules = manager.resolvedServerRules();
        for (String key : ClaimPolicyValues.keys(kind.equals("rule"))) {
            ClaimMessages.send(player, Component.translatable("better_claim.console.policy", key,
                ClaimPolicyValues.stored(claim, kind, subject, key),
                Objects.toString(ClaimPolicyValues.effective(claim, rules, kind, subject, key), "inherit")));
        }
        return 1;
    }

    private static boolean subjectKind(String kind) {
        return kind.equals("group") || kind.equals("person");
    }

    private static ClaimEntry here(ServerPlayer player, ClaimManager manager) {
        // The claim is looked up by the player's chunk coordinates in their current level.
        return manager.at(player.level(), player.chunkPosition().x(), player.chunkPosition().z());
    }

    /** A group of the area by id or by name (any case). */
    private static String group(ClaimEntry claim, String word) {
        // Exact id or case-insensitive name; the first group in the policy's order that matches
        // wins.
        for (var group : claim.policy.groups())
            if (group.id().equals(word) || group.name().equalsIgnoreCase(word)) return group.id();
        // Reported to the player as "invalid" by execute's catch.
        throw new IllegalArgumentException();
    }

    /** Group names as single words (the id where the name holds a space). */
    private static List<String> groups(ClaimEntry claim) {
        // Command words are split on spaces, so a name with a space could not be typed back; its
        // id is offered instead.
        return claim.policy.groups().stream().map(group -> group.name().contains(" ") ? group.id() : group.name()).toList();
    }

    private static int number(String word, int min, int max) {
        // Non-numeric text throws NumberFormatException, which is an IllegalArgumentException,
        // like the range failure below; both bounds are inclusive.
        int value = Integer.parseInt(word);
        if (value < min || value > max) throw new IllegalArgumentException();
        return value;
    }

    private static int reply(ServerPlayer player, String status) {
        // The status message is always sent, even when the command result is 0.
        ClaimMessages.status(player, status);
        return DONE.contains(status) ? 1 : 0;
    }
}
