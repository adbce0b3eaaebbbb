/*
 * Runs the game's rules on one shared session held in G, through static methods for the day cycle,
 * building, trading, missions, supply crates and war against enemy bases. Most player actions
 * follow the same order: validate the input and report a refusal through say, charge war-time
 * energy with payAct, apply the effect, clamp values with fix, pay out any goals reached, then
 * write the session through sp. Loot and rewards pass through gainRes, which enforces per-resource
 * storage caps and sends part of any excess to a support fund. Enemy bases are rebuilt on demand
 * from BaseDb rows scaled by the player's strength, and declareWar freezes that strength in the
 * session so the current target stays stable until conquer or clearWar. G and sp must be set
 * before any rule runs.
 */
package com.fenvivio.lastcommander;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

/**
 * Game rules. The rules talk to the user only through the {@link #say}
 * callback and persist the save string through {@link Store}.
 */
final class Game {

    // ===== The running session =====
    static State G;

    /**
     * Single source for every roll in rnd, chance, the nightly assault power and mission outcomes;
     * it is created without a seed, so results differ from run to run.
     */
    static final Random R = new Random();

    // ===== Tuning data: the numbers behind buildings, levels and war =====

    static final String[] NAMEK = {"food", "water", "parts", "money", "rp"};
    /**
     * Parallel to NAMEK: NAME finds a key's index in NAMEK and returns the entry at the same index
     * here, so both arrays must keep the same length and order.
     */
    static final String[] NAMEV = {"طعام", "ماء", "قطع", "مال", "أبحاث"};
    static final String[] FK = {"food", "water", "money", "parts", "rp"};
    static final String[] RN = {"مقلصة", "عادية", "سخية"};
    static final String[] MODES = {"سهل", "عادي", "كابوس"};
    /**
     * Multipliers for assault power and mission risk, indexed by mode minus one, so mode must be
     * 1, 2 or 3; MODES holds the matching labels in the same order.
     */
    static final double[] MODEH = {0.75, 1.0, 1.4};

    /**
     * One row per fixed level: a title, two numeric targets kept as strings, and a description.
     * lvData reads a row for levels 1 to LV.length, so levels are 1-based. The length itself, 15,
     * is where open war starts in warOn, inWar and war, and several achievements and Rep goals
     * count from it.
     */
    static final String[][] LV = {
            {"الأيام الأولى", "6", "12", "تعلم الأساسيات وابن مصادر الطعام والماء والطاقة."},
            {"الناجون", "12", "15", "يزداد الناجون، فابن مساكن وعيادة."},
            {"بناء الأمل", "18", "19", "ابدأ التوسع في السوق والمعمل والأسوار."},
            {"العاصفة", "25", "24", "الأخطار تصبح أقسى، والمساكن ضرورية لبلوغ الهدف."},
            {"الحصار", "32", "29", "العصابات تتجرأ على القاعدة، فقوِّ الأمن."},
            {"الشتاء الطويل", "40", "35", "برد قاتل ينهك الطاقة والمعنويات."},
            {"الوباء", "48", "41", "الأمراض تنتشر، فالعيادات والأبحاث الطبية مهمة."},
            {"الخيانة", "57", "48", "الخونة بين الصفوف والثقة تهتز."},
            {"حرب الموارد", "66", "56", "قواعد منافسة تطمع في مواردك."},
            {"عصر الجفاف", "76", "64", "المياه تشح والكل يتنافس عليها."},
            {"الانشقاق", "86", "72", "مجموعات تريد الانفصال، والمعنويات سلاحك."},
            {"غزو الآلات", "97", "80", "آلات قديمة تستيقظ وتهاجم، والأمن أولوية."},
            {"الليل الطويل", "108", "88", "ضغط شامل على كل الموارد معا."},
            {"المعركة الكبرى", "120", "97", "هجمات عنيفة تحتاج دفاعا قويا جدا."},
            {"الفجر الأخير", "135", "108", "اختبار كبير. ابقَ حيا وأعد الحياة للأرض."}
    };
    /**
     * Title halves for generated levels past the fixed list; lvData steps through OA and OB with
     * different strides so the combined titles vary, and OD supplies the description.
     */
    static final String[] OA = {"حرب", "معركة", "عصر", "ليل", "غضب", "صراع", "زحف", "حصار"};
    static final String[] OB = {"الظلال", "النار", "الحديد", "الرماد", "الجليد", "العاصفة", "الدم", "الصمت", "الفولاذ", "الغبار"};
    static final String[] OD = {
            "الأعداء يزدادون قوة، ولا حدود للترقيات. وسّع قاعدتك بلا توقف.",
            "هجمات أعنف وموارد أكثر استهلاكا. قوِّ الأمن وأكثر من المساكن.",
            "الحرب لا تهدأ. حافظ على المعنويات وابنِ دفاعا لا يُخترق.",
            "كل يوم يمر يزيد الخطر، فاستثمر في الأبحاث والتجارة والمهمات.",
            "الأخطار أقسى والخسائر أكبر. القاعدة القوية وحدها تصمد.",
            "ضغط مستمر على كل الموارد. وازن بين الإنتاج والدفاع."
    };

    /**
     * Building types handed over on conquest, in the order the victory report lists them; conquer
     * skips housing here because it grants housing by the population shortfall instead.
     */
    static final String[] BORD = {"housing", "farm", "well", "wall", "market", "workshop", "lab"};
    /**
     * Building rows: key, display name, base money cost, base parts cost, description. buildCost
     * and maxBuildQ parse columns 2 and 3 with Integer.parseInt, so they must stay plain integers,
     * and the key must match what prod, enemyStrike and G.bn look up.
     */
    static final String[][] BU = {
            {"farm", "مزرعة", "60", "10", "تنتج 6 طعام كل يوم (9 مع التسميد)"},
            {"well", "بئر مياه", "60", "10", "تنتج 6 ماء كل يوم (9 مع التحلية)"},
            {"solar", "ألواح طاقة", "70", "12", "تنتج 5 طاقة كل يوم (8 مع البطاريات)"},
            {"housing", "مساكن", "70", "15", "كل مبنى يزيد سعة السكان 10 (السعة الأساسية 20)"},
            {"wall", "سور دفاعي", "80", "20", "يرفع الأمن 4 (7 مع التحصينات)"},
            {"tower", "برج مراقبة", "90", "22", "يرفع الأمن 3 (6 مع التدريب) ويقلل فرص الهجوم"},
            {"clinic", "عيادة", "100", "18", "تقلل الوفيات بنسبة 12 بالمئة لكل مبنى (18 مع المضادات)"},
            {"market", "سوق", "110", "20", "ينتج 8 مال كل يوم (12 مع الاتفاقيات)"},
            {"lab", "معمل أبحاث", "120", "25", "ينتج نقطتي أبحاث كل يوم"},
            {"workshop", "ورشة", "90", "14", "تنتج 4 قطع كل يوم (8 مع الورش المتقدمة)"},
            {"club", "نادي ترفيه", "80", "12", "يرفع المعنويات يوميا بمقدار 1 (2 مع الدعم النفسي)"}
    };

    /**
     * Research rows keyed by column 0; the rules test whether that key is in G.tech. For example,
     * prod checks "fert" and "trade", cons checks "gen", and techCount compares against
     * TECH.length for the allTech goal.
     */
    static final String[][] TECH = {
            {"fert", "التسميد الحديث", "4", "كل مزرعة تنتج 3 طعام زيادة"},
            {"desal", "تحلية المياه", "4", "كل بئر ينتج 3 ماء زيادة"},
            {"batt", "بطاريات متطورة", "4", "كل لوح ينتج 3 طاقة زيادة"},
            {"gen", "مولدات موفرة", "4", "استهلاك الطاقة أقل بنسبة 20 بالمئة"},
            {"fort", "تحصينات قوية", "6", "كل سور يعطي 3 أمن زيادة"},
            {"train", "تدريب الحراس", "6", "كل برج يعطي 3 أمن زيادة"},
            {"medic", "مضادات حيوية", "6", "العيادة أقوى في إنقاذ الأرواح"},
            {"radio", "راديو بعيد المدى", "5", "فرصة أكبر لانضمام ناجين، ونداء الاستغاثة أنجح"},
            {"scout", "الكشافة", "3", "مخاطر المهمات أقل بنسبة 30 بالمئة"},
            {"trade", "اتفاقيات تجارية", "5", "كل سوق ينتج 12 مال"},
            {"store", "مخازن محصنة", "5", "خسائر الهجمات من الطعام والمال تقل للنصف، وسرقات الحرب تقل للنصف"},
            {"engine", "ورش متقدمة", "6", "كل ورشة تنتج 8 قطع"},
            {"psych", "دعم نفسي", "5", "النادي أقوى، والمعنويات تتحسن أكثر"}
    };

    /**
     * The keys fix resets to zero when they drop below it after an action; a counted resource that
     * must never go negative needs to be listed here.
     */
    static final String[] NUMK = {"food", "water", "energy", "money", "parts", "rp", "troops", "arms"};

    /** {score threshold, commander rank name} — the rank is the last one reached. */
    static final Object[][] RANKS = {
            {0, "مجند"}, {1000, "ناجٍ"}, {2500, "حارس"}, {4500, "قائد ميداني"},
            {7000, "قائد"}, {10000, "قائد محنك"}, {15000, "أسطورة"}, {25000, "أسطورة لا تقهر"}
    };

    // ===== Achievements: one-time goals =====
    static final class Ach {
        String key;
        String name;
        String desc;
        boolean secret;
        /**
         * Evaluated by checkAch against the live session each time, so a condition runs only once
         * a session exists and sees values already clamped by fix.
         */
        BooleanSupplier cond;
        /**
         * Paid once through lootText, so part of the money or research can end up in the support
         * fund when storage is full.
         */
        int money;
        int rp;

        Ach(String key, String name, String desc, boolean secret, BooleanSupplier cond, int money, int rp) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.secret = secret;
            this.cond = cond;
            this.money = money;
            this.rp = rp;
        }
    }

    /**
     * One-time goals, checked in this order. A key is stored in G.ach once paid and checkAch skips
     * stored keys, so keys must be unique and stable across saves. Level goals follow LV.length:
     * with 15 fixed levels, openWar needs level 16, warVet level 20 and warLegend level 25.
     */
    static final Ach[] ACH = {
            new Ach("firstTech", "عقل مفكر", "أنجز أول بحث", false, () -> techCount() >= 1, 30, 0),
            new Ach("allTech", "عالم الأبحاث", "أنجز كل الأبحاث", false, () -> techCount() >= TECH.length, 150, 0),
            new Ach("bigFarm", "ملك المزارع", "ابن 5 مزارع", false, () -> G.bn("farm") >= 5, 60, 0),
            new Ach("fullBase", "قاعدة متكاملة", "ابن مبنى واحدا على الأقل من كل نوع", false, Game::allBuilt, 80, 2),
            new Ach("rich", "ثري", "اجمع 1000 مال", false, () -> G.money >= 1000, 40, 0),
            new Ach("stock", "مخازن عامرة", "امتلك 500 طعام و500 ماء معا", false, () -> G.food >= 500 && G.water >= 500, 60, 1),
            new Ach("fortress", "حصن منيع", "ارفع الأمن إلى 100", false, () -> secNow() >= 100, 100, 2),
            new Ach("loved", "قائد محبوب", "اجعل المعنويات 100", false, () -> G.morale >= 100, 60, 0),
            new Ach("town", "مدينة صغيرة", "اجمع 50 ناجيا", false, () -> G.pop >= 50, 80, 0),
            new Ach("veteran", "قائد مخضرم", "بلغ المستوى 5", false, () -> G.lvl >= 5, 80, 1),
            new Ach("hero", "بطل الناجين", "بلغ المستوى 10", false, () -> G.lvl >= 10, 150, 2),
            new Ach("edge", "على أعتاب الأسطورة", "بلغ المستوى 15", false, () -> G.lvl >= LV.length, 250, 3),
            new Ach("drillFive", "جندي محترف", "ارفع التدريب العسكري إلى المستوى 5", false, () -> G.drill >= 5, 120, 2),
            new Ach("nightmareFive", "شجاع الكوابيس", "ابدأ اللعبة بدرجة الكابوس وبلغ المستوى 5 دون أن تغير الصعوبة", false, () -> G.m0 == 3 && G.mode == 3 && G.lvl >= 5, 200, 3),
            new Ach("openWar", "ما بعد الفجر", "أكمل كل المستويات وادخل الحرب المفتوحة", true, () -> G.lvl > LV.length, 300, 3),
            new Ach("warVet", "جندي الحرب المفتوحة", "اصمد حتى المستوى 20", true, () -> G.lvl >= LV.length + 5, 400, 4),
            new Ach("warLegend", "أسطورة لا تنتهي", "اصمد حتى المستوى 25", true, () -> G.lvl >= LV.length + 10, 600, 5),
            new Ach("firstConq", "فاتح القواعد", "استولِ على أول قاعدة معادية", true, () -> G.bdef >= 1, 350, 3),
            new Ach("conqFive", "إمبراطور الحرب", "اغزُ 3 قواعد معادية", true, () -> G.bdef >= 3, 500, 4)
    };

    // ===== Tiered achievements: each goal repeats on a growing scale =====
    // Completing step n of a goal pays out 6n + 10 money, plus one research
    // point every third step.

    /** One repeatable goal with targets that grow step by step. */
    static final class Rep {
        String key;
        String name;
        LongFunction<String> desc;   // describes step n with the real target number
        LongSupplier cur;            // the player's current running total
        LongUnaryOperator target;    // target.applyAsLong(n) -> total needed for step n
        boolean war;

        Rep(String key, String name, LongFunction<String> desc, LongSupplier cur,
                   LongUnaryOperator target, boolean war) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.cur = cur;
            this.target = target;
            this.war = war;
        }
    }

    /** The repeatable goals, in display order. */
    static final Rep[] REPS = {
            new Rep("Repel", "حامي القاعدة", n -> "صد " + tier(3, n) + " هجوما", () -> G.sRepel, n -> tier(3, n), false),
            new Rep("Build", "المهندس", n -> "ابن أو رقِّ " + tier(5, n) + " مبنى", () -> G.sBuilt, n -> tier(5, n), false),
            new Rep("Mission", "المستكشف", n -> "انجح في " + tier(3, n) + " مهمة", () -> G.sMisOk, n -> tier(3, n), false),
            new Rep("Join", "الراعي", n -> "استقبل " + tier(10, n) + " ناجين في قاعدتك", () -> G.sJoin, n -> tier(10, n), false),
            new Rep("Peak", "العمران", n -> "بلغ عدد السكان " + tier(40, n) + " ناجيا", () -> G.sPeak, n -> tier(40, n), false),
            new Rep("Day", "الصامد", n -> "اصمد حتى اليوم " + tier(10, n), () -> G.day, n -> tier(10, n), false),
            new Rep("Trade", "التاجر", n -> "تاجر بـ " + tier(20, n) + " وحدة بالشراء أو البيع (وحدة الأبحاث تحسب 20 وحدة)", () -> G.sTrade, n -> tier(20, n), false),
            new Rep("Crate", "صياد الصناديق", n -> "افتح " + tier(3, n) + " صندوق إمداد", () -> G.sCrate, n -> tier(3, n), false),
            new Rep("Conq", "الفاتح", n -> "اغزُ " + tier(1, n) + " قاعدة معادية", () -> G.bdef, n -> tier(1, n), true)
    };

    // ===== War news templates; %s is the enemy base name =====

    static final String[] WN_HI = {"جواسيس يتحدثون عن حشود ضخمة داخل %s وتحصينات قوية لا تزال صامدة.",
            "%s تعزز أسوارها وتوزع السلاح على كل رجالها.",
            "إذاعة %s تتوعد قاعدتنا بالسحق، ودفاعاتهم لم تتأثر كثيرا بعد.",
            "قادة %s يعلنون التعبئة العامة ويستدعون كل المقاتلين."};
    static final String[] WN_MID = {"دفاعات %s بدأت تتصدع وسكانها يتشاجرون على الحصص.",
            "مصادر تؤكد أن %s تعاني نقصا في الذخيرة.",
            "انقسام في صفوف %s بعد خسائرهم الأخيرة.",
            "حراس %s يتناوبون بلا نوم، والإرهاق يظهر على وجوههم."};
    static final String[] WN_LOW = {"%s على وشك الانهيار، والمدافعون يفرون من الأسوار!",
            "قادة %s يتفاوضون سرا على الاستسلام.",
            "أعلام الهزيمة ترتفع فوق أبراج %s.",
            "نساء وأطفال %s يغادرون القاعدة ليلا، والدفاع يوشك أن ينهار."};
    static final String[] WN_RW = {"فشلت غارة %s أمام دفاعاتنا وعاد جنودهم مهزومين.",
            "رجال %s ارتدوا عن أسوارنا بخسائر فادحة."};
    static final String[] WN_RL = {"نجحت غارة %s على مخازننا وفقدنا بعض الناجين والموارد.",
            "اخترق مهاجمو %s أسوارنا ليلا وعاثوا في القاعدة فسادا."};

    // ===== Mission templates =====

    /** One mission: a success roll with a reward, a risk roll with a penalty. */
    static final class Mission {
        String name;
        int energy;
        int risk;        // percent chance of failure, before modifiers
        int lvl;         // minimum level to unlock
        int cost;        // money it spends up front
        boolean war;
        String desc;
        /**
         * Calling either supplier applies its effects to G and returns the report text, so
         * invoking one is the mission's actual outcome, not just its description.
         */
        Supplier<String> ok;
        Supplier<String> bad;

        Mission(String name, int energy, int risk, int lvl, int cost, boolean war,
                       String desc, Supplier<String> ok, Supplier<String> bad) {
            this.name = name;
            this.energy = energy;
            this.risk = risk;
            this.lvl = lvl;
            this.cost = cost;
            this.war = war;
            this.desc = desc;
            this.ok = ok;
            this.bad = bad;
        }
    }

    /**
     * Missions in the order nextMission considers them. Rewards go through L, lootText or joinMsg,
     * so they grow with level and respect storage and housing caps; penalties subtract directly
     * and can leave values below zero until fix clamps them.
     */
    static final Mission[] MISSIONS = {
            new Mission("حملة تجنيد في القرى المجاورة", 4, 15, 1, 0, false,
                    "تدعو ناجين القرى القريبة للانضمام إلى قاعدتك.",
                    () -> "عاد الفريق بمتطوعين. " + joinMsg(rnd(2, 4)),
                    () -> {
                        G.morale -= 3;
                        return "رفض الأهالي الدعوة وعاد الفريق خالي الوفاض وانخفضت المعنويات 3.";
                    }),
            new Mission("مفاوضات مع قافلة تجار", 5, 20, 1, 0, false,
                    "صفقة مع تجار متنقلين تعود عليك بمال وقطع.",
                    () -> "اتفقت مع القافلة وحصلت على: "
                            + lootText("money", L(60)) + " و" + lootText("parts", L(15)) + ".",
                    () -> {
                        G.money -= 20;
                        return "خدعك التجار وفقدت 20 مال.";
                    }),
            new Mission("احتفال جماعي للقاعدة", 2, 5, 1, 30, false,
                    "حفل بسيط يرفع معنويات الجميع. التكلفة 30 مال.",
                    () -> {
                        G.morale += 10;
                        return "نجح الحفل وارتفعت المعنويات 10.";
                    },
                    () -> {
                        G.morale += 3;
                        return "أفسد المطر الحفل، لكن المعنويات ارتفعت 3 على الأقل.";
                    }),
            new Mission("دورية الحراسة الليلية", 5, 20, 2, 0, false,
                    "حراسة مشددة تقلل فرصة الهجمات وقوة الغارات لثلاثة أيام.",
                    () -> {
                        // guard counts as active while guard >= day, so day + 3 covers this day
                        // and the next three; while it holds, enemyStrike cuts its multiplier to
                        // 60 percent and endDay cuts the assault chance to 40 percent.
                        G.guard = G.day + 3;
                        return "انتشر الحراس حول القاعدة. فرصة الهجمات أقل بنسبة 60 بالمئة"
                                + " والغارات أخف حتى يوم " + G.guard + ".";
                    },
                    () -> {
                        G.morale -= 4;
                        return "تعب الحراس وتبادلوا اللوم، وانخفضت المعنويات 4.";
                    }),
            new Mission("حملة فحص وتطعيم طبي", 6, 15, 2, 40, false,
                    "تقلل الوفيات بنسبة 20 بالمئة إضافية لأربعة أيام. التكلفة 40 مال.",
                    () -> {
                        // Same rule for health: medFrac adds 0.2 to the prevented share while
                        // health >= day, so day + 4 covers five days including this one.
                        G.health = G.day + 4;
                        return "تم فحص وتطعيم الناجين. الوفيات أقل بنسبة 20 بالمئة حتى يوم " + G.health + ".";
                    },
                    () -> {
                        G.morale -= 2;
                        return "نفدت الأدوية قبل أن تكتمل الحملة.";
                    }),
            new Mission("ورشة تدريب العلماء", 8, 15, 3, 50, false,
                    "تدرب فريقا يعود عليك بنقاط أبحاث. التكلفة 50 مال.",
                    () -> "أنهى الفريق التدريب وقدم لك " + lootText("rp", rnd(2, 3) + G.lvl / 6) + ".",
                    () -> {
                        G.parts -= 10;
                        return "تلف جهاز في الورشة وخسرت 10 قطع.";
                    }),
            new Mission("اتفاق تبادل مع المزارعين", 5, 15, 3, 0, false,
                    "تبادل خدمات مع مزارعين مقابل طعام وماء.",
                    () -> "حصلت على: " + lootText("food", L(35)) + " و" + lootText("water", L(35)) + ".",
                    () -> {
                        G.morale -= 2;
                        return "رفض المزارعون الاتفاق وعاد الفريق بلا شيء.";
                    }),
            new Mission("تحصين الأسوار بالمتطوعين", 8, 20, 4, 40, false,
                    "يرفع الأمن 15 لثلاثة أيام. التكلفة 40 مال.",
                    () -> {
                        // boost adds 15 to secNow while boost >= day, so day + 2 covers this day
                        // and the next two.
                        G.boost = G.day + 2;
                        return "عمل المتطوعون ليلا ونهارا. الأمن أعلى بمقدار 15 حتى يوم " + G.boost + ".";
                    },
                    () -> {
                        G.parts -= 8;
                        return "انهار جزء من العمل وضاعت 8 قطع.";
                    }),
            new Mission("استمالة قبيلة مجاورة", 10, 35, 5, 0, false,
                    "تفاوض قبيلة صغيرة على الانضمام إليك مع هدية من الطعام.",
                    () -> "وافقت القبيلة. " + joinMsg(rnd(3, 6)) + " وأهدوك " + lootText("food", L(30)) + ".",
                    () -> {
                        // A coin flip decides one casualty; both the population and the death
                        // tally move together.
                        boolean lost = chance(50);
                        G.pop -= lost ? 1 : 0;
                        G.sDead += lost ? 1 : 0;
                        G.morale -= 5;
                        return "فشل التفاوض وتحول إلى اشتباك" + (lost ? " وفقدنا ناجيا." : ".")
                                + " انخفضت المعنويات 5.";
                    }),
            new Mission("عرض عسكري للقاعدة", 6, 10, 6, 60, false,
                    "يرفع المعنويات 12 ويعزز الأمن يوما واحدا. التكلفة 60 مال.",
                    () -> {
                        G.morale += 12;
                        // Taking the larger value keeps a longer boost from an earlier mission
                        // running instead of cutting it down to today.
                        G.boost = Math.max(G.boost, G.day);
                        return "أبهر العرض الناس. ارتفعت المعنويات 12 وزاد الأمن 15 اليوم.";
                    },
                    () -> {
                        G.morale -= 3;
                        return "تعثر العرض أمام الجميع وانخفضت المعنويات 3.";
                    }),
            new Mission("تجنيد مرتزقة", 8, 25, 6, 100, false,
                    "تستأجر جنودا مرتزقة يُستعملون مرة واحدة في الحرب. التكلفة 100 مال.",
                    () -> {
                        long added = rnd(3, 6);
                        G.troops += added;
                        return "انضم إليك " + added + " جنود مرتزقة. تجدهم في "
                                + "رصيد القوات، وتستعملهم من شاشة القاعدة أثناء الحرب.";
                    },
                    () -> "هرب المرتزقة بالعربون ولم يعد أحد."),
            new Mission("ورشة تصنيع الأسلحة", 8, 20, 7, 60, false,
                    "تصنع أسلحة تقوي هجماتك في الحرب. التكلفة 60 مال.",
                    () -> {
                        // Scales with level: at level 7 a roll of 15 yields 22 arms.
                        long made = rnd(10, 20) + G.lvl;
                        G.arms += made;
                        return "أنتجت الورشة " + made + " سلاحا أضيفت إلى رصيد الأسلحة.";
                    },
                    () -> {
                        G.parts -= 10;
                        return "انفجر جزء من الورشة وخسرت 10 قطع.";
                    }),
            new Mission("مشروع إعمار شعبي", 10, 30, 8, 100, false,
                    "يبني لك مبنى مجانيا بجهد الناس. التكلفة 100 مال.",
                    () -> {
                        // rnd(1, 5) - 1 gives an index from 0 to 4, so each of the five kinds is
                        // equally likely. bAdd skips buildCost and the 10-per-type limit that
                        // doBuild enforces.
                        String kind = new String[]{"farm", "well", "solar", "housing", "club"}[rnd(1, 5) - 1];
                        G.bAdd(kind, 1);
                        G.sBuilt += 1;
                        return "أقام الناس مبنى جديدا من نوع " + BN(kind)
                                + " بجهدهم. لديك الآن " + G.bn(kind) + ".";
                    },
                    () -> {
                        G.money -= 30;
                        return "توقف المشروع وضاع 30 مال.";
                    }),
            new Mission("عملية إنقاذ رهائن", 12, 45, 9, 0, false,
                    "تنقذ ناجين محتجزين وتنال شكرهم وهداياهم.",
                    () -> {
                        G.morale += 8;
                        return "نجحت العملية! " + joinMsg(rnd(4, 8)) + " وارتفعت المعنويات 8، وحصلت على "
                                + lootText("money", L(40)) + ".";
                    },
                    () -> {
                        long lost = rnd(1, 2);
                        G.pop -= lost;
                        G.sDead += lost;
                        G.morale -= 8;
                        return "فشلت العملية وفقدنا " + lost + " من الفريق، وانخفضت المعنويات 8.";
                    }),
            new Mission("مؤتمر القادة", 10, 20, 12, 150, false,
                    "تجمع قادة الناجين فتنال أبحاثا ومعنويات. التكلفة 150 مال.",
                    () -> {
                        G.morale += 8;
                        return "خرج المؤتمر بقرارات مفيدة: "
                                + lootText("rp", rnd(4, 6)) + " وارتفعت المعنويات 8.";
                    },
                    () -> {
                        G.money -= 50;
                        return "انتهى المؤتمر بخلاف وخسرت 50 مال إضافية.";
                    }),
            new Mission("تخريب إمدادات العدو", 10, 35, 1, 0, true,
                    "ضربة سرية لمخازن عدوك الحالي تضعف دفاعاته 8 بالمئة. متاحة أثناء الحرب فقط.",
                    () -> {
                        BD bd = warBase();
                        // Damage is 8 percent of the base's full security, not of what remains:
                        // bd.sec 250 removes I(20.0) = 20. wsec never drops below 1 here, so
                        // sabotage alone cannot end a war.
                        long dmg = I(bd.sec * 0.08);
                        G.wsec = Math.max(1, G.wsec - dmg);
                        pushWN("انفجرت مخازن " + bd.name + " ليلا في ظروف غامضة.");
                        return "فجّر الفريق مخازن " + bd.name + " وأضعف دفاعاتهم بمقدار " + dmg + ".";
                    },
                    () -> {
                        boolean lost = chance(50);
                        G.pop -= lost ? 1 : 0;
                        G.sDead += lost ? 1 : 0;
                        G.morale -= 5;
                        return "كشفهم الحراس" + (lost ? " وفقدنا ناجيا" : "") + ". انخفضت المعنويات 5.";
                    }),
            new Mission("عملية اغتيال القائد", 14, 60, 18, 0, true,
                    "ضربة جريئة لقائد العدو تضعف دفاعاته 20 بالمئة. خطرة جدا، وللحرب فقط.",
                    () -> {
                        BD bd = warBase();
                        // Same rule at 20 percent: bd.sec 250 removes 50, again stopping at 1
                        // security left.
                        long dmg = I(bd.sec * 0.20);
                        G.wsec = Math.max(1, G.wsec - dmg);
                        pushWN("قائد " + bd.name + " سقط في ظروف غامضة، والفوضى تعم صفوفهم.");
                        return "سقط قائد " + bd.name + " وانهارت دفاعاتهم بمقدار " + dmg + ".";
                    },
                    () -> {
                        // At most two die and at least one survivor always remains; with a
                        // population of 0, pop - 1 is negative and the clamp below turns it into
                        // 0.
                        long lost = Math.min(G.pop - 1, 2);
                        if (lost < 0) {
                            lost = 0;
                        }
                        G.pop -= lost;
                        G.sDead += lost;
                        G.morale -= 10;
                        return "فشلت العملية وفقدنا " + lost + " من الفريق، وانخفضت المعنويات 10.";
                    })
    };

    // ===== Market items =====
    // An item has a key, a name, whether it can be sold, a description and a war-only flag.
    static final class TItem {
        String key;
        String name;
        boolean sell;
        String desc;
        boolean war;

        TItem(String key, String name, boolean sell, String desc, boolean war) {
            this.key = key;
            this.name = name;
            this.sell = sell;
            this.desc = desc;
            this.war = war;
        }
    }

    /**
     * Market items. Only entries with sell true get a nonzero sellPrice, so rp, troops and arms
     * can only be bought. The key is also the session key that doDeal reads and changes through
     * G.get and G.add.
     */
    static final TItem[] TRI = {
            new TItem("food", "طعام", true, "", false),
            new TItem("water", "ماء", true, "", false),
            new TItem("parts", "قطع", true, "", false),
            new TItem("rp", "أبحاث", false, "", false),
            new TItem("troops", "قوات", false, "جنود للحرب يُستعملون مرة واحدة فقط ثم يُستهلكون. كل جندي يضعف دفاعات العدو بنحو واحد بالمئة من قوته، فبعدد كاف تنهي الحرب فورا. تستعملهم من شاشة القاعدة أثناء الحرب.", true),
            new TItem("arms", "أسلحة", false, "أسلحة أرخص من القوات تقوي هجماتك. يُستهلك حتى 5 منها في كل هجوم، وكل سلاح يزيد ضرر الهجوم 6 بالمئة، فتخلص الحرب أسرع حين لا يكفي مالك لشراء قوات.", true)
    };

    // ===== Small helpers =====

    static long I(double n) {
        // Rounds halves toward positive infinity: I(2.5) is 3, I(2.4) is 2 and I(-2.5) is -2.
        // Almost every derived amount in the rules goes through it.
        return (long) Math.floor(n + 0.5);
    }

    static int rnd(int a, int b) {
        // Inclusive at both ends: rnd(2, 4) yields 2, 3 or 4. b must not be below a, because
        // nextInt throws on a bound that is not positive.
        return a + R.nextInt(b - a + 1);
    }

    static boolean chance(double pct) {
        // pct is out of 100: chance(25) succeeds on rolls 1 to 25; 0 or less never succeeds and
        // 100 or more always does.
        return rnd(1, 100) <= pct;
    }

    static long clamp(long n, long lo, long hi) {
        return n < lo ? lo : (n > hi ? hi : n);
    }

    static String sg(long n) {
        // Zero is shown as "+0", and negative numbers keep their own minus sign.
        return n >= 0 ? "+" + n : String.valueOf(n);
    }

    static String fm(double n) {
        // Locale.US forces a dot as the decimal separator whatever the device locale, so 3.14
        // prints as "3.1".
        return String.format(Locale.US, "%.1f", n);
    }

    /**
     * An empty list yields an empty string; the separator only goes between items.
     */
    static String J(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    static String num(double n) {
        // Whole values print without a decimal part, so 3.0 gives "3" and 2.5 gives "2.5".
        return n == Math.floor(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    /** Arabic display name of a resource key. */
    static String NAME(String key) {
        // Keys missing from NAMEK, such as "energy" or "troops", come back unchanged.
        for (int i = 0; i < NAMEK.length; i++) {
            if (NAMEK[i].equals(key)) {
                return NAMEV[i];
            }
        }
        return key;
    }

    /** Arabic display name of a building key. */
    static String BN(String key) {
        // Linear scan of BU by key; an unknown key comes back as it is.
        for (String[] b : BU) {
            if (b[0].equals(key)) {
                return b[1];
            }
        }
        return key;
    }

    // ===== Open war =====

    static boolean warSeen() {
        // A flag kept in storage next to the save. load sets it once it reads a level past the
        // fixed list, and it is read here without touching G.
        return sp.getBool("warSeen", false);
    }

    /**
     * && binds tighter than ||, so this is true when the live session is past the fixed levels, or
     * whenever war has been seen before, even with no session loaded.
     */
    static boolean warOn() {
        return G != null && G.lvl > LV.length || warSeen();
    }

    /**
     * Unlike warOn, this only looks at the current session's level.
     */
    static boolean inWar() {
        return G != null && G.lvl > LV.length;
    }

    /** Persistent key-value storage holding the save. */
    static Store sp;

    /**
     * Level data for any level number: the fixed levels, then endless generated
     * ones with rising targets.
     */
    static String[] lvData(long l) {
        // Fixed levels index LV with l - 1. Past them, k counts generated levels: level 16 is k =
        // 1 and picks OA[4], OB[9] and OD[0], with targets 135 + 16 + 0 = 151 and 108 + 12 + 0 =
        // 120, because k * k / 2 is integer division. After k = 40 a series number is added: k =
        // 42 appends " 2".
        if (l <= LV.length) {
            return LV[(int) l - 1];
        }
        long k = l - LV.length;
        String t = OA[(int) ((3 * k + 1) % OA.length)] + " " + OB[(int) ((7 * k + 2) % OB.length)];
        if (k > 40) {
            t = t + " " + ((k - 1) / 40 + 1);
        }
        long supplies = 135 + 16 * k + k * k / 2;
        long commands = 108 + 12 * k + k * k / 2;
        return new String[]{t, String.valueOf(supplies), String.valueOf(commands), OD[(int) ((k * 5 + 1) % OD.length)]};
    }

    /** Size label for a base by its population. */
    static String sizeLabel(long pop) {
        // Upper bounds are exclusive: 29 is the first label, 30 the second, and 160 or more the
        // last.
        if (pop < 30) {
            return "صغيرة";
        }
        if (pop < 60) {
            return "متوسطة";
        }
        if (pop < 100) {
            return "كبيرة";
        }
        if (pop < 160) {
            return "ضخمة";
        }
        return "هائلة";
    }

    /** Level stored inside the save string, or -1. Read without restoring the game. */
    static long savedLvl() {
        // Scans the semicolon-separated pairs for "lvl=" without building a session. An empty
        // save, a missing field or a value that is not a number all give -1.
        String save = sp.getString("save", "");
        if (save.isEmpty()) {
            return -1;
        }
        for (String part : save.split(";")) {
            if (part.startsWith("lvl=")) {
                try {
                    return Long.parseLong(part.substring(4));
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    // ===== Game session =====

    static State newG(int mode) {
        // m0 keeps the starting mode next to the current one, which nightmareFive compares. The
        // seed bound is clamped to at least 1 before subtracting one, so an empty or one-row
        // BaseDb gives seed 0.
        State g = new State();
        g.m0 = g.mode = mode;
        g.nseed = rnd(0, Math.max(1, BaseDb.size()) - 1);
        return g;
    }

    // ===== Difficulty scaling =====

    /** Attack strength grows past the last fixed level. */
    static double war() {
        // 1 through the fixed levels; level 16 gives 1.15 and each later level adds 0.02, so level
        // 26 gives 1.35. endDay multiplies the nightly assault power by it.
        return G.lvl > LV.length ? (G.lvl - LV.length - 1) * 0.02 + 1.15 : 1;
    }

    /** Loot scaling: 12 percent more per level. */
    static long L(double base) {
        // Level 1 pays the base amount and each level adds 12 percent: at level 6, L(60) is
        // I(96.0) = 96.
        return I(base * (1 + (G.lvl - 1) * 0.12));
    }

    // ===== Population =====

    static long capPop() {
        // Three housing buildings give room for 50.
        return 20 + 10 * G.bn("housing");
    }

    /** Add survivors up to the housing cap; returns how many actually fit. */
    static long addPop(long amount, boolean conquest) {
        // Room is negative when the population already exceeds the cap; it is floored at zero, so
        // an overfull base accepts nobody. Conquest arrivals skip sJoin, so the Join goal counts
        // only voluntary arrivals.
        long n = Math.min(amount, capPop() - G.pop);
        if (n < 0) {
            n = 0;
        }
        G.pop += n;
        if (!conquest) {
            G.sJoin += n;
        }
        return n;
    }

    static long addPop(long amount) {
        return addPop(amount, false);
    }

    static String joinMsg(long amount) {
        // Adds the survivors immediately; the text reports how many fit, not how many were
        // offered.
        long added = addPop(amount);
        return added <= 0
                ? "لا توجد مساكن كافية لاستقبال أحد. ابن مساكن أكثر."
                : "انضم " + added + " ناجين إلى القاعدة.";
    }

    // ===== Log and fail-safes =====

    static final List<String> WNEWS = new ArrayList<>();
    /**
     * Newest entry first; addLog trims it to 40. WNEWS is the war news feed, cleared when a war
     * starts or ends.
     */
    static final List<String> LOG = new ArrayList<>();

    // Tells the player why an action was refused.
    static Consumer<String> say = s -> {
    };

    static void addLog(String s) {
        // Inserting at index 0 keeps the newest line first, so dropping the last entry removes the
        // oldest.
        LOG.add(0, "يوم " + G.day + ": " + s);
        if (LOG.size() > 40) {
            LOG.remove(LOG.size() - 1);
        }
    }

    /** Keep the economy honest: non-negative resources, morale and population. */
    static void fix() {
        // Runs after each change and before goals are checked, so conditions such as morale
        // reaching 100 see clamped values; it also records the population peak that the Peak goal
        // reads.
        for (String k : NUMK) {
            if (G.get(k) < 0) {
                G.set(k, 0);
            }
        }
        G.morale = clamp(G.morale, 0, 100);
        if (G.pop < 0) {
            G.pop = 0;
        }
        if (G.pop > G.sPeak) {
            G.sPeak = G.pop;
        }
    }

    // ===== Storage cap =====
    // Each resource has a storage cap. Gains beyond it are stored at a rate that
    // falls as stock grows, and the rest goes to a support fund.

    /** Storage limit by resource. */
    static long capOf(String k) {
        // At level 5 with 30 survivors and drill 2: money 600, food and water 460 each, parts 550,
        // research 60. Keys with no rule of their own, such as energy, get 100.
        if (k.equals("money")) {
            return 300 + 60 * G.lvl;
        }
        if (k.equals("food") || k.equals("water")) {
            return 100 + 12 * G.pop;
        }
        if (k.equals("parts")) {
            return 200 + 40 * G.lvl + 5 * G.pop;
        }
        if (k.equals("rp")) {
            return 20 + 4 * G.lvl + 10 * G.drill;
        }
        return 100;
    }

    /** Support fund limit: two and a half times the storage cap. */
    static long fundCap(String k) {
        // A money cap of 600 allows a fund of 1500.
        return I(capOf(k) * 2.5);
    }

    /** Half of the storage cap. */
    static long lowOf(String k) {
        // A money cap of 600 gives 300.
        return I(capOf(k) * 0.5);
    }

    /** Add to the support fund; returns the amount actually held (rest is lost). */
    static long addFund(String k, long amount) {
        // Funds live in session keys built as "fund" plus the resource key, such as "fundmoney".
        // Anything beyond fundCap is dropped; the caller only learns what was kept from the return
        // value.
        if (amount <= 0) {
            return 0;
        }
        String key = "fund" + k;
        long room = Math.max(0, fundCap(k) - G.get(key));
        long w = Math.min(amount, room);
        G.add(key, w);
        return w;
    }

    /**
     * Add a gain under the cap. The part that fits goes into storage; of the excess
     * only a share that shrinks as stock grows is stored, and the rest goes to the
     * support fund. Returns {stored, held}.
     */
    static long[] gainRes(String k, long amount) {
        // Worked case: cap 100, stock 150, gain 50. Nothing fits, so all 50 is excess; fullness
        // 150 gives (100/150) squared, about 0.44, storing I(22.2) = 22 and offering 28 to the
        // fund. The share never falls below 0.1 until stock reaches three times the cap, after
        // which nothing more is stored.
        if (amount <= 0) {
            return new long[]{0, 0};
        }
        long cap = capOf(k);
        long cur = G.get(k);
        long room = Math.max(0, cap - cur);
        long stored = Math.min(amount, room);
        long over = amount - stored;
        if (over > 0) {
            // Excess exists only after filling to the cap, so fullness is at least the cap here,
            // and every cap from capOf is positive.
            double fullness = cur + stored;
            double mul;
            if (fullness >= 3 * cap) {
                mul = 0;
            } else {
                double r = cap / fullness;
                mul = Math.max(0.1, r * r);
            }
            stored += I(over * mul);
        }
        // Keeps rounding from storing more than the gain itself.
        if (stored > amount) {
            stored = amount;
        }
        G.add(k, stored);
        long held = addFund(k, amount - stored);
        return new long[]{stored, held};
    }

    /**
     * Granting the loot is a side effect of building this text, so each reward must call it
     * exactly once.
     */
    static String lootText(String k, long amount) {
        long[] r = gainRes(k, amount);
        if (r[0] == 0 && r[1] == 0) {
            return "لا شيء من " + NAME(k) + " (مخزونك والصندوق ممتلئان)";
        }
        String out = r[0] + " " + NAME(k);
        if (r[1] > 0) {
            out += " (حُوّل " + r[1] + " إلى صندوق الدعم)";
        }
        return out;
    }

    // ===== Save and restore =====

    static void save() {
        // Does nothing when no session exists.
        if (G == null) {
            return;
        }
        sp.putString("save", G.serialize());
    }

    /**
     * An empty save returns false and leaves G as it was; otherwise the parsed session replaces G.
     * Setting warSeen here keeps warOn true from then on, for any later session too.
     */
    static boolean load() {
        String s = sp.getString("save", "");
        if (s.isEmpty()) {
            return false;
        }
        State g = State.parse(s);
        if (g.lvl > LV.length) {
            sp.putBool("warSeen", true);
        }
        G = g;
        return true;
    }

    // ===== Production and daily cycle =====

    /** Morale multiplier applied to building output. */
    static double mmul() {
        // Bands: 85 or more gives 1.15, 70 to 84 gives 1.08, 50 to 69 gives 1, 30 to 49 gives 0.9,
        // 15 to 29 gives 0.75, below 15 gives 0.6. prod applies it to every output except defence
        // and club morale.
        long m = G.morale;
        if (m >= 85) {
            return 1.15;
        }
        if (m >= 70) {
            return 1.08;
        }
        if (m >= 50) {
            return 1;
        }
        if (m >= 30) {
            return 0.9;
        }
        if (m >= 15) {
            return 0.75;
        }
        return 0.6;
    }

    /** Current daily production: eight outputs, in a fixed order. */
    static long[] prod() {
        // Output per building is rounded after the morale factor: 3 farms with fert at morale 80
        // give I(3 * 9 * 1.08) = I(29.16) = 29 food.
        long food = I(G.bn("farm") * (6 + (G.tech.contains("fert") ? 3 : 0)) * mmul());
        long water = I(G.bn("well") * (6 + (G.tech.contains("desal") ? 3 : 0)) * mmul());
        long energy = I(G.bn("solar") * (5 + (G.tech.contains("batt") ? 3 : 0)) * mmul());
        long money = I(G.bn("market") * (G.tech.contains("trade") ? 12 : 8) * mmul());
        long rp = I(G.bn("lab") * 2 * mmul());
        // Defence is not scaled by morale: 2 walls with fort give 14, one tower without train
        // gives 3, and drill 1 adds 3, for 20. secNow reads this sum at index 5.
        long def = G.bn("wall") * (4 + (G.tech.contains("fort") ? 3 : 0))
                + G.bn("tower") * (3 + (G.tech.contains("train") ? 3 : 0))
                + G.drill * 3;
        long parts = I(G.bn("workshop") * (G.tech.contains("engine") ? 8 : 4) * mmul());
        long morale = G.bn("club") * (G.tech.contains("psych") ? 2 : 1);
        return new long[]{food, water, energy, money, rp, def, parts, morale};
    }

    /** Daily consumption: food, water, energy. Rations trade survival for morale. */
    static long[] cons() {
        // ration must be 1, 2 or 3, picking 0.6, 1.0 or 1.3. With 40 survivors, ration 2 at level
        // 6: I(40 * 0.6 * 1.0 * 1.1) = 26 food and 26 water; energy is I(12 + 3) = 15, or 12 with
        // gen.
        double r = new double[]{0.6, 1.0, 1.3}[(int) G.ration - 1];
        double d = 1 + (G.lvl - 1) * 0.02;
        return new long[]{
                I(G.pop * 0.6 * r * d),
                I(G.pop * 0.6 * r * d),
                I((G.pop * 0.3 + 3) * (G.tech.contains("gen") ? 0.8 : 1))
        };
    }

    /** Security right now: building defence and drill, plus population and the temporary boost. */
    static long secNow() {
        // Worked: building defence 20, plus 10, plus 30 survivors times 0.5 = 15, gives 45; an
        // active boost raises it to 60.
        return I(prod()[5] + 10 + G.pop * 0.5 + (G.boost >= G.day ? 15 : 0));
    }

    /**
     * Share of deaths prevented: 12 percent per clinic, 18 with medicine, plus 20
     * during a health campaign, at most 60 percent.
     */
    static double medFrac() {
        // Three clinics with medic give 0.54; adding a health campaign would give 0.74, capped to
        // 0.6.
        return Math.min(0.6, (G.tech.contains("medic") ? 0.18 : 0.12) * G.bn("clinic")
                + (G.health >= G.day ? 0.2 : 0));
    }

    /** Your attack power: security and drill, scaled by morale. */
    static long attackPower() {
        // Morale scales power from 0.75 at morale 0 to 1.15 at morale 100: security 60 and drill 2
        // at morale 100 give I(70 * 1.15) = I(80.5) = 81.
        return I((secNow() + G.drill * 5) * (0.75 + G.morale / 250.0));
    }

    /**
     * Damage one attack deals, plus how many arms it uses. Up to five arms are
     * used per attack, each adding 6 percent.
     */
    static long[] atkDmg() {
        // Worked: power 81 gives I(32.4) = 32 damage; with 5 or more arms, I(32 * 1.3) = I(41.6) =
        // 42 and 5 arms are reported as used. Damage is never below 1.
        long dmg = Math.max(1, I(attackPower() * 0.4));
        long shells = Math.min(G.arms, 5);
        return new long[]{
                shells > 0 ? I(dmg * (1 + 0.06 * shells)) : dmg,
                shells
        };
    }

    /**
     * Day 20, 30 survivors, level 4 and no conquests give 200 + 750 + 1200 = 2150.
     */
    static long score() {
        return G.day * 10 + G.pop * 25 + G.lvl * 300 + G.bdef * 200;
    }

    /** Reference strength for enemy bases: drill-adjusted security, at least 40. */
    static long refNow() {
        // The floor of 40 keeps early enemy bases from scaling down to nothing when the player's
        // defence is still low.
        return Math.max(40, secNow() + G.drill * 5);
    }

    // ===== Base map =====

    static String[] rowOf(long id) {
        // The session's nseed is passed along with the id, so the row depends on both.
        return BaseDb.row(id, G.nseed);
    }

    /**
     * baseData divides this value by 100 and multiplies stats by the result, so 100 means an
     * unscaled base.
     */
    static long facOf(long id) {
        return BaseDb.i(rowOf(id), 2);
    }

    /** Enemy base data, derived from the reference strength and population. */
    static BD baseData(long id, long ref, long pop, long fac) {
        // Row columns act as percentages of a baseline built from the reference strength,
        // population and level: 3 security, 4 population, 5 daily regeneration in tenths of a
        // percent, 6 to 10 stocks, 11 to 16 buildings, 17 the trait text. Worked: ref 100, fac 50
        // and column 3 at 10 give 100 * 0.5 * 20 * 10 / 100 = 100 security.
        String[] parts = rowOf(id);
        double k = fac / 100.0;
        BD bd = new BD();
        bd.id = id;
        bd.name = BaseDb.name(id, G.nseed);
        bd.ref = ref;
        bd.fac = fac;
        bd.sec = I(ref * k * 20 * BaseDb.i(parts, 3) / 100.0);
        bd.pop = Math.max(10, I(pop * k * BaseDb.i(parts, 4) / 100.0));
        bd.regen10 = BaseDb.i(parts, 5);
        // Money, parts and research baselines mirror the player's own capOf formulas at the
        // current level, scaled down by the factors below.
        long l = G.lvl;
        bd.money = I((300 + 60 * l) * k * 0.8 * BaseDb.i(parts, 6) / 100.0);
        double stock = (100 + 12 * pop) * k * 0.6;
        bd.food = I(stock * BaseDb.i(parts, 7) / 100.0);
        bd.water = I(stock * BaseDb.i(parts, 8) / 100.0);
        bd.parts = I((200 + 40 * l + pop * 5) * k * 0.6 * BaseDb.i(parts, 9) / 100.0);
        bd.rp = I((20 + l * 4) * k * 0.25 * BaseDb.i(parts, 10) / 100.0);
        // Housing always covers the base's population: 45 people need ceil(4.5) = 5. Farms, wells
        // and walls are at least 1; markets, workshops and labs can be 0.
        bd.bld.put("housing", (long) Math.ceil(bd.pop / 10.0));
        bd.bld.put("farm", Math.max(1, (long) Math.floor(bd.pop / 12.0 * BaseDb.i(parts, 11) / 100.0)));
        bd.bld.put("well", Math.max(1, (long) Math.floor(bd.pop / 12.0 * BaseDb.i(parts, 12) / 100.0)));
        bd.bld.put("wall", Math.max(1, (long) Math.floor(ref / 40.0 * BaseDb.i(parts, 13) / 100.0)));
        bd.bld.put("market", (long) Math.floor(bd.pop / 20.0 * BaseDb.i(parts, 14) / 100.0));
        bd.bld.put("workshop", (long) Math.floor(bd.pop / 25.0 * BaseDb.i(parts, 15) / 100.0));
        bd.bld.put("lab", (long) Math.floor(bd.pop / 40.0 * BaseDb.i(parts, 16) / 100.0));
        // Drill, morale and attack energy depend only on the id: id 1 gives drill 1, morale 52,
        // energy 7; id 4 gives drill floor(2.1) + 1 = 3, morale 58, energy 10. Morale stops at 85
        // from id 18 and energy at 30 from id 24.
        bd.drill = (long) Math.floor((id - 1) * 0.7) + 1;
        bd.morale = Math.min(85, 50 + 2 * id);
        bd.ecost = Math.min(30, 6 + id);
        bd.trait = parts[17];
        return bd;
    }

    /** The current war's effective enemy base. */
    static BD warBase() {
        // Each snapshot field falls back to the live value when zero, so the target only stays
        // fixed once declareWar has stored wref, wpop and wfac.
        long ref = G.wref > 0 ? G.wref : refNow();
        long pop = G.wpop > 0 ? G.wpop : G.pop;
        long fac = G.wfac > 0 ? G.wfac : facOf(G.wk);
        return baseData(G.wk, ref, pop, fac);
    }

    /** Enemy base data: the war snapshot for the current target, else scaled to your current power. */
    static BD bdFor(long id) {
        // Only the current target uses the war snapshot; every other base is rescaled to the
        // player's present power on each call.
        if (G.wk == id) {
            return warBase();
        }
        return baseData(id, refNow(), G.pop, facOf(id));
    }

    /** The power a base brings to bear against a defender. */
    static long enemyPower(BD bd) {
        // defc is the share of the target's security still standing, from 0 to 1; any other base
        // counts as fully defended. Worked: ref 100, fac 80, half the security left gives I(80 *
        // 0.8) = 64. A base with no security left still strikes at 60 percent.
        double defc = G.wk == bd.id && bd.sec > 0
                ? Math.max(0, Math.min(1, (double) G.wsec / bd.sec)) : 1;
        return I(bd.ref * (bd.fac / 100.0) * (0.6 + defc * 0.4));
    }

    /** Defence each trooper strips from an enemy base: 1% of its security. */
    static long troopDmg(BD bd) {
        // Security 250 gives I(2.5) = 3 per trooper; below 150 the share rounds to 0 or 1, and the
        // floor keeps each trooper worth at least 1.
        return Math.max(1, I(bd.sec * 0.01));
    }

    // ===== Ranks (by total score) =====

    static String rankOf(long s) {
        // Relies on RANKS being in ascending order and keeps the last threshold reached, so 2150
        // points land on the 1000 rank. The cast is to Integer because the thresholds are boxed
        // int literals.
        String r = (String) RANKS[0][1];
        for (Object[] rank : RANKS) {
            if (s >= (Integer) rank[0]) {
                r = (String) rank[1];
            }
        }
        return r;
    }

    static int techCount() {
        int c = 0;
        for (String[] t : TECH) {
            if (G.tech.contains(t[0])) {
                c++;
            }
        }
        return c;
    }

    /** True when at least one of every building type stands in the base. */
    static boolean allBuilt() {
        // Checks every BU type, including those that conquest never hands over, such as solar,
        // tower, clinic and club.
        for (String[] b : BU) {
            if (G.bn(b[0]) < 1) {
                return false;
            }
        }
        return true;
    }

    static long atkUsed() {
        // acnt counts attacks only for the day stored in aday; on any other day the count reads as
        // zero.
        return G.aday != G.day ? 0 : G.acnt;
    }

    // ===== Achievement reward engine =====

    /** Triangular number n*(n+1)/2. */
    static double tri(long n) {
        return n * (n + 1) / 2.0;
    }

    /** Target for step n of a goal with a per-step gain k (k*n*(n+1)/2). */
    static long tier(double k, long n) {
        // tier(3, n) gives 3, 9, 18, 30 for steps 1 to 4, and tier(1, n) gives 1, 3, 6.
        return I(k * tri(n));
    }

    static boolean lastAchGot;

    /**
     * Evaluate every goal and pay out the ones just completed.
     * One-time goals and tiered goals alike give money and, now and then,
     * research points. Returns news lines for the report.
     */
    static List<String> checkAch() {
        // Payouts happen in the same pass as the checks, so a reward can satisfy a goal later in
        // the array during the same call, for example money from an earlier goal pushing the total
        // to rich's 1000.
        List<String> news = new ArrayList<>();
        // One-time goals (achievements).
        for (Ach a : ACH) {
            if (G.ach.contains(a.key) || !a.cond.getAsBoolean()) {
                continue;
            }
            // The key is recorded before paying, so this goal cannot pay again on a later call.
            G.ach.add(a.key);
            String reward = lootText("money", a.money);
            if (a.rp > 0) {
                reward += " و" + lootText("rp", a.rp);
            }
            news.add(a.name + " (مكافأة " + reward + ")");
            addLog("إنجاز: " + a.name);
        }
        // Tiered goals: complete the next unpaid step of each.
        for (Rep r : REPS) {
            String g = "t" + r.key;
            // The number of steps paid is stored under "t" plus the goal key, such as "tRepel"; n
            // is the first unpaid step.
            long n = G.get(g) + 1;
            // At most one step per goal per call: a total that jumps past several targets is paid
            // one step at a time over later calls.
            if (r.cur.getAsLong() >= r.target.applyAsLong(n)) {
                G.set(g, n);
                // Step 1 pays 16 money; step 3 pays 28 money plus one research point.
                String reward = lootText("money", 6 * n + 10);
                if (n % 3 == 0) {
                    reward += " و" + lootText("rp", 1);
                }
                news.add(r.name + " المرحلة " + n + " (مكافأة " + reward + ")");
                addLog("إنجاز: " + r.name + " المرحلة " + n);
            }
        }
        if (!news.isEmpty()) {
            // Only ever set to true in this method.
            lastAchGot = true;
        }
        return news;
    }

    /**
     * Empty when nothing new was reached; otherwise it starts with a newline so callers can append
     * it to their own message.
     */
    static String achText() {
        List<String> got = checkAch();
        if (got.isEmpty()) {
            return "";
        }
        return "\nإنجاز جديد: " + J(got, "، ");
    }

    // ===== Reports and status texts =====

    static String statusText() {
        // The security shown is G.sec, stored by endDay before the nightly assault, not a fresh
        // secNow.
        String[] data = lvData(G.lvl);
        return "اليوم " + G.day + " | المستوى " + G.lvl + ": " + data[0]
                + (G.lvl > LV.length ? " (الحرب المفتوحة)" : "")
                + "\nالسكان: " + G.pop + " من " + capPop()
                + "\nالطعام: " + G.food + " | الماء: " + G.water + " | الطاقة: " + G.energy
                + "\nالمعنويات: " + G.morale + " | الأمن: " + G.sec
                + "\nالمال: " + G.money;
    }

    // ===== War-time energy upkeep per action =====
    // While a war is on, each action costs extra energy, growing with the number
    // of conquered bases. If energy cannot cover it, the action is refused.
    static long actCost() {
        // Charged only while a war target is set: 2 energy plus one per three conquered bases, so
        // 7 conquests cost 4.
        return G.wk > 0 ? 2 + G.bdef / 3 : 0;
    }

    /**
     * Charge the war-time action upkeep; returns false and tells the player why if
     * energy is too low. Callers may pass energy the action itself needs.
     */
    static boolean payAct(long travel) {
        // travel only raises the threshold; only the upkeep is deducted here. With energy 5,
        // travel 4 and upkeep 2 the action is refused; with energy 6 it passes and leaves 4 for
        // the action.
        long extra = actCost();
        if (extra <= 0) {
            return true;
        }
        if (G.energy < travel + extra) {
            say.accept("أثناء الحرب كل إجراء يستهلك " + extra + " طاقة، وطاقتك الحالية لا تكفي");
            return false;
        }
        G.energy -= extra;
        return true;
    }

    static boolean payAct() {
        return payAct(0);
    }

    /**
     * Picks one template at random and fills its %s with the name, so each template must take
     * exactly one string argument.
     */
    static String pick(String[] arr, String name) {
        return String.format(arr[rnd(1, arr.length) - 1], name);
    }

    /**
     * Newest first, keeping the 12 most recent lines; warBrief shows index 0 as the latest.
     */
    static void pushWN(String n) {
        WNEWS.add(0, "يوم " + G.day + ": " + n);
        if (WNEWS.size() > 12) {
            WNEWS.remove(WNEWS.size() - 1);
        }
    }

    /**
     * defc above 0.75 uses the high pool, above 0.4 the middle pool, and 0.4 or less the low pool.
     * Only "won" or "lost" add a raid line; any other outcome adds nothing.
     */
    static String warNews(BD bd, double defc, String out) {
        String[] pool = defc > 0.75 ? WN_HI : defc > 0.4 ? WN_MID : WN_LOW;
        String msg = pick(pool, bd.name);
        if (out.equals("won")) {
            msg += " " + pick(WN_RW, bd.name);
        } else if (out.equals("lost")) {
            msg += " " + pick(WN_RL, bd.name);
        }
        return msg;
    }

    // ===== Enemy strikes: detailed losses and buildings destroyed =====

    static final class Strike {
        /**
         * power is the enemy power used for the strike and ratio the final ratio after multipliers;
         * lines lists each loss, and an empty list means nothing was lost.
         */
        long power;
        double ratio;
        List<String> lines = new ArrayList<>();
    }

    static Strike enemyStrike(BD bd, double mult) {
        Strike r = new Strike();
        // An active night guard scales the strike down to 60 percent of the given multiplier.
        double m = G.guard >= G.day ? mult * 0.6 : mult;
        long ep = enemyPower(bd);
        // The enemy-to-defence ratio is clamped to 0.3..2.5 before the multiplier. Worked: power
        // 90 against security 45 gives 2.0, times 0.7 for a night raid gives 1.4.
        double ratio = Math.max(0.3, Math.min(2.5, (double) ep / Math.max(1, secNow() + G.drill * 5))) * m;
        double med = medFrac();
        // Deaths need more than 3 survivors and a chance of I(20 * ratio) kept within 5..70. With
        // 50 survivors, ratio 1.4 and medFrac 0.36: floor(0.56) = 0, so I(1 * 0.64) = 1 dies. At
        // least one survivor always remains.
        if (G.pop > 3 && chance(clamp(I(20 * ratio), 5, 70))) {
            long k = Math.min(I((1 + (long) Math.floor(G.pop * 0.008 * ratio)) * (1 - med)), G.pop - 1);
            if (k >= 1) {
                G.pop -= k;
                G.sDead += k;
                r.lines.add("قتلوا " + k + " من الناجين");
            }
        }
        // Each stock loses up to 5 percent, halved with store: at ratio 1.4 the rate is 0.0098, so
        // 300 food loses I(2.94) = 3. Losses under 1 are skipped.
        double lossR = Math.min(0.05, 0.007 * ratio) * (G.tech.contains("store") ? 0.5 : 1);
        List<String> got = new ArrayList<>();
        for (String k : new String[]{"food", "water", "money", "parts"}) {
            long v = I(G.get(k) * lossR);
            if (v >= 1) {
                G.add(k, -v);
                G.sStolen += v;
                got.add(v + " " + NAME(k));
            }
        }
        if (!got.isEmpty()) {
            r.lines.add("سرقوا " + J(got, " و"));
        }
        // A building falls with chance I(12 * ratio) kept within 3..40.
        if (chance(clamp(I(12 * ratio), 3, 40))) {
            List<String[]> can = new ArrayList<>();
            for (String[] b : BU) {
                String t = b[0];
                // Farms, wells, solar panels and housing are only at risk with at least 2
                // standing, so a strike never removes the last of them; other types can be wiped
                // out.
                long need = (t.equals("farm") || t.equals("well") || t.equals("solar") || t.equals("housing")) ? 2 : 1;
                if (G.bn(t) >= need) {
                    can.add(b);
                }
            }
            if (!can.isEmpty()) {
                String[] picked = can.get(rnd(1, can.size()) - 1);
                G.bAdd(picked[0], -1);
                r.lines.add("دمروا مبنى " + picked[1] + " (بقي " + G.bn(picked[0]) + ")");
            }
        }
        // Morale drops by 1 on every strike, even one that caused no other loss.
        G.morale -= 1;
        r.power = ep;
        r.ratio = ratio;
        return r;
    }

    // ===== War dashboard =====

    static String warBrief() {
        // Builds the war summary without changing the session.
        BD bd = warBase();
        long attack = attackPower();
        long[] ad = atkDmg();
        long dmg = ad[0];
        long shells = ad[1];
        // Measured against the base's full security, so a base at 100 of 250 shows 40 percent.
        long pct = Math.max(0, I((double) G.wsec / bd.sec * 100));
        long power = enemyPower(bd);
        long ours = secNow();
        long defence = G.drill * 5 + ours;
        // dmg is at least 1, so this rounds up: 200 security at 42 per attack needs 5 attacks.
        long need = (long) Math.ceil((double) G.wsec / dmg);
        long used = atkUsed();
        long tdmg = troopDmg(bd);
        // wtres starts at 1000 in declareWar, so dividing by 10 gives the treasury left as a
        // percent.
        StringBuilder sb = new StringBuilder("أنت في حرب مع: " + bd.name + "\n"
                + "حجم القاعدة: " + sizeLabel(bd.pop) + " | سكانهم: " + bd.pop + "\n"
                + "طبع القاعدة: " + bd.trait + "\n"
                + "يوم الحرب: " + G.wday + "\n"
                + "أمن العدو: " + Math.max(0, G.wsec) + " من " + bd.sec + " (" + pct + " بالمئة)\n"
                + "يجددون " + bd.regen() + " أمن كل يوم\n"
                + "قوة ردهم على كل هجوم: " + power + " مقابل دفاعك " + defence
                + (power > defence ? " (أقوى من دفاعك)" : " (أضعف من دفاعك)") + "\n"
                + "يردون فورا على كل هجوم، ويغيرون عليك كل ليلة\n"
                + "قوتك الهجومية: " + attack
                + " | الضرر المتوقع لكل هجوم: " + dmg + (shells > 0 ? " (يشمل " + shells + " أسلحة)" : "") + "\n"
                + "هجمات اليوم: " + used + " من 3 (المتبقي " + Math.max(0, 3 - used) + ") | تحتاج تقريبا " + need + " هجمات لإسقاطهم\n"
                + "قواتك: " + G.troops + " (كل جندي يضعف الدفاعات " + tdmg + ") | أسلحتك: " + G.arms + "\n"
                + "طاقة الهجوم: " + bd.ecost + " | طاقة كل إجراء أثناء الحرب: " + actCost() + "\n"
                + "المطلوب للهجوم: معنويات " + bd.morale + " (لديك " + G.morale + ") وطاقة " + bd.ecost + " (لديك " + G.energy + ")\n"
                + "ما تبقى من خزينتهم: " + I(G.wtres / 10.0) + " بالمئة");
        if (!WNEWS.isEmpty()) {
            sb.append("\nآخر خبر: ").append(WNEWS.get(0));
        }
        return sb.toString();
    }

    // ===== Daily cycle =====

    /** Flags for what happened during the last endDay. */
    static boolean dRaidLost, dRaidWon, dJoin, dDeaths, dAttackLost, dAttackWon;

    /**
     * Ordered steps: production and consumption, shortages, morale, recruitment and desertion, the
     * nightly assault, the current enemy's raid, then clamping, goals, the report and the save.
     * Each step reads values the previous ones changed, so reordering them changes outcomes.
     */
    static void endDay() {
        // Production and consumption are computed before the day advances, from the state the
        // player left.
        long[] p = prod();
        long food = p[0];
        long water = p[1];
        long energy = p[2];
        long money = p[3];
        long rp = p[4];
        long parts = p[6];
        long morale = p[7];
        long[] c = cons();
        long foodUse = c[0];
        long waterUse = c[1];
        long energyUse = c[2];
        List<String> r = new ArrayList<>();
        // Cleared first so the flags describe only this day.
        dRaidLost = dRaidWon = dJoin = dDeaths = dAttackLost = dAttackWon = false;

        G.day += 1;
        G.food += food - foodUse;
        G.water += water - waterUse;
        G.energy += energy - energyUse;
        G.money += money;
        G.rp += rp;
        // Parts also get a per-head bonus: 40 survivors add I(5.0) = 5.
        G.parts += parts + I(G.pop * 0.1 + 1);
        r.add("إنتاج: طعام " + food + " ماء " + water + " طاقة " + energy + " مال " + money + " قطع " + (parts + I(G.pop * 0.1 + 1)));
        r.add("استهلاك: طعام " + foodUse + " ماء " + waterUse + " طاقة " + energyUse);

        // Shortages kill survivors (clinics reduce the toll) and hurt morale
        double med = medFrac();
        // Consumption can push stocks below zero; the shortfall is reset to zero and turned into
        // deaths and lost morale.
        if (G.food < 0) {
            G.food = 0;
            hurt(r, G.pop * 0.2, "مجاعة", med);
            G.morale -= 8;
        }
        if (G.water < 0) {
            G.water = 0;
            hurt(r, G.pop * 0.25, "عطش", med);
            G.morale -= 10;
        }
        if (G.energy < 0) {
            G.energy = 0;
            G.morale -= 6;
            r.add("انقطعت الكهرباء وتضررت المعنويات");
        }

        // Morale: rations, entertainment and supplies shape it, with extremes drifting back
        G.morale += new int[]{-3, 0, 2}[(int) G.ration - 1] + morale;
        // Stocks above 3 per survivor in both food and water add 2 morale; anything less costs 2.
        if (G.food > G.pop * 3 && G.water > G.pop * 3) {
            G.morale += 2;
        } else {
            G.morale -= 2;
        }
        // High morale drifts back: above 90 loses 3, above 75 loses 1.
        if (G.morale > 90) {
            G.morale -= 3;
        } else if (G.morale > 75) {
            G.morale -= 1;
        }

        // Recruitment: good supplies and morale, better with the radio
        if (G.morale >= 65 && G.food > G.pop * 4 && G.water > G.pop * 4) {
            int ch = 25 + (G.tech.contains("radio") ? 20 : 0);
            if (chance(ch)) {
                if (addPop(1) > 0) {
                    r.add("انضم ناج جديد إلى القاعدة");
                    dJoin = true;
                } else {
                    r.add("وصل ناج جديد لكن لا توجد مساكن كافية");
                }
            }
        }
        // Below 25 morale there is a 25 percent chance that I(pop * 0.05) + 1 leave, never the
        // last survivor: 40 survivors lose 3. Deserters count toward sDead.
        if (G.morale < 25 && chance(25)) {
            long leave = Math.min(G.pop - 1, I(G.pop * 0.05) + 1);
            if (leave > 0) {
                G.pop -= leave;
                G.sDead += leave;
                r.add("هرب " + leave + " ناجين بسبب سوء المعنويات");
                dDeaths = true;
            }
        }

        // Nightly assault
        G.sec = secNow();
        // Level 5 with 2 towers gives 15 + 12 - 4 = 23 percent, kept within 5..80; an active guard
        // lowers it to I(9.2) = 9.
        long ch = clamp(G.lvl * 3 + 12 - G.bn("tower") * 2, 5, 80);
        if (chance(G.guard >= G.day ? I(ch * 0.4) : ch)) {
            // At level 5 on mode 2 the base is 30.5, so the random factor from 0.7 up to 1.4 gives
            // about 21 to 43, times war() past the fixed levels.
            long power = I((G.lvl * 4.5 + 8) * MODEH[(int) G.mode - 1]
                    * (0.7 + R.nextDouble() * 0.7) * war());
            if (power > G.sec) {
                // Deaths grow with the excess: power 43 against 30 security gives 13 / 8 + 1 = 2,
                // never the last survivor. Food and money losses are shares of current stock,
                // smaller with store.
                long dead = Math.min(G.pop - 1, (power - G.sec) / 8 + 1);
                if (dead < 0) {
                    dead = 0;
                }
                long foodLoss = I(G.food * (G.tech.contains("store") ? 0.12 : 0.25));
                long moneyLoss = I(G.money * (G.tech.contains("store") ? 0.1 : 0.2));
                G.pop -= dead;
                G.food -= foodLoss;
                G.money -= moneyLoss;
                G.morale -= 10;
                G.sLose += 1;
                G.sDead += dead;
                r.add("هجوم بقوة " + power + " ضد دفاعنا " + G.sec + "! خسرنا " + dead
                        + " ناجين و" + foodLoss + " طعام و" + moneyLoss + " مال");
                dAttackLost = true;
            } else {
                long partsGain = rnd(2, 8) + G.lvl;
                G.parts += partsGain;
                G.morale += 5;
                G.sRepel += 1;
                r.add("صددنا هجوما بقوة " + power + " وغنمنا " + partsGain + " قطع");
                dAttackWon = true;
            }
        }

        // Night raid by the current enemy
        if (G.wk > 0) {
            BD bd = warBase();
            G.wday += 1;
            // The enemy regains bd.regen() security per night, never above its full security.
            G.wsec = Math.min(bd.sec, G.wsec + bd.regen());
            G.morale -= 1;
            Strike strike = enemyStrike(bd, 0.7);
            String out;
            // Any line from the strike counts as a lost raid; only a strike with no deaths, theft
            // or destruction counts as repelled and adds to sRepel.
            if (!strike.lines.isEmpty()) {
                r.add("غارة ليلية من " + bd.name + " بقوة " + strike.power + ": " + J(strike.lines, "، "));
                dRaidLost = true;
                out = "lost";
            } else {
                G.sRepel += 1;
                r.add("صددنا غارة ليلية من " + bd.name + " بقوة " + strike.power);
                dRaidWon = true;
                out = "won";
            }
            // The news pool uses security left after tonight's regeneration.
            String n = warNews(bd, (double) G.wsec / bd.sec, out);
            pushWN(n);
            r.add("خبر عاجل: " + n);
        }

        // The first fix lets goals see clamped values; the second one clamps again after the
        // payouts.
        fix();
        for (String m : checkAch()) {
            r.add("إنجاز جديد: " + m);
        }
        fix();
        // Replaced every day, so it only ever holds the latest report.
        REP = "نهاية اليوم " + G.day + "\n" + J(r, "\n");
        addLog("انتهى اليوم");
        save();
    }

    static String REP = "";

    /**
     * At least one dies and never more than the whole population: famine on 40 survivors gives 8,
     * reduced by medFrac 0.36 to I(5.12) = 5.
     */
    private static void hurt(List<String> r, double frac, String name, double med) {
        long deaths = I(frac * (1 - med));
        if (deaths < 1) {
            deaths = 1;
        }
        deaths = Math.min(deaths, G.pop);
        G.pop -= deaths;
        G.sDead += deaths;
        r.add(name + ": مات " + deaths);
        dDeaths = true;
    }

    /**
     * Each extra unit costs more: unit k costs the base times (have + k) * 0.5 + 1. A farm with 2
     * built, building 2 more: factors 2.0 and 2.5 give 120 + 150 = 270 money and 20 + 25 = 45
     * parts.
     */
    static long[] buildCost(String[] b, long have, long qty) {
        long money = 0;
        long parts = 0;
        for (long k = 0; k < qty; k++) {
            double inc = (have + k) * 0.5 + 1;
            money += I(Integer.parseInt(b[2]) * inc);
            parts += I(Integer.parseInt(b[3]) * inc);
        }
        return new long[]{money, parts};
    }

    /**
     * How many of a building you can afford right now. Stops as soon as either the
     * money or the parts run out — it never builds on debt. Outside war mode the
     * count also stops at 10 per type.
     */
    static long maxBuildQ(String[] b, long have, boolean warMode) {
        // Walks the same rising costs as buildCost and stops at the first unit whose money or
        // parts would exceed the stock, so the count is always fully affordable. The loop is
        // bounded at 500, the same limit doBuild accepts.
        long money = 0;
        long parts = 0;
        long k = 0;
        while (k < 500 && (warMode || have + k < 10)) {
            double inc = (have + k) * 0.5 + 1;
            long mc = I(Integer.parseInt(b[2]) * inc);
            long pc = I(Integer.parseInt(b[3]) * inc);
            money += mc;
            if (money > G.money) {
                break;
            }
            parts += pc;
            if (parts > G.parts) {
                break;
            }
            k++;
        }
        return k;
    }

    /** Build qty buildings of one type. Returns the news line, or null when it refused. */
    static String doBuild(String[] b, long qty) {
        // Checks run from cheapest to costliest, and payAct comes last so war energy is only
        // charged once everything else has passed. Outside war the 10-per-type limit counts
        // buildings already standing.
        boolean warMode = G.lvl > LV.length;
        long have = G.bn(b[0]);
        if (qty < 1) {
            say.accept("اكتب كمية صحيحة أكبر من صفر");
            return null;
        }
        if (qty > 500) {
            say.accept("الحد الأقصى 500 مبنى في المرة الواحدة");
            return null;
        }
        if (!warMode && have + qty > 10) {
            say.accept("الحد الأقصى 10 مبان من كل نوع. يمكنك بناء " + Math.max(0, 10 - have) + " فقط");
            return null;
        }
        long[] cost = buildCost(b, have, qty);
        if (G.money < cost[0] || G.parts < cost[1]) {
            say.accept("الموارد لا تكفي. تحتاج " + cost[0] + " مال و" + cost[1] + " قطع");
            return null;
        }
        if (!payAct()) {
            return null;
        }
        G.money -= cost[0];
        G.parts -= cost[1];
        // have + qty is written directly since the new total is already known.
        G.b.put(b[0], have + qty);
        G.sBuilt += qty;
        fix();
        addLog("بنينا " + qty + " " + b[1]);
        String ach = achText();
        fix();
        save();
        return "تم بناء " + qty + " من " + b[1] + " بتكلفة " + cost[0] + " مال و" + cost[1]
                + " قطع. لديك الآن " + (have + qty) + ach;
    }

    // ===== Mission engine =====

    /** Shared fallout of a failed mission: a possible casualty and lost morale. */
    static String loseOne(double power, String safe, String hurt) {
        // Shared failure outcome: a coin flip decides one casualty and morale always drops by 5;
        // the returned text is the matching one of the two passed in.
        boolean dead = chance(50);
        G.pop -= dead ? 1 : 0;
        G.sDead += dead ? 1 : 0;
        G.morale -= 5;
        return dead ? hurt : safe;
    }

    /** A mission's real failure chance: difficulty and research scale it. */
    static long missionRisk(Mission m) {
        // Worked: risk 45 on mode 3 gives I(63.0) = 63; with scout, I(44.1) = 44. Never above 85.
        return Math.min(85, I(m.risk * MODEH[(int) G.mode - 1] * (G.tech.contains("scout") ? 0.7 : 1)));
    }

    /** Next story mission to offer, or null if you outgrew the list. */
    static Mission nextMission() {
        // Picks the lowest-level non-war mission still above the current level; with equal levels
        // the earlier entry wins because the comparison is strict.
        Mission best = null;
        for (Mission m : MISSIONS) {
            if (!m.war && m.lvl > G.lvl && (best == null || m.lvl < best.lvl)) {
                best = m;
            }
        }
        return best;
    }

    // ===== Market deals =====

    /** Wave-driven buy price; prices climb with level. */
    static double price(String k, String name) {
        // wave runs from -4 to 4 and shifts the price by up to 40 percent each way as days pass,
        // offset per item by the byte length of its name in UTF-8. Base factor 2.5 for parts and
        // 1.2 otherwise, plus 8 percent per level. Worked: wave 2 for food at level 1 gives 1.2 *
        // 1.2 = 1.44.
        long wave = (G.day * 7 + name.getBytes(StandardCharsets.UTF_8).length) % 9 - 4;
        return (k.equals("parts") ? 2.5 : 1.2) * ((wave / 10.0) + 1) * (1 + (G.lvl - 1) * 0.08);
    }

    /**
     * Fixed items at level 11: research I(1.8 * 90) = 162, troops I(1.5 * 30) = 45, arms I(1.5 *
     * 5) = I(7.5) = 8. Other items use the unrounded price above.
     */
    static double buyPrice(TItem it) {
        if (it.key.equals("rp")) {
            return I((1 + (G.lvl - 1) * 0.08) * 90);
        }
        if (it.key.equals("troops")) {
            return I((1 + (G.lvl - 1) * 0.05) * 30);
        }
        if (it.key.equals("arms")) {
            return I((1 + (G.lvl - 1) * 0.05) * 5);
        }
        return price(it.key, it.name);
    }

    /**
     * Sellable items return 60 percent of the buy price; the others return 0, which doDeal rejects
     * as a gain below 1.
     */
    static double sellPrice(TItem it) {
        return it.sell ? buyPrice(it) * 0.6 : 0;
    }

    /**
     * Rounded up, so a fractional total costs the player the extra unit.
     */
    static long costOf(TItem it, long q) {
        return (long) Math.ceil(q * buyPrice(it));
    }

    /**
     * Rounded down: 3 food at 0.864 each gives floor(2.592) = 2.
     */
    static long gainOf(TItem it, long q) {
        return (long) Math.floor(q * sellPrice(it));
    }

    /** Largest quantity you can buy with the money you hold right now. */
    static long maxBuy(TItem it) {
        // Starts from money divided by price, then steps down while the rounded-up cost still
        // exceeds the money: 10 money at 1.44 starts at 6, and ceil(8.64) = 9 fits.
        double p = buyPrice(it);
        long q = (long) Math.floor(G.money / p);
        while (q > 0 && costOf(it, q) > G.money) {
            q--;
        }
        return Math.max(0, q);
    }

    /** A friendly button-step for amount dialogs. */
    static long stepFor(long max) {
        // Step sizes go 20, 50, 100, 200, 500, 1000, multiplying by 2.5, 2, 2 in turn until max /
        // step is 6 or less. Worked: max 700 gives 35, 14 and 7 at the first three steps, then 3
        // at 200, which is returned.
        double step = 20;
        long n = 0;
        while (Math.floor(max / step) > 6) {
            n++;
            step *= (n % 3 == 1 ? 2.5 : 2);
        }
        return I(step);
    }

    /** Run a buy or sell; returns the log line, or null when it refused. */
    static String doDeal(TItem it, boolean buy, long q) {
        // Checks come first and payAct last, so war energy is only charged for a deal that will go
        // through.
        if (q < 1) {
            say.accept("اكتب كمية صحيحة أكبر من صفر");
            return null;
        }
        String k = it.key;
        String msg;
        if (buy) {
            long c = costOf(it, q);
            if (G.money < c) {
                say.accept("المال لا يكفي. تحتاج " + c + " مال ولديك " + G.money);
                return null;
            }
            if (!payAct()) {
                return null;
            }
            G.money -= c;
            // Bought goods go straight into stock with G.add, outside the storage cap that gainRes
            // applies.
            G.add(k, q);
            msg = "اشتريت " + q + " " + it.name + " مقابل " + c + " مال";
        } else {
            if (G.get(k) < q) {
                say.accept("لا تملك كمية كافية. لديك " + G.get(k) + " " + it.name);
                return null;
            }
            long g = gainOf(it, q);
            if (g < 1) {
                say.accept("الكمية صغيرة جدا ولن تعطيك أي مال. زد الكمية");
                return null;
            }
            if (!payAct()) {
                return null;
            }
            G.add(k, -q);
            G.money += g;
            msg = "بعت " + q + " " + it.name + " مقابل " + g + " مال";
        }
        // Each research point counts as 20 toward the Trade goal, for buys and sells alike.
        G.sTrade += k.equals("rp") ? q * 20 : q;
        fix();
        addLog(msg);
        String ach = achText();
        fix();
        save();
        return msg + ach;
    }

    // ===== Supply crates =====

    static String crateKind = "";

    /**
     * Roll bands out of 100: 1-6 jackpot, 7-16 trap, 17-30 food and water, 31-44 parts, 45-58
     * money, 59-68 research, 69-78 a survivor, 79-90 morale, 91-100 energy. crateKind records
     * which kind of result came up.
     */
    static String crateReward() {
        int roll = rnd(1, 100);
        if (roll <= 6) {
            crateKind = "crate_jackpot";
            return "الجائزة الكبرى! كان الصندوق كنزا حقيقيا: "
                    + lootText("money", L(120))
                    + " و" + lootText("parts", L(60)) + " و" + lootText("rp", 3) + ".";
        }
        if (roll <= 16) {
            crateKind = "crate_bomb";
            long loss = L(15);
            G.parts -= loss;
            G.morale -= 3;
            return "الصندوق كان مفخخا! انفجر وأتلف " + loss + " قطع وأفزع الناس.";
        }
        if (roll <= 30) {
            crateKind = "crate_good";
            long f = L(40);
            return "وجدت مؤنا طازجة: " + lootText("food", f) + " و" + lootText("water", f) + ".";
        }
        if (roll <= 44) {
            crateKind = "crate_good";
            return "وجدت صندوقا مليئا بقطع الغيار: " + lootText("parts", L(40)) + ".";
        }
        if (roll <= 58) {
            crateKind = "crate_good";
            return "وجدت حقيبة مال: " + lootText("money", L(60)) + ".";
        }
        if (roll <= 68) {
            crateKind = "crate_good";
            return "وجدت وثائق علمية قيمة: " + lootText("rp", 2) + ".";
        }
        if (roll <= 78) {
            crateKind = "crate_join";
            return "كان في الصندوق ناج مختبئ. " + joinMsg(1);
        }
        if (roll <= 90) {
            crateKind = "crate_good";
            G.morale += 8;
            return "وجدت هدايا وألعابا للأطفال، وارتفعت المعنويات 8.";
        }
        crateKind = "crate_good";
        long p = L(25);
        // Energy is added directly, with no storage cap.
        G.energy += p;
        return "وجدت بطاريات قوية: " + p + " طاقة.";
    }

    // ===== War deployment and the win =====

    static void ensureSlots() {
        // Slots sl1 to sl5 each hold a base id, with 0 meaning empty; an empty slot gets bmax + 1,
        // so ids only ever grow and are never reused.
        for (int i = 1; i <= 5; i++) {
            if (G.get("sl" + i) == 0) {
                G.bmax += 1;
                G.set("sl" + i, G.bmax);
            }
        }
    }

    /**
     * Zeroing every war field also makes warBase and bdFor fall back to live values, and actCost
     * drops to 0.
     */
    static void clearWar() {
        G.wk = 0;
        G.ws = 0;
        G.wsec = 0;
        G.wday = 0;
        G.wref = 0;
        G.wpop = 0;
        G.wfac = 0;
        G.wtres = 0;
        WNEWS.clear();
    }

    /** Capture the war target: its buildings, its population and what is left of its treasury. */
    static String conquer(int slot, BD bd) {
        // Housing is only granted for the shortfall, at most what the base had. Worked: cap 60
        // with 50 people leaves 10 free; a base of 45 needs 35 more places, so ceil(3.5) = 4
        // housing raise the cap to 100 and all 45 move in. Conquest arrivals skip the Join goal.
        long freeAfter = Math.max(0, capPop() - G.pop);
        long needed = bd.pop - freeAfter;
        long builtHousing = needed > 0 ? Math.min(bd.bld.get("housing"), (long) Math.ceil(needed / 10.0)) : 0;
        G.bAdd("housing", builtHousing);
        long moved = addPop(bd.pop, true);
        List<String> parts = new ArrayList<>();
        for (String t : BORD) {
            if (t.equals("housing")) {
                continue;
            }
            long qty = bd.bld.get(t);
            if (qty > 0) {
                G.bAdd(t, qty);
                parts.add(qty + " " + BN(t));
            }
        }
        if (builtHousing > 0) {
            parts.add(builtHousing + " " + BN("housing"));
        }
        // The share of treasury left, from wtres per mille: 400 takes 40 percent of each stock,
        // paid through lootText and so subject to the storage caps.
        double frac = (G.wtres / 1000.0);
        List<String> loot = new ArrayList<>();
        String[] lk = {"money", "food", "water", "parts", "rp"};
        long[] lv = {bd.money, bd.food, bd.water, bd.parts, bd.rp};
        for (int i = 0; i < 5; i++) {
            long v = I(lv[i] * frac);
            if (v > 0) {
                loot.add(lootText(lk[i], v));
            }
        }
        G.morale = clamp(G.morale + 15, 0, 100);
        G.bdef += 1;
        // The war is cleared before the slot is refilled, so the slot then holds a fresh id, bmax
        // + 1, rather than the conquered base.
        clearWar();
        G.bmax += 1;
        G.set("sl" + slot, G.bmax);
        fix();
        addLog("سقطت " + bd.name);
        String housingMsg;
        if (builtHousing > 0) {
            housingMsg = "أماكنك الفارغة لم تكفِ سكانهم، فنلت " + builtHousing + " مساكن جديدة.";
        } else if (bd.bld.get("housing") > 0) {
            housingMsg = "لم تنل مساكن جديدة لأن أماكنك الفارغة كفت سكانهم.";
        } else {
            housingMsg = "لا مساكن في الغنيمة.";
        }
        return "انتصار ساحق! سقطت " + bd.name + " وصارت ممتلكاتها لك.\n\n"
                + "السكان الذين انضموا إليك: " + moved
                + (bd.pop - moved > 0 ? " (وتشتت " + (bd.pop - moved) + " لعدم وجود مكان لهم)" : "") + "\n\n"
                + "المساكن: " + housingMsg + "\n\n"
                + "المباني الأخرى: " + (!parts.isEmpty() ? J(parts, "، ") : "لا شيء") + "\n\n"
                + "ما تبقى من خزينتهم بعد نهبك لها أثناء الحرب: "
                + (!loot.isEmpty() ? J(loot, "، ") : "لا شيء") + "\n\n"
                + "ارتفعت المعنويات 15، وظهرت قاعدة جديدة بقوتك مكان القاعدة التي سقطت.";
    }

    /**
     * Freezes the player's current reference strength, population and the base's factor, so the
     * target's stats stay fixed for the whole war, and starts its security at full and its
     * treasury at 1000 per mille.
     */
    static void declareWar(int slot, BD bd) {
        long id = G.get("sl" + slot);
        // Declaring costs twice the base's attack energy; energy can go below zero here until fix
        // clamps it.
        G.energy -= bd.ecost * 2;
        G.wref = refNow();
        G.wpop = G.pop;
        G.wfac = facOf(id);
        BD snap = baseData(id, G.wref, G.wpop, G.wfac);
        G.wk = id;
        G.ws = slot;
        G.wsec = snap.sec;
        G.wday = 0;
        G.wtres = 1000;
        WNEWS.clear();
        pushWN("أعلنا الحرب على " + bd.name + "، والعدو يستعد للمواجهة.");
        fix();
        addLog("أعلنا الحرب على " + bd.name);
        save();
    }

    /** Data for one enemy base. */
    static final class BD {
        /**
         * Plain data rebuilt by baseData on each call; regen10 is the daily regeneration in tenths
         * of a percent, used by regen.
         */
        long id;
        String name;
        long ref;
        long fac;
        long sec;
        long pop;
        long regen10;
        long money;
        long food;
        long water;
        long parts;
        long rp;
        final LinkedHashMap<String, Long> bld = new LinkedHashMap<>();
        long drill;
        String trait;
        long morale;
        long ecost;

        /**
         * Security 200 with regen10 of 25 regains I(5.0) = 5 per night.
         */
        long regen() {
            return Game.I(sec * regen10 / 1000.0);
        }
    }
}
