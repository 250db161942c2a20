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
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class StandInServer {
    private static boolean initialized;
    private final MinecraftServer server;
    private final Consumer<String> out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private ServerPlayer clientPlayer;
    private ClientPacketListener clientConnection;

    public StandInServer(Path world, Consumer<String> out) {
        this.out = out;
        JsonObject mod;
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

    public ServerPlayer join(String name, int x, int z) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name), ClientInformation.createDefault());
        player.setPos(x + 0.5, 64, z + 0.5);
        players.put(name, player);
        var connection = new Connection();
        if (clientPlayer == null) connection.channels.addAll(ClientPlayNetworking.getGlobalReceivers());
        server.getPlayerList().placeNewPlayer(connection, player, new CommonListenerCookie());
        if (clientPlayer == null) attachClient(player);
        else clientConnection.getListedOnlinePlayers().add(new PlayerInfo(player.getGameProfile()));
        flush();
        return player;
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
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile(), clientConnection);
    }

    public void leave(String name) {
        ServerPlayer player = players.remove(name);
        if (player == null) return;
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
        ServerPlayer player = players.get(name);
        if (player == null) {
            out.accept("No player " + name);
            return;
        }
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        flush();
    }

    /**
     * A game action of the player, through the game's method for it: NAME break X Y Z, NAME place X Y Z BLOCK (on the
     * block below, from a stack of that block put in the main hand for the action), NAME use X Y Z (with the main hand's
     * item), NAME attack NAME2. Prints what the players received, then whether it was allowed and what changed.
     */
    public void act(String[] words) {
        ServerPlayer player = players.get(words[0]);
        ServerPlayer target = words[1].equals("attack") ? players.get(words[2]) : player;
        if (player == null || target == null) {
            out.accept("No player " + (player == null ? words[0] : words[2]));
            return;
        }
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
            server.tickServer(() -> true);
            flush();
            if (clientPlayer != null) {
                Minecraft minecraft = Minecraft.getInstance();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
                if (minecraft.gui.screen() != null) minecraft.gui.screen().tick();
                flush();
            }
        }
    }

    public void stop() {
        flush();
        if (clientPlayer != null) detachClient();
        server.stopServer();
        out.accept("Stopped");
    }

    /** Prints what each player received since the last flush, and hands the client its payloads. */
    public void flush() {
        for (var entry : players.entrySet()) {
            ServerPlayer player = entry.getValue();
            for (Component message : player.messages) out.accept(entry.getKey() + " < " + message.getString());
            for (Component message : player.overlayMessages) out.accept(entry.getKey() + " <overlay " + message.getString());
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

    /** Console lines: join NAME [X Z], leave NAME, NAME /command ..., tick [N], stop. The world folder is the argument. */
    public static void main(String[] args) throws IOException {
        var standIn = new StandInServer(Path.of(args.length > 0 ? args[0] : "run/world"), System.out::println);
        var console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.strip().split("\\s+");
            try {
                switch (words[0]) {
                    case "join" -> standIn.join(words[1], words.length > 3 ? Integer.parseInt(words[2]) : 0,
                            words.length > 3 ? Integer.parseInt(words[3]) : 0);
                    case "leave" -> standIn.leave(words[1]);
                    case "tick" -> standIn.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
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
