// Stand-in for the carrier pay SDK's exit callback: flag 0 confirms the exit, any other cancels it.
package com.libpay;

import android.app.Activity;

public interface GameExitCallback {
    void exitGame(Activity activity, int flag);
}
