/*
 * Turns a measured transceive ceiling, the controller's extended-length flag, an optional field
 * config and a previous-cycle flag into one immutable set of read parameters. The factory `of`
 * decides on extended length, the face block and the timeout. The constructor then derives the
 * secure-messaging ceiling and fixes the critical block, and json() writes the fields for the
 * record.
 */
package org.jalsavex.capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything a chip read needs to know about what this card and this
 * controller can do, as one value, with a JSON form for the record.
 */
public final class ChipPlan {

    /** The largest transceive observed for this card and controller. */
    public final int maxTransceive;

    /** The controller reports extended-length support. */
    public final boolean controllerExtended;

    /** Extended-length APDUs will be used. */
    public final boolean extended;

    /** Largest secure-messaging transceive: 65536 with extended length, else 256. */
    public final int smMaxTransceive;

    /** The critical-reads chunk. */
    public final int criticalBlock;

    /**
     * The block the face read uses: derived from the transceive ceiling
     * when extended length is used, otherwise [SHORT_BLOCK].
     */
    public final int faceBlock;

    /**
     * This is the per-APDU timeout: SLOW_APDU_TIMEOUT_MS when the config sets slowController,
     * otherwise APDU_TIMEOUT_MS.
     */
    public final int apduTimeoutMs;

    /**
     * Build a plan from an observed transceive ceiling and a field config.
     * Extended length is only used when the controller reports it, the
     * config does not flag it as unreliable, the ceiling is at least
     * [EXTENDED_MIN_TRANSCEIVE] and a previous cycle did not depress it.
     */
    public static ChipPlan of(int l1MaxTransceive, boolean controllerExtended,
                              JSONObject cfg,
                              boolean depressedByPreviousCycle) {
        // A null config counts as both flags false, so only the controller, the ceiling and the
        // previous cycle decide.
        boolean extendedLengthLies = cfg != null
                && cfg.optBoolean("extendedLengthLies", false);
        boolean slowController = cfg != null
                && cfg.optBoolean("slowController", false);
        // All four conditions must hold; e.g. a ceiling of 1023 keeps short length even when the
        // controller reports extended support.
        boolean extended = controllerExtended
                && !extendedLengthLies
                && l1MaxTransceive >= EXTENDED_MIN_TRANSCEIVE
                && !depressedByPreviousCycle;
        // Leave 64 bytes of headroom under the ceiling, cap at 4080 and
        // align down to a multiple of 16.
        int faceBlock = extended
                ? ((Math.min(l1MaxTransceive - 64, 4080)) & ~15)
                : SHORT_BLOCK;
        // With extended length, a ceiling of 1500 gives min(1436, 4080) = 1436, which aligns down
        // to 1424; a ceiling of 8000 gives 4080; the lowest allowed ceiling, 1024, gives 960;
        // without extended length the face block is 223.
        return new ChipPlan(l1MaxTransceive, controllerExtended, extended,
                faceBlock, slowController ? SLOW_APDU_TIMEOUT_MS : APDU_TIMEOUT_MS);
    }

    private ChipPlan(int maxTransceive, boolean controllerExtended,
                     boolean extended, int faceBlock, int apduTimeoutMs) {
        this.maxTransceive = maxTransceive;
        this.controllerExtended = controllerExtended;
        this.extended = extended;
        // Only the extended decision sets this value; the measured maxTransceive does not.
        this.smMaxTransceive = extended ? EXTENDED_TRANSCEIVE : NORMAL_TRANSCEIVE;
        // Critical reads always use the short block, whatever was decided for the face read.
        this.criticalBlock = SHORT_BLOCK;
        this.faceBlock = faceBlock;
        this.apduTimeoutMs = apduTimeoutMs;
    }

    public static final int NORMAL_TRANSCEIVE = 256;
    public static final int SHORT_BLOCK = 223;

    public static final int EXTENDED_TRANSCEIVE = 65536;
    /** The smallest transceive ceiling at which extended length is used. */
    public static final int EXTENDED_MIN_TRANSCEIVE = 1024;

    public static final int APDU_TIMEOUT_MS = 2000;
    public static final int SLOW_APDU_TIMEOUT_MS = 5000;

    public static final long DEFAULT_BUDGET_MS = 3000;

    public static final int FACE_RESUMPTIONS = 3;

    public JSONObject json() {
        JSONObject o = new JSONObject();
        try {
            // smMaxTransceive is not written because it follows from extended; any JSONException
            // is swallowed, so the caller always gets an object.
            o.put("maxTransceive", maxTransceive).put("controllerExtended", controllerExtended)
                    .put("extended", extended).put("criticalBlock", criticalBlock)
                    .put("faceBlock", faceBlock).put("apduTimeoutMs", apduTimeoutMs);
        } catch (JSONException ignored) {}
        return o;
    }
}
