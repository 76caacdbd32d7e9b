/*
 * Robolectric tests of the Guopan user and payment plugins, run against one shared local game
 * server and the GPApi from GPApiFactory. Its setNextAnswer and setNextToken hooks pick the SDK's
 * next answers. Before each test GuopanWrapper is released and fresh callbacks record results as
 * "code:msg" in userResults and payResults. next waits for the oldest entry and removes it, idling
 * the main looper so posted results arrive. GPApiFactory returns one GPApi, so lastPayment,
 * lifecycle, the login count and unused queued answers carry over between tests.
 */
package com.elravik.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elravik.server.GameServerStub;
import com.flamingo.sdk.access.GPApi;
import com.flamingo.sdk.access.GPApiFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuopanPluginTest {
    private static final GameServerStub SERVER = new GameServerStub();
    /**
     * GPApiFactory always returns the same GPApi, so this is the object the hooks and the
     * assertions on lastPayment and lifecycle refer to.
     */
    private final GPApi sdk = GPApiFactory.getGPApi();
    private final List<String> userResults = new ArrayList<String>();
    private final List<String> payResults = new ArrayList<String>();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        SERVER.start();
    }

    @AfterClass
    public static void stopServer() {
        SERVER.stop();
    }

    @Before
    public void setUp() {
        // Released first so each test gets a fresh init. Without this, an adapter built after an
        // earlier test's init would get no init result.
        GuopanWrapper.release();
        // The result callbacks are static slots, so they are replaced on every run to point at
        // this test instance's lists.
        UserWrapper.setResultCallback((code, msg) -> userResults.add(code + ":" + msg));
        IAPWrapper.setResultCallback((code, msg) -> payResults.add(code + ":" + msg));
        // A real Activity is needed because the tests expect it to reach the SDK as the payment's
        // mCurrentActivity and as the first lifecycle argument.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The loop waits up to 5 s. The condition is checked once more after the loop, so a result
        // that lands at the deadline still passes, and a real timeout fails with "timed out".
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String next(List<String> results) throws InterruptedException {
        await(() -> !results.isEmpty());
        // remove(0) consumes results in arrival order, so consecutive calls to next read them in
        // sequence.
        return results.remove(0);
    }

    /**
     * Expects the init result and then the login result, both with the codes the plugin passes on
     * unchanged.
     */
    private UserGuopan loggedInUser() throws InterruptedException {
        UserGuopan user = new UserGuopan(activity);
        user.login();
        assertEquals("0:init success!", next(userResults));
        assertEquals("2:verified by Guopan", next(userResults));
        return user;
    }

    private static Hashtable<String, String> product(String id, String name) {
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", id);
        product.put("Product_Name", name);
        // A price of 0.001 and a count of 0 are out of range on purpose. paymentWhileLoggedIn
        // expects 0.01 and 1 to reach the SDK.
        product.put("Product_Price", "0.001");
        product.put("Product_Count", "0");
        return product;
    }

    @Test
    public void initReachesTheFirstAdapterOnly() throws Exception {
        new UserGuopan(activity);
        new IAPOnlineGuopan(activity);
        // Only the first adapter built receives init. The payment adapter gets nothing until
        // release lets a new init run, which it reports as 5.
        assertEquals("0:init success!", next(userResults));
        assertTrue(payResults.isEmpty());

        GuopanWrapper.release();
        new IAPOnlineGuopan(activity);
        assertEquals("5:init success!", next(payResults));
    }

    @Test
    public void initErrorReachesTheGame() throws Exception {
        // The same SDK failure maps differently per adapter. Init code 2 reaches the user side as
        // 1 "params error", while code 1 reaches the pay side as 6 "network error".
        sdk.setNextAnswer("initSdk", 2);
        new UserGuopan(activity);
        assertEquals("1:params error", next(userResults));

        GuopanWrapper.release();
        sdk.setNextAnswer("initSdk", 1);
        new IAPOnlineGuopan(activity);
        assertEquals("6:network error", next(payResults));
    }

    @Test
    public void loginTakesTheServersUid() throws Exception {
        UserGuopan user = loggedInUser();
        // The uid comes from the server and is built on the SDK's uin, for example uin "101" gives
        // "game_101".
        assertEquals("game_" + sdk.getLoginUin(), user.getUserID());
        assertTrue(user.isLogined());
    }

    @Test
    public void loginFailures() throws Exception {
        UserGuopan user = loggedInUser();
        sdk.setNextAnswer("login", 1);
        user.login();
        assertEquals("5:login fail!", next(userResults));
        assertFalse(user.isLogined());

        sdk.setNextAnswer("login", 2);
        user.login();
        assertEquals("6:login cancel", next(userResults));

        // An empty token is expected to fail the server's check with a message starting
        // "error_no=1001".
        sdk.setNextToken("");
        user.login();
        assertTrue(next(userResults).startsWith("5:error_no=1001"));

        // With the server down, post fails and the login ends in "5:getAccessToken onError". The
        // restart in finally keeps the server up for later tests.
        SERVER.stop();
        try {
            user.login();
            assertEquals("5:getAccessToken onError", next(userResults));
        } finally {
            SERVER.start();
        }
    }

    @Test
    public void accountSwitch() throws Exception {
        UserGuopan user = loggedInUser();
        String before = user.getUserID();
        // reLogin hands out a fresh uin, so the uid after the switch differs from the one before.
        user.accountSwitch();
        assertEquals("15:verified by Guopan", next(userResults));
        assertEquals("game_" + sdk.getLoginUin(), user.getUserID());
        assertNotEquals(before, user.getUserID());

        sdk.setNextAnswer("reLogin", 1);
        user.accountSwitch();
        assertEquals("16:accountSwitch fail!", next(userResults));
    }

    @Test
    public void sdkEvents() throws Exception {
        UserGuopan user = loggedInUser();
        // Raises the SDK's own logout event through the observer the plugin registered with it.
        sdk.innerEventObserver.onSdkLogout();
        assertEquals("7:logout success", next(userResults));
        assertFalse(user.isLogined());

        sdk.innerEventObserver.onSdkSwitchAccount();
        assertEquals("15:verified by Guopan", next(userResults));
    }

    @Test
    public void paymentWhileLoggedIn() throws Exception {
        loggedInUser();
        IAPOnlineGuopan iap = new IAPOnlineGuopan(activity);
        sdk.setNextAnswer("buy", 0);
        iap.payForProduct(product("gem", "Gem"));
        assertEquals("0:pay success!", next(payResults));
        assertEquals("gp_gem", sdk.lastPayment.mItemId);
        assertTrue(iap.getOrderId().startsWith("order"));
        assertEquals(iap.getOrderId(), sdk.lastPayment.mSerialNumber);
        assertEquals(0.01f, sdk.lastPayment.mItemPrice, 0f);
        assertEquals(1, sdk.lastPayment.mItemCount);
        assertSame(activity, sdk.lastPayment.mCurrentActivity);
    }

    @Test
    public void paymentOutcomes() throws Exception {
        // There is no login before paying, so the payment starts a login, and code 2 cancels it.
        UserGuopan user = new UserGuopan(activity);
        IAPOnlineGuopan iap = new IAPOnlineGuopan(activity);
        sdk.setNextAnswer("login", 2);
        iap.payForProduct(product("gem", "Gem"));
        assertEquals("1:login fail,msg:login cancel", next(payResults));

        // Here the login succeeds and buy gives its default answer, GPApi.UNPAID, leaving the user
        // logged in.
        iap.payForProduct(product("gem", "Gem"));
        assertEquals("1:pay fail ! " + GPApi.UNPAID, next(payResults));
        assertTrue(user.isLogined());

        sdk.setNextAnswer("buy", 4);
        iap.payForProduct(product("gem", "Gem"));
        assertEquals("2:pay cancel!", next(payResults));

        // lastPayment is reset so that await sees the new payment. Code 6 is expected to produce
        // no pay result at all.
        sdk.lastPayment = null;
        sdk.setNextAnswer("buy", 6);
        iap.payForProduct(product("gem", "Gem"));
        await(() -> sdk.lastPayment != null);
        assertTrue(payResults.isEmpty());

        // An empty name makes IAPWrapper.getOrderInfo return null, which the plugin reports as 4.
        iap.payForProduct(product("gem", ""));
        assertEquals("4:something is null", next(payResults));

        // A blank-space id is not empty, so it passes getOrderInfo. The failure comes afterwards,
        // as "1:status error".
        iap.payForProduct(product(" ", "Gem"));
        assertEquals("1:status error", next(payResults));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, PluginHelper.networkReachable returns false, which the plugin
        // reports as 3.
        shadowOf(manager).setActiveNetworkInfo(null);
        iap.payForProduct(product("gem", "Gem"));
        assertEquals("3:Network not available!", next(payResults));
    }

    @Test
    public void lifecycleReachesTheSdk() {
        new UserGuopan(activity);
        // Clearing drops the calls recorded by earlier tests, since the map lives on the shared
        // GPApi.
        sdk.lifecycle.clear();
        Intent data = new Intent();
        PluginWrapper.onPause();
        PluginWrapper.onResume();
        PluginWrapper.onActivityResult(7, Activity.RESULT_OK, data);
        assertArrayEquals(new Object[] {activity}, sdk.lifecycle.get("onPause"));
        assertArrayEquals(new Object[] {activity}, sdk.lifecycle.get("onResume"));
        // The tests expect the request code 7, RESULT_OK and the same Intent to reach the SDK
        // unchanged, after the activity.
        assertArrayEquals(new Object[] {activity, 7, Activity.RESULT_OK, data}, sdk.lifecycle.get("onActivityResult"));
    }
}
