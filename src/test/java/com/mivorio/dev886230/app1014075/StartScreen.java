package com.mivorio.dev886230.app1014075;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a screen as the launcher would, with {@link AppHost} doing the device's part, lets it
 * load, writes a PNG of it to target/&lt;screen&gt;.png and prints the texts it shows. Not a test: the
 * README's start command runs it, naming the screen with -Dscreen=Audio574027 or Audio574028.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Without -Dscreen this starts Audio574027; the name is looked up in this package, so an
        // unknown one fails with ClassNotFoundException.
        String screen = System.getProperty("screen", "Audio574027");
        AppHost host = new AppHost();
        try {
            // MAIN with LAUNCHER is the intent a launcher sends, so the screen sees the same start
            // intent as on a device.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class), launch).setup().get();
            host.settle();
            // An expandable playlist comes from its server a moment later: the start waits for the list.
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            host.settle();
            View root = activity.getWindow().getDecorView();
            // 411 x 731 are the sizes in @Config; they equal pixels only at density 1.
            root.measure(View.MeasureSpec.makeMeasureSpec(411, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(731, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 411, 731);
            Bitmap bitmap = Bitmap.createBitmap(411, 731, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws
            // FileNotFoundException.
            File png = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + " drawn to " + png.getPath() + "; it shows:");
            printTexts(root);
        } finally {
            // The host is stopped even when loading times out or drawing fails.
            host.stop();
        }
    }

    /**
     * Depth first; a view that is not VISIBLE hides its whole subtree, and empty texts are
     * skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
