/*
 * Robolectric tests that launch UnityPlayerActivity and check its privacy-consent dialog, command
 * line, lifecycle, memory, configuration, focus and input handling by reading back the log lines
 * the UnityPlayer stub writes under its TAG. The helpers build the package's launch intent, take
 * an activity to the resumed state, collect the player's log messages, fetch the latest alert
 * dialog, click its buttons and read the "base_p" preferences. Within one test the player log
 * keeps every line from every launch. For that reason most checks use contains, and the ordered
 * checks either run on a fresh test or slice the log from a recorded size.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The runner gives each test a new application with empty preferences and logs, which is why each
 * test's first launch shows the consent dialog again.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /** Rewrites the command line, as a game's own activity may. */
    public static class RewritingActivity extends UnityPlayerActivity {
        @Override
        protected String updateUnityCommandLineArguments(String cmdLine) {
            return cmdLine + " -rewritten";
        }
    }

    /**
     * Asks the package manager for this package's own launcher intent; the first test checks that
     * its component is UnityPlayerActivity.
     */
    private static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * setup() runs create, start, postCreate and resume and makes the activity visible, so the
     * player has already logged onStart and onResume when this returns.
     */
    private static <T extends UnityPlayerActivity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static ActivityController<UnityPlayerActivity> launch() {
        return launch(UnityPlayerActivity.class, launchIntent());
    }

    /**
     * Keeps only the message text of entries under UnityPlayer.TAG, in the order they were
     * written, across every activity built so far in the test.
     */
    private static List<String> playerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Returns the latest dialog shown in the process, so after a launch that shows none it still
     * returns the earlier dialog.
     */
    private static AlertDialog consentDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * AlertDialog buttons post their handling and dismissal to the main looper. Idling the looper
     * runs that work before the caller checks the outcome.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the same private file in which the activity keeps "PrivacyFlag_p", as the agree and
     * refuse tests show.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("base_p", Context.MODE_PRIVATE);
    }

    @Test
    public void launchResolvesToTheActivityAndHandsTheCommandLineToThePlayer() {
        Intent intent = launchIntent();
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("unity", "-force-gles");

        // Only create: once the window is shown, it focuses its one focusable view by itself.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).create().get();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("-force-gles", activity.getIntent().getStringExtra("unity"));
        assertTrue(playerLog().contains("created unity=-force-gles"));
        View content = activity.findViewById(android.R.id.content);
        // The player is the first child of the content frame, so the activity sets it as its
        // content view rather than nesting it in a layout.
        assertSame(activity.mUnityPlayer, ((ViewGroup) content).getChildAt(0));
        assertTrue(activity.mUnityPlayer.isFocused());
    }

    @Test
    public void commandLineAbsentStaysNullAndASubclassRewritesIt() {
        // With no "unity" extra the extra stays null, and the player is created with the string
        // "null" in its log line.
        assertNull(launch().get().getIntent().getStringExtra("unity"));
        assertTrue(playerLog().contains("created unity=null"));

        // setClassName points the launcher intent at the subclass while keeping its action and
        // categories.
        Intent intent = launchIntent().setClassName(RuntimeEnvironment.getApplication(), RewritingActivity.class.getName());
        intent.putExtra("unity", "-batch");
        RewritingActivity activity = launch(RewritingActivity.class, intent).get();
        assertEquals("-batch -rewritten", activity.getIntent().getStringExtra("unity"));
        assertTrue(playerLog().contains("created unity=-batch -rewritten"));
    }

    @Test
    public void firstLaunchShowsAConsentDialogThatBackCannotClose() {
        UnityPlayerActivity activity = launch().get();

        AlertDialog dialog = consentDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("本隐私政策将帮助您了解"));
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Because the dialog is not cancelable, back leaves it showing. The player already exists
        // before the user answers.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNotNull(activity.mUnityPlayer);
        assertTrue(playerLog().contains("created unity=null"));
    }

    @Test
    public void agreeClosesTheDialogAndStoresTheFlagSoTheNextLaunchSkipsIt() {
        launch();
        AlertDialog dialog = consentDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        // The default of true makes this fail if the key is missing, so it proves that false was
        // actually written.
        assertFalse(preferences().getBoolean("PrivacyFlag_p", true));
        launch();
        // The second launch shows no dialog, so the latest dialog is still the one from the first
        // launch.
        assertSame(dialog, consentDialog());
    }

    @Test
    public void refuseKillsTheProcessAndLeavesTheFlagSoTheNextLaunchAsksAgain() {
        launch();
        AlertDialog dialog = consentDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        // ShadowProcess only records the kill, so the test keeps running and can launch again.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(preferences().contains("PrivacyFlag_p"));
        launch();
        assertNotSame(dialog, consentDialog());
        assertTrue(consentDialog().isShowing());
    }

    @Test
    public void lifecycleStepsReachThePlayerInOrder() {
        launch().pause().stop().destroy();

        // setup yields the first three lines and pause, stop and destroy the rest, each exactly
        // once; the destroy step reaches the player as destroy, not onDestroy.
        assertEquals(Arrays.asList("created unity=null", "onStart", "onResume", "onPause", "onStop", "destroy"),
                playerLog());
    }

    @Test
    public void unloadedMovesTheTaskBackAndQuittedDoesNothing() {
        UnityPlayerActivity activity = launch().get();

        // Quitting leaves the task in front and does not finish the activity. Unloading only moves
        // the task back, without finishing the activity either.
        activity.onUnityPlayerQuitted();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newIntentBecomesTheActivityIntentAndReachesThePlayer() {
        ActivityController<UnityPlayerActivity> controller = launch();
        Intent next = launchIntent().putExtra("unity", "-next");

        controller.newIntent(next);

        // The activity adopts the new intent as its own before handing it to the player.
        assertSame(next, controller.get().getIntent());
        assertTrue(playerLog().contains("newIntent unity=-next"));
    }

    @Test
    public void lowMemoryAndOnlyTrimLevel15ReachThePlayer() {
        UnityPlayerActivity activity = launch().get();

        // Levels 14 and 20 are dropped; only exactly 15 is forwarded. That one line plus the one
        // from onLowMemory makes the count of 2 below.
        activity.onTrimMemory(14);
        activity.onTrimMemory(20);
        assertFalse(playerLog().contains("lowMemory"));
        activity.onTrimMemory(15);
        activity.onLowMemory();
        assertEquals(2, playerLog().stream().filter("lowMemory"::equals).count());
    }

    @Test
    public void configurationAndFocusChangesReachThePlayer() {
        ActivityController<UnityPlayerActivity> controller = launch();
        UnityPlayerActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(landscape);
        controller.windowFocusChanged(false);

        // Robolectric recreates the activity on a configuration change the activity does not
        // declare it handles. The same instance shows that the activity handled the change itself.
        assertSame(activity, controller.get());
        assertTrue(playerLog().contains("configurationChanged orientation=" + Configuration.ORIENTATION_LANDSCAPE));
        assertTrue(playerLog().contains("windowFocusChanged hasFocus=false"));
    }

    @Test
    public void inputReachesThePlayerAndItsAnswerIsTheActivitys() {
        UnityPlayerActivity activity = launch().get();
        // Lines logged before this point come from setup, so the list below is compared only
        // against what the input calls add.
        int before = playerLog().size();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // An ACTION_MULTIPLE key event goes through dispatchKeyEvent to the player's injectEvent,
        // not to onKeyDown.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 3)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));

        // Each handler returns the player's answer, which is always true in the stub, and adds
        // exactly one line, in call order.
        assertEquals(Arrays.asList("onKeyDown keyCode=" + KeyEvent.KEYCODE_A, "onKeyUp keyCode=" + KeyEvent.KEYCODE_A,
                "injectEvent action=" + KeyEvent.ACTION_MULTIPLE + " keyCode=" + KeyEvent.KEYCODE_B,
                "onTouchEvent action=" + MotionEvent.ACTION_DOWN,
                "onGenericMotionEvent action=" + MotionEvent.ACTION_HOVER_MOVE),
                playerLog().subList(before, playerLog().size()));
    }
}
