/*
 * The device stand-in: a terminal plays the phone's screen, touch and speech engine. It launches
 * the real MainActivity under Robolectric, prints what the screen shows, the sounds played and the
 * text spoken, and taps what standard input names. ./play builds and runs it; it is not a test.
 */
package com.fenvivio.lastcommander;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric runner supplies the simulated Android framework MainActivity runs on. main runs
 * this single test through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Autoflush sends each prompt to the terminal before readLine blocks. Explicit UTF-8 keeps the
     * Arabic text intact whatever the platform default is.
     */
    static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        // The sandbox loads this class again, so the save file travels as a property.
        if (args.length > 0) System.setProperty("play.save", args[0]);
        // The exit code is 0 only when the test finished without failure. Failure traces are
        // printed first.
        Result r = new JUnitCore().run(Play.class);
        r.getFailures().forEach(f -> OUT.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * app is replaced on each restart. ttsSeen is the last speech engine whose start was
     * completed. spokenSeen and toastsSeen count entries already printed, so show prints only new
     * ones.
     */
    ActivityController<MainActivity> app;
    TextToSpeech ttsSeen;
    int spokenSeen, toastsSeen;

    @Test
    public void play() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The engine is registered before the activity is built, so it is visible from the first
        // onCreate.
        installEngine(ctx);
        String save = System.getProperty("play.save");
        if (save != null) {
            // commit writes synchronously, so the trimmed save text is in the preferences before
            // setup below starts the activity.
            ctx.getSharedPreferences("last_commander_save", Context.MODE_PRIVATE).edit()
                    .putString("save", new String(Files.readAllBytes(Paths.get(save)), StandardCharsets.UTF_8).trim())
                    .commit();
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            // settle runs before show, so queued and delayed tasks and the engine's init have
            // produced their output before the screen is printed.
            settle();
            show();
            String line = in.readLine();
            // End of input or "q" leaves the loop. The activity is then torn down after it.
            if (line == null || line.trim().equals("q")) break;
            line = line.trim();
            AlertDialog d = dialog();
            // "=text" fills the first text field of the showing dialog. For example, "=12" sets it
            // to 12. With no dialog the line is ignored.
            if (line.startsWith("=")) {
                EditText e = d == null ? null : find(d.getWindow().getDecorView(), EditText.class).stream().findFirst().orElse(null);
                if (e != null) e.setText(line.substring(1));
            } else if (line.equals("b")) {
                // A showing dialog takes the back key first. Only without one does the activity
                // handle it.
                if (d != null) d.cancel();
                else app.get().onBackPressed();
            } else if (line.equals("r")) {
                // The old activity is fully torn down before a new one is built. The preferences
                // are not cleared, so the new activity starts from whatever was last saved.
                app.pause().stop().destroy();
                app = Robolectric.buildActivity(MainActivity.class).setup();
            } else if (line.matches("\\d+")) {
                // Numbers are 1-based. For example, "2" clicks the second button. Dialog buttons
                // win over screen buttons while a dialog shows, and lines matching no command do
                // nothing.
                List<Button> bs = d != null ? dialogButtons(d) : find(app.get().content, Button.class);
                int n = Integer.parseInt(line);
                if (n >= 1 && n <= bs.size()) bs.get(n - 1).performClick();
                else OUT.println("لا يوجد زر بهذا الرقم");
            }
        }
        app.pause().stop().destroy();
    }

    /** The device has one speech engine installed. */
    static void installEngine(Context ctx) {
        // The single entry resolves the speech-service intent action, so engine queries through
        // the package manager find exactly this one.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.device.tts";
        engine.serviceInfo.name = "com.device.tts.Engine";
        engine.serviceInfo.nonLocalizedLabel = "محرك الجهاز";
        engine.serviceInfo.applicationInfo = new ApplicationInfo();
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    }

    /** Runs the main looper, delayed tasks included, and completes a new speech engine's start. */
    void settle() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new instance is detected by identity. Its spoken list starts empty, so the printed
        // count restarts at 0.
        if (t != null && t != ttsSeen) {
            ttsSeen = t;
            spokenSeen = 0;
            ShadowTextToSpeech st = Shadow.extract(t);
            // The init listener is called by hand with SUCCESS. The looper then runs again so work
            // posted from onInit happens before show.
            st.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    /**
     * Prints, in order, the new toasts, the sounds played since the last call, the new speech and
     * then the current screen or dialog with numbered buttons.
     */
    void show() throws Exception {
        MainActivity a = app.get();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            OUT.println("[رسالة] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        if (a.sfx != null) {
            ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getField(a.sfx, "pool"));
            List<String> played = new ArrayList<>();
            // Every raw resource id is checked against the pool's playbacks. clearPlayed then
            // empties them, so each call lists only sounds played since the previous one.
            for (Field f : R.raw.class.getFields()) {
                if (!pool.getResourcePlaybacks(f.getInt(null)).isEmpty()) played.add(f.getName());
            }
            pool.clearPlayed();
            if (!played.isEmpty()) OUT.println("[أصوات] " + String.join(" ", played));
        }
        if (ttsSeen != null) {
            List<String> spoken = ((ShadowTextToSpeech) Shadow.extract(ttsSeen)).getSpokenTextList();
            for (; spokenSeen < spoken.size(); spokenSeen++) OUT.println("[نطق] " + spoken.get(spokenSeen));
        }
        // A finishing activity has no screen worth printing. Only "r" or "q" remain useful.
        if (a.isFinishing()) {
            OUT.println("[أُغلق التطبيق] اكتب r لتشغيله من جديد أو q للخروج");
            return;
        }
        AlertDialog d = dialog();
        if (d != null) {
            ShadowAlertDialog sd = Shadow.extract(d);
            OUT.println("== " + sd.getTitle() + " ==");
            if (sd.getMessage() != null) OUT.println(sd.getMessage());
            for (EditText e : find(d.getWindow().getDecorView(), EditText.class)) {
                OUT.println("[خانة] " + e.getText() + " (اكتب =الرقم)");
            }
            List<Button> bs = dialogButtons(d);
            for (int i = 0; i < bs.size(); i++) OUT.println((i + 1) + ") " + bs.get(i).getText());
        } else {
            OUT.println("==== " + a.titleTv.getText() + " ====");
            int n = 0;
            // Only direct children of content are listed. Button is tested before TextView because
            // a Button is also a TextView.
            for (int i = 0; i < a.content.getChildCount(); i++) {
                View v = a.content.getChildAt(i);
                if (v instanceof Button) OUT.println((++n) + ") " + ((Button) v).getText());
                else if (v instanceof TextView) OUT.println("- " + ((TextView) v).getText());
            }
        }
        OUT.println("> رقم الزر، =نص، b رجوع، r إعادة تشغيل، q خروج");
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is returned, so a dismissed dialog never captures input
        // meant for the screen.
        return d != null && d.isShowing() ? d : null;
    }

    static List<Button> dialogButtons(AlertDialog d) {
        List<Button> bs = new ArrayList<>();
        // Buttons are ordered positive, neutral, negative. Hidden or empty ones are skipped, so
        // numbering stays contiguous: a dialog with only positive and negative shows them as 1 and
        // 2.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) bs.add(b);
        }
        return bs;
    }

    /**
     * Walks depth-first, listing the view itself before its children in index order. This is why
     * "first text field" means the topmost one in the tree.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }
}
