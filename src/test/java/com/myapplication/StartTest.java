/*
 * Launches the app and checks that the category grid holds exactly three items labelled Pop, Rock
 * and Classical, in that order, reading each item through row as a TextView.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class StartTest extends AppHost {

    @Test
    public void startShowsTheCategoriesOfSettingsInTheGrid() throws Exception {
        MainActivity activity = launch();
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Pop", ((TextView) row(grid, 0)).getText().toString());
        assertEquals("Rock", ((TextView) row(grid, 1)).getText().toString());
        assertEquals("Classical", ((TextView) row(grid, 2)).getText().toString());
    }
}
