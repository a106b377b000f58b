package com.fenrotix.TowerGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** The start (README): launches TowerGame under Robolectric as Android would and prints the game's log. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(TowerGame.class).setup();
        Thread.sleep(500); // the engine's file update logs from its own thread
        System.out.println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
