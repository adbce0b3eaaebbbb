package com.fenvivio.lastcommander;

/**
 * Holds the drill level and costs fixed at construction, so a delayed run passes raiseDrill
 * exactly what the caller had then.
 */
public final class MainActivityDrillRunnable implements Runnable {
    public final MainActivity activity;
    public final long lvl;
    public final long money;
    public final long parts;
    public final long rp;

    public MainActivityDrillRunnable(MainActivity activity, long lvl, long money, long parts, long rp) {
        this.activity = activity;
        this.lvl = lvl;
        this.money = money;
        this.parts = parts;
        this.rp = rp;
    }

    @Override
    public final void run() {
        activity.raiseDrill(lvl, money, parts, rp);
    }
}
