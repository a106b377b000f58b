/*
 * Drives the TowerGame activity under Robolectric and checks its effects through Android shadows
 * and through the messages the stub SDKs and the stub Lua bridge write to ShadowLog. Each test
 * starts from launch(), which resets the static flags the tests change and runs the activity up to
 * resumed. Results that may be logged later are read with await, which polls the log, while count
 * reads the log at once. The HTTP tests use a local server whose response text lives in a field,
 * so a test can change it between requests.
 */
package com.fenrotix.TowerGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.keepme.pay.PayMgr;
import com.melroren.towergame.egame.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TowerGameTest {
    /**
     * Kept so the lifecycle test can pause, resume and destroy the same activity that launch()
     * created.
     */
    private ActivityController<TowerGame> controller;
    private TowerGame game;
    /**
     * Set only by serve, so it stays null in tests without a server and stopServer checks for
     * that.
     */
    private HttpServer server;
    /**
     * Read by the handler on every request, not when the server starts, so a test can give a new
     * response by assigning it between calls.
     */
    private String body;

    @Before
    public void launch() {
        // These fields are static and outlive a test: simOperatorGivesChannelAndVersion raises the
        // version to 3, and the pay tests flip paid and musicAble, so without this reset the
        // results would depend on test order.
        TowerGame.nVersion = 2;
        PayMgr.paid = false;
        PayMgr.musicAble = true;
        // setup() runs create, start and resume, so the wake lock is held and the SDK init calls
        // are logged before any test body runs.
        controller = Robolectric.buildActivity(TowerGame.class).setup();
        game = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Only the host is cleared, because the JDK ignores http.proxyPort when no proxy host is
        // set.
        System.clearProperty("http.proxyHost");
    }

    /**
     * Polls every 50 ms for at most 100 tries, about 5 seconds, and then returns the last value,
     * which is still null on a timeout, so the caller's assert fails instead of hanging.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int tries = 0; tries < 100 && value.get() == null; tries++) Thread.sleep(50);
        return value.get();
    }

    /**
     * Returns the text after the prefix in the first matching message. "lua 5: {\"level\":7}" with
     * prefix "lua 5: " gives {"level":7}, and a message equal to the prefix gives "", which is why
     * the PayMgr "init" check expects an empty string.
     */
    private static String logged(String tag, String prefix) throws InterruptedException {
        return await(() -> ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(prefix))
                .map(item -> item.msg.substring(prefix.length())).findFirst().orElse(null));
    }

    /**
     * Does not wait, so it is used for calls that log at once, or for an absence checked after
     * some other awaited message.
     */
    private static long count(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    private static String lua(int id) throws InterruptedException {
        return logged("Cocos2dxLuaJavaBridge", "lua " + id + ": ");
    }

    /**
     * Port 0 lets the OS pick a free port. Every path answers 200 with the current body except
     * "/missing", which answers 404.
     */
    private String serve(String response) throws Exception {
        body = response;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length header is the UTF-8 byte count, not the character count: each 塔 is 3
            // bytes.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets both the WifiManager switch and each NetworkInfo state, so a test can separate Wi-Fi
     * being enabled from it being connected.
     */
    private void setNetwork(boolean wifi, boolean mobile) {
        ((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
                .setConnectionStatus(wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))
                .setConnectionStatus(mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void setSim(String operator) {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    @Test
    public void launchShowsTheEngineViewKeepsTheScreenOnAndStartsTheSdks() throws Exception {
        assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(game.getString(R.string.app_name), game.getTitle().toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Empty because the PayMgr stub logs exactly "init".
        assertEquals("", logged("PayMgr", "init"));
        assertEquals("YOUR_TALKINGDATA_APP_ID channel mobile platform 1", logged("TalkingDataGA", "init "));
        assertNotNull(logged("cocos2dlua", "updateFile"));
    }

    @Test
    public void simOperatorGivesChannelAndVersion() throws Exception {
        // Both 46000 and 46002 give 0, 46001 gives 1, 46003 gives 2, and an operator outside the
        // list, 310260, gives -1.
        String[] operators = {"46000", "46002", "46001", "46003", "310260"};
        int[] codes = {0, 0, 1, 2, -1};
        for (int i = 0; i < operators.length; i++) {
            setSim(operators[i]);
            assertEquals(operators[i], codes[i], TowerGame.getSimOperator(game));
        }
        assertEquals(2, TowerGame.getTowerGameVersion());
        // initTalkData leaves the version at 2 for 46001 and raises it to 3 for 46003, while the
        // TalkingData channel changes to liantong and then to dianxin.
        setSim("46001");
        game.initTalkData();
        assertEquals(2, TowerGame.getTowerGameVersion());
        setSim("46003");
        game.initTalkData();
        assertEquals(3, TowerGame.getTowerGameVersion());
        assertNotNull(logged("TalkingDataGA", "init YOUR_TALKINGDATA_APP_ID channel liantong"));
        assertNotNull(logged("TalkingDataGA", "init YOUR_TALKINGDATA_APP_ID channel dianxin"));
    }

    @Test
    public void pauseResumeAndDestroyReachWakeLockAndSdks() throws Exception {
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, count("PayMgr", "onPause"));
        assertEquals(1, count("TalkingDataGA", "session pause"));
        // The resume count is 2 because setup() already resumed once during launch.
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, count("TalkingDataGA", "session resume"));
        Debug.startMethodTracing(); // Android ignores onDestroy's stop without a start; Robolectric's Debug throws
        controller.pause().stop().destroy();
        assertEquals(1, count("PayMgr", "onDestroy"));
    }

    @Test
    public void checkConnectNeedsWifiOrMobileData() {
        // True with no change, since Robolectric's default network state counts as connected.
        assertTrue(TowerGame.checkConnect());
        setNetwork(false, false);
        assertFalse(TowerGame.checkConnect());
        setNetwork(false, true);
        assertTrue(TowerGame.checkConnect());
        setNetwork(true, false);
        assertTrue(TowerGame.checkConnect());
        setNetwork(false, false);
        ((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        assertFalse(TowerGame.checkConnect()); // Wi-Fi on but not connected
        setNetwork(true, false);
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(TowerGame.checkConnect()); // a Wi-Fi-only device has no mobile network
    }

    @Test
    public void httpGetHandsTheBodyOrAnErrorToLua() throws Exception {
        // The response is read as a body, not parsed, so any text reaches Lua unchanged. A 404 or
        // a URL that cannot be parsed gives {"event_code":2}.
        String url = serve("{\"level\":7}");
        TowerGame.httpGet(url + "/config", 5);
        assertEquals("{\"level\":7}", lua(5));
        TowerGame.httpGet(url + "/missing", 6);
        assertEquals("{\"event_code\":2}", lua(6));
        TowerGame.httpGet("not a url", 7);
        assertEquals("{\"event_code\":2}", lua(7));
        body = "{\"name\":\"" + "塔".repeat(200) + "\"}"; // characters across the 512-byte reads
        // The prefix {"name":" takes 9 bytes, so the first 512-byte read ends 2 bytes into the
        // 168th character. The assert holds only if the bytes are joined before they are decoded.
        TowerGame.httpGet(url + "/config", 8);
        assertEquals(body, lua(8));
    }

    @Test
    public void updateActivityDownloadsOnlyANewVersion() throws Exception {
        String url = serve("{\"event_code\":0,\"activity_version\":\"5\",\"title\":\"" + "塔".repeat(200) + "\"}");
        TowerGame.updateActivity(url + "/activity", "4", 1);
        assertEquals(body, lua(1));
        assertEquals(url + "/media/bin/5-4.bin", logged("cocos2dlua", "downloadActivity "));
        // An equal version (5 against 5) and an empty activity_version both skip the download, so
        // the total stays at 1.
        TowerGame.updateActivity(url + "/activity", "5", 2);
        assertEquals(body, lua(2));
        body = "{\"event_code\":0,\"activity_version\":\"\"}";
        TowerGame.updateActivity(url + "/activity", "4", 3);
        assertEquals(body, lua(3));
        assertEquals(1, count("cocos2dlua", "downloadActivity"));
        System.setProperty("http.proxyHost", "127.0.0.1"); // reaches the local server for a URL without a port
        // The server answers any path, so the request and the download for activity.test both
        // reach it. The logged URL shows that a URL with no port is given ":80" explicitly.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        body = "{\"event_code\":0,\"activity_version\":\"5\"}";
        TowerGame.updateActivity("http://activity.test/activity", "4", 4);
        assertEquals(body, lua(4));
        assertEquals(":80/media/bin/5-4.bin", logged("cocos2dlua", "downloadActivity http://activity.test"));
    }

    @Test
    public void updateActivityAnswersErrorCodes() throws Exception {
        // A response that is not JSON and a URL that cannot be parsed both give event_code 2. With
        // no network the call answers event_code 1.
        String url = serve("<html>not json</html>");
        TowerGame.updateActivity(url + "/activity", "4", 1);
        assertEquals("{\"event_code\":2}", lua(1));
        TowerGame.updateActivity("not a url", "4", 2);
        assertEquals("{\"event_code\":2}", lua(2));
        setNetwork(false, false);
        TowerGame.updateActivity(url + "/activity", "4", 3);
        assertEquals("{\"event_code\":1}", lua(3));
    }

    @Test
    public void setNetWorkOpensSettings() {
        TowerGame.setNetWorkByLua("");
        // The argument passed here is "" and the result is the general Settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void vibratorRunsForOneSecond() {
        TowerGame.setMoblieVibratorByLua("hit");
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration runs for 1000 ms for the argument "hit".
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void musicFlagIsZeroWhenMusicIsOff() throws Exception {
        // With music on, callback 8 gets nothing. Its absence is checked only after lua(9) has
        // been awaited, so a late message for 8 would have had time to appear.
        gameSdk.getMusicFlag("", 8);
        PayMgr.musicAble = false;
        gameSdk.getMusicFlag("", 9);
        assertEquals("0", lua(9));
        assertEquals(0, count("Cocos2dxLuaJavaBridge", "lua 8"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        // The PayMgr stub answers payFail with NOT_PAID, which Lua sees as "failed_" and the
        // player sees as a failure toast.
        gameSdk.getBillingRequest("5", 0, 10);
        assertEquals("failed_", lua(10));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseSucceeds() throws Exception {
        // With paid set, the stub calls paySuccess instead.
        PayMgr.paid = true;
        gameSdk.getBillingRequest("5", 0, 11);
        assertEquals("success", lua(11));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreGameAsksThePaySdk() throws Exception {
        gameSdk.moreGame();
        assertEquals("", logged("PayMgr", "more games page"));
    }

    @Test
    public void cancelledExitKeepsTheGame() throws Exception {
        gameSdk.exitGame("", 12);
        // Awaited because the dialog may be shown after exitGame returns.
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The negative button passes flag 1 to the exit callback, so the game shows a toast, sends
        // nothing to callback 12 and keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("取消退出", await(ShadowToast::getTextOfLatestToast));
        assertEquals(0, count("Cocos2dxLuaJavaBridge", "lua 12"));
        assertFalse(game.isFinishing());
    }
}
