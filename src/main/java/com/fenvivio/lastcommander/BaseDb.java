package com.fenvivio.lastcommander;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * أسماء القواعد من ملف نصّي مفصول بـ |.
 * الجولات التي تتجاوز عدد الصفوف تأخذ لواحق من TAIL.
 */
final class BaseDb {

    static final String[] TAIL = {
            "النار","الظلام","الرماد","الصقيع","العاصفة","الدم","الصمت","الرعب",
            "الفولاذ","الغبار","الجحيم","الموت","الليل","الغضب","الثأر","الخراب"};

    /** كل صف: الحقول مفصولة بـ |، والعمود 1 هو الاسم. */
    private static final List<String[]> rows = new ArrayList<>();

    /** يحمّل الصفوف من تدفق نصّي ويتخطّى سطر الرأس. */
    static void load(InputStream in) throws Exception {
        rows.clear();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        r.readLine(); // رأس
        String ln;
        while ((ln = r.readLine()) != null) {
            if (ln.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so every row keeps its full column count.
            rows.add(ln.split("\\|", -1));
        }
        r.close();
    }

    static int size() { return rows.size(); }

    /**
     * Expects n of at least 1 and a loaded table, since with no rows the modulo divides by zero.
     * Example: 10 rows, n=3, month=4 gives q=2, then (2*7919+4)%10 = row 2.
     */
    static String[] row(long n, long month) {
        int total = rows.size();
        long q = (n - 1) % total;
        // الضرب في 7919 يبعثر ترتيب الصفوف
        return rows.get((int) ((q * 7919 + month) % total));
    }

    static String name(long n, long month) {
        String res = row(n, month)[1];
        long m = (n - 1) / rows.size();
        // لاحقة من TAIL لكل دورة كاملة على الصفوف
        while (m > 0) {
            // Suffixes work like base-16 digits with no zero digit, lowest digit first. Example:
            // 10 rows and n=175 give m=17, which appends TAIL[0] and then TAIL[0] again.
            res += " و" + TAIL[(int) ((m - 1) % 16)];
            m = (m - 1) / 16;
        }
        return res;
    }

    static int i(String[] r, int i) { return Integer.parseInt(r[i]); }
}
