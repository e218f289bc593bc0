/*
 * Holds a static table of passport-number formats, one row per issuing country. Each row gives a
 * three-letter issuer code, a document type, an anchored regular expression for the whole number
 * and a confidence label. In every row the type is "P" and the label is either "HIGH" or "MED".
 * Germany is listed under the one-letter code "D", which is also the only one-letter key in the
 * country-code map.
 */
package org.jalsavex.capture;

/**
 * Tabla de formatos de los números de pasaporte por país emisor.
 *
 * Cada entrada es: { ISO_3166_1_alfa3, doc_type, regexp_completa, criterio_confianza }
 */
final class IssuerLayouts {
    /**
     * Private constructor: the class holds only the static table, so it is never instantiated.
     */
    private IssuerLayouts() {
    }

    /**
     * Each row is read by position: index 0 is the issuer, 1 the document type, 2 the pattern and
     * 3 the confidence label. The patterns accept only upper-case letters and digits, so a number
     * must be upper-cased and have its filler removed before it can match. Several issuers share
     * one pattern: two letters followed by seven digits is used by FIN, GRC, IRL, ITA, JPN and
     * POL, so "AB1234567" matches all of them, and a number alone cannot identify its issuer.
     */
    static final String[][] NUMBERS = {
            {"AGO", "P", "^[A-Z]{1,2}[0-9]{7}$", "HIGH"},
            {"AUS", "P", "^(?:[A-Z]|[PR][A-Z])[0-9]{7}$", "HIGH"},
            {"AUT", "P", "^[A-Z]{1,2}[0-9]{7}$", "HIGH"},
            {"BEL", "P", "^[A-Z]{2}[0-9]{6,7}$", "HIGH"},
            {"BRA", "P", "^[A-Z]{2}[0-9]{6}$", "MED"},
            {"BDI", "P", "^OP[0-9]{7}$", "MED"},
            {"CAN", "P", "^(?:[A-Z]{2}[0-9]{6}|[A-Z][0-9]{6}[A-Z]{2})$", "HIGH"},
            {"CHN", "P", "^(?:E[0-9]{8}|E[A-HJ-NP-Z][0-9]{7}|G[0-9]{8})$", "HIGH"},
            {"COD", "P", "^OP[0-9]{7}$", "MED"},
            {"DNK", "P", "^[0-9]{9}$", "HIGH"},
            {"DJI", "P", "^[0-9]{2}[A-Z]{2}[0-9]{5}$", "MED"},
            {"EGY", "P", "^[A-Z][0-9]{8}$", "MED"},
            {"ETH", "P", "^(?:EP[0-9]{7}|E[0-9]{8})$", "MED"},
            {"FIN", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"FRA", "P", "^[0-9]{2}[A-Z]{2}[0-9]{5}$", "MED"},
            {"D",   "P", "^[CFGHJKLMNPRTVWXYZ][CFGHJKLMNPRTVWXYZ0-9]{8}$", "HIGH"},
            {"GHA", "P", "^[A-Z]{1,2}[0-9]{6,7}$", "HIGH"},
            {"GRC", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"IND", "P", "^(?:[A-Z][0-9]{7}|[A-Z]{2}[0-9]{6})$", "HIGH"},
            {"IDN", "P", "^[A-Z]{1,2}[0-9]{6,7}$", "MED"},
            {"IRL", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"ITA", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"JPN", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"KEN", "P", "^[ABC]K[0-9]{5,7}$", "MED"},
            {"LSO", "P", "^[A-Z]{2}[0-9]{6}$", "MED"},
            {"MWI", "P", "^MA[0-9]{6,7}$", "MED"},
            {"NLD", "P", "^[A-NP-Z]{2}[A-NP-Z0-9]{6}[0-9]$", "HIGH"},
            {"NZL", "P", "^[A-Z]{2}[0-9]{6}$", "MED"},
            {"NGA", "P", "^[A-Z][0-9]{8}$", "MED"},
            {"PHL", "P", "^[A-Z][0-9]{7}[A-Z]$", "HIGH"},
            {"POL", "P", "^[A-Z]{2}[0-9]{7}$", "HIGH"},
            {"PRT", "P", "^[A-Z]{1,2}[0-9]{6}$", "MED"},
            {"RUS", "P", "^[0-9]{9}$", "HIGH"},
            {"SYC", "P", "^(?:[A-Z][0-9]{7}|[A-Z]{2}[0-9]{6})$", "MED"},
            {"SOM", "P", "^P[0-9]{8}$", "MED"},
            {"ZAF", "P", "^[A-Z][0-9]{8}$", "HIGH"},
            {"KOR", "P", "^[MSROD](?:[0-9]{8}|[0-9]{3}[A-Z][0-9]{4})$", "HIGH"},
            {"SSD", "P", "^R[0-9]{8}$", "MED"},
            {"ESP", "P", "^[A-Z]{3}[0-9]{6}$", "MED"},
            {"SDN", "P", "^P[0-9]{8}$", "MED"},
            {"SWE", "P", "^(?:[0-9]{8}|[A-Z]{2}[0-9]{7})$", "HIGH"},
            {"CHE", "P", "^[A-HJ-NP-Z0-9]{8}$", "MED"},
            {"TUR", "P", "^[A-Z][0-9]{8}$", "MED"},
            {"UGA", "P", "^A[0-9]{8}$", "MED"},
            {"UKR", "P", "^[A-Z]{2}[0-9]{6}$", "HIGH"},
            {"GBR", "P", "^[0-9]{9}$", "HIGH"},
            {"USA", "P", "^[A-Z0-9][0-9]{8}$", "HIGH"},
            {"ZMB", "P", "^Z[A-Z][0-9]{6}$", "HIGH"},
            {"ZWE", "P", "^[A-Z]{2}[0-9]{6}$", "HIGH"},
    };
}
