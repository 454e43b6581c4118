/*
 * Runs the base setup, then creates the shared Sand drawing model.
 */
package com.syrivan.SandArt;

import android.app.Activity;

public class MyApp extends App {
	public Sand m_Sand;

	void init(Activity main, String prefs)
	{
		super.init(main, prefs);

		m_Sand = new Sand();
	}

}
