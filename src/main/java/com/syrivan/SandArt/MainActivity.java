/*
 * Main drawing screen, wiring the toolbar buttons to the SandView and to App.gApp.m_Sand. Popups
 * pick a sand tool (ids 0 to 4 for sand, 5 to 9 for colour) or a fill colour. Actions that replace
 * the canvas go through newDrawing, which asks to save a dirty drawing; saveDrawing runs the
 * deferred request only after a successful save, and runReq then clears the canvas, opens the load
 * screen or starts the camera or gallery. Camera and gallery results come back in onActivityResult
 * and are passed to Sandize. onResume runs App.gApp.init once, calls SandView.Init, and resumes
 * the view and the banner ad, which the other lifecycle methods pause and destroy.
 */
package com.syrivan.SandArt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Drawing surface from the layout; tool and colour choices and the lifecycle calls are
     * forwarded to it.
     */
    SandView m_SandView;
    /**
     * Id of the tool button that stays highlighted; setupToolbar leaves this one alone and paints
     * every other button white.
     */
    int m_lastID;
    int m_lastClr;
    /**
     * Fill colours with a zero alpha byte. The raw value goes to SetSandClr, while button
     * backgrounds OR in 0xFF000000 so they show opaque.
     */
    int[] m_arClr = new int[]{
            0x00301E00,
            0x00FF0000,
            0x0000FF00,
            0x000000FF,
            0x00FFFF00
    };

    /**
     * Request codes for startActivityForResult. They share values with the K_Req_* codes, which
     * never reach the activity-result path.
     */
    final static int REQUEST_IMAGE_CAPTURE = 1;
    final static int REQUEST_IMAGE_SELECT = 2;
    /**
     * Content URI the camera writes its photo to. It is kept because the camera's result intent
     * does not carry the image.
     */
    private Uri m_uriImage;
    AdView m_AdView;

    /**
     * Deferred actions passed through newDrawing, saveDrawing and runReq.
     */
    final static int K_Req_NewDraw = 1;
    final static int K_Req_SaveDraw = 2;
    final static int K_Req_LoadDraw = 3;
    final static int K_Req_CaptureCam = 4;
    final static int K_Req_ImportImg = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the camera URI if the activity was recreated while the camera was in front.
        if (savedInstanceState != null)
            m_uriImage = savedInstanceState.getParcelable("uriImage");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no view given, this whitens the activity's own toolbar buttons.
        setupToolbar(null);
        m_SandView = findViewById(R.id.surfaceView);

        // The first sand tool and the first colour are the starting choices.
        m_lastID = R.id.sand0;
        m_lastClr = m_arClr[0];

        ImageButton btn = findViewById(R.id.sand);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showpopupsand(view);
            }
        });

        btn = findViewById(R.id.undo);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.gApp.m_Sand.Undo();
            }
        });

        btn = findViewById(R.id.import_cam);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newDrawing(K_Req_CaptureCam);
            }
        });

        btn = findViewById(R.id.import_img);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newDrawing(K_Req_ImportImg);
            }
        });

        btn = findViewById(R.id.save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDrawing(K_Req_SaveDraw);
            }
        });

        btn = findViewById(R.id.newdraw);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newDrawing(K_Req_NewDraw);
            }
        });

        btn = findViewById(R.id.load);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newDrawing(K_Req_LoadDraw);
            }
        });

        btn = findViewById(R.id.help);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help();
            }
        });

        btn = findViewById(R.id.export);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                export();
            }
        });

        btn = findViewById(R.id.fill);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showpopupclr(view);
            }
        });
        // The fill button always shows the current colour, made opaque.
        btn.setBackgroundColor(m_lastClr | 0xFF000000);
        btn.invalidate();

        setupAd();
    }

    /**
     * Shows a focusable popup to the right of the anchor, 5 px past its width, with its top level
     * with the anchor's bottom edge. A touch that lands on the popup's root view rather than on
     * one of its buttons closes it.
     */
    private PopupWindow showpopupwindows(View view, View pview, int width) {
        final PopupWindow popupWindow = new PopupWindow(pview, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, view.getWidth() + 5, view.getTop() + view.getHeight());
        pview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
        return popupWindow;
    }

    private void showpopupsand(final View view) {
        // The sand popup is five anchor-widths wide.
        int width = view.getWidth() * 5;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View pview = inflater.inflate(R.layout.popup_sand, null);
        final PopupWindow popupWindow = showpopupwindows(view, pview, width);

        // Whitens every popup button except the one that is currently selected.
        setupToolbar(pview);

        for (int i = 0; i < 5; ++i) {
            // Depends on sand0 to sand4 having consecutive ids, so that subtracting sand0 gives
            // the tool number 0 to 4.
            ImageButton b = pview.findViewById(R.id.sand0 + i);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HighlightBtn((ImageButton) v);
                    m_SandView.SetSandTool(v.getId() - R.id.sand0);
                    popupWindow.dismiss();
                }
            });
        }
        for (int i = 0; i < 5; ++i) {
            ImageButton b = pview.findViewById(R.id.color0 + i);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HighlightBtn((ImageButton) v);
                    // Colour tools follow the sand tools: tapping color0 + 2 selects tool 5 + 2 =
                    // 7.
                    m_SandView.SetSandTool(5 + v.getId() - R.id.color0);
                    popupWindow.dismiss();
                }
            });
        }
    }

    private void showpopupclr(final View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View pview = inflater.inflate(R.layout.popup_clr, null);
        final PopupWindow popupWindow = showpopupwindows(view, pview, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < 5; ++i) {
            Button b = pview.findViewById(R.id.clr0 + i);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the button to its colour through the same consecutive-id offset, clr0
                    // to clr4 matching the five entries of m_arClr.
                    m_lastClr = m_arClr[v.getId() - R.id.clr0];
                    m_SandView.SetSandClr(m_lastClr);
                    view.setBackgroundColor(m_lastClr | 0xFF000000);
                    view.invalidate();
                    popupWindow.dismiss();
                }
            });
        }
    }

    private void setupAd() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Any failure setting up the ad is swallowed, leaving m_AdView possibly null; onPause,
        // onResume and onDestroy check it first.
        try {
            LinearLayout ly = findViewById(R.id.lyAd);

            m_AdView = new AdView(this);
            m_AdView.setAdSize(AdSize.BANNER);
            m_AdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest.Builder builder = new AdRequest.Builder();

            ly.addView(m_AdView);
            m_AdView.loadAd(builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Runs over the two rows tbl1 and tbl2 of whichever view is given; a row that view does not
     * contain is skipped.
     */
    private void setupToolbar(View view) {
        LinearLayout tb;
        if (view == null)
            tb = findViewById(R.id.tbl1);
        else
            tb = view.findViewById(R.id.tbl1);
        if (tb != null) {
            for (int i = 0; i < tb.getChildCount(); ++i) {
                if (tb.getChildAt(i).getId() != m_lastID) {
                    tb.getChildAt(i).setBackgroundColor(Color.WHITE);
                    tb.getChildAt(i).invalidate();
                }
            }
        }
        if (view == null)
            tb = findViewById(R.id.tbl2);
        else
            tb = view.findViewById(R.id.tbl2);
        if (tb != null) {
            for (int i = 0; i < tb.getChildCount(); ++i) {
                if (tb.getChildAt(i).getId() != m_lastID) {
                    tb.getChildAt(i).setBackgroundColor(Color.WHITE);
                    tb.getChildAt(i).invalidate();
                }
            }
        }
    }

    int getIndex(RadioGroup group) {
        // Gives the checked button's position among the group's children.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /**
     * Copies the chosen tool's icon onto the main sand button and remembers its id, so the next
     * setupToolbar keeps that button highlighted.
     */
    void HighlightBtn(ImageButton btnSrc) {
        ImageButton btn = findViewById(R.id.sand);
        btn.setImageDrawable(btnSrc.getDrawable());
        m_lastID = btnSrc.getId();
    }

    /**
     * Writes the export bitmap to a fresh file in the app's pictures folder and offers it through
     * a send intent. A FileProvider content URI is shared instead of the file path so the
     * receiving app can read it.
     */
    void export() {
        try {
            File file = createImageFile();
            if (file != null && App.saveImage(App.gApp.m_Sand.getExport(), file)) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");

                Uri uri = FileProvider.getUriForFile(
                        this,
                        "com.syrivan.SandArt.fileprovider",
                        file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(share);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to save image", Toast.LENGTH_LONG).show();
        }
    }

    void help() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE_SELECT);
    }

    /**
     * A dirty drawing triggers a three-way prompt: Save defers the request until after saving,
     * Don't save runs it at once, and Cancel drops it. The dialog cannot be dismissed without
     * choosing one of the three.
     */
    void newDrawing(final int nRequest) {
        if (App.gApp.m_Sand.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do you want to save your drawing?");

            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveDrawing(nRequest);
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("Don't save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runReq(nRequest);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        } else {
            runReq(nRequest);
        }
    }

    /**
     * K_Req_SaveDraw needs no further step, because the save itself has already happened. A new
     * drawing clears the canvas and then calls SaveUndo. Camera, gallery and load start other
     * activities, whose results replace the canvas later.
     */
    void runReq(int nRequest) {
        if (nRequest == K_Req_NewDraw) {
            App.gApp.m_Sand.clear();
            App.gApp.m_Sand.SaveUndo();
        } else if (nRequest == K_Req_SaveDraw)
            ;
        else if (nRequest == K_Req_CaptureCam)
            captureImage();
        else if (nRequest == K_Req_ImportImg)
            pickImage();
        else if (nRequest == K_Req_LoadDraw)
            loadDrawing();
    }

    void loadDrawing() {
        startActivity(new Intent(this, LoadActivity.class));
    }

    /**
     * Names are capped at 20 characters. The deferred request runs only after OK and a
     * successful save, never after Cancel.
     */
    void saveDrawing(final int nRequest) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Name");

        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SaveLoad.K_nMaxNameLen)});
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A failed save shows a toast inside saveDrawing(String) and skips the deferred
                // request.
                if (saveDrawing(input.getText().toString()))
                    runReq(nRequest);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    boolean saveDrawing(String name) {
        if (App.gApp.m_Sand.save(name))
            return true;
        Toast.makeText(this, "Failed to save drawing", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The timestamp prefix, together with the random suffix that createTempFile adds, keeps each
     * name unique. If getExternalFilesDir returns null, createTempFile falls back to the default
     * temporary directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    void captureImage() {
        try {
            Intent intentcapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens when no app can handle the capture intent.
            if (intentcapture.resolveActivity(getPackageManager()) != null) {
                File imageFile = createImageFile();
                if (imageFile != null) {
                    // Stored in a field because onActivityResult reads the photo back from this
                    // URI.
                    m_uriImage = FileProvider.getUriForFile(this, "com.syrivan.SandArt.fileprovider", imageFile);
                    intentcapture.putExtra(MediaStore.EXTRA_OUTPUT, m_uriImage);
                    startActivityForResult(intentcapture, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera results are read from the stored m_uriImage, and gallery results from the returned
     * intent's data URI. A successful import then clears the undo history, so undo cannot go back
     * past the imported picture.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The canvas is cleared before decoding, so a failed decode leaves it blank.
        if (resultCode == RESULT_OK) {
            App.gApp.m_Sand.clear();
            Bitmap bitmap;

            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), m_uriImage);
                    App.gApp.m_Sand.Sandize(bitmap);
                    App.gApp.m_Sand.clearUndo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_IMAGE_SELECT) {
                Uri returnUri = data.getData();

                try {
                    InputStream inputStream = this.getContentResolver().openInputStream(returnUri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    App.gApp.m_Sand.Sandize(bitmap);
                    App.gApp.m_Sand.clearUndo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The sand view gets the first chance to handle the key; only keys it does not consume go
        // to the default handling.
        if (m_SandView.onKeyDown(keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera's URI outlives the activity being recreated while the camera is in front.
        outState.putParcelable("uriImage", m_uriImage);
    }

    @Override
    public void onPause() {
        if (m_AdView != null)
            m_AdView.pause();
        // The ad is paused first, then the drawing view, both before the superclass call.
        m_SandView.pause();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Runs only on the first resume, or after requestExit has cleared the flag. App init comes
        // first because it supplies the Activity, the screen size and the SaveLoad that the view's
        // Init may rely on.
        if (!App.gApp.isInit()) {
            App.gApp.init(this, "sandart");
            m_SandView.Init(this);
        }
        m_SandView.resume();
        if (m_AdView != null)
            m_AdView.resume();
    }

    @Override
    public void onDestroy() {
        if (m_AdView != null)
            m_AdView.destroy();
        m_SandView.destroy();
        super.onDestroy();
    }

    void share() {
    }
}
