/*
 * Checks importing pictures from the camera and the gallery, and exporting the drawing as a shared
 * PNG. Tests feed in a PNG of a black left part and a white right part; black turns into sand and
 * white does not. The camera and export paths go through content URIs of the app's file provider.
 * A shadow of MediaStore decodes the real stream so that imported pictures carry their pixels.
 */
package com.syrivan.SandArt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportExportTest extends SandTest {
    /**
     * Every URI handed out for the camera photo or the export must carry this authority.
     */
    static final String AUTHORITY = "com.syrivan.SandArt.fileprovider";

    /** A picture, black left of x = dark, white from there on. */
    static Bitmap picture(int cx, int cy, int dark) {
        // ARGB_8888 keeps the full black and white values for the PNG the tests write.
        Bitmap bm = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < cy; ++y)
            for (int x = 0; x < cx; ++x)
                bm.setPixel(x, y, x < dark ? Color.BLACK : Color.WHITE);
        return bm;
    }

    /** The phone's MediaStore decodes the picture; Robolectric's returns a stub bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // Try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void cameraPhotoBecomesSand() throws Exception {
        start();
        // Registers an activity for the capture intent so that it resolves on the test's package
        // manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        click(R.id.import_cam);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera must write its photo to the location the app gives in EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // The camera writes its photo to the given file and reports success.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // A 200 x 100 picture, black in its left 100 columns.
            picture(200, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The system may recreate the activity while the camera is in front.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        int[] p = pixels();
        // Centred on 800 x 480, the picture spans x 300 to 500 and y 190 to 290. Black at x 350
        // becomes sand, white at x 450 stays bare, and x 250 lies outside the picture.
        assertTrue(alpha(p, 350, 240) > 0);
        assertEquals(0, alpha(p, 450, 240));
        assertEquals(0, alpha(p, 250, 240));
        // An undo right after the import leaves the imported sand as it is.
        click(R.id.undo);
        assertArrayEquals(p, pixels());
    }

    @Test
    public void galleryPictureBecomesSandAndCancelKeepsTheCanvas() throws Exception {
        start();
        touch(700, 100);
        int[] drawn = pixels();
        click(R.id.import_img);
        // Neutral skips saving the drawing before the pick.
        clickDialog(DialogInterface.BUTTON_NEUTRAL); // don't save
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick leaves the canvas untouched.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertArrayEquals(drawn, pixels());

        click(R.id.import_img);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(200, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked picture arrives as the data URI of the result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        int[] p = pixels();
        assertTrue(alpha(p, 350, 240) > 0);
        assertEquals(0, alpha(p, 450, 240));
        // The sand from the earlier tap at (700, 100) is gone, so the import replaces the canvas.
        assertEquals(0, alpha(p, 700, 100));
    }

    @Test
    public void largerPictureIsScaledDownKeepingAspectSmallerIsCentred() {
        start();
        // The scale is the smaller of 800 / 1600 and 480 / 480, so 0.5, which gives 800 x 240.
        // Centring puts it at rows (480 - 240) / 2 = 120 to 360. Each check sits 10 rows inside or
        // outside an edge, clear of the 2-pixel window alpha reads.
        App.gApp.m_Sand.Sandize(picture(1600, 480, 1600)); // scaled to 800 x 240, rows 120 to 360
        int[] p = pixels();
        assertEquals(0, alpha(p, 400, 110));
        assertTrue(alpha(p, 400, 130) > 0);
        assertTrue(alpha(p, 10, 240) > 0 && alpha(p, 790, 240) > 0);
        assertTrue(alpha(p, 400, 350) > 0);
        assertEquals(0, alpha(p, 400, 370));

        // A 40 x 40 picture is not enlarged; centred, it spans x (800 - 40) / 2 = 380 to 420 and y
        // 220 to 260.
        App.gApp.m_Sand.Sandize(picture(40, 40, 40)); // 380 to 420, 220 to 260
        p = pixels();
        assertTrue(alpha(p, 400, 240) > 0);
        assertEquals(0, alpha(p, 370, 240));
        assertEquals(0, alpha(p, 400, 270));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the background for real
    public void exportSharesAPngOfTheDrawingOverTheBackground() throws Exception {
        start();
        touch(400, 240);
        Bitmap drawing = frame();
        click(R.id.export);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            png = BitmapFactory.decodeStream(in);
        }
        // No sand is drawn at (5, 5), so the export shows the bare background colour there.
        assertEquals(Sand.m_clrBk, png.getPixel(5, 5));
        int sand = drawing.getPixel(400, 240), a = Color.alpha(sand);
        assertTrue(a > 0);
        // Blends the sand over the opaque background by alpha; for example, red 200 at a = 128
        // over red 0 gives 200 * 128 / 255 = 100.
        int expected = Color.rgb(
                (Color.red(sand) * a + Color.red(Sand.m_clrBk) * (255 - a)) / 255,
                (Color.green(sand) * a + Color.green(Sand.m_clrBk) * (255 - a)) / 255,
                (Color.blue(sand) * a + Color.blue(Sand.m_clrBk) * (255 - a)) / 255);
        int got = png.getPixel(400, 240);
        // A tolerance of 3 allows for rounding in the blend.
        assertEquals(Color.red(expected), Color.red(got), 3);
        assertEquals(Color.green(expected), Color.green(got), 3);
        assertEquals(Color.blue(expected), Color.blue(got), 3);
    }
}
