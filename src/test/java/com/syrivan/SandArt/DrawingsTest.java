/*
 * Checks saving, loading and deleting drawings and the prompt before a new drawing. Tests save
 * into numbered files under the app's files folder, read names back with Sand.getName, and drive
 * the dialogs through their buttons. openList builds the load screen from the intent the load
 * button starts, so its list can be tapped. The dirty flag on the shared Sand shows whether the
 * canvas holds unsaved changes.
 */
package com.syrivan.SandArt;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawingsTest extends SandTest {
    /**
     * The unsigned shift leaves only the alpha byte, so any pixel with alpha above zero counts as
     * sand.
     */
    boolean empty(int[] p) {
        for (int c : p)
            if (c >>> 24 != 0)
                return false;
        return true;
    }

    /** Types the name into the open name dialog and presses OK. */
    void name(String name) {
        // The title check makes sure the text goes into the name prompt and not some other dialog.
        assertEquals("Name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        clickDialog(BUTTON_POSITIVE);
    }

    File saved(int n) {
        // Each save takes the next number, so the first save is save0 and the second is save1.
        return new File(activity.getFilesDir(), "sandart/2/save/save" + n + ".sav");
    }

    ListView openList() {
        click(R.id.load);
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = load.findViewById(R.id.listView);
        // Lays out the rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        return list;
    }

    List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i)
            names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void saveWritesTheNameAndCanvasToTheNextFreeFile() {
        start();
        touch(400, 240);
        click(R.id.save);
        name("Dunes");
        assertEquals("Dunes", Sand.getName(saved(0)));
        // The fixed fields add up to 27 bytes and each pixel takes 4, so 27 + 800 * 480 * 4 =
        // 1,536,027 bytes.
        assertEquals(4 + 4 + 2 + 5 + 4 + 4 + 4 + CX * CY * 4, saved(0).length());
        assertFalse(App.gApp.m_Sand.isDirty());

        click(R.id.save);
        // The 24-character name is cut to its first 20 characters.
        name("A name of twenty-five ch");
        assertEquals("A name of twenty-fiv", Sand.getName(saved(1)));
    }

    @Test
    public void failedSaveSaysSoAndKeepsTheDrawing() throws Exception {
        start();
        touch(400, 240);
        int[] drawn = pixels();
        File folder = saved(0).getParentFile();
        // Replacing the save folder with a plain file makes the next write fail.
        assertTrue(folder.delete() && folder.createNewFile());
        click(R.id.newdraw);
        // The positive button chooses to save before clearing.
        clickDialog(BUTTON_POSITIVE);
        name("Lost");
        assertEquals("Failed to save drawing", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(drawn, pixels());
        // After a failed save the canvas is kept and still counts as unsaved.
        assertTrue(App.gApp.m_Sand.isDirty());
    }

    @Test
    public void newDrawingAsksFirstWhenChanged() {
        start();
        touch(400, 240);
        int[] drawn = pixels();
        click(R.id.newdraw);
        assertEquals("Do you want to save your drawing?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Negative cancels, so the drawing stays.
        clickDialog(BUTTON_NEGATIVE);
        assertArrayEquals(drawn, pixels());

        click(R.id.newdraw);
        // Neutral discards the drawing and clears the canvas.
        clickDialog(BUTTON_NEUTRAL);
        assertTrue(empty(pixels()));

        touch(400, 240);
        click(R.id.newdraw);
        // Positive saves under the typed name, then clears.
        clickDialog(BUTTON_POSITIVE);
        name("Kept");
        assertEquals("Kept", Sand.getName(saved(0)));
        assertTrue(empty(pixels()));

        // Saved, so unchanged: a new drawing clears at once.
        touch(400, 240);
        click(R.id.save);
        name("Saved");
        // The number of shown dialogs is noted first, so any new prompt would raise it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.newdraw);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(empty(pixels()));
    }

    @Test
    public void loadListsTheSavedNamesAndPutsTheTappedDrawingBack() {
        start();
        // No saves yet, so the list starts empty.
        assertEquals(0, openList().getAdapter().getCount());

        touch(200, 240);
        int[] first = pixels();
        click(R.id.save);
        name("First");
        touch(600, 240);
        click(R.id.save);
        name("Second");
        click(R.id.newdraw);

        ListView list = openList();
        List<String> names = names(list);
        assertEquals(2, names.size());
        assertTrue(names.contains("Second"));
        // The row is found by its name, not by an assumed position.
        list.getChildAt(names.indexOf("First")).performClick();
        // Tapping a row finishes the load screen and puts that drawing on the canvas.
        assertTrue(((LoadActivity) list.getContext()).isFinishing());
        assertArrayEquals(first, pixels());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileAndRow() {
        start();
        click(R.id.save);
        name("Only");
        ListView list = openList();
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals("Delete Drawing Only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickDialog(BUTTON_NEGATIVE);
        assertTrue(saved(0).exists());
        // Cancelling keeps both the file and its row.
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        clickDialog(BUTTON_POSITIVE);
        assertFalse(saved(0).exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
