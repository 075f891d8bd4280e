/*
 * Starts MainActivity once under Robolectric with native graphics, prints the URL its web view
 * last loaded and the tree of views, then draws the whole window into a PNG file. It asserts
 * nothing, so it fails only if startup, drawing or the file write throws.
 */
package com.synoto.AndroidAppHub.mc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app: Robolectric stands in for Android. Run alone with mvn test -Dtest=StartApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(100);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which under Maven is the module
        // root.
        File png = new File("target/MainActivity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Only positive ids other than 100 are looked up as resource names; the rest, such as -1
        // for views without an id, print as numbers.
        String id = view.getId() > 0 && view.getId() != 100
                ? view.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + id
                + (view instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) view).getText() : ""));
        // Recursion adds two spaces of indent per level, so the printout shows nesting depth.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
