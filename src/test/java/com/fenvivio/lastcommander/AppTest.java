/*
 * Base class for the Robolectric tests. Before each test it resets the game's static state, seeds
 * Game.R with 7 so random outcomes repeat, and builds a fresh MainActivity. Subclasses then act as
 * a player would: they find buttons among the direct children of the activity's content view by
 * label prefix, click them and drain the UI looper. They read back the title, card text, latest
 * dialog and toast, the save in SharedPreferences and the sound pool's playback record. Every
 * helper that clicks also idles, so posted work has finished before the next assertion.
 */
package com.fenvivio.lastcommander;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts the real MainActivity and drives it as a player does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> app;
    MainActivity a;

    @Before
    public void launch() {
        // The game's statics outlive one test in the sandbox, as they outlive an activity.
        Game.G = null;
        Game.LOG.clear();
        Game.WNEWS.clear();
        Game.lastAchGot = false;
        // The fixed seed makes random events, prices and base picks the same on every run; a test
        // that needs a particular outcome reseeds after this.
        Game.R.setSeed(7);
        start();
    }

    void start() {
        // setup() takes the activity through create, start and resume, so the title screen is
        // already drawn when a test begins.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
    }

    void restart() {
        // Taking the old instance down through pause and stop lets it save as a real activity
        // would; Game.G itself is left untouched.
        app.pause().stop().destroy();
        start();
    }

    void idle() {
        // Runs queued and delayed main-looper tasks, so effects that clicks post for later have
        // landed.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    List<String> buttons() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.content.getChildCount(); i++) {
            View v = a.content.getChildAt(i);
            if (v instanceof Button) out.add(((Button) v).getText().toString());
        }
        return out;
    }

    boolean hasButton(String prefix) {
        return buttons().stream().anyMatch(b -> b.startsWith(prefix));
    }

    /** The first button whose label starts with prefix. */
    Button button(String prefix) {
        for (int i = 0; i < a.content.getChildCount(); i++) {
            View v = a.content.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return (Button) v;
        }
        // fail throws, so the return below is never reached; the message names the current step
        // and lists every button label.
        fail("no button «" + prefix + "» on " + a.step + ": " + buttons());
        return null;
    }

    void tap(String prefix) {
        button(prefix).performClick();
        idle();
    }

    /** The cards' text, one paragraph each. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.content.getChildCount(); i++) {
            View v = a.content.getChildAt(i);
            // Button is a subclass of TextView, so it has to be excluded to keep only card text.
            if (v instanceof TextView && !(v instanceof Button)) sb.append(((TextView) v).getText()).append("\n\n");
        }
        return sb.toString();
    }

    String title() {
        return a.titleTv.getText().toString();
    }

    void back() {
        a.onBackPressed();
        idle();
    }

    void newGame() {
        tap("لعبة جديدة");
        tap("عادي");
    }

    /** Redraws the main screen after a test changed the game, as any return to it does. */
    void toMain() {
        tap("الإحصائيات");
        tap("رجوع");
    }

    /** A save in open war: level 16, strong enough to fight, as a saved game would hold it. */
    void openWar() {
        newGame();
        Game.G.lvl = 16;
        Game.G.day = 152;
        Game.G.pop = 100;
        Game.G.food = 900;
        Game.G.water = 900;
        Game.G.money = 2000;
        Game.G.parts = 1500;
        Game.G.energy = 300;
        Game.G.morale = 90;
        Game.G.drill = 10;
        Game.G.b.put("housing", 8L);
        Game.G.b.put("wall", 10L);
        toMain();
    }

    AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog can still be the latest one, so it is reported as null once it is no
        // longer showing.
        return d != null && d.isShowing() ? d : null;
    }

    void type(String text) {
        // Expects a dialog to be showing and its custom view to be the text field; otherwise the
        // cast or the null from dialog() fails the test.
        EditText e = (EditText) ((ShadowAlertDialog) Shadow.extract(dialog())).getView();
        e.setText(text);
    }

    void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    SharedPreferences prefs() {
        return a.getSharedPreferences("last_commander_save", Context.MODE_PRIVATE);
    }

    ShadowSoundPool pool() {
        return Shadow.extract(ReflectionHelpers.getField(a.sfx, "pool"));
    }

    /** Plays of one sound since the pool was last cleared. */
    List<ShadowSoundPool.Playback> plays(String name) {
        // The resource id R.raw.sfx_<name> is read by reflection, so a sound name with no such
        // field throws here instead of reporting zero plays.
        return pool().getResourcePlaybacks(ReflectionHelpers.getStaticField(R.raw.class, "sfx_" + name));
    }

    boolean played(String name) {
        return !plays(name).isEmpty();
    }
}
