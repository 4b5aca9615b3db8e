package com.lansator.edgelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part that Robolectric leaves out: it hands the service starts that the app
 * made on to the app's started services, as Android would, and lists the windows they added.
 */
public final class AppHost {
    public static final Intent MAIL = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Main");

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotificationService> service;
    private ServiceController<KeyAccessibilityService> accessibility;
    private int startId;

    /** Robolectric keeps the app's statics from test to test: each host starts as a new process. */
    public AppHost() {
        NotificationService.tileLauncher = null;
        NotificationService.tileCache = null;
    }

    /** Runs the main looper, then every service start made meanwhile, until none is left. */
    public void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (target.equals(NotificationService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(NotificationService.class).create();
                }
                service.withIntent(next).startCommand(0, ++startId);
            } else if (target.equals(KeyAccessibilityService.class.getName())) {
                if (accessibility == null) {
                    accessibility = Robolectric.buildService(KeyAccessibilityService.class).create();
                }
                accessibility.withIntent(next).startCommand(0, ++startId);
            }
        }
    }

    /** The accessibility service that the app's starts reached, once one has. */
    public KeyAccessibilityService accessibility() {
        return accessibility.get();
    }

    /** A slot's row of registered_app, as the launcher reads it; null when the slot has none. */
    public static ContentValues slot(int localIndex) {
        AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        try (android.database.Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM registered_app WHERE local_index = ?", new String[]{String.valueOf(localIndex)})) {
            ContentValues row = new ContentValues();
            if (!c.moveToFirst()) {
                return null;
            }
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        } finally {
            helper.close();
        }
    }

    /** Sends the service an action, as the app's own components do. */
    public void send(Intent intent) {
        app.startService(intent.setClass(app, NotificationService.class));
        settle();
    }

    public void send(String action) {
        send(new Intent(action));
    }

    /** Stores a slot as the settings pages do. */
    public static void putSlot(int localIndex, String name, Intent intent, int needConfirmation) {
        ContentValues values = new ContentValues();
        values.put("local_index", localIndex);
        values.put("app_name", name);
        values.put("intent", intent.toUri(0));
        values.put("needConfirmation", needConfirmation);
        AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().insert("registered_app", null, values);
        helper.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putBoolean("edgelauncher_db_updated_flag", true).commit();
    }

    /** Turns the service on, as the settings switch leaves it. */
    public void startService() {
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putBoolean("service_launcher_start", true).putBoolean("checked_start", true).commit();
        send("start_launcher_service");
    }

    /** The windows added through the window manager, oldest first. */
    public static List<View> windows() {
        Context app = RuntimeEnvironment.getApplication();
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    /** The added windows of the given class. */
    public static <T extends View> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View v : windows()) {
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
        }
        return found;
    }
}
