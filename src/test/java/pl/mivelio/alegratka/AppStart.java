/*
 * Launches the app's launcher activity, clicks through the first screen to the main screen, then
 * presses back, saving a PNG and printing the shown text of each screen reached. Each step builds
 * the next activity from the intent the previous one started, so no activity class is named.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import pl.renmenix.alegratka.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as a phone would, against the API stand-in, and leaves a picture of each
 * screen it reaches in target/screens/ and the texts it shows on standard output.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTest {

    @Test
    public void start() throws Exception {
        // The launcher class is taken from the package manager's launch intent, so the test
        // follows whichever activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        show(launcher, "1-start");
        launcher.findViewById(R.id.act_onboarding__next_button).performClick();

        // The onboarding button's click starts the main screen, whose class is again read from the
        // intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        final Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Waits until the grid shows any text, so the second picture includes loaded content.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(main.findViewById(R.id.main_announcements__grid_view)).length() > 0;
            }
        });
        show(main, "2-categories");
        // The back press is taken on the main screen itself, and the third picture records where
        // it lands.
        main.onBackPressed();
        show(main, "3-for-you");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw. Native graphics mode lets draw render real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use and does nothing once it exists.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n" + shownText(root));
    }
}
