package com.syrivan.SandArt;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Launches MainActivity as the phone does and drives it through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class SandTest {
    /**
     * Pixel arrays are row-major with a stride of CX.
     */
    static final int CX = 800, CY = 480;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start() {
        // setup() runs create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The surface arrives in portrait; the canvas is made landscape.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.m_SandView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, 0, CY, CX);
    }

    @After
    public void exit() {
        // Ends what start() began so that the next test starts afresh; it is skipped when the App
        // never initialised.
        if (App.gApp.isInit())
            App.gApp.requestExit();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the button with this id in the pop-up the last click opened. */
    void clickPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the button posted, so that assertions see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int x, int y) {
        long t = SystemClock.uptimeMillis();
        View view = activity.m_SandView;
        // Down and up at the same time and place make a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Renders one frame as the drawing thread does and returns the canvas' bitmap. */
    Bitmap frame() {
        // The scratch canvas is discarded; the result is read from m_bmMain.
        activity.m_SandView.Render(new Canvas(Bitmap.createBitmap(CX, CY, Bitmap.Config.ARGB_8888)));
        return App.gApp.m_Sand.m_bmMain;
    }

    /** Highest alpha around (x, y): the grains' jitter and overlapping dots leave single pixels lighter. */
    static int alpha(int[] p, int x, int y) {
        int max = 0;
        // Callers must keep (x, y) at least 2 pixels inside the canvas. At x = 1, for instance, dx
        // = -2 reads the last pixel of the row above.
        for (int dy = -2; dy <= 2; ++dy)
            for (int dx = -2; dx <= 2; ++dx)
                max = Math.max(max, Color.alpha(p[(y + dy) * CX + x + dx]));
        return max;
    }

    int[] pixels() {
        int[] p = new int[CX * CY];
        // The stride CX matches the row-major indexing used by the tests.
        frame().getPixels(p, 0, CX, 0, 0, CX, CY);
        return p;
    }
}
