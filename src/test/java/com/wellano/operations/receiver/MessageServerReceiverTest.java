/*
 * Robolectric tests that feed JPush custom messages to the app as the broadcast its receiver
 * listens for. Each test sends the message JSON through push, which runs the main looper so the
 * receivers finish before the asserts. The tests then check the effect chosen by messageType: a
 * notification for type 0, a RefreshDispatcher event for type 2 and a dialog on the front screen
 * for type 1.
 */
package com.wellano.operations.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelmelin.support.refresh.RefreshDispatcher;
import com.pelmelin.support.refresh.RefreshListener;
import com.pelmelin.support.refresh.RefreshType;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.LoginReigsterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** JPush custom messages reach the app as the JPush broadcast its receiver listens for. */
@RunWith(RobolectricTestRunner.class)
public class MessageServerReceiverTest {

    /**
     * The application context is used both to send the broadcasts and to fetch the notification
     * manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registered only for event type 3; received stays null until an event of that type reaches
     * it.
     */
    @RefreshType(type = 3)
    static class EquipmentListener implements RefreshListener {
        Integer received;

        @Override
        public void onEvent(int type, Object obj) {
            received = type;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    private void push(String json) {
        // The category must be the app's package, and the message JSON goes in the extra the
        // receiver reads.
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        intent.addCategory(app.getPackageName());
        intent.putExtra("cn.jpush.android.MESSAGE", json);
        app.sendBroadcast(intent);
        // Runs the queued receivers on the main looper, so their effects are in place when push
        // returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message(int type, String objectType) {
        // Only messageType and objectType vary between tests; the id, sender, title, content and
        // objectId are fixed.
        return "{\"id\":\"m1\",\"sender\":\"server\",\"title\":\"T\",\"messageType\":" + type
                + ",\"content\":\"text\",\"objectType\":\"" + objectType + "\",\"objectId\":\"7\"}";
    }

    @Test
    public void notificationMessageShowsANotificationAndAnUnparsablePayloadNone() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A payload that is not JSON posts no notification.
        push("not json");
        assertEquals(0, shadowOf(manager).size());
        push(message(0, ""));
        // Type 0 with an empty objectType posts exactly one notification.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void eventMessageReachesOnlyListenersOfThatEvent() {
        EquipmentListener listener = new EquipmentListener();
        RefreshDispatcher.getInstance().register(listener);
        // An order-state event is not type 3, so the equipment listener is not called.
        push(message(2, "UpdateOrderState"));
        assertNull(listener.received);
        push(message(2, "UpdateEquipment"));
        // UpdateEquipment arrives as event type 3.
        assertEquals(Integer.valueOf(3), listener.received);
        // The dispatcher is a singleton, so the listener is removed before the next test runs.
        RefreshDispatcher.getInstance().unregister(listener);
    }

    @Test
    public void dialogMessageShowsADialogOnTheScreenInFront() {
        // A screen must be in front for the type 1 dialog to appear on it.
        Robolectric.buildActivity(LoginReigsterActivity.class).setup();
        push(message(1, ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
