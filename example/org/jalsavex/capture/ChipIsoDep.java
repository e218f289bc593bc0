/*
 * Routes every IsoDep APDU under Robolectric to the PassportChip currently presented. With none
 * presented it throws TagLostException, the same as a lost tag, and it reports a fixed 261-byte
 * transceive limit.
 */
package org.jalsavex.capture;

import android.nfc.tech.IsoDep;

import chip.PassportChip;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/** IsoDep as the reader would give it: every APDU goes to the passport chip held to the phone. */
@Implements(IsoDep.class)
public class ChipIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        PassportChip chip = PassportChip.presented();
        if (chip == null) throw new android.nfc.TagLostException("no chip");
        return chip.transceive(data);
    }

    @Implementation
    @Override
    protected int getMaxTransceiveLength() {
        return 261;
    }
}
