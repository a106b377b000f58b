// Stand-in for the carrier pay SDK (a billing service is not rebuilt): a purchase answers unpaid
// unless a test's own call sets paid; the rest logs what the game asked for.
package com.keepme.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.libpay.GameExitCallback;
import com.libpay.SDKPayListener;

public class PayMgr {
    private static final String TAG = "PayMgr";
    public static final int NOT_PAID = 1;
    public static boolean paid = false;
    public static boolean musicAble = true;
    private static PayMgr instance;
    private SDKPayListener listener;

    public static void init(Activity activity, SDKPayListener listener) {
        instance = new PayMgr();
        instance.listener = listener;
        Log.i(TAG, "init");
    }

    public static PayMgr getInstance() {
        return instance;
    }

    public void pay(int payIdx) {
        Log.i(TAG, "pay " + payIdx);
        if (paid) {
            listener.paySuccess(payIdx);
        } else {
            listener.payFail(payIdx, NOT_PAID);
        }
    }

    public boolean isMusicAble() {
        return musicAble;
    }

    public void moreGame(Activity activity) {
        Log.i(TAG, "more games page");
    }

    public void exitGame(final Activity activity, final GameExitCallback callback) {
        new AlertDialog.Builder(activity).setMessage("退出游戏?")
                .setPositiveButton("确定", (dialog, which) -> callback.exitGame(activity, 0))
                .setNegativeButton("取消", (dialog, which) -> callback.exitGame(activity, 1))
                .show();
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }
}
