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
import java.util.Locale;

public class MainActivity extends Activity {

    final static int C_BG = Color.parseColor("#0b1020");
    final static int C_CARD = Color.parseColor("#172036");
    final static int C_TXT = Color.parseColor("#eef2ff");
    final static int C_OK = Color.parseColor("#1f8f5f");
    final static int C_GRAY = Color.parseColor("#4a5468");
    final static int C_TITLE = Color.parseColor("#f2b632");

    LinearLayout root, content;
    ScrollView scroll;
    TextView titleTv;
    SharedPreferences prefs;
    float dm;
    Sfx sfx;

    String step = "boot";
    String prevStep = "";

    boolean VOICE = true;
    TextToSpeech TTS;
    boolean TTSOK;
    boolean CUSTOM;
    Runnable BACK = null, TBACK = null;
    int TI = 0;
    String LVT = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("last_commander_save", MODE_PRIVATE);
        // Game reads and writes its save through this Store. Every put and remove calls commit(),
        // so each write reaches disk before it returns, on the calling thread.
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
            // The base table must load before any screen is built. A missing or unreadable asset
            // is rethrown, so the activity fails to start instead of running without bases.
            BaseDb.load(getAssets().open("bases.tsv"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        sfx = new Sfx(this);
        sfx.volume = prefs.getInt("sfxVol", 10);
        sfx.on = prefs.getBoolean("sfxOn", true);
        VOICE = prefs.getBoolean("voiceOn", true);
        CUSTOM = prefs.getBoolean("ttsOn", false);
        dm = getResources().getDisplayMetrics().density;
        // Messages from Game go through fail, so each one plays the error sound, shows a toast and
        // may be spoken.
        Game.say = this::fail;

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        titleTv = new TextView(this);
        titleTv.setTextSize(22);
        titleTv.setTextColor(C_TITLE);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setPadding(dp(10), dp(14), dp(10), dp(10));
        if (Build.VERSION.SDK_INT >= 28) titleTv.setAccessibilityHeading(true);

        scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(20));
        scroll.addView(content);

        root.addView(titleTv, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);

        // The separate speech engine is started only when the player chose it; if creation fails,
        // announcements fall back to the accessibility service.
        if (CUSTOM) {
            try { initTts(); } catch (Exception ignored) { }
        }

        guard(this::showTitle); // الواجهة أولاً دائماً + رصد أخطاء الرسم
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The game is saved on every pause, but only once a game exists.
        if (Game.G != null) Game.save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTts();
        sfx.release();
    }

    boolean suppressScr = false;

    @Override
    public void onBackPressed() {
        sfx.play("ui_back");
        // This flag stops the screen we return to from playing its entry sound. The finally block
        // clears it even on the early returns below.
        suppressScr = true;
        try {
            switch (step) {
                case "title":
                    // On report, over, level and info screens, back does nothing on purpose; the
                    // player must use the screen's own buttons.
                    return; // لا تخرج من اللعبة بالخطأ
                case "report":
                case "over":
                case "level":
                case "info":
                    return;
                case "about":
                    run(BACK != null ? BACK : this::showTitle);
                    break;
                case "topic":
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
                    run(() -> showTradeItem(TI));
                    break;
                case "mode":
                case "boot":
                case "main":
                    run(this::showTitle);
                    break;
                default:
                    run(() -> {
                        if (Game.G != null) showMain();
                        else showTitle();
                    });
            }
        } finally {
            suppressScr = false;
        }
    }

    int dp(float d) {
        // Rounds to the nearest pixel, e.g. 10dp at density 2.75 gives 27.5 + 0.5, which becomes
        // 28.
        return (int) (d * dm + 0.5f);
    }

    void run(Runnable r) {
        guard(r);
    }

    /**
     * Catches any Throwable from a screen builder or button action and shows it in a dialog titled
     * with the current step, so a drawing error does not close the app.
     */
    void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable ex) {
            showErr(ex);
        }
    }

    void showErr(Throwable ex) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("خطأ في المرحلة: " + step)
                    .setMessage(String.valueOf(ex))
                    .setPositiveButton("حسنا", null).show();
        } catch (Throwable ignored) { }
    }

    // ===== TTS =====
    void stopTts() {
        try { if (TTS != null) { TTS.stop(); TTS.shutdown(); } } catch (Throwable ignored) { }
        TTS = null;
        TTSOK = false;
    }

    void initTts() {
        // Any previous engine is shut down first, so switching engines never leaves two running.
        stopTts();
        String eng = prefs.getString("ttsEngine", "");
        try {
            TextToSpeech.OnInitListener cb = s -> {
                if (s == TextToSpeech.SUCCESS) {
                    // TTSOK becomes true only after a successful init, so ttsSpeak stays silent
                    // until then.
                    try { TTS.setLanguage(new Locale("ar")); } catch (Throwable ignored) { }
                    TTSOK = true;
                } else TTSOK = false;
            };
            // An empty engine preference means the system default engine.
            TTS = eng.isEmpty() ? new TextToSpeech(this, cb) : new TextToSpeech(this, cb, eng);
        } catch (Throwable ignored) {
            TTS = null;
            TTSOK = false;
        }
    }

    boolean ttsSpeak(String t) {
        if (TTS == null || !TTSOK) return false;
        try {
            // QUEUE_FLUSH cuts off the previous sentence, so fast navigation speaks only the
            // latest text.
            TTS.speak(t, TextToSpeech.QUEUE_FLUSH, null, "lc");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    void announce(String v) {
        // The custom engine is used only when it is chosen, voice is on, and speaking succeeded.
        // Every other case goes to the screen reader.
        if (CUSTOM && VOICE && ttsSpeak(v)) return;
        try {
            root.announceForAccessibility(v);
        } catch (Throwable ignored) { }
    }

    void say(String v) {
        try {
            Toast.makeText(this, v, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
        // The toast always shows; speech follows only when voice is on.
        if (VOICE) announce(v);
    }

    void fail(String v) {
        sfx.play("ui_error");
        say(v);
    }

    void achSfx() {
        if (Game.lastAchGot) {
            // The flag is cleared first, so each achievement plays its sound once. The 650 ms
            // delay lets the current screen sound finish.
            Game.lastAchGot = false;
            sfx.playLater("achievement", 650);
        }
    }

    // ===== أدوات =====
    void bg(View v, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        v.setBackground(shape);
    }

    TextView card(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16);
        t.setTextColor(C_TXT);
        t.setPadding(dp(14), dp(12), dp(14), dp(12));
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setFocusable(true);
        t.setContentDescription(text);
        bg(t, C_CARD, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(8), dp(6), dp(8), dp(6));
        t.setLayoutParams(lp);
        content.addView(t);
        return t;
    }

    void cards(String text) {
        // Blank paragraphs make no card, e.g. "a\n\n\n\nb" gives cards "a" and "b". Empty text
        // adds none.
        for (String part : (text + "\n\n").split("\n\n")) {
            if (!part.isEmpty()) card(part);
        }
    }

    Button btn(String txt, int color, Runnable act) {
        return btn(txt, color, "ui_click", act);
    }

    Button nav(String txt, int color, Runnable act) {
        return btn(txt, color, "", act); // كلام فقط بدون كبسة
    }

    Button back(Runnable act) {
        // Going back should not replay the target screen's entry sound, so the flag is held only
        // while the action runs.
        return btn("رجوع", C_GRAY, "ui_back", () -> {
            suppressScr = true;
            try {
                act.run();
            } finally {
                suppressScr = false;
            }
        });
    }

    int clickIdx = -1;
    int savedScroll = 0;

    Button btn(String txt, int color, String sfxKey, Runnable act) {
        Button b = new Button(this);
        b.setText(txt);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setAllCaps(false);
        b.setContentDescription(txt);
        bg(b, color, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(8), dp(4), dp(8), dp(4));
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            // The clicked button's position and scroll offset are saved before the action runs, so
            // render can restore them if the action redraws the same page.
            clickIdx = content.indexOfChild(b);
            savedScroll = scroll.getScrollY();
            sfx.play(sfxKey);
            guard(act);
        });
        content.addView(b);
        return b;
    }

    static String screenSound(String step) {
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
        // Redrawing the same step keeps the player's place. It restores the scroll, refocuses the
        // view at the clicked index, and skips the title announcement and screen sound.
        boolean samePage = stepName.equals(step);
        prevStep = step;
        step = stepName;
        content.removeAllViews();
        titleTv.setText(title);
        titleTv.setContentDescription(title);
        builder.run();
        if (samePage && clickIdx >= 0 && clickIdx < content.getChildCount()) {
            View kept = content.getChildAt(clickIdx);
            int sy = savedScroll;
            // Posted so the scroll and focus apply after the new children are laid out.
            scroll.post(() -> {
                scroll.scrollTo(0, sy);
                try {
                    kept.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                } catch (Throwable ignored) { }
            });
        } else {
            scroll.scrollTo(0, 0);
            if (!suppressScr && !samePage) sfx.play(screenSound(stepName));
            announce(title);
        }
        // A new page drops the saved index, so a later redraw of it cannot focus a stale child.
        if (!samePage) clickIdx = -1;
    }

    void openUrl(String url) {
        sfx.play("link_open");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void info(String title, String body, Runnable next) {
        render("info", title, () -> {
            cards(body);
            nav("متابعة", C_OK, next != null ? next : this::checkProgress);
        });
        // Render has already announced the title; the whole body is then toasted and spoken.
        say(body); // يُقرأ كاملاً
    }

    // ===== إدخال الكمية =====
    static String toLatin(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Arabic-Indic (U+0660–0669) and Extended Arabic-Indic (U+06F0–06F9) digits become
            // ASCII digits, e.g. "٤٢" becomes "42", so Long.parseLong accepts them.
            if (ch >= 0x0660 && ch <= 0x0669) b.append((char) ('0' + ch - 0x0660));
            else if (ch >= 0x06F0 && ch <= 0x06F9) b.append((char) ('0' + ch - 0x06F0));
            else b.append(ch);
        }
        return b.toString();
    }

    interface QtyFn {
        void go(long q);
    }

    void askNumber(String title, String note, long max, QtyFn fn, String okText) {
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
                        // Only parsing is checked here. Empty input, non-digits or values beyond
                        // the long range show an error and do not call fn. Any parsed value,
                        // including zero, is passed on for fn to judge.
                        q = Long.parseLong(toLatin(e.getText().toString().trim()));
                    } catch (Exception ex) {
                        fail("اكتب رقما صحيحا");
                        return;
                    }
                    fn.go(q);
                }))
                .setNeutralButton("الحد الأقصى", (dd, dw) -> guard(() -> {
                    // A maximum below 1 means nothing can be taken now, so fn is not called.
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
        // Losing conditions are checked before level progress, so a finished game never levels up.
        if (Game.G.pop <= 0) {
            showOver("فني جميع السكان");
            return;
        }
        if (Game.G.morale <= 0) {
            showOver("ثار الناس وأطاحوا بك");
            return;
        }
        String[] lv = Game.lvData(Game.G.lvl);
        // The level advances only when both the day threshold and the population threshold of the
        // current level are met; otherwise the main screen returns.
        if (Game.G.day < Long.parseLong(lv[1]) || Game.G.pop < Long.parseLong(lv[2])) {
            showMain();
            return;
        }
        Game.G.lvl++;
        if (Game.G.lvl > Game.LV.length) Game.sp.putBool("warSeen", true);
        // The level was already increased, so the money figure uses the new level, e.g. level 3
        // gives 3 × 20 + 100 = 160.
        LVT = Game.lootText("money", Game.G.lvl * 20L + 100L) + " و"
                + Game.lootText("parts", 40L) + " و" + Game.lootText("rp", 3L);
        Game.addPop(3L);
        // Morale gains 10 but never exceeds 100.
        Game.G.morale = Game.clamp(Game.G.morale + 10L, 0L, 100L);
        Game.fix();
        // The new level is saved before the level screen appears, so leaving there keeps the
        // progress.
        Game.save();
        showLevel();
    }


}
