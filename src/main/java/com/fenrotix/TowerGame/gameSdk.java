/*
 * Connects the PayMgr payment SDK to the Lua scripts. init stores the activity in a static field
 * and registers it as the pay listener. Lua then calls the static methods: getBillingRequest saves
 * a Lua callback ID, which paySuccess or payFail, forwarded by the activity, later call on the GL
 * thread and release. Payment, more-games and exit requests each run on a new thread that prepares
 * a Looper and then loops, which gives each SDK call a message loop on that thread.
 */
package com.fenrotix.TowerGame;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.keepme.pay.PayMgr;
import com.libpay.GameExitCallback;
import com.libpay.SDKPayListener;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class gameSdk {
	
	/**
	 * Set by init; the methods that show toasts or pass an activity to PayMgr read it, so init has
	 * to run first.
	 */
	public static Activity mActivity = null;
	/**
	 * When false, getBillingRequest skips the SDK and reports success to Lua at once.
	 */
	public static final Boolean SDK_INIT = true;
	
	/**
	 * Only one pending payment callback is kept, and each getBillingRequest call replaces it.
	 */
	public static int mLuaFunction = 0;
	public void init(Activity activity){
		mActivity = activity;
		if(SDK_INIT)
			PayMgr.init(mActivity, (SDKPayListener) mActivity);
	}
	
	public static void setListenerLuaID(int LuaID){
		mLuaFunction = LuaID;
	}

	/**
	 * Calls Lua with "0" only when PayMgr reports that music is disabled; otherwise the function
	 * is released without being called.
	 */
	public static void getMusicFlag(String param, int LuaID) {
		if(!PayMgr.getInstance().isMusicAble()){
        	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(LuaID, "0");
		}
		Cocos2dxLuaJavaBridge.releaseLuaFunction(LuaID);
	}

	public static void getBillingRequest(final String billingPoint, int nChannel, int LuaID) {
		// billingPoint has to be a decimal integer string, because Integer.parseInt here throws
		// NumberFormatException on the calling thread before any thread is started.
		Log.e("abc", "SDK Billing start = " + billingPoint + Integer.parseInt(billingPoint));
		Log.e("abc", "SDK Billing start 22222 = " + billingPoint);
		if(SDK_INIT){
			setListenerLuaID(LuaID);	
	        //必须异步调用
	         new Thread(new Runnable() {
	           @Override
	           public void run() {
				   Log.e("abc", "SDK Billing start 3333 = " );
	             Looper.prepare();
				 PayMgr.getInstance().pay(Integer.parseInt(billingPoint));
	             Looper.loop();
	             }
	           }).start();
		}else{
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(LuaID, "success");
			Cocos2dxLuaJavaBridge.releaseLuaFunction(LuaID);
		}
	}


	/**
	 * The toast uses mActivity, and the Lua call is queued to the GL thread with the ID saved by
	 * getBillingRequest; that ID is released afterwards.
	 */
	public void paySuccess(int payIdx){
		Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
		Log.e("abc", "SDK Billing start 33332222 = success ");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunction, "success");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunction);
            }
        });
	}
	public void payFail(int payIdx, int failCode){
		Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
		Log.e("abc", "SDK Billing start 33332222 = fail");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                // Lua receives the string "failed_" on failure; payIdx and failCode are not passed
                // on.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunction, "failed_");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunction);
            }
        });
	}
	
	public static void moreGame(){
        new Thread(new Runnable() {
            @Override
            public void run() {
              Looper.prepare();
              PayMgr.getInstance().moreGame(mActivity);
              Looper.loop();
               }
             }).start();
		
	}

	/**
	 * A flag of 0 calls Lua with "exit", finishes the activity and then ends the process; any
	 * other flag only shows a toast.
	 */
	public static void exitGame(String param, final int LuaID ){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				PayMgr.getInstance().exitGame(mActivity,new GameExitCallback() {
					@Override
					public void exitGame(Activity activity, int flag) {
						switch (flag) {
						case 0: // 确定退出
				        	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(LuaID, "exit");
				        	Cocos2dxLuaJavaBridge.releaseLuaFunction(LuaID);
							mActivity.finish();
							System.exit(0);
							break;
						default: // 取消退出
							Toast.makeText(mActivity, "取消退出", Toast.LENGTH_SHORT)
							.show();
							break;
						}
					}
				});
				Looper.loop();
			}
		}).start();
		
	}

}
