/*
 * Holds process-wide state reached through the static gApp. init records the Activity, the screen
 * size from its display metrics, a time-seeded random generator and a SaveLoad for the given file
 * name, and it must run before the static helpers, because they all go through gApp's Activity or
 * the shared generator. The helpers load drawable bitmaps by name or id, draw random ints, and
 * write a bitmap to a file and announce it to the media scanner. requestExit undoes the init flag
 * and generator and finishes the Activity.
 */
package com.syrivan.SandArt;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class App {
    public final static int K_nVer = 6;

    /**
     * Static, created in init and set to null by requestExit, so Rand works only between those two
     * calls.
     */
    private static Random m_Rand;
    public static MyApp gApp = new MyApp();
    private int cxScreen;
    private int cyScreen;
    protected Activity mActivity;
    /**
     * MainActivity.onResume checks this through isInit to decide whether init must run again.
     */
    private boolean bInit = false;
    private SaveLoad m_SaveLoad;

    void init(Activity act, String sFile) {
        bInit = true;
        mActivity = act;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        cxScreen = displayMetrics.widthPixels;
        cyScreen = displayMetrics.heightPixels;

        m_Rand = new Random(System.currentTimeMillis());
        m_SaveLoad = new SaveLoad(act, sFile);
    }

    public boolean isInit() {
        return bInit;
    }

    Activity getActivity() {
        return mActivity;
    }

    int GetScrCx() {
        return cxScreen;
    }

    int GetScrCy() {
        return cyScreen;
    }

    /**
     * Searches the Activity's own package; Resources.getIdentifier returns 0 when no resource of
     * that name and type exists.
     */
    static int GetResID(String strImage, String strType) {
        return gApp.getActivity().getResources().getIdentifier(strImage, strType, gApp.getActivity().getPackageName());
    }

    static Bitmap LoadBitmap(String sImage) {
        return LoadBitmap(GetResID(sImage, "drawable"));
    }

    static Bitmap LoadBitmap(int nBmpID) {
        Resources resources = gApp.getActivity().getResources();
        return BitmapFactory.decodeResource(resources, nBmpID);
    }

    /**
     * The result lies in [min, max): Rand(2, 5) draws nextInt(3), giving 0 to 2, plus 2, so 2 to
     * 4. max must exceed min, or nextInt throws.
     */
    static int Rand(int min, int max) {
        return m_Rand.nextInt(max - min) + min;
    }

    public static void galleryAddPic(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        gApp.getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true only when compressing and closing both succeed. A false result from compress is
     * turned into an IOException so that the outer catch shows the toast and returns false.
     */
    public static boolean saveImage(final Bitmap bitmap, final File saveTo) {
        try {
            OutputStream fOut = new FileOutputStream(saveTo.getCanonicalPath());
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut))
                throw new IOException("Failed to save image");
            try {
                galleryAddPic(saveTo);
                fOut.close();
            } catch (final IOException e) {
                Toast.makeText(gApp.getActivity(), "Failed to save image", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (final Exception e) {
            Toast.makeText(gApp.getActivity(), "Failed to save image", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public void requestExit() {
        bInit = false;
        m_Rand = null;
        mActivity.finish();
    }

    public SaveLoad getSaveLoad() {
        return m_SaveLoad;
    }
}
