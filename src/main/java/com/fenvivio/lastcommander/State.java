/*
 * Holds the whole game state as public long fields plus building counts, researched tech and
 * earned achievements, and converts it to and from key=value; text. A static reflection map of the
 * long fields lets get, set and add reach a field by name, and serialize and parse walk that same
 * map, so a new long field is saved and loaded with no other change. parse starts from a default
 * State, overlays the saved values, then repairs those out of range.
 */
package com.fenvivio.lastcommander;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * الحالة الكاملة. الحقول الطويلة تُقرأ وتُكتب بالاسم عبر الانعكاس،
 * والقيمة التي لا تُحلَّل تُقرأ صفراً.
 */
final class State {

    // ---- السجل الرئيسي ----
    public long day=1, lvl=1;
    public long food=60, water=60, energy=40, morale=70, sec=20, pop=10, money=100, parts=40, rp=0;
    public long mode=2,m0=2,ration=2; // النمط الحالي/نمط البداية/الحصّة: من 1 إلى 3
    public long mday=0,alert=0,drill=0,sRepel=0,sLose=0,sMisOk=0,sMisBad=0,sBuilt=0,sPeak=10,sJoin=0,sTrade=0,sDead=0,sCrate=0,crateDay=0,sStolen=0;
    public long wk=0,ws=0,wsec=0,wday=0,aday=0,acnt=0,wref=0,wpop=0,wfac=0,wtres=0;
    public long fundfood=0,fundwater=0,fundmoney=0,fundparts=0,fundrp=0;
    public long bdef=0,bmax=0,nseed=0;
    public long sl1=0,sl2=0,sl3=0,sl4=0,sl5=0;
    public long troops=0,arms=0,guard=0,health=0,boost=0;
    public long tRepel=0,tBuild=0,tMission=0,tJoin=0,tPeak=0,tDay=0,tTrade=0,tCrate=0,tConq=0;
    final Map<String,Long> b = new HashMap<>();
    final HashSet<String> tech = new HashSet<>();
    final HashSet<String> ach = new HashSet<>();

    State() {
        // Every building key starts at 0 because bn and bAdd unbox the stored value, so a name
        // absent from the map throws. Farm, well and solar then start at 1.
        for (String name : new String[]{"farm","well","solar","wall","tower","clinic","market","lab","workshop","club","housing"}) b.put(name,0L);
        b.put("farm",1L); b.put("well",1L); b.put("solar",1L);
    }

    // خريطة الحقول الطويلة بالاسم للقراءة والكتابة بالانعكاس
    private static final Map<String,Field> fieldsByName = new HashMap<>();
    static {
        for (Field f : State.class.getDeclaredFields()) {
            // Only instance long fields are mapped, which leaves out the b, tech and ach
            // collections and this static map itself.
            if (f.getType() == long.class && !Modifier.isStatic(f.getModifiers()))
                fieldsByName.put(f.getName(), f);
        }
    }
    /**
     * An unknown name makes the map lookup return null, and the failure is rethrown as a
     * RuntimeException naming the key.
     */
    long get(String k){ try{ return fieldsByName.get(k).getLong(this);}catch(Exception e){throw new RuntimeException("no field "+k);} }
    void set(String k,long v){ try{ fieldsByName.get(k).setLong(this,v);}catch(Exception e){throw new RuntimeException("no field "+k);} }
    void add(String k,long d){ set(k,get(k)+d); }
    boolean has(String k){ return fieldsByName.containsKey(k); }
    long bn(String name){ return b.get(name); }
    void bAdd(String name,long d){ b.put(name,b.get(name)+d); }

    /** تسلسل موحّد: key=value;... للحقول و b_/tech_/ach_. */
    String serialize() {
        StringBuilder sb=new StringBuilder();
        for (Map.Entry<String,Field> e: fieldsByName.entrySet())
            sb.append(e.getKey()).append('=').append(get(e.getKey())).append(';');
        for (Map.Entry<String,Long> e: b.entrySet())
            sb.append("b_").append(e.getKey()).append('=').append(e.getValue()).append(';');
        for (String t: tech) sb.append("tech_").append(t).append("=1;");
        for (String a: ach) sb.append("ach_").append(a).append("=1;");
        return sb.toString();
    }

    /** يحلّل النص ويصحّح القيم الخارجة عن المدى. */
    static State parse(String s) {
        State st = new State();
        // This is checked on the raw text before parsing, so a save without m0 ends with m0 equal
        // to the parsed mode rather than the default 2.
        boolean hasM0 = s.contains("m0=");
        for (String part: s.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0,eq);
            String vs = part.substring(eq+1);
            long v;
            try{ v=Long.parseLong(vs.trim()); }catch(Exception e){ v=0; }
            // المفاتيح المركّبة تُقسم عند أول شرطة سفلية
            int sep = k.indexOf('_');
            // For example, b_farm goes to the building map under farm. A tech_ or ach_ entry is
            // kept only when its value is exactly 1, and other prefixes fall through to the field
            // lookup.
            if (sep > 0) {
                String pre = k.substring(0, sep), sub = k.substring(sep + 1);
                if (pre.equals("b")) { st.b.put(sub, v); continue; }
                if (pre.equals("tech")) { if (v == 1) st.tech.add(sub); continue; }
                if (pre.equals("ach")) { if (v == 1) st.ach.add(sub); continue; }
            }
            if (fieldsByName.containsKey(k)) st.set(k, v); // مفتاح غريب يُهمَل بصمت
        }
        // Out-of-range ration and mode values, such as a saved mode of 0, reset to 2. This runs
        // before the m0 fallback, so m0 copies the repaired mode.
        if (st.ration<1||st.ration>3) st.ration=2;
        if (st.mode<1||st.mode>3) st.mode=2;
        if (!hasM0) st.m0 = st.mode; // حفظ قديم بلا نمط بداية: نعتبره كما بدأ
        if (st.lvl<1) st.lvl=1;
        // wk بلا wref يُلغى كأنه لم يكن
        if (st.wk>0 && st.wref==0) { st.wk=0; st.ws=0; st.wsec=0; st.wday=0; }
        return st;
    }

}
