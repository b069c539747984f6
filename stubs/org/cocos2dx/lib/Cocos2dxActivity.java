/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which is not
 * part of this project: a plain Activity that renders nothing of a game, so that the app's own
 * launcher activity and GameHelper can run on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike the Cocos2d-x activity, this one loads no native engine and sets up no GL view.
 */
public class Cocos2dxActivity extends Activity {
}
