package com.fenvivio.lastcommander;

/**
 * Runs showMainOrTitle on the activity whenever this runnable is executed.
 */
public final class MainActivityBackRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityBackRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showMainOrTitle();
    }
}
