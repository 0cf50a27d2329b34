/*
 * Launches the app in native graphics mode, so drawing produces real pixels, prints each category
 * label in the grid and writes a PNG of the whole window to target/start.png.
 */
package com.myapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as a user would: mvn -q test -Dtest=StartApp. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        System.out.println("Categories on the screen:");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each grid item is cast to TextView, so an item that is not a bare label would throw
            // here.
            System.out.println("  " + ((TextView) row(grid, i)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
