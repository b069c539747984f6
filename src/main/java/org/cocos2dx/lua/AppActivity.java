package org.cocos2dx.lua;

import android.os.Bundle;

import com.valnetec.CCAnalyse;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GameHelper(this);
		CCAnalyse.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CCAnalyse.onResume(this);
	}

	@Override
	protected void onPause() {
		CCAnalyse.onPause(this);
		super.onPause();
	}
}
