/*
 * Android Application subclass whose startup runs only the default initialisation.
 */
package org.cocos2dx.lua;

import android.app.Application;

public class GameApp extends Application {

	@Override 
	public void onCreate() { 
		super.onCreate();
	}
}
