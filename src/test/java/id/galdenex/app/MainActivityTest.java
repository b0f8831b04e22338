/*
 * Drives MainActivity under Robolectric and checks what reaches the native core, as recorded by
 * the NativeCalls rule. It covers compass headings, pause saves, surface and frame calls, the
 * import and export pickers, layer import, GPX export, touch gestures, text and keys, and back
 * handling. Each test starts from a freshly set-up activity with the core shut down, lastLocation
 * cleared and the recorded calls emptied. The frame helper hands a frame its request bits through
 * the galdenex.frame system property. Work the activity posts to the main looper only takes effect
 * once the looper is idled.
 */
package id.galdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * As a rule, it swaps System.out in before each test and restores it after.
     */
    @Rule public final NativeCalls calls = new NativeCalls();
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private View view;

    @Before public void start() {
        // The core's state is static and outlives a single test, so it is shut down before each
        // new activity is set up.
        MainActivity.nativeShutdown(); // the stand-in's state lives as long as the process
        // lastLocation is static too; clearing it keeps a fix from an earlier test out of the
        // compass and GPS paths.
        MainActivity.lastLocation = null;
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // The content frame's first child is the GL view; the tests cast it to a Renderer and send
        // it touches and keys.
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Setup starts a permission request. Draining every started-for-result intent keeps it
        // from being taken for a picker in later assertions.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { } // the permission request
        // Clearing here means assertions count only calls made by the test body, not by setup.
        calls.clear();
    }

    /**
     * Sets the request bits, draws one frame and idles the main looper, so anything the frame
     * posts there is applied before the caller checks it. Returns requests unchanged.
     */
    private int frame(int requests) {
        System.setProperty("galdenex.frame", String.valueOf(requests));
        ((GLSurfaceView.Renderer) view).onDrawFrame(null);
        idle();
        return requests;
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // ---- compass ----

    @Test public void compassHeadingIsCorrectedToTrueNorthOnceAFixIsKnown() {
        SensorManager sm = activity.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        // Pausing and resuming makes the activity register for the rotation sensor added just
        // above.
        app.pause().resume();
        assertTrue(shadowOf(sm).hasListener(activity, rotation));
        // The identity rotation: the phone lies flat with its top to magnetic north.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] { 0, 0, 0, 1 }).setTimestamp(1).build());
        // Without a fix the heading stays magnetic: the flat, north-facing identity rotation gives
        // 0.0.
        assertEquals(List.of("nativeCompass(0.0)"), calls.of("nativeCompass("));
        Location fix = new Location("gps");
        fix.setLatitude(61.2); fix.setLongitude(-149.9); // Anchorage: declination about +14 degrees
        MainActivity.lastLocation = fix;
        // Calling onSensorChanged directly delivers the second reading after lastLocation has been
        // set.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] { 0, 0, 0, 1 }).setTimestamp(2).build());
        // The expected heading comes from the same geomagnetic model. Adding 360 and taking the
        // remainder maps a west declination into 0 to 360, so a declination of -5 would be
        // expected as 355.0.
        float decl = new GeomagneticField(61.2f, -149.9f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(String.format("nativeCompass(%.1f)", (decl + 360) % 360), calls.of("nativeCompass(").get(1));
        app.pause();
        // Pause must unregister the activity from every sensor.
        assertFalse(shadowOf(sm).hasListener(activity));
    }

    // ---- save, surface and the frame's requests ----

    @Test public void pauseSaves() {
        app.pause();
        assertEquals(1, calls.of("nativeSave()").size());
    }

    @Test public void surfaceCallsReachTheCoreAndFramesApplyStatefulRequestsOnChange() {
        GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) view;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 640, 480);
        // Each surface callback is forwarded once, with width and height unchanged.
        assertEquals(List.of("nativeSurfaceCreated()"), calls.of("nativeSurfaceCreated("));
        assertEquals(List.of("nativeResize(640, 480)"), calls.of("nativeResize("));
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        // 17 is 16 plus 1: the test expects bit 16 to keep the screen on and bit 1 to show the
        // soft keyboard.
        frame(17);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(im).isSoftInputVisible());
        // Applied only on change: a frame that repeats 16 does not add the flag again.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Repeating 16 leaves the cleared screen flag alone because the bit did not flip, while
        // dropping bit 1 hides the keyboard.
        frame(16);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(shadowOf(im).isSoftInputVisible());
        // A frame with no bits turns bit 16 off, so the next 16 counts as a change and sets the
        // flag again.
        frame(0);
        frame(16);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test public void importAndExportRequestsOpenThePickersOnce() {
        // Bit 2 asks for import: an open-document picker that allows several files, plus a toast
        // naming the accepted formats.
        frame(2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GeoJSON"));
        ((GLSurfaceView.Renderer) view).onDrawFrame(null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Bit 4 asks for export: a create-document picker with route.gpx as the suggested name.
        frame(4);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("route.gpx", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test public void exitRequestShutsDownAndEndsTheProcess() {
        // Bit 8 asks to exit: the core is shut down once and the activity finishes right away.
        frame(8);
        assertEquals(1, calls.of("nativeShutdown()").size());
        assertTrue(activity.isFinishing());
        // The kill is checked only after the main-looper clock has moved 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // ---- layer import ----

    private Uri document(String name, InputStream content) {
        // The URI is keyed by the name's hash, so each distinct name used here gets its own
        // content URI.
        Uri uri = Uri.parse("content://docs/" + name.hashCode());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, content);
        // An empty name registers the content without a cursor, so the import finds no display
        // name for it.
        if (name.isEmpty()) return uri;
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            // Every column read returns dir/ plus the name. The import must keep only the last
            // segment, since roads.shp is expected directly under layers.
            @Override public String getString(int column) { return "dir/" + name; }
            @Override public void close() { }
        });
        return uri;
    }

    private static Intent picked(Uri... uris) {
        // The first URI creates the ClipData and the rest are added as items; at least one URI is
        // required, or uris[0] throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Waits for the import's worker thread: the toast or the opened layers reach the main looper. */
    private void awaitImport(int opened) throws InterruptedException {
        // Polls every 50 ms, for up to about 5 s, until the expected number of layers has opened
        // or a toast has appeared. It idles the looper each time so posted results can run.
        for (int i = 0; i < 100 && calls.of("nativeOpenLayer(").size() < opened && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // A further wait and idle lets calls that follow the awaited one show up, so an extra open
        // or toast is not missed.
        Thread.sleep(100);
        idle();
    }

    @Test public void importCopiesPickedFilesAndOpensOnlyLayerTypes() throws Exception {
        byte[] shp = { 1, 2, 3 };
        // Request code 1 is the import result. The four documents cover a layer, a sidecar, a
        // mixed-case extension and a nameless file.
        activity.onActivityResult(1, Activity.RESULT_OK, picked(
                document("roads.shp", new ByteArrayInputStream(shp)),
                document("roads.dbf", new ByteArrayInputStream(new byte[] { 4 })),
                document("Area.GeoJSON", new ByteArrayInputStream(new byte[] { 5 })),
                document("", new ByteArrayInputStream(new byte[] { 6 }))));
        awaitImport(2);
        File layers = new File(activity.getFilesDir(), "layers");
        // Only .shp and .GeoJSON are opened, in pick order, from files/layers; the extension match
        // ignores case.
        assertEquals(List.of("nativeOpenLayer(" + new File(layers, "roads.shp") + ")",
                "nativeOpenLayer(" + new File(layers, "Area.GeoJSON") + ")"), calls.of("nativeOpenLayer("));
        assertTrue(java.util.Arrays.equals(shp, Files.readAllBytes(new File(layers, "roads.shp").toPath())));
        // roads.dbf is copied next to roads.shp even though it is not opened.
        assertTrue(new File(layers, "roads.dbf").exists());
        assertTrue(new File(layers, "layer.dat").exists()); // no display name
    }

    @Test public void aFailedImportOpensNothingAndSaysWhy() throws Exception {
        InputStream broken = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("unreadable"); }
        };
        activity.onActivityResult(1, Activity.RESULT_OK, picked(
                document("a.geojson", new ByteArrayInputStream(new byte[] { 1 })), document("b.zip", broken)));
        awaitImport(1);
        // The toast is a fixed prefix followed by the IOException's message.
        assertEquals("Import failed: unreadable", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.of("nativeOpenLayer(").isEmpty());
    }

    // ---- GPX export ----

    @Test public void exportWritesTheCoreGpxAsUtf8AndReportsAFailure() {
        // One GPS point gives the core a track to export.
        MainActivity.nativeGps(-6.25, 106.75, 4, 0, -1);
        Uri target = Uri.parse("content://docs/route.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        // Request code 2 is the export result; the data URI is where the GPX is written.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(target));
        String gpx = new String(written.toByteArray(), StandardCharsets.UTF_8);
        // Coordinates are expected with seven decimals, so -6.25 becomes -6.2500000.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"-6.2500000\" lon=\"106.7500000\">"));

        Uri full = Uri.parse("content://docs/full.gpx");
        shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
            // Every write throws, and the export must report this in a toast.
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(full));
        assertEquals("Export failed: disk full", ShadowToast.getTextOfLatestToast());
    }

    // ---- touch and gestures ----

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per pointer, and pointer ids run 0 to n-1 in that order. An odd
        // trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i; props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i]; coords[i].y = xy[2 * i + 1]; coords[i].pressure = 1; coords[i].size = 1;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now. The x and y precision are 1, and every other
        // trailing field is 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A pointer-down action for pointer index 1, encoded in the action's index bits.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test public void touchesPinchAndLongPressReachTheCore() {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 20));
        // A single finger maps down, move and up to actions 0, 1 and 2, with the raw coordinates.
        assertEquals(List.of("nativeTouch(0, 10.0, 20.0)", "nativeTouch(1, 12.0, 20.0)", "nativeTouch(2, 12.0, 20.0)"),
                calls.of("nativeTouch("));

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Holding still for one second turns the press into a long press at the down position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("nativeLongPress(100.0, 100.0)"), calls.of("nativeLongPress("));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));

        calls.clear();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        // The second finger ends single-finger tracking. The core sees action 3 with zero
        // coordinates, and then no further touch for this gesture, including the final up.
        view.onTouchEvent(touch(SECOND_DOWN, 300, 300, 400, 300));
        // Each move spreads the fingers another 40 px on each side, from 100 px apart to 500 px,
        // which must be read as a pinch.
        for (int i = 1; i <= 5; i++) view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300 - 40 * i, 300, 400 + 40 * i, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
        assertEquals(List.of("nativeTouch(0, 300.0, 300.0)", "nativeTouch(3, 0.0, 0.0)"), calls.of("nativeTouch("));
        assertFalse(calls.of("nativePinch(").isEmpty());
        assertTrue(calls.of("nativeLongPress(").isEmpty());
    }

    @Test public void twoFingerRotationWrapsAndTiltNeedsBothFingersMovingTheSameWayVertically() {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        view.onTouchEvent(touch(SECOND_DOWN, 0, 0, 0, 0));
        // The finger line goes from 170 to -170 degrees: -340 raw, +20 reported.
        double a = Math.toRadians(170), b = Math.toRadians(-170);
        // The first two-finger move only sets the baseline angle and positions, so three moves
        // after it yield three calls.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 500, 500 + 100 * (float) Math.cos(a), 500 + 100 * (float) Math.sin(a)));
        // From 170 to -170 degrees the raw change is -340. Wrapping it into -180 to 180 gives +20,
        // which is reported in radians with zero tilt.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 500, 500 + 100 * (float) Math.cos(b), 500 + 100 * (float) Math.sin(b)));
        // Both fingers move down, by 10 and 14 px, so the tilt is their mean, 12.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 510, 500 + 100 * (float) Math.cos(b), 514 + 100 * (float) Math.sin(b)));
        // The fingers now move 10 px in opposite directions, one down and one up, so the tilt is
        // 0.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 520, 500 + 100 * (float) Math.cos(b), 504 + 100 * (float) Math.sin(b)));
        // Lifting pointer index 1 must end the two-finger gesture exactly once.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 520, 400, 500));
        List<String> turns = calls.of("nativeTwoFingers(");
        assertEquals(3, turns.size());
        assertTrue(turns.get(0), turns.get(0).startsWith(String.format("nativeTwoFingers(%.3f, 0.0, ", Math.toRadians(20))));
        assertEquals(turns.get(1), "12.0", turns.get(1).split(", ")[1]); // dy 10 and 14
        assertEquals(turns.get(2), "0.0", turns.get(2).split(", ")[1]);  // dy 10 and -10
        assertEquals(1, calls.of("nativeTwoFingersUp()").size());
    }

    // ---- text and keys ----

    @Test public void imeTextAndHardwareKeysReachTheCore() {
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        ic.commitText("Hi", 1);
        // Deleting 2 before and 5 after the cursor is expected as two delete keys (0); nothing is
        // sent for the characters after the cursor.
        ic.deleteSurroundingText(2, 5);
        // The editor action and the hardware Enter both become key 1. Hardware Delete becomes key
        // 0, and Q becomes the text q.
        ic.performEditorAction(EditorInfo.IME_ACTION_GO);
        view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.onKeyDown(KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        assertEquals(List.of("nativeText(Hi)", "nativeText(q)"), calls.of("nativeText("));
        assertEquals(List.of("nativeKey(0)", "nativeKey(0)", "nativeKey(1)", "nativeKey(0)", "nativeKey(1)"), calls.of("nativeKey("));
    }

    // ---- back ----

    @Test public void backGoesToTheCoreFirstAndHidesTheTaskWhenItDeclines() throws Exception {
        // Bit 1 raises the keyboard, so the core handles the first back itself.
        frame(1); // the stand-in takes back itself while the keyboard is up
        activity.onBackPressed();
        // The back call reaches the core off the main thread, so this polls for up to about 2 s
        // until it is recorded.
        for (int i = 0; i < 100 && calls.of("nativeBack(").isEmpty(); i++) Thread.sleep(20);
        idle();
        assertEquals(List.of("nativeBack() -> true"), calls.of("nativeBack("));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // The core declines the second back, which must move the task to the back.
        activity.onBackPressed();
        for (int i = 0; i < 100 && calls.of("nativeBack(").size() < 2; i++) Thread.sleep(20);
        // The extra sleep lets the decline be posted before the looper is idled.
        Thread.sleep(50);
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
