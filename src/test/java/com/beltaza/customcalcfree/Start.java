/*
 * Launches Main and presses the keys named in the space-separated keys property, turning plain
 * ASCII names into the keypad's own captions first. It then prints the Y and X registers and one
 * line of captions per keyboard. The window is drawn into a bitmap and saved as a PNG at the png
 * property's path, or at target/screen.png when that property is unset.
 */
package com.beltaza.customcalcfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The app's start under Robolectric (README): launches the calculator screen, presses the keys of
 * -Dkeys, prints the display and the key captions, and writes a picture of the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    /**
     * The keys property can be typed in plain ASCII. Names found here become the keypad's
     * captions, and all other names pass through unchanged.
     */
    static final Map<String, String> ASCII = Map.of("-", "−", "*", "×", "/", "÷", "x<>y", "x↔y", "BS", "⌫");

    @Test
    public void start() throws Exception {
        startMain();
        // An unset or blank property splits into one empty string, which the isEmpty check skips.
        for (String k : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!k.isEmpty()) press(ASCII.getOrDefault(k, k));
        }
        System.out.println("Y: " + y());
        System.out.println("X: " + x());
        String[] names = {"Main keys", "Sheet 1", "Sheet 2", "Sheet 3"};
        int[] firstIds = {R.id.MainBut00, R.id.Sh1Button00, R.id.Sh2Button00, R.id.Sh3Button00};
        for (int k = 0; k < 4; k++) {
            StringBuilder line = new StringBuilder(names[k] + ":");
            // Each line reads views upward from the first id and stops at the first id that is not
            // a TextView, or is absent, so no keyboard length is needed.
            for (int i = 0; main.findViewById(firstIds[k] + i) instanceof TextView; i++) {
                line.append(" [").append(((TextView) main.findViewById(firstIds[k] + i)).getText()).append(']');
            }
            System.out.println(line);
        }
        View screen = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is made absolute so that the printed location does not depend on the working
        // directory.
        File file = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file);
    }
}
