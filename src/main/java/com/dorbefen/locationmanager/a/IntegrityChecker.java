/*
 * Verifies that a value stored in the app manifest's meta-data matches a digest of the package
 * name combined with a key chosen by which of several classes can be loaded. performIntegrityCheck
 * picks that key, reads the expected value, and tries the full package name and then the name
 * minus a tolerated last segment, hashing each through reflectiveDigest. Results and the run flag
 * live in static fields shared by isCompromised, performIntegrityCheck and markChecked, so later
 * calls reuse or rerun the check. Failures are logged and also posted to the main thread through a
 * lazily created Handler.
 */
package com.dorbefen.locationmanager.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class IntegrityChecker {
    /**
     * Created on the first getHandler call and reused after that.
     */
    private static Handler mainHandler;

    private static final String constA = Application.decode("");
    private static final String constB = Application.decode("");
    private static final String constC = Application.decode("");
    private static final String constD = Application.decode("");
    private static final String constE = Application.decode("");
    private static final String constF = Application.decode("");
    private static final String constG = Application.decode("");
    private static final String constH = Application.decode("");
    private static final String constI = Application.decode("");
   private static final String constJ = Application.decode("");
    private static final String constK = Application.decode("");
    private static final String constL = Application.decode("");
    private static final String constM = Application.decode("");
    private static final String constN = Application.decode("");
    private static final String constO = Application.decode("");
    private static final String constQ = Application.decode("");

    private static final String constR = Application.decode("");
    private static final String constS = Application.decode("");
    private static final String constT = Application.decode("");



    // Trailing package name parts that are tolerated by the hash check
    private static final List<String> knownSuffixes =  Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Set before any outcome is known, then cleared again after a failed check unless the
     * application flag is set, so the next isCompromised call reruns the check.
     */
    private static boolean checkedOnce = false;
    /**
     * Only ever set to true, by readMetaDataValue when a value is found.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds performIntegrityCheck's last result, which is true only on a hash match.
     */
    private static boolean compromisedCache = false;

    /**
     * Tests the class groups in the same priority order performIntegrityCheck uses to choose its
     * key, so the first group found decides the text returned.
     */
    public static String describeStatus() {
        return hasFirstClassGroup() ? Application.decode("") :
               hasSecondClassGroup() ? Application.decode("") :
               hasThirdClassGroup() ? Application.decode("") :
               hasFourthClass() ? Application.decode("") : Application.decode("");
    }

    /**
     * The first key is checked first and takes precedence; Bundle.getString yields null when a key
     * maps to a non-String value, which then counts as not found.
     */
    private static String readMetaDataValue(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) { return null; }
            String value;
            if (bundle.containsKey(Application.decode(""))) {
                value = bundle.getString(Application.decode(""));
            } else if (bundle.containsKey(Application.decode(""))) {
                value = bundle.getString(Application.decode(""));
            } else {
                value = null;
            }
            if (value != null) {
                metaDataFound = true;
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            String errorMsg = e.getMessage();
            // A missing package is reported and then falls through to return null, which
            // performIntegrityCheck treats like absent meta-data.
            reportError(context, Application.decode(""), errorMsg);
        }
        return null;
    }

    /**
     * Puts the separator only between items: three items a, b, c with separator s give "asbsc",
     * one item gives itself, and an empty list gives "".
     */
    private static String joinWith(List<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String str : strings) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append((str));
        }
        return sb.toString();
    }

    /**
     * Builds a boxed, multi-line log block, adds an extra row when the application flag is set,
     * and logs it at error level.
     */
    private static void reportError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String applicationId = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + applicationId));
        sb.append(TSLog.boxRow(message));
        if (hasApplicationFlag(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        String msg = sb.toString();
        Log.e(Application.decode(""), msg);

        // Notify on the main thread
        getHandler().post(new ErrorNotifier(context, title, message));
    }

    private static boolean classExists(String fullClassName) {
        try {
            // Loading the class also runs its static initializers; only ClassNotFoundException is
            // turned into false.
            Class.forName(fullClassName);
            return true;
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        return false;
    }

    /**
     * Hashes the environment key together with the application id and compares
     * the hex digest with the expected value, ignoring case.
     */
    private static boolean matchesHash(String applicationId, String environmentKey, String expectedHash) {
        byte[] data = reflectiveDigest(environmentKey + Application.decode("") + applicationId + Application.decode("") + Application.decode(""));
        if (data == null) { return false; }
        // The number placed into the format string is twice the digest length, two hex characters
        // per byte, so a 16-byte digest gives 32; BigInteger with signum 1 reads the bytes as a
        // positive number.
        String computed = String.format(Application.decode("") + data.length*2 + Application.decode(""), new BigInteger(1, data));
        return computed.equalsIgnoreCase(expectedHash);
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // Tests ApplicationInfo.flags against a flag constant read reflectively from ApplicationInfo.
    private static boolean hasApplicationFlag(Context context)  {
        String applicationId = context.getPackageName();

        boolean flagSet = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(applicationId, 0);
            Field f;

            try {
                f = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                f.getInt(f);
                // The field is read statically; the object passed to getInt is ignored for a
                // static field.
                flagSet = (0 != (info.flags & f.getInt(f)));

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return flagSet;
    }


    /**
     * Computes a digest of the input through reflection; returns null on any failure.
     */
    private static byte[] reflectiveDigest(String input) {
        byte[] result;
        try {
            // The hashing class and its two methods are found by name; the factory is invoked with
            // the class as receiver, which is ignored for a static method.
            Class<?> hashClass = Class.forName(Application.decode(""));
            Method factoryMethod = hashClass.getMethod(Application.decode(""), new Class[] {String.class});
            Method hashMethod = hashClass.getMethod(Application.decode(""), new Class[] {byte[].class});
            Object hasher = factoryMethod.invoke(hashClass, Application.decode(""));
            // The input is encoded with a named charset before hashing, and an unsupported charset
            // falls to the generic Exception catch and yields null.
            result = (byte[]) hashMethod.invoke(hasher, new Object[] { input.getBytes(Application.decode("")) });
        } catch (ClassNotFoundException e) {
            String msg = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), msg);
            result = null;
        } catch (NoSuchMethodException e) {
            String msg = Application.decode("") +e.getMessage();
            Log.e(Application.decode(""), msg);
            result = null;
        } catch (IllegalAccessException e) {
            String msg = Application.decode("") +e.getMessage();
            Log.e(Application.decode(""), msg);
            result = null;
        } catch (InvocationTargetException e) {
            String msg = Application.decode("") +e.getMessage();
            Log.e(Application.decode(""), msg);
            result = null;
        } catch (Exception e) {
            String msg = Application.decode("") +e.getMessage();
            Log.e(Application.decode(""), msg);
            result = null;
        }
        return result;
    }

    private static boolean hasFirstClassGroup() {
        return classExists(Application.decode(""))
                || classExists(Application.decode(""));

    }

    private static boolean hasSecondClassGroup() {
        return classExists(Application.decode(""))
                || classExists(Application.decode(""));
    }

    /**
     * Runs the check once; later calls reuse the cached result unless a failed check was reset.
     */
    public static boolean isCompromised(Context context) {
        // Only the first call, or a call after a failed check cleared checkedOnce, runs the full
        // check again.
        if (!checkedOnce) {
            compromisedCache = performIntegrityCheck(context);
        }
        // The application flag alone is enough for true; otherwise true needs a completed check, a
        // hash match and meta-data that was found.
        return hasApplicationFlag(context) || (checkedOnce && compromisedCache && metaDataFound);
    }

    public static void checkCompromised(Context context) {
        // Called only for its side effects: caching the result and reporting errors.
        isCompromised(context);
    }

    private static boolean hasFourthClass() { return classExists(Application.decode("")); }

    private static boolean performIntegrityCheck(Context context) {

        String environmentKey;

        // The first matching group wins, so if classes from two groups are present only the
        // earlier group's key is used.
        if (hasFirstClassGroup()) {
            environmentKey = Application.decode("");
        } else if (hasSecondClassGroup()) {
            environmentKey = Application.decode("");
        } else if (hasThirdClassGroup()) {
            environmentKey = Application.decode("");
        } else if (hasFourthClass()) {
            environmentKey = Application.decode("");
        } else {
            environmentKey = Application.decode("");
        }

        String applicationId = context.getPackageName();
        String expectedHash = readMetaDataValue(context);
        boolean applicationFlagSet = hasApplicationFlag(context);
        boolean result;

        // Marked before the outcome is known so the failure paths below can undo it by clearing
        // checkedOnce.
        markChecked();

        // With no expected value, no hash is tried; an error is reported and the check counts as
        // failed.
        if (expectedHash == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!applicationFlagSet) { checkedOnce = false; }
            return false;
        }
        try {
            // First test: the full application id.
            if (matchesHash(applicationId, environmentKey, expectedHash)) {
                return true;
            }
            // Second test: the application id without a known trailing suffix.
            String[] firstName = applicationId.split(Application.decode(""));
            String lastName = firstName[firstName.length-1];

            if (knownSuffixes.contains(lastName)) {
                // Drops the last segment and rejoins the rest: for segments x, y, z with z a known
                // suffix, the hash is tried on x and y joined; a one-segment name rejoins to "".
                List<String> main = Arrays.asList(Arrays.copyOf(firstName, firstName.length - 1));
                if (matchesHash(joinWith(main, Application.decode("")), environmentKey, expectedHash)) {
                    return true;
                }
            }
        }  catch (Exception e) {
            // An exception in either attempt is only logged; control then reaches the same failure
            // report as a mismatch.
            String errorMsg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), errorMsg);
        }
        String errorMessage = Application.decode("")+expectedHash;
        reportError(context, Application.decode(""), errorMessage);
        // A failed check reruns on the next isCompromised call unless the application flag is set.
        if (!applicationFlagSet) { checkedOnce = false; }
        result = false;

        return result;
    }

    /**
     * Checked third, after the first two groups, both here and in describeStatus.
     */
    private static boolean hasThirdClassGroup() {
        return classExists(Application.decode(""))
                || classExists(Application.decode(""));
    }

    /**
     * Record that an integrity check has run.
     */
    private static void markChecked() { checkedOnce = true; }
}
