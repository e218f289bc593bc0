/*
 * Tests Mrz directly, with no host: parseText on TD1, TD2, TD3 and visa text, the check-digit
 * repairs, the voter that accepts a read, and the joining of OCR boxes into lines. Damaged inputs
 * check that failed check digits give an invalid result and text with no MRZ gives null. Several
 * tests build lines with Mrz.checkDigit so that the check characters are correct by construction.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Mrz.parseText, the library call, and the repairs and voter the live and still paths rest on. */
public class MrzTest {
    /**
     * Two lines of 36 characters, the TD2 layout.
     */
    private static final String TD2 = "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nD231458907UTO7408122F1204159<<<<<<<6";
    /**
     * Three lines of 30 characters, the TD1 layout.
     */
    private static final String TD1 = "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<";

    @Test
    public void parseTextReadsTheSpecimens() throws Exception {
        JSONObject td3 = Mrz.parseText(Pictures.TD3_1 + "\n" + Pictures.TD3_2);
        assertTrue(td3.getBoolean("valid"));
        assertEquals("TD3", td3.getString("layout"));
        assertEquals("L898902C3", td3.getString("documentNumber"));
        assertEquals("ERIKSSON", td3.getString("surname"));
        assertEquals("ANNA MARIA", td3.getString("givenNames"));
        assertEquals("740812", td3.getString("dateOfBirth"));
        assertEquals("F", td3.getString("sex"));
        assertEquals("120415", td3.getString("dateOfExpiry"));
        assertEquals("ZE184226B", td3.getString("optionalData"));

        JSONObject td2 = Mrz.parseText(TD2);
        assertTrue(td2.getBoolean("valid"));
        assertEquals("TD2", td2.getString("layout"));
        assertEquals("D23145890", td2.getString("documentNumber"));

        JSONObject td1 = Mrz.parseText(TD1);
        assertTrue(td1.getBoolean("valid"));
        assertEquals("TD1", td1.getString("layout"));
        assertEquals("D23145890", td1.getString("documentNumber"));
        assertEquals("UTO", td1.getString("nationality"));
    }

    @Test
    public void damagedTextIsInvalidOrNothing() {
        // A wrong birth-date digit fails its check and the composite.
        JSONObject r = Mrz.parseText(Pictures.TD3_1 + "\n" + Pictures.TD3_2.replace("7408122", "7408132"));
        assertFalse(r.optBoolean("valid"));
        assertFalse(r.optJSONObject("checks").optBoolean("dateOfBirth"));
        // Text with no MRZ, and null, both give null rather than an invalid result.
        assertNull(Mrz.parseText("no machine readable zone here"));
        assertNull(Mrz.parseText(null));
    }

    @Test
    public void numberCheckReadAsLetterStillCountsInTheComposite() throws Exception {
        String number = "AB1234506";
        String n = number;
        // Tries '0', '1', ... as the last character until the number's check digit is 0, so its
        // check character is '0'.
        for (char c = '0'; Mrz.checkDigit(n) != 0; c++) n = number.substring(0, 8) + c;
        String line2 = Pictures.td3Line2(n, "UTO", "740812", 'F', "120415", "");
        assertEquals('0', line2.charAt(9));
        // The check character '0' is replaced by the letter 'O'; the read is still valid, so the
        // composite check reads it back as 0.
        String misread = line2.substring(0, 9) + "O" + line2.substring(10);
        JSONObject r = Mrz.parseText(Pictures.TD3_1 + "\n" + misread);
        assertTrue(r.toString(), r.getBoolean("valid"));
        assertTrue(r.getJSONObject("checks").getBoolean("composite"));
        // The same rule holds for TD1, whose composite runs through line 1.
        String fill = "<<<<<<<<<<<<<<<";
        // The TD1 composite runs through the number, its check, 15 fillers, then birth and expiry
        // with their checks and 11 fillers.
        String comp = n + "0" + fill + "7408122" + "1204159" + fill.substring(4);
        String td1 = "I<UTO" + n + "O" + fill + "\n7408122F1204159UTO" + fill.substring(4) + Mrz.checkDigit(comp)
            + "\nERIKSSON<<ANNA<MARIA<<<<<<<<<<";
        assertTrue(Mrz.parseText(td1).toString(), Mrz.parseText(td1).getBoolean("valid"));
    }

    @Test
    public void findKeepsAVisasLastCharactersAsRead() throws Exception {
        String num = "L8988901C";
        String line2 = num + Mrz.checkDigit(num) + "XXX400907" + Mrz.checkDigit("400907") + "F961210"
            + Mrz.checkDigit("961210") + "ABCDEFGB";
        JSONObject r = Mrz.find(Arrays.asList("V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", line2));
        assertEquals("MRV-B", r.getString("layout"));
        assertEquals("ABCDEFGB", r.getString("optionalData"));
        // find and parseText both keep "ABCDEFGB" as read, with layout MRV-B.
        assertEquals("ABCDEFGB", Mrz.parseText("V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\n" + line2).getString("optionalData"));
        // A passport's check characters are still folded: a composite 0 read as O passes.
        JSONObject td3 = Mrz.find(Arrays.asList(Pictures.TD3_1, Pictures.TD3_2.substring(0, 43) + "O"));
        assertTrue(td3.getBoolean("valid"));
    }

    @Test
    public void repairsKeepOnlyReadsThatPassTheCheck() {
        // "L8989O2C3" with check '6' gives "L898902C3" first, and every candidate has check digit
        // 6.
        List<String> c = Mrz.repairCandidates("L8989O2C3", '6');
        assertEquals("L898902C3", c.get(0));
        for (String s : c) assertEquals(6, Mrz.checkDigit(s));
        // The number already checks to 6, not 5, so it is never among the repairs for '5'.
        assertTrue(Mrz.repairCandidates("L898902C3", '5').isEmpty()
            || !Mrz.repairCandidates("L898902C3", '5').contains("L898902C3"));
        // A misread number repaired by one edit is reported with the checks passing.
        JSONObject r = Mrz.parseText(Pictures.TD3_1 + "\n" + Pictures.TD3_2.replace("L898902C3", "L8989O2C3"));
        assertEquals("L898902C3", r.optString("documentNumber"));
    }

    @Test
    public void voterAcceptsOnceTwoFramesAgreeInsideTheWindow() {
        JSONObject read = Mrz.parseText(Pictures.TD3_1 + "\n" + Pictures.TD3_2);
        // The voter's window is 4000 ms.
        Mrz.Voter voter = new Mrz.Voter(4000);
        assertNull(voter.offer(read, 1000));
        assertEquals(1, voter.agreeing(read));
        // The first vote has left the window: still one alone.
        assertNull(voter.offer(read, 6000));
        JSONObject accepted = voter.offer(read, 7000);
        assertNotNull(accepted);
        assertEquals(2, accepted.optInt("frames"));
        // Invalid reads never vote.
        voter.clear();
        JSONObject bad = Mrz.parseText(Pictures.TD3_1 + "\n" + Pictures.TD3_2.replace("7408122", "7408132"));
        assertNull(voter.offer(bad, 1000));
        assertNull(voter.offer(bad, 1100));
    }

    @Test
    public void rowsJoinPiecesOfOneLine() throws Exception {
        List<Mrz.Piece> pieces = Arrays.asList(
            Mrz.Piece.fromBox(Pictures.TD3_2.substring(0, 20), 10, 200, 300, 220),
            Mrz.Piece.fromBox(Pictures.TD3_2.substring(20), 310, 201, 620, 221),
            Mrz.Piece.fromBox(Pictures.TD3_1, 10, 160, 620, 180));
        JSONObject r = Mrz.still(pieces);
        assertTrue(r.getBoolean("valid"));
        assertEquals("L898902C3", r.getString("documentNumber"));
    }
}
