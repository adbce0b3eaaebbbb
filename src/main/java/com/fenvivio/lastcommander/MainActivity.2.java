package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;

public class MainActivity extends Activity {

    // ألوان الواجهة
    static final int C_GOLD = Color.parseColor("#c98f0a");
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_OK = Color.parseColor("#1f8f5f");
    static final int C_BAD = Color.parseColor("#b83a3a");
    static final int C_GRAY = Color.parseColor("#4a5468");
    static final int C_WA = Color.parseColor("#1da851");
    Sfx sfx;
    /**
     * Shown as the reward text when a level is reached.
     */
    String LVT = "";

    // ===================== لوحة التحكم =====================

    void showMain() {
        Game.G.sec = Game.secNow();
        render("main", "القاعدة الأخيرة", () -> {
            card(Game.statusText());
            if (Game.G.wk > 0L) card(Game.warBrief());
            int bc = C_BTN;
            nav("بناء وتطوير", bc, this::showBuild);
            // Once every tech is researched, the research entry is replaced by drill.
            if (Game.techCount() >= Game.TECH.length) {
                nav("التدريب العسكري", bc, this::showDrill);
            } else {
                nav("الأبحاث", bc, this::showTech);
            }
            nav("المهمات", bc, this::showMission);
            nav("التجارة", bc, this::showTrade);
            if (Game.inWar()) {
                nav("الحرب وغزو القواعد" + (Game.G.wk > 0L ? " (في حرب الآن)" : ""), C_BAD, this::showWar);
            }
            nav("صندوق الدعم", C_OK, this::showFund);

            // نظام الحصص: زر دورة بثلاث حالات.
            String rat = "نظام الحصص الحالي: " + Game.RN[(int) Game.G.ration - 1] + ". اضغط للتغيير";
            int bo = C_GRAY;
            btn(rat, bo, "ration", () -> {
                // Cycles the ration through 1, 2, 3 and back to 1. RN is indexed with ration - 1,
                // so the value must stay within 1..3.
                Game.G.ration = Game.G.ration % 3L + 1L;
                Game.save();
                say("نظام الحصص الآن " + Game.RN[(int) Game.G.ration - 1]);
                showMain();
            });
            nav("المعلومات", bc, this::showDetails);
            nav("الإحصائيات", bc, this::showStats);
            nav("الإنجازات", bc, this::showAch);
            // The crate counts as opened only when crateDay equals the current day.
            String crateLabel = (Game.G.crateDay == Game.G.day) ? "صندوق الإمداد اليومي (فتحته اليوم)"
                    : "صندوق الإمداد اليومي: صناديق غامضة تنتظرك";
            nav(crateLabel, C_GOLD, this::showCrate);
            btn("إنهاء اليوم", C_GOLD, "", this::doEndDay);
            nav("الإعدادات", bo, this::showSettings);
            nav("كيف تلعب", C_OK, this::showHelp);
            nav("حول اللعبة", C_WA, this::showAbout);
            nav("القائمة الرئيسية", bo, this::showTitle);
        });
    }

    void showLevel() {
        // lvData must return at least four entries: name, day limit, population goal and a hint.
        String[] info = Game.lvData(Game.G.lvl);
        String name = info[0];
        String dl = info[1];
        String gl = info[2];
        String ah = info[3];
        // True only on the first level past the fixed list. Later levels fall to the second branch
        // below.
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
        say(open ? "مبارك! بدأت الحرب المفتوحة. المستوى " + Game.G.lvl : "مستوى جديد " + Game.G.lvl);
        achSfx();
    }

    void showOver(String reason) {
        long sc = Game.score();
        long best = Game.sp.getInt("best", 0);
        if (sc > best) {
            best = sc;
            // The best score is stored as an int and read back as one.
            Game.sp.putInt("best", (int) best);
        }
        // Deletes the saved game, so the finished run cannot be resumed.
        Game.sp.remove("save");
        // The lambda can only capture effectively final locals, and best may be reassigned above,
        // so it is copied here.
        long b2 = best;
        render("over", "انتهت اللعبة", () -> {
            card("السبب: " + reason + "\nصمدت حتى يوم " + Game.G.day + " في المستوى " + Game.G.lvl + "\nنتيجتك: " + sc + "\nرتبتك: " + Game.rankOf(sc) + "\nأفضل نتيجة: " + b2);
            nav("لعبة جديدة", C_OK, this::showMode);
            nav("القائمة الرئيسية", C_GRAY, this::showTitle);
        });
        say("انتهت اللعبة. " + reason);
    }

    // ===================== إنهاء اليوم =====================

    void doEndDay() {
        Game.endDay();
        sfx.play("end_day");
        // أصوات مرتبة بالتسلسل زمنياً (لا تتداخل):
        // هجوم نهاري (مع نتيجته) ← وفيات ← غارة (مع نتيجتها) ← انضمام ناجين.
        long t = 1100;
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
        // With no population or no morale left, the daily report is skipped and progress is
        // checked at once.
        if (Game.G.pop <= 0L || Game.G.morale <= 0L) checkProgress();
        else showReport();
    }

    void showReport() {
        render("report", "تقرير اليوم " + Game.G.day, () -> {
            cards(Game.REP);
            nav("متابعة", C_OK, this::checkProgress);
        });
        say("انتهى اليوم " + Game.G.day);
    }
}
