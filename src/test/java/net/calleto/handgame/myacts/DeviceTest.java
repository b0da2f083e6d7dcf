/*
 * Exercises guagua's device features through Robolectric shadows: shake sensing, location,
 * scheduled and immediate notifications, push tags and the face picker. The game's answers are
 * read back with lua(name).
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

// Shake, GPS, XG push, the local notification and the face picture.
public class DeviceTest extends GameTestBase {

    /**
     * Sends one accelerometer reading with z at 9.8, about 1 g, so x alone decides whether the
     * magnitude reaches 2.5 g.
     */
    void shake(SensorManager sensors, long timestamp, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 9.8f}).setTimestamp(timestamp).build());
    }

    @Test
    public void aShakeIsReportedOnceAndNothingAfterEndSensor() {
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        game.startSensor(Sensor.TYPE_ACCELEROMETER);
        // 0.5 gives a magnitude near 1 g and is ignored. 40 at 0.1 s gives about 4.2 g and one
        // report of type 1, the accelerometer. -38 at 0.2 s is strong but falls within half a
        // second of it, so it adds no report.
        shake(sensors, 0, 0.5f);
        assertTrue(lua("shake_result").isEmpty());
        shake(sensors, 100000000L, 40f);
        shake(sensors, 200000000L, -38f);
        assertEquals(List.of("[1]"), lua("shake_result"));
        game.endSensor();
        // After endSensor the listener is unregistered, so even a strong reading two seconds later
        // is not delivered.
        shake(sensors, 2000000000L, 40f);
        assertEquals(1, lua("shake_result").size());
    }

    @Test
    public void aFixReachesLuaAndNoProviderGivesZero() {
        LocationManager locations = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        // With providers enabled, the simulated fix reaches Lua as latitude and longitude joined
        // by a comma in one string.
        game.getGpsPosition();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(103.25);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("[\"1.5,103.25\"]"), lua("sendGpsPosition"));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the game answers 0.0,0.0 at once, without waiting for a fix.
        game.getGpsPosition();
        assertEquals(List.of("[\"1.5,103.25\"]", "[\"0.0,0.0\"]"), lua("sendGpsPosition"));
    }

    @Test
    public void localPushesAreScheduledPostedAndCleared() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only pushes of type xg are scheduled, and the other call is dropped. Date parts come as
        // strings, and month "01" is GregorianCalendar month 0, so both sides of the check below
        // name the same instant.
        game.addLocalPush("xg", "Energy", "Your energy is full", "2027", "01", "02", "08", "30");
        game.addLocalPush("other", "Other", "Not scheduled", "2027", "01", "02", "08", "30");
        game.addLocalPush("xg", "Gift", "A gift waits", "2027", "01", "03", "09", "00");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm energy = alarms.peekNextScheduledAlarm();
        assertEquals(new GregorianCalendar(2027, 0, 2, 8, 30).getTimeInMillis(), energy.getTriggerAtMs());

        // Firing the earliest alarm's PendingIntent posts its notification with the same title and
        // text.
        energy.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));

        // Clearing cancels every alarm still scheduled.
        game.clearLocalPushes();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushTagSetThenDeletedLeavesTheTagsAsTheyWere() {
        Set<String> before = XGPushManager.getTags(app);
        // Deleting the tag that was set leaves the device's tag set equal to what it was before.
        game.setPushTag("vip");
        assertTrue(XGPushManager.getTags(app).contains("vip"));
        game.delPushTag("vip");
        assertEquals(before, XGPushManager.getTags(app));
    }

    @Test
    public void notificationIsPostedAndItsTapOpensMain2Activity() throws Exception {
        // Posts at once; the small icon must be the drawable named icon, and tapping the
        // notification opens main2Activity.
        guagua.AddNotification(game, "Daily reward", "Come back for it", true);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Daily reward", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mainActivity.getR("icon", "drawable"), posted.getSmallIcon().getResId());
        posted.contentIntent.send();
        assertEquals(main2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedPictureLandsInTheFilesAndACancelAnswersEmpty() throws Exception {
        Uri picture = Uri.parse("content://media/external/images/1");
        // The content URI serves the bytes jpeg, which must arrive unchanged in player1.jpg, the
        // username plus .jpg.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("jpeg".getBytes()));
        pickFace(Activity.RESULT_OK, new Intent().setData(picture));
        File face = new File(app.getFilesDir(), "player1.jpg");
        assertEquals("jpeg", new String(Files.readAllBytes(face.toPath())));
        JSONArray answer = new JSONArray(lua("face_dialog_result").get(0));
        // Lua gets RESULT_OK (-1), the file's absolute path and the url given to showFaceDialog.
        assertEquals(List.of(Activity.RESULT_OK, face.getAbsolutePath(), "http://faces/upload"),
                List.of(answer.get(0), answer.get(1), answer.get(2)));

        // A cancel with no data answers RESULT_CANCELED (0) and an empty path.
        pickFace(Activity.RESULT_CANCELED, null);
        answer = new JSONArray(lua("face_dialog_result").get(1));
        assertEquals(List.of(Activity.RESULT_CANCELED, ""), List.of(answer.get(0), answer.get(1)));
    }

    void pickFace(int resultCode, Intent data) {
        // showFaceDialog starts FaceUtil with the url and username. Building the activity from
        // that intent and running setup makes onCreate launch the picker, whose result is then fed
        // back.
        guagua.showFaceDialog("http://faces/upload", "player1");
        FaceUtil face = Robolectric.buildActivity(FaceUtil.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(face).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(face).receiveResult(pick, resultCode, data);
        // FaceUtil finishes after every answer, whether the pick succeeded or not.
        assertTrue(face.isFinishing());
    }
}
