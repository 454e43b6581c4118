/*
 * Checks drawing on the canvas through taps on the sand view. It covers how far a brush spreads
 * its grains, how the radius 50 tool clears a disc and pushes sand outward, colour choice, undo
 * toggling and clipping at the edges. Each test starts the activity with the SandTest helpers,
 * picks a tool from a pop-up, taps, then reads a rendered frame back as a pixel array.
 */
package com.syrivan.SandArt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

public class DrawTest extends SandTest {
    /** Farthest sand grain from (x, y), checking that every grain has the sand colour. */
    int reach(int[] p, int x, int y) {
        // Starting at -1 makes a canvas with no sand return -1, which fails every caller's lower
        // bound.
        int max = -1;
        for (int i = 0; i < p.length; ++i) {
            if (Color.alpha(p[i]) > 0) {
                assertEquals(Sand.m_clrSand, p[i] & 0xFFFFFF);
                // Index i is column i % CX and row i / CX; for example i = 240 * 800 + 410 is
                // (410, 240), at distance 10 from (400, 240).
                max = Math.max(max, (int) Math.hypot(i % CX - x, i / CX - y));
            }
        }
        return max;
    }

    /**
     * The tools sit in the pop-up that the sand button opens, so it is clicked first.
     */
    void tool(int id) {
        click(R.id.sand);
        clickPopup(id);
    }

    @Test
    public void brushPutsSandAroundTheTouchAndABiggerBrushReachesFarther() {
        start();
        tool(R.id.sand3); // radius 20
        touch(400, 240);
        int small = reach(pixels(), 400, 240);
        // The extra two pixels beyond the radius allow for the grains' jitter.
        assertTrue(small > 10 && small <= 22);

        click(R.id.newdraw);
        tool(R.id.sand1); // radius 100
        touch(400, 240);
        int big = reach(pixels(), 400, 240);
        assertTrue(big > 50 && big <= 102);
    }

    @Test
    public void thumbClearsADiscAndPushesSandOutOnEverySide() {
        start();
        tool(R.id.sand0);
        // Two taps lay the sand thickly enough that the pushed ring shows a clear rise in alpha.
        touch(400, 240);
        touch(400, 240);
        int[] before = pixels();
        tool(R.id.color2); // radius 50
        touch(400, 240);
        int[] after = pixels();

        int[] pushed = new int[4];
        for (int i = 0; i < after.length; ++i) {
            int dx = i % CX - 400, dy = i / CX - 240;
            double d = Math.hypot(dx, dy);
            // Inside radius 48 must be bare; the ring from 52 to 56 must gain alpha. Points within
            // 4 pixels of either axis are skipped, so each counted point lies clearly in one
            // quadrant.
            if (d < 48)
                assertEquals(0, Color.alpha(after[i]));
            else if (d > 52 && d < 56 && Math.abs(dx) > 4 && Math.abs(dy) > 4
                    && Color.alpha(after[i]) > Color.alpha(before[i]))
                ++pushed[(dx > 0 ? 1 : 0) + (dy > 0 ? 2 : 0)];
        }
        // Every quadrant needs more than 10 lifted pixels, so sand pushed to one side only fails.
        for (int n : pushed)
            assertTrue(n > 10);
    }

    @Test
    public void chosenColourColoursNewSandAndTheFillButton() {
        start();
        click(R.id.fill);
        clickPopup(R.id.clr2);
        // The fill button's background shows the chosen colour.
        assertEquals(0xFF00FF00, ((ColorDrawable) activity.findViewById(R.id.fill).getBackground()).getColor());
        touch(400, 240);
        int[] p = pixels();
        assertTrue(Color.alpha(p[240 * CX + 400]) > 0);
        assertEquals(0x00FF00, p[240 * CX + 400] & 0xFFFFFF);
        // Picks clr0 again after the checks.
        click(R.id.fill);
        clickPopup(R.id.clr0);
    }

    @Test
    public void undoRestoresTheCanvasBeforeTheStrokeAndASecondUndoRedoesIt() {
        start();
        touch(300, 240);
        int[] first = pixels();
        touch(500, 240);
        int[] second = pixels();
        // The first undo returns the canvas to its state before the second tap; the second undo
        // brings that tap back.
        click(R.id.undo);
        assertArrayEquals(first, pixels());
        click(R.id.undo);
        assertArrayEquals(second, pixels());
    }

    @Test
    public void grainsAtTheEdgeAreDroppedWithoutWrappingAndAlphaStopsAt0xFF() {
        start();
        // A tap at (1, 1) with a 200 brush throws grains past the top and left edges. Wrapping in
        // the flat pixel array would put them in the row's last column, which is checked below.
        touch(1, 1); // brush radius 200
        tool(R.id.sand4);
        // Forty taps on one spot stack the sand, and the check below expects its alpha to reach
        // exactly 0xFF.
        for (int i = 0; i < 40; ++i)
            touch(400, 240);
        int[] p = pixels();
        for (int x = 0; x < CX; ++x)
            assertEquals(0, Color.alpha(p[x]));
        for (int y = 0; y < CY; ++y)
            assertEquals(0, Color.alpha(p[y * CX + CX - 1]));
        assertTrue(Color.alpha(p[CX + 1]) > 0);
        assertEquals(0xFF, alpha(p, 400, 240));
    }
}
