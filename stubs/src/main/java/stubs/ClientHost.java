// Stand-in host: does the game's part for the mod with no game here. It starts the mod through the entrypoints of
// its fabric.mod.json, joins a world, runs client ticks with their frames, plays the server from a script and prints
// what the mod sends back.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationJson;
import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;

import io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.minecraft.class_1304;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2708;
import net.minecraft.class_2724;
import net.minecraft.class_2761;
import net.minecraft.class_2818;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_315;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_5944;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.xolt.freecam.Freecam;

import stubs.mixin.MixinHost;

public final class ClientHost {
    private static final UUID PLAYER_ID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static boolean started;
    private static int serverTicks;

    private ClientHost() {}

    /**
     * java stubs.ClientHost SCRIPT: installs the optional stand-in mods of the script's first line ("mods ID ..."),
     * applies the mixins, then starts the mod, joins and plays the script's lines.
     */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        if (args.length != 1) {
            System.err.println("usage: ClientHost <script>   (e.g. example/ship.txt)");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        if (MixinHost.active() == null) {
            lines.stream().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).findFirst()
                    .filter(l -> l.startsWith("mods ")).ifPresent(l -> System.setProperty("stubs.mods", l.substring(5)));
            MixinHost.launch(ClientHost.class.getName(), args);
            return;
        }
        boot();
        run(lines);
    }

    /** Starts the mod once per JVM (entrypoints, resources), then joins a world unless the client is in one. */
    public static synchronized class_310 boot() {
        // The game logs at INFO to standard output, where the C2S lines go too (mvn -q asks slf4j-simple for
        // errors only).
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        class_310 client = class_310.method_1551();
        client.bindThread();
        if (!started) {
            started = true;
            ClientPlayNetworking.sendListener = sent -> System.out.println(
                    ("C2S " + sent.id() + " " + HexFormat.of().formatHex(sent.bytes())).trim());
            startMod();
            ScreenEvents.AFTER_INIT.register((c, screen, w, h) -> screenOpened(screen));
            loadResources();
            System.out.println("host: key bindings "
                    + KeyBindingHelper.registered().stream().map(class_304::method_1431).toList()
                    + "; tick listeners " + ClientTickEvents.END_CLIENT_TICK.listeners().length
                    + "; join listeners " + ClientPlayConnectionEvents.JOIN.listeners().length
                    + "; reload listeners " + ResourceManagerHelper.get(class_3264.field_14188).listeners().size());
        }
        if (client.field_1687 == null) join(client);
        return client;
    }

    /** Fabric Loader's part: the entrypoints the mod's fabric.mod.json names, created and called where a stand-in can. */
    private static void startMod() {
        // The client key is seeded first, so client entrypoints run before any key read from the
        // JSON files. Fabric Loader also calls the main (ModInitializer) entrypoints, but here
        // main, like any key without a case below, is only reported and never called.
        Set<String> keys = new LinkedHashSet<>(List.of("client"));
        try {
            Enumeration<URL> found = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (InputStream in = found.nextElement().openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    System.out.println("host: mod " + mod.get("id").getAsString() + " "
                            + mod.get("version").getAsString());
                    if (mod.has("entrypoints")) keys.addAll(mod.getAsJsonObject("entrypoints").keySet());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String key : keys) {
            switch (key) {
                case "client" -> FabricLoader.getInstance().getEntrypoints(key, ClientModInitializer.class)
                        .forEach(ClientModInitializer::onInitializeClient);
                case "lambdynlights:initializer" -> FabricLoader.getInstance()
                        .getEntrypoints(key, DynamicLightsInitializer.class)
                        .forEach(init -> init.onInitializeDynamicLights(LambDynLights.get().context));
                default -> { System.out.println("host: entrypoint " + key + " has no stand-in to call it"); continue; }
            }
            System.out.println("host: entrypoint " + key + " called");
        }
    }

    /**
     * The first resource load: the models the plugins ask for, baked; the game's core programs, then the mods' core
     * shaders; then the reload listeners.
     */
    private static void loadResources() {
        Map<class_2960, JsonObject> models = new LinkedHashMap<>();
        for (class_2960 model : ModelLoadingPlugin.collectModels()) {
            models.put(model, JsonParser.parseString(new String(resource(model.method_12836(), "models/" + model.method_12832() + ".json"), StandardCharsets.UTF_8)).getAsJsonObject());
            System.out.println("host: model " + model);
        }
        class_310.method_1551().method_1554().bakeModels(models);
        try {
            class_310.method_1551().field_1773.method_34538(ClientHost::loadShader);
            CoreShaderRegistrationCallback.EVENT.invoker().registerShaders(ClientHost::loadShader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResourceManagerHelper.get(class_3264.field_14188).reload(class_3300.Classpath.INSTANCE);
    }

    /**
     * Loads assets/NS/shaders/core/PATH.json and its two stages from the classpath, as the game does, into a
     * program with the uniforms (and their values) and samplers listed there.
     */
    private static void loadShader(class_2960 id, class_293 format, Consumer<class_5944> loaded) throws IOException {
        byte[] text = resource(id.method_12836(), "shaders/core/" + id.method_12832() + ".json");
        JsonObject json = JsonParser.parseString(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
        // The game compiles both stage sources into a GL program. Here each source is only read,
        // so a missing file still throws, but the GLSL is never compiled or checked.
        for (String stage : new String[] {"vertex", "fragment"}) {
            class_2960 source = class_2960.method_60654(json.get(stage).getAsString());
            resource(source.method_12836(), "shaders/core/" + source.method_12832() + (stage.equals("vertex") ? ".vsh" : ".fsh"));
        }
        List<String> uniforms = new ArrayList<>();
        for (JsonElement u : json.getAsJsonArray("uniforms")) {
            uniforms.add(u.getAsJsonObject().get("name").getAsString());
        }
        class_5944 program = new class_5944(id.toString(), format, uniforms);
        for (JsonElement u : json.getAsJsonArray("uniforms")) {
            List<JsonElement> values = u.getAsJsonObject().getAsJsonArray("values").asList();
            float[] v = new float[values.size()];
            for (int i = 0; i < v.length; i++) v[i] = values.get(i).getAsFloat();
            program.method_34582(u.getAsJsonObject().get("name").getAsString()).method_1253(v);
        }
        if (json.has("samplers")) {
            for (JsonElement s : json.getAsJsonArray("samplers")) {
                program.method_34583(s.getAsJsonObject().get("name").getAsString(), null);
            }
        }
        System.out.println("host: shader " + id + " " + uniforms.size() + " uniforms");
        loaded.accept(program);
    }

    private static byte[] resource(String namespace, String file) {
        String path = "/assets/" + namespace + "/" + file;
        try (InputStream in = ClientHost.class.getResourceAsStream(path)) {
            if (in == null) throw new FileNotFoundException(path);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The login: a connection, an overworld with grass at y 63 around the spawn, the local player on it, JOIN. */
    private static void join(class_310 client) {
        // In the game these objects come from the server's login packet. Here no packet arrives:
        // the handler, world, player and tab-list entry are made directly, grass is laid over x
        // and z from -16 to 31, and JOIN is fired by hand.
        class_634 handler = new class_634(client);
        class_5321<class_1937> overworld = class_5321.method_29179(
                class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")),
                class_2960.method_60655("minecraft", "overworld"));
        class_638 world = new class_638(handler, overworld);
        for (int x = -16; x < 32; x++) {
            for (int z = -16; z < 32; z++) world.setBlockState(new class_2338(x, 63, z), class_2246.field_10219.method_9564());
        }
        GameProfile profile = new GameProfile(PLAYER_ID, "Player");
        class_746 player = new class_746(client, world, handler, profile);
        player.method_5808(8.5, 64.0, 8.5, 0.0F, 0.0F);
        handler.addPlayerListEntry(new class_640(profile));
        // A real server announces the channels it accepts. Here every C2S payload type the mod
        // registered counts as accepted, so all of the mod's sends go out, and the channel command
        // can add more.
        PayloadTypeRegistry.playC2S().ids().forEach(id -> handler.serverChannels().add(id.comp_2242()));
        client.joinWorld(world, player);
        (SodiumWorldRenderer.instanceNullable() != null ? SodiumWorldRenderer.instanceNullable()
                : new SodiumWorldRenderer(client)).setLevel(world);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking.getSender(), client);
        System.out.println("host: joined minecraft:overworld as " + profile.getName());
    }

    /** Plays script lines; see README ("Start the mod on the stand-in host"). */
    public static void run(List<String> lines) {
        class_310 client = class_310.method_1551();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> t = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(line); m.find(); ) t.add(m.group(1) != null ? m.group(1) : m.group(2));
            try {
                switch (t.get(0)) {
                    case "tick" -> {
                        for (int i = Integer.parseInt(t.get(1)); i > 0; i--) {
                            client.tick();
                            if (client.field_1687 != null && ++serverTicks % 20 == 0) {
                                client.method_1562().method_11079(new class_2761(client.field_1687.method_8510(),
                                        client.field_1687.method_8532(), true));
                            }
                            // Exactly one frame is drawn after each tick, while the game renders
                            // frames at its own rate, often several per tick with varying partial
                            // ticks.
                            frame(client);
                        }
                    }
                    case "key" -> key(client, t.get(1), t.get(2).equals("down"));
                    case "look" -> look(client, Float.parseFloat(t.get(1)), Float.parseFloat(t.get(2)));
                    case "hold" -> hold(client, t.get(1));
                    case "channel" -> {
                        client.method_1562().serverChannels().add(class_2960.method_60654(t.get(1)));
                        System.out.println("host: the server receives " + t.get(1));
                    }
                    case "click" -> click(client, Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)),
                            t.size() > 3 && t.get(3).equals("right") ? 1 : 0);
                    case "type" -> t.get(1).codePoints().forEach(
                            cp -> client.field_1774.method_1457(client.method_22683().method_4490(), cp, 0));
                    case "move" -> client.field_1724.method_5808(Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)),
                            Double.parseDouble(t.get(3)), client.field_1724.method_36454(), client.field_1724.method_36455());
                    case "leave" -> {
                        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
                        client.joinWorld(null, null);
                        SodiumWorldRenderer.instanceNullable().setLevel(null);
                        client.runTasks();
                        System.out.println("host: left the world");
                    }
                    case "show" -> show(t.get(1), t.get(2));
                    case "furniture" -> furniture(t.get(1), t.get(2), t.get(3), t.get(4), t.get(5), t.get(6));
                    case "unfurnish" -> furniture(t.get(1), null, t.get(2), t.get(3), t.get(4), t.get(5));
                    case "scene" -> Class.forName("ignis.portals.render.PortalRenderer").getField("sceneWorld")
                            .set(null, t.get(1).equals("none") ? null : t.get(1));
                    case "where" -> where(client);
                    case "teleport" -> client.method_1562().method_11157(new class_2708(Double.parseDouble(t.get(1)),
                            Double.parseDouble(t.get(2)), Double.parseDouble(t.get(3)), Float.parseFloat(t.get(4)),
                            Float.parseFloat(t.get(5)), Set.of(), 0));
                    case "respawn" -> respawn(client, t.get(1));
                    case "chunk" -> chunk(client, Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
                    case "player" -> player(client, t.get(1), Double.parseDouble(t.get(2)), Double.parseDouble(t.get(3)),
                            Double.parseDouble(t.get(4)), t.size() > 5 ? Float.parseFloat(t.get(5)) : 0.0F);
                    case "frame" -> frameEntity(client, t);
                    case "rain" -> client.field_1687.method_8519(Float.parseFloat(t.get(1)));
                    case "scroll" -> client.field_1729.method_1598(client.method_22683().method_4490(), 0.0,
                            Double.parseDouble(t.get(1)));
                    case "reload" -> {
                        loadResources();
                        System.out.println("host: resources reloaded");
                    }
                    case "mods" -> {} // read before the start (main)
                    case "fill" -> fill(client, t);
                    case "shaderpack" -> Iris.loadShaderPack(t.get(1).equals("off") ? null : t.get(1));
                    case "emote" -> emote(client, t.get(1));
                    case "freecam" -> {
                        if (Freecam.isEnabled() != t.get(1).equals("on")) Freecam.toggle();
                    }
                    default -> payload(t);
                }
            } catch (RuntimeException | ReflectiveOperationException | IOException e) {
                throw new IllegalArgumentException("line " + (n + 1) + ": " + line + ": " + e, e);
            }
        }
    }

    /** One server-to-client payload: channel, then type/value pairs written big-endian as the mod's decoders read them. */
    private static void payload(List<String> t) throws IOException {
        class_8710.class_9154<?> id = new class_8710.class_9154<>(class_2960.method_60654(t.get(0)));
        if (PayloadTypeRegistry.playS2C().codec(id) == null) {
            throw new IllegalArgumentException("no S2C payload type " + id);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 1; i < t.size(); i += 2) {
            String v = t.get(i + 1);
            switch (t.get(i)) {
                case "byte" -> out.writeByte(Integer.parseInt(v));
                case "bool" -> out.writeBoolean(Boolean.parseBoolean(v));
                case "short" -> out.writeShort(Integer.parseInt(v));
                case "int" -> out.writeInt(Integer.parseInt(v));
                case "long" -> out.writeLong(Long.parseLong(v));
                case "float" -> out.writeFloat(Float.parseFloat(v));
                case "double" -> out.writeDouble(Double.parseDouble(v));
                // writeUTF puts a two-byte length before modified UTF-8, and str puts a four-byte
                // int length before plain UTF-8. The game's own string codec uses a VarInt length,
                // so these suit only decoders that read these forms.
                case "utf" -> out.writeUTF(v);
                case "str" -> {
                    byte[] s = v.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(s.length);
                    out.write(s);
                }
                case "uuid" -> {
                    UUID u = UUID.fromString(v);
                    out.writeLong(u.getMostSignificantBits());
                    out.writeLong(u.getLeastSignificantBits());
                }
                default -> throw new IllegalArgumentException("unknown type " + t.get(i));
            }
        }
        System.out.println("S2C " + id + " " + HexFormat.of().formatHex(bytes.toByteArray()));
        if (!ClientPlayNetworking.deliver(id, bytes.toByteArray())) System.out.println("host: no receiver for " + id);
    }

    /**
     * Presses or releases the key of the binding with this translation key (the mod's or the options'), or the keyboard
     * key of that name (key.keyboard.g).
     */
    private static void key(class_310 client, String translationKey, boolean down) {
        long window = client.method_22683().method_4490();
        int code = class_3675.keyCode(translationKey);
        if (code != -1) {
            client.field_1774.method_1466(window, code, 0, down ? 1 : 0, 0);
            return;
        }
        class_315 o = client.field_1690;
        List<class_304> bindings = new ArrayList<>(KeyBindingHelper.registered());
        bindings.addAll(List.of(o.field_1894, o.field_1913, o.field_1881, o.field_1849, o.field_1903, o.field_1832,
                o.field_1867, o.field_1886, o.field_1904, o.field_1824));
        class_304 binding = bindings.stream().filter(b -> b.method_1431().equals(translationKey)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key binding " + translationKey));
        if (binding.boundType() == class_3675.class_307.field_1672) {
            client.field_1729.method_1601(window, binding.boundCode(), down ? 1 : 0, 0);
        } else {
            client.field_1774.method_1466(window, binding.boundCode(), 0, down ? 1 : 0, 0);
        }
    }

    /** One frame after the tick, as the game renders it: GameRenderer.render (the world, then the HUD). */
    private static void frame(class_310 client) {
        client.field_1773.method_3192(client.method_60646(), true);
    }

    /** As the furniture mod's server would: puts a piece of this type (null: removes the piece) in a ship's or carriage's cell. */
    private static void furniture(String carrier, String type, String x, String y, String z, String face) {
        long pos = class_2338.method_10064(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(z));
        var pieces = com.daldelin.furniture.client.ship.ShipFurnitureWorld.get();
        if (type == null) pieces.remove(carrier, pos, Integer.parseInt(face));
        else pieces.put(carrier, new com.daldelin.furniture.client.ClientPiece(type, pos, Integer.parseInt(face), (byte) 0, (byte) 0));
    }

    /** fill X1 Y1 Z1 X2 Y2 Z2 BLOCK: sets every block of the box (inclusive) to the block's default state. */
    private static void fill(class_310 client, List<String> t) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(t.get(i + 1));
        class_2680 state = class_7923.field_41175.method_10223(class_2960.method_60654(t.get(7))).method_9564();
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) client.field_1687.setBlockState(new class_2338(x, y, z), state);
            }
        }
    }

    /** emote FILE: Emotecraft plays the first emote of that playerAnimator JSON file on the local player. */
    private static void emote(class_310 client, String file) throws IOException {
        try (var reader = Files.newBufferedReader(Path.of(file))) {
            List<KeyframeAnimation> emotes = AnimationJson.GSON.fromJson(reader, AnimationJson.getListedTypeToken());
            ((IPlayerEntity) client.field_1724).emotecraft$playEmote(emotes.getFirst());
        }
    }

    /** Turns the player through the mouse: the cursor moves by the degrees over 0.15, then the mouse's frame update. */
    private static void look(class_310 client, float yaw, float pitch) {
        class_312 mouse = client.field_1729;
        mouse.method_1600(client.method_22683().method_4490(),
                mouse.method_1603() + cursor(client.field_1724.method_36454(), yaw),
                mouse.method_1604() + cursor(client.field_1724.method_36455(), pitch));
        mouse.method_55793();
    }

    /** The cursor units (0.15 degrees each) that turn from one angle to the other, as near as float steps allow. */
    private static float cursor(float from, float to) {
        float units = (float) ((to - from) / 0.15);
        for (int i = 0; i < 16 && from + units * 0.15F != to; i++) {
            units = from + units * 0.15F < to ? Math.nextUp(units) : Math.nextDown(units);
        }
        return units;
    }

    /** The server's dimension change: the respawn packet, the floor's chunks, then the player's place at the spawn. */
    private static void respawn(class_310 client, String dimension) {
        class_634 handler = client.method_1562();
        handler.method_11117(new class_2724(class_5321.method_29179(class_5321.method_29180(
                class_2960.method_60655("minecraft", "dimension")), class_2960.method_60654(dimension)), (byte) 0));
        System.out.println("host: respawned in " + dimension);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) chunk(client, x, z);
        }
        handler.method_11157(new class_2708(8.5, 64.0, 8.5, 0.0F, 0.0F, Set.of(), 0));
    }

    /** A chunk-data packet for the chunk at x, z of the server's world: grass at y 63 all over. */
    private static void chunk(class_310 client, int x, int z) {
        class_2818 chunk = new class_2818(client.field_1687, new class_1923(x, z));
        for (int i = 0; i < 256; i++) chunk.setBlockState(i & 15, 63, i >> 4, class_2246.field_10219.method_9564());
        client.method_1562().method_11128(new class_2672(chunk, null, null, null));
    }

    /** Another player: added (with its tab-list entry) the first time, then moved through its tracked position. */
    private static void player(class_310 client, String name, double x, double y, double z, float yaw) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        for (class_742 other : client.field_1687.method_18456()) {
            if (other.method_5667().equals(id)) {
                other.method_5759(x, y, z, yaw, 0.0F, 3);
                System.out.println("host: player " + name + " at " + other.method_19538());
                return;
            }
        }
        GameProfile profile = new GameProfile(id, name);
        class_745 other = new class_745(client.field_1687, profile);
        other.method_5808(x, y, z, yaw, 0.0F);
        client.method_1562().addPlayerListEntry(new class_640(profile));
        client.field_1687.method_53875(other);
        System.out.println("host: player " + name + " " + id + " joined at " + other.method_19538());
    }

    /** frame X Y Z FACING ITEM: an item frame in that block, facing that way, holding one of the item. */
    private static void frameEntity(class_310 client, List<String> t) {
        class_1533 frame = new class_1533(client.field_1687, new class_2338(Integer.parseInt(t.get(1)),
                Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3))),
                class_2350.method_10143(List.of("down", "up", "north", "south", "west", "east").indexOf(t.get(4))));
        frame.method_6935(stack(t.get(5)));
        client.field_1687.method_53875(frame);
        System.out.println("host: item frame at " + frame.method_19538() + " holding " + frame.method_6940());
    }

    /** Prints the local player's position, on-ground flag and vehicle. */
    private static void where(class_310 client) {
        class_746 p = client.field_1724;
        System.out.println("host: player at " + p.method_19538() + (p.method_24828() ? " on ground" : " in the air")
                + (p.method_5854() == null ? "" : " riding " + p.method_5854().getClass().getSimpleName() + " at "
                        + p.method_5854().method_19538()));
    }

    /** Puts a stack of one of the item (or a block's item) in the player's main hand. */
    private static void hold(class_310 client, String id) {
        class_1799 stack = stack(id);
        client.field_1724.method_5673(class_1304.field_6173, stack);
        System.out.println("host: holding " + stack);
    }

    /** One of the item (or a block's item) with that id, and a custom model number when written id[custom_model_data=N]. */
    private static class_1799 stack(String item) {
        Objects.requireNonNull(class_1802.field_8162);   // the items are registered first, as the game's bootstrap does
        Matcher m = Pattern.compile("([^\\[]+)(?:\\[custom_model_data=(-?\\d+)])?").matcher(item);
        if (!m.matches()) throw new IllegalArgumentException("not an item: " + item);
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", m.group(1));
        class_1799 stack = class_1799.method_57360(null, nbt).orElseThrow(() -> new IllegalArgumentException("no item " + item));
        if (m.group(2) != null) stack.method_57379(class_9334.field_49637, new class_9280(Integer.parseInt(m.group(2))));
        return stack;
    }

    /** A press and release of a mouse button at GUI-scaled x, y. */
    private static void click(class_310 client, double x, double y, int button) {
        var window = client.method_22683();
        long handle = window.method_4490();
        client.field_1729.method_1600(handle, x * window.method_4480() / window.method_4486(),
                y * window.method_4507() / window.method_4502());
        client.field_1729.method_1601(handle, button, 1, 0);
        client.field_1729.method_1601(handle, button, 0, 0);
    }

    /** Prints a screen that opened, with its widgets, so a script can click them by place; and its close. */
    private static void screenOpened(class_437 screen) {
        System.out.println("host: screen " + screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"");
        for (class_364 child : screen.children()) {
            String widget = child.getClass().getSimpleName();
            if (child instanceof class_339 w) {
                widget += " \"" + w.method_25369().getString() + "\" at " + w.method_46426() + " " + w.method_46427()
                        + " size " + w.method_25368() + "x" + w.method_25364();
            }
            System.out.println("host:   " + widget);
        }
        ScreenEvents.remove(screen).register(s -> System.out.println("host: screen " + s.getClass().getSimpleName() + " closed"));
    }

    /**
     * show CLASS FIELD[.FIELD...]: prints a static field, public or not (or what a static no-argument method of that name
     * returns), then the fields it leads to (a map as its keys).
     */
    private static void show(String className, String field) throws ReflectiveOperationException {
        Object value = null;
        Class<?> owner = Class.forName(className);
        for (String name : field.split("\\.")) {
            Field f = null;
            for (Class<?> c = owner; f == null && c != null; c = c.getSuperclass()) {
                f = Arrays.stream(c.getDeclaredFields()).filter(d -> d.getName().equals(name)).findFirst().orElse(null);
            }
            if (f == null && value == null) {
                value = owner.getMethod(name).invoke(null);
            } else {
                if (f == null) throw new NoSuchFieldException(owner.getName() + "." + name);
                f.setAccessible(true);
                value = f.get(value);
            }
            if (value == null) break;
            owner = value.getClass();
        }
        if (value instanceof Map<?, ?> map) value = map.keySet();
        if (value instanceof Collection<?> c) value = c.size() + " " + c;
        if (value instanceof int[] a) value = Arrays.toString(a);
        System.out.println("host: " + className.substring(className.lastIndexOf('.') + 1) + "." + field + " = " + value);
    }
}
