// Stand-in for the Unity engine's player view: the engine is not part of this project. It renders nothing
// and runs no game; each call writes one log line under TAG naming the call and what it received, so that a
// run shows what reached the engine.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class UnityPlayer extends View {
    public static final String TAG = "UnityPlayer";

    /**
     * lifecycleEvents is ignored here, so this stub never calls onUnityPlayerUnloaded or
     * onUnityPlayerQuitted, unlike Unity's player, which calls them when it unloads or quits.
     */
    public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The engine takes its command line from the intent's "unity" extra.
        Log.i(TAG, "created unity=" + activity.getIntent().getStringExtra("unity"));
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent unity=" + intent.getStringExtra("unity"));
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged orientation=" + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged hasFocus=" + hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "injectEvent action=" + event.getAction() + " keyCode=" + event.getKeyCode());
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown keyCode=" + keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp keyCode=" + keyCode);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent action=" + event.getAction());
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Log.i(TAG, "onGenericMotionEvent action=" + event.getAction());
        return true;
    }
}
