// Stand-in for Minecraft 1.21.1's MinecraftClient (net.minecraft.client.MinecraftClient): the client singleton with its world, player, options, screen, task queue and tick; renders nothing.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    /** world: the world the player is in, or null outside a world. */
    public class_638 field_1687;
    /** options. */
    public final class_315 field_1690;
    /** runDirectory. */
    public final File field_1697;
    /** cameraEntity. */
    public class_1297 field_1719;
    /** player: the local player, or null outside a world. */
    public class_746 field_1724;
    /** currentScreen. */
    public class_437 field_1755;
    /** interactionManager. */
    public class_636 field_1761;
    /** crosshairTarget. */
    public class_239 field_1765;
    /** textRenderer. */
    public final class_327 field_1772;
    /** gameRenderer. */
    public final class_757 field_1773;
    /** worldRenderer. */
    public final class_761 field_1769;
    /** mouse. */
    public final class_312 field_1729;
    /** keyboard. */
    public final class_309 field_1774;

    private final class_1041 window;
    private final class_1144 soundManager = new class_1144();
    private final class_340 debugHud = new class_340();
    private final TickCounter renderTickCounter;
    private final class_324 blockColors;
    private final class_276 framebuffer;
    private final class_1060 textureManager;
    private final class_776 blockRenderManager;
    private final class_1092 bakedModelManager;
    private final class_898 entityRenderDispatcher;
    private final class_4599 bufferBuilders;
    private final class_824 blockEntityRenderDispatcher;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int runningTasks;
    private volatile Thread thread;
    private volatile boolean running = true;
    private boolean windowFocused = true;

    /** A client whose thread is the calling thread and whose game directory is the working directory. */
    public class_310() {
        this(new File("."));
    }

    public class_310(File runDirectory) {
        instance = this;
        this.thread = Thread.currentThread();
        this.field_1697 = runDirectory;
        this.field_1690 = new class_315();
        this.window = new class_1041(1L, 854, 480);
        this.field_1774 = new class_309(this);
        this.field_1729 = new class_312(this);
        this.field_1772 = new class_327();
        this.field_1773 = new class_757(this);
        this.renderTickCounter = new TickCounter();
        this.blockColors = new class_324();
        this.framebuffer = new class_276();
        this.textureManager = new class_1060();
        this.bakedModelManager = new class_1092();
        this.blockRenderManager = new class_776(bakedModelManager.method_4743());
        this.entityRenderDispatcher = new class_898();
        this.bufferBuilders = new class_4599();
        this.blockEntityRenderDispatcher = new class_824();
        this.field_1769 = new class_761(this, entityRenderDispatcher, blockEntityRenderDispatcher, bufferBuilders);
    }

    /** getInstance: the running client (created on first use in the stand-in). */
    public static synchronized class_310 method_1551() {
        if (instance == null) new class_310();
        return instance;
    }

    // ── world and player ──

    /**
     * Stand-in addition (in place of joinWorld and the login packets): enters the world with the given local player,
     * which becomes the camera entity and is added to the world; a fresh interaction manager is made for its
     * network handler. Passing nulls leaves the world.
     */
    public void joinWorld(class_638 world, class_746 player) {
        this.field_1687 = world;
        this.field_1724 = player;
        this.field_1719 = player;
        this.field_1765 = null;
        if (world != null && player != null) {
            world.method_53875(player);
            this.field_1761 = new class_636(this, player.field_3944);
        } else {
            this.field_1761 = null;
        }
    }

    /** getCameraEntity. */
    public class_1297 method_1560() {
        return field_1719;
    }

    /** setCameraEntity. */
    public void method_1504(class_1297 entity) {
        this.field_1719 = entity;
    }

    /** getNetworkHandler: the local player's connection, or null outside a world. */
    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    // ── screens ──

    /**
     * setScreen: the old screen is told it was removed (then Fabric's remove event); the new one is sized and built
     * between Fabric's before-init and after-init events.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) {
            old.method_25432();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        field_1755 = screen;
        if (screen != null) {
            class_304.unpressAll();
            int w = window.method_4486(), h = window.method_4502();
            ScreenEvents.BEFORE_INIT.invoker().beforeInit(this, screen, w, h);
            screen.method_25423(this, w, h);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, w, h);
        }
    }

    /** isPaused: a screen that pauses the game is open. */
    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    // ── thread and tasks ──

    /** isOnThread: the caller is the client thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** execute: runs at once on the client thread, otherwise queued for the next {@link #runTasks()}. */
    @Override
    public void execute(Runnable task) {
        if (runningTasks > 0 || !method_18854()) tasks.add(task);
        else task.run();
    }

    /** Stand-in addition (runTasks): runs every queued task on the calling thread, in order. */
    public void runTasks() {
        runningTasks++;
        try {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
        } finally {
            runningTasks--;
        }
    }

    /** Stand-in addition: makes the calling thread the client thread (for a harness that runs the client elsewhere). */
    public void bindThread() {
        this.thread = Thread.currentThread();
    }

    /**
     * Stand-in addition (one client tick): Fabric's START_CLIENT_TICK, queued tasks, the open screen's tick, the
     * crosshair target, key and mouse bindings (perspective, attack, use, block breaking), unless paused the game
     * renderer, the world renderer, the world's time and entities, sounds, then END_CLIENT_TICK.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (field_1755 != null) field_1755.method_25393();
        field_1773.method_3190(1.0F);
        if (field_1755 == null && field_1724 != null) method_1508();
        boolean paused = method_1493();
        if (!paused && field_1687 != null) {
            field_1773.method_3182();
            field_1769.method_3252();
            field_1687.tickTime();
            field_1687.tickEntities();
        }
        soundManager.tick(paused);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** handleInputEvents. */
    private void method_1508() {
        while (field_1690.field_1824.method_1436()) field_1690.method_31043(field_1690.method_31044().method_31036());
        while (field_1690.field_1886.method_1436()) method_1536();
        while (field_1690.field_1904.method_1436()) method_1583();
        method_1590(field_1690.field_1886.method_1434());
    }

    /** doAttack: the mod's mixin claims attacks; the stand-in has no vanilla attack of its own. */
    private boolean method_1536() {
        return false;
    }

    /** doItemUse: the mod's mixin claims item use; the stand-in has no vanilla use of its own. */
    private void method_1583() {
    }

    /** handleBlockBreaking: when not breaking, any block breaking in progress is cancelled. */
    private void method_1590(boolean breaking) {
        if (!breaking && field_1761 != null) field_1761.method_2925();
    }

    /** scheduleStop. */
    public void method_1592() {
        running = false;
    }

    /** isRunning. */
    public boolean method_22108() {
        return running;
    }

    // ── window ──

    /** getWindow. */
    public class_1041 method_22683() {
        return window;
    }

    /** isWindowFocused. */
    public boolean method_1569() {
        return windowFocused;
    }

    /** onWindowFocusChanged. */
    public void method_15995(boolean focused) {
        this.windowFocused = focused;
    }

    // ── owned services ──

    /** getSoundManager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getDebugHud. */
    public class_340 method_53526() {
        return debugHud;
    }

    /** getRenderTickCounter. */
    public class_9779 method_60646() {
        return renderTickCounter;
    }

    /** getBlockColors. */
    public class_324 method_1505() {
        return blockColors;
    }

    /** getFramebuffer. */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getTextureManager. */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getBlockRenderManager. */
    public class_776 method_1541() {
        return blockRenderManager;
    }

    /** getBakedModelManager. */
    public class_1092 method_1554() {
        return bakedModelManager;
    }

    /** getEntityRenderDispatcher. */
    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getBufferBuilders. */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getBlockEntityRenderDispatcher. */
    public class_824 method_31975() {
        return blockEntityRenderDispatcher;
    }

    /** The render tick counter: partial tick between client ticks, set by the harness (1.0 unless set). */
    private static final class TickCounter implements class_9779 {
        private volatile float tickDelta = 1.0F;
        private volatile float lastFrameDuration = 1.0F;

        @Override
        public float method_60636() {
            return lastFrameDuration;
        }

        @Override
        public float method_60637(boolean ignoreFreeze) {
            return tickDelta;
        }
    }
}
