/*
 * A single test to be run alone. It resets the app and removes enable_record so the setting reads
 * its default. It then launches to the main screen and prints the screen's class, toolbar title,
 * tab count and the first tab's empty-list text. Finally it lays out the whole window at a fixed
 * pixel size and draws it into a PNG.
 */
package com.dallavan.callrecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by hand (README): MainActivity under Robolectric, through the splash to the
 * main screen; prints what the screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * NATIVE graphics mode makes Robolectric render real pixels, so the bitmap is not blank.
     * 360x640 dp at xhdpi (2x) is 720x1280 px, the size used below.
     */
    @Test
    public void start() throws Exception {
        TestApp.reset();
        TestApp.prefs().edit().remove("enable_record").commit();
        MainFragment main = TestApp.launchMain();
        View screen = main.getActivity().getWindow().getDecorView();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        TextView empty = TestApp.tab(main, 0).getView().findViewById(R.id.text_no_record);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Toolbar title: " + toolbar.getTitle());
        System.out.println("Tabs: " + tabs.getTabCount());
        System.out.println("Empty list text: " + empty.getText());

        // The window is measured and laid out by hand to the exact pixel size of the configured
        // screen before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
