/*
 * Drives the geofencing path end to end under Robolectric. A fake Play Services broadcast goes to
 * GeofenceBroadcastReceiver, and the tests check which records the database holds, which EventBus
 * events arrive, whether the wake lock is released, and what sync uploads to a local HTTP server.
 * config writes the library's preferences directly, and events collects whatever the subscribers
 * and callbacks receive. unregister removes the registered subscriber after each test, so the
 * default EventBus never calls into a test that has finished.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.location.Location;
import android.os.*;

import com.dorbefen.locationmanager.adapter.*;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.*;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.google.android.gms.location.*;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An editor on the same preferences file that TSConfig reads. Each commit is synchronous, so
     * the next TSConfig call sees the new value.
     */
    private final SharedPreferences.Editor config = app.getSharedPreferences(TSConfig.PREFS, 0).edit();
    private final List<Object> events = new ArrayList<>();
    private Object subscriber;

    public class Subscriber {
        @Subscribe public void on(TSLocation location) { events.add(location); }
        @Subscribe public void on(GeofenceEvent event) { events.add(event); }
    }

    /**
     * Registering this subscriber is what makes the library post a PersistEvent instead of storing
     * the record, as persistEventSubscriberGetsTheRecordInsteadOfTheDatabase shows.
     */
    public class PersistSubscriber {
        @Subscribe public void on(PersistEvent event) { events.add(event); }
    }

    @After
    public void unregister() {
        if (subscriber != null) EventBus.getDefault().unregister(subscriber);
    }

    /** Play Services' geofencing broadcast, on known geofences "home" and "work", to the library's receiver. */
    private void transition(int transition, String... ids) {
        ContentValues known = new ContentValues();
        for (String id : new String[] {"home", "work"}) {
            known.put("identifier", id);
            // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so calling transition
            // repeatedly keeps exactly one row per identifier.
            TSDatabaseHelper.getInstance(app).getWritableDatabase().insertWithOnConflict("geofences", null, known, 5);
        }
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            Parcel p = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(52.5, 13.4, 100).setLoiteringDelay(0)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(p, 0);
            // Each geofence is written to a parcel and its bytes are added to the list, the form
            // in which GeofencingEvent.fromIntent reads the geofence_list extra.
            list.add(p.marshall());
        }
        Location location = new Location("fused");
        location.setLatitude(52.5);
        new GeofenceBroadcastReceiver().onReceive(app, new Intent()
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
    }

    private List<LocationModel> stored() {
        return LocationDAO.getInstance(app).all();
    }

    /**
     * Renders a record's geofence as "identifier action", for example "home ENTER", so one
     * assertEquals checks both fields.
     */
    private String geofence(JSONObject record) throws Exception {
        JSONObject g = record.getJSONObject("geofence");
        return g.getString("identifier") + " " + g.getString("action");
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, 10 ms apart, about five seconds in all. Each round runs the main
        // looper's queued work, because sync posts its callback there while the upload runs on
        // another thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertTaskEnds() {
        // Two seconds is far below MAX_TASK_MS, so a lock that is no longer held shows the task
        // was stopped rather than timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void transitionStoresAndPostsARecordPerKnownGeofence() throws Exception {
        EventBus.getDefault().register(subscriber = new Subscriber());
        // "unknown" has no row in geofences, so only home and work are stored, with work as the
        // second row.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "unknown", "work");
        List<LocationModel> records = stored();
        assertEquals(2, records.size());
        assertEquals("work ENTER", geofence(records.get(1).getJson()));
        // Three events arrive for the two known geofences. The test checks that the first is a
        // TSLocation and the second is the home GeofenceEvent.
        assertEquals(3, events.size());
        assertTrue(events.get(0) instanceof TSLocation);
        assertEquals("home ENTER", geofence(((GeofenceEvent) events.get(1)).getLocation().toJson()));
        // The lock is still held right after the broadcast, so the receiver's task is running when
        // transition returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTaskEnds();
    }

    @Test
    public void persistSettingsDecideWhatIsStored() throws Exception {
        config.putInt("maxRecordsToPersist", 0).commit();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home");
        config.putInt("maxRecordsToPersist", 1).putInt("persistMode", TSConfig.PERSIST_MODE_LOCATION).commit();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home");
        // The test expects nothing stored after both EXIT transitions: first with
        // maxRecordsToPersist 0, then with mode LOCATION, which rejects geofence records.
        assertEquals(0, stored().size());
        config.putInt("persistMode", TSConfig.PERSIST_MODE_GEOFENCE).commit();
        // With mode GEOFENCE and a limit of 1, both DWELL records pass shouldPersist, and the
        // count trim in LocationDAO.persist keeps only the later one, work.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "home", "work");
        assertEquals(1, stored().size());
        assertEquals("work DWELL", geofence(stored().get(0).getJson()));
    }

    @Test
    public void persistEventSubscriberGetsTheRecordInsteadOfTheDatabase() throws Exception {
        // params are set before the transition, so the PersistEvent carries them.
        config.putString("params", "{\"device\":\"d1\"}").commit();
        EventBus.getDefault().register(subscriber = new PersistSubscriber());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        PersistEvent event = (PersistEvent) events.get(0);
        assertEquals("d1", event.getParams().getString("device"));
        assertEquals("home ENTER", geofence(event.getLocation().toJson()));
        // Setting persist to false makes PersistenceGuard.canPersist false. The test expects no
        // second event and no stored row.
        config.putBoolean("persist", false).commit();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        assertEquals(1, events.size());
        // An empty table also shows the first record went to the subscriber and not into the
        // database.
        assertEquals(0, stored().size());
    }

    @Test
    public void activityResultGoesIntoTheNextRecord() throws Exception {
        // An Intent holding the extra that ActivityRecognitionResult.hasResult looks for, with
        // WALKING at confidence 80.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 80), 1000, 1000));
        // Starting the service stores WALKING as the latest activity, and the next record's
        // activity type then reads "walking".
        Robolectric.buildService(ActivityRecognitionService.class, result).create().startCommand(0, 1);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        assertEquals("walking", stored().get(0).getJson().getJSONObject("activity").getString("type"));
    }

    /**
     * The request bodies the local server received, in arrival order.
     */
    private final List<String> bodies = new ArrayList<>();

    private HttpServer server(int status) throws Exception {
        // Port 0 lets the system choose a free port, and the chosen port is written into the url
        // preference.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            // A length of -1 sends no response body, so the client gets only the status.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        config.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    @Test
    public void autoSyncUploadsStoredRecordsAndRemovesThem() throws Exception {
        HttpServer server = server(200);
        // With autoSync on, storing a record starts an upload without any call to sync. waitFor
        // then polls until the 200 answer has emptied the table.
        config.putBoolean("autoSync", true).putString("params", "{\"device\":\"d1\"}").commit();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        waitFor(() -> stored().isEmpty());
        server.stop(0);
        assertEquals(1, bodies.size());
        JSONObject body = new JSONObject(bodies.get(0));
        assertEquals("d1", body.getString("device"));
        // The body is the params object with the records added under location, so device and the
        // geofence record sit side by side.
        assertEquals("home ENTER", geofence(body.getJSONArray("location").getJSONObject(0)));
        assertTaskEnds();
    }

    @Test
    public void syncReportsFailureAndKeepsRecords() throws Exception {
        HttpServer server = server(500);
        TSSyncCallback callback = new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> locations) { events.add(locations); }
            @Override public void onFailure(String error) { events.add(error); }
        };
        // This first sync runs on an empty table, so it sends no request and reports success with
        // an empty list.
        BackgroundGeolocation.getInstance(app).sync(callback);
        waitFor(() -> events.size() == 1);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        // This second sync posts one record, gets a 500 answer, and reports "HTTP 500" while the
        // row stays in the table.
        BackgroundGeolocation.getInstance(app).sync(callback);
        waitFor(() -> events.size() == 2);
        server.stop(0);
        assertEquals(Arrays.asList(List.of(), "HTTP 500"), events);
        // Only one body in total confirms that the empty sync made no request.
        assertEquals(1, bodies.size());
        assertEquals(1, stored().size());
    }
}
