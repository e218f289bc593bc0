/*
 * Converts three-letter country codes into two-letter ones through one static lookup table, which
 * is filled once when the class is first initialised and only read after that. The single method,
 * alpha2, first normalises its input: it upper-cases the text and deletes every '<' filler
 * character. It then looks the result up in the table. When there is no entry, it falls back to
 * cutting the normalised text down to its first two characters. Besides the ordinary three-letter
 * country keys, the table holds a one-letter key and several nationality, territory and
 * organisation codes, and some of these share a two-letter value.
 */
package org.jalsavex.capture;

import java.util.HashMap;
import java.util.Map;

/** Conversor mínimo ISO 3166-1 alfa-3 → alfa-2. */
final class IsoCodes {

    /**
     * Private constructor: the class has only static members, so it is never instantiated.
     */
    private IsoCodes() {
    }

    /**
     * Keys must be upper-case and contain no '<', because alpha2 only ever looks up text that has
     * already been upper-cased and stripped of '<'; a key with a lower-case letter or a '<' could
     * never be reached. Values are two-letter codes. A second put for an existing key would
     * silently replace the first value, so each key must appear only once.
     */
    static final Map<String, String> ALPHA3_TO_ALPHA2 = new HashMap<>();

    static {
        // The static block runs once, during class initialisation, before alpha2 or any other code
        // can read the map, so a lookup never sees a partly filled table.
        ALPHA3_TO_ALPHA2.put("AFG", "AF");
        ALPHA3_TO_ALPHA2.put("ALB", "AL");
        ALPHA3_TO_ALPHA2.put("DZA", "DZ");
        ALPHA3_TO_ALPHA2.put("ASM", "AS");
        ALPHA3_TO_ALPHA2.put("AND", "AD");
        ALPHA3_TO_ALPHA2.put("AGO", "AO");
        ALPHA3_TO_ALPHA2.put("AIA", "AI");
        ALPHA3_TO_ALPHA2.put("ATA", "AQ");
        ALPHA3_TO_ALPHA2.put("ATG", "AG");
        ALPHA3_TO_ALPHA2.put("ARG", "AR");
        ALPHA3_TO_ALPHA2.put("ARM", "AM");
        ALPHA3_TO_ALPHA2.put("ABW", "AW");
        ALPHA3_TO_ALPHA2.put("AUS", "AU");
        ALPHA3_TO_ALPHA2.put("AUT", "AT");
        ALPHA3_TO_ALPHA2.put("AZE", "AZ");
        ALPHA3_TO_ALPHA2.put("BHS", "BS");
        ALPHA3_TO_ALPHA2.put("BHR", "BH");
        ALPHA3_TO_ALPHA2.put("BGD", "BD");
        ALPHA3_TO_ALPHA2.put("BRB", "BB");
        ALPHA3_TO_ALPHA2.put("BLR", "BY");
        ALPHA3_TO_ALPHA2.put("BEL", "BE");
        ALPHA3_TO_ALPHA2.put("BLZ", "BZ");
        ALPHA3_TO_ALPHA2.put("BEN", "BJ");
        ALPHA3_TO_ALPHA2.put("BMU", "BM");
        ALPHA3_TO_ALPHA2.put("BTN", "BT");
        ALPHA3_TO_ALPHA2.put("BOL", "BO");
        ALPHA3_TO_ALPHA2.put("BES", "BQ");
        ALPHA3_TO_ALPHA2.put("BIH", "BA");
        ALPHA3_TO_ALPHA2.put("BWA", "BW");
        ALPHA3_TO_ALPHA2.put("BVT", "BV");
        ALPHA3_TO_ALPHA2.put("BRA", "BR");
        ALPHA3_TO_ALPHA2.put("IOT", "IO");
        ALPHA3_TO_ALPHA2.put("BRN", "BN");
        ALPHA3_TO_ALPHA2.put("BGR", "BG");
        ALPHA3_TO_ALPHA2.put("BFA", "BF");
        ALPHA3_TO_ALPHA2.put("BDI", "BI");
        ALPHA3_TO_ALPHA2.put("CPV", "CV");
        ALPHA3_TO_ALPHA2.put("KHM", "KH");
        ALPHA3_TO_ALPHA2.put("CMR", "CM");
        ALPHA3_TO_ALPHA2.put("CAN", "CA");
        // The two-letter code is not always the first two letters of the three-letter one: "CYM"
        // maps to "KY", while cutting it down would give "CY", which is the value stored for
        // "CYP". That is why the table is needed rather than the fallback alone.
        ALPHA3_TO_ALPHA2.put("CYM", "KY");
        ALPHA3_TO_ALPHA2.put("CAF", "CF");
        ALPHA3_TO_ALPHA2.put("TCD", "TD");
        ALPHA3_TO_ALPHA2.put("CHL", "CL");
        ALPHA3_TO_ALPHA2.put("CHN", "CN");
        ALPHA3_TO_ALPHA2.put("CXR", "CX");
        ALPHA3_TO_ALPHA2.put("CCK", "CC");
        ALPHA3_TO_ALPHA2.put("COL", "CO");
        // Another case where cutting down would be wrong: "COM" gives "KM", whereas its first two
        // letters "CO" are the value stored for "COL".
        ALPHA3_TO_ALPHA2.put("COM", "KM");
        ALPHA3_TO_ALPHA2.put("COG", "CG");
        ALPHA3_TO_ALPHA2.put("COD", "CD");
        ALPHA3_TO_ALPHA2.put("COK", "CK");
        ALPHA3_TO_ALPHA2.put("CRI", "CR");
        ALPHA3_TO_ALPHA2.put("HRV", "HR");
        ALPHA3_TO_ALPHA2.put("CUB", "CU");
        ALPHA3_TO_ALPHA2.put("CUW", "CW");
        ALPHA3_TO_ALPHA2.put("CYP", "CY");
        ALPHA3_TO_ALPHA2.put("CZE", "CZ");
        ALPHA3_TO_ALPHA2.put("CIV", "CI");
        ALPHA3_TO_ALPHA2.put("DNK", "DK");
        ALPHA3_TO_ALPHA2.put("DJI", "DJ");
        ALPHA3_TO_ALPHA2.put("DMA", "DM");
        ALPHA3_TO_ALPHA2.put("DOM", "DO");
        ALPHA3_TO_ALPHA2.put("ECU", "EC");
        ALPHA3_TO_ALPHA2.put("EGY", "EG");
        ALPHA3_TO_ALPHA2.put("SLV", "SV");
        ALPHA3_TO_ALPHA2.put("GNQ", "GQ");
        ALPHA3_TO_ALPHA2.put("ERI", "ER");
        ALPHA3_TO_ALPHA2.put("EST", "EE");
        ALPHA3_TO_ALPHA2.put("SWZ", "SZ");
        ALPHA3_TO_ALPHA2.put("ETH", "ET");
        ALPHA3_TO_ALPHA2.put("FLK", "FK");
        ALPHA3_TO_ALPHA2.put("FRO", "FO");
        ALPHA3_TO_ALPHA2.put("FJI", "FJ");
        ALPHA3_TO_ALPHA2.put("FIN", "FI");
        ALPHA3_TO_ALPHA2.put("FRA", "FR");
        ALPHA3_TO_ALPHA2.put("GUF", "GF");
        ALPHA3_TO_ALPHA2.put("PYF", "PF");
        ALPHA3_TO_ALPHA2.put("ATF", "TF");
        ALPHA3_TO_ALPHA2.put("GAB", "GA");
        ALPHA3_TO_ALPHA2.put("GMB", "GM");
        ALPHA3_TO_ALPHA2.put("GEO", "GE");
        ALPHA3_TO_ALPHA2.put("DEU", "DE");
        ALPHA3_TO_ALPHA2.put("GHA", "GH");
        ALPHA3_TO_ALPHA2.put("GIB", "GI");
        ALPHA3_TO_ALPHA2.put("GRC", "GR");
        ALPHA3_TO_ALPHA2.put("GRL", "GL");
        ALPHA3_TO_ALPHA2.put("GRD", "GD");
        ALPHA3_TO_ALPHA2.put("GLP", "GP");
        ALPHA3_TO_ALPHA2.put("GUM", "GU");
        ALPHA3_TO_ALPHA2.put("GTM", "GT");
        ALPHA3_TO_ALPHA2.put("GGY", "GG");
        ALPHA3_TO_ALPHA2.put("GIN", "GN");
        ALPHA3_TO_ALPHA2.put("GNB", "GW");
        ALPHA3_TO_ALPHA2.put("GUY", "GY");
        ALPHA3_TO_ALPHA2.put("HTI", "HT");
        ALPHA3_TO_ALPHA2.put("HMD", "HM");
        ALPHA3_TO_ALPHA2.put("VAT", "VA");
        ALPHA3_TO_ALPHA2.put("HND", "HN");
        ALPHA3_TO_ALPHA2.put("HKG", "HK");
        ALPHA3_TO_ALPHA2.put("HUN", "HU");
        ALPHA3_TO_ALPHA2.put("ISL", "IS");
        ALPHA3_TO_ALPHA2.put("IND", "IN");
        ALPHA3_TO_ALPHA2.put("IDN", "ID");
        ALPHA3_TO_ALPHA2.put("IRN", "IR");
        ALPHA3_TO_ALPHA2.put("IRQ", "IQ");
        ALPHA3_TO_ALPHA2.put("IRL", "IE");
        ALPHA3_TO_ALPHA2.put("IMN", "IM");
        ALPHA3_TO_ALPHA2.put("ISR", "IL");
        ALPHA3_TO_ALPHA2.put("ITA", "IT");
        ALPHA3_TO_ALPHA2.put("JAM", "JM");
        ALPHA3_TO_ALPHA2.put("JPN", "JP");
        ALPHA3_TO_ALPHA2.put("JEY", "JE");
        ALPHA3_TO_ALPHA2.put("JOR", "JO");
        ALPHA3_TO_ALPHA2.put("KAZ", "KZ");
        ALPHA3_TO_ALPHA2.put("KEN", "KE");
        ALPHA3_TO_ALPHA2.put("KIR", "KI");
        ALPHA3_TO_ALPHA2.put("KWT", "KW");
        ALPHA3_TO_ALPHA2.put("KGZ", "KG");
        ALPHA3_TO_ALPHA2.put("LAO", "LA");
        ALPHA3_TO_ALPHA2.put("LVA", "LV");
        ALPHA3_TO_ALPHA2.put("LBN", "LB");
        ALPHA3_TO_ALPHA2.put("LSO", "LS");
        ALPHA3_TO_ALPHA2.put("LBR", "LR");
        ALPHA3_TO_ALPHA2.put("LBY", "LY");
        ALPHA3_TO_ALPHA2.put("LIE", "LI");
        ALPHA3_TO_ALPHA2.put("LTU", "LT");
        ALPHA3_TO_ALPHA2.put("LUX", "LU");
        ALPHA3_TO_ALPHA2.put("MAC", "MO");
        ALPHA3_TO_ALPHA2.put("MDG", "MG");
        ALPHA3_TO_ALPHA2.put("MWI", "MW");
        ALPHA3_TO_ALPHA2.put("MYS", "MY");
        ALPHA3_TO_ALPHA2.put("MDV", "MV");
        ALPHA3_TO_ALPHA2.put("MLI", "ML");
        ALPHA3_TO_ALPHA2.put("MLT", "MT");
        ALPHA3_TO_ALPHA2.put("MHL", "MH");
        ALPHA3_TO_ALPHA2.put("MTQ", "MQ");
        ALPHA3_TO_ALPHA2.put("MRT", "MR");
        ALPHA3_TO_ALPHA2.put("MUS", "MU");
        // The result can differ from the input even in its first letter: "MYT" maps to "YT", not
        // "MY", which is the value stored for "MYS".
        ALPHA3_TO_ALPHA2.put("MYT", "YT");
        ALPHA3_TO_ALPHA2.put("MEX", "MX");
        ALPHA3_TO_ALPHA2.put("FSM", "FM");
        ALPHA3_TO_ALPHA2.put("MDA", "MD");
        ALPHA3_TO_ALPHA2.put("MCO", "MC");
        ALPHA3_TO_ALPHA2.put("MNG", "MN");
        ALPHA3_TO_ALPHA2.put("MNE", "ME");
        ALPHA3_TO_ALPHA2.put("MSR", "MS");
        ALPHA3_TO_ALPHA2.put("MAR", "MA");
        ALPHA3_TO_ALPHA2.put("MOZ", "MZ");
        ALPHA3_TO_ALPHA2.put("MMR", "MM");
        ALPHA3_TO_ALPHA2.put("NAM", "NA");
        ALPHA3_TO_ALPHA2.put("NRU", "NR");
        ALPHA3_TO_ALPHA2.put("NPL", "NP");
        ALPHA3_TO_ALPHA2.put("NLD", "NL");
        ALPHA3_TO_ALPHA2.put("NCL", "NC");
        ALPHA3_TO_ALPHA2.put("NZL", "NZ");
        ALPHA3_TO_ALPHA2.put("NIC", "NI");
        ALPHA3_TO_ALPHA2.put("NER", "NE");
        ALPHA3_TO_ALPHA2.put("NGA", "NG");
        ALPHA3_TO_ALPHA2.put("NIU", "NU");
        ALPHA3_TO_ALPHA2.put("NFK", "NF");
        // "PRK" maps to "KP" and "KOR" maps to "KR", so the two values differ even though both
        // keys would need a special case.
        ALPHA3_TO_ALPHA2.put("PRK", "KP");
        ALPHA3_TO_ALPHA2.put("MKD", "MK");
        ALPHA3_TO_ALPHA2.put("MNP", "MP");
        ALPHA3_TO_ALPHA2.put("NOR", "NO");
        ALPHA3_TO_ALPHA2.put("OMN", "OM");
        ALPHA3_TO_ALPHA2.put("PAK", "PK");
        ALPHA3_TO_ALPHA2.put("PLW", "PW");
        ALPHA3_TO_ALPHA2.put("PSE", "PS");
        ALPHA3_TO_ALPHA2.put("PAN", "PA");
        ALPHA3_TO_ALPHA2.put("PNG", "PG");
        ALPHA3_TO_ALPHA2.put("PRY", "PY");
        ALPHA3_TO_ALPHA2.put("PER", "PE");
        ALPHA3_TO_ALPHA2.put("PHL", "PH");
        ALPHA3_TO_ALPHA2.put("PCN", "PN");
        ALPHA3_TO_ALPHA2.put("POL", "PL");
        ALPHA3_TO_ALPHA2.put("PRT", "PT");
        ALPHA3_TO_ALPHA2.put("PRI", "PR");
        ALPHA3_TO_ALPHA2.put("QAT", "QA");
        ALPHA3_TO_ALPHA2.put("ROU", "RO");
        ALPHA3_TO_ALPHA2.put("RUS", "RU");
        ALPHA3_TO_ALPHA2.put("RWA", "RW");
        ALPHA3_TO_ALPHA2.put("REU", "RE");
        ALPHA3_TO_ALPHA2.put("BLM", "BL");
        ALPHA3_TO_ALPHA2.put("SHN", "SH");
        ALPHA3_TO_ALPHA2.put("KNA", "KN");
        ALPHA3_TO_ALPHA2.put("LCA", "LC");
        ALPHA3_TO_ALPHA2.put("MAF", "MF");
        ALPHA3_TO_ALPHA2.put("SPM", "PM");
        ALPHA3_TO_ALPHA2.put("VCT", "VC");
        ALPHA3_TO_ALPHA2.put("WSM", "WS");
        ALPHA3_TO_ALPHA2.put("SMR", "SM");
        ALPHA3_TO_ALPHA2.put("STP", "ST");
        ALPHA3_TO_ALPHA2.put("SAU", "SA");
        ALPHA3_TO_ALPHA2.put("SEN", "SN");
        // "SRB" gives "RS", while the fallback would give "SR", which is the value stored for
        // "SUR"; a missing entry here would therefore produce another country's code.
        ALPHA3_TO_ALPHA2.put("SRB", "RS");
        ALPHA3_TO_ALPHA2.put("SYC", "SC");
        ALPHA3_TO_ALPHA2.put("SLE", "SL");
        ALPHA3_TO_ALPHA2.put("SGP", "SG");
        ALPHA3_TO_ALPHA2.put("SXM", "SX");
        ALPHA3_TO_ALPHA2.put("SVK", "SK");
        ALPHA3_TO_ALPHA2.put("SVN", "SI");
        ALPHA3_TO_ALPHA2.put("SLB", "SB");
        ALPHA3_TO_ALPHA2.put("SOM", "SO");
        ALPHA3_TO_ALPHA2.put("ZAF", "ZA");
        ALPHA3_TO_ALPHA2.put("SGS", "GS");
        ALPHA3_TO_ALPHA2.put("KOR", "KR");
        ALPHA3_TO_ALPHA2.put("SSD", "SS");
        ALPHA3_TO_ALPHA2.put("ESP", "ES");
        ALPHA3_TO_ALPHA2.put("LKA", "LK");
        ALPHA3_TO_ALPHA2.put("SDN", "SD");
        ALPHA3_TO_ALPHA2.put("SUR", "SR");
        ALPHA3_TO_ALPHA2.put("SJM", "SJ");
        ALPHA3_TO_ALPHA2.put("SWE", "SE");
        ALPHA3_TO_ALPHA2.put("CHE", "CH");
        ALPHA3_TO_ALPHA2.put("SYR", "SY");
        ALPHA3_TO_ALPHA2.put("TWN", "TW");
        ALPHA3_TO_ALPHA2.put("TJK", "TJ");
        ALPHA3_TO_ALPHA2.put("TZA", "TZ");
        ALPHA3_TO_ALPHA2.put("THA", "TH");
        ALPHA3_TO_ALPHA2.put("TLS", "TL");
        ALPHA3_TO_ALPHA2.put("TGO", "TG");
        ALPHA3_TO_ALPHA2.put("TKL", "TK");
        ALPHA3_TO_ALPHA2.put("TON", "TO");
        ALPHA3_TO_ALPHA2.put("TTO", "TT");
        ALPHA3_TO_ALPHA2.put("TUN", "TN");
        ALPHA3_TO_ALPHA2.put("TKM", "TM");
        ALPHA3_TO_ALPHA2.put("TCA", "TC");
        ALPHA3_TO_ALPHA2.put("TUV", "TV");
        ALPHA3_TO_ALPHA2.put("TUR", "TR");
        ALPHA3_TO_ALPHA2.put("UGA", "UG");
        ALPHA3_TO_ALPHA2.put("UKR", "UA");
        ALPHA3_TO_ALPHA2.put("ARE", "AE");
        ALPHA3_TO_ALPHA2.put("GBR", "GB");
        ALPHA3_TO_ALPHA2.put("USA", "US");
        ALPHA3_TO_ALPHA2.put("UMI", "UM");
        ALPHA3_TO_ALPHA2.put("URY", "UY");
        ALPHA3_TO_ALPHA2.put("UZB", "UZ");
        ALPHA3_TO_ALPHA2.put("VUT", "VU");
        ALPHA3_TO_ALPHA2.put("VEN", "VE");
        ALPHA3_TO_ALPHA2.put("VNM", "VN");
        ALPHA3_TO_ALPHA2.put("VGB", "VG");
        ALPHA3_TO_ALPHA2.put("VIR", "VI");
        ALPHA3_TO_ALPHA2.put("WLF", "WF");
        ALPHA3_TO_ALPHA2.put("ESH", "EH");
        ALPHA3_TO_ALPHA2.put("YEM", "YE");
        ALPHA3_TO_ALPHA2.put("ZMB", "ZM");
        ALPHA3_TO_ALPHA2.put("ZWE", "ZW");
        // "ALA" maps to "AX"; its first two letters, "AL", are the value stored for "ALB", so this
        // entry also keeps the fallback from giving a wrong country.
        ALPHA3_TO_ALPHA2.put("ALA", "AX");
        // Códigos sin mapeo directo (no son ISO 3166-1) o territorios especiales
        // This is the only one-letter key. alpha2 strips every '<' before the lookup, so a padded
        // "D<<" reduces to "D" and reaches this entry. Without it, the fallback would return the
        // single character "D".
        ALPHA3_TO_ALPHA2.put("D", "DE"); // Deutschland
        // The next five keys all map to "GB", as "GBR" does, so the mapping is many-to-one and the
        // original three-letter code cannot be recovered from the result.
        ALPHA3_TO_ALPHA2.put("GBD", "GB"); // British Dependent Territories Citizen
        ALPHA3_TO_ALPHA2.put("GBN", "GB"); // British National (Overseas)
        ALPHA3_TO_ALPHA2.put("GBO", "GB"); // British Overseas Citizen
        ALPHA3_TO_ALPHA2.put("GBP", "GB"); // British Protected Person
        ALPHA3_TO_ALPHA2.put("GBS", "GB"); // British Subject
        // Two different keys, "RKS" and "UNK", both give "XK"; without these entries the fallback
        // would return "RK" and "UN", and "UN" would clash with the value used for "UNO" and
        // "UNA".
        ALPHA3_TO_ALPHA2.put("RKS", "XK"); // Kosovo (provisional)
        ALPHA3_TO_ALPHA2.put("UNK", "XK"); // Kosovo (provisional)
        // Codes for bodies that are not states get their own two-letter values: "EUE" gives "EU",
        // and both "UNO" and "UNA" give "UN".
        ALPHA3_TO_ALPHA2.put("EUE", "EU"); // Unión Europea
        ALPHA3_TO_ALPHA2.put("UNO", "UN"); // Organización de las Naciones Unidas
        ALPHA3_TO_ALPHA2.put("UNA", "UN"); // ONU — variante
    }

    /**
     * Devuelve alfa-2 si se conoce; en otro caso devuelve los dos primeros caracteres
     * del código en mayúsculas y sin '<'.
     */
    static String alpha2(String code) {
        // A null input is returned as null without any lookup, so callers must handle a null
        // result.
        if (code == null) return null;
        // Normalising here makes the lookup case-insensitive and ignores filler at any position.
        // For example, "d<<" becomes "D" and maps to "DE", and "gbr" becomes "GBR" and maps to
        // "GB".
        String upper = code.toUpperCase().replace("<", "");
        // HashMap.get returns null for a key that is absent, and that null is what sends control
        // to the fallback below.
        String a2 = ALPHA3_TO_ALPHA2.get(upper);
        // Fallback: an unknown code such as "XYZ" comes back as "XY", a code longer than three
        // characters is cut down to two, and a normalised string shorter than two characters is
        // returned unchanged.
        if (a2 != null) return a2;
        // Código desconocido: se recorta a los dos primeros caracteres.
        return upper.length() >= 2 ? upper.substring(0, 2) : upper;
    }
}
