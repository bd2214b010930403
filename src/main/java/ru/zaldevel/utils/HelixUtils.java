/*
 * Static helpers shared by screens: fragment transactions on the details container, the freshest
 * last-known location, regex checks of user input, and conversion of server timestamps into
 * display strings. The FORMAT_* strings are regexes for checkFormat, which needs the whole text to
 * match. The date overloads chain, so the one-argument form reads SERVER_DATE_FORMAT and writes
 * DATE_FORMAT, both in GMT.
 */
package ru.zaldevel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ru.zaldevel.R;

public final class HelixUtils {

    /**
     * Exactly twelve characters, each a digit or parenthesis, so "+79123456789" fails on the plus
     * sign.
     */
    public static final String FORMAT_PHONE = "^[\\d()]{12}+$";
    /**
     * Two or more Cyrillic or Latin letters or hyphens, so spaces and digits fail.
     */
    public static final String FORMAT_NAME = "^[\\p{Cyrillic}\\p{Latin}-]{2,}+$";
    public static final String FORMAT_EMAIL = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}(\\.[a-zA-Z]{2,6})+";
    /**
     * The T is a literal, and there is no zone or fraction part.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT = "dd.MM.yyyy";
    public static final String DATE_FORMAT_CARD_HISTORY = DATE_FORMAT;
    public static final String DATE_TIME_FORMAT = DATE_FORMAT + " HH:mm:ss";


    /**
     * With a back stack, the top entry is popped and the fragment argument goes unused. With an
     * empty stack, the fragment is only hidden. Committing while allowing state loss avoids an
     * exception after the activity's state is saved.
     */
    public static void removeDetailsFragment(final FragmentManager fm, Fragment fragment) {
        if(fm.getBackStackEntryCount() > 0) {
            // The handler is tied to the calling thread's looper, so the pop runs after the
            // current message finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    fm.popBackStack();
                }
            });
        } else {
            FragmentTransaction trans = fm.beginTransaction();
            trans.hide(fragment);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Same as the full overload with the transition animation turned on.
     */
    public static void addDetailsFragment(FragmentManager fm, Fragment detailsFragment, String title,
                                          boolean forward, boolean addToBackStack) {
        addDetailsFragment(fm, detailsFragment, title, forward, addToBackStack, true);
    }

    /**
     * replace removes whatever fragment is in the details container. A back-stack entry is always
     * added when forward is false, and only on request when it is true.
     */
    public static void addDetailsFragment(FragmentManager fm, Fragment detailsFragment, String title,
                                          boolean forward, boolean addToBackStack, boolean isTransition) {
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.details_container, detailsFragment);
        trans.show(detailsFragment);
        trans.setBreadCrumbTitle(title);
        if (isTransition) {
            trans.setTransition(forward ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if(!forward || addToBackStack)
            trans.addToBackStack(null);
        trans.commitAllowingStateLoss();
    }

    /**
     * Returns the more recent of the last known GPS and network locations,
     * or null when the location permissions are not both granted.
     */
    public static Location getLastBestLocation(Activity activity) {
        // Both permissions are required, and if either is missing the method returns null.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A missing location counts as time 0, so the other one wins the comparison below.
            long GPSLocationTime = 0;
            if (locationGPS != null) {
                GPSLocationTime = locationGPS.getTime();
            }
            long NetLocationTime = 0;
            if (locationNet != null) {
                NetLocationTime = locationNet.getTime();
            }
            // GPS wins only when strictly newer: GPS at 1000 and network at 900 gives 100 > 0, so
            // GPS is returned. On a tie the network fix is returned, and when both are null the
            // result is null.
            if (0 < GPSLocationTime - NetLocationTime) {
                return locationGPS;
            } else {
                return locationNet;
            }
        }
    }

    public static boolean checkFormat(String text, final String format) {
        return Pattern.compile(format).matcher(text).matches();
    }

    public static String changeDateFormat(String date) {
        return changeDateFormat(date, DATE_FORMAT);
    }

    public static String changeDateFormat(String date, String outputFormat) {
        return changeDateFormat(date, SERVER_DATE_FORMAT, outputFormat);
    }

    /**
     * Both formats use GMT, so the clock time is not shifted, and an 23:30:00 input keeps its
     * calendar day. An unparseable input is printed and returns null.
     */
    public static String changeDateFormat(String date, String inputFormat, String outputFormat) {
        try {
            SimpleDateFormat inputSimpleDateFormat = new SimpleDateFormat(inputFormat, Locale.getDefault());
            SimpleDateFormat outputSimpleDateFormat = new SimpleDateFormat(outputFormat, Locale.getDefault());
            inputSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            outputSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return outputSimpleDateFormat.format(inputSimpleDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

}
