/*
 * Lists saved drawings and lets the user open or delete one. fillList scans the save directory for
 * regular files ending in ".sav", adding each file's display name to the adapter and the File
 * itself to m_vFile, so that adapter position i and m_vFile index i always describe the same
 * drawing. Tapping a row loads that file into App.gApp.m_Sand and closes the screen. The row's
 * delete button asks for confirmation, then deletes the file and rebuilds both lists.
 */
package com.syrivan.SandArt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class LoadActivity extends AppCompatActivity {
    /**
     * Parallel to the adapter's items; every click handler turns a list position into a file
     * through this vector.
     */
    Vector<File> m_vFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_vFile = new Vector<>();

        ListView listView = findViewById(R.id.listView);

        // List of saved drawings
        ListAdapter adapter = new ListAdapter(this, R.layout.itemlitsrow);
        listView.setAdapter(adapter);
        adapter.fillList();
    }

    /**
     * Inner rather than static, so its handlers can reach m_vFile and finish the enclosing
     * activity.
     */
    class ListAdapter extends ArrayAdapter<String> {
        Context m_context;

        public ListAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            m_context = context;
        }

        public ListAdapter(Context context, int resource) {
            super(context, resource);
            m_context = context;
        }

        /**
         * Both lists are cleared first, so calling this again after a delete rebuilds them without
         * duplicates.
         */
        void fillList() {
            m_vFile.clear();
            clear();
            // With no parent directory, or no save folder under it, the list simply stays empty.
            File f = SaveLoad.getParentDir();
            if (f != null) {
                f = new File(f.getPath() + SaveLoad.K_sSaveDir);
                if (f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".sav")) {
                            add(Sand.getName(file));
                            m_vFile.add(file);
                        }
                    }
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused. Its listeners are still set again below, because the
            // position they capture changes with each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.itemlitsrow, null);
            }

            final String text = this.getItem(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.gApp.m_Sand.clear();
                    // The canvas is cleared before loading, and the undo history is dropped after
                    // it, so undo cannot go back past the loaded drawing.
                    App.gApp.m_Sand.load(m_vFile.get(position));
                    App.gApp.m_Sand.clearUndo();
                    LoadActivity.this.finish();
                }
            });

            if (text != null) {
                TextView txtName = convertView.findViewById(R.id.textView);
                txtName.setText(text);

                Button btn = convertView.findViewById(R.id.delete);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                        builder.setTitle("Delete Drawing " + text);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by position, then refills so the rows and m_vFile line
                                // up again.
                                App.gApp.m_Sand.Delete(m_vFile.get(position));
                                fillList();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                });
            }

            return convertView;
        }
    }
}
