/*
 * Loads every sfx_ sound resource into a SoundPool when constructed, then plays them by short name
 * at a gain scaled from an integer volume, either at once or after a delay on the main thread.
 */
package com.fenvivio.lastcommander;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** مسمّع SoundPool يحمّل تلقائياً كل أصوات res/raw/sfx_*. */
final class Sfx {
    private final SoundPool pool;
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<Integer, Boolean> ready = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean on = true;
    int volume = 10;

    Sfx(Context ctx) {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build();
        pool.setOnLoadCompleteListener((sp, sid, status) -> ready.put(sid, status == 0));
        try {
            // Scans the static fields of R.raw by reflection and loads each one named sfx_ under
            // its name minus the prefix, so sfx_ui_click becomes ui_click. Any exception ends the
            // scan, and sounds already loaded are kept.
            Field[] fs = R.raw.class.getFields();
            for (Field f : fs) {
                if (!f.getName().startsWith("sfx_")) continue;
                int resId = f.getInt(null);
                int sid = pool.load(ctx, resId, 1);
                ids.put(f.getName().substring(4), sid);
            }
        } catch (Exception ignored) {}
    }

    int count() { return ids.size(); }

    void play(String name) {
        if (!on || volume <= 0 || name == null || name.isEmpty()) return;
        Integer sid = ids.get(name);
        if (sid == null) return;
        // A volume of 10 gives full gain 1.0, and 5 gives 0.5.
        float v = volume / 10f;
        pool.play(sid, v, v, 1, 0, 1f);
    }

    /** تشغيل مرجأ بالملّي ثانية. */
    void playLater(String name, long ms) {
        // The on flag and the volume are checked when the delay ends, not when the call is
        // scheduled.
        handler.postDelayed(() -> play(name), ms);
    }

    void release() { pool.release(); }
}
