/*
 * Keeps a sand picture as an array of ARGB ints, one per canvas pixel, plus a second array that
 * Undo swaps with it, and mirrors the array into a Bitmap for display. create must run before any
 * drawing because it allocates both arrays and the bitmap. Stamping tools and the image converter
 * write only to the int array and raise m_bIsChanged, and Draw, run on the render thread, then
 * copies the array to the bitmap. Sand builds up as grains raise a pixel's alpha, so the
 * background shows where alpha is low.
 */
package com.syrivan.SandArt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

public class Sand
{	

	static final int K_Fill_Layer = 0;
	/**
	 * Colour for new grains and cleared pixels; its initial alpha byte is zero, so clear leaves
	 * pixels fully transparent.
	 */
	public static int m_clrSand = 0x301E00;
	/**
	 * Offset sets made per tool size; DrawSand cycles through them so successive stamps differ.
	 */
	private static final int m_nToolTotal = 10;
	public static final int m_clrBk = 0xFFE7E2B4;
	public static final int m_clrMid = 120;
	/**
	 * Alpha each grain adds to a pixel, so about 17 grains on one spot reach full opacity.
	 */
	public static final int m_clrStep = 15;

	private int[] m_nPixel;
	private int[] m_nPixelUndo;
	private Vector<Vector<Point[]>> m_vSandTool;

	private Vector<Integer> m_vThumbTool;
	private int m_cx;
	private int m_cy;

	/**
	 * Volatile because touch handling sets it while the render thread reads and clears it in Draw.
	 */
	private volatile boolean m_bIsChanged;
	private boolean m_bIsDirty;

	public Bitmap m_bmMain;

	private int m_nToolIndex;

	public Sand(){
		init();
	}

	public void init(){
		m_vSandTool = new Vector<Vector<Point[]>>();

		// Radii for the five tools, largest at index 0; the same values serve as thumb circle
		// radii.
		int[] nTool = {200, 100, 50, 20, 10};

		for(int i = 0; i < nTool.length; ++i){
			Vector<Point[]> v = new Vector<Point[]>();
			m_vSandTool.add(v);

			for(int k = 0; k < m_nToolTotal; ++k){
				// Each set holds radius*20 offsets, e.g. 4000 for radius 200, so that tool keeps
				// 40000 points.
				v.add(FillSandArray(nTool[i]));
			}
		}

		m_vThumbTool = new Vector<Integer>();

		for(int i = 0; i < nTool.length; ++i){
			m_vThumbTool.add(nTool[i]);
		}
	}

	public void clear()
	{
		// Pushes the reset pixels to the bitmap at once instead of waiting for Draw.
		Arrays.fill(m_nPixel, 0, m_nPixel.length, m_clrSand);
		m_bmMain.setPixels(m_nPixel, 0, m_cx, 0, 0, m_cx, m_cy);
		m_bIsDirty = false;

		m_bIsChanged = true;
	}

	public boolean isDirty(){
		return m_bIsDirty;
	}


	public void create(int cx, int cy){
		// Allocates only on the first call; later sizes are ignored.
		if(m_nPixel == null){
			m_cx = cx;
			m_cy = cy;

			m_nPixel = new int[m_cx*m_cy];
			m_nPixelUndo = new int[m_cx*m_cy];

			m_bmMain = Bitmap.createBitmap(m_cx, m_cy, Bitmap.Config.ARGB_8888);
			clear();
		}
	}

	Point[] FillSandArray(int nRadius){
		int c = nRadius * 20;
		Point[] pDisplacement = new Point[c];

		for(int i = 0; i < c; ++i){
			// Degrees are scaled to radians with 6.28 for 2π; the distance is uniform up to
			// nRadius, so points gather toward the centre.
			double d = App.Rand(0, 360) / 360.0 * 6.28;
			int dx = App.Rand(0, nRadius);
			pDisplacement[i] = new Point();
			pDisplacement[i].x = (int) (dx*Math.sin(d));
			pDisplacement[i].y = (int) (dx*Math.cos(d));
		}

		return pDisplacement;
	}


	void ResetTouch(){
	}

	void clearUndo()
	{
		SaveUndo();

		m_bIsChanged = true;
		m_bIsDirty = true;
	}

	void SaveUndo(){
		// SandView calls this at the start of each gesture, so Undo reverts the whole stroke.
		System.arraycopy(m_nPixel, 0, m_nPixelUndo, 0, m_nPixelUndo.length);
	}

	void Undo(){
		// Swaps the two buffers, so a second Undo restores the undone state.
		int[] nPixelTmp = new int[m_cx*m_cy];

		System.arraycopy(m_nPixel, 0, nPixelTmp, 0, m_nPixel.length);
		System.arraycopy(m_nPixelUndo, 0, m_nPixel, 0, m_nPixel.length);
		System.arraycopy(nPixelTmp, 0, m_nPixelUndo, 0, m_nPixel.length);

		m_bIsChanged = true;
		m_bIsDirty = true;
	}

	void DrawSandDot(int x, int y, int clr){
		// DrawLine's end is exclusive, so each call fills columns x-1 and x, a 2x2 block on rows y
		// and y+1.
		DrawLine(x - 1, y, x + 1, clr);
		DrawLine(x - 1, y + 1, x + 1, clr);
	}

	void DrawSandGrain(int x, int y, int nLayer, int clr){
		// The one-pixel margin keeps the 2x2 dot inside the canvas.
		if(
				x > 0 && x < m_cx - 1 &&
				y > 0 && y < m_cy - 1){

			nLayer = m_nPixel[x + y*m_cx];
			// Alpha builds on the pixel already there: 0 becomes 15, and 240 + 15 hits the cap of
			// 255. The OR yields this alpha only when clr's top byte is zero.
			int nAlpha = Color.alpha(nLayer) + m_clrStep;

			if(nAlpha < 0xFF){
				clr |= nAlpha << 24;
			}else{
				clr |= 0xFF << 24;
			}

			DrawSandDot(x, y, clr);
		}
	}

	void DrawSand(int x, int y, int nTool){
		++m_nToolIndex;
		// Pre-increment then wrap gives the order 1..9, 0; the index is shared by all tool sizes.
		m_nToolIndex = m_nToolTotal <= m_nToolIndex ? 0 : m_nToolIndex;
		Point[] pDisplacement = m_vSandTool.get(nTool).get(m_nToolIndex);

		for(int i = 0; i < pDisplacement.length; ++i){
			DrawSandGrain(x + pDisplacement[i].x, y + pDisplacement[i].y, Sand.K_Fill_Layer, m_clrSand);
		}

		m_bIsChanged = true;
		m_bIsDirty = true;
	}

	void DrawThumb(int x, int y, int nTool){
		// Fills the disc with the sand colour, then pushes grains out from just past its rim.
		CircleFill(x, y, m_vThumbTool.get(nTool));

		CalcThumbDisplacement(x, y, m_vThumbTool.get(nTool) + 1);
		m_bIsChanged = true;
		m_bIsDirty = true;
	}

	/**
	 * Midpoint circle walk over one octant from (r, 0) to the diagonal; swapping i and j covers
	 * the next octant, and StoreThumbDisplacement mirrors both into four quadrants.
	 */
	void CalcThumbDisplacement(int x, int y, int r){
		int error = -r;
		int j = 0;
		int i = r;

		while (i >= j){
			StoreThumbDisplacement(x, y, i, j);
			if(i != j)StoreThumbDisplacement(x, y, j, i);
			j ++;
			error += j << 1;
			if (error >= 0) {
				i--;
				error -= i << 1;
			}
		}
	}

	/**
	 * For each mirrored rim point with non-zero alpha, draws three grains of that pixel's colour
	 * along the diagonal pointing away from the centre. The dx and dy checks stop points on an
	 * axis from being handled twice.
	 */
	void StoreThumbDisplacement(int x, int y, int dx, int dy){
		final int cx = x;
		final int cy = y;
		x += dx;
		y += dy;

		int nIndex = x+y*m_cx;
		if(-1 < nIndex && nIndex < m_nPixel.length && 0 < Color.alpha(m_nPixel[nIndex])){
			for(int i = 1; i < 4; ++i)
				DrawSandGrain(x + i, y + i, K_Fill_Layer, m_nPixel[nIndex] & 0xFFFFFF);
		}

		x = cx;
		y = cy + dy;
		if(dx != 0){
			x -= dx;

			nIndex = x+y*m_cx;
			if(-1 < nIndex && nIndex < m_nPixel.length && 0 < Color.alpha(m_nPixel[nIndex])){
				for(int i = 1; i < 4; ++i)
					DrawSandGrain(x - i, y + i, K_Fill_Layer, m_nPixel[nIndex] & 0xFFFFFF);
			}
		}

		x = cx + dx;
		y = cy;
		if(dy != 0){
			y -= dy;

			nIndex = x+y*m_cx;
			if(-1 < nIndex && nIndex < m_nPixel.length && 0 < Color.alpha(m_nPixel[nIndex])){
				for(int i = 1; i < 4; ++i)
					DrawSandGrain(x + i, y - i, K_Fill_Layer, m_nPixel[nIndex] & 0xFFFFFF);
			}
		}

		x = cx;
		y = cy;
		if(dx != 0 && dy != 0){
			x -= dx;
			y -= dy;
			nIndex = x+y*m_cx;
			if(-1 < nIndex && nIndex < m_nPixel.length && 0 < Color.alpha(m_nPixel[nIndex])){
				for(int i = 1; i < 4; ++i)
					DrawSandGrain(x - i, y - i, K_Fill_Layer, m_nPixel[nIndex] & 0xFFFFFF);
			}
		}
	}

	/**
	 * Fills row y from x1 up to but not including x2, clipped to the canvas; e.g. x1 = -1, x2 = 1
	 * fills only column 0. Rows outside the canvas and spans past the right edge draw nothing.
	 */
	void DrawLine(int x1, int y, int x2, int clr){
		if(-1 < y && y < m_cy){
			x1 = Math.max(x1, 0);
			x2 -= x1;
			x2 = Math.min(x2, m_cx-x1);

			if(0 <= x2){
				x1 += y*m_cx;

				Arrays.fill(m_nPixel, x1, x1+x2, clr);
			}
		}
	}

	void CircleFillPoints(int x, int y, int ix, int iy)
	{
		DrawLine(x - ix, y + iy, x + ix, m_clrSand);
		// The zero checks skip a mirrored span that would repeat the row just drawn.
		if(iy != 0)	DrawLine(x - ix, y - iy, x + ix, m_clrSand);
		DrawLine(x - iy, y + ix, x + iy, m_clrSand);
		if(ix != 0)	DrawLine(x - iy, y - ix, x + iy, m_clrSand);
	}

	void CircleFill(int ox, int oy, int radius){
		int error = -radius;
		int x = radius;
		int y = 0;

		// Same midpoint walk as CalcThumbDisplacement, filling spans instead of plotting rim
		// points.
		while (x >= y){	
			CircleFillPoints(ox, oy, x, y);
			++y;

			error += y << 1;

			if (error >= 0){
				--x;

				error -= x << 1;
			}
		}
	}

	public void Draw(Canvas canvas){
		if(m_bmMain == null)return;

		if(m_bIsChanged){
			// Copies pixels to the bitmap only after a change, since setPixels of the full frame
			// is costly on every render. The flag is cleared first, so a change made during the
			// copy is copied on the next frame.
			m_bIsChanged = false;
			m_bmMain.setPixels(m_nPixel, 0, m_cx, 0, 0, m_cx, m_cy);
		}

		// Background goes first so low-alpha pixels let it show through.
		canvas.drawColor(m_clrBk);

		canvas.drawBitmap(m_bmMain, 0, 0, null);
	}

	public void Sandize(Bitmap pImage){
		clear();

		Bitmap pImg = pImage;
		
		// Scales down only when the image exceeds the canvas in either dimension, keeping aspect;
		// e.g. 2000x1000 onto 1000x600 gives ratio 0.5, so 1000x500, centred 50 rows down.
		if(pImage.getWidth() > m_cx || pImage.getHeight() > m_cy){
			float ratio = Math.min((float)m_cx/pImage.getWidth(), (float)m_cy/pImage.getHeight());
			int dstWidth = (int)(pImage.getWidth()*ratio);
			int dstHeight = (int)(pImage.getHeight()*ratio);
			pImg = Bitmap.createScaledBitmap(pImage, dstWidth, dstHeight, true);
		}

		int cx = pImg.getWidth();
		int cy = pImg.getHeight();

		int pBitmap[] = new int[cx*cy];

		pImg.getPixels(pBitmap, 0, cx, 0, 0, cx, cy);

		int nOffsetX = (m_cx - cx)/2;
		int nOffsetY = (m_cy - cy)/2;

		for(int y = 0; y < cy; ++y){
			for(int x = 0; x < cx; ++x){
				int clr = pBitmap[y*cx + x];
				int r = Color.red(clr);
				int g = Color.green(clr);
				int b = Color.blue(clr);
				final double Y = 0.21*r + 0.72*g + 0.07*b;

				int a = 255 - (int)(Y);
				// Opacity rounds down to steps of 64, e.g. Y = 100 gives 155, stored as 128, so
				// only 0, 64, 128 or 192 occur.
				a =  (a/64)*64;
				// Dots overwrite rather than accumulate; App.Rand jitter scatters each one, and
				// DrawLine clips those off the canvas.
				DrawSandDot(x + nOffsetX + App.Rand(-5, +5), y + nOffsetY + App.Rand(-5, +5), m_clrSand | (a << 24));
			}
		}
		m_bIsDirty = true;
		m_bIsChanged = true;
	}

	boolean save(String sName){
		m_bIsChanged = false;

		// A null file from getFreeFileName makes the write throw and report failure.
		File save = SaveLoad.getFreeFileName(SaveLoad.K_sSaveDir, "save", ".sav");
		// A failed write leaves the drawing dirty, so it is still offered for saving.
		m_bIsDirty = !save(save, sName, m_cx, m_cy, m_nPixel);
		return !m_bIsDirty;
	}

	public static byte[] convertIntegersToBytes(int[ ] ints) {
		if(ints != null) {
			byte[] byteData = new byte[ints.length * 4];
			
			int t = 0;
			for(int i = 0; i < ints.length; i++) {
				int i0 = ints[i];
				for(int j = 0; j < 4; ++j, ++t) {
					// Low byte first, e.g. 0x11223344 becomes 44 33 22 11; BytesToInt reverses
					// this.
					byteData[t] = (byte) (i0 >> (8*j));
				}
			}
			
			return byteData;
		}
		
		return null;
	}

	public static void BytesToInt(byte[] bPixels, int[ ] nPixels){
		// Needs bPixels length a multiple of 4 and nPixels at least a quarter as long.
		if(nPixels != null) {

			for (int i = 0; i < bPixels.length; i += 4){
				int i0 = (bPixels[i + 0] & 0xff) << 0;
				i0 |= (bPixels[i + 1] & 0xff) << 8;
				i0 |= (bPixels[i + 2] & 0xff) << 16;
				i0 |= (bPixels[i + 3] & 0xff) << 24;

				nPixels[i/4] = i0;
			}
		}
	}

	static boolean save(File file, String sName, int cx, int cy, int []clr) {
		try {
			DataOutputStream outputStream =  new DataOutputStream(new FileOutputStream(file));

			// format version
			outputStream.writeInt(App.K_nVer);

			// Layout: version, name length in chars, name as modified UTF-8, width, height, pixel
			// count, then four bytes per pixel.
			outputStream.writeInt(sName.length());
			outputStream.writeUTF(sName);
			
			outputStream.writeInt(cx);
			outputStream.writeInt(cy);

			outputStream.writeInt(clr.length);
			outputStream.write(convertIntegersToBytes(clr));
			outputStream.close();
			return true;
		} catch (Exception e)
		{
			return false;
		} 
	}

	public void load(File file) {
		try {
			DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
			// Width and height only size the byte read; the pixels go into the existing buffer,
			// whose size does not change.
			inputStream.readInt();

			inputStream.readInt();
			inputStream.readUTF();

			int cx = inputStream.readInt();
			int cy = inputStream.readInt();

			inputStream.readInt();

			byte[] bData = new byte[cx*cy*4];

			inputStream.readFully(bData);
			inputStream.close();

			BytesToInt(bData, m_nPixel);
			
			// Errors are swallowed, and the dirty flag is left as it was.
			m_bIsChanged = true;
		} catch (Exception e) {

		} 
	}

	static String getName(File file){
		try {
			DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
			inputStream.readInt();

			inputStream.readInt();
			
			// Reads only the header up to the name, falling back to an empty string on any error.
			String sName = inputStream.readUTF();
			inputStream.close();
			return sName;
		} catch (Exception e) {

		}
		
		return "";
	}
	
	public void Delete(File file) {
		file.delete();
	}

	public Bitmap getExport(){

		Bitmap bitmap = Bitmap.createBitmap(m_cx, m_cy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Composites like Draw, but from the bitmap as last copied, so changes Draw has not yet
		// copied are absent.
		canvas.drawColor(m_clrBk);

		canvas.drawBitmap(m_bmMain, 0, 0, null);

		return bitmap;
	}
}
