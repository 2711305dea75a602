/*
 * Robolectric tests of the launched screen's layout: the action bar title, three resource rows
 * with the current one in the row_current colour, the five player buttons, and how an
 * AspectRatioImageView measures when its parentId names a view that is not one of its ancestors.
 */
package com.garvevik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launcherOpensTheSoundboardWithTheResourceTracksAndTheCurrentOneMarked() {
        Activity activity = Start.launch();
        assertEquals("War Soundboard",
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Fire at will",
                ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        // The current track is marked.
        assertEquals(activity.getColor(R.color.row_current),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // Row 0, the current track after launch, has the row_current colour, while row 1 keeps
        // row_normal.
        assertEquals(activity.getColor(R.color.row_normal),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // All five transport controls must be in the layout.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void headerArtWhoseParentIdNoAncestorCarriesSizesAsWithout() {
        Activity activity = Start.launch();
        View header = activity.findViewById(R.id.header_art);
        // Built with widthRatio 0.5 and a parentId naming the recycler, which is not an ancestor
        // because the view is added beside the header.
        AspectRatioImageView art = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "width")
                .addAttribute(android.R.attr.src, "@drawable/header_art")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) header.getParent()).addView(art);
        // Start.list lays the window out again, so the added view gets measured.
        Start.list(activity);
        // It must measure to the existing header's height, so a parentId without a matching
        // ancestor leaves its size as the header's.
        assertEquals(header.getMeasuredHeight(), art.getMeasuredHeight());
    }
}
