/*
 * Hosts the game and passes its lifecycle events and activity results on to the plug-in framework
 * and the analytics tracker. onCreate sets up GameHelper, then the framework, then the tracker. On
 * pause the tracker hears first, before the superclass and the framework. On destroy the framework
 * is told before the superclass tears down.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.game.framework.PluginWrapper;
import com.valnetec.CCAnalyse;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GameHelper(this);
		// The plug-in framework loads the pay plug-in named in its settings.
		PluginWrapper.init(this);
		CCAnalyse.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginWrapper.onResume();
		CCAnalyse.onResume(this);
	}

	@Override
	protected void onPause() {
		CCAnalyse.onPause(this);
		super.onPause();
		PluginWrapper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginWrapper.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginWrapper.onRestart();
	}

	@Override
	protected void onDestroy() {
		// The framework runs its teardown before super.onDestroy, while the activity is still
		// intact.
		PluginWrapper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PluginWrapper.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the framework, whatever its request code.
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
	}
}
