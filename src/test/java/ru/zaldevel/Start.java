/*
 * Launches the app through the manifest's launcher activity. It waits for the splash to finish and
 * hand over to the next screen, and checks that this screen is the catalog once a folder name has
 * loaded. It also prints the screen's class, title and texts, and saves a PNG of the window.
 */
package ru.zaldevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start (README): the launcher activity of the manifest goes from the splash to the
 * catalog; the screen is printed and written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void launcherLeadsToCatalogWithFolders() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.zaldevel");
        // The class comes from the launch intent, so the test follows whichever activity the
        // manifest marks as launcher; setup takes that activity through create, start, resume and
        // visible.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        waitUntil(splash::isFinishing);
        Activity screen = next(splash);
        // The folder list loads after the screen opens, so the test waits for one folder's name to
        // appear.
        waitUntil(() -> texts(screen).contains("Биохимия крови"));
        List<String> texts = texts(screen);
        System.out.println("Activity: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        System.out.println("Texts: " + texts);
        View root = screen.getWindow().getDecorView();
        // Native graphics mode makes drawing the decor view into this bitmap produce real pixels
        // at the view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG is lossless, so the quality value of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The check compares simple names, so any class named CatalogActivity passes.
        assertTrue(screen.getClass().getSimpleName().equals("CatalogActivity"));
    }
}
