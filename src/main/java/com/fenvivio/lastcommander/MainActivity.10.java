package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;
import java.util.function.Supplier;

public class MainActivity extends Activity {
    static final int C_GOLD = Color.parseColor("#c98f0a");
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_OK = Color.parseColor("#1f8f5f");
    static final int C_BAD = Color.parseColor("#b83a3a");
    static final int C_WA = Color.parseColor("#1da851");

    private void buildTitle() {
        long hi = Game.savedLvl();
        // A saved level beyond the last campaign level means the player is in the endless open
        // war, so the level reached is shown instead of the campaign length.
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
        // Continue is offered only when a save string exists; loading can still fail, which shows
        // the error instead.
        if (!Game.sp.getString("save", "").isEmpty()) {
            btn("متابعة اللعبة", C_OK, "", () -> {
                if (Game.load()) {
                    // The loaded game starts with only the load message, and saving right away
                    // stores that cleared state.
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
        // Speech is stopped first so it does not keep playing after the activity closes.
        btn("خروج", C_BAD, "ui_back", () -> {
            stopTts();
            finish();
        });
    }

    private void openTutorial() {
        showTutorial(this::showTitle);
    }

    private void openAbout() {
        showAbout(this::showTitle);
    }

    interface QtyFn {
        void go(long q);
    }

    static final class Topic {
        final String title;
        final boolean war;
        final Supplier<String> text;

        Topic(String title, boolean war, Supplier<String> text) {
            this.title = title;
            this.war = war;
            this.text = text;
        }
    }
}
