/*
 * Checks under Robolectric what IntegrityChecker reports when the app's meta-data holds no key,
 * and then when it holds a key the test supplies. Every check is expected to return false from
 * isCompromised and to post a toast to the main looper.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.a.IntegrityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the check and then the main looper's queued work, so the toast the check posts has been
     * shown before its text is read.
     */
    private String checkAndShowToast() {
        assertFalse(IntegrityChecker.isCompromised(app));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusesAnAppWithNoKeyOrAWrongKeyAndChecksAgain() {
        // With no key, the toast is only a newline, and an error-level log entry is expected.
        assertEquals("\n", checkAndShowToast());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR));

        // The key's meta-data name is hidden: Application.decode gives it as "".
        Bundle metaData = new Bundle();
        metaData.putString("", "0123abcd");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The supplied key appears after the newline in the toast text.
        assertEquals("\n0123abcd", checkAndShowToast());
        // checkCompromised posts one more toast, making three in all, and describeStatus is then
        // expected to be empty.
        IntegrityChecker.checkCompromised(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("", IntegrityChecker.describeStatus());
    }
}
