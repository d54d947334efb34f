/*
 * Builds and shows MainActivity, polls the main looper until the card list has rows, prints the
 * screen title and each card's title, then draws the decor view into a PNG. The polling has to
 * finish first, because both later steps read the list's laid-out children.
 */
package telnotia.babynames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import telnotia.babynames.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app under Robolectric, its host here, prints the main screen and
 * writes a screenshot of it to target/main-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView cards = activity.findViewById(R.id.card_list);
        // Gives up after 100 rounds of 100 ms, about ten seconds. If that runs out, it carries on
        // and prints no cards.
        for (int i = 0; i < 100 && (cards.getAdapter() == null || cards.getChildCount() == 0); i++) {
            Thread.sleep(100);
            // Sleeping lets background work finish, and idle then runs whatever it posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < cards.getChildCount(); i++) {
            System.out.println("Card: " + ((TextView) cards.getChildAt(i).findViewById(R.id.txt_title)).getText());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
