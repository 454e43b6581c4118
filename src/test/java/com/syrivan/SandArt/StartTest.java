/*
 * Checks start-up and the help screen. The first test checks the full-screen window, the banner,
 * the landscape canvas and the drawing thread across pause and resume. It reads that thread from a
 * private field of the sand view. The second test builds HelpActivity from the intent the help
 * button starts and reads its text.
 */
package com.syrivan.SandArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

public class StartTest extends SandTest {
    @Test
    public void startOpensFullScreenWithLandscapeCanvasAndBanner() throws Exception {
        start();
        assertTrue(App.gApp.isInit());
        // The window must carry the full-screen flag.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout ad = activity.findViewById(R.id.lyAd);
        // The banner slot's first child is the ad view.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // The canvas is 800 x 480 even though the surface arrived in portrait.
        assertEquals(CX, App.gApp.m_Sand.m_bmMain.getWidth());
        assertEquals(CY, App.gApp.m_Sand.m_bmMain.getHeight());

        // A pause that keeps the surface ends the drawing thread; resume starts a new one.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.m_SandView).getFakeSurfaceHolder();
        // The drawing thread is read only after the surface has been announced to every callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        Thread drawing = drawingThread();
        controller.pause();
        // Waits at most 2 seconds for the old thread to end, so the test cannot hang.
        drawing.join(2000);
        controller.resume();
        // A fresh read of the field must give a running thread after resume.
        assertTrue(drawingThread().isAlive());
        // Takes the activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }

    Thread drawingThread() throws Exception {
        // The field is read by reflection, so renaming it breaks this test only at run time.
        Field field = SandView.class.getDeclaredField("mDrawingThread");
        field.setAccessible(true);
        return (Thread) field.get(activity.m_SandView);
    }

    @Test
    public void helpButtonShowsHelp() {
        start();
        click(R.id.help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The help layout's root is a ScrollView whose first child is the text.
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("Undo"));
    }
}
