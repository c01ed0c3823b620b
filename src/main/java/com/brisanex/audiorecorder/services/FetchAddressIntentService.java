package com.brisanex.audiorecorder.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        // Name the worker thread.
        super("FetchAddressIntentService");
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * <p>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty unless the geocoder throws, so an empty value later means no exception
        // occurred.
        String errorMessage = "";

        // With no intent, no result is sent to any receiver.
        if (intent == null) return;

        // Get the location passed to this service through an extra.
        mReceiver = intent.getParcelableExtra(
                "com.brisanex.audiorecorder.RECEIVER");
        Location location = intent.getParcelableExtra(
                "com.brisanex.audiorecorder.LOCATION_DATA_EXTRA");

        // Address names follow the device's default locale.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),

                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Service not available";
            Log.e("DEBUG", errorMessage, ioException);
            FirebaseCrashlytics.getInstance().recordException(ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Invalid Lat Lng used";
            Log.e("DEBUG", errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
            FirebaseCrashlytics.getInstance().recordException(illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // An exception message is kept in preference to the generic one.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "No address found";
                Log.e("DEBUG", errorMessage);
            }
            // Result code 1 signals failure and 0 success; the bundle carries the message or the
            // address.
            deliverResultToReceiver(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();
            Log.i("DEBUG", "Address found");

            // Builds "thoroughfare|locality, countryCode". Example: "Main St", "Springfield", "US"
            // gives "Main St|Springfield, US". Without a thoroughfare it gives "Springfield, US".
            // Without a country code it leaves a trailing ", ".
            String result = "";

            // Besides null, the literal text "null" is treated as a missing field.
            if (address.getThoroughfare() != null && !address.getThoroughfare().equals("null")) {
                result += address.getThoroughfare();
            }

            if (!TextUtils.isEmpty(result)) {
                result += "|";
            }


            if (address.getLocality() != null && !address.getLocality().equals("null")) {
                result += address.getLocality() + ", ";
            }

            if (address.getCountryCode() != null && !address.getCountryCode().equals("null")) {
                result += address.getCountryCode();
            }

            deliverResultToReceiver(0, result);
        }

    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.brisanex.audiorecorder.RESULT_DATA_KEY", message);
        // The caller must put a ResultReceiver in the intent extra, since this is the only way
        // results are returned.
        mReceiver.send(resultCode, bundle);
    }
}
