package com.valtavo.center;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.center.stub.Panel;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the system would, against the panel stand-in: `mvn test -Dtest=StartApp`
 * (plain `mvn test` leaves it out). Prints what the screen shows and saves target/act_login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Panel panel = TestSupport.panel();
        try {
            Act_Login activity = Robolectric.buildActivity(Act_Login.class).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("Act_Login shows, with the panel stand-in at " + panel.url() + ":");
            print(root);
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what lets
            // draw() fill it with real pixels.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws if no target folder exists there.
            try (FileOutputStream out = new FileOutputStream("target/act_login.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/act_login.png");
        } finally {
            panel.stop();
        }
    }

    /**
     * Walks the view tree depth first: a visible TextView, which includes EditText and Button,
     * prints its text, or its hint in brackets when the text is empty. A hidden TextView prints
     * nothing, but ViewGroups get no visibility check, so children of a hidden group are still
     * printed.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
