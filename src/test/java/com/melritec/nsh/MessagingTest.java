/*
 * Checks the engine–host paths that mount no views: notification permission and posting, host
 * params and events, host handlers with their replies, and open-URL requests. Requests go in
 * either as op batches or as direct calls on the view. Answers are read back from the recorded
 * eventMap, hostReply and openUrlReply calls.
 */
package com.melritec.nsh;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The answer's values sit at index 5 of each eventMap record; index selects the nth
     * NOTIFICATION answer in the order recorded.
     */
    private static Object[] notification(int index) {
        return (Object[]) Engine.eventMaps(Native.NOTIFICATION).get(index)[5];
    }

    @Test
    public void notificationPermissionIsAnsweredAndAskedThroughTheResultsFragment() {
        NshView view = Engine.view();
        Activity activity = (Activity) view.getContext();
        // The first request is answered at once with 1.0 and "default". The second starts the
        // system permission prompt, so only one answer exists until the result arrives.
        new Engine.Batch().op(7, 0, 1, 0).op(7, 0, 2, 1).submit(view);
        assertArrayEquals(new Object[] {1.0, "default"}, notification(0));
        assertEquals(1, Engine.eventMaps(Native.NOTIFICATION).size());
        // The prompt appears as an activity started for result, carrying the requested permission
        // names.
        String[] asked = shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked);

        // The result comes back through a Fragment found by its tag, with 0x4f00 passed as the
        // request code and -1 as the grant result.
        Fragment results = activity.getFragmentManager().findFragmentByTag("com.melritec.nsh.Notifications");
        results.onRequestPermissionsResult(0x4f00, asked, new int[] {-1});
        assertArrayEquals(new Object[] {2.0, "denied"}, notification(1));
        // Once asked, asking again only answers.
        new Engine.Batch().op(7, 0, 3, 1).submit(view);
        assertArrayEquals(new Object[] {3.0, "denied"}, notification(2));

        // Once the permission is granted, the same kind of request answers "granted".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new Engine.Batch().op(7, 0, 4, 0).submit(view);
        assertArrayEquals(new Object[] {4.0, "granted"}, notification(3));
        view.destroy();
    }

    @Test
    public void notificationsAreShownAndCancelled() {
        NshView view = Engine.view();
        Activity activity = (Activity) view.getContext();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the permission, posting answers false with the request's 8.0 and shows nothing.
        new Engine.Batch().op(7, 1, 8, "first", "Hidden", "", 0).submit(view);
        assertArrayEquals(new Object[] {8.0, false}, notification(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The 3 from the first op ends up as the posted notification's number.
        new Engine.Batch().op(7, 4, 3).op(7, 1, 9, "order-7", "Order", "Shipped", 1).submit(view);
        assertArrayEquals(new Object[] {9.0, true}, notification(1));
        // The notification is looked up by the tag and id it was posted with, "order-7" and 1.
        Notification shown = shadowOf(manager).getNotification("order-7", 1);
        assertEquals("Order", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shipped", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.melritec.nsh.silent", shown.getGroup());
        assertEquals(3, shown.number);
        // The content intent carries the tag back in an extra for when the notification is tapped.
        assertEquals("order-7", shadowOf(shown.contentIntent).getSavedIntent()
                .getStringExtra("com.melritec.nsh.NOTIFICATION"));

        // Cancelling by tag alone removes it.
        new Engine.Batch().op(7, 2, "order-7").submit(view);
        assertNull(shadowOf(manager).getNotification("order-7", 1));
        view.destroy();
    }

    @Test
    public void hostCallsReachTheEngineAndAreAnsweredOnce() {
        NshView view = Engine.view();
        long engine = view.handle;
        // Params and event payloads reach the engine as JSON text, as the recorded strings show.
        assertTrue(view.setParams(Map.of("user", "ann")));
        assertArrayEquals(new Object[] {"setHostParams", engine, "{\"user\":\"ann\"}"}, Engine.last("setHostParams"));
        assertTrue(view.send("ping", List.of(1, "two")));
        assertArrayEquals(new Object[] {"sendHostEvent", engine, "ping", "[1,\"two\"]"}, Engine.last("sendHostEvent"));

        List<Object> payloads = new ArrayList<>();
        List<NshHostReply> replies = new ArrayList<>();
        // The handler keeps payload and reply so the test can answer after the call returns.
        view.handle("lookup", (payload, reply) -> {
            payloads.add(payload);
            replies.add(reply);
        });
        assertArrayEquals(new Object[] {"setHostHandler", engine, "lookup", true}, Engine.last("setHostHandler"));
        // 77L names the pending request; its reply is recorded with that value at index 1.
        view.hostMessage("lookup", "{\"key\":\"k\"}", 77L);
        Engine.idle();
        // The JSON payload is parsed into a Map before the handler sees it.
        assertEquals(List.of(Map.of("key", "k")), payloads);
        replies.get(0).resolve(Map.of("value", 1));
        // The reject after resolve is dropped: exactly one hostReply is recorded, with a null
        // error and the JSON result.
        replies.get(0).reject("too late");
        assertEquals(1, Engine.calls("hostReply").size());
        assertArrayEquals(new Object[] {"hostReply", 77L, null, "{\"value\":1}"}, Engine.last("hostReply"));

        // A name with no handler is rejected at once, with an error naming it and a null result.
        view.hostMessage("nobody", "null", 78L);
        Engine.idle();
        Object[] rejected = Engine.last("hostReply");
        assertEquals(78L, rejected[1]);
        assertTrue(((String) rejected[2]).contains("nobody"));
        assertNull(rejected[3]);

        view.destroy();
        // After destroy, send and setParams return false instead of reaching the engine.
        assertFalse(view.send("ping", null));
        assertFalse(view.setParams(null));
    }

    @Test
    public void openUrlRequestsAreAnsweredOnceByTheHandler() {
        NshView view = Engine.view();
        // With no handler set, a request is answered false.
        view.openUrlMessage("https://a.example", 5L);
        Engine.idle();
        assertArrayEquals(new Object[] {"openUrlReply", 5L, false}, Engine.last("openUrlReply"));

        view.setOpenUrlHandler(url -> url.startsWith("https:"));
        assertArrayEquals(new Object[] {"setOpenUrlHandler", view.handle, true}, Engine.last("setOpenUrlHandler"));
        view.openUrlMessage("https://b.example", 6L);
        Engine.idle();
        assertArrayEquals(new Object[] {"openUrlReply", 6L, true}, Engine.last("openUrlReply"));

        view.setOpenUrlHandler(url -> {
            throw new IllegalStateException("no browser");
        });
        view.openUrlMessage("https://c.example", 7L);
        // The handler's exception surfaces from the looper, yet the request was still answered
        // false, so each request gets exactly one reply.
        assertThrows(IllegalStateException.class, Engine::idle);
        assertArrayEquals(new Object[] {"openUrlReply", 7L, false}, Engine.last("openUrlReply"));
        assertEquals(3, Engine.calls("openUrlReply").size());
    }
}
