package de.tornera.mobile.v4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric is the app's host here. AppDriver starts the platform stand-in;
 * Robolectric creates the Application, then AppActivity comes up from its launcher intent. The
 * screen it shows is left in target/start-screen.png and its visible text in target/start-screen.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class Start extends AppDriver {
    @Test public void start() throws Exception {
        launch();
        settle();
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.writeString(Path.of("target", "start-screen.txt"), screenText().replace(" | ", "\n"));
    }
}
