// Stand-in for Minecraft 1.21.1's ScreenshotRecorder (net.minecraft.client.util.ScreenshotRecorder): records requested screenshots; no pixels are read.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class class_318 {
    private static final List<File> SAVED = new CopyOnWriteArrayList<>();

    private class_318() {}

    /** saveScreenshot: records the target file under gameDirectory/screenshots and reports it like the game does. */
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
        File file = new File(new File(gameDirectory, "screenshots"), fileName);
        SAVED.add(file);
        if (messageReceiver != null) messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
    }
}
