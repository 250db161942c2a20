// Stand-in for the Fabric dedicated server launch: reads fabric.mod.json, starts the mod's entrypoints and the
// stand-in server, attaches the in-process client to the first player who joins, and takes console lines.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client entrypoints run here next to the main ones, and the in-process client is bound to the
 * first joining player, whereas a real dedicated server runs only the main entrypoints and has no
 * client at all.
 */
public final class StandInServer {
    private static boolean initialized;
    private final MinecraftServer server;
    private final Consumer<String> out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<Joining> joining = new ArrayList<>();
    private ServerPlayer clientPlayer;
    private ClientPacketListener clientConnection;

    public StandInServer(Path world, Consumer<String> out) {
        this.out = out;
        JsonObject mod;
        // Only the one fabric.mod.json at the classpath root is read, so exactly one mod is
        // loaded, whereas Fabric Loader discovers every mod on its mod paths.
        try (var reader = new InputStreamReader(StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read fabric.mod.json", failure);
        }
        // The game process initialises its mods once; its integrated server may start many times.
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        synchronized (StandInServer.class) {
            if (!initialized) {
                for (String name : names(entrypoints, "main")) this.<ModInitializer>create(name).onInitialize();
                for (String name : names(entrypoints, "client")) this.<ClientModInitializer>create(name).onInitializeClient();
                initialized = true;
            }
        }
        server = new MinecraftServer(world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.getCommands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        out.accept("Started " + mod.get("id").getAsString() + " in " + world);
    }

    /**
     * Each entry must be a plain class-name string, read with getAsString and built through its
     * no-argument constructor in create, whereas Fabric also accepts object entries naming a
     * language adapter and references to static fields or methods.
     */
    private static List<String> names(JsonObject entrypoints, String kind) {
        return entrypoints == null || !entrypoints.has(kind) ? List.of()
                : entrypoints.getAsJsonArray(kind).asList().stream().map(JsonElement::getAsString).toList();
    }

    @SuppressWarnings("unchecked")
    private <T> T create(String name) {
        try {
            return (T) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot create entrypoint " + name, failure);
        }
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) { return players.get(name); }

    /** Connects the player and ticks the server until the player is placed in the world. */
    public ServerPlayer join(String name, int x, int z) {
        connect(name, x, z);
        ServerPlayer player = players.get(name);
        while (player.connection == null && joining.stream().anyMatch(join -> join.player == player)) tick(1);
        return player;
    }

    /**
     * A player logs in, as the game does: its spawn is prepared, then its configuration finishes, each when the
     * login queue lets it, and then the player is placed; the server's ticks move it on. It is placed on a tick.
     */
    public void connect(String name, int x, int z) {
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(offlineId(name), name), ClientInformation.createDefault());
        // The player starts at the centre of the given X and Z block at height 64, whereas the
        // game places a new player from its saved data or the world spawn.
        player.setPos(x + 0.5, 64, z + 0.5);
        players.put(name, player);
        var join = new Joining(player, new Connection(), new PrepareSpawnTask(server, new NameAndId(player.getUUID(), name)));
        if (clientPlayer == null && joining.stream().noneMatch(other -> other.client)) {
            join.client = true;
            join.connection.channels.addAll(ClientPlayNetworking.getGlobalReceivers());
        }
        joining.add(join);
        // Packets the spawn task sends are dropped here, whereas in the game they go to the
        // joining client.
        join.spawn.start(packet -> { });
        advanceJoins();
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A login between its start and its placing. */
    private static final class Joining {
        final ServerPlayer player;
        final Connection connection;
        final PrepareSpawnTask spawn;
        ServerConfigurationPacketListenerImpl configuration;
        boolean client;

        Joining(ServerPlayer player, Connection connection, PrepareSpawnTask spawn) {
            this.player = player;
            this.connection = connection;
            this.spawn = spawn;
        }
    }

    /** The logins' part of a tick: a prepared spawn finishes the configuration, and a finished one is placed. */
    private void advanceJoins() {
        for (Joining join : List.copyOf(joining)) {
            if (join.configuration == null) {
                if (!join.spawn.tick()) continue;
                join.configuration = new ServerConfigurationPacketListenerImpl(server, join.connection, new CommonListenerCookie());
                join.configuration.handleConfigurationFinished(new ServerboundFinishConfigurationPacket());
            }
            if (!join.configuration.finished()) continue;
            joining.remove(join);
            out.accept(join.player.getGameProfile().name() + " joined the game");
            server.getPlayerList().placeNewPlayer(join.connection, join.player, new CommonListenerCookie());
            if (join.client) attachClient(join.player);
            else if (clientPlayer != null) clientConnection.getListedOnlinePlayers().add(new PlayerInfo(join.player.getGameProfile()));
        }
        flush();
    }

    /** The in-process client, as in single player: its payloads reach the server as this player's. */
    private void attachClient(ServerPlayer player) {
        clientPlayer = player;
        clientConnection = new ClientPacketListener(new ClientPacketListener.Link() {
            @Override
            public void send(CustomPacketPayload payload) { ServerPlayNetworking.receive(player, payload); }

            @Override
            public boolean canSend(Identifier channel) { return true; }

            @Override
            public void sendCommand(String command) { command(player.getGameProfile().name(), "/" + command); }
        });
        // The tab list: every player on the server, the client's own included.
        for (ServerPlayer online : players.values()) clientConnection.getListedOnlinePlayers().add(new PlayerInfo(online.getGameProfile()));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(player.level());
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile(), clientConnection);
        followClientPlayer();
    }

    /** The client's player is where its server player is, in that player's level, as the game's position packets tell it. */
    private void followClientPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.level.dimension().equals(clientPlayer.level().dimension())) {
            minecraft.level = new ClientLevel(clientPlayer.level());
            minecraft.player.setLevel(minecraft.level);
        }
        minecraft.player.setPos(clientPlayer.position());
    }

    public void leave(String name) {
        ServerPlayer player = players.remove(name);
        if (player == null) return;
        for (Joining join : List.copyOf(joining)) {
            if (join.player != player) continue;
            joining.remove(join);
            join.spawn.close();
            if (join.configuration != null) join.configuration.disconnect(Component.literal("Left the game"));
            return;
        }
        flush();
        player.connection.disconnect(Component.literal("Left the game"));
        if (player == clientPlayer) detachClient();
        else if (clientPlayer != null) clientConnection.getListedOnlinePlayers().removeIf(info -> info.getProfile().id().equals(player.getUUID()));
    }

    private void detachClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientConnection, minecraft);
        clientPlayer = null;
    }

    public void command(String name, String command) {
        ServerPlayer player = online(name);
        if (player == null) return;
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        flush();
    }

    /**
     * A game action of the player, through the game's method for it: NAME break X Y Z, NAME place X Y Z BLOCK (on the
     * block below, from a stack of that block put in the main hand for the action), NAME use X Y Z (with the main hand's
     * item), NAME attack NAME2. Prints what the players received, then whether it was allowed and what changed.
     */
    public void act(String[] words) {
        ServerPlayer player = online(words[0]);
        ServerPlayer target = player == null || !words[1].equals("attack") ? player : online(words[2]);
        if (target == null) return;
        String outcome;
        if (target != player) {
            float health = target.getHealth();
            player.attack(target);
            outcome = target.getHealth() < health ? "allowed, " + words[2] + "'s health " + health + " -> " + target.getHealth() : "refused";
        } else {
            BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            String before = blockAt(player, pos);
            AbstractContainerMenu menu = player.containerMenu;
            InteractionResult result = switch (words[1]) {
                case "break" -> player.gameMode.destroyBlock(pos) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
                case "place" -> {
                    Identifier id = Identifier.parse(words[5]);
                    if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("Unknown block " + id);
                    ItemStack held = player.getMainHandItem();
                    var stack = new ItemStack(new BlockItem(BuiltInRegistries.BLOCK.getValue(id), "block." + id.getNamespace() + "." + id.getPath()));
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                    InteractionResult placed = use(player, pos.below(), stack);
                    player.setItemInHand(InteractionHand.MAIN_HAND, held);
                    yield placed;
                }
                default -> use(player, pos, player.getMainHandItem());
            };
            String after = blockAt(player, pos);
            outcome = (result == InteractionResult.FAIL ? "refused" : "allowed") + " (" + result + "), block "
                    + (before.equals(after) ? after : before + " -> " + after) + (player.containerMenu != menu ? ", a menu opened" : "");
        }
        flush();
        out.accept(String.join(" ", words) + ": " + outcome);
    }

    private static InteractionResult use(ServerPlayer player, BlockPos pos, ItemStack stack) {
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static String blockAt(ServerPlayer player, BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()).toString();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Ticks run back to back with no wait, and the time-left check always answers yes,
            // whereas the game's loop paces ticks at 20 per second and passes whether time remains
            // before the next one.
            server.tickServer(() -> true);
            advanceJoins();
            // The client ticks with or without a player (on its title screen after leaving).
            if (clientPlayer != null) followClientPlayer();
            tickClient();
            flush();
        }
    }

    private static void tickClient() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (minecraft.gui.screen() != null) minecraft.gui.screen().tick();
    }

    public void stop() {
        flush();
        if (clientPlayer != null) detachClient();
        server.stopServer();
        tickClient();
        out.accept("Stopped");
    }

    /** Prints what each player received since the last flush, and hands the client its payloads. */
    public void flush() {
        for (var entry : players.entrySet()) {
            ServerPlayer player = entry.getValue();
            for (Component message : player.messages) out.accept(entry.getKey() + " < " + consoleText(message));
            for (Component message : player.overlayMessages) out.accept(entry.getKey() + " <overlay " + consoleText(message));
            player.messages.clear();
            player.overlayMessages.clear();
            if (player.connection == null) continue;
            List<Packet<?>> sent = List.copyOf(player.connection.sent);
            player.connection.sent.clear();
            for (Packet<?> packet : sent) {
                out.accept(entry.getKey() + " << " + (packet instanceof ClientboundCustomPayloadPacket custom
                        ? custom.payload().type().id() + " " + custom.payload() : packet));
                if (player == clientPlayer && packet instanceof ClientboundCustomPayloadPacket custom) {
                    ClientPlayNetworking.receive(custom.payload());
                }
            }
        }
    }

    /** Plain text with each click command after the text it is on, so that a console user can type what a player clicks. */
    private static String consoleText(Component component) {
        var text = new StringBuilder(MutableComponent.create(component.getContents()).getString());
        for (Component sibling : component.getSiblings()) text.append(consoleText(sibling));
        return component.getStyle().getClickEvent() instanceof ClickEvent.RunCommand(String command)
                ? text + "(" + command + ")" : text.toString();
    }

    /** The dedicated server's console commands: op and deop, xp add, give. */
    public void op(String name, boolean op) {
        var player = new NameAndId(offlineId(name), name);
        if (op) server.getPlayerList().op(player);
        else server.getPlayerList().deop(player);
        out.accept(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
    }

    public void giveExperience(String name, int points) {
        ServerPlayer player = online(name);
        if (player == null) return;
        player.giveExperiencePoints(points);
        out.accept("Gave " + points + " experience points to " + name + " (now " + player.totalExperience + ")");
    }

    public void give(String name, String item, int count) {
        ServerPlayer player = online(name);
        Identifier id = Identifier.tryParse(item);
        if (player == null) return;
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            out.accept("Unknown item " + item);
            return;
        }
        player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(id), count));
        out.accept("Gave " + count + " [" + id + "] to " + name);
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = players.get(name);
        if (player != null && player.connection != null) return player;
        out.accept(player == null ? "No player " + name : name + " is still joining: it is placed on a tick");
        return null;
    }

    /**
     * Console lines: join NAME [X Z], leave NAME, op NAME, deop NAME, xp NAME N, give NAME ITEM [COUNT],
     * setblock X Y Z BLOCK, NAME /command ..., tick [N], stop. The world folder is the argument.
     */
    public static void main(String[] args) throws IOException {
        var standIn = new StandInServer(Path.of(args.length > 0 ? args[0] : "run/world"), System.out::println);
        var console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.strip().split("\\s+");
            try {
                switch (words[0]) {
                    case "join" -> standIn.connect(words[1], words.length > 3 ? Integer.parseInt(words[2]) : 0,
                            words.length > 3 ? Integer.parseInt(words[3]) : 0);
                    case "leave" -> standIn.leave(words[1]);
                    case "op", "deop" -> standIn.op(words[1], words[0].equals("op"));
                    case "xp" -> standIn.giveExperience(words[1], Integer.parseInt(words[2]));
                    case "give" -> standIn.give(words[1], words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    case "tick" -> standIn.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "setblock" -> {
                        Identifier block = Identifier.parse(words[4]);
                        if (!BuiltInRegistries.BLOCK.containsKey(block)) System.out.println("Unknown block " + block);
                        else standIn.server.overworld().setBlockAndUpdate(new BlockPos(Integer.parseInt(words[1]),
                                Integer.parseInt(words[2]), Integer.parseInt(words[3])), BuiltInRegistries.BLOCK.getValue(block).defaultBlockState());
                    }
                    case "stop" -> {
                        standIn.stop();
                        return;
                    }
                    case "" -> { }
                    default -> {
                        if (words.length > 1 && words[1].startsWith("/")) standIn.command(words[0], line.strip().substring(words[0].length()).strip());
                        else if (words.length > 2 && List.of("break", "place", "use", "attack").contains(words[1])) standIn.act(words);
                        else System.out.println("Unknown line: " + line);
                    }
                }
            } catch (RuntimeException failure) {
                System.out.println("Failed: " + failure);
            }
        }
        standIn.stop();
    }
}
