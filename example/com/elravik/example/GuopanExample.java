/*
 * Runs a whole game session under Robolectric against a local GameServerStub: it builds
 * GameActivity, logs in, pays twice, switches account, then pauses and resumes. GameActivity's
 * onCreate installs the user and pay result callbacks and creates both plugins, and its lifecycle
 * overrides hand each event to PluginWrapper. Both callbacks go through print, which bumps the
 * shared counter sResults. step watches that counter, idling the main looper until a new result
 * arrives. The server is stopped in finally, so a step that throws still releases it.
 */
package com.elravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elravik.framework.IAPOnlineGuopan;
import com.elravik.framework.IAPWrapper;
import com.elravik.framework.PluginWrapper;
import com.elravik.framework.UserGuopan;
import com.elravik.framework.UserWrapper;
import com.elravik.server.GameServerStub;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: an Activity that hosts the Guopan plugins, logs in, pays, switches
 * account and hands on its lifecycle. Run: mvn -q test -Dtest=GuopanExample
 */
@RunWith(RobolectricTestRunner.class)
public class GuopanExample {
    /**
     * Number of results printed so far. It is static so the callbacks set in onCreate and the wait
     * loop in step read the same counter.
     */
    private static int sResults = 0;

    /**
     * The fields stay package-private so that play can call the plugins directly through
     * game.get().
     */
    public static class GameActivity extends Activity {
        UserGuopan mUser;
        IAPOnlineGuopan mIAP;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The callbacks are set before the plugins are built, so results of the SDK init that
            // UserGuopan's constructor starts already have a receiver.
            UserWrapper.setResultCallback((code, msg) -> print("user result " + code + ": " + msg));
            IAPWrapper.setResultCallback((code, msg) -> print("pay result " + code + ": " + msg));
            // Both plugins take this Activity as their Context.
            mUser = new UserGuopan(this);
            mIAP = new IAPOnlineGuopan(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Each override calls super first and then PluginWrapper, which does nothing while no
            // plugin has registered for lifecycle events.
            PluginWrapper.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            PluginWrapper.onPause();
        }

        @Override
        protected void onStop() {
            super.onStop();
            PluginWrapper.onStop();
        }

        @Override
        protected void onRestart() {
            super.onRestart();
            PluginWrapper.onRestart();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            PluginWrapper.onDestroy();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            PluginWrapper.onNewIntent(intent);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            PluginWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static void print(String line) {
        // Both result callbacks end here, so every user or pay result counts exactly once toward
        // step's wait.
        sResults++;
        System.out.println(line);
    }

    /** Runs one step of the game and idles the main looper until its result has come. */
    private static void step(String what, Runnable action) throws InterruptedException {
        System.out.println("> " + what);
        int before = sResults;
        action.run();
        // The loop waits at most 500 rounds of 10 ms, about 5 s, and returns quietly on timeout
        // instead of failing. idle() runs the tasks queued on the main looper, which is where
        // PluginHelper.post delivers HTTP answers. Any new result ends the wait, including one
        // left over from an earlier action.
        for (int i = 0; i < 500 && sResults == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The table holds all four fields that IAPWrapper.getOrderInfo requires. An empty name makes
     * getOrderInfo return null, and the second payment relies on that.
     */
    private static Hashtable<String, String> product(String name) {
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", "gem_pack");
        product.put("Product_Name", name);
        product.put("Product_Price", "6.00");
        product.put("Product_Count", "1");
        return product;
    }

    @Test
    public void play() throws Exception {
        // Sends android.util.Log output, including PluginHelper.LogD and LogE, to standard output.
        ShadowLog.stream = System.out;
        GameServerStub server = new GameServerStub();
        // The server is started before the activity exists, so it is already up when a plugin
        // first posts to it.
        server.start();
        try {
            System.out.println("> start the game");
            // setup() drives create, start and resume, so onCreate builds the plugins and onResume
            // already passes through PluginWrapper.
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            GameActivity activity = game.get();
            step("login", activity.mUser::login);
            // Prints whatever uid the user plugin holds once the login step has returned.
            System.out.println("uid " + activity.mUser.getUserID());
            step("pay for a gem pack", () -> activity.mIAP.payForProduct(product("Gem pack")));
            // With an empty Product_Name, getOrderInfo yields null. The plugin tests expect
            // "4:something is null" for this case.
            step("pay for a product with no name", () -> activity.mIAP.payForProduct(product("")));
            step("switch account", activity.mUser::accountSwitch);
            System.out.println("uid " + activity.mUser.getUserID());
            System.out.println("> pause and resume");
            // No step is used here, because pause and resume produce no result to wait for. They
            // only travel through the overrides to PluginWrapper.
            game.pause().resume();
        } finally {
            // Stopping the server in finally releases it even when a step or the activity setup
            // throws.
            server.stop();
        }
    }
}
