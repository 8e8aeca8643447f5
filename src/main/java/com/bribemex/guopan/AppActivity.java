/*
 * Hosts the Cocos2d-x game and relays Android lifecycle callbacks to the services it uses. The
 * analytics and payment helpers are built once in onCreate. Each later callback calls the
 * superclass first, then forwards the event to the GPApi instance from GPApiFactory, with
 * analytics pause/resume and Umeng's kill-process report added where they apply.
 */
package com.bribemex.guopan;

import android.content.Intent;
import android.os.Bundle;

import com.flamingo.sdk.access.GPApiFactory;
import com.umeng.analytics.game.UMGameAgent;

import org.cocos2dx.lib.AnalysisPlugin;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.PayAndroidApi;

public class AppActivity extends Cocos2dxActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Neither instance is stored, because the constructors are run for their setup. This must
		// happen before onResume reaches the static AnalysisPlugin hooks, which rely on the SDKs
		// being initialised.
		new AnalysisPlugin(this);
		new PayAndroidApi(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		GPApiFactory.getGPApi().onStart(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		GPApiFactory.getGPApi().onRestart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalysisPlugin.onResume(this);
		GPApiFactory.getGPApi().onResume(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		GPApiFactory.getGPApi().onNewIntent(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AnalysisPlugin.onPause(this);
		GPApiFactory.getGPApi().onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GPApiFactory.getGPApi().onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Umeng is told the process is ending before the GP SDK is torn down.
		UMGameAgent.onKillProcess(this);
		GPApiFactory.getGPApi().onDestroy(this);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GPApiFactory.getGPApi().onActivityResult(this,
				requestCode, resultCode, data);
	}
}
