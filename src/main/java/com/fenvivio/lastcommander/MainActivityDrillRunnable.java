package com.fenvivio.lastcommander;

/**
 * Holds the four values fixed at construction, so a delayed run passes showDrillStep exactly what
 * the caller had then.
 */
public final class MainActivityDrillRunnable implements Runnable {
    public final MainActivity activity;
    public final long first;
    public final long second;
    public final long third;
    public final long fourth;

    public MainActivityDrillRunnable(MainActivity activity, long first, long second, long third, long fourth) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        activity.showDrillStep(first, second, third, fourth);
    }
}
