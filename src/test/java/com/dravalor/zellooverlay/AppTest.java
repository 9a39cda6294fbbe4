/*
 * Drives the app's settings activity, overlay service and notification handler through
 * Robolectric. Each behaviour is checked by the state it leaves behind: saved preferences, windows
 * in the shadow window manager, posted notifications, broadcasts and service start or stop
 * requests. The helpers share that shadow state. running() sets which services ActivityManager
 * reports, and the tests expect a restart only while overlay_service is reported. started()
 * consumes the next start request and creates the service by hand. Services are created and
 * destroyed only explicitly, so a restarted overlay leaves its old window listed and window()
 * takes the newest one.
 */
package com.dravalor.zellooverlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job of the app, as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app reads and writes. Robolectric starts each test with it empty,
     * so defaults apply unless a test writes values first.
     */
    private final SharedPreferences sp =
            app.getSharedPreferences("com.dravalor.zellooverlay.preferences", Context.MODE_PRIVATE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** MainActivity as the manifest's launcher intent starts it. */
    private MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher names any other activity, so every test reaches
        // the screen a user would open.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the views already show the saved state when a
        // test reads them.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Tells Robolectric's ActivityManager which services run. */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        // Replaces the whole list on each call, so running() with no arguments reports that
        // nothing runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** overlay_service built from the next intent that the app started. */
    private ServiceController<overlay_service> started() {
        // Each call consumes one queued start request, so one stop-then-start check pairs with
        // exactly one call.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(overlay_service.class.getName(), intent.getComponent().getClassName());
        // Only create() runs, never onStartCommand, so the window and notification checked later
        // must come from onCreate.
        return Robolectric.buildService(overlay_service.class, intent).create();
    }

    private void assertStopped() {
        assertEquals(overlay_service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The service toggle switched on, with the overlay it starts. */
    private ServiceController<overlay_service> overlayOn(MainActivity a) {
        // Reported as running before the click, so the toggle reads as on and later setting
        // changes trigger a restart.
        running(overlay_service.class);
        a.findViewById(R.id.toggleService).performClick();
        return started();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private ImageView window() {
        // The last added view. Earlier overlays stay listed because the replaced services are
        // never destroyed here.
        return (ImageView) windows().get(windows().size() - 1);
    }

    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static int icon(ImageView v) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void clickText(MainActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match and throws if no view shows that text.
        found.get(0).performClick();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Every push-to-talk broadcast must carry com.zello.stayHidden set to true, and this is
        // checked before the action is returned.
        assertTrue(last.getBooleanExtra("com.zello.stayHidden", false));
        return last.getAction();
    }

    private static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void settingsScreenShowsSavedState() {
        // Another service runs here, so the unchecked toggle shows that it reflects
        // overlay_service alone.
        running(notifications.NotificationActionService.class);
        MainActivity a = open();
        assertEquals("Size: 150", ((TextView) a.findViewById(R.id.seekVal)).getText().toString());
        assertEquals(150, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
        assertFalse(((ToggleButton) a.findViewById(R.id.toggleLock)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.toggleService)).isChecked());

        // commit() writes synchronously, so the next activity reads 80 and locked.
        sp.edit().putInt("size", 80).putBoolean("locked", true).commit();
        running(overlay_service.class);
        a = open();
        assertEquals("Size: 80", ((TextView) a.findViewById(R.id.seekVal)).getText().toString());
        assertEquals(80, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleLock)).isChecked());
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleService)).isChecked());
    }

    @Test
    public void serviceToggleStartsAndStopsOverlay() {
        sp.edit().putString("icon", "icon_blue").putInt("size", 120).putInt("x", 30).putInt("y", 40).commit();
        MainActivity a = open();
        ToggleButton toggle = a.findViewById(R.id.toggleService);
        ServiceController<overlay_service> service = overlayOn(a);
        assertTrue(toggle.isChecked());
        ImageView overlay = window();
        assertEquals(R.drawable.icon_blue, icon(overlay));
        // One size value sets both the width and the height.
        assertEquals(120, params(overlay).width);
        assertEquals(120, params(overlay).height);
        assertEquals(30, params(overlay).x);
        assertEquals(40, params(overlay).y);
        // The overlay's notification is posted under id 1.
        Notification n = shadowOf(notifications).getNotification(1);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("OPTIONS", n.actions[0].title.toString());
        assertEquals("EXIT", n.actions[1].title.toString());

        // The running list is cleared first, so the click is seen as turning the overlay off.
        running();
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertStopped();
        // stopService only records a request. destroy() runs onDestroy, which must remove the
        // window and cancel the notification.
        service.destroy();
        assertFalse(windows().contains(overlay));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void sizeSliderSavesOnReleaseAndRestartsRunningOverlay() {
        MainActivity a = open();
        SeekBar bar = a.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // setProgress fires only onProgressChanged, so the start and end of a drag are called by
        // hand around it.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(90);
        assertEquals("Size: 90", ((TextView) a.findViewById(R.id.seekVal)).getText().toString());
        // During a drag only the label changes, and nothing is saved before release.
        assertFalse(sp.contains("size"));
        drag.onStopTrackingTouch(bar);
        assertEquals(90, sp.getInt("size", 0));
        // With no overlay running, release saves the size without stopping or starting anything.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());

        overlayOn(a);
        bar.setProgress(200);
        drag.onStopTrackingTouch(bar);
        assertStopped();
        // The restart is a stop followed by a fresh start that uses the new size of 200.
        started();
        assertEquals(200, params(window()).width);

        // Reopened while the overlay runs: a tap with no move keeps the size and still restarts.
        a = open();
        bar = a.findViewById(R.id.seekBar);
        drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        assertEquals(200, sp.getInt("size", 0));
        assertStopped();
        started();
    }

    @Test
    public void lockedOverlayStaysPutUntilUnlocked() {
        MainActivity a = open();
        a.findViewById(R.id.toggleLock).performClick();
        assertTrue(sp.getBoolean("locked", false));
        overlayOn(a);
        ImageView overlay = window();
        // Positions start at 0 because no x or y is saved yet.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_MOVE, 60, 70);
        // While locked, a move neither moves the window nor saves a position.
        assertEquals(0, params(overlay).x);
        assertFalse(sp.contains("x"));

        // The service reads the lock on each move: no restart is needed.
        a.findViewById(R.id.toggleLock).performClick();
        assertFalse(sp.getBoolean("locked", true));
        touch(overlay, MotionEvent.ACTION_MOVE, 60, 70);
        // The press at x 10 from before the unlock still counts: 0 + (60 - 10) = 50.
        assertEquals(50, params(overlay).x);
    }

    @Test
    public void iconChoicesSaveAndRestartRunningOverlay() {
        MainActivity a = open();
        clickText(a, "Blue");
        assertEquals("icon_blue", sp.getString("icon", null));
        // Choosing an icon while nothing runs only saves the choice.
        assertNull(shadowOf(app).getNextStartedService());

        overlayOn(a);
        assertEquals(R.drawable.icon_blue, icon(window()));
        clickText(a, "Green");
        assertEquals("icon_green", sp.getString("icon", null));
        assertStopped();
        started();
        assertEquals(R.drawable.icon_green, icon(window()));
    }

    @Test
    public void pressTalksUntilRelease() {
        overlayOn(open());
        ImageView overlay = window();
        // Green is the icon used when none is saved.
        assertEquals(R.drawable.icon_green, icon(overlay));
        // Pressing swaps to the red icon and broadcasts the down action. Releasing swaps back and
        // broadcasts up.
        touch(overlay, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(R.drawable.icon_red, icon(overlay));
        assertEquals("com.zello.ptt.down", lastBroadcast());
        touch(overlay, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(R.drawable.icon_green, icon(overlay));
        assertEquals("com.zello.ptt.up", lastBroadcast());
    }

    @Test
    public void dragMovesOverlayAndNewOverlayOpensThere() {
        MainActivity a = open();
        ServiceController<overlay_service> service = overlayOn(a);
        ImageView overlay = window();
        touch(overlay, MotionEvent.ACTION_DOWN, 40, 40);
        touch(overlay, MotionEvent.ACTION_MOVE, 70, 100);
        // The start position of 0 plus the finger's offset from the press: 70 - 40 = 30 and 100 -
        // 40 = 60. Each move also saves the new position.
        assertEquals(30, params(overlay).x);
        assertEquals(60, params(overlay).y);
        assertEquals(30, sp.getInt("x", 0));
        assertEquals(60, sp.getInt("y", 0));

        // Offsets count from the press, not from the last move.
        touch(overlay, MotionEvent.ACTION_MOVE, 50, 50);
        // 0 + (50 - 40) = 10, and y likewise ends at 0 + (50 - 40) = 10.
        assertEquals(10, params(overlay).x);

        running();
        a.findViewById(R.id.toggleService).performClick();
        service.destroy();
        overlayOn(a);
        // The new service opens at the last saved position, 10 and 10.
        assertEquals(10, params(window()).x);
        assertEquals(10, params(window()).y);
    }

    @Test
    public void notificationOpensOptionsAndExitEndsTheApp() {
        overlayOn(open());
        Notification n = shadowOf(notifications).getNotification(1);
        // Both the notification body and the OPTIONS action open the settings screen.
        assertEquals(MainActivity.class.getName(), saved(n.contentIntent).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), saved(n.actions[0].actionIntent).getComponent().getClassName());
        // The EXIT action's intent targets the handler service, so building the service from it
        // hands the handler that same intent.
        Intent exit = saved(n.actions[1].actionIntent);
        notifications.NotificationActionService handler =
                Robolectric.buildService(notifications.NotificationActionService.class, exit).create().get();

        // A copy with a different action must be ignored: the notification stays and no stop is
        // requested.
        handler.onHandleIntent(new Intent(exit).setAction("other"));
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(app).getNextStoppedService());

        // Turns System.exit into a SecurityException carrying the status, so the handler's exit
        // can be checked without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps other calls working and lets the finally block
            // remove this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.onHandleIntent(exit);
            fail("EXIT did not end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Always removed, so later tests run without it.
            System.setSecurityManager(null);
        }
        // The notification is gone and a stop was requested, even though the exit call threw.
        assertNull(shadowOf(notifications).getNotification(1));
        assertStopped();
    }
}
