/*
 * Builds the whole user interface of a text-and-button survival management game in code, with one
 * activity drawing many screens. Each screen method calls render, which clears the single content
 * column, sets the heading, runs a builder that appends cards and buttons, then restores scroll
 * and focus or plays an entry sound and announces the title. Game rules and state live in the
 * static Game class: handlers check Game.G, change it, call Game.fix and Game.save, speak a
 * message and redraw. onCreate must install the preferences-backed Store and load the base table
 * before any screen touches Game. The step string, the BACK and TBACK runnables and TI/TM carry
 * the navigation context that the back key needs.
 */
package com.fenvivio.lastcommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * الواجهة الرئيسية.
 */
public class MainActivity extends Activity {

    /**
     * Colour palette passed to bg for rounded card and button backgrounds; C_TXT is card text and
     * C_TITLE is the heading text.
     */
    final static int C_BG = Color.parseColor("#0b1020");
    final static int C_CARD = Color.parseColor("#172036");
    final static int C_TXT = Color.parseColor("#eef2ff");
    final static int C_OK = Color.parseColor("#1f8f5f");
    final static int C_GRAY = Color.parseColor("#4a5468");
    final static int C_TITLE = Color.parseColor("#f2b632");

    /**
     * root stacks titleTv above scroll, and content is the only child of scroll; render empties
     * content on each screen change and builders append to it.
     */
    LinearLayout root, content;
    ScrollView scroll;
    TextView titleTv;
    SharedPreferences prefs;
    /**
     * Screen density, set in onCreate; dp multiplies by it, so sizes computed before onCreate
     * would collapse to zero.
     */
    float dm;
    Sfx sfx;

    /**
     * Name of the screen currently drawn. render compares it to detect a redraw of the same
     * screen, onBackPressed switches on it, showErr puts it in the dialog title, and listEngines
     * checks it to see if the user left.
     */
    String step = "boot";
    /**
     * render copies the outgoing step here before overwriting step.
     */
    String prevStep = "";

    /**
     * VOICE lets say() go on to announce its text, persisted as "voiceOn". CUSTOM selects the
     * optional TextToSpeech engine, persisted as "ttsOn". TTSOK becomes true only in the engine's
     * successful init callback.
     */
    boolean VOICE = true;
    TextToSpeech TTS;
    boolean TTSOK;
    boolean CUSTOM;
    /**
     * Return targets for the about screen (BACK) and the tutorial and topic screens (TBACK);
     * showAbout and showTutorial replace a null argument with showTitle before storing it.
     */
    Runnable BACK = null, TBACK = null;

    @Override
    protected void onCreate(Bundle b) {
        // The Store adapter and the base table are set up before any screen is drawn, because Game
        // reads and writes through Game.sp and BaseDb.
        super.onCreate(b);
        // A private preferences file holds the saved game, best score and all settings.
        prefs = getSharedPreferences("last_commander_save", MODE_PRIVATE);
        // Adapter that lets Game persist through SharedPreferences; each write uses commit, which
        // writes synchronously before returning, so a value is on disk by the time Game.save
        // returns.
        Game.sp = new Store() {
            @Override
            public String getString(String key, String def) {
                return prefs.getString(key, def);
            }

            @Override
            public void putString(String key, String value) {
                prefs.edit().putString(key, value).commit();
            }

            @Override
            public int getInt(String key, int def) {
                return prefs.getInt(key, def);
            }

            @Override
            public void putInt(String key, int value) {
                prefs.edit().putInt(key, value).commit();
            }

            @Override
            public boolean getBool(String key, boolean def) {
                return prefs.getBoolean(key, def);
            }

            @Override
            public void putBool(String key, boolean value) {
                prefs.edit().putBoolean(key, value).commit();
            }

            @Override
            public void remove(String key) {
                prefs.edit().remove(key).commit();
            }
        };
        try {
            // The enemy base table is read from the bundled asset; any failure is rethrown
            // unchecked, so the activity does not start without it.
            BaseDb.load(getAssets().open("bases.tsv"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        sfx = new Sfx(this);
        // Sound settings default to volume 10 and enabled; voice defaults to on and the custom
        // engine to off.
        sfx.volume = prefs.getInt("sfxVol", 10);
        sfx.on = prefs.getBoolean("sfxOn", true);
        VOICE = prefs.getBoolean("voiceOn", true);
        CUSTOM = prefs.getBoolean("ttsOn", false);
        // Needed by dp before any view is sized below.
        dm = getResources().getDisplayMetrics().density;
        // Messages that Game reports through its say hook go through fail, so they play the error
        // sound and are shown and spoken like local errors.
        Game.say = this::fail;

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);
        // Right-to-left layout for the Arabic interface text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        titleTv = new TextView(this);
        titleTv.setTextSize(22);
        titleTv.setTextColor(C_TITLE);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setPadding(dp(10), dp(14), dp(10), dp(10));
        // setAccessibilityHeading exists only from API 28, hence the version check; older devices
        // simply get no heading role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleTv.setAccessibilityHeading(true);

        scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(20));
        // content scrolls as one column; the title stays fixed above it.
        scroll.addView(content);

        root.addView(titleTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The scroll view fills the remaining height below the wrapped-height title.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The engine is started only if the saved setting asks for it; any failure is ignored and
        // speech falls back to accessibility announcements.
        if (CUSTOM) {
            try { initTts(); } catch (Exception ignored) { }
        }

        // The first screen is drawn through guard, so a failure while building it shows the error
        // dialog instead of ending the activity.
        guard(this::showTitle); // الواجهة أولاً دائماً + رصد أخطاء الرسم
    }

    @Override
    protected void onPause() {
        // A game in progress is written whenever the activity leaves the foreground; showOver sets
        // Game.G to null, so a finished game is not saved again.
        super.onPause();
        if (Game.G != null) Game.save();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine and the sound player; both are recreated only in onCreate.
        super.onDestroy();
        stopTts();
        sfx.release();
    }

    /**
     * While true, render skips the screen entry sound, so a back action is heard only through its
     * own back sound.
     */
    boolean suppressScr = false;

    @Override
    public void onBackPressed() {
        // The back sound plays first and the flag is raised for the whole navigation; the switch
        // maps the current screen to the screen it returns to.
        sfx.play("ui_back");
        suppressScr = true;
        try {
            // title returns without calling super, so the key never closes the app from the title
            // screen.
            switch (step) {
                case "title":
                    return; // لا تخرج من اللعبة بالخطأ
                // Result screens swallow the key, so the player must press their continue button,
                // which runs the follow-up (usually checkProgress).
                case "report":
                case "over":
                case "level":
                case "info":
                    return;
                case "about":
                    run(BACK != null ? BACK : this::showTitle);
                    break;
                case "topic":
                    // A topic returns to the topic list, which is rebuilt with the stored TBACK
                    // target.
                    run(() -> showTutorial(TBACK));
                    break;
                case "tutorial":
                    run(TBACK != null ? TBACK : this::showTitle);
                    break;
                case "base":
                case "warnews":
                    run(this::showWar);
                    break;
                case "difficulty":
                case "engines":
                    run(this::showSettings);
                    break;
                case "tradeitem":
                    run(this::showTrade);
                    break;
                case "tradedeal":
                    // TI still holds the item index set by showTradeItem or showTradeDeal, so the
                    // deal screen returns to that same item.
                    run(() -> showTradeItem(TI));
                    break;
                case "mode":
                case "boot":
                case "main":
                    run(this::showTitle);
                    break;
                default:
                    // Any screen not listed falls through to MainActivityBackRunnable, constructed
                    // with this activity.
                    run(new MainActivityBackRunnable(this));
            }
        } finally {
            // Reset in finally so later screen changes play their entry sounds again even if
            // navigation threw.
            suppressScr = false;
        }
    }

    void showMainOrTitle() {
        // Requires no running game check elsewhere: it picks the main screen only while Game.G
        // exists.
        if (Game.G != null) showMain();
        else showTitle();
    }

    int dp(float d) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated
        // to 26.
        return (int) (d * dm + 0.5f);
    }

    void run(Runnable r) {
        // Same as guard; used for back-key navigation.
        guard(r);
    }

    void guard(Runnable r) {
        // Catches Throwable, Errors included, and reports it in a dialog. render has already
        // emptied content by the time a builder runs, so a throw there leaves only the views added
        // before it.
        try {
            r.run();
        } catch (Throwable ex) {
            showErr(ex);
        }
    }

    void showErr(Throwable ex) {
        // The dialog title names the current step; any failure building the dialog is swallowed so
        // reporting one error cannot raise another.
        try {
            new AlertDialog.Builder(this)
                    .setTitle("خطأ في المرحلة: " + step)
                    .setMessage(String.valueOf(ex))
                    .setPositiveButton("حسنا", null).show();
        } catch (Throwable ignored) { }
    }

    // ===== TTS =====
    void stopTts() {
        // stop then shutdown releases the engine; clearing TTS and TTSOK makes ttsSpeak return
        // false until initTts succeeds again.
        try { if (TTS != null) { TTS.stop(); TTS.shutdown(); } } catch (Throwable ignored) { }
        TTS = null;
        TTSOK = false;
    }

    void initTts() {
        // Any previous engine is shut down first so only one instance is held.
        stopTts();
        // An empty stored engine name selects the device default through the two-argument
        // constructor.
        String eng = prefs.getString("ttsEngine", "");
        try {
            // Initialisation is asynchronous: TTSOK turns true only when this callback reports
            // success, so speech requested just after initTts falls back to accessibility
            // announcements.
            TextToSpeech.OnInitListener cb = s -> {
                if (s == TextToSpeech.SUCCESS) {
                    // A failure to set the Arabic locale is ignored and the engine is still marked
                    // ready.
                    try { TTS.setLanguage(new Locale("ar")); } catch (Throwable ignored) { }
                    TTSOK = true;
                } else TTSOK = false;
            };
            TTS = eng.isEmpty() ? new TextToSpeech(this, cb) : new TextToSpeech(this, cb, eng);
        } catch (Throwable ignored) {
            TTS = null;
            TTSOK = false;
        }
    }

    boolean ttsSpeak(String t) {
        // Returning false lets announce fall back to the accessibility announcement.
        if (TTS == null || !TTSOK) return false;
        try {
            // QUEUE_FLUSH drops anything still being spoken, so the newest message replaces the
            // previous one instead of queueing behind it.
            TTS.speak(t, TextToSpeech.QUEUE_FLUSH, null, "lc");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    void announce(String v) {
        // The custom engine is used only when CUSTOM and VOICE are both on and speaking succeeds.
        // Otherwise the text goes to the accessibility service, and that fallback does not check
        // VOICE; say() is what gates on VOICE.
        if (CUSTOM && VOICE && ttsSpeak(v)) return;
        try {
            root.announceForAccessibility(v);
        } catch (Throwable ignored) { }
    }

    void say(String v) {
        try {
            // The toast is shown regardless of VOICE; only the spoken announcement depends on it.
            Toast.makeText(this, v, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
        if (VOICE) announce(v);
    }

    void fail(String v) {
        // Error sound first, then the same toast and announcement as say.
        sfx.play("ui_error");
        say(v);
    }

    void achSfx() {
        // lastAchGot is a one-shot flag set by Game; clearing it here stops the same achievement
        // sound from replaying, and the 650 ms delay lets the action's own sound play first.
        if (Game.lastAchGot) {
            Game.lastAchGot = false;
            sfx.playLater("achievement", 650);
        }
    }

    // ===== أدوات =====
    void bg(View v, int color, int radiusDp) {
        // A fresh rounded GradientDrawable per view, with the radius converted from dp to pixels.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        v.setBackground(shape);
    }

    TextView card(String text) {
        // Cards are focusable with their text as content description, so a screen reader can stop
        // on each one even though they are not clickable.
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16);
        t.setTextColor(C_TXT);
        t.setPadding(dp(14), dp(12), dp(14), dp(12));
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setFocusable(true);
        t.setContentDescription(text);
        bg(t, C_CARD, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(8), dp(6), dp(8), dp(6));
        t.setLayoutParams(lp);
        // The view is appended to content, so it belongs inside a render builder after content has
        // been emptied.
        content.addView(t);
        return t;
    }

    void cards(String text) {
        // Splits text on blank lines into separate cards and skips empty pieces; "A\n\n\n\nB"
        // yields "A", "" and "B", and only A and B become cards.
        for (String part : (text + "\n\n").split("\n\n")) {
            if (!part.isEmpty()) card(part);
        }
    }

    Button btn(String txt, int color, Runnable act) {
        // Ordinary action button with the standard click sound.
        return btn(txt, color, "ui_click", act);
    }

    Button nav(String txt, int color, Runnable act) {
        // Passes an empty sound key instead of ui_click; the screen it opens plays its own entry
        // sound through render.
        return btn(txt, color, "", act); // كلام فقط بدون كبسة
    }

    Button back(Runnable act) {
        // Wraps the action so the destination screen's entry sound is suppressed, matching what
        // onBackPressed does for the hardware key.
        return btn("رجوع", C_GRAY, "ui_back", () -> {
            suppressScr = true;
            try {
                act.run();
            } finally {
                suppressScr = false;
            }
        });
    }

    /**
     * Child index and scroll offset of the last clicked button; render uses them to restore
     * position and focus when the click redraws the same screen. -1 means no click to restore.
     */
    int clickIdx = -1;
    int savedScroll = 0;

    Button btn(String txt, int color, String sfxKey, Runnable act) {
        // All buttons share the same look; the content description repeats the label for screen
        // readers.
        Button b = new Button(this);
        b.setText(txt);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setAllCaps(false);
        b.setContentDescription(txt);
        bg(b, color, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(8), dp(4), dp(8), dp(4));
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            // Index and scroll are captured before the action runs, because the action usually
            // rerenders and removeAllViews discards both.
            clickIdx = content.indexOfChild(b);
            savedScroll = scroll.getScrollY();
            sfx.play(sfxKey);
            // Runs the handler through guard so a failing action shows the error dialog instead of
            // crashing.
            guard(act);
        });
        content.addView(b);
        return b;
    }

    static String screenSound(String step) {
        // Maps a step name to the sound played on entering that screen; steps not listed, such as
        // "info" and "boot", get an empty key.
        switch (step) {
            case "title":      return "scr_title";
            case "main":       return "scr_main";
            case "build":      return "scr_build";
            case "tech":       return "scr_tech";
            case "drill":      return "scr_drill";
            case "mission":    return "scr_mission";
            case "trade":
            case "tradedeal":  return "scr_trade";
            case "tradeitem":  return "tradeitem";
            case "fund":       return "scr_fund";
            case "details":    return "scr_info";
            case "stats":      return "scr_stats";
            case "ach":        return "scr_ach";
            case "settings":   return "scr_settings";
            case "difficulty": return "ui_latch";
            case "engines":    return "scr_tech";
            case "tutorial":   return "scr_tutorial";
            case "topic":      return "scr_next";
            case "about":      return "scr_about";
            case "report":     return "scr_report";
            case "level":      return "level_up";
            case "over":       return "game_over";
            case "war":        return "scr_war";
            case "base":       return "scr_base";
            case "warnews":    return "scr_news";
            case "crate":      return "scr_crate";
            case "mode":       return "ui_dialog";
            default:           return "";
        }
    }

    void render(String stepName, String title, Runnable builder) {
        // samePage must be computed before step is overwritten below; it decides between restoring
        // the old position and treating this as a new screen.
        boolean samePage = stepName.equals(step);
        prevStep = step;
        step = stepName;
        // Old views go before the builder runs, so the builder's cards and buttons are the only
        // children.
        content.removeAllViews();
        titleTv.setText(title);
        titleTv.setContentDescription(title);
        builder.run();
        // Redraw of the same screen after a click: scroll and accessibility focus return to the
        // child at the clicked index. Example: pressing the third settings toggle stores index 2,
        // showSettings redraws "settings", and focus lands on the rebuilt child at index 2.
        if (samePage && clickIdx >= 0 && clickIdx < content.getChildCount()) {
            View kept = content.getChildAt(clickIdx);
            int sy = savedScroll;
            // Posted so it runs after the new children have been laid out; scrolling earlier would
            // be clamped to the empty layout.
            scroll.post(() -> {
                scroll.scrollTo(0, sy);
                try {
                    kept.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                } catch (Throwable ignored) { }
            });
        } else {
            // New screen, or a redraw without a usable click index: start at the top, play the
            // entry sound only for a real screen change that is not a back action, and announce
            // the title.
            scroll.scrollTo(0, 0);
            if (!suppressScr && !samePage) sfx.play(screenSound(stepName));
            announce(title);
        }
        // The index is kept across same-screen redraws so repeated actions keep their focus, but
        // dropped on a screen change so it is not applied to another screen's layout.
        if (!samePage) clickIdx = -1;
    }

    void openUrl(String url) {
        sfx.play("link_open");
        // Implicit VIEW intent; startActivity throws if no app can open the address, and the
        // calling button's guard turns that into the error dialog.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void info(String title, String body, Runnable next) {
        // Generic message screen with step "info", which the back key ignores, so the player
        // leaves only through the continue button.
        render("info", title, () -> {
            cards(body);
            // With no explicit continuation the screen goes to checkProgress, so an outcome that
            // met the level goal or ended the game is handled next.
            nav("متابعة", C_OK, next != null ? next : this::checkProgress);
        });
        // The body is also shown and spoken; with the custom engine active, this QUEUE_FLUSH
        // speech replaces the title announcement render just made.
        say(body); // يُقرأ كاملاً
    }

    // ===== إدخال الكمية =====
    static String toLatin(String s) {
        // Converts Arabic-Indic digits U+0660–U+0669 and Extended Arabic-Indic digits
        // U+06F0–U+06F9 to ASCII so Long.parseLong accepts them; "١٢" becomes "12", and other
        // characters pass through unchanged.
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch >= 0x0660 && ch <= 0x0669) b.append((char) ('0' + ch - 0x0660));
            else if (ch >= 0x06F0 && ch <= 0x06F9) b.append((char) ('0' + ch - 0x06F0));
            else b.append(ch);
        }
        return b.toString();
    }

    interface QtyFn {
        /**
         * Receives the quantity chosen in askNumber.
         */
        void go(long q);
    }

    void askNumber(String title, String note, long max, QtyFn fn, String okText) {
        // Numeric-only keyboard; the prompt is both spoken and shown in the dialog.
        EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setHint("الكمية");
        e.setContentDescription("خانة الكمية. اكتب أي رقم تريده");
        e.setPadding(dp(16), dp(12), dp(16), dp(12));
        sfx.play("ui_dialog");
        say("اكتب الكمية التي تريدها");
        new AlertDialog.Builder(this).setTitle(title).setMessage(note).setView(e)
                .setPositiveButton(okText != null ? okText : "تنفيذ", (dd, dw) -> guard(() -> {
                    long q;
                    try {
                        // Text is trimmed and its digits converted before parsing; anything that
                        // is not a valid long, including an empty field or a value beyond the long
                        // range, gives the error message and the dialog just closes.
                        q = Long.parseLong(toLatin(e.getText().toString().trim()));
                    } catch (Exception ex) {
                        fail("اكتب رقما صحيحا");
                        return;
                    }
                    // q reaches fn without being checked against max or zero, so range checks
                    // happen in fn; useTroops, for example, rejects counts below 1 and above the
                    // troops held.
                    fn.go(q);
                }))
                .setNeutralButton("الحد الأقصى", (dd, dw) -> guard(() -> {
                    // The maximum shortcut refuses when nothing can be afforded or held, rather
                    // than passing 0 or a negative value to fn.
                    if (max < 1) {
                        fail("لا يمكنك أي كمية الآن");
                        return;
                    }
                    fn.go(max);
                }))
                .setNegativeButton("إلغاء", (dd, dw) -> {
                    sfx.play("ui_cancel");
                    say("تم الإلغاء");
                })
                .show();
    }

    // ===== الشاشات =====

    void checkProgress() {
        // Game-over checks come first, population then morale; only after both pass is the level
        // goal tested.
        if (Game.G.pop <= 0) {
            showOver("فني جميع السكان");
            return;
        }
        if (Game.G.morale <= 0) {
            showOver("ثار الناس وأطاحوا بك");
            return;
        }
        // lvData row layout as used here: [1] is the day to survive to and [2] the population to
        // reach; both must be met, otherwise the player returns to the main screen.
        String[] lv = Game.lvData(Game.G.lvl);
        if (Game.G.day < Long.parseLong(lv[1]) || Game.G.pop < Long.parseLong(lv[2])) {
            showMain();
            return;
        }
        // Level up: passing the last fixed level sets the warSeen flag in storage.
        Game.G.lvl++;
        if (Game.G.lvl > Game.LV.length) Game.sp.putBool("warSeen", true);
        // LVT holds the reward text that showLevel displays, computed from the new level; reaching
        // level 4 gives 4 * 20 + 100 = 180 money in the text.
        LVT = Game.lootText("money", Game.G.lvl * 20 + 100) + " و"
                + Game.lootText("parts", 40) + " و" + Game.lootText("rp", 3);
        Game.addPop(3);
        // Morale gains 10 but is clamped to 0–100, so 95 becomes 100.
        Game.G.morale = Game.clamp(Game.G.morale + 10, 0, 100);
        Game.fix();
        Game.save();
        showLevel();
    }

    // ألوان الواجهة
    static final int C_GOLD = Color.parseColor("#c98f0a");
    /**
     * Further button colours: gold, blue, red and green.
     */
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_BAD = Color.parseColor("#b83a3a");
    static final int C_WA = Color.parseColor("#1da851");
    /**
     * Reward description written by checkProgress just before showLevel reads it.
     */
    String LVT = "";

    // ===================== لوحة التحكم =====================

    void showMain() {
        // Current security is recomputed into G.sec before the status card is built.
        Game.G.sec = Game.secNow();
        render("main", "القاعدة الأخيرة", () -> {
            card(Game.statusText());
            if (Game.G.wk > 0) card(Game.warBrief());
            nav("بناء وتطوير", C_BTN, this::showBuild);
            // Research is replaced by military drill once every research entry is done.
            if (Game.techCount() >= Game.TECH.length) {
                nav("التدريب العسكري", C_BTN, this::showDrill);
            } else {
                nav("الأبحاث", C_BTN, this::showTech);
            }
            nav("المهمات", C_BTN, this::showMission);
            nav("التجارة", C_BTN, this::showTrade);
            // The war section appears only while Game.inWar is true, marked when a war with a base
            // is active (wk above 0).
            if (Game.inWar()) {
                nav("الحرب وغزو القواعد" + (Game.G.wk > 0 ? " (في حرب الآن)" : ""), C_BAD, this::showWar);
            }
            nav("صندوق الدعم", C_OK, this::showFund);

            // نظام الحصص: زر دورة بثلاث حالات.
            String rat = "نظام الحصص الحالي: " + Game.RN[(int) Game.G.ration - 1] + ". اضغط للتغيير";
            btn(rat, C_GRAY, "ration", () -> {
                // Cycles the ration level 1 → 2 → 3 → 1; from 3, 3 % 3 + 1 = 1. RN is indexed
                // ration - 1.
                Game.G.ration = Game.G.ration % 3 + 1;
                Game.save();
                say("نظام الحصص الآن " + Game.RN[(int) Game.G.ration - 1]);
                // Same-screen redraw, so render puts focus back on this ration button.
                showMain();
            });
            nav("المعلومات", C_BTN, this::showDetails);
            nav("الإحصائيات", C_BTN, this::showStats);
            nav("الإنجازات", C_BTN, this::showAch);
            // The label reflects whether today's crate was already opened (crateDay equals the
            // current day).
            String crateLabel = (Game.G.crateDay == Game.G.day) ? "صندوق الإمداد اليومي (فتحته اليوم)"
                    : "صندوق الإمداد اليومي: صناديق غامضة تنتظرك";
            nav(crateLabel, C_GOLD, this::showCrate);
            // Empty sound key, because doEndDay plays its own end_day sequence.
            btn("إنهاء اليوم", C_GOLD, "", this::doEndDay);
            nav("الإعدادات", C_GRAY, this::showSettings);
            nav("كيف تلعب", C_OK, this::mainTutorial);
            nav("حول اللعبة", C_WA, this::mainAbout);
            nav("القائمة الرئيسية", C_GRAY, this::showTitle);
        });
    }

    void showLevel() {
        // Row of the new level: name, goal day, goal population and a text shown at the end of the
        // card.
        String[] info = Game.lvData(Game.G.lvl);
        String name = info[0];
        String dl = info[1];
        String gl = info[2];
        String ah = info[3];
        // True only on the first level past the fixed list, which gets the long open-war
        // explanation; later generated levels use the shorter second text.
        boolean open = Game.G.lvl == Game.LV.length + 1;
        render("level", open ? "الحرب المفتوحة" : "مستوى جديد", () -> {
            String pr = "المكافأة: " + LVT + " و3 ناجين (إن توفرت المساكن) ومعنويات إضافية.";
            String g = "الهدف الجديد: البقاء حتى يوم " + dl + " وبلوغ " + gl + " ناجين.";
            if (open) {
                cards("مبارك! أنهيت المستويات الخمسة عشر كلها، وأثبت أنك قائد أسطوري.\n\nلقد انتقلت الآن إلى الحرب المفتوحة. لم تعد هناك مستويات منتهية، فاللعبة صارت بلا نهاية، والهدف أن تصمد أطول وقت ممكن وتبني أقوى قاعدة.\n\nما الذي تغير:\n\n- تمت إزالة حد الـ10 ترقيات لكل مبنى، فصار يمكنك ترقية أي مبنى بلا حد، لكن تكلفة كل ترقية تزداد.\n\n- سعة السكان ما زالت مرتبطة بالمساكن، فكلما أردت ناجين أكثر عليك بناء مساكن جديدة بتكلفة أعلى.\n\n- الأهداف صارت تتولد تلقائيا بالأرقام: أيام بقاء وعدد ناجين يزدادان مع كل مستوى، وأسماء المستويات تتولد تلقائيا.\n\n- ظهر قسم جديد في القائمة الرئيسية: الحرب وغزو القواعد. القواعد المعادية بقوتك تقريبا، أقل قليلا أو أعلى قليلا، والحرب معها طويلة جدا.\n\n- الحرب حقيقية ومتبادلة: كلما هاجمتهم ردوا عليك في نفس اللحظة، فيسرقون مواردك ويقتلون ناجين ويدمرون مبانيك، ويغيرون عليك كل ليلة أيضا. ولك ثلاث هجمات فقط في اليوم.\n\n- ظهر في التجارة شراء القوات (تنهي الحرب بسرعة وتُستعمل مرة واحدة) والأسلحة (تقوي هجماتك)، وظهرت مهمات خاصة بالحرب.\n\n- عند سقوط قاعدة تغنم سكانها وكل ما فيها، ويملأ سكانها مساكنك الفارغة أولا، ولا تنال مساكن جديدة إلا إذا لم تكفِ أماكنك.\n\n- أصبحت المعنويات أهم بكثير: تؤثر على إنتاج القاعدة وعلى قوتك الهجومية، وتنقص بسهولة أكبر ويصعب إبقاؤها في القمة، والحرب نفسها ترهق الناس.\n\n- الهجمات والأخطار العشوائية أقوى بكثير، فالصعوبة تبدأ بقفزة كبرى وتزداد مع كل مستوى.\n\n- ظهرت لك إنجازات سرية جديدة في هذه المرحلة، وظهرت أبواب جديدة في شرح اللعبة تشرح كل هذا بالتفصيل.\n\n" + pr
                        + "\n\nالمستوى " + Game.G.lvl + ": " + name + "\n\n" + g + "\n\n" + ah);
            } else if (Game.G.lvl > Game.LV.length) {
                cards("تهانينا! وصلت إلى المستوى " + Game.G.lvl + " في الحرب المفتوحة: " + name + "\n\n" + pr + "\n\n" + g + "\n\n" + ah);
            } else {
                cards("تهانينا! وصلت إلى المستوى " + Game.G.lvl + " من " + Game.LV.length + ": " + name + "\n\n" + pr + "\n\n" + g + "\n\n" + ah);
            }
            nav("متابعة", C_OK, this::showMain);
        });
        // Spoken separately from the title announcement; achSfx follows so the achievement sound,
        // if any, comes after.
        say(open ? "مبارك! بدأت الحرب المفتوحة. المستوى " + Game.G.lvl : "مستوى جديد " + Game.G.lvl);
        achSfx();
    }

    void showOver(String reason) {
        // The best score is stored as an int through the Store, so the long score is narrowed when
        // written.
        long sc = Game.score();
        long best = Game.sp.getInt("best", 0);
        if (sc > best) {
            best = sc;
            Game.sp.putInt("best", (int) best);
        }
        // Deleting the save removes the continue button from the title screen.
        Game.sp.remove("save");
        // Effectively final copy for capture by the builder lambda.
        long b2 = best;
        // The screen is built while Game.G still exists, because the summary card reads day and
        // level from it.
        render("over", "انتهت اللعبة", () -> {
            card("السبب: " + reason + "\nصمدت حتى يوم " + Game.G.day + " في المستوى " + Game.G.lvl + "\nنتيجتك: " + sc + "\nرتبتك: " + Game.rankOf(sc) + "\nأفضل نتيجة: " + b2);
            nav("لعبة جديدة", C_OK, this::showMode);
            nav("القائمة الرئيسية", C_GRAY, this::showTitle);
        });
        // The finished game is dropped once drawn, so onPause has nothing left to save again.
        Game.G = null;
        say("انتهت اللعبة. " + reason);
    }

    // ===================== إنهاء اليوم =====================

    void doEndDay() {
        // Game.endDay runs the whole day and leaves the d* flags describing what happened; the
        // sounds below are chained from those flags.
        Game.endDay();
        sfx.play("end_day");
        // أصوات مرتبة بالتسلسل زمنياً (لا تتداخل):
        // هجوم نهاري (مع نتيجته) ← وفيات ← غارة (مع نتيجتها) ← انضمام ناجين.
        long t = 1100;
        // Each event advances t so the next sound starts after it. Example: a won day attack and
        // deaths give day_attack at 1100, day_repel at 2600, day_death at 4100, and a join sound
        // would come at 5600 ms.
        if (Game.dAttackWon) {
            sfx.playLater("day_attack", t);
            sfx.playLater("day_repel", t + 1500);
            t += 3000;
        }
        if (Game.dAttackLost) {
            sfx.playLater("day_attack", t);
            sfx.playLater("day_lose", t + 1500);
            t += 3000;
        }
        if (Game.dDeaths) {
            sfx.playLater("day_death", t);
            t += 1500;
        }
        if (Game.dRaidWon) {
            sfx.playLater("day_raid", t);
            sfx.playLater("day_raid_repel", t + 1200);
            t += 2400;
        }
        if (Game.dRaidLost) {
            sfx.playLater("day_raid", t);
            sfx.playLater("day_lose", t + 1200);
            t += 2400;
        }
        if (Game.dJoin) sfx.playLater("day_join", t);
        achSfx();
        // A fatal day skips the report and goes straight to checkProgress, which shows the
        // game-over screen.
        if (Game.G.pop <= 0 || Game.G.morale <= 0) checkProgress();
        else showReport();
    }

    void showReport() {
        // Game.REP holds the day's report text, split into cards on blank lines; continue runs
        // checkProgress to test the level goal.
        render("report", "تقرير اليوم " + Game.G.day, () -> {
            cards(Game.REP);
            nav("متابعة", C_OK, this::checkProgress);
        });
        say("انتهى اليوم " + Game.G.day);
    }

    /**
     * Opens the tutorial and the about screen with the main screen as their return target.
     */
    private void mainTutorial(){ showTutorial(this::showMain); }
    private void mainAbout(){ showAbout(this::showMain); }

    /**
     * Support fund screen, redrawn by showFund after each withdrawal.
     */
    void showFund(){ render("fund","صندوق الدعم",this::showFundBody); }

    private void showFundBody(){
        // The fund for resource k is kept in G's generic map under "fund" + k and read and written
        // with get and set.
        cards("صندوق الدعم مخزن احتياطي تذهب إليه الغنائم التي تتقلص أو تُحجب لأن مخزونك كثير.\n\nيمكنك السحب منه عندما ينزل مخزونك من أي مورد إلى أقل من نصف حده الآمن، مثلا بعد سرقات الحرب أو الخسائر. ويرفع السحب مخزونك حتى هذا النصف فقط، فلا يمكن استغلاله لتكديس الموارد.");
        for(String k:Game.FK){
            long amt=Game.G.get("fund"+k);
            card(Game.NAME(k)+":\nفي الصندوق: "+amt+" من "+Game.fundCap(k)+"\nمخزونك الآن: "+Game.G.get(k)+" | الحد الآمن: "+Game.capOf(k)+"\nيمكنك السحب إذا نزل مخزونك عن: "+Game.lowOf(k));
            // Withdrawal only tops stock up to lowOf and never takes more than the fund holds.
            // Example: low mark 150, stock 90, fund 40 → need 60, the button offers min(60, 40) =
            // 40.
            long need=Game.lowOf(k)-Game.G.get(k);
            if(need>0&&amt>0)btn("اسحب "+Math.min(need,amt)+" "+Game.NAME(k)+" من الصندوق",C_OK,"withdraw",()->{
                // amounts are read again, the stock may have changed since the screen was drawn
                long amt2=Game.G.get("fund"+k);
                long w=Math.min(Game.lowOf(k)-Game.G.get(k),amt2);
                // Nothing can be withdrawn any more (stock already at the mark or fund empty), so
                // the screen is redrawn with current values.
                if(w<=0){ fail("لا يمكن السحب الآن"); showFund(); return; }
                Game.G.set("fund"+k,amt2-w);
                Game.G.add(k,w);
                // Fund decreases before stock increases; fix and save follow so the change
                // persists.
                Game.fix();
                Game.addLog("سحبنا "+w+" "+Game.NAME(k)+" من صندوق الدعم");
                Game.save();
                say("سحبت "+w+" "+Game.NAME(k)+" من صندوق الدعم");
                showFund();
            });
        }
        back(this::showMain);
    }

    void showDetails(){ render("details","المعلومات",this::showDetailsBody); }

    private void showDetailsBody(){
        // prod indices used here: 0 food, 1 water, 2 energy, 3 money, 4 research, 6 workshop
        // parts, 7 club morale; cons gives food, water and energy use in 0–2.
        String[] lv=Game.lvData(Game.G.lvl);
        long[] p=Game.prod();
        long pf=p[0],pw=p[1],pe=p[2],pm=p[3],prp=p[4],workshopParts=p[6],clubMorale=p[7];
        long[] c=Game.cons();
        long cf=c[0],cw=c[1],ce=c[2];
        long score=Game.score();
        // Parts income adds the base term pop * 0.1 + 1 to the workshop output, the same addition
        // showStats makes.
        long pparts=workshopParts+Game.I(Game.G.pop*0.1+1.0);
        long goalDay=Long.parseLong(lv[1]),goalPop=Long.parseLong(lv[2]);
        // Remaining days and survivors are clamped at 0, so a goal already passed shows 0 instead
        // of a negative number.
        card("الهدف الحالي\nالمستوى "+Game.G.lvl+": "+lv[0]+(Game.G.lvl>Game.LV.length?" (الحرب المفتوحة)":"")+"\nالبقاء حتى يوم "+lv[1]+" وبلوغ "+lv[2]+" ناجين\nالمتبقي: "+Math.max(0,goalDay-Game.G.day)+" يوم و"+Math.max(0,goalPop-Game.G.pop)+" ناجين");
        card("موارد أخرى\nالقطع: "+Game.G.parts+"\nالأبحاث: "+Game.G.rp+"\nسعة السكان: "+Game.capPop()+(Game.warOn()?"\nالقوات: "+Game.G.troops+" | الأسلحة: "+Game.G.arms:""));
        List<String> fx=new ArrayList<>();
        // A timed mission effect is listed while its stored end day is not yet behind the current
        // day.
        if(Game.G.guard>=Game.G.day)fx.add("حراسة ليلية سارية حتى يوم "+Game.G.guard);
        if(Game.G.health>=Game.G.day)fx.add("حملة فحص طبي سارية حتى يوم "+Game.G.health);
        if(Game.G.boost>=Game.G.day)fx.add("تعزيز الأمن (زائد 15) سار حتى يوم "+Game.G.boost);
        if(!fx.isEmpty())card("تأثيرات المهمات السارية:\n"+Game.J(fx,"\n"));
        card("صندوق الدعم\nطعام "+Game.G.fundfood+" | ماء "+Game.G.fundwater+"\nمال "+Game.G.fundmoney+" | قطع "+Game.G.fundparts+" | أبحاث "+Game.G.fundrp);
        card("صافي اليوم المتوقع\nطعام "+Game.sg(pf-cf)+" | ماء "+Game.sg(pw-cw)+"\nطاقة "+Game.sg(pe-ce)+" | مال "+Game.sg(pm));
        card("الإنتاج اليومي\nطعام "+pf+" | ماء "+pw+" | طاقة "+pe+"\nمال "+pm+" | أبحاث "+prp+" | قطع "+pparts+"\nأثر المعنويات على الإنتاج: "+Game.num(Game.mmul()));
        card("الاستهلاك اليومي\nطعام "+cf+" | ماء "+cw+" | طاقة "+ce+"\nنظام الحصص: "+Game.RN[(int)Game.G.ration-1]+"\nمعنويات إضافية من النوادي: "+clubMorale);
        String sec="الأمن والتدريب\nالأمن الحالي: "+Game.secNow()+"\nمستوى التدريب العسكري: "+Game.G.drill;
        // Attack power is added only while the war section is open.
        card(Game.inWar()?sec+"\nقوتك الهجومية: "+Game.attackPower():sec);
        List<String> b=new ArrayList<>();
        for(String[] x:Game.BU)b.add(x[1]+": "+Game.G.bn(x[0]));
        card("المباني\n"+Game.J(b,"\n"));
        card("الأبحاث\nأنجزت "+Game.techCount()+" من "+Game.TECH.length);
        card("الرتبة\nنتيجتك الحالية: "+score+"\nرتبتك: "+Game.rankOf(score)+"\nأفضل نتيجة: "+Game.sp.getInt("best",0));
        if(Game.inWar()){
            String w="حالة الحرب\nقواعد غزوتها: "+Game.G.bdef+"\nهجمات اليوم: "+Game.atkUsed()+" من 3";
            if(Game.G.wk>0){
                Game.BD base=Game.warBase();
                // Enemy defence remaining as a percentage of the base's full security; wsec 120 of
                // sec 400 shows 30.
                w+="\nأنت في حرب مع: "+base.name+"\nالمتبقي من دفاعاتهم: "+Math.max(0,Game.I((double)Game.G.wsec/base.sec*100.0))+" بالمئة\nكل إجراء يستهلك "+Game.actCost()+" طاقة";
            }else w+="\nلا توجد حرب حاليا";
            card(w);
        }
        back(this::showMain);
    }

    void doBuildUi(String[] b,long q){
        // A null message means nothing was built, and the screen is left as it is.
        String m=Game.doBuild(b,q);
        if(m==null)return;
        // The sound distinguishes a batch from a single building.
        sfx.play(q>1?"build_many":"build_one");
        say(m);
        achSfx();
        showBuild();
    }

    void showBuild(){ render("build","البناء والتطوير",this::showBuildBody); }

    private void showBuildBody(){
        // Past the last fixed level the 10-per-type limit no longer applies.
        boolean warOpen=Game.G.lvl>Game.LV.length;
        card("المال: "+Game.G.money+" | القطع: "+Game.G.parts+"\nالسكان: "+Game.G.pop+" من سعة "+Game.capPop()+"\nتحت كل مبنى زران: ترقية مبنى واحد، أو اختيار عدد المباني التي تريد بناءها دفعة واحدة."+(warOpen?"\nالحرب المفتوحة: لا حد لترقية المباني، والتكلفة تزداد مع كل ترقية.":"")+(Game.G.wk>0?"\nأنت في حرب: كل إجراء يستهلك "+Game.actCost()+" طاقة.":""));
        for(String[] b:Game.BU){
            long x=Game.G.bn(b[0]);
            // Costs grow with the count owned: first cost times (count * 0.5 + 1). With 4 owned
            // and a first cost of 50, the next costs 50 * 3 = 150.
            long moneyCost=Game.I(Integer.parseInt(b[2])*(x*0.5+1.0));
            long partsCost=Game.I(Integer.parseInt(b[3])*(x*0.5+1.0));
            String lim=warOpen?" (لديك "+x+")":" (لديك "+x+" من 10)";
            btn("ترقية "+b[1]+lim+" تكلفة "+moneyCost+" مال و"+partsCost+" قطع. "+b[4],C_BTN,"",()->{
                // x is the count at draw time; every successful build redraws the screen, so it
                // stays current for this check.
                if(!warOpen&&x>=10){ fail("وصلت للحد الأقصى"); return; }
                doBuildUi(b,1);
            });
            long mx=Game.maxBuildQ(b,x,warOpen);
            // The quantity button reads the count and maximum again at click time, since the stock
            // may have changed since drawing.
            btn("اختر عدد مباني "+b[1]+" التي تريد بناءها (أقصى عدد الآن: "+mx+")",C_OK,"ui_click",()->{
                long xx=Game.G.bn(b[0]);
                long mx2=Game.maxBuildQ(b,xx,Game.G.lvl>Game.LV.length);
                // Costing at least one building gives the dialog a figure even when the maximum is
                // 0, though that text then says resources are short instead.
                long[] top=Game.buildCost(b,xx,Math.max(1,mx2));
                askNumber("بناء "+b[1],"اكتب عدد المباني التي تريدها. أقصى عدد الآن: "+mx2+(mx2>0?". تكلفة الحد الأقصى: "+top[0]+" مال و"+top[1]+" قطع.":". مالك وقطعك لا يكفيان لمبنى واحد.")+" التكلفة تزداد مع كل مبنى.",mx2,q->doBuildUi(b,q),"ابنِ");
            });
        }
        back(this::showMain);
    }

    void showTech(){ render("tech","الأبحاث",this::fillTech); }

    // Index and direction (buy/sell) of the trade item currently shown
    int TI = 0;
    /**
     * Read by onBackPressed and doDealUi to rebuild the trade screens for the same item and
     * direction.
     */
    boolean TM = true;

    // ===== الأبحاث العسكرية =====
    static final String DRILL_INFO =
            "اكتملت كل الأبحاث، فأصبح التدريب العسكري متاحا. كل مستوى تدريب يرفع الأمن 3 بشكل دائم.\n\n" +
            "يتطلب كل مستوى مالا وقطعا ونقاط أبحاث بأعداد كبيرة تزداد في كل مرة، فنقاط الأبحاث تبقى مفيدة حتى بعد إنجاز كل الأبحاث.";

    void showDrill() {
        // The drill screen's builder is drillCost.
        render("drill", "التدريب العسكري", this::drillCost);
    }

    private void drillCost() {
        // Costs rise linearly with the current drill level: at level 2, money 150 * 2.2 = 330,
        // parts 30 * 2.2 = 66, research 15 * 2.4 = 36.
        long lvl = Game.G.drill;
        long money = Game.I(150 * (1.0 + 0.6 * lvl));
        long parts = Game.I(30 * (1.0 + 0.6 * lvl));
        long rp = Game.I(15 * (1.0 + 0.7 * lvl));
        cards(DRILL_INFO + "\n\n" +
                "مستوى التدريب الحالي: " + lvl + "\n" +
                "الأمن الحالي: " + Game.secNow() + "\n\n" +
                "المال: " + Game.G.money + " | القطع: " + Game.G.parts + " | الأبحاث: " + Game.G.rp);
        // Costs computed at draw time are handed to MainActivityDrillRunnable together with this
        // activity.
        btn("ارفع مستوى التدريب (" + money + " مال و" + parts + " قطع و" + rp + " أبحاث)", C_BTN, "",
                new MainActivityDrillRunnable(this, lvl, money, parts, rp));
        back(this::showMain);
    }

    void raiseDrill(long lvl, long money, long parts, long rp) {
        // All three resources are checked before payAct, which can still refuse (for example
        // through the extra per-action energy charge during a war); a refusal leaves everything
        // unchanged.
        if (Game.G.money < money || Game.G.parts < parts || Game.G.rp < rp) {fail("الموارد لا تكفي"); return;}
        if (!Game.payAct()) return;
        // The new level comes from the lvl passed in, not from G.drill read again.
        long next = lvl + 1;
        Game.G.money -= money; Game.G.parts -= parts; Game.G.rp -= rp; Game.G.drill = next;
        Game.fix(); Game.addLog("رفعنا التدريب العسكري إلى " + next);
        // achText is appended to the spoken message; fix runs again after it before saving.
        String ok = Game.achText(); Game.fix(); Game.save(); sfx.play("drill_up"); achSfx();
        say("ارتفع مستوى التدريب إلى " + next + ok);
        showDrill();
    }

    // ===== المهمات =====
    void showMission() {
        // Mission screen; its builder is fillMission.
        render("mission", "المهمات", this::fillMission);
    }

    private void fillMission() {
        // Only one mission or distress call per day: mday records the day one was sent.
        if (Game.G.mday == Game.G.day) {
            card("أرسلت مهمة أو نداء اليوم بالفعل. أنهِ اليوم لتتمكن من إرسال مهمة جديدة.");
        } else {
            card("اختر مهمة. لكل مهمة غرض مختلف: تجنيد، دعم، تعزيز أمن، قوات، أسلحة، بناء وغير ذلك. " +
                    "تستهلك طاقة وقد تكلف مالا وفيها مخاطرة، ويمكنك مهمة واحدة كل يوم. " +
                    "الطاقة الحالية: " + Game.G.energy + " | المال: " + Game.G.money +
                    (Game.G.wk > 0 ? "\nأنت في حرب: كل إجراء يستهلك " + Game.actCost() + " طاقة إضافية." : ""));
            for (Game.Mission m : Game.MISSIONS) {
                // Missions above the current level are hidden, and war missions only show while a
                // war is active.
                if (m.lvl > Game.G.lvl) continue;
                if (m.war && Game.G.wk <= 0) continue;
                long r = Game.missionRisk(m);
                btn(m.name + " (طاقة " + m.energy + (m.cost > 0 ? "، تكلفة " + m.cost + " مال" : "") + "، خطر " + r + " بالمئة). " + m.desc,
                        C_BTN, "mission_go", () -> {
                    // The click checks the war state, energy and money again, because they may
                    // have changed since the screen was drawn.
                    if (m.war && Game.G.wk <= 0) {fail("هذه المهمة للحرب فقط ولا توجد حرب حاليا"); return;}
                    if (Game.G.energy < m.energy) {fail("الطاقة لا تكفي"); return;}
                    if (Game.G.money < m.cost) {fail("المال لا يكفي"); return;}
                    // payAct gets the mission's energy and can refuse; only after it passes are
                    // energy, money and the day mark taken.
                    if (!Game.payAct(m.energy)) return;
                    Game.G.energy -= m.energy; Game.G.money -= m.cost; Game.G.mday = Game.G.day;
                    // The risk roll succeeding means the mission failed
                    boolean bad = Game.chance(r);
                    String msg; if (bad) {Game.G.sMisBad += 1; msg = "فشلت مهمة " + m.name + ". " + m.bad.get();}
                    else {Game.G.sMisOk += 1; msg = "نجحت مهمة " + m.name + "! " + m.ok.get();}
                    Game.fix(); Game.addLog(msg);
                    // The result screen continues to checkProgress, so a mission that completes
                    // the level goal leads straight to the level-up screen.
                    String full = msg + Game.achText(); Game.fix(); Game.save();
                    sfx.playLater(bad ? "mission_bad" : "mission_ok", 700); achSfx();
                    info("نتيجة المهمة", full, this::checkProgress);
                });
            }
            // نداء استغاثة خاص
            int radioBonus = Game.G.tech.contains("radio") ? 25 : 0;
            long sc = Math.min(85, 45 + radioBonus);
            btn("بث نداء استغاثة لجلب ناجين (طاقة 15 و40 مال، نجاح " + sc + " بالمئة)", C_OK, "distress", () -> {
                if (Game.G.energy < 15 || Game.G.money < 40) {fail("الطاقة أو المال لا يكفي"); return;}
                if (!Game.payAct(15)) return;
                Game.G.energy -= 15; Game.G.money -= 40; Game.G.mday = Game.G.day;
                // On success Game.joinMsg gets a random survivor count from Game.rnd(1, 4); on
                // failure a fixed message is used.
                String msg; if (Game.chance(sc)) msg = Game.joinMsg(Game.rnd(1, 4)); else msg = "لم يرد أحد على النداء.";
                Game.fix(); Game.addLog(msg); String full = msg + Game.achText(); Game.fix(); Game.save(); achSfx();
                info("نتيجة النداء", full, this::checkProgress);
            });
        }
        // The hint about the next mission to unlock is shown whether or not today's mission was
        // already used.
        Game.Mission nm = Game.nextMission();
        if (nm != null) card("المهمة القادمة: ستفتح في المستوى " + nm.lvl + " مهمة جديدة باسم " + nm.name + ".");
        back(this::showMain);
    }

    // ===== التجارة =====
    void doDealUi(Game.TItem item, boolean buy, long qty) {
        // A null result means Game.doDeal refused the deal; otherwise the deal screen is redrawn
        // for the same item and direction.
        String r = Game.doDeal(item, buy, qty); if (r == null) return;
        sfx.play(buy ? "buy" : "sell"); say(r); achSfx(); showTradeDeal(TI, TM);
    }

    void showTrade() {
        render("trade", "التجارة", this::fillTrade);
    }

    private void fillTrade() {
        // The troops and arms line appears only once the war content is open.
        card("المال: " + Game.G.money + "\nطعام " + Game.G.food + " | ماء " + Game.G.water + " | قطع " + Game.G.parts +
                " | أبحاث " + Game.G.rp + (Game.warOn() ? "\nقوات " + Game.G.troops + " | أسلحة " + Game.G.arms : "") +
                "\nالأسعار تتغير كل يوم، والبيع أرخص من الشراء. اختر العنصر الذي تريد التعامل معه." +
                (Game.G.wk > 0 ? "\nأنت في حرب: كل عملية تستهلك " + Game.actCost() + " طاقة." : ""));
        for (int i = 0; i < Game.TRI.length; i++) {
            Game.TItem it = Game.TRI[i];
            // War items stay hidden until Game.warOn is true.
            if (it.war && !Game.warOn()) continue;
            String info = it.name + ": لديك " + Game.G.get(it.key) + " | شراء " + Game.fm(Game.buyPrice(it)) + " مال للوحدة";
            if (it.sell) info += " | بيع " + Game.fm(Game.sellPrice(it)) + " مال للوحدة";
            else info += " | للشراء فقط";
            // Final copy of the loop index for the button lambda.
            final int fi = i;
            nav(info, C_BTN, () -> showTradeItem(fi));
        }
        back(this::showMain);
    }

    void showTradeItem(int i) {
        // Stored so the back key from the deal screen returns to this item.
        TI = i;
        Game.TItem item = Game.TRI[i];
        render("tradeitem", item.name, () -> {
            String s = "العنصر: " + item.name + "\nلديك: " + Game.G.get(item.key) + "\nالمال: " + Game.G.money +
                    "\nسعر الشراء: " + Game.fm(Game.buyPrice(item)) + " مال للوحدة";
            card(item.sell
                    ? s + "\nسعر البيع: " + Game.fm(Game.sellPrice(item)) + " مال للوحدة"
                    : s + "\nالبيع غير متاح لهذا العنصر، الشراء فقط.");
            if (!item.desc.isEmpty()) card(item.desc);
            // Buying is always offered; selling only for items with item.sell set.
            nav("شراء " + item.name, C_OK, () -> showTradeDeal(i, true));
            if (item.sell) nav("بيع " + item.name, C_BAD, () -> showTradeDeal(i, false));
            back(this::showTrade);
        });
    }

    private void fillTech() {
        card("نقاط الأبحاث: " + Game.G.rp + "\nتحصل عليها من المعمل والمهمات ومكافآت المستويات والإنجازات وبالشراء من التجارة.");
        for (String[] t : Game.TECH) {
            long c = Integer.parseInt(t[2]);
            boolean done = Game.G.tech.contains(t[0]);
            if (done) card("تم تطوير: " + t[1] + " - " + t[3]);
            else btn("ابحث: " + t[1] + " (" + t[2] + " أبحاث). " + t[3], C_BTN, "", () -> {
                if (Game.G.rp < c) {fail("نقاط الأبحاث لا تكفي"); return;}
                if (!Game.payAct()) return;
                Game.G.rp -= c; Game.G.tech.add(t[0]);
                Game.addLog("بحث " + t[1]);
                String ok = Game.achText();
                Game.fix(); Game.save(); sfx.play("research_done"); achSfx();
                if (Game.techCount() >= Game.TECH.length) {
                    say("تم تطوير " + t[1] + ". اكتملت كل الأبحاث، وظهر مكانها زر التدريب العسكري في القائمة الرئيسية." + ok);
                    showMain();
                } else {
                    say("تم تطوير " + t[1] + ok);
                    showTech();
                }
            });
        }
        back(this::showMain);
    }

  void showTradeDeal(int index, boolean buy) {
    // Index and direction are stored before render so doDealUi and the back key can rebuild this
    // exact screen.
    TI = index;
    TM = buy;
    Game.TItem item = Game.TRI[index];
    render("tradedeal", (buy ? "شراء " : "بيع ") + item.name, () -> {
      // Buying is limited to what money can pay for (Game.maxBuy); selling is limited to the
      // current stock.
      long maxQty = buy ? Game.maxBuy(item) : Game.G.get(item.key);
      String prices = "العنصر: " + item.name
          + "\nلديك: " + Game.G.get(item.key) + " | المال: " + Game.G.money
          + "\nسعر الشراء: " + Game.fm(Game.buyPrice(item)) + " مال للوحدة"
          + (item.sell ? "\nسعر البيع: " + Game.fm(Game.sellPrice(item)) + " مال للوحدة" : "")
          + "\n" + (buy ? "أقصى كمية تستطيع شراءها: " : "أقصى كمية تستطيع بيعها: ") + maxQty;
      if (Game.G.wk > 0) prices += "\nأنت في حرب: كل عملية تستهلك " + Game.actCost() + " طاقة.";
      card(prices);
      if (!item.desc.isEmpty()) card(item.desc);
      if (maxQty < 1) {
        card(buy ? "لا يمكنك الشراء الآن لأن المال لا يكفي لوحدة واحدة." : "لا تملك شيئا من " + item.name + " لتبيعه.");
      } else {
        // Up to six preset buttons at multiples of stepFor(maxQty), stopping at the first that
        // would exceed the maximum. Example: with a step of 10 and a maximum of 47, the presets
        // are 10, 20, 30 and 40.
        long qtyStep = Game.stepFor(maxQty);
        long lastAdded = 0;
        for (int i = 1; i <= 6; i++) {
          long qty = qtyStep * i;
          if (qty > maxQty) break;
          lastAdded = qty;
          if (buy) {
            long cost = Game.costOf(item, qty);
            btn("اشتر " + qty + " " + item.name + " بسعر " + cost + " مال", C_OK, "", () -> doDealUi(item, true, qty));
          } else {
            long gain = Game.gainOf(item, qty);
            btn("بع " + qty + " " + item.name + " مقابل " + gain + " مال", C_BAD, "", () -> doDealUi(item, false, qty));
          }
        }
        // A separate maximum button appears only when the last preset is not already the maximum;
        // with 47 it is added, with exactly 40 it is not.
        if (lastAdded != maxQty) {
          if (buy) {
            btn("الحد الأقصى: اشتر " + maxQty + " " + item.name + " بسعر " + Game.costOf(item, maxQty) + " مال", C_GOLD, "", () -> doDealUi(item, true, maxQty));
          } else {
            btn("الحد الأقصى: بع " + maxQty + " " + item.name + " مقابل " + Game.gainOf(item, maxQty) + " مال", C_GOLD, "", () -> doDealUi(item, false, maxQty));
          }
        }
      }
      // The typed quantity is checked neither against maxQty nor for zero here; Game.doDeal
      // decides what it accepts.
      btn("كمية أخرى: اكتب أي رقم", C_BTN, "ui_click", () -> askNumber((buy ? "شراء " : "بيع ") + item.name,
          "اكتب أي كمية تريدها. أقصى كمية متاحة الآن: " + maxQty, maxQty, q -> doDealUi(item, buy, q), "تنفيذ"));
      back(() -> showTradeItem(index));
    });
  }

  // === صندوق اليوم ===

  void showCrate() {
    // One crate per day, tracked by crateDay.
    render("crate", "صندوق الإمداد اليومي", () -> {
      if (Game.G.crateDay == Game.G.day) {
        card("فتحت صندوق اليوم بالفعل. أنهِ اليوم لتصلك صناديق جديدة غدا.");
      } else {
        cards("وصلت إلى بوابة القاعدة ثلاثة صناديق إمداد غامضة.\n\n" +
            "يمكنك فتح صندوق واحد فقط، ولا يمكنك معرفة ما بداخله. منها الغني ومنها الفقير، وقد يكون أحدها مفخخا، وقد تفوز بالجائزة الكبرى النادرة.\n\n" +
            "اختر بحظك!" + (Game.G.wk > 0 ? "\n\nأنت في حرب: فتح الصندوق يستهلك " + Game.actCost() + " طاقة." : ""));
        // The three buttons run the same handler; which one is pressed does not reach crateReward.
        for (int i = 1; i <= 3; i++) {
          btn("افتح الصندوق " + i, C_GOLD, "crate_pick", () -> {
            // payAct runs first, so a refused charge leaves the crate unopened for today.
            if (!Game.payAct()) return;
            Game.G.crateDay = Game.G.day;
            Game.G.sCrate++;
            String result = Game.crateReward();
            Game.fix();
            Game.addLog(result);
            String extra = result + Game.achText();
            Game.fix();
            Game.save();
            // Game.crateKind is read after crateReward and used as the delayed sound key for the
            // outcome.
            sfx.playLater(Game.crateKind, 600);
            achSfx();
            info("محتوى الصندوق", extra, this::showMain);
          });
        }
      }
      back(this::showMain);
    });
  }

  // === الحرب والقواعد ===

  void useTroops(int slot, Game.BD base, long n) {
    // The screen may be stale, so a war no longer with this base just redraws the base screen.
    if (Game.G.wk != base.id) {
      showBase(slot);
      return;
    }
    if (n < 1) {
      fail("اكتب عددا صحيحا أكبر من صفر");
      return;
    }
    // The count must be between 1 and the troops held; askNumber passes typed values through
    // unchecked.
    if (n > Game.G.troops) {
      fail("لا تملك هذا العدد من القوات. لديك " + Game.G.troops);
      return;
    }
    if (!Game.payAct()) return;
    // Damage is per-troop damage times the count; 20 troops at 7 each remove 140 from the enemy's
    // remaining security.
    long dmg = Game.troopDmg(base) * n;
    Game.G.troops -= n;
    Game.G.wsec -= dmg;
    Game.pushWN("قواتنا اقتحمت " + base.name + " بـ" + n + " جندي.");
    sfx.play("war_troops");
    // Defence at or below zero means the base falls; Game.conquer applies the capture and returns
    // its text.
    if (Game.G.wsec <= 0) {
      String msg = "اقتحمت بـ" + n + " جندي فانهارت دفاعاتهم بالكامل!\n\n" + Game.conquer(slot, base);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      sfx.playLater("war_conquer", 900);
      achSfx();
      info("سقوط " + base.name, msg + ach, this::showWar);
    } else {
      // Percentage left is clamped at 0 for display.
      long pct = Math.max(0, Game.I((double) Game.G.wsec / base.sec * 100.0));
      String msg = "استعملت " + n + " جندي فأضعفوا دفاعات " + base.name + " بمقدار " + dmg + "، وبقي منها " + pct + " بالمئة. استُهلك الجنود بعد استعمالهم. بقي لديك " + Game.G.troops + " جندي.";
      Game.fix();
      Game.addLog("استعملنا " + n + " جندي ضد " + base.name);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      achSfx();
      info("نتيجة اقتحام القوات", msg + ach, () -> showBase(slot));
    }
  }

  void doAttack(int slot, Game.BD base) {
    // The attack is valid only against the base currently held in this slot at war; otherwise the
    // stale screen is redrawn.
    long owner = Game.G.get("sl" + slot);
    if (Game.G.wk != owner) {
      showBase(slot);
      return;
    }
    // The daily attack counter is reset lazily on the first attack of a new day.
    if (Game.G.aday != Game.G.day) {
      Game.G.aday = Game.G.day;
      Game.G.acnt = 0;
    }
    if (Game.G.acnt >= 3) {
      fail("استنفدت هجمات اليوم الثلاثة. أنهِ اليوم لتتجدد قواتك");
      return;
    }
    // Checks run in order: daily limit, required morale, energy; the first failure stops the
    // attack with nothing spent.
    if (Game.G.morale < base.morale) {
      fail("معنوياتك " + Game.G.morale + " أقل من المطلوب " + base.morale);
      return;
    }
    if (Game.G.energy < base.ecost) {
      fail("الطاقة لا تكفي للهجوم");
      return;
    }
    // atkDmg gives damage in [0] and the arms consumed for its bonus in [1]; the arms are removed
    // here.
    long[] h = Game.atkDmg();
    long dmg = h[0];
    long bonus = h[1];
    Game.G.arms -= bonus;
    Game.G.energy -= base.ecost;
    Game.G.morale--;
    Game.G.acnt++;
    Game.G.wsec -= dmg;

    List<String> loot = new ArrayList<>();
    // wtres is read as tenths of a percent of the treasury (showBase prints wtres / 10 as the
    // percent left). Each attack takes up to 15 of it, and loot per resource is stock * 15 / 1000,
    // so 400 money yields 6.
    long wearPart = Math.min(Game.G.wtres, 15);
    if (wearPart > 0) {
      Game.G.wtres -= wearPart;
      String[] keys = {"money", "food", "water", "parts"};
      long[] vals = {base.money, base.food, base.water, base.parts};
      for (int i = 0; i < 4; i++) {
        // A resource with no rounded gain is left out of the loot text.
        long got = Game.I(vals[i] * wearPart / 1000.0);
        if (got > 0) loot.add(Game.lootText(keys[i], got));
      }
    }
    // The enemy strikes back on each attack; a strike with no damage lines counts as a repelled
    // attack.
    Game.Strike st = Game.enemyStrike(base, 1.0);
    String enemyLine = "في نفس اللحظة ردوا علينا بقوة " + st.power + ": " +
        (st.lines.isEmpty() ? "لكن دفاعنا صدهم دون خسائر." : Game.J(st.lines, "، "));
    if (st.lines.isEmpty()) Game.G.sRepel++;
    sfx.play("war_attack");
    sfx.playLater("war_counter", 700);
    if (Game.G.wsec <= 0) {
      // Conquest text comes first, followed by the counter-strike that happened before the fall.
      String msg = Game.conquer(slot, base) + "\n\nوقبل سقوطهم: " + enemyLine;
      String ach = Game.achText();
      Game.fix();
      Game.save();
      sfx.playLater("war_conquer", 1700);
      achSfx();
      info("سقوط " + base.name, msg + ach, this::showWar);
    } else {
      long pct = Math.max(0, Game.I((double) Game.G.wsec / base.sec * 100.0));
      String msg = "هجومنا على " + base.name + " أضعف دفاعاتهم بمقدار " + dmg + "، وبقي منها " + pct + " بالمئة." +
          (bonus > 0 ? " واستعملنا " + bonus + " أسلحة زادت الضرر." : "") +
          (loot.isEmpty() ? "" : "\n\nنهبنا من خزينتهم: " + Game.J(loot, "، ")) +
          "\n\n" + enemyLine + "\n\nهجمات اليوم: " + Game.G.acnt + " من 3 (المتبقي " + Math.max(0, 3 - Game.G.acnt) + ").";
      // Also pushed to the war news list.
      Game.pushWN("هجومنا أضعف دفاعات " + base.name + " وبقي منها " + pct + " بالمئة.");
      Game.fix();
      Game.addLog("هاجمنا " + base.name);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      achSfx();
      info("نتيجة الهجوم", msg + ach, () -> showBase(slot));
    }
  }

  void showWarNews() {
    render("warnews", "أخبار الحرب", () -> {
      // News exists only during a war; otherwise an explanation card is shown.
      if (Game.G.wk > 0) {
        card("آخر أخبار الحرب مع " + Game.warBase().name + ":");
        if (Game.WNEWS.isEmpty()) {
          card("لا توجد أخبار بعد. تصلك الأخبار مع نهاية كل يوم.");
        } else {
          for (String n : Game.WNEWS) card(n);
        }
      } else {
        card("لا توجد أخبار لأنك لست في حرب مع أي قاعدة. تصلك الأخبار فقط أثناء الحرب.");
      }
      back(this::showWar);
    });
  }

    // ====================== A BASE: INFO + ATTACK + WAR ======================
    void showBase(int i) {
        // Slot i stores the id of the base shown there; bdFor turns it into the base record.
        long k = Game.G.get("sl" + i); final Game.BD bd = Game.bdFor(k);
        boolean warHere = Game.G.wk == k;          // at war with THIS base right now?
        boolean warOther = Game.G.wk > 0 && !warHere; // at war with a DIFFERENT base
        render("base", bd.name, () -> {
            long pw = Game.attackPower(); long[] dmg = Game.atkDmg(); long perAtk = dmg[0]; long ammoPerAtk = dmg[1];
            // Enemy security is the live value during this war, otherwise the base's full value.
            long secNow = warHere ? Game.G.wsec : bd.sec;
            // Net damage per day is three attacks minus nightly regeneration. Example: 40 per
            // attack and 30 regeneration give 90, so 450 security falls in about 5 days.
            long regen = bd.regen(); long dps = perAtk * 3 - regen;
            // Own defence is floored at 1 so the ratio below never divides by zero.
            long their = Game.enemyPower(bd); long myDef = Math.max(1, Game.secNow() + Game.G.drill * 5);
            // The threat ratio is clamped to 0.3–2.5 and only compared with 1 to choose the
            // warning text.
            double counter = Math.max(0.3, Math.min(2.5, (double) their / myDef)); // >1 = dangerous against us
            long tpd = Game.troopDmg(bd);

            // 1) Structure + hard requirements (with YOUR current level).
            card("حجم القاعدة: " + Game.sizeLabel(bd.pop) + "\nطبع القاعدة: " + bd.trait
                + "\nقوتها " + bd.fac + " بالمئة من قوتك\n\n"
                + "المتطلبات الأساسية:\n"
                + "مستوى التدريب العسكري: " + bd.drill + " (لديك " + Game.G.drill + ")\n"
                + "المعنويات: " + bd.morale + " (لديك " + Game.G.morale + ")\n"
                + "الطاقة لكل هجوم: " + bd.ecost + " | لإعلان الحرب: " + bd.ecost * 2 + " (لديك " + Game.G.energy + ")");

            // 2) Your power + your hits per day + damage (clear).
            card("قوتك الهجومية الحالية: " + pw
                + "\nالضرر المتوقع لكل هجوم: " + perAtk
                + (ammoPerAtk > 0 ? " (يشمل " + ammoPerAtk + " أسلحة ستُستهلك)" : "")
                + "\nهجمات اليوم: " + Game.atkUsed() + " من 3 (المتبقي " + Math.max(0, 3 - Game.atkUsed()) + ")");

            // 3) Troops and arms (rule explained).
            long troops = Game.G.troops;
            card("القوات والأسلحة (للحرب فقط)\n"
                + "قواتك: " + troops + ". كل جندي يضعف الدفاعات بمقدار " + tpd + " ويُستهلك بعد استعماله مرة واحدة.\n"
                + "تحتاج نحو " + (long) Math.ceil((double) secNow / tpd) + " جندي لإسقاط هذه القاعدة فورا.\n"
                + "أسلحتك: " + Game.G.arms + ". يُستهلك حتى 5 في كل هجوم، وكل سلاح يزيد الضرر 6 بالمئة.\n"
                + "تشتريها من التجارة، أو تحصل عليها من المهمات.");

            // 4) War status first (if at war), then who wins + a time estimate.
            if (warHere) card("حالة الحرب: اليوم " + Game.G.wday + " من الحرب\n"
                + "المتبقي من دفاعاتهم: " + Math.max(0, Game.I((double) Game.G.wsec / bd.sec * 100)) + " بالمئة\n"
                + "ما تبقى من خزينتهم: " + Game.I(Game.G.wtres / 10.0) + " بالمئة");
            String win = dps > 0
                ? "تحتاج تقريبا " + (long) Math.ceil((double) secNow / dps) + " يوما بثلاث هجمات يوميا، مع احتساب تجددهم."
                : "بقوتك الحالية لا تسقطهم، فهم يجددون أكثر مما تضرب. قوِّ جيشك أو استعمل القوات والأسلحة.";
            card("أمن العدو الحالي: " + secNow + " من " + bd.sec + "\n"
                + "يجددون " + regen + " أمن كل يوم.\n" + win + "\n"
                + "الحرب معهم طويلة جدا ومتبادلة.");

            card("سكانهم: " + bd.pop + "\n"
                + "خزينتهم: " + bd.money + " مال و" + bd.food + " طعام و" + bd.water + " ماء و" + bd.parts + " قطع و" + bd.rp + " أبحاث\n"
                + "تنهب جزءا من خزينتهم مع كل هجوم، وما يتبقى منها يصير لك عند سقوطهم.");

            // 5) Buildings they capture (with names) + population reminder.
            List<String> bl = new ArrayList<>();
            // Buildings are listed in BORD order, skipping types the base has none of.
            for (String kk : Game.BORD) if (bd.bld.get(kk) > 0) bl.add(bd.bld.get(kk) + " " + Game.BN(kk));
            card("المباني التي ستغنمها: " + Game.J(bl, "، ") + "\n\n"
                + "ملاحظة: سكانهم يملؤون مساكنك الفارغة أولا، ولا تنال مساكنهم إلا إذا لم تكفِ أماكنك."
                + "\n\nالغنائم تتقلص وتذهب إلى صندوق الدعم إذا كان مخزونك كثيرا.");

            // 6) Their countering power vs your defense.
            card("قوة ردهم على كل هجوم: " + their + " مقابل دفاعك " + myDef + "\n"
                + "يردون في نفس اللحظة على كل هجوم، ويغيرون عليك كل ليلة، فيسرقون مواردك ويقتلون ناجيين ويدمرون مبانيك.\n"
                + (counter > 1 ? "تحذير: ردهم أقوى من دفاعك، فقوِّ دفاعك." : "دفاعك يضعف أثر ردهم، لكنه لا يلغيه."));

            // During this war the attack, troop and retreat buttons are shown; doAttack and
            // useTroops check the state again themselves.
            if (warHere) {
                btn("شن هجوم (طاقة " + bd.ecost + ") - المتبقي اليوم " + Math.max(0, 3 - Game.atkUsed()),
                    C_BAD, "", () -> doAttack(i, bd));
                if (Game.G.troops > 0) {
                    // The total shown uses the troop count at draw time, but the click passes
                    // G.troops as it is then.
                    btn("استعمل كل القوات (" + Game.G.troops + ") دفعة واحدة: تضعف الدفاعات " + (Game.G.troops * tpd) + " ثم تُستهلك", C_BAD, "", () -> useTroops(i, bd, Game.G.troops));
                    btn("استعمل عددا محددا من القوات (لديك " + Game.G.troops + ")", C_BAD, "ui_click", () -> askNumber("استعمال القوات",
                        "لديك " + Game.G.troops + " جندي. كل جندي يضعف الدفاعات بمقدار " + tpd + " ويُستهلك بعد استعماله مرة واحدة. اكتب العدد الذي تريده.",
                        Game.G.troops, n -> useTroops(i, bd, n), "استعمل"));
                } else {
                    card("ليس لديك قوات. اشترِ منها من زر التجارة، أو جنّد مرتزقة من المهمات.");
                }
                btn("الانسحاب من الحرب", C_GRAY, "war_confirm", () -> {
                    say("هل تريد الانسحاب من الحرب فعلا؟ اختر نعم أو لا");
                    new AlertDialog.Builder(this)
                        .setTitle("تأكيد الانسحاب")
                        .setMessage("هل أنت متأكد أنك تريد الانسحاب من الحرب مع " + bd.name + "؟ ستنقص المعنويات 5، ويستعيد العدو كل قوته وخزينته.")
                        .setPositiveButton("نعم، انسحب", (d, w) -> guard(() -> {
                            if (Game.G.wk != k) { showBase(i); return; }   // war state changed underneath (stale screen)
                            // Retreat clears the war and costs 5 morale, followed by fix, log and
                            // save.
                            Game.clearWar(); Game.G.morale -= 5; Game.fix();
                            Game.addLog("انسحبنا من الحرب مع " + bd.name); Game.save();
                            sfx.play("war_retreat"); say("انسحبت من الحرب مع " + bd.name + ". استعاد العدو قوته كاملة."); showBase(i);
                        }))
                        .setNegativeButton("لا، أكمل الحرب", (d, w) -> { sfx.play("ui_cancel"); say("تابعت الحرب ولم تنسحب"); })
                        .show();
                });
            } else if (warOther) {
                card("أنت في حرب مع قاعدة أخرى. أنهِ تلك الحرب بالنصر أو الانسحاب قبل أن تعلن حربا جديدة.");
            } else {
                // Declaring war checks drill level, morale and twice the attack energy before
                // calling Game.declareWar.
                btn("إعلان الحرب على " + bd.name + " (طاقة " + bd.ecost * 2 + ")", C_BAD, "", () -> {
                    if (Game.G.drill < bd.drill) { fail("مستوى تدريبك " + Game.G.drill + " أقل من المطلوب " + bd.drill); return; }
                    if (Game.G.morale < bd.morale) { fail("معنوياتك " + Game.G.morale + " أقل من المطلوب " + bd.morale); return; }
                    if (Game.G.energy < bd.ecost * 2) { fail("الطاقة لا تكفي لإعلان الحرب"); return; }
                    Game.declareWar(i, bd); sfx.play("war_declare"); say("أعلنت الحرب على " + bd.name + ". هجمات اليوم المتبقية " + Math.max(0, 3 - Game.atkUsed())); showBase(i);
                });
            }
            back(this::showWar);
        });
    }

    void showWar() {
        // The enemy slots are filled before the screen reads sl1 to sl5.
        Game.ensureSlots();
        render("war", "الحرب وغزو القواعد", () -> {
            long atk = Game.attackPower();
            boolean w = Game.G.wk > 0;
            String head = "قوتك الهجومية الحالية: " + atk
                    + "\nمستوى التدريب العسكري: " + Game.G.drill
                    + " | المعنويات: " + Game.G.morale
                    + "\nالطاقة: " + Game.G.energy
                    + "\nقواتك: " + Game.G.troops
                    + " | أسلحتك: " + Game.G.arms
                    + "\nهجمات اليوم: " + Game.atkUsed() + " من 3"
                    + " (المتبقي " + Math.max(0, 3 - Game.atkUsed()) + ")"
                    + "\n\nقواعد غزوتها: " + Game.G.bdef;
            if (w) head += "\n\nأنت الآن في حرب مع: " + Game.warBase().name
                    + "\nأثناء الحرب كل إجراء في اللعبة يستهلك " + Game.actCost() + " طاقة.";
            cards(head);
            if (Game.G.drill == 0 && Game.techCount() < Game.TECH.length) {
                card("ملاحظة: التدريب العسكري يظهر بعد إنجاز كل الأبحاث، وكل قاعدة تتطلب مستوى تدريب معينا.");
            }

            // Five base slots, numbered 1 to 5.
            for (int i = 1; i <= 5; i++) {
                String key = "sl" + i;
                Game.BD bd = Game.bdFor(Game.G.get(key));
                String line = bd.name + " (قوتها " + bd.fac + " بالمئة من قوتك، تدريب " + bd.drill + "، معنويات " + bd.morale + ")"
                        + (Game.G.wk == bd.id ? " - في حرب" : "");
                // The base currently at war gets the gold colour.
                int color = Game.G.wk == bd.id ? C_GOLD : C_BAD;
                // Copy of the loop index for the button lambda.
                int idx = i;
                nav(line, color, () -> showBase(idx));
            }
            if (w) nav("أخبار الحرب", C_BTN, this::showWarNews);
            back(this::showMain);
        });
    }

    void showStats() {
        render("stats", "الإحصائيات", () -> {
            long[] pd = Game.prod();

            long food = pd[0], water = pd[1], energy = pd[2], money = pd[3], techP = pd[4], parts = pd[6], clubMorale = pd[7];
            long score = Game.score();
            long t = 0;
            // t counts fixed achievements earned; tr adds up the completed stages of each
            // repeating achievement, stored under "t" + its key.
            for (Game.Ach a : Game.ACH) if (Game.G.ach.contains(a.key)) t++;
            long tr = 0;
            for (Game.Rep r : Game.REPS) tr += Game.G.get("t" + r.key);

            card("عامة\nاليوم: " + Game.G.day
                    + " | المستوى: " + Game.G.lvl
                    + "\nالصعوبة: " + Game.MODES[(int) Game.G.mode - 1]
                    + "\nالسكان الحاليون: " + Game.G.pop
                    + " | أعلى عدد سكان بلغته: " + Game.G.sPeak
                    + "\nنتيجتك الحالية: " + score + " | رتبتك: " + Game.rankOf(score)
                    + "\nأفضل نتيجة: " + Game.sp.getInt("best", 0));

            card("القتال والمهمات\n"
                    + "هجمات صددتها: " + Game.G.sRepel + "\n"
                    + "هجمات خسرتها: " + Game.G.sLose + "\n"
                    + "مهمات ناجحة: " + Game.G.sMisOk + "\n"
                    + "مهمات فاشلة: " + Game.G.sMisBad + "\n"
                    + "إجمالي الناجين الذين فقدتهم: " + Game.G.sDead + "\n"
                    + "إجمالي الناجين الذين انضموا: " + Game.G.sJoin);

            card("البناء والتطوير\n"
                    + "مبان بنيتها أو رقيتها: " + Game.G.sBuilt + "\n"
                    + "أبحاث أنجزتها: " + Game.techCount() + " من " + Game.TECH.length + "\n"
                    + "مستوى التدريب العسكري: " + Game.G.drill + "\n"
                    + "وحدات تاجرت بها: " + Game.G.sTrade + "\n"
                    + "صناديق إمداد فتحتها: " + Game.G.sCrate);

            card("الإنتاج اليومي\n"
                    + "طعام " + food + " | ماء " + water + " | طاقة " + energy + "\n"
                    + "مال " + money + " | أبحاث " + techP + " | قطع " + (parts + Game.I(Game.G.pop * 0.1 + 1.0)) + "\n"
                    + "أمن " + Game.secNow() + " | معنويات إضافية من النوادي " + clubMorale + "\n"
                    + "معنوياتك الحالية تضرب إنتاجك في " + Game.num(Game.mmul()));

            if (Game.warOn()) card("الحرب وغزو القواعد\n"
                    + "قواعد غزوتها: " + Game.G.bdef + "\n"
                    + "قوتك الهجومية: " + Game.attackPower() + "\n"
                    + "قواتك: " + Game.G.troops + " | أسلحتك: " + Game.G.arms + "\n"
                    + "موارد سُرقت منك في الحرب: " + Game.G.sStolen + "\n"
                    + "حالة الحرب: " + (Game.G.wk > 0 ? "في حرب مع " + Game.warBase().name : "لا توجد حرب حاليا"));

            card("الإنجازات\n"
                    + "إنجازات ثابتة منجزة: " + t + "\n"
                    + "مراحل منجزة من الإنجازات المتكررة: " + tr);

            back(this::showMain);
        });
    }

    void showAch() {
        render("ach", "الإنجازات", () -> {
            long t = 0, vis = 0;
            for (Game.Ach a : Game.ACH) {
                if (Game.G.ach.contains(a.key)) t++;

                // Secret achievements count towards the total only once earned, so hidden ones do
                // not raise the shown denominator.
                if (!a.secret || Game.G.ach.contains(a.key)) vis++;
            }
            card("الإنجازات الثابتة المنجزة: " + t + " من " + vis
                    + "\nالمكافآت تضاف تلقائيا عند تحقيق أي إنجاز، وتتقلص إذا كان مخزونك كثيرا، وما يتقلص يذهب إلى صندوق الدعم.");

            card("الإنجازات المتكررة: مراحلها متدرجة بشكل معتدل، وتأتي مرحلة واحدة فقط في كل مرة بمكافأة صغيرة.");
            for (Game.Rep r : Game.REPS) {
                if (r.war && !Game.warOn()) continue;
                // c stages done, next is the stage in progress, tt its target; progress is capped
                // at the target so it never reads past 100 percent.
                long c = Game.G.get("t" + r.key), next = c + 1, tt = r.target.applyAsLong(next);
                long cv = Math.min(r.cur.getAsLong(), tt);

                card(r.name + " - المرحلة القادمة " + next + ": " + r.desc.apply(next) + "\nالتقدم: " + cv + " من " + tt + "\nالمراحل المنجزة: " + (next - 1));
            }
            card("الإنجازات الثابتة:");
            for (Game.Ach a : Game.ACH) {
                // Unearned secret achievements are not listed at all.
                if (Game.G.ach.contains(a.key)) card("منجز: " + a.name + "\n" + a.desc);
                else if (!a.secret) card("غير منجز: " + a.name + "\n" + a.desc + "\nالمكافأة: " + a.money + " مال" + (a.rp > 0 ? " و" + a.rp + " أبحاث" : ""));
            }
            back(this::showMain);
        });
    }

    void showSettings() {
        // Settings screen, redrawn after each toggle so the labels show the new values.
        render("settings", "الإعدادات", this::buildSettings);
    }

    /* ================= إعدادات ================= */
    private void buildSettings(){
        // An empty stored label means the device default engine.
        String cur=prefs.getString("ttsLabel",""); if(cur.isEmpty()) cur="الافتراضي للجهاز";
        card("أفضل نتيجة: " + Game.sp.getInt("best",0) + "\n" +
            "الصعوبة الحالية: " + Game.MODES[(int)Game.G.mode-1]);
        btn("الإعلان الصوتي: "+(VOICE?"مفعل":"متوقف")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            // Settings here are saved with apply, which writes in the background, unlike the
            // Store's commit.
            VOICE=!VOICE; prefs.edit().putBoolean("voiceOn", VOICE).apply();
            say(VOICE?"تم تفعيل الإعلان الصوتي":"تم إيقاف الإعلان الصوتي");
            if(!VOICE){
                try{ Toast.makeText(MainActivity.this, "تم إيقاف الإعلان الصوتي", Toast.LENGTH_SHORT).show(); }catch(Throwable e){}
            }
            showSettings();
        });
        btn("المؤثرات الصوتية: "+(sfx.on?"مفعلة":"متوقفة")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            sfx.on=!sfx.on; prefs.edit().putBoolean("sfxOn", sfx.on).apply();
            say(sfx.on?"تم تفعيل المؤثرات الصوتية":"تم إيقاف المؤثرات الصوتية"); showSettings();
        });
        // المستوى يزيد بخطوة 2 ويعود إلى 2 بعد 10
        btn("مستوى صوت المؤثرات: "+sfx.volume+" من 10. اضغط لزيادته، وبعد 10 يعود إلى 2", C_BTN, "speak_test", () -> {
            // Volume steps by 2 and wraps after 10: 8 → 10, 10 → 2.
            sfx.volume = sfx.volume<10 ? sfx.volume+2 : 2; prefs.edit().putInt("sfxVol", sfx.volume).apply();
            sfx.play("speak_test"); say("مستوى صوت المؤثرات " + sfx.volume + " من 10"); showSettings();
        });
        nav("تغيير صعوبة اللعبة (الحالية: " + Game.MODES[(int)Game.G.mode-1] + ")", C_BTN, this::showDifficulty);
        card("محرك النطق المخصص: اختياري ومتوقف تلقائيا. عند تفعيله تقرأ اللعبة رسائلها وعناوين شاشاتها بمحرك النطق الذي تختاره من محركات جهازك بدل قارئ الشاشة العادي، بشرط أن يكون الإعلان الصوتي مفعلا. قارئ الشاشة سيواصل قراءة الأزرار عند لمسها كالمعتاد.");
        btn("محرك نطق مخصص للقراءة داخل اللعبة: "+(!CUSTOM?"متوقف":"مفعل")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            CUSTOM=!CUSTOM; prefs.edit().putBoolean("ttsOn", CUSTOM).apply();
            // Turning the custom engine on starts it at once; its readiness arrives later through
            // the init callback.
            if(CUSTOM) initTts(); else stopTts();
            say(CUSTOM?"تم تفعيل محرك النطق المخصص":"تم إيقاف محرك النطق المخصص"); showSettings();
        });
        nav("اختيار محرك النطق من محركات جهازك (الحالي: "+cur+")", C_BTN, this::showEngines);
        btn("تجربة محرك النطق المخصص", C_OK, "speak_test", () -> {
            // The test needs the engine to be enabled and initialised; just after enabling, TTSOK
            // may still be false and the failure message is shown.
            if(!CUSTOM){ fail("محرك النطق المخصص متوقف. فعّله أولا"); return; }
            boolean ok=ttsSpeak("هذا اختبار لمحرك النطق في لعبة القاعدة الأخيرة");
            if(ok){ try{ Toast.makeText(MainActivity.this, "جار النطق", Toast.LENGTH_SHORT).show(); }catch(Throwable e2){} }
            else fail("المحرك غير جاهز بعد أو لا يدعم اللغة. انتظر لحظة وأعد المحاولة، أو اختر محركا آخر");
        });
        btn("تصفير أفضل نتيجة", C_GRAY, "ui_cancel", () -> { Game.sp.putInt("best",0); say("تم تصفير أفضل نتيجة"); showSettings(); });
        nav("بدء لعبة جديدة", C_BAD, this::showMode);
        back(this::showMain);
    }

    void showDifficulty(){
        render("difficulty", "صعوبة اللعبة", this::buildDifficulty);
    }

    private void buildDifficulty(){
        String[] desc = {
            "قوة الهجمات العشوائية على القاعدة أضعف بنسبة 25 بالمئة، وخطر فشل المهمات أقل بنسبة 25 بالمئة، فتخسر ناجين وموارد أقل. مناسب للاسترخاء وبناء القاعدة براحة.",
            "التوازن الأساسي للعبة: الهجمات والمخاطر بقوتها الأصلية بلا زيادة ولا نقصان.",
            "قوة الهجمات العشوائية أعلى بنسبة 40 بالمئة، وخطر فشل المهمات أعلى بنسبة 40 بالمئة، فتتوقع خسائر أكبر في الناجين والموارد. وإنجاز شجاع الكوابيس لا يُنال إلا لمن بدأ اللعبة بالكابوس وبقي عليه."
        };
        card("الصعوبة الحالية: " + Game.MODES[(int)Game.G.mode-1] + "\n" +
            "يمكنك تغييرها في أي وقت، ويسري التغيير فورا على الهجمات القادمة والمهمات، دون أن تخسر أي تقدم أو موارد أو إنجازات. الصعوبة لا تغير الإنتاج ولا الاستهلاك ولا الأسعار.");
        for(int i=1; i<=3; i++){
            String nm = Game.MODES[i-1];
            card(nm + (i==Game.G.mode?" (الحالية)":"") + ":\n" + desc[i-1]);
            // Buttons are offered only for modes other than the current one; the change applies at
            // once and is saved.
            if(i!=Game.G.mode){
                // A final copy for capture by the button lambda.
                final int mm=i;
                btn("غيّر الصعوبة إلى " + nm, i==3?C_BAD:C_BTN, "diff_change", () -> {
                    Game.G.mode = mm; Game.addLog("غيرنا الصعوبة إلى " + nm); Game.save();
                    say("تم تغيير الصعوبة إلى " + nm); showDifficulty();
                });
            }
        }
        back(this::showSettings);
    }

    /** اختيار محرك النطق: يُنشأ محرك مؤقت لقراءة قائمة المحركات المثبتة ثم يُغلق. */
    void showEngines(){
        // The loading screen is drawn first; a temporary engine is created only to list the
        // installed engines.
        render("engines", "اختيار محرك النطق", this::buildEnginesLoading);
        // One-element holder so the init callback can reach the engine assigned after the
        // constructor returns.
        final TextToSpeech[] probe = new TextToSpeech[1];
        try{ probe[0] = new TextToSpeech(this, status -> onEngineProbeInit(probe, status)); }
        catch(Throwable e){ showErr(e); }
    }

    private void buildEnginesLoading(){
        card("جار قراءة محركات النطق المثبتة على جهازك، انتظر لحظة...");
        back(this::showSettings);
    }

    private void guardEngineProbe(TextToSpeech[] probe, int status){
        // Errors while listing are reported through the error dialog.
        guard(() -> listEngines(probe, status));
    }

    private void onEngineProbeInit(TextToSpeech[] probe, int status){
        // The init callback may arrive off the UI thread, so the list is built on the UI thread.
        runOnUiThread(() -> guardEngineProbe(probe, status));
    }

    private void listEngines(TextToSpeech[] probe, int status){
        // المستخدم غادر الشاشة قبل اكتمال الفحص
        if(!step.equals("engines")){ try{ probe[0].shutdown(); }catch(Throwable e){} return; }
        // Engines are listed only if the probe initialised; otherwise the list stays empty and the
        // empty-list message is shown.
        final List<String[]> engines = new ArrayList<>();
        if(status == TextToSpeech.SUCCESS)
            for(TextToSpeech.EngineInfo ei : probe[0].getEngines())
                engines.add(new String[]{ei.name, ei.label});
        try{ probe[0].shutdown(); }catch(Throwable e){}
        // Same step as the loading screen, so render skips the entry sound and announces the title
        // again.
        render("engines", "اختيار محرك النطق", () -> showEngineList(engines));
    }

    /**
     * Tutorial chapters; each text is a Supplier, so counts and names such as Game.LV.length and
     * Game.RN are read when a chapter opens, not when the class loads. Chapters flagged war are
     * hidden until Game.warOn.
     */
    static final Topic[] TOPICS = {
        new Topic("الفكرة والهدف", false, () ->
            "بعد كارثة عالمية أصبحت قائد آخر قاعدة للناجين. مهمتك أن تبقيهم أحياء: تؤمن الطعام والماء والطاقة، وتبني وتبحث وتتاجر وترسل المهمات، وتصد الهجمات.\n\n"
            + "في اللعبة " + Game.LV.length + " مستوى. لكل مستوى هدفان: البقاء حتى يوم معين، وبلوغ عدد معين من الناجين. عندما تحقق الهدفين معا، بعد نهاية اليوم أو بعد مهمة، تنتقل إلى المستوى التالي وتنال مكافأة: مالا بقدر 20 ضعف المستوى الجديد زائد 100، و40 قطعة، و3 نقاط أبحاث، و3 ناجين إن توفرت المساكن، و10 معنويات.\n\n"
            + "تنتهي اللعبة إذا فني كل السكان أو نزلت المعنويات إلى صفر.\n\n"
            + "نتيجتك: 10 نقاط عن كل يوم، و25 عن كل ناج، و300 عن كل مستوى، و200 عن كل قاعدة غزوتها. تُحفظ أفضل نتيجة وتظهر في الشاشة الأولى.\n\n"
            + "اللعبة تحفظ تلقائيا بعد كل إجراء وعند الخروج منها، فتختار متابعة اللعبة من الشاشة الأولى لتكمل من حيث توقفت. وبدء لعبة جديدة يحذف التقدم المحفوظ."),
        new Topic("الموارد والإنتاج والاستهلاك", false, () ->
            "الموارد: الطعام والماء والطاقة والمال والقطع ونقاط الأبحاث، ومعها المعنويات والأمن وعدد السكان.\n\n"
            + "الإنتاج اليومي يأتي من المباني: المزرعة 6 طعام، والبئر 6 ماء، واللوح 5 طاقة، والسوق 8 مال، والمعمل نقطتا أبحاث، والورشة 4 قطع، وتزيدها الأبحاث. وتنال كل يوم أيضا قطعة واحدة زائد قطعة عن كل 10 ناجين.\n\n"
            + "الاستهلاك اليومي: يأكل كل ناج 0.6 طعام ويشرب 0.6 ماء في الحصص العادية، ويزيد ذلك 2 بالمئة مع كل مستوى. ويستهلك كل ناج 0.3 طاقة فوق 3 طاقة ثابتة، وتقل الطاقة 20 بالمئة مع المولدات الموفرة.\n\n"
            + "نظام الحصص ثلاث درجات تغيرها من القائمة الرئيسية. " + Game.RN[0] + ": 60 بالمئة من الطعام والماء، وتنقص المعنويات 3 كل يوم. " + Game.RN[1] + ": الاستهلاك كاملا بلا أثر على المعنويات. " + Game.RN[2] + ": 130 بالمئة من الطعام والماء، وترتفع المعنويات 2 كل يوم.\n\n"
            + "المعنويات: كل نادي ترفيه يرفعها 1 كل يوم (2 مع الدعم النفسي). وإذا كان لديك طعام وماء أكثر من 3 لكل ناج ترتفع 2، وإلا تنقص 2. وفوق 90 تنقص 3، وفوق 75 تنقص 1 كل يوم.\n\n"
            + "أثر المعنويات على الإنتاج: من 85 فأكثر يُضرب الإنتاج في 1.15، ومن 70 في 1.08، ومن 50 يبقى كما هو، ومن 30 في 0.9، ومن 15 في 0.75، وتحت ذلك في 0.6. ولا يتأثر بها الأمن ولا النوادي.\n\n"
            + "النقص: إذا نفد الطعام قتلت المجاعة خمس السكان ونقصت المعنويات 8، وإذا نفد الماء قتل العطش ربع السكان ونقصت المعنويات 10، وإذا نفدت الطاقة انقطعت الكهرباء ونقصت المعنويات 6. والعيادات تقلل هذه الوفيات.\n\n"
            + "الناجون الجدد: إذا كانت المعنويات 65 فأكثر والطعام والماء أكثر من 4 لكل ناج، فهناك فرصة 25 بالمئة كل يوم (45 مع الراديو) لانضمام ناج جديد إن وجد مسكنا. سعة السكان 20 زائد 10 عن كل مسكن. وإذا نزلت المعنويات تحت 25 فقد يهرب بعض الناجين.\n\n"
            + "لكل مورد حد آمن للتخزين: المال 300 زائد 60 عن كل مستوى، والطعام والماء 100 زائد 12 عن كل ناج، والقطع 200 زائد 40 عن كل مستوى و5 عن كل ناج، والأبحاث 20 زائد 4 عن كل مستوى و10 عن كل مستوى تدريب. الغنائم والمكافآت فوق الحد تتقلص كلما زاد مخزونك، ويذهب الباقي إلى صندوق الدعم. أما ما تشتريه من التجارة فلا يتقلص."),
        new Topic("المباني", false, () ->
            "تبني من زر بناء وتطوير. تحت كل مبنى زران: ترقية مبنى واحد، أو اختيار عدد المباني التي تريد بناءها دفعة واحدة.\n\n"
            + listBuildings() + "\n\n"
            + "كل مبنى أغلى من الذي قبله: تكلفته هي التكلفة الأولى مضروبة في نصف عدد ما لديك منه زائد 1. فإذا كان لديك 4 مزارع كلفتك الخامسة 3 أضعاف التكلفة الأولى.\n\n"
            + "قبل الحرب المفتوحة حدك 10 مبان من كل نوع.\n\n"
            + "عند اختيار العدد تظهر خانة تكتب فيها أي رقم، والأرقام العربية مقبولة أيضا، وزر الحد الأقصى يبني أكبر عدد يكفيه مالك وقطعك. ويمكنك بناء 500 مبنى على الأكثر في المرة الواحدة."),
        new Topic("الأبحاث والتدريب العسكري", false, () ->
            "نقاط الأبحاث تأتيك من المعمل والمهمات ومكافآت المستويات والإنجازات والصناديق، وتشتريها من التجارة. كل بحث يُنجز مرة واحدة ويبقى أثره دائما.\n\n"
            + listTech() + "\n\n"
            + "عند إنجاز الأبحاث الـ" + Game.TECH.length + " كلها يظهر التدريب العسكري مكان الأبحاث في القائمة الرئيسية. كل مستوى تدريب يرفع الأمن 3 بشكل دائم، ويرفع حد تخزين الأبحاث 10.\n\n"
            + "أول مستوى تدريب يكلف 150 مالا و30 قطعة و15 نقطة أبحاث، ويزيد المال والقطع 60 بالمئة والأبحاث 70 بالمئة عن كل مستوى تدريب لديك."),
        new Topic("المستويات", false, () ->
            "لكل مستوى اسم وهدفان: يوم البقاء وعدد الناجين.\n\n" + listLevels()),
        new Topic("المهمات ونداء الاستغاثة", false, () ->
            "من زر المهمات ترسل مهمة واحدة كل يوم، أو نداء استغاثة بدلا منها. كل مهمة تستهلك طاقة، وبعضها يكلف مالا، ولكل منها نسبة خطر تظهر على زرها: إن وقع الخطر فشلت المهمة ونالك ضررها، وإلا نجحت ونلت مكافأتها. وكثير من المكافآت يكبر 12 بالمئة مع كل مستوى.\n\n"
            + "الخطر الحقيقي هو الخطر الأساسي مضروبا في 0.75 في السهل أو 1.4 في الكابوس، وينقص 30 بالمئة مع الكشافة، ولا يتجاوز 85 بالمئة. وتفتح مهمات جديدة كلما ارتفع مستواك.\n\n"
            + listMissions() + "\n\n"
            + "نداء الاستغاثة يستهلك 15 طاقة و40 مالا، وينجح بنسبة 45 بالمئة (70 مع الراديو)، فينضم إليك من 1 إلى 4 ناجين إن وجدوا مساكن."),
        new Topic("التجارة", false, () ->
            "من زر التجارة تشتري وتبيع الطعام والماء والقطع، وتشتري نقاط الأبحاث فقط ولا تبيعها.\n\n"
            + "الأسعار تتغير كل يوم صعودا وهبوطا حتى 40 بالمئة، وترتفع 8 بالمئة مع كل مستوى، ونقطة الأبحاث بـ90 مالا في المستوى الأول. والبيع بـ60 بالمئة من سعر الشراء.\n\n"
            + "اختر العنصر ثم شراء أو بيع، فتظهر أزرار بكميات جاهزة، وزر الحد الأقصى، وزر كمية أخرى تكتب فيه أي رقم. أقصى الشراء ما يكفيه مالك، وأقصى البيع كل ما تملكه.\n\n"
            + "كل وحدة تتاجر بها تحسب في إنجاز التاجر، ونقطة الأبحاث تحسب 20 وحدة."),
        new Topic("صندوق الإمداد اليومي وصندوق الدعم", false, () ->
            "كل يوم تصل ثلاثة صناديق إمداد غامضة، وتفتح واحدا منها فقط. فيه الجائزة الكبرى بنسبة 6 بالمئة (مال وقطع و3 أبحاث)، أو فخ بنسبة 10 بالمئة يتلف قطعا وينقص المعنويات 3، أو طعام وماء أو قطع أو مال أو أبحاث بنسبة 52 بالمئة، أو ناج مختبئ بنسبة 10 بالمئة، أو هدايا ترفع المعنويات 8 بنسبة 12 بالمئة، أو بطاريات طاقة بنسبة 10 بالمئة.\n\n"
            + "صندوق الدعم: الغنائم والمكافآت التي تتقلص لأن مخزونك فوق حده الآمن تذهب إليه، وسعته مرتان ونصف الحد الآمن لكل مورد. وعندما ينزل مخزونك من مورد تحت نصف حده الآمن تسحب منه، ويرفع السحب مخزونك حتى هذا النصف فقط."),
        new Topic("الأمن والهجمات والوفيات", false, () ->
            "الأمن: 10، زائد نصف عدد الناجين، و4 لكل سور (7 مع التحصينات)، و3 لكل برج (6 مع تدريب الحراس)، و3 لكل مستوى تدريب عسكري، و15 إضافية ما دام تحصين الأسوار أو العرض العسكري ساريا.\n\n"
            + "كل ليلة قد تهاجمك العصابات. فرصة الهجوم 12 بالمئة زائد 3 عن كل مستوى، وتنقص 2 عن كل برج، وتبقى بين 5 و80 بالمئة، وتنزل إلى 40 بالمئة منها مع دورية الحراسة الليلية.\n\n"
            + "قوة الهجوم تكبر مع المستوى ودرجة الصعوبة، وفيها حظ. إذا زادت على أمنك خسرت ناجيا عن كل 8 نقاط يزيد بها الهجوم على أمنك، وناجيا فوقها، دون آخر ناج، وربع طعامك وخمس مالك (والنصف من ذلك مع المخازن المحصنة)، ونقصت المعنويات 10. وإذا صددته غنمت قطعا وارتفعت المعنويات 5.\n\n"
            + "العيادات: كل عيادة تمنع 12 بالمئة من وفيات المجاعة والعطش (18 مع المضادات الحيوية)، وتضيف حملة الفحص الطبي 20 بالمئة، ولا يتجاوز المنع 60 بالمئة."),
        new Topic("الإنجازات والرتب", false, () ->
            "الإنجازات الثابتة تُنال مرة واحدة، ولكل منها مكافأة من المال وأحيانا الأبحاث تضاف تلقائيا. وبعضها سري لا يظهر إلا بعد تحقيقه.\n\n"
            + "الإنجازات المتكررة لها مراحل متدرجة، وتأتي مرحلة واحدة في كل مرة. المرحلة الأولى تعطي 16 مالا، وكل مرحلة بعدها 6 أكثر، ومع كل ثالث مرحلة نقطة أبحاث.\n\n"
            + "المكافآت تتقلص إذا كان مخزونك فوق حده الآمن، وما يتقلص يذهب إلى صندوق الدعم.\n\n"
            + "رتبتك تتبع نتيجتك: مجند، ثم ناجٍ من 1000 نقطة، وحارس من 2500، وقائد ميداني من 4500، وقائد من 7000، وقائد محنك من 10000، وأسطورة من 15000، وأسطورة لا تقهر من 25000.\n\n"
            + "أفضل نتيجة تُحفظ عند نهاية اللعبة، ويمكنك تصفيرها من الإعدادات."),
        new Topic("الصعوبة والإعدادات وقارئ الشاشة", false, () ->
            "الصعوبة ثلاث درجات: " + Game.MODES[0] + " يضعف الهجمات العشوائية وخطر المهمات 25 بالمئة، و" + Game.MODES[1] + " بلا تغيير، و" + Game.MODES[2] + " يقويهما 40 بالمئة. ولا تغير الصعوبة الإنتاج ولا الاستهلاك ولا الأسعار. تغيرها في أي وقت من الإعدادات، لكن إنجاز شجاع الكوابيس لا يناله إلا من بدأ بالكابوس وبقي عليه.\n\n"
            + "الإعدادات: الإعلان الصوتي، والمؤثرات الصوتية، ومستوى صوتها من 2 إلى 10، وتغيير الصعوبة، وتصفير أفضل نتيجة، وبدء لعبة جديدة.\n\n"
            + "اللعبة مصممة لقارئ الشاشة: لكل زر وبطاقة وصف مقروء، وتُعلن عناوين الشاشات عند فتحها، وتظهر الرسائل وتُقرأ ما دام الإعلان الصوتي مفعلا.\n\n"
            + "محرك النطق المخصص اختياري ومتوقف تلقائيا. عند تفعيله تقرأ اللعبة رسائلها وعناوين شاشاتها بمحرك تختاره من محركات جهازك بدل قارئ الشاشة، بشرط أن يكون الإعلان الصوتي مفعلا، ويمكنك تجربته من الإعدادات."),
        new Topic("الحرب المفتوحة", true, () ->
            "بعد المستويات الـ" + Game.LV.length + " تبدأ الحرب المفتوحة، واللعبة فيها بلا نهاية.\n\n"
            + "المستويات بعدها تتولد تلقائيا بأسمائها، وأهدافها من الأيام والناجين تزداد مع كل مستوى.\n\n"
            + "يزول حد الـ10 مبان لكل نوع، لكن التكلفة تظل تزداد مع كل مبنى.\n\n"
            + "هجمات العصابات الليلية أقوى: 15 بالمئة في أول مستوى من الحرب المفتوحة، و2 بالمئة إضافية مع كل مستوى بعده.\n\n"
            + "يظهر في القائمة الرئيسية قسم الحرب وغزو القواعد، وفي التجارة القوات والأسلحة، وفي المهمات مهمات الحرب أثناء الحرب على قاعدة، وإنجازات سرية جديدة.\n\n"
            + "المعنويات صارت أهم: تحتاجها لإعلان الحرب ولكل هجوم، وترفع قوتك الهجومية أو تخفضها، وكل هجوم وكل غارة ينقصانها."),
        new Topic("الحرب على القواعد", true, () ->
            "في شاشة الحرب خمس قواعد معادية بقوتك تقريبا، أقل قليلا أو أعلى قليلا. لكل قاعدة متطلبات: مستوى تدريب عسكري ومعنويات وطاقة.\n\n"
            + "إعلان الحرب يكلف ضعف طاقة الهجوم، ولا تحارب إلا قاعدة واحدة في كل مرة. وما دامت الحرب قائمة يستهلك كل إجراء في اللعبة طاقة إضافية: 2 زائد 1 عن كل 3 قواعد غزوتها.\n\n"
            + "لك 3 هجمات في اليوم. كل هجوم يستهلك طاقة ونقطة معنويات، ويضعف دفاعاتهم بـ40 بالمئة من قوتك الهجومية، وينهب جزءا من خزينتهم. قوتك الهجومية هي أمنك زائد 5 عن كل مستوى تدريب، مضروبة في معامل من المعنويات بين 0.75 و1.15.\n\n"
            + "يردون فورا على كل هجوم، ويغيرون عليك كل ليلة بقوة أقل: قد يقتلون ناجين دون آخرهم، ويسرقون حتى 5 بالمئة من الطعام والماء والمال والقطع (النصف مع المخازن المحصنة)، وقد يدمرون مبنى دون آخر مزرعة أو بئر أو لوح طاقة أو مسكن، وتنقص المعنويات. العيادات تقلل قتلاهم، ودورية الحراسة الليلية تضعف ضرباتهم.\n\n"
            + "كل ليلة يجددون جزءا من أمنهم، وتصلك أخبار الحرب مع نهاية كل يوم، وتقرؤها من زر أخبار الحرب.\n\n"
            + "عندما تنهار دفاعاتهم تسقط القاعدة: سكانها يملؤون مساكنك الفارغة أولا، ولا تنال من مساكنهم إلا ما يكفي الباقين، وتنال مزارعهم وآبارهم وأسوارهم وأسواقهم وورشهم ومعاملهم وما تبقى من خزينتهم، وترتفع المعنويات 15، وتظهر قاعدة جديدة مكانها.\n\n"
            + "يمكنك الانسحاب من الحرب بعد التأكيد، فتنقص المعنويات 5 ويستعيد العدو كل قوته وخزينته."),
        new Topic("القوات والأسلحة ومهمات الحرب", true, () ->
            "القوات تشتريها من التجارة أو تجندها بمهمة المرتزقة. كل جندي يضعف دفاعات العدو بواحد بالمئة من أمنه الكامل، وبواحد على الأقل، ويُستهلك بعد استعماله. تستعملهم كلهم دفعة واحدة أو عددا محددا من شاشة القاعدة أثناء الحرب، وبعدد كاف تسقط القاعدة فورا.\n\n"
            + "الأسلحة أرخص من القوات، تشتريها من التجارة أو تصنعها بمهمة ورشة تصنيع الأسلحة. يُستهلك حتى 5 منها في كل هجوم، وكل سلاح يزيد الضرر 6 بالمئة.\n\n"
            + "الجندي بـ30 مالا والسلاح بـ5، ويزيد سعر كل منهما 5 بالمئة عن كل مستوى بعد الأول.\n\n"
            + "مهمات الحرب تظهر في المهمات أثناء الحرب فقط: تخريب إمدادات العدو يضعف دفاعاتهم 8 بالمئة، وعملية اغتيال القائد تضعفها 20 بالمئة، ولا تسقط أي منهما القاعدة وحدها.")
    };

    static final class Topic {
        final String title;
        final boolean war;
        final Supplier<String> text;

        Topic(String title, boolean war, Supplier<String> text) {
            // Immutable chapter: title, whether it belongs to the war content, and lazily built
            // text.
            this.title = title;
            this.war = war;
            this.text = text;
        }
    }

    // Each engine entry is {engine name, display label}.
    private void showEngineList(List<String[]> list) {
        // The stored engine name marks the current choice; empty means the device default.
        String current = prefs.getString("ttsEngine", "");
        if (list.isEmpty()) {
            card("لم أجد محركات نطق على جهازك أو تعذرت قراءتها. يمكنك استعمال المحرك الافتراضي.");
        } else {
            card("اختر المحرك الذي تريده. عند الاختيار يتفعل محرك النطق المخصص تلقائيا. يمكنك إيقافه من الإعدادات في أي وقت.");
        }
        btn("المحرك الافتراضي للجهاز" + (current.isEmpty() ? " (الحالي)" : ""), C_BTN, "ui_toggle", () -> {
            // Choosing an engine stores its name and label, enables the custom engine, and
            // restarts it with initTts, which reads the name just stored.
            prefs.edit().putString("ttsEngine", "").putString("ttsLabel", "").putBoolean("ttsOn", true).commit();
            CUSTOM = true;
            initTts();
            say("تم اختيار المحرك الافتراضي للجهاز");
            showSettings();
        });
        // Every element must hold at least two entries, name then label, or the index fails.
        for (String[] e : list) {
            btn(e[1] + (current.equals(e[0]) ? " (الحالي)" : ""), C_BTN, "ui_toggle", () -> {
                prefs.edit().putString("ttsEngine", e[0]).putString("ttsLabel", e[1]).putBoolean("ttsOn", true).commit();
                CUSTOM = true;
                initTts();
                say("تم اختيار محرك النطق " + e[1]);
                showSettings();
            });
        }
        back(this::showSettings);
    }

    static String listBuildings() {
        List<String> list = new ArrayList<>();
        // BU row layout as used here and in the build screen: [0] key, [1] name, [2] first money
        // cost, [3] first parts cost, [4] description.
        for (String[] b : Game.BU) list.add("- " + b[1] + ": " + b[4] + ". التكلفة الأولى " + b[2] + " مال و" + b[3] + " قطع.");
        return Game.J(list, "\n\n");
    }

    static String listTech() {
        List<String> list = new ArrayList<>();
        // TECH rows: [0] key, [1] name, [2] research cost, [3] effect text.
        for (String[] t : Game.TECH) list.add("- " + t[1] + " (" + t[2] + " أبحاث): " + t[3]);
        return Game.J(list, "\n\n");
    }

    static String listLevels() {
        List<String> list = new ArrayList<>();
        // LV rows: [0] name, [1] goal day, [2] goal population, [3] extra text; numbering starts
        // at 1.
        for (int i = 0; i < Game.LV.length; i++) list.add((i + 1) + ". " + Game.LV[i][0] + ": يوم " + Game.LV[i][1] + " و" + Game.LV[i][2] + " ناجين. " + Game.LV[i][3]);
        return Game.J(list, "\n\n");
    }

    static String listMissions() {
        List<String> list = new ArrayList<>();
        for (Game.Mission m : Game.MISSIONS) {
            // War missions are listed only once the war content is open.
            if (!m.war || Game.warOn()) {
                list.add("- " + m.name + " (من المستوى " + m.lvl + "، طاقة " + m.energy + (m.cost > 0 ? "، تكلفة " + m.cost + " مال" : "") + "، خطر أساسي " + m.risk + " بالمئة): " + m.desc);
            }
        }
        return Game.J(list, "\n\n");
    }

    static List<Topic> topicList() {
        // Chapter indexes used by showTopic are positions in this filtered list, so they shift
        // when Game.warOn changes.
        List<Topic> result = new ArrayList<>();
        for (Topic t : TOPICS) {
            if (!t.war || Game.warOn()) result.add(t);
        }
        return result;
    }

    void showTutorial(Runnable back) {
        // The return target is stored so both the back button and the back key reuse it for the
        // list and its chapters.
        TBACK = back == null ? this::showTitle : back;
        render("tutorial", "كيف تلعب", () -> {
        card("اختر الباب الذي تريد قراءته. الشرح كامل ومفصل لكل أجزاء اللعبة.");
        List<Topic> topics = topicList();
        for (int i = 0; i < topics.size(); i++) {
            final int index = i;
            nav(topics.get(i).title, C_BTN, () -> showTopic(index));
        }
        back(TBACK);
        });
    }

    void showTopic(int index) {
        List<Topic> topics = topicList();
        // An index outside the filtered list falls back to the chapter list.
        if (index < 0 || index >= topics.size()) {
            showTutorial(TBACK);
            return;
        }
        render("topic", topics.get(index).title, () -> {
            cards(topics.get(index).text.get());
            // Next and previous buttons use their own sounds instead of the entry sound.
            if (index < topics.size() - 1) btn("الباب التالي: " + topics.get(index + 1).title, C_OK, "scr_next", () -> showTopic(index + 1));
            if (index > 0) btn("الباب السابق: " + topics.get(index - 1).title, C_GRAY, "scr_prev", () -> showTopic(index - 1));
            btn("قائمة الأبواب", C_GRAY, "ui_back", () -> {
            // Returning to the list is treated as a back action, so the list's entry sound is
            // suppressed.
            suppressScr = true;
            try {
            showTutorial(TBACK);
            } finally {
            suppressScr = false;
            }
            });
        });
    }

    void showAbout(Runnable back) {
        // Return target shared with the back key; the contact buttons open external addresses
        // through openUrl.
        BACK = back == null ? this::showTitle : back;
        render("about", "حول اللعبة", () -> {
        cards("القاعدة الأخيرة: قائد النجاة\n\n" + "لعبة محاكاة وإدارة بالعربية. بعد كارثة عالمية أصبحت قائد آخر قاعدة للناجين، وعليك تأمين الطعام والماء والطاقة، وبناء المباني والمساكن (بالعدد الذي تريده دفعة واحدة)، وتطوير الأبحاث، والتجارة، وإرسال مهمات متنوعة، وصد هجمات العصابات.\n\n" + "فيها " + Game.LV.length + " مستوى متصاعدة الصعوبة" + (Game.warOn() ? "، ثم حرب مفتوحة بلا نهاية بمستويات تتولد تلقائيا، وحروب حقيقية طويلة ومتبادلة مع قواعد وقبائل معادية بقوتك تقريبا، فيها نهب وسرقة وتدمير مبان، وقوات تُستعمل مرة واحدة وأسلحة تقوي الهجمات، وغزو يملأ مساكنك أولا، وأخبار الحرب" : "") + "، و" + Game.BU.length + " نوعا من المباني، و" + Game.TECH.length + " بحثا، و" + Game.MISSIONS.length + " مهمة مختلفة الأغراض، وثلاث درجات صعوبة: سهل وعادي وكابوس، ويمكن تغييرها في أي وقت من الإعدادات.\n\n" + "وفيها أيضا تدريب عسكري، وصندوق إمداد يومي، وصندوق دعم يحفظ الغنائم الزائدة لتسحب منها وقت الحاجة، وتجارة بأي كمية تريدها، وشاشة معلومات، وإحصائيات مفصلة، ورتب، وإنجازات ثابتة ومتكررة بمراحل متدرجة، وحفظ تلقائي، وشرح كامل لكيفية اللعب، ودعم كامل لقارئ الشاشة مع خيار اختيار محرك نطق مخصص من محركات جهازك.\n\n" + "المطور: " + "كريم منصور" + "\n\n" + "واتساب: " + "01000000000");
        btn("تواصل مع المطور عبر واتساب", C_WA, "", () -> openUrl("https://wa.me/201000000000"));
        btn("قناة المطور على واتساب", C_WA, "", () -> openUrl("https://whatsapp.com/channel/0000000000000000000000"));
        back(BACK);
        });
    }

    void showMode() {
        render("mode", "اختر الصعوبة", () -> {
        card("اختر مستوى الصعوبة لبدء لعبة جديدة. سيتم حذف أي تقدم محفوظ. ويمكنك تغيير الصعوبة لاحقا في أي وقت من الإعدادات.");
        for (int i = 1; i <= 3; i++) {
            int level = i;
            btn(Game.MODES[i - 1], i == 3 ? C_BAD : C_BTN, "new_game", () -> {
            // A new game replaces G and clears the log and war news, then saves at once so the old
            // save is overwritten.
            Game.G = Game.newG(level);
            Game.LOG.clear();
            Game.WNEWS.clear();
            Game.addLog("بدأت رحلة القيادة بمستوى " + Game.MODES[level - 1]);
            Game.save();
            say("بدأت لعبة جديدة");
            showMain();
            });
        }
        back(this::showTitle);
        });
    }

    void showTitle() {
        // Title screen, also the first screen drawn after onCreate.
        render("title", "القاعدة الأخيرة: قائد النجاة", this::buildTitle);
    }

    private void buildTitle() {
        // Game.savedLvl decides between the open-war summary and the normal introduction card.
        long hi = Game.savedLvl();
        if (hi > Game.LV.length) {
            card("لعبة محاكاة إدارة وبقاء في عالم ما بعد الكارثة.\n"
                    + "حالتك الحالية: الحرب المفتوحة، المستوى " + hi
                    + ". لعبة بلا نهاية ولا حدود.\n"
                    + "أفضل نتيجة: " + Game.sp.getInt("best", 0));
        } else {
            card("لعبة محاكاة إدارة وبقاء في عالم ما بعد الكارثة. "
                    + Game.LV.length + " مستوى"
                    + (Game.warOn() ? " ثم حرب مفتوحة بلا نهاية" : "") + ".\n"
                    + "أفضل نتيجة: " + Game.sp.getInt("best", 0));
        }
        // Continue is offered only when a non-empty save string exists; Game.load can still fail,
        // and then the error message is shown.
        if (!Game.sp.getString("save", "").isEmpty()) {
            btn("متابعة اللعبة", C_OK, "", () -> {
                if (Game.load()) {
                    // After loading, the log and war news are cleared and the game is saved again
                    // before the main screen opens.
                    Game.LOG.clear();
                    Game.WNEWS.clear();
                    Game.addLog("تم تحميل اللعبة المحفوظة");
                    Game.save();
                    showMain();
                } else {
                    fail("لا توجد لعبة محفوظة");
                }
            });
        }
        nav("لعبة جديدة", C_GOLD, this::showMode);
        nav("كيف تلعب", C_BTN, this::openTutorial);
        nav("حول اللعبة", C_WA, this::openAbout);
        btn("خروج", C_BAD, "ui_back", () -> {
            // The speech engine is stopped before finish closes the activity.
            stopTts();
            finish();
        });
    }

    private void openTutorial() {
        // Tutorial and about opened from the title screen return to it.
        showTutorial(this::showTitle);
    }

    private void openAbout() {
        showAbout(this::showTitle);
    }
}
