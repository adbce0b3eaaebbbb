package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;

public class MainActivity extends Activity {
    static final int C_GOLD = Color.parseColor("#c98f0a");
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_BAD = Color.parseColor("#b83a3a");

    void showWar() {
        // Called before the loop below reads the slot keys sl1 to sl5.
        Game.ensureSlots();
        render("war", "الحرب وغزو القواعد", () -> {
            long atk = Game.attackPower();
            // wk holds the id of the base currently at war, so any value above zero means a war is
            // on.
            boolean w = Game.G.wk > 0;
            // Remaining attacks are clamped at zero, so a used count above 3 never shows a
            // negative number.
            String head = "قوتك الهجومية الحالية: " + atk
                    + "\nمستوى التدريب العسكري: " + Game.G.drill
                    + " | المعنويات: " + Game.G.morale
                    + "\nالطاقة: " + Game.G.energy
                    + "\nقواتك: " + Game.G.troops
                    + " | أسلحتك: " + Game.G.arms
                    + "\nهجمات اليوم: " + Game.atkUsed() + " من 3"
                    + " (المتبقي " + Math.max(0L, 3L - Game.atkUsed()) + ")"
                    + "\n\nقواعد غزوتها: " + Game.G.bdef;
            if (w) head += "\n\nأنت الآن في حرب مع: " + Game.warBase().name
                    + "\nأثناء الحرب كل إجراء في اللعبة يستهلك " + Game.actCost() + " طاقة.";
            cards(head);
            if (Game.G.drill == 0 && Game.techCount() < Game.TECH.length) {
                card("ملاحظة: التدريب العسكري يظهر بعد إنجاز كل الأبحاث، وكل قاعدة تتطلب مستوى تدريب معينا.");
            }

            for (int i = 1; i <= 5; i++) {
                String key = "sl" + i;
                Game.BD bd = Game.bdFor(Game.G.get(key));
                String line = bd.name + " (قوتها " + bd.fac + " بالمئة من قوتك، تدريب " + bd.drill + "، معنويات " + bd.morale + ")"
                        + (Game.G.wk == bd.id ? " - في حرب" : "");
                // Only the base whose id matches wk is gold; every other slot is red.
                int color = Game.G.wk == bd.id ? C_GOLD : C_BAD;
                // The lambda needs an effectively final copy because i keeps changing.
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

            // Indexes 0 to 4, 6 and 7 of prod() are read here; index 5 is not used on this screen.
            long food = pd[0], water = pd[1], energy = pd[2], money = pd[3], techP = pd[4], parts = pd[6], mbase = pd[7];
            long score = Game.score();
            long t = 0;
            for (Game.Ach a : Game.ACH) if (Game.G.ach.contains(a.key)) t++;
            long tr = 0;
            // Each "t" + key value is the number of completed stages of that repeating
            // achievement.
            for (Game.Rep r : Game.REPS) tr += Game.G.get("t" + r.key);

            // mode is 1-based here; a mode of 0 would index MODES at -1 and throw.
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

            // The parts figure adds Game.I(pop * 0.1 + 1.0) to pd[6]; with pop 50 that argument is
            // 6.0.
            card("الإنتاج اليومي\n"
                    + "طعام " + food + " | ماء " + water + " | طاقة " + energy + "\n"
                    + "مال " + money + " | أبحاث " + techP + " | قطع " + (parts + Game.I(Game.G.pop * 0.1 + 1.0)) + "\n"
                    + "أمن " + Game.secNow() + " | معنويات إضافية من النوادي " + mbase + "\n"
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

                // A secret achievement counts toward the total only once earned, so t never
                // exceeds vis.
                if (!a.secret || Game.G.ach.contains(a.key)) vis++;
            }
            card("الإنجازات الثابتة المنجزة: " + t + " من " + vis
                    + "\nالمكافآت تضاف تلقائيا عند تحقيق أي إنجاز، وتتقلص إذا كان مخزونك كثيرا، وما يتقلص يذهب إلى صندوق الدعم.");

            card("الإنجازات المتكررة: مراحلها متدرجة بشكل معتدل، وتأتي مرحلة واحدة فقط في كل مرة بمكافأة صغيرة.");
            for (Game.Rep r : Game.REPS) {
                // War-only repeating achievements stay hidden while war is off.
                if (r.war && !Game.warOn()) continue;
                // With c = 2 stages done, this shows stage 3 against target(3).
                long c = Game.G.get("t" + r.key), next = c + 1, tt = r.target.applyAsLong(next);
                // Progress is capped at the target so it never reads past it.
                long cv = Math.min(r.cur.getAsLong(), tt);

                card(r.name + " - المرحلة القادمة " + next + ": " + r.desc.apply(next) + "\nالتقدم: " + cv + " من " + tt + "\nالمراحل المنجزة: " + (next - 1));
            }
            card("الإنجازات الثابتة:");
            for (Game.Ach a : Game.ACH) {
                // Unearned secret achievements are skipped entirely, not listed as locked.
                if (Game.G.ach.contains(a.key)) card("منجز: " + a.name + "\n" + a.desc);
                else if (!a.secret) card("غير منجز: " + a.name + "\n" + a.desc + "\nالمكافأة: " + a.money + " مال" + (a.rp > 0 ? " و" + a.rp + " أبحاث" : ""));
            }
            back(this::showMain);
        });
    }

    void showSettings() {
        render("settings", "الإعدادات", this::fillSettings);
    }
}
