/*
 * Hosts a native core loaded over JNI and feeds it everything Android delivers: onCreate hands it
 * storage paths, assets, display density and the drop folder, then installs a GL view whose render
 * thread calls nativeFrame once per frame. The bit flags each frame returns are applied by handle,
 * which toggles keep-screen-on and the soft keyboard, launches the import and export pickers or
 * exits. Touch, gestures, IME text, hardware keys and a true-north compass heading are forwarded
 * as native calls from the UI thread. Picker results come back through onActivityResult: imports
 * are copied and opened on a worker thread, exports are written synchronously. onPause saves the
 * world and stops the compass, and onResume restarts both the compass and the radio service.
 */
package id.galdenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Host for the native OpenGL ES 3 app. Lifecycle, input, permissions, compass
 * and file pickers are bridged to the native core over JNI; rendering runs on
 * the GL thread.
 */
public class MainActivity extends Activity implements SensorEventListener {
    static { System.loadLibrary("galdenex"); }

    /** Last known location; used here for the magnetic declination. */
    static volatile Location lastLocation;

    /** Rotation vector sensor -> azimuth, forwarded to the native core. */
    private void startCompass() {
        // Prefers the rotation vector and falls back to the geomagnetic one; with neither present,
        // no listener is registered and nativeCompass is never called. onPause unregisters this
        // listener, so each resume starts a fresh registration.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (s == null) s = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // r is a row-major 3x3 matrix; r[8] is the cosine of the angle between the screen normal
        // and vertical. A flat phone gives about 1, so |r[8]| < 0.6 means tilted more than about
        // 53 degrees.
        float[] r = new float[9], r2 = new float[9], o = new float[3];
        SensorManager.getRotationMatrixFromVector(r, e.values);
        // Axes depend on how the device is held: a near-flat phone uses X/Y,
        // a near-upright phone uses X/Z; the display rotation is applied on top.
        boolean upright = Math.abs(r[8]) < 0.6f;
        int ax = SensorManager.AXIS_X;
        int ay = upright ? SensorManager.AXIS_Z : SensorManager.AXIS_Y;
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        // Each display rotation swaps or negates the chosen axes. At 90 degrees, for example,
        // device Y (or Z when upright) becomes the remapped X and -X becomes the remapped Y.
        if (rot == Surface.ROTATION_90) { ax = upright ? SensorManager.AXIS_Z : SensorManager.AXIS_Y; ay = SensorManager.AXIS_MINUS_X; }
        else if (rot == Surface.ROTATION_180) { ax = SensorManager.AXIS_MINUS_X; ay = upright ? SensorManager.AXIS_MINUS_Z : SensorManager.AXIS_MINUS_Y; }
        else if (rot == Surface.ROTATION_270) { ax = upright ? SensorManager.AXIS_MINUS_Z : SensorManager.AXIS_MINUS_Y; ay = SensorManager.AXIS_X; }
        SensorManager.remapCoordinateSystem(r, ax, ay, r2);
        // o[0] is the azimuth in radians in [-pi, pi], so az starts in [-180, 180] degrees.
        SensorManager.getOrientation(r2, o);
        float az = (float) Math.toDegrees(o[0]);
        // Tilt-compensated *magnetic* heading; convert to *true* north with the WMM
        // model at the current location, so the cone matches GPS/map truth.
        Location loc = lastLocation;
        if (loc != null) {
            // Built on every sensor event from the latest fix's latitude, longitude and altitude
            // and the current time. Without a fix, the heading stays magnetic.
            float decl = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(),
                    (float) loc.getAltitude(), System.currentTimeMillis()).getDeclination();
            az += decl; // magnetic -> true
        }
        // Java's % keeps the dividend's sign, so 360 is added first. Example: -170 + 5 declination
        // = -165, then 195. A value of 182 stays 182.
        az = (az + 360f) % 360f;
        nativeCompass(az);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    private GameView view;
    /**
     * Both start false and are read and written only in handle, so only on the GL thread. Each
     * holds what was last pushed to the window or IME.
     */
    private boolean keyboard, screenOn;   // last-applied native-requested state
    /**
     * Set in onCreate and read by the static exitApp, which may be called from the service with no
     * activity reference.
     */
    private static MainActivity current;  // for process exit
    /**
     * Request codes. onActivityResult matches PICK_LAYER and SAVE_GPX; onRequestPermissionsResult
     * ignores the code.
     */
    private static final int PICK_LAYER = 1, SAVE_GPX = 2, PERMISSIONS = 3;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The radio layer is set up before the native core is initialised. An empty drop-folder
        // string stands for no external storage.
        UsbRadio.init(this);
        nativeInit(getFilesDir().getAbsolutePath(),
                   getApplicationInfo().nativeLibraryDir,
                   getAssets(),
                   getResources().getDisplayMetrics().density,
                   dropFolder());
        view = new GameView(this);
        setContentView(view);
        current = this;
        // Runtime permissions: location, mic, notifications (API 33+).
        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.POST_NOTIFICATIONS
                        : Manifest.permission.RECORD_AUDIO,
        };
        // Before API 33 the fourth entry repeats RECORD_AUDIO, so the contains check keeps it from
        // being requested twice. Already granted permissions are skipped; if none are missing, no
        // dialog appears and onRequestPermissionsResult never fires.
        List<String> need = new ArrayList<>();
        for (String p : perms) {
            if (!need.contains(p) && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), PERMISSIONS);
    }

    /** App-specific external drop folder for layers, or empty if unavailable. */
    private String dropFolder() {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File d = getExternalFilesDir("layers");   // /Android/data/<pkg>/files/layers
        return d == null ? "" : d.getAbsolutePath();
    }

    /** Starts the foreground radio service. */
    private void startRadioService() {
        // Runs on every resume and after every permission result. A service that is already
        // running receives the new start intent rather than a second instance being created.
        startForegroundService(new Intent(this, RadioService.class));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // (Re)start the radio service so newly granted permissions take effect.
        startRadioService();
    }

    @Override protected void onResume() {
        super.onResume(); view.onResume(); startRadioService(); startCompass();
    }
    @Override protected void onPause() {
        // Saving comes first, while the GL view is still running and before the process can be
        // killed in the background.
        nativeSave(); // persist the world before the process can be killed
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        view.onPause(); super.onPause();
    }

    /** Shuts down the native core and radios, stops the service and kills the process. */
    static void exitApp(Service fromService) {
        // Teardown order: native core, then USB radios, then the calling service's notification
        // and the service itself. After that, the activity's own stop of the service and removal
        // of its task.
        nativeShutdown();
        UsbRadio.closeAll();
        if (fromService != null) { fromService.stopForeground(Service.STOP_FOREGROUND_REMOVE); fromService.stopSelf(); }
        // current is null if no activity was ever created in this process; then only the service
        // path and the kill run.
        MainActivity a = current;
        if (a != null) {
            a.stopService(new Intent(a, RadioService.class));
            a.finishAndRemoveTask();
        }
        // Grace period so the teardown can settle before the process is killed.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 400);
    }

    /**
     * nativeBack is queued onto the GL thread, the same thread that runs nativeFrame.
     * moveTaskToBack must run on the UI thread and only backgrounds the task, leaving the activity
     * alive.
     */
    @Override public void onBackPressed() {
        // The native core handles back first; otherwise hide to background.
        view.queueEvent(() -> { if (!nativeBack()) runOnUiThread(() -> moveTaskToBack(true)); });
    }

    /** Apply native-requested peripheral state (bit flags).
     *  Keyboard and keep-screen-on are stateful, so they are applied only on
     *  change. The import and export file pickers are one-shot launches. */
    private void handle(int f) {
        // handle runs on the GL thread, so all window and IME work is posted to the UI thread. Bit
        // 16 is keep-screen-on and bit 1 is the keyboard. Example: f = 17 turns both on once;
        // later frames with 17 post nothing, and f = 0 clears both.
        boolean on = (f & 16) != 0;
        if (on != screenOn) {
            screenOn = on;
            runOnUiThread(() -> { if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        }
        boolean kb = (f & 1) != 0;
        if (kb != keyboard) {
            keyboard = kb;
            runOnUiThread(() -> {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The view must hold focus for showSoftInput to attach the IME to it; the
                // constructor makes it focusable in touch mode for this.
                if (kb) { view.requestFocus(); im.showSoftInput(view, 0); }
                else im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            });
        }
        // Layer import picker
        if ((f & 2) != 0) runOnUiThread(() -> {
            // Multiple selection lets a shapefile's sibling files be picked in one go; the picker
            // then returns them as ClipData.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            Toast.makeText(this, "GeoJSON, DTED .zip, or select .shp + .shx + .dbf + .prj together", Toast.LENGTH_LONG).show();
            startActivityForResult(i, PICK_LAYER);
        });
        if ((f & 4) != 0) runOnUiThread(() -> {
            // The file is only created here; its content is written in onActivityResult once the
            // user has chosen a location.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml")
                    .putExtra(Intent.EXTRA_TITLE, "route.gpx");
            startActivityForResult(i, SAVE_GPX);
        });
        if ((f & 8) != 0) runOnUiThread(() -> exitApp(null)); // terminate
    }

    /**
     * Falls back to "layer.dat" on a null cursor, an empty result or a missing name column.
     * Several unnamed imports would therefore share one file name.
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (i >= 0) return c.getString(i);
            }
        }
        return "layer.dat"; // fallback
    }

    private void importLayers(List<Uri> uris) {
        new Thread(() -> {
            // Imports go into internal files/layers, not the external drop folder passed to
            // nativeInit.
            File dir = new File(getFilesDir(), "layers");
            dir.mkdirs();
            List<String> layerPaths = new ArrayList<>();
            try {
                for (Uri u : uris) {
                    // getName drops any directory part of the provider's name, e.g. "dir/x.shp"
                    // becomes "x.shp", so output stays inside dir.
                    String name = new File(displayName(u)).getName(); // safe filename
                    File out = new File(dir, name);
                    try (InputStream in = getContentResolver().openInputStream(u);
                         OutputStream o = new FileOutputStream(out)) {
                        // Copies in 64 KiB chunks; an existing file with the same name is
                        // overwritten.
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    }
                    String nameLower = name.toLowerCase(Locale.ROOT);
                    // Only these extensions are opened; companion files such as .shx, .dbf and
                    // .prj are copied next to them but never passed to the core.
                    if (nameLower.endsWith(".shp") || nameLower.endsWith(".geojson") ||
                            nameLower.endsWith(".json") || nameLower.endsWith(".zip")) {
                        layerPaths.add(out.getAbsolutePath());
                    }
                }
                // Opening waits until every file is copied, so all selected companion files are on
                // disk first. nativeOpenLayer runs on this worker thread.
                for (String path : layerPaths) nativeOpenLayer(path);
            } catch (Exception ex) {
                // Any failure stops the remaining copies, and nothing collected so far is opened.
                // The message is shown on the UI thread.
                runOnUiThread(() -> Toast.makeText(this, "Import failed: " + ex.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // A cancelled picker or a result with no data is ignored.
        if (res != RESULT_OK || data == null) return;
        if (req == PICK_LAYER) {
            List<Uri> uris = new ArrayList<>();
            // Multi-selection arrives as ClipData; a single pick may arrive only through getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            importLayers(uris);
        } else if (req == SAVE_GPX && data.getData() != null) {
            // The export string comes from the native core on the UI thread and is written as
            // UTF-8 bytes.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                out.write(nativeExportData().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        }
    }

    /** Blocking HTTP GET. Null on non-200, error or a body over 4 MiB. */
    static byte[] httpGet(String url) {
        // Blocks for up to 5 s to connect and 8 s per read, so it must not run on the main thread.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "GaldeNex/1.0");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16384]; int n;
                // 1 << 22 = 4194304 bytes, checked after each write. A body of exactly 4 MiB is
                // returned, while one byte more yields null.
                while ((n = in.read(buf)) > 0) { b.write(buf, 0, n); if (b.size() > (1 << 22)) return null; }
                return b.toByteArray();
            }
        } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
    }

    // ---- JNI to the native core ----
    static native void nativeInit(String dataDir, String libDir, AssetManager assets, float density, String dropDir);
    static native void nativeSurfaceCreated();
    static native void nativeResize(int w, int h);
    /**
     * Action codes from onTouchEvent: 0 down, 1 move, 2 up or cancel, 3 second pointer down (with
     * coordinates 0, 0).
     */
    static native void nativeTouch(int act, float x, float y);
    static native void nativeText(String s); // IME insert
    static native void nativeKey(int code);  // 0 = backspace, 1 = enter
    static native void nativeSave();         // persist world
    static native void nativePinch(float factor, float cx, float cy); // scale gesture
    static native void nativeLongPress(float x, float y);
    static native void nativeOpenLayer(String path); // open an imported layer file
    static native void nativeTwoFingers(float dAngle, float dPanY, float cx, float cy); // rotate + tilt
    static native void nativeTwoFingersUp(); // two-finger gesture ended
    /**
     * Bits are decoded by handle: 1 keyboard, 2 import picker, 4 export picker, 8 exit, 16 keep
     * screen on.
     */
    static native int nativeFrame();         // -> host requests (bit flags)
    static native String nativeExportData(); // export written to the picked document
    static native boolean nativeBack();       // in-app back: false -> host hides task
    static native void nativeShutdown();      // shut down the native core
    static native void nativeGps(double lat, double lon, float accuracy, float speed, float bearing);
    static native void nativeCompass(float azimuthDeg); // device azimuth, deg from north

    /** SurfaceView with an OpenGL ES 3 context; rendering is driven by the
     *  native core on the GL thread. */
    private class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
        private final ScaleGestureDetector pinch;
        private final GestureDetector press;
        GameView(Context c) {
            super(c);
            setEGLContextClientVersion(3);            // GLES 3.0
            // When the context survives a pause, GLSurfaceView does not call onSurfaceCreated
            // again on resume.
            setPreserveEGLContextOnPause(true);
            setRenderer(this);
            setFocusable(true); setFocusableInTouchMode(true); // keyboard/IME target
            // Pinch zoom around the focal point.
            pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    // The scale factor is relative to the previous scale event, e.g. 1.05 means
                    // the fingers spread 5% since then.
                    nativePinch(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
            // Long-press, ignored during multi-touch.
            press = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override public void onLongPress(MotionEvent e) {
                    // multi is maintained by onTouchEvent, which runs after this detector has seen
                    // the same event.
                    if (!multi) nativeLongPress(e.getX(), e.getY());
                }
            });
        }
        // touch state for the two-finger rotate+tilt gesture
        private float x0, y0, x1, y1;  // previous two finger positions
        private boolean paired, multi;
        private void twoFingers(MotionEvent e) {
            // Any event other than a two-pointer move, including pointer down or up, ends pairing.
            // Pointer indices 0 and 1 then refer to the same fingers for the whole paired run.
            if (e.getActionMasked() != MotionEvent.ACTION_MOVE || e.getPointerCount() != 2) { 
                if (paired) nativeTwoFingersUp();
                paired = false; 
                return; 
            }
            float ax = e.getX(0), ay = e.getY(0), bx = e.getX(1), by = e.getY(1);
            // The first paired move only records positions, and each later move reports the change
            // since the previous one.
            if (paired) {
                double d = Math.atan2(by - ay, bx - ax) - Math.atan2(y1 - y0, x1 - x0);
                // Wraps the angle change into [-pi, pi]. Example: the finger line going from 170
                // to -170 degrees gives -340 raw, reported as +20.
                d = Math.IEEEremainder(d, 2 * Math.PI);
                float c = (ay - y0) * (by - y1);     // same vertical direction
                // Tilt is reported only when both fingers move mostly vertically in the same
                // direction. Example: dy +10 and +14 gives panY 12; dy +10 and -10 gives c < 0 and
                // panY 0.
                float panY = (c > 0 && Math.abs(ay - y0) > Math.abs(ax - x0)
                        && Math.abs(by - y1) > Math.abs(bx - x1))
                        ? ((ay - y0) + (by - y1)) / 2 : 0;
                nativeTwoFingers((float) d, panY, (ax + bx) / 2, (ay + by) / 2);
            }
            paired = true; x0 = ax; y0 = ay; x1 = bx; y1 = by;
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            pinch.onTouchEvent(e);  // always feed scale detector (pinch arms mid-gesture)
            press.onTouchEvent(e);
            twoFingers(e);          // rotate + tilt
            switch (e.getActionMasked()) {
                // A new gesture clears multi. Once a second pointer lands, single-finger moves and
                // the final up are suppressed until the next ACTION_DOWN.
                case MotionEvent.ACTION_DOWN: multi = false; nativeTouch(0, e.getX(), e.getY()); break;
                case MotionEvent.ACTION_MOVE: 
                    if(!multi) nativeTouch(1, e.getX(), e.getY()); 
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multi = true; 
                    nativeTouch(3, 0, 0); 
                    break;
                // Cancel is reported to the native core as a normal up.
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    if(!multi) nativeTouch(2, e.getX(), e.getY()); 
                    break;
            }
            // Every event is consumed, so the detectors and the two-finger handler receive the
            // whole stream.
            return true;
        }
        // --- Text input via the system IME (TextFields in the UI) ---
        @Override public boolean onCheckIsTextEditor() { return true; }
        @Override public InputConnection
                onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;  // landscape: no fullscreen extract UI
            // Only committed text, deletions and editor actions are forwarded; composing text
            // handled by the base class is not sent to the core.
            return new BaseInputConnection(this, false) {
                @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                    nativeText(text.toString()); return true;
                }
                @Override public boolean deleteSurroundingText(int before, int after) {
                    // Sends one backspace per character before the cursor, e.g. before = 3 sends
                    // three nativeKey(0) calls; characters after it are ignored.
                    for (int i = 0; i < before; i++) nativeKey(0); return true;
                }
                @Override public boolean performEditorAction(int actionCode) {
                    // Every editor action, not only DONE, is treated as Enter.
                    nativeKey(1); return true; // Return / DONE
                }
            };
        }
        // --- hardware keyboard ---
        @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
            // Back and keys with no printable character go to the default handling, so the
            // activity's back handling still runs; other keys send their single character.
            if (keyCode == KeyEvent.KEYCODE_DEL) nativeKey(0);
            else if (keyCode == KeyEvent.KEYCODE_ENTER) nativeKey(1);
            else if (keyCode == KeyEvent.KEYCODE_BACK || e.getUnicodeChar() == 0)
                return super.onKeyDown(keyCode, e);
            else nativeText(String.valueOf((char) e.getUnicodeChar()));
            return true;
        }
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig c) { nativeSurfaceCreated(); }
        @Override public void onSurfaceChanged(GL10 gl, int w, int h) { nativeResize(w, h); }
        /**
         * Runs once per frame on the GL thread; the flags the native frame returns are applied
         * immediately by handle.
         */
        @Override public void onDrawFrame(GL10 gl) { handle(nativeFrame()); }
    }
}
