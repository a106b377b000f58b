/*
 * Hosts the Cocos2d-x Lua game as an Android activity and exposes static methods that Lua scripts
 * call through the Java bridge. onCreate keeps the screen on with a wake lock, hands the activity
 * to gameSdk for payment setup, starts analytics with a channel chosen from the SIM operator, and
 * runs the native updateFile on a background thread. The network helpers fetch a URL on a new
 * thread and send the body, or a small JSON error object, to a Lua function queued on the GL
 * thread; that Lua function reference is then released. mContext is set in onCreate and read by
 * the static helpers that use system services, so those helpers need the activity to have been
 * created first.
 */
package com.fenrotix.TowerGame;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.keepme.pay.PayMgr;
import com.libpay.SDKPayListener;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Implements SDKPayListener because gameSdk.init casts this activity to that type and registers it
 * with PayMgr; payment results arrive here and are forwarded to gameSdk.
 */
public class TowerGame extends Cocos2dxActivity implements DialogInterface.OnClickListener,SDKPayListener {
    /**
     * Static so that the static methods Lua calls can reach system services and start activities.
     */
    private static Context mContext;
    /**
     * Screen-bright wake lock held while the activity is in the foreground; onPause releases and
     * nulls it, and onResume builds a new one only when it is null.
     */
    private static PowerManager.WakeLock mWakeLock;
    private gameSdk SDK;
    /**
     * Returned to Lua by getTowerGameVersion; it starts at 2, and initTalkData sets it to 3 when
     * the SIM operator code is 2.
     */
    public static int nVersion = 2;
    static {
        // Loads the native library that holds the implementations of downloadActivity and
        // updateFile, before any of them can be called.
        System.loadLibrary("cocos2dlua");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "XYTEST");
        mWakeLock.acquire();
        mContext = this;
        // gameSdk.init stores this activity in a static field and registers it as PayMgr's pay
        // listener.
        SDK = new gameSdk();
        SDK.init(this);

        initTalkData();

        // updateFile is a native call and runs on its own thread so that onCreate returns without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TowerGame.updateFile();
            }
        }).start();
    }

    public void initTalkData(){
        // Example: a code of 2 picks the channel dianxin and sets nVersion to 3, a code of 1 picks
        // liantong, and 0 or -1 keep mobile with nVersion 2.
        int nCode = getSimOperator(this);
        String strChannel = "mobile";
        if(1 == nCode){
            strChannel = "liantong";
        }else if(2 == nCode){
            strChannel = "dianxin";
            nVersion = 3;
        }

        TalkingDataGA.sPlatformType = 1;
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", strChannel);
    }

    public static int getTowerGameVersion(){
        return nVersion;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PayMgr.getInstance().onPause(this);

        TalkingDataGA.onPause(this);
        // Nulling the lock after release is what tells onResume that it must create a new one.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        PayMgr.getInstance().onResume(this);
        TalkingDataGA.onResume(this);
        // On the first resume after onCreate the lock from onCreate is still held, so no second
        // lock is acquired.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "XYTEST");
            mWakeLock.acquire();
    }
    }




    @Override
    protected void onDestroy(){
        super.onDestroy();
        PayMgr.getInstance().onDestroy(this);
        Debug.stopMethodTracing();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }





    @Override
    public void paySuccess(int payIdx) {
        // Forwards to gameSdk, which shows a toast and reports success to the Lua callback saved
        // by getBillingRequest.
        SDK.paySuccess(payIdx);
    }
    @Override
    public void payFail(int payIdx, int failCode) {
        SDK.payFail(payIdx, failCode);
    }

    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        return new LuaGLSurfaceView(this);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
            // The EGL config asks for RGB 5-6-5 colour with no alpha and a 16-bit depth buffer, in
            // addition to the stencil buffer.
            Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // request an 8-bit stencil buffer
            glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

            return glSurfaceView;
    }


    /**
     * Takes the same steps as runLuaCallback: the call runs on the GL thread, and the reference is
     * released so each function ID serves a single callback.
     */
    private void luaBillingCallback(final int funcID, final String result) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcID, result);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(funcID);
            }
        });
    }

    /**
     * Checks only the Wi-Fi and mobile network types; any other connection type counts as
     * disconnected.
     */
    public static boolean checkConnect() {
        boolean wifiConnected;
        boolean mobileConnected;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        wifiConnected = wifi != null && wifi.isConnected();
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mobileConnected = mobile != null && mobile.isConnected();
        return wifiConnected|mobileConnected;
    }

    /**
     * Fetches strurl on a new thread; the Lua function receives the UTF-8 body, or
     * {"event_code":2} when the URL is malformed or any exception occurs while reading it.
     */
    public static void httpGet(final String strurl,final int luaFunctionId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    /*****************************************************
                     * 1、获取URL对象
                     */
                    URL url = null;
                    try {
                        url = new URL(strurl);
                    } catch (final Exception e) { // url地址有误
                        runLuaCallback(luaFunctionId,TowerGame.getHttpError());
                        return;
                    }
                    /****************************************************
                     * 2、获取HTTP连接对象
                     */
                    conn = (HttpURLConnection)url.openConnection();
                    // Only the connect timeout is set, at 30 seconds; no read timeout is set here.
                    conn.setConnectTimeout(30*1000);
                    /****************************************************
                     * 3、获取网络返回值
                     */
                    is = conn.getInputStream();
                    // Reads 512-byte chunks into a growable buffer and decodes the whole body as
                    // UTF-8 at the end, so multi-byte characters that are split across chunks
                    // still decode correctly.
                    byte[] buffer = new byte[512];
                    int len;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bytes.write(buffer, 0, len);
                    }
                    String response = bytes.toString("UTF-8");
                    runLuaCallback(luaFunctionId,response);
                } catch (Exception e) {
                    runLuaCallback(luaFunctionId,TowerGame.getHttpError());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Callers run on worker threads, so the Lua call is queued onto the GL thread; the function is
     * called once and then released, and luaFunctionId must not be used again afterwards.
     */
    public static void runLuaCallback(final int luaFunctionId,final String msg) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, msg);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
            }
        });
    }

    private static String getHttpError() {
        return getHttpCode(2);
    }

    /**
     * Builds the JSON body that Lua receives for errors; for example, getHttpCode(1) gives
     * {"event_code":1}. Code 1 is sent by updateActivity when there is no connection, and code 2
     * by getHttpError.
     */
    private static String getHttpCode(int nCode) {
        return "{\"event_code\":" + nCode + "}";
    }

    /**
     * Checks connectivity, then fetches acturl; if the reply has event_code 0 and a non-empty
     * activity_version that differs from actver, native code is asked to download the matching bin
     * file, and afterwards the raw reply is passed to Lua.
     */
    public static void updateActivity(final String acturl, final String actver, final int luaFunctionId ){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!TowerGame.checkConnect()){
                    runLuaCallback(luaFunctionId,TowerGame.getHttpCode(1));
                    return;
                }

                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    URL url = null;
                    try {
                        url = new URL(acturl);
                    } catch (Exception e) { // url地址有误
                        Log.e("error",e.toString());
                        runLuaCallback(luaFunctionId, TowerGame.getHttpError());
                        return;
                    }

                    // Scheme, host and port come from acturl, so the bin file is fetched from the
                    // same server.
                    String scheme = url.getProtocol();
                    String host = url.getHost();
                    // getPort returns -1 when the URL has no explicit port, so the scheme's
                    // default is used instead; for example, an https URL without a port gives 443.
                    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

                    conn = (HttpURLConnection)url.openConnection();
                    conn.setConnectTimeout(30*1000);

                    is = conn.getInputStream();
                    byte[] buff = new byte[512];
                    int len;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while ((len = is.read(buff)) != -1) {
                        bytes.write(buff, 0, len);
                    }

                    String response = bytes.toString("UTF-8");
                    Log.e("error", response);

                    // A reply that is not valid JSON throws here, and Lua then receives
                    // {"event_code":2} instead of the raw body.
                    JSONObject jo = new JSONObject(response);
                    // A missing event_code defaults to 1, so only an explicit 0 leads to the
                    // version check.
                    int nCode = jo.optInt("event_code", 1);
                    if(nCode == 0){
                        String strVer = jo.optString("activity_version","");
                        if(!TextUtils.isEmpty(strVer)){
                            if(!strVer.equals(actver)) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(scheme).append("://").append(host).append(":").append(port).append("/media/bin/").append(strVer).append("-").append(actver).append(".bin");
                                String fileName = builder.toString();
                                // The native download is called on this worker thread, and the Lua
                                // callback below runs only after it returns.
                                downloadActivity(fileName);
                            }
                        }
                    }
                    runLuaCallback(luaFunctionId,response);
                } catch (Exception e) {
                    Log.e("error",e.toString());
                    runLuaCallback(luaFunctionId, TowerGame.getHttpError());
                    return;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }).start();
    }

    public static native void downloadActivity(String fileName);

    public static native void updateFile();


    /**
     * Opens the system settings screen from the GL thread: the general settings on API levels
     * above Gingerbread MR1, the wireless settings on older ones.
     */
    public static void setNetWorkByLua(final String msg) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    mContext.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else {
                    mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });
    }

    /**
     * Vibrates the device for 1000 ms; msg is only written to the log.
     */
    public static void setMoblieVibratorByLua(final String msg) {
        Log.e("This is mobile vibrator", msg);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                Vibrator vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }
        });
    }

    /**
     * Matches the SIM operator string by prefix: 46000 or 46002 give 0, 46001 gives 1, 46003 gives
     * 2, and any other value gives -1.
     */
    public static int getSimOperator(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        Log.i("paylog", operator);
        int ret = -1;

        if(operator.startsWith("46000") || operator.startsWith("46002")) {
            Log.i("paylog", "yidong");
            ret = 0 ;
        }else if(operator.startsWith("46001")) {
            Log.i("paylog", "liantong");
            ret = 1;
        }else if(operator.startsWith("46003")) {
            Log.i("paylog", "dianxin");
            ret = 2;
        }

        return ret;
    }

}
