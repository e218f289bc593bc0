package org.jalsavex.capture;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.IsoDepCardService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;

/**
 * <p>
 * eMRTD chip read: NFC reader mode, PACE or BAC access control, DG1 + SOD passive
 * authentication (DG1 hash, document-signer signature, CSCA chain reported separately),
 * then the DG2 face and the optional DG11/DG12 extras.
 * </p>
 */
@CapacitorPlugin(name = "EPassport")
public class EPassportPlugin extends Plugin implements NfcAdapter.ReaderCallback {

    private NfcAdapter adapter;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private volatile boolean reading = false;
    private volatile int attempt = 0;

    // Only one chip session at a time; tags discovered while one is running are ignored.
    private final AtomicBoolean tagInFlight = new AtomicBoolean(false);

    // Key of a document whose DG2 read fell short with a large block; the next plan for
    // that key is built with the fallback.
    private volatile String largeBlockFallbackKey = null;

    // Device quirks and the per-scan time budget, set by startRead on each arm.
    // budgetMs defaults to 3000.
    private volatile JSONObject quirks = null;
    private volatile long budgetMs = ChipPlan.DEFAULT_BUDGET_MS;

    // cancelFace stops an in-flight DG2 read. faceKey/facePartial park an unfinished DG2
    // for one key; faceStops counts consecutive stopped reads of that key.
    private volatile boolean cancelFace = false;
    private volatile String faceKey = null;
    private volatile byte[] facePartial = null;
    private volatile int faceStops = 0;
    /** Whether to read the DG2 photo — default true. Set by startRead. */
    private volatile boolean readFace = true;
    // Whether to read the DG11/DG12 extras — default true. Set by startRead.
    private volatile boolean readExtras = true;

    // Reader-mode arm time, so the delay until a tag is seen can be reported.
    private volatile long armedAt = 0L;

    @Override
    public void load() {
        adapter = NfcAdapter.getDefaultAdapter(getContext());
        // The platform registers its own provider under the name "BC". insertProviderAt returns -1
        // without installing when that name is already present, so removal comes first. The later
        // getInstance(..., "BC") calls depend on this provider.
        try {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        } catch (Exception e) {
            // fall back to whatever provider is available
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject res = new JSObject();
        res.put("supported", adapter != null);
        res.put("enabled", adapter != null && adapter.isEnabled());
        res.put("reading", reading);
        res.put("manufacturer", android.os.Build.MANUFACTURER);
        res.put("model", android.os.Build.MODEL);
        call.resolve(res);
    }

    /**
     * Open the system NFC settings panel so the operator can switch NFC on.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (Exception e) {
            // A missing NFC settings panel shouldn't crash the scan flow.
        }
        call.resolve();
    }

    /**
     * Arm reader mode. Requires the access key —
     * {documentNumber, dateOfBirth, dateOfExpiry} (YYMMDD) or {can}.
     */
    @PluginMethod
    public void startRead(PluginCall call) {
        if (adapter == null) { call.reject("nfc-unsupported"); return; }
        if (!adapter.isEnabled()) { call.reject("nfc-disabled"); return; }

        docNumber = call.getString("documentNumber", "");
        dob = call.getString("dateOfBirth", "");
        doe = call.getString("dateOfExpiry", "");
        can = call.getString("can", null);
        // Boolean.TRUE.equals turns a null result into false instead of throwing on unboxing.
        readFace = Boolean.TRUE.equals(call.getBoolean("readFace", true));
        readExtras = Boolean.TRUE.equals(call.getBoolean("readExtras", true));
        quirks = call.getObject("quirks", null);
        Long b = call.getLong("budgetMs");
        // A missing, zero or negative budget falls back to 3000 ms.
        budgetMs = (b != null && b > 0) ? b : ChipPlan.DEFAULT_BUDGET_MS;
        // disarm sets cancelFace. Without this reset, a re-arm after a stop would cancel DG2 at
        // once and skip the extras.
        cancelFace = false; // allow DG2 reads again for this arm
        // Only the date lengths are checked, not their digits. A non-empty CAN alone is enough.
        boolean hasKey = (!docNumber.isEmpty() && dob.length() == 6 && doe.length() == 6)
                || (can != null && !can.isEmpty());
        if (!hasKey) { call.reject("missing-key: need documentNumber+dateOfBirth+dateOfExpiry (YYMMDD) or can"); return; }
        // Each arm gets a fresh attempt count for the disarm rule in readChip.
        attempt = 0;
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // Keep the screen on while the scan is armed.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Bundle opts = new Bundle();
                // Presence is checked every 1000 ms while a tag is held.
                opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
                // Passport chips are ISO 14443 A or B and carry no NDEF, so the NDEF probe is
                // skipped.
                adapter.enableReaderMode(activity, this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, opts);
                // reading is set only after enableReaderMode returns. If that call throws, the
                // call is rejected and reading keeps its previous value.
                reading = true;
                armedAt = SystemClock.elapsedRealtime();
                emit("nfcDiag", diagnostics());
                emit("nfcProgress", stage("armed", 0, "Hold the phone on the passport cover"));
                call.resolve();
            } catch (Exception e) {
                call.reject("reader-mode-failed: " + e.getMessage());
            }
        });
    }

    /** Cancel the scan: stop reader mode + release the keep-screen-on flag. */
    @PluginMethod
    public void stopRead(PluginCall call) {
        disarm();
        call.resolve();
    }

    /** Tear down reader mode + keep-screen-on; safe from any thread. */
    private void disarm() {
        // Clearing reading first makes onTagDiscovered drop new tags at once. cancelFace stops an
        // in-flight DG2 and skips the extras.
        reading = false;
        cancelFace = true;
        final Activity activity = getActivity();
        // With no activity, reader mode and the screen flag are left as they are, but reading is
        // already false.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try { if (adapter != null) adapter.disableReaderMode(activity); } catch (Exception ignored) {}
            try { activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception ignored) {}
        });
    }

    /** Reader-state snapshot for triage. */
    private JSObject diagnostics() {
        JSObject d = new JSObject();
        try {
            d.put("enabled", adapter != null && adapter.isEnabled());
            d.put("sdk", Build.VERSION.SDK_INT);
            // These reader-option queries exist only from SDK 35. Throwable also covers a missing
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && adapter != null) {
                try {
                    d.put("readerOptionSupported",
                        adapter.isReaderOptionSupported());
                    d.put("readerOptionEnabled",
                        adapter.isReaderOptionEnabled());
                } catch (Throwable ignored) {}
            }
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            d.put("interactive", pm != null && pm.isInteractive());
            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            d.put("locked", km != null && km.isKeyguardLocked());
            Activity a = getActivity();
            d.put("activityResumed", a != null && a.getWindow() != null && a.hasWindowFocus());
        } catch (Exception ignored) {}
        return d;
    }

    /**
     * reading stays true here so handleOnResume re-arms with the same flags.
     */
    @Override
    protected void handleOnPause() {
        // App backgrounded: release the reader.
        if (reading) { try { adapter.disableReaderMode(getActivity()); } catch (Exception ignored) {} }
    }

    @Override
    protected void handleOnResume() {
        // App foregrounded: re-arm reader mode if a scan was pending.
        if (reading) {
            try {
                Bundle opts = new Bundle();
                opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
                adapter.enableReaderMode(getActivity(), this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, opts);
            } catch (Exception ignored) {}
        }
    }

    // Carried into the worker thread per attempt.
    private volatile String docNumber, dob, doe;
    /** When set, PACE uses the CAN instead of the MRZ. */
    private volatile String can;

    @Override
    public void onTagDiscovered(Tag tag) {
        // Read only when armed AND not already in flight.
        if (!reading || !tagInFlight.compareAndSet(false, true)) return;
        final long detectMs = SystemClock.elapsedRealtime() - armedAt;
        {
            JSObject pd = stage("tag", 5, "Chip detected — keep the phone still");
            StringBuilder tl = new StringBuilder();
            for (String t : tag.getTechList()) { if (tl.length() > 0) tl.append(","); tl.append(t.replace("android.nfc.tech.", "")); }
            pd.put("techs", tl.toString());
            pd.put("msSinceArmed", detectMs);
            emit("nfcProgress", pd);
        }
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            tagInFlight.set(false);
            emit("nfcError", err("not-isodep", "This card does not speak ISO 14443-4 (it is not an ePassport/eID chip)"));
            return;
        }
        // Counted only for IsoDep tags that are handed to the worker. Non-IsoDep cards never use
        // up an attempt.
        attempt++;
        // Hand the APDU conversation to a worker thread instead of the reader-mode callback thread.
        try {
            // The single-thread executor serialises chip sessions even if tagInFlight were
            // released early.
            worker.execute(() -> readChip(isoDep));
        } catch (RuntimeException e) {
            tagInFlight.set(false);
            emit("nfcError", err("reader-unavailable", e.getMessage()));
        }
    }

    private void readChip(IsoDep isoDep) {
        long t0 = System.currentTimeMillis();
        JSObject result = new JSObject();
        // The budget is checked only between commands.
        final ChipFiles.Budget budget = new ChipFiles.Budget(System::currentTimeMillis, budgetMs);
        final JSObject timings = new JSObject();
        // Identity of the access key for parking and fallback. A null CAN is joined as the text
        // "null", for example "X1234567|900101|300101|null".
        final String mrzKey = docNumber + "|" + dob + "|" + doe + "|" + can;
        PassportService service = null;
        try {
            if (!isoDep.isConnected()) isoDep.connect();
            int maxTransceive = 0;
            try { maxTransceive = isoDep.getMaxTransceiveLength(); } catch (Exception ignored) {}
            // The plan is fixed before the timeout and service are set up. All later reads and the
            // PACE reconnect reuse it.
            ChipPlan plan = ChipPlan.of(maxTransceive, isoDep.isExtendedLengthApduSupported(),
                quirks, mrzKey.equals(largeBlockFallbackKey));
            isoDep.setTimeout(plan.apduTimeoutMs);

            IsoDepCardService smCard = new IsoDepCardService(isoDep);
            long connectedAt = System.currentTimeMillis();
            service = newService(smCard, plan);
            service.open();
            emit("nfcProgress", stage("connected", 10, "Chip found — authenticating"));

            // 1. Access control: PACE with the first PACEInfo from EF.CardAccess that works
            // (CAN when given, otherwise the MRZ key), then BAC if PACE did not succeed.
            boolean paceAttempted = false;
            boolean paceOk = false;
            String paceError = null;
            try {
                // Any failure to read or parse EF.CardAccess leaves paceAttempted false, and BAC
                // follows.
                CardAccessFile cardAccess = new CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS));
                for (SecurityInfo info : cardAccess.getSecurityInfos()) {
                    if (!(info instanceof PACEInfo)) continue;
                    PACEInfo paceInfo = (PACEInfo) info;
                    try {
                        // The same key is offered to each PACEInfo in turn until one succeeds.
                        PACEKeySpec paceKey = (can != null && !can.isEmpty())
                            ? PACEKeySpec.createCANKey(can)
                            : PACEKeySpec.createMRZKey(new BACKey(docNumber, dob, doe));
                        service.doPACE(paceKey, paceInfo.getObjectIdentifier(),
                            PACEInfo.toParameterSpec(paceInfo.getParameterId()), paceInfo.getParameterId());
                        paceAttempted = true;
                        paceOk = true;
                        break;
                    } catch (Exception paceEx) {
                        paceAttempted = true;
                        paceError = paceEx.getMessage();
                    }
                }
            } catch (Exception ignored) {}

            // This runs only when PACE was actually tried. If EF.CardAccess is missing or has no
            // PACEInfo, BAC continues on the same session without a reconnect.
            if (paceAttempted && !paceOk) {
                // A failed PACE leaves the chip in an unusable state: start a fresh session for BAC.
                try { service.close(); } catch (Exception ignored) {}
                try { isoDep.close(); } catch (Exception ignored) {}
                isoDep.connect();
                isoDep.setTimeout(plan.apduTimeoutMs);
                service = newService(new IsoDepCardService(isoDep), plan);
                service.open();
            }

            // Runs after any reconnect. The flag tells the service whether a PACE secure channel
            // is already in place for the applet selection.
            service.sendSelectApplet(paceOk);
            String protocol = "PACE";
            if (!paceOk) {
                // With only a CAN there is no MRZ key for BAC. The thrown CardServiceException
                // goes through the card-error path and counts toward the attempt limit.
                if (can != null && !can.isEmpty() && docNumber.isEmpty()) {
                    throw new CardServiceException("pace-failed: CAN given but PACE failed and BAC key not available");
                }
                try {
                    service.doBAC(new BACKey(docNumber, dob, doe));
                    protocol = "BAC";
                } catch (CardServiceException bacEx) {
                    String paceSuffix = paceAttempted ? " PACE: " + paceError : "";
                    emit("nfcError", err("access-denied",
                    "Chip rejected the MRZ key (document number / DOB / "
                    + "expiry misread?)" + paceSuffix, bacEx.getSW()));
                    return;
                }
            }

            result.put("protocol", protocol);
            result.put("paceTried", paceAttempted);
            result.put("paceFailed", paceAttempted && !paceOk);
            result.put("extendedLength", plan.extended);
            result.put("plan", JSObject.fromJSONObject(plan.json()));
            timings.put("connectMs", connectedAt - t0);
            timings.put("accessControlMs", System.currentTimeMillis() - connectedAt);
            result.put("timings", timings);
            // Budget checks happen only at these named points. Overrunning throws OverBudget,
            // which is reported as chip-slow without disarming.
            budget.check("access");
            emit("nfcProgress", stage("authenticated", 25, protocol + " OK — reading MRZ"));

            // 2. Read COM, DG1 (MRZ) and the SOD.
            long dg1From = System.currentTimeMillis();
            // The COM tag list decides which of DG2, DG11 and DG12 are attempted.
            int[] tagList = new COMFile(service.getInputStream(PassportService.EF_COM)).getTagList();
            byte[] dg1Bytes = ChipFiles.read(service, PassportService.EF_DG1,
                    plan.criticalBlock, null, null);
            DG1File dg1 = new DG1File(new ByteArrayInputStream(dg1Bytes));
            budget.check("dg1");

            MRZInfo mrz = dg1.getMRZInfo();
            JSObject dg1Obj = new JSObject();
            dg1Obj.put("documentCode", mrz.getDocumentCode());
            dg1Obj.put("issuingState", mrz.getIssuingState());
            dg1Obj.put("documentNumber", mrz.getDocumentNumber());
            dg1Obj.put("nationality", mrz.getNationality());
            dg1Obj.put("dateOfBirth", mrz.getDateOfBirth());
            dg1Obj.put("dateOfExpiry", mrz.getDateOfExpiry());
            Gender gender = mrz.getGender();
            // Any value other than male or female is reported as X.
            dg1Obj.put("sex", gender == Gender.MALE ? "M"
                : gender == Gender.FEMALE ? "F" : "X");
            // MRZ filler characters become spaces before trimming.
            dg1Obj.put("surname", mrz.getPrimaryIdentifier().replace("<", " ").trim());
            dg1Obj.put("givenNames", mrz.getSecondaryIdentifier().replace("<", " ").trim());
            // When both parts are null the result is a single space.
            dg1Obj.put("optionalData", nz(mrz.getOptionalData1()) + " " + nz(mrz.getOptionalData2()));
            dg1Obj.put("raw", mrz.toString().replace("\n", "|"));
            result.put("dg1", dg1Obj);
            emit("nfcProgress", stage("dg1", 45, "MRZ read from chip — verifying signature"));

            byte[] sodBytes = ChipFiles.read(service, PassportService.EF_SOD, plan.criticalBlock, null, null);
            SODFile sod = new SODFile(new ByteArrayInputStream(sodBytes));
            budget.check("sod");

            // 3. Passive authentication: (a) DG1 hash matches the SOD, (b) the document-signing
            // signature over the SOD verifies. The CSCA-chain verdict is reported separately
            // (cscaOk + the full `trust` object).
            Map<Integer, byte[]> dgHashes = sod.getDataGroupHashes();
            String ldsAlg = sod.getDigestAlgorithm();
            MessageDigest md = MessageDigest.getInstance(ldsAlg, "BC");
            JSObject pa = new JSObject();
            // If the SOD has no DG1 hash, the comparison with null is false, so integrity is
            // false.
            boolean dg1Ok = Arrays.equals(md.digest(dg1.getEncoded()), dgHashes.get(1));

            String dsSubject = null, dsIssuer = null;
            boolean sigOk = false;
            String sigError = null;
            try {
                java.security.cert.X509Certificate docSigner = sod.getDocSigningCertificate();
                dsSubject = docSigner.getSubjectX500Principal().getName();
                dsIssuer = docSigner.getIssuerX500Principal().getName();
                String sigAlg = sod.getDigestEncryptionAlgorithm();
                // The dash is dropped to build names such as "SHA256withRSA" from "SHA-256".
                String digest = sod.getSignerInfoDigestAlgorithm().replace("-", "");
                Signature sig;
                // The PSS test comes before the "with" test, so a PSS name is always rebuilt from
                // the digest. A null or unrecognised algorithm falls back to RSA.
                if (sigAlg == null) sig = Signature.getInstance(digest + "withRSA", "BC");
                else if (sigAlg.toUpperCase().contains("PSS")) sig = Signature.getInstance(digest + "withRSA/PSS", "BC");
                else if (sigAlg.toLowerCase().contains("with")) sig = Signature.getInstance(sigAlg, "BC");
                else if (sigAlg.toUpperCase().contains("ECDSA")) sig = Signature.getInstance(digest + "withECDSA", "BC");
                else sig = Signature.getInstance(digest + "withRSA", "BC");
                sig.initVerify(docSigner.getPublicKey());
                sig.update(sod.getEContent());
                sigOk = sig.verify(sod.getEncryptedDigest());
            } catch (Exception sigEx) {
                sigError = sigEx.getMessage();
            }

            // Chain leg of passive auth: verify the SOD against the CSCA trust store (see CscaStore).
            CscaStore.Result trust = CscaStore.verify(getContext(), sod, mrz.getIssuingState());
            boolean cscaTrusted = "trusted".equals(trust.state);
            // Trusted or expired anchor → true, untrusted → false, anything else → not evaluated.
            Boolean cscaOk = (cscaTrusted || "expired-anchor".equals(trust.state)) ? Boolean.TRUE
                : "untrusted".equals(trust.state) ? Boolean.FALSE : null;

            pa.put("integrity", dg1Ok);          // DG1 hash == SOD's hash for DG1
            pa.put("signerOk", sigOk);           // SOD signature verified
            if (sigError != null) pa.put("signerError", sigError);
            pa.put("cscaOk", cscaOk == null ? JSObject.NULL : cscaOk);
            pa.put("trust", JSObject.fromJSONObject(trust.json()));
            // A DG1 hash mismatch outranks the signature. The CSCA result only upgrades to
            // "trusted", so an untrusted chain still reads as "read-complete".
            String state = !dg1Ok ? "signature-failed"
                : !sigOk ? "signature-not-established"
                : cscaTrusted ? "trusted" : "read-complete";
            pa.put("state", state);
            pa.put("digestAlgorithm", ldsAlg);
            pa.put("dsSubject", dsSubject);
            pa.put("dsIssuer", dsIssuer);
            result.put("passiveAuth", pa);
            result.put("dataGroups", Arrays.toString(tagList));
            timings.put("dg1SodMs", System.currentTimeMillis() - dg1From);
            result.put("ms", System.currentTimeMillis() - t0);
            // The MRZ and passive-auth result is sent before DG2 so it survives a failed or
            // cancelled photo.
            emit("nfcResult", result);
            emit("nfcProgress", stage("sod", 60, (dg1Ok && sigOk) ? "Chip data authentic — reading photo" : "Reading photo"));

            // 4. DG2 — the passport photo. An unfinished read is parked for the next scan of
            // the same key (see readDg2).
            boolean faceParked = false;
            if (readFace && contains(tagList, LDSFile.EF_DG2_TAG)) try {
                long dg2From = System.currentTimeMillis();
                DG2File dg2 = readDg2(service, plan, mrzKey, timings);
                timings.put("dg2ReadMs", System.currentTimeMillis() - dg2From);
                boolean dg2Ok = Arrays.equals(md.digest(dg2.getEncoded()), dgHashes.get(2));
                List<FaceInfo> faces = dg2.getFaceInfos();
                // Only the first image of the first face record is decoded.
                if (!faces.isEmpty() && !faces.get(0).getFaceImageInfos().isEmpty()) {
                    FaceImageInfo fi = faces.get(0).getFaceImageInfos().get(0);
                    // Decode the face to a browser-renderable JPEG here.
                    long from = System.currentTimeMillis();
                    byte[] jpeg = FaceDecoder.toJpeg(fi.getImageInputStream(), fi.getImageLength(), fi.getMimeType());
                    timings.put("faceDecodeMs", System.currentTimeMillis() - from);
                    timings.put("faceBytes", fi.getImageLength());
                    JSObject face = new JSObject();
                    face.put("mimeType", "image/jpeg");
                    face.put("integrity", dg2Ok);
                    face.put("width", fi.getWidth());
                    face.put("height", fi.getHeight());
                    face.put("base64", jpeg == null ? null : android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP));
                    face.put("sourceMime", fi.getMimeType());
                    emit("nfcFace", face);
                }
            } catch (ChipFiles.Cancelled caf) {
                // Cancelled is itself a Partial, so this catch must stay ahead of the Partial one.
                // Otherwise a disarm would be reported as a face failure.
                timings.put("dg2CancelledAt", caf.bytes.length);
                // Cancelled by disarm: not reported as a failure.
            } catch (ChipFiles.Partial pf) {
                // MRZ/SOD/signature verdicts above stand; only the face is reported.
                byte[] parked = facePartial;
                faceParked = parked != null;
                JSObject faceErr = err("dg2-failed", parked != null
                    ? "Photo not finished — hold the phone on the chip again to continue"
                    : "Photo could not be read: " + pf.getMessage());
                faceErr.put("resumeAt", parked == null ? 0 : parked.length);
                emit("nfcError", faceErr);
            } catch (Exception dg2Ex) {
                emit("nfcError", err("dg2-failed", "Photo could not be read: " + dg2Ex.getMessage()));
                // signature/hash verdicts for DG1 above still valid
            }

            // 5. Non-critical extras: DG11 and DG12; a failure in one is recorded and the other still read.
            if (readExtras && !cancelFace) {
            JSObject extras = new JSObject();
            if (contains(tagList, LDSFile.EF_DG11_TAG)) try {
                DG11File dg11 = new DG11File(service.getInputStream(PassportService.EF_DG11));
                extras.put("fullName", dg11.getNameOfHolder());
                extras.put("otherNames", dg11.getOtherNames() == null ? null
                    : dg11.getOtherNames().toString());
                extras.put("personalNumber", dg11.getPersonalNumber());
                extras.put("fullDateOfBirth", dg11.getFullDateOfBirth());
                extras.put("placeOfBirth", dg11.getPlaceOfBirth() == null ? null
                    : String.join(", ", dg11.getPlaceOfBirth()));
                extras.put("permanentAddress", dg11.getPermanentAddress() == null ? null
                    : String.join(", ", dg11.getPermanentAddress()));
                extras.put("telephone", dg11.getTelephone());
                extras.put("profession", dg11.getProfession());
                extras.put("title", dg11.getTitle());
                extras.put("custodyInformation", dg11.getCustodyInformation());
                extras.put("integrity", Arrays.equals(md.digest(dg11.getEncoded()), dgHashes.get(11)));
            } catch (Exception dg11Ex) {
                extras.put("dg11Error", dg11Ex.getMessage());
            }

            // DG12 — issuing authority, date of issue, endorsements, other persons.
            if (contains(tagList, LDSFile.EF_DG12_TAG)) try {
                DG12File dg12 = new DG12File(service.getInputStream(PassportService.EF_DG12));
                extras.put("issuingAuthority", dg12.getIssuingAuthority());
                extras.put("dateOfIssue", dg12.getDateOfIssue());
                extras.put("endorsements", dg12.getEndorsementsAndObservations());
                extras.put("otherPersons", dg12.getNamesOfOtherPersons() == null ? null
                    : dg12.getNamesOfOtherPersons().toString());
                extras.put("dg12Integrity", Arrays.equals(md.digest(dg12.getEncoded()), dgHashes.get(12)));
            } catch (Exception dg12Ex) {
                extras.put("dg12Error", dg12Ex.getMessage());
            }

            // Nothing is emitted when neither DG11 nor DG12 is listed.
            if (extras.length() > 0) {
                emit("nfcExtras", extras);
            }
            }

            // A photo parked to resume is not a complete read: no done, and reader mode stays on.
            if (!faceParked) {
            emit("nfcProgress", stage("done", 100, "Chip read complete"));
            emit("nfcDone", new JSObject().put("ms", System.currentTimeMillis() - t0).put("timings", timings));
            // Only a complete read disarms here. Error paths leave reader mode on so the document
            // can be presented again.
            disarm();
            }
        } catch (ChipFiles.OverBudget ob) {
            // The budget fires only between commands.
            emit("nfcError", err("chip-slow", ob.getMessage()));
        } catch (CardServiceException cse) {
            String m = String.valueOf(cse.getMessage());
            // Lost contact is recognised only from the message text here.
            boolean lost = m.toLowerCase().contains("tag was lost") || m.toLowerCase().contains("taglost");
            emit("nfcError", err(lost ? "tag-lost" : "card-error",
                    lost ? "Contact lost — keep the phone still on the document" : m, cse.getSW()));
            // The reader stays armed for attempts 1 and 2 and for any lost contact. A non-lost
            // card error on attempt 3 or later disarms. attempt counts IsoDep tags since the last
            // startRead.
            if (!(attempt < 3 || lost)) disarm();
        } catch (Exception e) {
            Throwable wanted = e;
            // A Partial that wraps a cause is unwrapped so that a lost tag underneath still
            // reports as tag-lost.
            if (wanted instanceof ChipFiles.Partial && e.getCause() != null) {
                wanted = e.getCause();
            }
            String m = String.valueOf(wanted.getMessage());
            boolean lost = wanted instanceof android.nfc.TagLostException
                || m.toLowerCase().contains("tag was lost");
            emit("nfcError", err(lost ? "tag-lost" : "read-failed",
                    lost ? "Contact lost — keep the phone still on the document" : m));
        } finally {
            if (service != null) {
                try { service.close(); } catch (Exception ignored) {}
            }
            try { isoDep.close(); } catch (Exception ignored) {}
            // Released last, so a new tag can start only after this chip is closed.
            tagInFlight.set(false);
        }
    }

    /**
     * Read DG2 with the plan's face block, resuming from a prefix parked for THIS mrzKey.
     * On a stop the partial bytes are parked for the next scan of the same key, unless it
     * has stopped three times in a row; a large block that fell short is remembered for the
     * mrzKey. Success clears all face state and returns the whole DG2.
     */
    private DG2File readDg2(PassportService service, ChipPlan p, final String mrzKey,
                            JSObject timings) throws Exception {
        timings.put("maxTransceive", p.maxTransceive);
        timings.put("dg2BlockSize", p.faceBlock);
        // A parked prefix is reused only for the exact same mrzKey, so bytes from one document are
        // never continued on another.
        byte[] resume = mrzKey.equals(faceKey) ? facePartial : null;
        if (resume != null) timings.put("dg2ResumedAt", resume.length);
        try {
            byte[] whole = ChipFiles.read(service, PassportService.EF_DG2, p.faceBlock,
                    resume, () -> cancelFace);
            // complete read: nothing is parked any more.
            faceKey = null;
            facePartial = null;
            faceStops = 0;
            return new DG2File(new ByteArrayInputStream(whole));
        } catch (ChipFiles.Partial pDg2) {
            // Only a real short read with a block above 223 marks the key. ChipPlan.of then
            // receives the fallback flag on the next read of this key. A cancel never marks it.
            if (p.faceBlock > ChipPlan.SHORT_BLOCK && !(pDg2 instanceof ChipFiles.Cancelled)) {
                largeBlockFallbackKey = mrzKey;
                timings.put("dg2LargeBlockError", String.valueOf(pDg2.getMessage()));
            }
            // A cancelled read does not count as a stop.
            if (!(pDg2 instanceof ChipFiles.Cancelled)) {
                // The stop count grows only while the same key keeps stopping. A stop for a
                // different key starts again at 1. A cancelled read leaves the count unchanged but
                // still re-parks its bytes under this key.
                faceStops = mrzKey.equals(faceKey) ? faceStops + 1 : 1;
            }
            // A third consecutive stop of the same key drops the partial and resets the count, so
            // the next scan reads DG2 from offset zero. For example, stops one and two park the
            // bytes; the third clears faceKey, facePartial and faceStops.
            boolean park = faceStops < 3;
            faceKey = park ? mrzKey : null;
            facePartial = park ? pDg2.bytes : null;
            if (!park) faceStops = 0;
            throw pDg2;
        }
    }

    private static PassportService newService(IsoDepCardService smCard, ChipPlan p) {
        // Passes 256 for PACE, the plan's limit for secure messaging, and the default block size.
        // SFI selection is off and MAC checking is on.
        return new PassportService(smCard, ChipPlan.NORMAL_TRANSCEIVE,
                p.smMaxTransceive, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true);
    }

    private static boolean contains(int[] ar, int candidate) {
        if (ar == null) return false;
        for (int v : ar) if (v == candidate) return true;
        return false;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private void emit(String event, JSObject data) { notifyListeners(event, data); }

    private static JSObject stage(String s, int pct, String msg) {
        JSObject o = new JSObject();
        o.put("stage", s);
        o.put("percent", pct);
        o.put("message", msg);
        return o;
    }

    private static JSObject err(String code, String message) {
        JSObject o = new JSObject();
        o.put("code", code);
        o.put("message", message);
        return o;
    }

    private static JSObject err(String code, String message, int sw) {
        JSObject o = err(code, message);
        o.put("sw", Integer.toHexString(sw));
        return o;
    }

    /**
     * Decodes the DG2 facial image to a JPEG for the browser.
     *
     * <p>JPEG2000 (recognised by its signature bytes or by the MIME type) goes through
     * {@code Jp2Decoder}; anything else through {@code BitmapFactory}.
     */
    static final class FaceDecoder {
        static byte[] toJpeg(java.io.InputStream in, int length, String mimeType) throws Exception {
            // The buffer takes the declared image length. readFully throws if the stream ends
            // sooner.
            byte[] raw = new byte[length];
            new java.io.DataInputStream(in).readFully(raw);
            android.graphics.Bitmap bm;
            if (isJp2(raw) || (mimeType != null && mimeType.contains("jp2"))
                    || (mimeType != null && mimeType.contains("jpeg2000"))) {
                bm = Jp2Decoder.decode(raw);
            } else {
                bm = android.graphics.BitmapFactory.decodeByteArray(raw, 0, length);
            }
            // An undecodable image yields null, which is sent as a null base64 field.
            if (bm == null) return null;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Quality 85. The bitmap is recycled only after compressing.
            bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
            bm.recycle();
            return out.toByteArray();
        }

        // JP2 files begin with the 12-byte signature box; a raw codestream begins FF 4F FF 51.
        private static boolean isJp2(byte[] b) {
            // At least 13 bytes are needed before the magic bytes are compared.
            if (b.length <= 12) return false;
            if (b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00 && b[3] == 0x0C
                    && b[4] == 'j' && b[5] == 'P') return true;
            return (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0x4F
                    && (b[2] & 0xFF) == 0xFF && (b[3] & 0xFF) == 0x51;
        }
    }
}
