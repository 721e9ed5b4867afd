/*
 * Turns a Play services geofencing event into logged, broadcast and stored location records, then
 * ends the background task it was started under. The constructor handles the event at once:
 * onGeofenceEvent picks a sound and label from the transition type, logs the triggering geofences,
 * and adds config and sticky-broadcast values to the triggering location through addStateExtras.
 * It posts that location on the default EventBus, then builds and posts a GeofenceEvent for each
 * triggering geofence found in GeofenceDAO. persistLocation stores each event's location, and
 * every path ends in stopTaskAfter, which releases taskId after a delay.
 */
package com.dorbefen.locationmanager.e;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.b.PersistenceGuard;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String TAG = com.dorbefen.tslocationmanager.Application.b("");

    /**
     * Held so the delayed runnable in stopTaskAfter can still reach the context and task id after
     * the constructor returns.
     */
    private Context context;
    private int taskId;

    /**
     * All work runs inside the constructor, so fields must be assigned before onGeofenceEvent is
     * called.
     */
    public GeofenceHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        onGeofenceEvent(geofencingEvent);
    }
    /**
     * Posts on the main looper whatever thread calls it, so the stop runs after ms milliseconds
     * even from a sync callback; each call schedules its own stop.
     */
    private void stopTaskAfter(long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + com.dorbefen.tslocationmanager.Application.b(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, ms);
    }

    private void addStateExtras(Location location) {
        Bundle extras   = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        // A location with no extras gets a fresh Bundle, which is attached again by setExtras at
        // the end.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(com.dorbefen.tslocationmanager.Application.b(""), com.dorbefen.tslocationmanager.Application.b(""));

        extras.putFloat(com.dorbefen.tslocationmanager.Application.b(""), config.getOdometer());
        // Registering a null receiver only reads the current sticky broadcast for the filter and
        // leaves nothing registered; a null result skips the three values below.
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter(com.dorbefen.tslocationmanager.Application.b("")));
        if (batteryStatus != null) {
            // The float cast comes before the division, so two int extras such as 50 and 100 give
            // 0.5 instead of integer division giving 0.
            float batteryLevel = (float)batteryStatus.getIntExtra(com.dorbefen.tslocationmanager.Application.b(""), -1) / batteryStatus.getIntExtra(com.dorbefen.tslocationmanager.Application.b(""), -1);
            extras.putFloat(com.dorbefen.tslocationmanager.Application.b(""), batteryLevel);

            int status  = batteryStatus.getIntExtra(com.dorbefen.tslocationmanager.Application.b(""), -1);
            // Both the charging and the full status count as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(com.dorbefen.tslocationmanager.Application.b(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void onGeofenceEvent(GeofencingEvent event) {
        // A transition that matches no case keeps the empty sound and the default action label.
        String sound = "";
        String action = com.dorbefen.tslocationmanager.Application.b("");
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                sound = com.dorbefen.tslocationmanager.Application.b("");
                action = com.dorbefen.tslocationmanager.Application.b("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                sound = com.dorbefen.tslocationmanager.Application.b("");
                action = com.dorbefen.tslocationmanager.Application.b("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                sound = com.dorbefen.tslocationmanager.Application.b("");
                action = com.dorbefen.tslocationmanager.Application.b("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, sound);


        StringBuilder log = new StringBuilder();
        log.append(TSLog.header(com.dorbefen.tslocationmanager.Application.b("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            log.append(TSLog.boxRow(geofence.getRequestId()));
        }
        log.append(com.dorbefen.tslocationmanager.Application.b(""));
        TSLog.logger.info(log.toString());

        // Always post a TSLocation event.
        Location location = event.getTriggeringLocation();
        addStateExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Add motion state and odometer to the location extras.
        Bundle extras = location.getExtras();
        extras.putBoolean(com.dorbefen.tslocationmanager.Application.b(""), config.getIsMoving());
        extras.putFloat(com.dorbefen.tslocationmanager.Application.b(""), config.getOdometer());

        // This post names the current provider and happens before the loop, so it is sent even
        // when no geofence is handled.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLatestActivity(), locationManager.getCurrentLocationProvider()));

        // Records whether any geofence reached persistLocation, which schedules its own task stop.
        boolean handled = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // With a limit of zero every geofence is skipped, handled stays false, and the task is
            // stopped after one second.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }

            TSGeofence tsGeofence = dao.find(geofence.getRequestId());
            // A request id with no stored geofence is logged and skipped rather than failing the
            // whole event.
            if (tsGeofence == null) {
                TSLog.logger.error(com.dorbefen.tslocationmanager.Application.b("") + geofence.getRequestId());
                continue;
            }
            // A new TSLocation is built for each geofence from the same platform location.
            TSLocation tsLocation = new TSLocation(this.context, location, ActivityRecognitionService.getLatestActivity());

            GeofenceEvent gfEvent = new GeofenceEvent(event, tsGeofence, tsLocation);
            persistLocation(gfEvent.getLocation());
            EventBus.getDefault().post(gfEvent);
            handled = true;
        }
        // Covers no triggering geofences, a zero limit, or no ids found in the DAO, so the
        // background task still ends.
        if (!handled) {
            stopTaskAfter(1000);
        }
    }

    /**
     * Each branch ends in stopTaskAfter, directly or through the sync callback, so the task is
     * released once per call.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            stopTaskAfter(1000);
        } else if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PersistenceGuard.getInstance().canPersist(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(com.dorbefen.tslocationmanager.Application.b("")));
            }
            // Scheduled whether or not the guard allowed the post.
            stopTaskAfter(1000);
        } else if (!PersistenceGuard.getInstance().canPersist(context)) {
            stopTaskAfter(1000);
        } else {
            LocationDAO dao = LocationDAO.getInstance(context);
            if (dao.persist(tsLocation)) {
                // With auto-sync on, the stop waits for the sync result, and success and failure
                // both end the task.
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskAfter(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskAfter(1000);
                        }
                    });
                } else {
                    stopTaskAfter(1000);
                }
            } else {
                TSLog.logger.error(TSLog.error(com.dorbefen.tslocationmanager.Application.b("") + tsLocation));
                stopTaskAfter(1000);
            }
        }
    }
}
