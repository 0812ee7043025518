/*
 * Reads the device's last known location through the fused location provider and stores it on the
 * application model, but only when fine location permission is granted. The lookup is
 * asynchronous: execute returns null at once, and the model is updated later in the success
 * listener.
 */
package com.alsanix.android.server.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alsanix.android.core.MYTApplication;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Puts the device's last known location into the application model, when location may be read.
 */
public class MYTGetUserLocationJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

  @Override
  public Void handleException(Context context, Bundle extras, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
    // Exceptions are swallowed, and the caller receives null just as it would from a normal run.
    return null;
  }

  @Override
  public Void execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
    // Use the fused location provider client to get the last known location
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);

      // getLastLocation can succeed with a null Location when none is known, and that null is
      // stored as it is.
      locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
          MYTApplication.getApplicationModel().setUserLocation(location);
        }
      });
    }
    // Returns before the listener has run. Without the permission, nothing is requested at all.
    return null;
  }
}
