package com.fenvivio.lastcommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    Sfx sfx;
    static final int C_BAD = Color.parseColor("#b83a3a");
    static final int C_GRAY = Color.parseColor("#4a5468");

    // ====================== A BASE: INFO + ATTACK + WAR ======================
    void showBase(int i) {
        long k = Game.G.get("sl" + i); final Game.BD bd = Game.bdFor(k);
        boolean warHere = Game.G.wk == k;          // at war with THIS base right now?
        boolean warOther = Game.G.wk > 0 && !warHere; // at war with a DIFFERENT base
        render("base", bd.name, () -> {
            // Index 0 is the expected damage per attack and index 1 is the number of arms that
            // attack will use up.
            long pw = Game.attackPower(); long[] dmg = Game.atkDmg(); long perAtk = dmg[0]; long ammoPerAtk = dmg[1];
            // During a war with this base, estimates start from its remaining security, not its
            // full value.
            long secNow = warHere ? Game.G.wsec : bd.sec;
            // Net daily progress is three attacks minus their regeneration. For example, 40 per
            // attack and 50 regen give 70 per day. Zero or less means the base never falls by
            // attacks alone.
            long regen = bd.regen(); long dps = perAtk * 3 - regen;
            // The floor of 1 keeps the ratio below finite. Each drill level adds 5 to defense.
            long their = Game.enemyPower(bd); long myDef = Math.max(1, Game.secNow() + Game.G.drill * 5);
            // The ratio is clamped to 0.3–2.5. For example, 900 against 200 gives 4.5, which is
            // shown as 2.5. It is only compared with 1 here.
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
            // The day estimate is only given when net daily damage is positive. For example, 1000
            // security at 70 per day is 15 days.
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
            // Buildings are listed in BORD order, and types with zero count are skipped.
            for (String kk : Game.BORD) if (bd.bld.get(kk) > 0) bl.add(bd.bld.get(kk) + " " + Game.BN(kk));
            card("المباني التي ستغنمها: " + Game.J(bl, "، ") + "\n\n"
                + "ملاحظة: سكانهم يملؤون مساكنك الفارغة أولا، ولا تنال مساكنهم إلا إذا لم تكفِ أماكنك."
                + "\n\nالغنائم تتقلص وتذهب إلى صندوق الدعم إذا كان مخزونك كثيرا.");

            // 6) Their countering power vs your defense.
            card("قوة ردهم على كل هجوم: " + their + " مقابل دفاعك " + myDef + "\n"
                + "يردون في نفس اللحظة على كل هجوم، ويغيرون عليك كل ليلة، فيسرقون مواردك ويقتلون ناجيين ويدمرون مبانيك.\n"
                + (counter > 1 ? "تحذير: ردهم أقوى من دفاعك، فقوِّ دفاعك." : "دفاعك يضعف أثر ردهم، لكنه لا يلغيه."));

            // Only one of three states applies: at war here, at war elsewhere, or free to declare.
            if (warHere) {
                btn("شن هجوم (طاقة " + bd.ecost + ") - المتبقي اليوم " + Math.max(0, 3 - Game.atkUsed()),
                    C_BAD, "", () -> doAttack(i, bd));
                if (Game.G.troops > 0) {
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
                            // The war is cleared before the morale penalty, and both happen before
                            // the save.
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
                // The requirements are checked again on tap, because the values shown in the cards
                // may be out of date by then.
                btn("إعلان الحرب على " + bd.name + " (طاقة " + bd.ecost * 2 + ")", C_BAD, "", () -> {
                    if (Game.G.drill < bd.drill) { fail("مستوى تدريبك " + Game.G.drill + " أقل من المطلوب " + bd.drill); return; }
                    if (Game.G.morale < bd.morale) { fail("معنوياتك " + Game.G.morale + " أقل من المطلوب " + bd.morale); return; }
                    // Declaring war costs twice the per-attack energy.
                    if (Game.G.energy < bd.ecost * 2) { fail("الطاقة لا تكفي لإعلان الحرب"); return; }
                    // Re-rendering turns this screen into the war view, with the attack and troop
                    // buttons.
                    Game.declareWar(i, bd); sfx.play("war_declare"); say("أعلنت الحرب على " + bd.name + ". هجمات اليوم المتبقية " + Math.max(0, 3 - Game.atkUsed())); showBase(i);
                });
            }
            back(this::showWar);
        });
    }

}
