/*
 * Drives Capacitor plugins inside a Robolectric activity from test code. The constructor fakes NFC
 * and camera hardware, builds the BridgeActivity and registers DocScannerPlugin and
 * EPassportPlugin. From then on, step() turns each steps-file object into a permission grant, a
 * device change, a plugin call or a wait. Calls go through call(), which pumps the main looper
 * until the plugin settles. Results and bridge events all pass through record(), which keeps them
 * in order under a lock and forwards them to the sink; earlier() reads that same list to fill
 * "$key" values. close() must run last so the camera installed through PictureCamera's static
 * methods is reset for the next host.
 */
package org.jalsavex.capture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.camera.core.PictureCamera;

import chip.PassportChip;
import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Capacitor's part, and no more, under Robolectric: the host activity with its WebView, the two
 * plugins loaded into it, and the device steps of a steps file. Every resolve, reject and event
 * becomes one JSON record, handed to the sink as it happens.
 */
public final class CaptureHost {
    /**
     * A call that neither resolves nor rejects within this many milliseconds of wall-clock time
     * makes call() throw.
     */
    private static final long CALL_TIMEOUT_MS = 180_000;

    private final ActivityController<BridgeActivity> controller;
    private final BridgeActivity activity;
    private final Consumer<JSONObject> sink;
    /**
     * Shared between the test thread and plugin callbacks, so every read and write holds its lock,
     * and records() hands out copies.
     */
    private final List<JSONObject> records = new ArrayList<>();

    public CaptureHost(Consumer<JSONObject> sink) throws Exception {
        this.sink = sink;
        // The NFC hardware flag and the empty picture camera are set before the activity is built,
        // so the plugins find an adapter and no camera left from a previous host.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        PictureCamera.install(null, true);
        controller = Robolectric.buildActivity(BridgeActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) shadowOf(nfc).setEnabled(true);
        // Each event becomes {"event":"Plugin.name","data":...}; a failure to build the record is
        // swallowed so it never breaks the plugin sending the event.
        activity.getBridge().setEventListener((plugin, event, data) -> {
            try {
                record(new JSONObject().put("event", plugin + "." + event).put("data", data));
            } catch (Exception ignored) {
            }
        });
        activity.getBridge().registerPlugin(DocScannerPlugin.class);
        activity.getBridge().registerPlugin(EPassportPlugin.class);
    }

    public BridgeActivity activity() {
        return activity;
    }

    /** Every record so far, in order. */
    public List<JSONObject> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** The data of every event of that name ("DocScanner.quality") so far. */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records()) {
            if (name.equals(r.optString("event"))) out.add(r.optJSONObject("data"));
        }
        return out;
    }

    /** Runs one step of a steps file; a call step returns its record, the others null. */
    public JSONObject step(JSONObject step) throws Exception {
        // A call step returns straight away with its own record, without the runFor(0) that the
        // other steps end with.
        if (step.has("call")) return call(step.getString("call"), step.optJSONObject("data"));
        if (step.has("grant")) {
            String p = step.getString("grant");
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("camera".equals(p) ? Manifest.permission.CAMERA : p);
        } else if (step.has("camera")) {
            camera(new File(step.getString("camera")), step.optBoolean("stills", true));
        } else if (step.has("tag")) {
            tag(new File(step.getString("tag")), step.optInt("loseAfter", -1), step.optBoolean("isoDep", true));
        } else if (step.has("nfc")) {
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(step.getBoolean("nfc"));
        } else if (step.has("thermal")) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            shadowOf(pm).setCurrentThermalStatus(step.getInt("thermal"));
        } else if (step.has("volumeKey")) {
            DocScannerPlugin.instance.onVolumeKeyPublic(step.getInt("volumeKey"));
        } else if (step.has("cameraError")) {
            String code = step.getString("cameraError");
            // Looks for the error number, 1 to 15, whose code string matches the step and reports
            // it on the current device. A code that matches none reports nothing.
            for (int i = 1; i < 16; i++) {
                if (DocScannerPlugin.cameraErrorCode(i).equals(code)) {
                    PictureCamera.device().report(i);
                    break;
                }
            }
        } else if (step.has("cameraOpen")) {
            PictureCamera.device().report(0);
        } else if (step.has("parseMrz")) {
            JSONObject r = Mrz.parseText(step.getString("parseMrz"));
            // A text that does not parse is recorded as JSON null rather than left out, so every
            // parseMrz step yields a record.
            record(new JSONObject().put("parseMrz", r == null ? JSONObject.NULL : r));
        } else if (step.has("wait")) {
            runFor(step.getLong("wait"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // Every non-call step ends with at least one pass of the main looper, so the work it
        // triggered is delivered before the next step.
        runFor(0);
        return null;
    }

    /** Puts a back camera that sees the picture on the device, or turns the one there to it; null
     *  takes it away. */
    public void camera(File picture, boolean stills) {
        PictureCamera device = PictureCamera.device();
        // With a camera already installed, only the picture it sees changes; the CameraManager
        // entry and the stills flag stay as they were.
        if (device != null && picture != null) {
            device.look(picture);
            return;
        }
        CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera "0" may not exist yet, so a failing removal is ignored; this lets the first
        // install and a re-add both work.
        try {
            shadowOf(cm).removeCamera("0");
        } catch (Exception ignored) {
        }
        // Only a non-null picture gets a back-facing camera "0" back. camera(null, ...) therefore
        // leaves CameraManager without cameras and installs an empty picture camera.
        if (picture != null) shadowOf(cm).addCamera("0", ch);
        PictureCamera.install(picture, stills);
    }

    /** Holds a passport chip with the LDS files of the folder to the phone; the reader gets its tag. */
    public void tag(File folder, int loseAfter, boolean isoDep) throws Exception {
        // The chip is presented before the tag is dispatched, because ChipIsoDep looks up the
        // presented chip on every APDU.
        PassportChip.present(new PassportChip(folder, loseAfter));
        // With isoDep false the tag offers only NFC-A, so a reader asking for IsoDep gets nothing.
        int[] techs = isoDep ? new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP} : new int[] {TagTechnology.NFC_A};
        Bundle[] extras = new Bundle[techs.length];
        // createMockTag takes one extras Bundle per technology, so both arrays must have the same
        // length.
        for (int i = 0; i < extras.length; i++) extras[i] = new Bundle();
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, techs, extras, 1L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
    }

    /** Calls "Plugin.method" with the data and waits for its resolve or reject. A string value
     *  "$key" (alone or in an array) stands for that key of the latest resolve that has it. */
    public JSONObject call(String target, JSONObject data) throws Exception {
        // Splits at the first dot only: "DocScanner.start" gives plugin "DocScanner" and method
        // "start". A target without a dot fails here with ArrayIndexOutOfBoundsException.
        String[] pm = target.split("\\.", 2);
        if (data != null) {
            // The data object is changed in place. Each top-level string, and each string directly
            // inside a top-level array, goes through earlier(); nested objects are left untouched.
            for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = data.get(k);
                if (v instanceof String) data.put(k, earlier((String) v));
                if (v instanceof org.json.JSONArray) {
                    org.json.JSONArray a = (org.json.JSONArray) v;
                    for (int i = 0; i < a.length(); i++) if (a.get(i) instanceof String) a.put(i, earlier(a.getString(i)));
                }
            }
        }
        // A one-slot array lets the callback, which may run on another thread, hand its record to
        // the waiting loop. Locking on the array makes the write visible to that loop.
        final JSONObject[] settled = new JSONObject[1];
        PluginCall call = new PluginCall(pm[1],
            data == null ? new JSObject() : JSObject.fromJSONObject(data), (c, result, error) -> {
                JSONObject r = new JSONObject();
                try {
                    r.put("call", target);
                    if (error != null) r.put("reject", error);
                    else r.put("resolve", result);
                } catch (Exception ignored) {
                }
                synchronized (settled) {
                    settled[0] = r;
                }
                record(r);
            });
        activity.getBridge().call(pm[0], pm[1], call);
        long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        // Polls about every 10 ms, idling the main looper each time so that plugin work posted
        // there can run; background threads keep going during the sleep.
        while (true) {
            synchronized (settled) {
                if (settled[0] != null) return settled[0];
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(target + " did not settle");
            }
            idleMain(10);
        }
    }

    private Object earlier(String v) {
        // Records are searched newest first for a resolve object holding the key. For example,
        // after a resolve {"rawPath":"/f/raw/a.jpg"}, the value "$rawPath" becomes "/f/raw/a.jpg".
        // A key that no resolve has leaves the string as it was, dollar sign included.
        if (!v.startsWith("$")) return v;
        List<JSONObject> all = records();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject r = all.get(i).optJSONObject("resolve");
            if (r != null && r.has(v.substring(1))) return r.opt(v.substring(1));
        }
        return v;
    }

    /** Lets the device run for a while: the main looper is run, background work goes on. */
    public void runFor(long ms) {
        // Because of the do-while, runFor(0) still runs one 10 ms idle pass.
        long end = System.currentTimeMillis() + ms;
        do {
            idleMain(10);
        } while (System.currentTimeMillis() < end);
    }

    public void close() {
        // Takes the activity through pause, stop and destroy. The looper pass that follows
        // delivers what the teardown posted.
        controller.pause().stop().destroy();
        runFor(0);
        PictureCamera.install(null, true);
    }

    private static void idleMain(long sleepMs) {
        // Advances Robolectric's main-looper clock by sleepMs and runs what falls due, then sleeps
        // the same real time so background threads make progress too. An interrupt is restored
        // rather than lost.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(sleepMs));
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void record(JSONObject r) {
        synchronized (records) {
            records.add(r);
        }
        // The sink is called outside the lock and may be null, as when a host is built only so its
        // plugins load.
        if (sink != null) sink.accept(r);
    }
}
