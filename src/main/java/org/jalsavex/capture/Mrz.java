package org.jalsavex.capture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MRZ parsing and validation heuristics.
 *
 * Workflow summary:
 *   - normalise a line to A-Z,0-9,<
 *   - a check digit is computed using the weights 7-3-1 repeating
 *   - if the check digit fails, try a small set of alphabetic/numeric substitutions
 *     that are commonly produced by OCR engines
 *   - compound check digits are tested too, so a consistent fix elsewhere in the
 *     data can rescue a check digit that would otherwise fail
 */
public final class Mrz {

    private Mrz() { }

    /*** A named MRZ layout like "TD3" at lines and width. */
    public static final class Layout {
        public final String name;
        public final int lines;
        public final int width;

        Layout(String name, int lines, int width) {
            this.name = name;
            this.lines = lines;
            this.width = width;
        }
    }

    public static final Layout TD3 = new Layout("TD3", 2, 44); /* passport */
    public static final Layout TD1 = new Layout("TD1", 3, 30); /* id card */
    public static final Layout TD2 = new Layout("TD2", 2, 36); /* id card and visa */

    /* characters that may be read in place of a digit */
    private static final String DIGITISH = "0123456789OQDIZSBGLT";

    /* letters that OCR may produce in place of a trailing '<' filler */
    private static final String FILLER_AS = "LEC";

    /**
     * These are single-character alternatives that repairCandidates tries one position at a time.
     * 'K' and '<' swap both ways.
     */
    private static final Map<Character, String> SUBS = new HashMap<>();
    static {
        SUBS.put('O', "0QD");
        SUBS.put('0', "ODQ");
        SUBS.put('I', "1L");
        SUBS.put('1', "IL");
        SUBS.put('L', "1I");
        SUBS.put('S', "5");
        SUBS.put('5', "S");
        SUBS.put('B', "8");
        SUBS.put('8', "B");
        SUBS.put('Z', "2");
        SUBS.put('2', "Z");
        SUBS.put('G', "6");
        SUBS.put('6', "G");
        SUBS.put('T', "7");
        SUBS.put('7', "T");
        SUBS.put('K', "<");
        SUBS.put('<', "K");
        SUBS.put('D', "0O");
        SUBS.put('Q', "0O");
    }

    static final class NumberLayout {
        final java.util.regex.Pattern pattern;
        final boolean strict;
        NumberLayout(String regex, boolean strict) {
            this.pattern = java.util.regex.Pattern.compile(regex);
            this.strict = strict;
        }
    }

    /*
     * Per-issuer-and-type document-number formats. Key is issuer|typeFirstChar,
     * value is the allowed number-field pattern, with strict flagging HIGH rows,
     * where even the unrepaired field must match the pattern. MED rows stay
     * lenient and always keep the unrepaired field.
     */
    private static final Map<String, NumberLayout> LAYOUTS = new HashMap<>();

    /* Most recent surviving candidate list, set by the parsers so fill() can expose
     * it in JSON. It is consumed in the same synchronous path, so a per-thread
     * handoff field is sufficient and avoids threading it through every parser. */
    private static final ThreadLocal<List<String>> LAST_CANDIDATES = new ThreadLocal<>();

    static {
        // Only HIGH and MED rows are registered, and rows with any other confidence are ignored.
        // This block must stay after the LAYOUTS declaration, because static initialisers run in
        // textual order.
        for (String[] r : IssuerLayouts.NUMBERS) {
            if (r[3].equals("HIGH") || r[3].equals("MED")) {
                LAYOUTS.put(r[0] + "|" + r[1], new NumberLayout(r[2], r[3].equals("HIGH")));
            }
        }
    }

    /*** Normalise a line: upper-case, map bracket-like characters to '<', keep only A-Z,0-9,< . */
    public static String normaliseLine(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        // ROOT locale keeps case mapping free of locale rules such as the Turkish dotted I.
        String up = s.toUpperCase(java.util.Locale.ROOT);
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            // Bracket-like marks are taken as the '<' filler.
            if (c == '<' || c == '(' || c == '[' || c == '{' || c == '‹' || c == '«' || c == '≪') {
                out.append('<');
            } else if (c == ' ' || c == '\t') {
                /* drop stray spaces inside a line */
            } else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            }
            /* all other characters (punctuation, accents) are dropped */
        }
        return out.toString();
    }

    /*** Whether a normalised line is long enough and either has a filler or is nearly full width. */
    public static boolean looksLikeMrzLine(String s) {
        // A line needs at least 24 characters, and without any filler it must be at least 40.
        if (s == null || s.length() < 24) return false;
        int fillers = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '<') fillers++;
        return fillers >= 1 || s.length() >= 40;
    }

    /*** Weighted check digit (weights 7-3-1 repeating). */
    public static int checkDigit(String value) {
        // Example: "520727" gives 5×7 + 2×3 + 0×1 + 7×7 + 2×3 + 7×1 = 103, so the check digit is
        // 3.
        int[] weights = {7, 3, 1};
        int total = 0;
        for (int i = 0; i < value.length(); i++) {
            total += charValue(value.charAt(i)) * weights[i % 3];
        }
        return total % 10;
    }

    private static boolean checkOk(String value, char check) {
        // Any other check character, such as a letter left unfolded, fails.
        if (check >= '0' && check <= '9') {
            return checkDigit(value) == (check - '0');
        } else if (check == '<') {
            /* check digit blank; only valid if the value is all filler */
            return value.replace("<", "").isEmpty();
        }
        return false;
    }

    /*** Fold letters that look like digits to those digits. */
    public static String toDigits(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case 'O': case 'Q': case 'D': out.append('0'); break;
                case 'I': case 'L': out.append('1'); break;
                case 'Z': out.append('2'); break;
                case 'S': out.append('5'); break;
                case 'G': out.append('6'); break;
                case 'T': out.append('7'); break;
                case 'B': out.append('8'); break;
                default:  out.append(c);
            }
        }
        return out.toString();
    }

    /*** Fold digits to their letter lookalikes. */
    public static String toAlpha(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '0': out.append('O'); break;
                case '1': out.append('I'); break;
                case '2': out.append('Z'); break;
                case '5': out.append('S'); break;
                case '6': out.append('G'); break;
                case '8': out.append('B'); break;
                default:  out.append(c);
            }
        }
        return out.toString();
    }

    /*** Pad a too-short MRZ line with < on the right; truncate a too-long one. */
    public static String fit(String line, int width) {
        if (line.length() == width) return line;
        if (line.length() > width) {
            /* strip trailing fillers first and then cut back to width */
            String s = line;
            // Trailing '<' and 'K' (a misread filler, as in SUBS) go first, so an over-long line
            // loses filler rather than data before it is cut. Example: a 46-character line ending
            // "A<<" fitted to 44 drops its two trailing fillers.
            while (s.length() > width && (s.endsWith("<") || s.endsWith("K"))) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.length() > width) s = s.substring(0, width);
            return s;
        }
        StringBuilder s = new StringBuilder(line);
        while (s.length() < width) s.append('<');
        return s.toString();
    }

    /*
     * Candidate line groupings covering every layout:
     *   TD3/MRV-A 2 x 44,  TD2/MRV-B 2 x 36,  TD1 3 x 30,
     * taken from adjacent lines or split from a single run-together line.
     * Every candidate is padded/trimmed and then run through the one parse()
     * pipeline, so this only chooses the grouping; validation is handled centrally.
     */
    public static java.util.List<String[]> candidateGroups(java.util.List<String> lines) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Each start index tries every layout whose widths are within ±4, so one line can land in
        // several groups. parseText keeps the best parse.
        for (int i = 0; i < lines.size(); i++) {
            /* vertical pairs / triples: --------------------------------------- */
            if (i + 1 < lines.size() && near(lines.get(i), TD3.width) && near(lines.get(i + 1), TD3.width))
                out.add(new String[] { fit(lines.get(i), TD3.width), fit(lines.get(i + 1), TD3.width) });
            if (i + 1 < lines.size() && near(lines.get(i), TD2.width) && near(lines.get(i + 1), TD2.width))
                out.add(new String[] { fit(lines.get(i), TD2.width), fit(lines.get(i + 1), TD2.width) });
            if (i + 2 < lines.size() && near(lines.get(i), TD1.width) && near(lines.get(i + 1), TD1.width)
                    && near(lines.get(i + 2), TD1.width))
                out.add(new String[] { fit(lines.get(i), TD1.width), fit(lines.get(i + 1), TD1.width),
                        fit(lines.get(i + 2), TD1.width) });
        }
        /* run-together single lines: an OCR row that swallowed its neighbour ---- */
        for (String l : lines) {
            // 86–90, 70–74 and 88–92 are 88, 72 and 90 ± 2. Lengths 88 to 90 are tried both as two
            // TD3 lines and as three TD1 lines.
            if (l.length() >= 86 && l.length() <= 90)
                out.add(new String[] { fit(l.substring(0, TD3.width), TD3.width), fit(l.substring(TD3.width), TD3.width) });
            if (l.length() >= 70 && l.length() <= 74)
                out.add(new String[] { fit(l.substring(0, TD2.width), TD2.width), fit(l.substring(TD2.width), TD2.width) });
            /* a run-together TD1 cannot start with a passport or visa code */
            if (l.length() >= 88 && l.length() <= 92 && l.charAt(0) != 'P' && l.charAt(0) != 'V')
                out.add(new String[] { fit(l.substring(0, TD1.width), TD1.width), fit(l.substring(TD1.width, 60), TD1.width),
                        fit(l.substring(60), TD1.width) });
        }
        return out;
    }

    /*** Parse raw OCR text; try every candidate grouping and keep the most informative parse. */
    public static JSONObject parseText(String content) {
        if (content == null) return null;
        java.util.List<String> cleaned = new java.util.ArrayList<>();
        for (String raw : content.split("\\r?\\n", -1)) {
            String l = normaliseLine(raw);
            // Lines shorter than 24 characters after normalising are dropped.
            if (l.length() >= 24) cleaned.add(l);
        }
        JSONObject best = null;
        int bestScore = -1;
        for (String[] g : candidateGroups(cleaned)) {
            JSONObject p = parse(g);
            if (p == null) continue;
            int s = scoreOf(p);
            // Strict comparison keeps the earliest grouping on a tie.
            if (s > bestScore) {
                bestScore = s;
                best = p;
            }
        }
        return best;
    }

    private static boolean near(String s, int width) {
        return Math.abs(s.length() - width) <= 4;
    }

    /*** Parse MRZ lines (normalised, one per element) into a result JSON, or null. */
    public static JSONObject parse(String[] lines) {
        try {
            // Dispatch goes on line count and the first line's width. Any exception, such as an
            // index past the end of a short second line, gives null.
            if (lines.length == 2 && lines[0].length() == TD3.width) return parseTD3(lines[0], lines[1]);
            if (lines.length == 2 && lines[0].length() == TD2.width) return parseTD2(lines[0], lines[1]);
            if (lines.length == 3 && lines[0].length() == TD1.width) return parseTD1(lines[0], lines[1], lines[2]);
        } catch (Exception ignored) { }
        return null;
    }

    private static JSONObject base(String layout, String[] lines) throws Exception {
        JSONObject r = new JSONObject();
        r.put("layout", layout);
        JSONArray arr = new JSONArray();
        for (String l : lines) arr.put(l);
        r.put("lines", arr);
        return r;
    }

    private static JSONObject parseTD3(String line1, String line2) throws Exception {
        return parseTD3(line1, line2, false);
    }

    /*** line1Missing: line 1 was synthesised because OCR lost it. */
    private static JSONObject parseTD3(String line1, String line2, boolean line1Missing) throws Exception {
        char type = line1.charAt(0);
        // Only types P, V, I, A and C are parsed at the 44-wide layout.
        if (type != 'P' && type != 'V' && type != 'I' && type != 'A' && type != 'C') return null;
        /* line 1 */
        String documentCode = line1.substring(0, 2);
        String issuingState = toAlpha(line1.substring(2, 5)).replace("<", "");
        String nameField    = line1.substring(5, 44);
        /* line 2 positions are numeric/alphabetic fields; fold ambiguous reads */
        String docNumberField = line2.substring(0, 9);
        char docNumberCheck = line2.charAt(9);
        String nationality  = toAlpha(line2.substring(10, 13)).replace("<", "");
        String dobField     = toDigits(line2.substring(13, 19));
        // Check characters are folded with toDigits, so an 'O' read at a check position compares
        // as 0.
        char dobCheck       = toDigits(String.valueOf(line2.charAt(19))).charAt(0);
        char sex            = line2.charAt(20);
        String expiryField  = toDigits(line2.substring(21, 27));
        char expiryCheck    = toDigits(String.valueOf(line2.charAt(27))).charAt(0);
        boolean isVisa      = type == 'V';
        // Visas use line2[28:44] as optional data with no optional or composite check. Characters
        // 42 and 43 are still read, but isVisa short-circuits both checks.
        String optionalData = isVisa ? line2.substring(28, 44) : line2.substring(28, 42);
        // A 'K' here is taken as the '<' filler, so a blank optional check still compares as
        // blank.
        char optionalCheck  = line2.charAt(42) == 'K' ? '<' : line2.charAt(42);
        char compositeCheck = toDigits(String.valueOf(line2.charAt(43))).charAt(0);

        // compositeRest holds everything after the number, so compFn tests a candidate against the
        // composite by swapping only the number.
        String compositeRest = toDigits(String.valueOf(docNumberCheck)) + dobField + dobCheck + expiryField + expiryCheck
                + optionalData + optionalCheck;
        /* the TD3 compound check also covers the document number, so use it to pick
           among number repairs that each pass the number's own check digit */
        Predicate<String> compFn = isVisa ? null
                : (c -> checkOk(c + compositeRest, compositeCheck));
        List<String> cands;
        Pick chosen;
        if (compFn == null) {
            cands = numberCandidates(docNumberField, docNumberCheck, issuingState, documentCode);
            chosen = new Pick(cands, false);
        } else {
            chosen = byComposite(docNumberField, numberCandidates(docNumberField, docNumberCheck,
                    issuingState, documentCode), compFn);
            cands = chosen.cands;
        }
        // cands is handed over before guessRival, which may append the OCR read to this same list.
        // fill() reads it afterwards, so an appended read appears among the alternatives.
        LAST_CANDIDATES.set(cands);
        Num pick = numberValue(cands, docNumberField, issuingState, documentCode, compFn);
        String documentNumber = pick.value;
        // Only a parse with a synthesised line 1 lets guessRival demote the number.
        boolean numberOk = guessRival(line1Missing, pick.ok, documentNumber,
                docNumberField, docNumberCheck, cands, compFn);
        boolean dobOk = checkOk(dobField, dobCheck);
        boolean expiryOk = checkOk(expiryField, expiryCheck);
        /* visas carry no optional-data check digit */
        boolean optionalOk = isVisa || checkOk(optionalData, optionalCheck);

        /* compound check covers documentNumber + check + dob + check + expiry + check + optional */
        String compound = documentNumber + compositeRest;
        /* visas carry no composite check digit */
        boolean compositeOk = isVisa || checkOk(compound, compositeCheck);

        JSONObject r = base(isVisa ? "MRV-A" : "TD3", new String[] { line1, line2 });
        fill(r, documentCode, issuingState, nameField, documentNumber, nationality, dobField, sex,
                expiryField, optionalData, numberOk, dobOk, expiryOk, optionalOk, compositeOk);
        // Order matters: fill() sets valid from the checks, and settle() and chosenByComposite()
        // run afterwards, so they can only clear it.
        settle(r, docNumberField, documentNumber);
        /* a number picked by the composite alone is not treated as valid */
        if (chosen.chosen) return chosenByComposite(r);
        return r;
    }

    private static JSONObject parseTD2(String line1, String line2) throws Exception {
        return parseTD2(line1, line2, true, false);
    }

    /*** @param issuerTrusted whether the issuing state is used to look up the number layout; @param line1Missing line 1 was synthesised, so together with issuerTrusted an alternative OCR read of the number leaves it unproven. */
    private static JSONObject parseTD2(String line1, String line2, boolean issuerTrusted,
                                       boolean line1Missing) throws Exception {
        char type = line1.charAt(0);
        if (type != 'I' && type != 'A' && type != 'C' && type != 'V' && type != 'P') return null;
        String documentCode = line1.substring(0, 2);
        String issuingState = toAlpha(line1.substring(2, 5)).replace("<", "");
        String nameField    = line1.substring(5, 36);
        /* issuing state for the number-layout lookup, if trusted */
        String layoutIssuer = issuerTrusted ? issuingState : "";
        String docNumberField = line2.substring(0, 9);
        char docNumberCheck = line2.charAt(9);
        String nationality  = toAlpha(line2.substring(10, 13)).replace("<", "");
        String dobField     = toDigits(line2.substring(13, 19));
        char dobCheck       = toDigits(String.valueOf(line2.charAt(19))).charAt(0);
        char sex            = line2.charAt(20);
        String expiryField  = toDigits(line2.substring(21, 27));
        char expiryCheck    = toDigits(String.valueOf(line2.charAt(27))).charAt(0);
        boolean isVisa      = type == 'V';
        // Non-visa TD2 optional data is line2[28:35] with the composite at 35, while visas take
        // line2[28:36]. TD2 has no optional-data check, so fill() is given true for it.
        String optionalData = isVisa ? line2.substring(28, 36) : line2.substring(28, 35);
        char compositeCheck = toDigits(String.valueOf(line2.charAt(35))).charAt(0);

        /* composite check covers the number, the dates with their checks and the optional data */
        String compositeRest = toDigits(String.valueOf(docNumberCheck)) + dobField + dobCheck + expiryField + expiryCheck
                + optionalData;
        Predicate<String> compFn = isVisa ? null
                : (c -> checkOk(c + compositeRest, compositeCheck));
        List<String> cands;
        Pick chosen;
        if (compFn == null) {
            cands = numberCandidates(docNumberField, docNumberCheck, layoutIssuer, documentCode);
            chosen = new Pick(cands, false);
        } else {
            chosen = byComposite(docNumberField, numberCandidates(docNumberField, docNumberCheck,
                    layoutIssuer, documentCode), compFn);
            cands = chosen.cands;
        }
        LAST_CANDIDATES.set(cands);
        Num pick = numberValue(cands, docNumberField, layoutIssuer, documentCode, compFn);
        String documentNumber = pick.value;
        boolean numberOk = guessRival(line1Missing && issuerTrusted, pick.ok, documentNumber,
                docNumberField, docNumberCheck, cands, compFn);
        boolean dobOk = checkOk(dobField, dobCheck);
        boolean expiryOk = checkOk(expiryField, expiryCheck);

        String compound = documentNumber + compositeRest;
        boolean compositeOk = isVisa || checkOk(compound, compositeCheck);

        JSONObject r = base(isVisa ? "MRV-B" : "TD2", new String[] { line1, line2 });
        fill(r, documentCode, issuingState, nameField, documentNumber, nationality, dobField, sex,
                expiryField, optionalData, numberOk, dobOk, expiryOk, true, compositeOk);
        settle(r, docNumberField, documentNumber);
        if (chosen.chosen) return chosenByComposite(r);
        return r;
    }

    private static JSONObject parseTD1(String line1, String line2, String line3) throws Exception {
        char type = line1.charAt(0);
        // TD1 accepts only types I, A and C.
        if (type != 'I' && type != 'A' && type != 'C') return null;
        String documentCode = line1.substring(0, 2);
        String issuingState = toAlpha(line1.substring(2, 5)).replace("<", "");
        String docNumberField = line1.substring(5, 14);
        char docNumberCheck = line1.charAt(14);
        String optional1    = line1.substring(15, 30);
        String dobField     = toDigits(line2.substring(0, 6));
        char dobCheck       = toDigits(String.valueOf(line2.charAt(6))).charAt(0);
        char sex            = line2.charAt(7);
        String expiryField  = toDigits(line2.substring(8, 14));
        char expiryCheck    = toDigits(String.valueOf(line2.charAt(14))).charAt(0);
        String nationality  = toAlpha(line2.substring(15, 18)).replace("<", "");
        String optional2    = line2.substring(18, 29);
        char compositeCheck = toDigits(String.valueOf(line2.charAt(29))).charAt(0);

        /* compound: line1[5:30] + line2[0:7] + line2[8:15] + line2[18:29].
           Test a hypothetical documentNumber in the compound */
        String compRest = dobField + dobCheck + expiryField + expiryCheck + optional2;
        Predicate<String> compFn = c -> checkOk(withNumber(line1, c) + compRest, compositeCheck);

        String documentNumber;
        boolean numberOk;
        boolean ambiguous = false;
        String numberField = docNumberField;
        List<String> cands;
        /* TD1 rule: a '<' docCheck means the true number runs past line 1's
           documentNumber field into the start of optional1. */
        if (docNumberCheck == '<') {
            int lt = optional1.indexOf('<');
            String run = lt < 0 ? optional1 : optional1.substring(0, lt);
            // Example: field "D23145890" with check '<' and optional1 "7342<<<<<<<<<<<" gives run
            // "7342", number "D23145890734" and check '2'. A run under two characters leaves
            // nothing to extend with, so the raw field is reported unverified and without
            // alternatives.
            if (run.length() >= 2) {
                String ext = docNumberField + run.substring(0, run.length() - 1);
                numberField = ext;
                /* the run's last char is the real number check */
                Pick pick = byComposite(ext, numberCandidates(ext, run.charAt(run.length() - 1),
                        issuingState, documentCode), compFn);
                cands = pick.cands;
                ambiguous = pick.chosen;
                LAST_CANDIDATES.set(cands);
                Num pv = numberValue(cands, ext, issuingState, documentCode, compFn);
                numberOk = pv.ok;
                documentNumber = pv.value;
            } else {
                LAST_CANDIDATES.set(null);
                documentNumber = docNumberField; numberOk = false;
            }
        } else {
            Pick pick = byComposite(docNumberField, numberCandidates(docNumberField, docNumberCheck,
                    issuingState, documentCode), compFn);
            cands = pick.cands;
            ambiguous = pick.chosen;
            LAST_CANDIDATES.set(cands);
            Num pv = numberValue(cands, docNumberField, issuingState, documentCode, compFn);
            numberOk = pv.ok;
            documentNumber = pv.value;
        }

        boolean dobOk = checkOk(dobField, dobCheck);
        boolean expiryOk = checkOk(expiryField, expiryCheck);
        boolean optionalOk = true; /* optional fields are free-form in TD1 */
        // Unlike TD3 and TD2, the composite goes through compFn, so an extended number is placed
        // back into the line-1 span.
        boolean compositeOk = compFn.test(documentNumber);

        JSONObject r = base("TD1", new String[] { line1, line2, line3 });
        // TD1 names come from the whole of line 3, and both optional fields are reported joined by
        // '|'.
        fill(r, documentCode, issuingState, line3, documentNumber, nationality, dobField, sex,
                expiryField, optional1 + "|" + optional2, numberOk, dobOk, expiryOk, optionalOk,
                compositeOk);
        settle(r, numberField, documentNumber);
        if (ambiguous) return chosenByComposite(r);
        return r;
    }

    /*** All plausible substitution repairs of documentNumber that satisfy its check digit. */
    public static List<String> repairCandidates(String field, char checkChar) {
        // The check character is folded first, so an 'O' or 'I' read there still tests as 0 or 1.
        char check = toDigits(String.valueOf(checkChar)).charAt(0);
        List<String> cands = new java.util.ArrayList<>();
        // Only reads passing the check digit are kept, without duplicates. Generation order is:
        // the raw field, all digits, all letters, every letters-then-digits split, single SUBS
        // swaps, then a trailing letter restored to filler.
        addIf(cands, field, check);
        addIf(cands, toDigits(field), check);
        addIf(cands, toAlpha(field), check);
        // Split 0 is the all-digit form and split == length the all-letter form. Example:
        // "ABI234S67" at split 2 gives "AB" + "1234567".
        for (int split = 0; split <= field.length(); split++) {
            addIf(cands, toAlpha(field.substring(0, split)) + toDigits(field.substring(split)), check);
        }
        for (int i = 0; i < field.length(); i++) {
            String subs = SUBS.get(field.charAt(i));
            if (subs == null) continue;
            for (char s : subs.toCharArray()) {
                addIf(cands, field.substring(0, i) + s + field.substring(i + 1), check);
            }
        }
        /* trailing filler misread as a letter */
        for (int i = 0; i < field.length(); i++) {
            String rest = field.substring(i + 1);
            // Only an L, E or C followed by nothing but filler is restored, e.g. "X123456L<"
            // becomes "X123456<<".
            if (FILLER_AS.indexOf(field.charAt(i)) >= 0 && rest.replace("<", "").isEmpty()) {
                addIf(cands, field.substring(0, i) + "<" + field.substring(i + 1), check);
            }
        }
        /* Collation order only, not correction: rank by edit distance from the OCR
           field with a digits-over-letters bias.
           What is flagged as unsure is decided elsewhere. */
        final String raw = field;
        // List.sort is stable, so candidates tied on edits and digit count keep their generation
        // order.
        cands.sort((p, q) -> {
            int ep = edits(raw, p), eq = edits(raw, q);
            if (ep != eq) return Integer.compare(ep, eq);
            return Integer.compare(digitCount(q), digitCount(p));
        });
        return cands;
    }

    /**
     * Positions are compared one by one, plus the length difference. So edits("AB12", "A812") is 1
     * and edits("AB1", "AB12") is 1.
     */
    private static int edits(String a, String b) {
        int n = 0;
        for (int i = 0; i < Math.min(a.length(), b.length()); i++)
            if (a.charAt(i) != b.charAt(i)) n++;
        return n + Math.abs(a.length() - b.length());
    }

    private static int digitCount(String s) {
        int n = 0;
        for (char c : s.toCharArray()) if (c >= '0' && c <= '9') n++;
        return n;
    }

    private static void addIf(List<String> cands, String s, char check) {
        if (checkOk(s, check) && !cands.contains(s)) cands.add(s);
    }

    /*** The most likely repair of documentNumber that satisfies its check digit, else null. */
    private static String repairToCheck(String field, char checkChar) {
        List<String> cands = repairCandidates(field, checkChar);
        return cands.isEmpty() ? null : cands.get(0);
    }

    /*** The TD1 line-1 composite span (line1[5:30]) with num placed in the number field. */
    private static String withNumber(String line1, String num) {
        // Both branches yield the 25-character span line1[5:30]. A 12-character number gives 9 +
        // '<' + 3 + line1[18:30], that is 9 + 1 + 3 + 12 = 25. line1[18:30] starts with the run's
        // own check character.
        // The number's check character is folded to its digit, as every other check is.
        if (num.length() <= 9) return num + toDigits(line1.substring(14, 15)) + line1.substring(15, 30);
        return num.substring(0, 9) + '<' + num.substring(9)
                + toDigits(line1.substring(num.length() + 6, num.length() + 7)) + line1.substring(num.length() + 7, 30);
    }

    /** Registered layout for the issuer and document-type prefix, or null. */
    static NumberLayout numberLayout(String issuer, String documentCode) {
        // The key uses only the first character of the document code.
        if (documentCode.isEmpty()) return null;
        return LAYOUTS.get(issuer + "|" + documentCode.charAt(0));
    }

    /** Field with trailing '<' filler removed. */
    private static String trimFill(String field) {
        // Example: "AB123<<<<" gives "AB123".
        int e = field.length();
        while (e > 0 && field.charAt(e - 1) == '<') e--;
        return field.substring(0, e);
    }

    /*** Same length and identical '<' filler positions. */
    private static boolean sameFill(String cand, String field) {
        // Example: "AB12345<<" and "A812345<<" match, while "AB123456<" does not.
        if (cand.length() != field.length()) return false;
        for (int i = 0; i < cand.length(); i++) {
            boolean a = cand.charAt(i) == '<', b = field.charAt(i) == '<';
            if (a != b) return false;
        }
        return true;
    }

    /*** Candidate repairs for the document-number field, in confidence order. */
    public static List<String> numberCandidates(String field, char check, String issuer,
                                                String documentCode) {
        NumberLayout nl = numberLayout(issuer, documentCode);
        List<String> repaired = repairCandidates(field, check);
        List<String> out = new java.util.ArrayList<>();
        if (nl != null) {
            for (String c : repaired) {
                // With a registered layout, a candidate stays if its filler-trimmed form matches
                // the pattern. The unrepaired field also stays under a lenient (MED) layout even
                // when it does not match.
                if ((c.equals(field) && !nl.strict)
                        || nl.pattern.matcher(trimFill(c)).matches()) {
                    out.add(c);
                }
            }
        } else {
            /* keep repairs with the OCR field's filler positions first */
            for (String c : repaired) if (sameFill(c, field)) out.add(c);
            // Each of the two groups keeps the ranking from repairCandidates.
            for (String c : repaired) if (!sameFill(c, field)) out.add(c);
        }
        return out;
    }

    /** Immutable (candidates, chosen-by-composite) result for the candidate ranking. */
    private static final class Pick {
        final List<String> cands;
        final boolean chosen;
        Pick(List<String> c, boolean k) { cands = c; chosen = k; }
    }

    /** Chosen number value and whether it is trusted. */
    private static final class Num {
        final String value;
        final boolean ok;
        Num(String value, boolean ok) { this.value = value; this.ok = ok; }
    }

    /*** Choose among number candidates by the composite check, which can tell apart two reads that both pass the number's own check digit. */
    private static Pick byComposite(String field, List<String> cands, Predicate<String> c) {
        // The list is returned unchanged, with chosen false, when it is empty or its top already
        // passes the composite.
        if (cands.isEmpty() || c.test(cands.get(0))) return new Pick(cands, false);
        int hit = -1, hits = 0;
        for (int i = 0; i < cands.size(); i++) if (c.test(cands.get(i))) {
            if (hit < 0) hit = i; hits++;
        }
        /* Only move a candidate to the front when it is the single one passing the composite and at most one edit away from the OCR reading. */
        if (hits == 1 && edits(field, cands.get(hit)) <= 1) {
            List<String> out = new java.util.ArrayList<>();
            out.add(cands.get(hit));
            for (int i = 0; i < cands.size(); i++) if (i != hit) out.add(cands.get(i));
            // chosen true makes the parser clear valid, so a composite-only pick is reported but
            // never accepted.
            return new Pick(out, true);
        }
        return new Pick(cands, false);
    }

    /*** Marks a parse whose number was chosen by the composite check: sets numberChosenByComposite and clears valid. */
    private static JSONObject chosenByComposite(JSONObject r) throws Exception {
        r.put("numberChosenByComposite", true);
        r.put("valid", false);
        return r;
    }

    /*** When allowed and the chosen number differs from the OCR field, but the OCR field also passes its own check and the composite, keep the OCR read as an alternative and mark the number unproven. */
    private static boolean guessRival(boolean allow, boolean ok, String val, String fld,
                                      char chk, List<String> cands, Predicate<String> compFn) {
        // A rival is raised only for a read that does not start with '<', passes its own folded
        // check, and passes the composite when there is one. Both reads then survive and the
        // number is not counted as checked.
        if (allow && ok && !val.equals(fld) && !fld.startsWith("<")
                && checkOk(fld, toDigits(String.valueOf(chk)).charAt(0))
                && (compFn == null || compFn.test(fld))) {
            if (!cands.contains(fld)) cands.add(fld);
            return false; /* not proven by the check digit */
        }
        return ok;
    }

    /*** The number value to report and whether it is trusted: a repair is trusted only when it is the single passing candidate at most one edit from the OCR field. */
    private static Num numberValue(List<String> cands, String field, String issuer,
                                   String documentCode, Predicate<String> compFn) {
        // A field starting with '<' is never trusted. anchorLine2 pads short number runs on the
        // left with '<', so such reads stay unverified.
        if (field.startsWith("<")) return new Num(field, false);
        NumberLayout nl = numberLayout(issuer, documentCode);
        // Without a layout, a top repair that moves filler positions is not taken, and the raw
        // field is reported unverified.
        if (cands.isEmpty() || (nl == null && !sameFill(cands.get(0), field))) {
            return new Num(field, false);
        }
        String best = cands.get(0);
        // The unrepaired read passing its check is trusted without counting rivals.
        if (best.equals(field)) return new Num(best, true);
        /* the composite rejects the best repair: keep the OCR field unless it breaks the issuer layout */
        if (compFn != null && !compFn.test(best)) {
            if (nl == null || nl.pattern.matcher(trimFill(field)).matches()) {
                return new Num(field, false);
            }
            return new Num(best, false);
        }
        /* count passing candidates within one edit of the OCR field */
        int near = 0;
        for (String c : cands) if (edits(field, c) <= 1
                && (compFn == null || compFn.test(c))) near++;
        // Example: two candidates within one edit that both pass the composite make near 2, so the
        // repair is reported but not trusted.
        boolean trust = near == 1 && edits(field, best) <= 1;
        return new Num(best, trust);
    }

    /*** Mark the parse invalid when the number needed more than one edit. */
    private static void settle(JSONObject r, String field, String num) throws Exception {
        // Example: "AB1234567" repaired to "A81234S67" changes two positions and clears valid even
        // if every check passes.
        if (edits(field, num) > 1) r.put("valid", false);
    }

    private static void fill(JSONObject r, String documentCode, String issuingState, String nameField,
                             String documentNumber, String nationality, String dob, char sex,
                             String expiry, String optionalData, boolean numberOk, boolean dobOk,
                             boolean expiryOk, boolean optionalOk, boolean compositeOk) throws Exception {
        String[] names = splitName(nameField);
        r.put("documentCode", documentCode.replace("<", ""));
        r.put("issuingState", issuingState);
        r.put("surname", names[0]);
        r.put("givenNames", names[1]);
        /* nameTruncated: true when the name field has no trailing filler */
        r.put("nameTruncated", !nameField.endsWith("<"));
        r.put("documentNumber", documentNumber.replace("<", ""));
        /* the other surviving number candidates */
        org.json.JSONArray alt = new org.json.JSONArray();
        // The parser's list is read here and then cleared, so a later parse on the same thread
        // never reports stale alternatives.
        List<String> lc = LAST_CANDIDATES.get();
        if (lc != null) for (String a : lc) {
            String s = a.replace("<", "");
            if (!s.equals(documentNumber.replace("<", ""))) alt.put(s);
        }
        LAST_CANDIDATES.set(null);
        r.put("documentNumberAlternatives", alt);
        r.put("nationality", nationality);
        r.put("dateOfBirth", dob);
        // Anything but M, F or X, including '<', is reported as JSON null.
        r.put("sex", sex == 'M' || sex == 'F' || sex == 'X' ? String.valueOf(sex) : JSONObject.NULL);
        r.put("dateOfExpiry", expiry);
        r.put("optionalData", optionalData.replace("<", " ").trim());
        JSONObject checks = new JSONObject();
        checks.put("documentNumber", numberOk);
        checks.put("dateOfBirth", dobOk);
        checks.put("dateOfExpiry", expiryOk);
        checks.put("optionalData", optionalOk);
        checks.put("composite", compositeOk);
        r.put("checks", checks);
        // optionalOk is reported but is not part of valid or score.
        r.put("valid", numberOk && dobOk && expiryOk && compositeOk);
        /* a parse with valid=false is still useful: the number of individual check
           digits that passed lets the reader rank partial reads */
        r.put("score", (numberOk ? 1 : 0) + (dobOk ? 1 : 0)
                + (expiryOk ? 1 : 0) + (compositeOk ? 1 : 0));
    }

    private static boolean digitish(char c) {
        // DIGITISH is the digits plus exactly the letters toDigits folds to digits.
        return DIGITISH.indexOf(c) >= 0;
    }

    private static boolean letterish(char c) {
        // This covers letters, filler, and the digits toAlpha turns into letters (0, 1, 2, 5, 6,
        // 8).
        return (c >= 'A' && c <= 'Z') || c == '<' || "012568".indexOf(c) >= 0;
    }

    private static boolean sexish(char c) {
        // This covers M, F, X and '<', plus the letters fixSex maps to a sex or to filler.
        return "MFX<NHEPK".indexOf(c) >= 0;
    }

    private static char fixCd(char c) {
        // 'K' or '«' becomes filler, '<' stays, and anything else is folded by toDigits.
        return c == 'K' || c == '«' ? '<' : c == '<' ? '<' : toDigits(String.valueOf(c)).charAt(0);
    }

    /*** true if line has a line-2 anchor at pos: nationality, birth date and check, sex, expiry and check. */
    private static boolean anchorAt(String line, int pos) {
        // The anchor is 18 characters: 3 nationality (first not filler), 6 birth date (filler
        // allowed), its check, sex, then 6 expiry digits and their check. In a clean TD3 or TD2
        // line 2 it sits at position 10.
        if (pos < 0 || pos + 18 > line.length()) return false;
        for (int k = 0; k < 3; k++) {
            if (!letterish(line.charAt(pos + k))) return false;
        }
        if (line.charAt(pos) == '<') return false;
        for (int k = 3; k < 9; k++) {
            char ch = line.charAt(pos + k);
            if (!(digitish(ch) || ch == '<')) return false;
        }
        if (!digitish(line.charAt(pos + 9))) return false;
        if (!sexish(line.charAt(pos + 10))) return false;
        for (int k = 11; k < 18; k++) {
            if (!digitish(line.charAt(pos + k))) return false;
        }
        return true;
    }

    /***
     * MRZ line 2 reconstructed from a noisy line. The anchor (nationality through
     * expiry check) fixes the position; the 10 characters before it are the number
     * and its check, and the remainder is fitted to the tail fields.
     * @param width line length: 44 (TD3) or 36 (TD2).
     */
    public static List<String> anchorLine2(String line, int width) {
        List<String> out = new java.util.ArrayList<>();
        if (line == null) return out;
        // The number and its check take 10 characters, so np = 10 is the clean case. The range 6
        // to 14 tolerates up to four characters lost or added before the anchor.
        for (int np = 6; np <= 14; np++) {
            if (np + 18 > line.length()) break;
            if (!anchorAt(line, np)) continue;
            String docNum = line.substring(0, np);
            // Example: np = 8 gives "<<" plus the 8 characters read, and np = 12 keeps the last 10
            // of 12.
            if (docNum.length() >= 10) docNum = docNum.substring(docNum.length() - 10);
            else docNum = repeat('<', 10 - docNum.length()) + docNum;
            // This is 3 + 7 + 1 + 7 = 18 characters. With the 10-character number and a tail of
            // width − 28, a line is 10 + 18 + 16 = 44 or 10 + 18 + 8 = 36.
            String fields = toAlpha(line.substring(np, np + 3))
                    + toDigits(line.substring(np + 3, np + 10))
                    + fixSex(line.charAt(np + 10)) + toDigits(line.substring(np + 11, np + 18));
            /* the rest after the anchor: optional data plus its check and the composite
               check for width 44, optional data plus the composite check for width 36 */
            String tail = line.substring(np + 18);
            for (String t : fitTail(tail, width - 28, width == TD3.width)) {
                String cand = docNum + fields + t;
                /* keep only candidates of the exact width */
                if (cand.length() == width && !out.contains(cand)) out.add(cand);
            }
        }
        return out;
    }

    /*** Plausible fits of an MRZ tail to size characters: a body followed by one or two (has2) check characters taken from the tail's end. */
    public static List<String> fitTail(String tail, int size, boolean has2) {
        List<String> out = new java.util.ArrayList<>();
        int checkLen = has2 ? 2 : 1;
        // The last one or two characters are always taken as checks, so a tail shorter than that
        // yields no fit.
        if (tail.length() < checkLen) return out;
        String checkChars = tail.substring(tail.length() - checkLen);
        String body = tail.substring(0, tail.length() - checkLen);
        int bl = size - checkLen;
        String checks = "";
        for (char ch : checkChars.toCharArray()) checks += fixCd(ch);
        List<String> fits = new java.util.ArrayList<>();
        if (body.length() == bl) {
            fits.add(body);
        } else if (body.length() > bl) {
            /* drop the rightmost filler until it fits */
            String b = body;
            // The rightmost '<' or 'K' goes first, and if none is left the body stays too long.
            // Example: size 16 with two checks needs a 14-character body, so a 16-character body
            // loses two fillers.
            while (b.length() > bl) {
                int q = Math.max(b.lastIndexOf('<'), b.lastIndexOf('K'));
                if (q < 0) break;
                b = b.substring(0, q) + b.substring(q + 1);
            }
            if (b.length() == bl) fits.add(b);
            /* when only slightly too long, include plain trims as alternatives */
            if (body.length() - bl <= 2) {
                fits.add(body.substring(0, bl));      /* trim from the right */
                fits.add(body.substring(body.length() - bl)); /* trim from the left */
            }
        } else {
            // A short body is offered padded on either side.
            fits.add(body + repeat('<', bl - body.length()));
            fits.add(repeat('<', bl - body.length()) + body);
        }
        for (String fit : fits) {
            /* an all-filler body becomes plain '<' filler */
            if (fit.replace("<", "").replace("K", "").isEmpty()) {
                fit = repeat('<', fit.length());
            }
            String full = fit + checks;
            if (!out.contains(full)) out.add(full);
        }
        return out;
    }

    private static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }

    /*** MRZ line 1 found within a noisy line: keep PVIAC + code + 3 issuing-state letters + a cleaned name field, fitted to width. */
    public static String cleanLine1(String s, int width) {
        // At least 8 characters are needed: type, code, three state characters and some name.
        if (s == null || s.length() < 8) return null;
        char t = s.charAt(0);
        if ("PVIAC".indexOf(t) < 0) return null;
        char code = s.charAt(1);
        // A 'K' code is taken as filler.
        if (code == 'K') code = '<';
        /* reject a code that is not a letter or filler */
        if (!((code >= 'A' && code <= 'Z') || code == '<')) return null;
        String state = toAlpha(s.substring(2, 5));
        for (char c : state.toCharArray()) if (!((c >= 'A' && c <= 'Z') || c == '<')) return null;
        // Name text is folded to letters, so digits read in the name become their lookalike
        // letters.
        String body = cleanNames(toAlpha(s.substring(5)));
        String out = "" + t + code + state + body;
        if (out.length() >= width) return out.substring(0, width);
        return out + repeat('<', width - out.length());
    }

    /*** Clean a name field, dropping filler misread as letters after the surname separator. */
    public static String cleanNames(String n) {
        int idx = n.indexOf("<<");
        // idx 0 means the field starts with "<<", which is handled like having no separator.
        if (idx <= 0) {
            /* no surname separator: cut at the first filler run */
            int g = firstFillerRun(n, 0);
            return g < 0 ? n : n.substring(0, g);
        }
        String surname = n.substring(0, idx);
        String[] segs = n.substring(idx + 2).split("<", -1);
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            // An empty segment marks "<<" or the end of the field, so the given names stop there.
            if (s.isEmpty()) break;
            // Segments made only of K, E, C and L are suspect. Example: "SMITH<<JOHN<KKK<<<<"
            // keeps "SMITH<<JOHN", since "KKK" has no E, is not a short last segment, and no
            // ordinary segment follows it.
            boolean letters = s.matches("[KECL]+");
            boolean nextIsLetters = i + 1 >= segs.length || segs[i + 1].isEmpty()
                    || segs[i + 1].matches("[KECL]+");
            boolean legit = false;
            // A suspect segment still counts as a name when an ordinary segment follows later. It
            // also counts when every segment from here has 3 to 6 of those letters with an E and a
            // C or L, no KK and no run of three K/E, or is a last segment of at most two
            // characters.
            if (letters) {
                boolean ordinaryLater = false, restFill = true;
                for (int j = i; j < segs.length; j++) {
                    String run = segs[j];
                    if (run.isEmpty()) break;
                    if (j > i && !run.matches("[KECL]+")) ordinaryLater = true;
                    boolean nameLike = run.matches("(?=[KECL]*E)(?=[KECL]*[CL])[KECL]{3,6}")
                            && !run.matches(".*(KK.*|[KE]{3,})");
                    boolean trailShort = j > i && j == segs.length - 1 && run.length() <= 2;
                    if (!(nameLike || trailShort)) restFill = false;
                }
                legit = ordinaryLater || restFill;
            }
            /* a segment made only of filler-like letters that does not look like a name ends the names */
            if (letters && !legit && (s.length() >= 3 || nextIsLetters)) break;
            // A trailing run of three or more K/E is cut, so "JOHNEEE" keeps "JOHN" and ends the
            // names there.
            String trimmed = s.replaceAll("[KE]{3,}$", "");
            if (trimmed.isEmpty()) break;
            kept.add(trimmed);
            /* a trailing filler run was cut: nothing after it is kept */
            if (!trimmed.equals(s)) break;
        }
        StringBuilder out = new StringBuilder(surname).append("<<");
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) out.append('<');
            out.append(kept.get(i));
        }
        return out.toString();
    }

    /*** Start of the first run of three filler characters at/after from, or -1. */
    private static int firstFillerRun(String s, int from) {
        for (int i = from; i + 2 < s.length(); i++) {
            String w = s.substring(i, i + 3);
            // Example: "ANNA<KE" gives 4, where "<KE" starts. A window like "KEE" with no '<' does
            // not count.
            if (w.matches("[<KE]{3}") && w.indexOf('<') >= 0) return i;
        }
        return -1;
    }

    /*** true if line is a plausible line 1: right length, has a '<' and at least four letters after the state code. */
    private static boolean plausibleLine1(String s, int width) {
        // For width 44 a line of 32 to 52 characters qualifies, and for 36 one of 24 to 44.
        if (s.length() < width - 12 || s.length() > width + 8) return false;
        if (s.indexOf('<') < 0) return false;
        int letters = 0;
        for (int i = 5; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) letters++;
        return letters >= 4;
    }

    private static int scoreOf(JSONObject p) {
        // A valid parse scores 14, an invalid one at most 4.
        return p.optInt("score", 0) + (p.optBoolean("valid") ? 10 : 0);
    }

    /*** Best TD3/TD2/TD1 parse for this set of normalised OCR lines, or null. */
    public static JSONObject find(List<String> lines) {
        if (lines == null) return null;
        JSONObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int idx = 0; idx < lines.size(); idx++) {
            String s = lines.get(idx);
            /* a line nearer 44 than 36 prefers the TD3 parse. */
            boolean prefersTD3 = Math.abs(s.length() - TD3.width) < Math.abs(s.length() - TD2.width);
            for (int width : new int[] { TD3.width, TD2.width }) {
                // The line must be 36 to 54 characters for 44 and 28 to 46 for 36, which also
                // bounds the length penalty below to 10.
                if (s.length() < width - 8 || s.length() > width + 10) continue;
                for (String l2 : anchorLine2(s, width)) {
                    java.util.List<String> alts = new java.util.ArrayList<>();
                    /* candidate line 1: the previous line cleaned */
                    if (idx > 0) {
                        String a = cleanLine1(lines.get(idx - 1), width);
                        if (a != null) alts.add(a);
                    }
                    /* a plausible line 1 elsewhere in the list */
                    for (int k = 0; k < lines.size(); k++) {
                        if (k == idx || k == idx - 1 || !plausibleLine1(lines.get(k), width)) continue;
                        String a = cleanLine1(lines.get(k), width);
                        if (a != null && !alts.contains(a)) alts.add(a);
                    }
                    /* last resort: no line 1 at all */
                    boolean emptyL1 = alts.isEmpty();
                    if (emptyL1) alts.add(syntheticLine1(l2, width));
                    for (String l1 : alts) {
                        JSONObject cand;
                        // A visa's last line-2 characters are optional data, not check digits:
                        // they stay as read instead of fitTail's folded checks.
                        int checkLen = width == TD3.width ? 2 : 1;
                        String l2v = l1.charAt(0) == 'V' ? l2.substring(0, width - checkLen) + s.substring(s.length() - checkLen) : l2;
                        try {
                            cand = width == TD3.width ? parseTD3(l1, l2v, emptyL1)
                                    /* a synthetic issuing state is only trusted when the line is nearer TD3 length */
                                    : parseTD2(l1, l2v, !emptyL1 || prefersTD3, emptyL1);
                        } catch (Exception e) {
                            continue;
                        }
                        if (cand == null) continue;
                        try {
                            if (emptyL1) {
                                cand.put("line1Missing", true);
                                /* a synthetic line 1 carries no name */
                                cand.put("surname", "");
                                cand.put("givenNames", "");
                            }
                            /* a read line 1 outranks a synthetic one at the same score */
                            int score = (scoreOf(cand) * 2 + (emptyL1 ? 0 : 1)) * 100
                                    - Math.abs(s.length() - width);
                            if (score > bestScore) {
                                bestScore = score;
                                best = cand;
                            }
                        } catch (Exception ignored) { }
                    }
                }
            }
            /* TD1: this line as line 2, the previous as line 1 */
            if (s.length() >= 26 && s.length() <= 36 && idx > 0) {
                JSONObject td1 = td1At(lines, idx);
                /* ranked like a TD3/TD2 parse with a read line 1 */
                if (td1 != null && (scoreOf(td1) * 2 + 1) * 100
                        - Math.abs(s.length() - TD1.width) > bestScore) {
                    best = td1;
                    bestScore = (scoreOf(td1) * 2 + 1) * 100
                            - Math.abs(s.length() - TD1.width);
                }
            }
        }
        return best;
    }

    /**
     * Reconstruct rows from piece geometry and parse those.
     */
    public static JSONObject still(List<Piece> pieces) {
        JSONObject r = find(rows(pieces));
        /* drop a result that is neither valid nor passes at least two checks */
        return r != null && !r.optBoolean("valid") && r.optInt("score", 0) < 2 ? null : r;
    }

    /*** Synthesize line 1 when OCR lost it, with the issuing state taken from line 2's nationality. */
    private static String syntheticLine1(String l2, int width) {
        // Length is 2 + 3 + (width − 5) = width. The issuing state copies line 2's nationality,
        // and parseTD2 also accepts 'P', so this serves both widths.
        return "P<" + l2.substring(10, 13) + repeat('<', width - 5);
    }

    /*** A TD1 parse with lines.get(idx) as line 2, the line before as line 1 and the line after as the name line; line 2 may start up to three characters late, and every line is cut or padded to 30. */
    private static JSONObject td1At(List<String> lines, int idx) {
        String s = lines.get(idx);
        // Each offset needs 18 anchored characters after it.
        for (int at = 0; at <= 3 && at + 18 <= s.length(); at++) {
            boolean ok = true;
            for (int k = 0; k < 6 && ok; k++) {
                char c = s.charAt(at + k);
                ok = digitish(c) || c == '<';
            }
            ok = ok && digitish(s.charAt(at + 6)) && sexish(s.charAt(at + 7));
            /* expiry and its check, then the nationality letters */
            for (int k = 8; k < 15 && ok; k++) ok = digitish(s.charAt(at + k));
            for (int k = 15; k < 18 && ok; k++)
                ok = letterish(s.charAt(at + k)) && s.charAt(at + 15) != '<';
            if (!ok) continue;
            String th = s.substring(at);
            /* birth date and check, sex, expiry and check, nationality */
            String l2 = toDigits(th.substring(0, 7))
                    + fixSex(th.charAt(7)) + toDigits(th.substring(8, 15))
                    + toAlpha(th.substring(15, 18));
            // After the 18 anchored characters, the last character is the composite check and the
            // rest is optional data cut or padded to 11, giving 18 + 11 + 1 = 30.
            String rest = th.substring(18);
            String optional = (rest.length() >= 1 ? rest.substring(0, rest.length() - 1)
                                            : "");
            char cd = rest.isEmpty() ? '<' : fixCd(rest.charAt(rest.length() - 1));
            /* optional data cut or padded to 11, then the composite check */
            l2 += (optional.length() >= 11 ? optional.substring(0, 11) : optional + repeat('<', 11 - optional.length()))
                    + cd;
            String head = lines.get(idx - 1);
            // Line 1 must be at least 20 characters and start with I, A or C.
            if (head.length() < 20 || "IAC".indexOf(head.charAt(0)) < 0) continue;
            String l1 = head.length() >= TD1.width ? head.substring(0, TD1.width)
                    : head + repeat('<', TD1.width - head.length());
            String l3 = idx + 1 < lines.size() ? lines.get(idx + 1) : "";
            l3 = cleanNames(toAlpha(l3));
            l3 = l3.length() >= TD1.width ? l3.substring(0, TD1.width)
                    : l3 + repeat('<', TD1.width - l3.length());
            try {
                return parseTD1(l1, l2, l3);
            } catch (Exception ignored) { }
        }
        return null;
    }

    public static String coreKey(JSONObject r) {
        // These fields must match for frames to vote together; names and optional data are left
        // out.
        return r.optString("layout") + "|" + r.optString("documentNumber") + "|"
                + r.optString("dateOfBirth") + "|" + r.optString("dateOfExpiry") + "|"
                + r.optString("nationality") + "|" + r.optString("sex");
    }

    public static String majority(List<String> values) {
        if (values == null || values.isEmpty()) return null;
        // Only values with the first value's length vote. On a tie the character seen first in
        // list order wins, since the map keeps insertion order and a later count must be strictly
        // greater.
        int l = values.get(0).length();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < l; i++) {
            java.util.LinkedHashMap<Character, Integer> c = new java.util.LinkedHashMap<>();
            for (String v : values) if (v.length() == l) c.merge(v.charAt(i), 1, Integer::sum);
            char best = values.get(0).charAt(i);
            int bn = -1;
            for (Map.Entry<Character, Integer> e : c.entrySet())
                if (e.getValue() > bn) { bn = e.getValue(); best = e.getKey(); }
            out.append(best);
        }
        return out.toString();
    }

    /*** Whether at every contested position the leader has at least three votes and at least twice the runner-up's. */
    public static boolean clearMajority(List<String> vals) {
        // Fewer than two values cannot disagree.
        if (vals == null || vals.size() < 2) return true;
        int l = vals.get(0).length();
        for (int i = 0; i < l; i++) {
            java.util.Map<Character, Integer> c = new java.util.HashMap<>();
            for (String v : vals) if (v.length() == l) c.merge(v.charAt(i), 1, Integer::sum);
            if (c.size() < 2) continue;
            int top = 0, second = 0;
            for (int n : c.values()) {
                if (n > top) { second = top; top = n; }
                else if (n > second) second = n;
            }
            // Example: 3 against 1 passes, while 4 against 3 or 2 against 1 fails.
            if (top < second * 2 || top < 3) return false;
        }
        return true;
    }

    /*** Whether no character reading is an exact draw. */
    public static boolean strictMajority(List<String> vals) {
        if (vals == null || vals.size() < 2) return true;
        int l = vals.get(0).length();
        for (int i = 0; i < l; i++) {
            java.util.Map<Character, Integer> c = new java.util.HashMap<>();
            for (String v : vals) if (v.length() == l) c.merge(v.charAt(i), 1, Integer::sum);
            if (c.size() < 2) continue;
            int top = 0, second = 0;
            for (int n : c.values()) {
                if (n > top) { second = top; top = n; }
                else if (n > second) second = n;
            }
            // Example: 2 against 2 at any position fails.
            if (top == second) return false;
        }
        return true;
    }

    /*** Key for voting, adds optional data to the core so exact readings converge. */
    public static String voteKey(JSONObject r) {
        return r.optString("layout") + "|" + r.optString("documentNumber") + "|"
                + r.optString("dateOfBirth") + "|" + r.optString("dateOfExpiry") + "|"
                + r.optString("nationality") + "|" + r.optString("sex") + "|"
                + r.optString("optionalData");
    }

    /*** One line 1 reconstructed character-by-character across frames. */
    public static String voteLine1(List<String> readings) {
        if (readings == null || readings.isEmpty()) return null;
        int l = readings.get(0).length();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < l; i++) {
            java.util.Map<Character, Integer> c = new java.util.HashMap<>();
            for (String v : readings) if (v.length() == l) c.merge(v.charAt(i), 1, Integer::sum);
            char best = '<';
            int bn = -1;
            /* on a tie prefer a character over the '<' filler */
            for (Map.Entry<Character, Integer> e : c.entrySet())
                if (e.getValue() > bn
                        || (e.getValue() == bn && e.getKey() != '<')) {
                    bn = e.getValue(); best = e.getKey();
                }
            out.append(best);
        }
        return out.toString();
    }

    /*** Apply a consensus line 1: recompute name fields and line 1 text in-place. */
    public static void applyLine1(JSONObject p, String l1) {
        try {
            String lay = p.optString("layout");
            // For TD1, l1 is the name line and only the names change. Otherwise the name starts at
            // 5, and line 1 and the issuing state are rewritten. Exceptions are swallowed, so
            // fields already written stay written.
            int width = "TD1".equals(lay) ? TD1.width : l1.length();
            String[] n = splitName("TD1".equals(lay) ? l1 : l1.substring(5, width));
            p.put("surname", n[0]);
            p.put("givenNames", n[1]);
            org.json.JSONArray arr = p.optJSONArray("lines");
            if (arr != null && !"TD1".equals(lay)) arr.put(0, l1);
            if (!"TD1".equals(lay)) p.put("issuingState", toAlpha(l1.substring(2, 5)).replace("<", ""));
            p.remove("line1Missing");
        } catch (Exception ignored) { }
    }

    /*** The name field split into surname and given names for display. */
    public static String[] splitName(String nameField) {
        int idx = nameField.indexOf("<<");
        String surname, given;
        if (idx >= 0) {
            surname = nameField.substring(0, idx);
            given = nameField.substring(idx + 2);
        } else {
            /* fall back to the first '<' as the separator
               between surname and given names */
            int lt = nameField.indexOf('<');
            // A field starting with '<' becomes all surname with no given names.
            surname = lt > 0 ? nameField.substring(0, lt) : nameField;
            given = lt > 0 ? nameField.substring(lt) : "";
        }
        // Example: "SMITH<<JOHN<PAUL<<<" gives "SMITH" and "JOHN PAUL".
        return new String[] { tidy(surname), tidy(given) };
    }

    private static String tidy(String s) {
        return s.replace('<', ' ').trim().replaceAll("\\s+", " ");
    }

    public static int charValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        // A = 10 through Z = 35. '<' and anything else count 0, so filler adds nothing to a check
        // sum.
        if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
        return 0;
    }

    private static char fixSex(char c) {
        switch (c) {
            case 'P': return 'F';     /* F misread as P */
            // H and N are taken as M, and E as F.
            case 'H': case 'N': return 'M';
            case 'E': return 'F';
            case 'K': return '<';     /* K misread for filler */
            default:  return c;       /* valid M, F, X, or genuinely corrupt */
        }
    }

    /*** Rebuild text rows from OCR pieces by their geometry. */
    public static List<String> rows(List<Piece> pieces) {
        List<String> out = new java.util.ArrayList<>();
        if (pieces == null || pieces.isEmpty()) return out;
        /* the longest piece sets the text direction */
        Piece anchor = pieces.get(0);
        for (Piece p : pieces) if (p.len > anchor.len) anchor = p;
        // v = (−uy, ux) is perpendicular to u, so rows come out in ascending v. For u = (1, 0)
        // that is ascending y.
        float ux = anchor.ux, uy = anchor.uy, vx = -uy, vy = ux;
        /* each piece: position across the line (v) and along it (u) */
        List<float[]> items = new java.util.ArrayList<>(); /* {v, u, height, index} */
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            /* a piece running across the text direction is skipped */
            if (Math.abs(p.ux * ux + p.uy * uy) < 0.7f) continue;
            // The index is stored as a float, which is exact up to 2^24.
            items.add(new float[] { p.cx * vx + p.cy * vy, p.cx * ux + p.cy * uy, p.height, i });
        }
        items.sort((a, b) -> Float.compare(a[0], b[0]));
        /* group by across-position: pieces of the same line agree on v */
        List<List<float[]>> groups = new java.util.ArrayList<>();
        for (float[] it : items) {
            List<float[]> g = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (g != null) {
                // Since items are sorted by v, only the latest row is tested. The threshold is
                // 0.55 of the smaller of the row's mean height and this piece's height; with
                // heights of 20 that is 11.
                float mv = 0, mh = 0;
                for (float[] x : g) { mv += x[0]; mh += x[2]; }
                mv /= g.size(); mh /= g.size();
                /* same row when within about half the smaller of the row's mean
                   height and this piece's height */
                if (Math.abs(it[0] - mv) < Math.min(mh, it[2]) * 0.55f) { g.add(it); continue; }
            }
            List<float[]> fresh = new java.util.ArrayList<>(); fresh.add(it); groups.add(fresh);
        }
        for (List<float[]> g : groups) {
            g.sort((a, b) -> Float.compare(a[1], b[1]));
            StringBuilder line = new StringBuilder();
            // Pieces are normalised one by one and joined in order along u.
            for (float[] x : g) line.append(normaliseLine(pieces.get((int) x[3]).text));
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }

    /*** An OCR text piece with its centre, unit direction, height and length. */
    public static final class Piece {
        final String text; final float cx, cy, ux, uy, height, len;
        public Piece(String t, float x, float y, float dx, float dy, float h, float l) {
            // Height is at least 1, so the row threshold never drops to zero.
            text = t; cx = x; cy = y; ux = dx; uy = dy; height = Math.max(1, h); len = l;
        }
        public static Piece fromCorners(String t, float[] xs, float[] ys) {
            // Corners 0 to 1 run along the text and 0 to 3 across it. A zero-length top edge falls
            // back to direction (1, 0).
            float ux = xs[1] - xs[0], uy = ys[1] - ys[0], l0 = (float) Math.hypot(ux, uy);
            float h = (float) Math.hypot(xs[3] - xs[0], ys[3] - ys[0]);
            return new Piece(t, (xs[0] + xs[1] + xs[2] + xs[3]) / 4,
                    (ys[0] + ys[1] + ys[2] + ys[3]) / 4,
                    l0 > 0 ? ux / l0 : 1, l0 > 0 ? uy / l0 : 0, h, l0);
        }
        public static Piece fromBox(String t, float l, float top, float r, float b) {
            // An axis-aligned box from its left, top, right and bottom edges.
            return new Piece(t, (l + r) / 2, (top + b) / 2, 1, 0, b - top, r - l);
        }
    }

    /*** Votes over parsed results from frames within a time window and emits a result once enough agreeing frames settle every line. */
    public static final class Voter {
        private final List<Vote> votes = new java.util.ArrayList<>();
        private final long windowMs;

        public Voter(long windowMs) { this.windowMs = windowMs; }

        /**
         * Methods are synchronized so frames can be offered and cleared from different threads.
         */
        public synchronized void clear() { votes.clear(); }

        /** Fresh readings currently agreeing with core, for showing confidence. */
        public synchronized int agreeing(JSONObject r) {
            // Nothing is pruned here, so the count covers votes kept at the last offer.
            String key = coreKey(r);
            int n = 0;
            for (Vote v : votes) if (v.core.equals(key)) n++;
            return n;
        }

        public synchronized JSONObject offer(JSONObject r, long now) {
            // Pruning runs before the null check, so the window advances even on frames without a
            // valid parse.
            votes.removeIf(v -> now - v.time > windowMs);
            if (r == null || !r.optBoolean("valid")) return null;
            String core = coreKey(r);
            votes.add(new Vote(now, core, r));
            List<JSONObject> agree = new java.util.ArrayList<>();
            for (Vote v : votes) if (v.core.equals(core)) agree.add(v.parsed);
            /* at least two agreeing frames are needed */
            if (agree.size() < 2) return null;
            int nl = linesOf(r).size();
            List<List<String>> col = new java.util.ArrayList<>();
            for (int i = 0; i < nl; i++) col.add(new java.util.ArrayList<>());
            for (JSONObject v : agree) {
                List<String> ls = linesOf(v);
                if (ls.size() != nl) continue;
                // A frame with a synthesised line 1 gives no vote on the name line (line 1, or
                // line 3 for TD1).
                for (int i = 0; i < nl; i++)
                    if (!((nl == 2 && i == 0) || (nl == 3 && i == 2))
                            || !v.optBoolean("line1Missing")) col.get(i).add(ls.get(i));
            }
            /* when the lines other than the name line differ between frames, require
               three frames, and below six a clear majority at every position; below six
               the name line must also have no drawn position */
            int last = nl == 3 ? 2 : 0;
            // Unanimity skips the name line, and strictMajority passes a column with fewer than
            // two reads.
            boolean unanimous = true;
            for (int i = 0; i < nl && unanimous; i++)
                if (i != last) for (String x : col.get(i))
                    if (!x.equals(col.get(i).get(0))) { unanimous = false; break; }
            if (!unanimous && agree.size() < 3) return null;
            if (!unanimous && agree.size() < 6)
                for (int i = 0; i < nl; i++)
                    if (i != last && !clearMajority(col.get(i))) return null;
            if (agree.size() < 6 && !strictMajority(col.get(last))) return null;
            String[] l = new String[nl];
            List<String> mine = linesOf(r);
            for (int i = 0; i < nl; i++) {
                // An empty column falls back to this frame's line.
                l[i] = col.get(i).isEmpty() ? mine.get(i) : majority(col.get(i));
            }
            JSONObject v;
            try {
                // The TD2 issuing state is trusted only when some frame read line 1.
                if (nl == 2 && l[0].length() == TD3.width) v = parseTD3(l[0], l[1]);
                else if (nl == 2 && l[0].length() == TD2.width)
                    v = parseTD2(l[0], l[1], !col.get(0).isEmpty(), false);
                else if (nl == 3) v = parseTD1(l[0], l[1], l[2]);
                else v = null;
            } catch (Exception e) { v = null; }
            /* use the parse of the majority lines when it is valid and agrees */
            if (v != null && v.optBoolean("valid") && coreKey(v).equals(core)) r = v;
            try {
                // A name column with no read lines marks the result missing and blanks its names.
                if (col.get(nl == 3 ? 2 : 0).isEmpty()) {
                    r.put("line1Missing", true);
                    r.put("surname", "");
                    r.put("givenNames", "");
                }
                // frames counts every agreeing vote in the window, including this one.
                r.put("frames", agree.size());
            } catch (Exception ignored) { }
            return r;
        }

        private static List<String> linesOf(JSONObject r) {
            List<String> out = new java.util.ArrayList<>();
            org.json.JSONArray arr = r.optJSONArray("lines");
            if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
            return out;
        }

        private static final class Vote {
            final long time; final String core; final JSONObject parsed;
            Vote(long t, String k, JSONObject p) { time = t; core = k; parsed = p; }
        }
    }
}
