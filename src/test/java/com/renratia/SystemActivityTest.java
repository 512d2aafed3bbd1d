/*
 * Checks that RenraTiaSystemActivity puts a UnityPlayer first in its content view. It also checks
 * that the activity picks landscape or reverse landscape from accelerometer readings passed
 * straight to its onSensorChanged. A positive y picks landscape and a negative y picks reverse
 * landscape, while a reading close to flat keeps the last side.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaSystemActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {

    /**
     * The event is built by hand around a shadow accelerometer and sent straight to the listener,
     * so no sensor registration is involved. The timestamp has no bearing on the result.
     */
    private static void tilt(RenraTiaSystemActivity activity, float x, float y, float z) {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(1).build());
    }

    @Test
    public void showsPlayerAndPitchPicksLandscapeSide() {
        RenraTiaSystemActivity activity = Robolectric.setupActivity(RenraTiaSystemActivity.class);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // x 0, y 9, z 3: gravity lies mostly along +y, which selects plain landscape.
        tilt(activity, 0, 9f, 3f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // A tilt within about 8.6 degrees of flat keeps the side.
        tilt(activity, 0, -0.5f, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // y -9 with the same z turns it over to reverse landscape.
        tilt(activity, 0, -9f, 3f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }
}
