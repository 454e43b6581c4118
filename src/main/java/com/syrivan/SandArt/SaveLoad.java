/*
 * Stores simple settings in private SharedPreferences and prepares the app's folders under its
 * internal files directory. The constructor must run before any static method, since it sets the
 * activity that getParentDir reads. getFreeFileName hands out the first unused numbered file name
 * in a folder.
 */
package com.syrivan.SandArt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class SaveLoad {

	private SharedPreferences mSettings;

	public SaveLoad(Activity main, String sPrefs){
		mSettings = main.getSharedPreferences(sPrefs, Context.MODE_PRIVATE);

		m_activity = main;

		File dir = getParentDir();
		if(dir != null){
			File fileNoMedia = new File(dir, K_sSaveDir);  
			fileNoMedia.mkdirs(); 

			File dirNoMedia = new File(dir, K_sTempDir);  
			dirNoMedia.mkdirs(); 

			// Only the temp folder gets a .nomedia marker, which keeps media scanners from
			// indexing it.
			fileNoMedia = new File(dirNoMedia, ".nomedia");

			if(!fileNoMedia.exists()){
				try {
					fileNoMedia.createNewFile();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			fileNoMedia = new File(dir, K_sImagesDir);  
			fileNoMedia.mkdirs(); 
		}
	}

	/**
	 * Little-endian like Sand's byte conversion, e.g. {1, 0, 0, 0} gives 1; needs at least four
	 * bytes.
	 */
	public static int byteArrayToInt(byte [] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = i * 8;
			value += (b[i] & 0x000000FF) << shift;
		}
		return value;
	}

	public void saveSetting(String str, String val){
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(str, val);
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}

	public void saveSetting(String str, int val){
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(str, val);
		editor.commit();
	}

	public void saveSetting(String str, Boolean val){
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean(str, val);
		editor.commit();
	}

	public String getStrSetting(final String str){
		// Missing keys give defaults: an empty string here, 0 and false below.
		return mSettings.getString(str, "");
	}

	public int getIntSetting(final String str){
		return mSettings.getInt(str, 0);
	}

	public boolean getBoolSetting(final String str){
		return mSettings.getBoolean(str, false);
	}

	private static Activity m_activity;
	
	public static final String K_sSaveDir = "/sandart/2/save/";

	public static final String K_sTempDir = "/sandart/2/temp/";
	
	public static final String K_sImagesDir = "/sandart/2/images/";
	
	public static final int K_nMaxNameLen = 20;
	
	public static File getParentDir(){
		return  m_activity.getFilesDir();
	}

	public static File getFreeFileName(String sDirName, String sName, String sExt){
		File file  = null; 
		File path = getParentDir();
		if(path != null){
			File dir = new File(path, sDirName);  
			dir.mkdirs(); 

			// With "save" and ".sav" this tries save0.sav, save1.sav and so on, returning the
			// first that does not exist.
			for(int i = 0; i < Integer.MAX_VALUE; ++i){
				String sNumbered = sName + i + sExt;
				file = new File(dir, sNumbered);  
				if(!file.exists()){
					return file;
				}
			}
		}

		return null;
	}
}
