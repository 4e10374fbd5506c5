/*
 * Boots HomeActivity as the launcher would, waits until MainFragment shows at least one category
 * row, prints the tab titles and category names, and draws the whole window into
 * target/screenshot.png.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does (HomeActivity in Robolectric, against the server in stubs/),
 * prints the tabs and categories shown and writes target/screenshot.png. Run it with
 * `mvn -q test -Dtest=StartApp`; its name keeps it out of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the views are attached
        // and laid out.
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both must hold: the main fragment alone is not enough while categories are still
        // loading.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment
                && !shownCategories(activity).isEmpty(), 10000));
        System.out.println("Tabs: " + tabTitles(activity));
        System.out.println("Categories: " + shownCategories(activity));
        View root = activity.getWindow().getDecorView();
        // The decor view already has its size from the w360dp-h640dp qualifiers, so the bitmap
        // matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    static List<String> tabTitles(HomeActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The category rows of every page, pages in tab order.
     */
    static List<String> shownCategories(HomeActivity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        // An empty list while the pager is absent keeps the wait above polling.
        if (pager == null) {
            return names;
        }
        List<RecyclerView> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child must contain a RecyclerView with id SmsCat.
            pages.add((RecyclerView) pager.getChildAt(i).findViewById(R.id.SmsCat));
        }
        // Sorting by left edge puts pages in tab order, which the pager's child order need not
        // follow.
        pages.sort((a, b) -> Integer.compare(a.getLeft(), b.getLeft()));
        for (RecyclerView page : pages) {
            // Reads only the row views the RecyclerView has attached, so rows not laid out are
            // left out.
            for (int i = 0; i < page.getChildCount(); i++) {
                names.add(((TextView) page.getChildAt(i).findViewById(R.id.text1)).getText().toString());
            }
        }
        return names;
    }
}
