/*
 * Shows the Sand model on a surface, redrawing it in a loop on a worker thread, and turns touches
 * into Sand stamps. Tools 0 to 4 scatter sand, higher numbers press a thumb disc of index tool -
 * 5. resume registers the surface callbacks and clears the pause flag, surfaceChanged sizes the
 * model, and pause, surfaceDestroyed or destroy end the loop.
 */
package com.syrivan.SandArt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SandView extends SurfaceView implements SurfaceHolder.Callback{

	private int m_nPointerCount = -1;

	private int m_nCurTool;

	private SurfaceHolder mSurfaceHolder;

	public SandView(Context context) {
		super(context);
	}

	public SandView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SetSandTool(int nTool){
		m_nCurTool = nTool;
	}

	/**
	 * The colour is static, so it applies to every Sand instance, to later grains and to clear.
	 */
	public void SetSandClr(int nClr){
		Sand.m_clrSand = nClr;
	}
	
	public void Init(Activity main){
	}

	public void resume(){
		mSurfaceHolder = getHolder();

		mSurfaceHolder.addCallback(this);
		m_bPause = false;
		// A thread still held means the surface outlived the pause; it has ended, so start anew.
		if (mDrawingThread != null) {
			stopDrawing();
			surfaceCreated(mSurfaceHolder);
		}
	}

	public void pause(){
		m_bPause = true;
	}

	public void destroy(){
		stopDrawing();
	}

	public void Render(Canvas canvas){
		App.gApp.m_Sand.Draw(canvas);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private boolean m_bIsUndoAction;
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Snapshot before the first stroke of a gesture, so one Undo reverts it whole.
		if(!m_bIsUndoAction){
			App.gApp.m_Sand.SaveUndo();
			m_bIsUndoAction = true;
		}

		int nCount = event.getPointerCount();
		for(int i = 0; i < nCount; ++i){
			int x = (int)event.getX(i);
			int y = (int)event.getY(i);
			// The masked action is the same for every pointer, so a new finger touching down also
			// stamps at each finger already down.
			int action = event.getActionMasked();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if(m_nCurTool < 5)
					App.gApp.m_Sand.DrawSand(x, y, m_nCurTool);
				else
					App.gApp.m_Sand.DrawThumb(x, y, m_nCurTool - 5);

			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				if(m_nCurTool < 5)
					App.gApp.m_Sand.DrawSand(x, y, m_nCurTool);
				else
					App.gApp.m_Sand.DrawThumb(x, y, m_nCurTool - 5);
			}
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Only when the last finger lifts does the gesture end, so the next touch takes a
				// new snapshot.
				if(nCount == 1){
					m_nPointerCount = -1;
					App.gApp.m_Sand.ResetTouch();
					m_bIsUndoAction = false;
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;	
			case MotionEvent.ACTION_CANCEL:
				m_bIsUndoAction = false;
				break;
			}
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Long side as width, so the model is sized the same whichever way the device is held.
		int nLong = Math.max(w, h);
		int nShort = Math.min(w, h);
		
		App.gApp.m_Sand.create(nLong, nShort);
	}

	/**
	 * Volatile because the render thread reads it while the UI thread sets it.
	 */
	private volatile boolean m_bPause;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mDrawingThread == null) {
			mDrawingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends on pause or interrupt; resume restarts a thread that a pause
					// ended, and surfaceCreated starts one when none is held.
					while (!m_bPause && !Thread.currentThread().isInterrupted()) {
						// lockCanvas can return null while the surface is not ready; the loop then
						// tries again.
						Canvas canvas = mSurfaceHolder.lockCanvas();
						if (canvas != null) {
							Render(canvas);
							mSurfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			});
			mDrawingThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopDrawing();
	}

	private Thread mDrawingThread;

	public void stopDrawing() {
		if (mDrawingThread != null) {
			mDrawingThread.interrupt();
			// Waits for the frame in progress, so the surface is not used once it is released.
			try {
				mDrawingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDrawingThread = null;
		}
	}
}
