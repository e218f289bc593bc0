/*
 * Checks the Document Signer certificate from a SOD against certificate files bundled under the
 * csca assets folder, with no network access. loadAll parses the folder once into a static list
 * that every call shares, and countryOf memoises each certificate's C= value. verify narrows the
 * list to the issuing country, tries a direct signature and then one intermediate certificate, and
 * reports the outcome as a Result. verifyBoolean collapses that Result to true, false or null, and
 * issuers lists the country codes the bundle covers.
 */
package org.jalsavex.capture;

import android.content.Context;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jmrtd.lds.SODFile;
import org.json.JSONObject;

/**
 * Offline CSCA verification against the certificates bundled under the
 * "csca" assets folder. A Document Signer may verify directly against a
 * CSCA or through one link certificate. Revocation is not checked.
 */
final class CscaStore {

    /**
     * Filled once by loadAll and kept for the life of the process; an empty list is cached as
     * well, so a failed load is not retried.
     */
    private static List<X509Certificate> cache;
    /**
     * Memo for countryOf, keyed by certificate, so each subject name is split only once.
     */
    private static final Map<X509Certificate, String> COUNTRY = new HashMap<>();

    static final class Result {
        String state;          // trusted | expired-anchor | untrusted | no-anchor
        boolean revocationChecked = false;
        String anchorSubject;
        String note;
        /**
         * Counts the bundled certificates whose country matches the issuer; it is set even when no
         * chain verifies.
         */
        int anchorsForIssuer;

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("state", state).put("revocationChecked", revocationChecked)
                        .put("anchorSubject", anchorSubject).put("note", note)
                        .put("anchorsForIssuer", anchorsForIssuer);
            } catch (Exception ignored) {}
            return o;
        }
    }

    private CscaStore() {}

    /**
     * Synchronized so that concurrent first calls parse the assets only once.
     */
    static synchronized List<X509Certificate> loadAll(Context ctx) {
        if (cache != null) return cache;
        List<X509Certificate> out = new ArrayList<>();
        try {
            String[] files = ctx.getAssets().list("csca");
            if (files == null) { cache = out; return out; }
            // The BC provider is requested by name; if this throws, the outer catch caches the
            // still-empty list.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            for (String f : files) {
                // Only these extensions are read, and one file may yield several certificates; a
                // file that fails to parse is skipped while the rest still load.
                if (!(f.endsWith(".pem") || f.endsWith(".cer") || f.endsWith(".der") || f.endsWith(".crt"))) continue;
                try (InputStream in = ctx.getAssets().open("csca/" + f)) {
                    for (Certificate c : cf.generateCertificates(in))
                        if (c instanceof X509Certificate) out.add((X509Certificate) c);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        cache = out;
        return out;
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            // Tries the BC provider first and falls back to the default provider; false means
            // neither of them accepted the signature.
            cert.verify(issuer.getPublicKey(), "BC");
            return true;
        } catch (Exception e) {
            try {
                cert.verify(issuer.getPublicKey());
                return true;
            } catch (Exception ignored) { return false; }
        }
    }

    private static String countryOf(X509Certificate c) {
        String cached = COUNTRY.get(c);
        if (cached != null) return cached;
        String country = "";
        // Takes the first C= component of the subject name; e.g. "CN=CSCA,O=Gov,C=DE" yields DE,
        // while a name with no C= never matches an issuer.
        for (String part : c.getSubjectX500Principal().getName().split(",")) {
            part = part.trim();
            if (part.startsWith("C=")) { country = part.substring(2).trim(); break; }
        }
        COUNTRY.put(c, country);
        return country;
    }

    static Result verify(Context ctx, SODFile sod, String issuerNat) {
        Result r = new Result();
        List<X509Certificate> all = loadAll(ctx);
        X509Certificate ds;
        try {
            // Any exception here ends the check with no-anchor before any chain check runs.
            ds = sod.getDocSigningCertificate();
        } catch (Exception e) {
            r.state = "no-anchor";
            r.note = "SOD carries no Document Signer certificate";
            return r;
        }
        // When c2 is null, no certificate becomes an anchor, and the outcome can only be
        // no-anchor.
        String c2 = IsoCodes.alpha2(issuerNat);
        List<X509Certificate> anchors = new ArrayList<>();
        for (X509Certificate c : all)
            if (c2 != null && countryOf(c).equalsIgnoreCase(c2)) anchors.add(c);
        r.anchorsForIssuer = anchors.size();
        // This is checked after the count, so anchorsForIssuer is already recorded as 0.
        if (all.isEmpty()) {
            r.state = "no-anchor";
            r.note = "no CSCA certificates bundled";
            return r;
        }
        // Candidates are the issuer country's anchors, those matching the DS issuer name first:
        // names must not gate the chain check, but only a CSCA of the issuing country can anchor it.
        String dsIssuer = ds.getIssuerX500Principal().getName();
        List<X509Certificate> ordered = new ArrayList<>();
        for (X509Certificate c : anchors)
            if (c.getSubjectX500Principal().getName().equals(dsIssuer)) ordered.add(c);
        // Anchors whose subject equals the DS issuer name come first, followed by the rest in
        // bundle order.
        for (X509Certificate c : anchors) if (!ordered.contains(c)) ordered.add(c);

        Date now = new Date();
        // Direct: DS signed by a CSCA.
        for (X509Certificate c : ordered) {
            // The first anchor whose key verifies the DS signature wins; finish judges the dates
            // afterwards, so a signature match returns even when the dates fail.
            if (signedBy(ds, c)) {
                finish(r, ds, c, now);
                return r;
            }
        }
        // One link: DS -> link certificate -> the CSCA that signed it.
        for (X509Certificate mid : all) {
            if (!signedBy(ds, mid)) continue;
            for (X509Certificate top : all) {
                // This reference check keeps one certificate from acting as both the intermediate
                // and the top.
                if (top == mid) continue;
                if (anchors.contains(top) && signedBy(mid, top)) {
                    finish(r, ds, top, now);
                    // This overwrites any expiry note from finish, while the state still reads
                    // expired-anchor in that case.
                    r.note = "via CSCA link certificate " + mid.getSubjectX500Principal().getName();
                    return r;
                }
            }
        }
        // Reached only when neither path verified: the result is untrusted if the country had
        // anchors, otherwise no-anchor.
        if (!anchors.isEmpty()) {
            r.state = "untrusted";
            r.note = anchors.size() + " CSCA certificate(s) for " + c2
                + " bundled; the Document Signer is not signed by any of them";
        } else {
            r.state = "no-anchor";
            r.note = "no CSCA for issuer " + issuerNat + " in the offline trust store";
        }
        return r;
    }

    private static void finish(Result r, X509Certificate ds, X509Certificate ca, Date now) {
        r.anchorSubject = ca.getSubjectX500Principal().getName();
        boolean valid;
        try {
            // Only the CSCA and DS dates are checked, against device time; a link certificate's
            // dates are not.
            ca.checkValidity(now);
            ds.checkValidity(now);
            valid = true;
        } catch (Exception e) {
            valid = false;
        }
        // A certificate outside its dates gives expired-anchor rather than a failed chain.
        r.state = valid ? "trusted" : "expired-anchor";
        if (!valid) r.note = "chain verifies but a certificate is outside its validity period at the device time";
    }

    static Boolean verifyBoolean(Context ctx, SODFile sod, String issuerNat) {
        Result r = verify(ctx, sod, issuerNat);
        // An expired chain still counts as verified here, and only untrusted gives false.
        if ("trusted".equals(r.state) || "expired-anchor".equals(r.state)) return Boolean.TRUE;
        if ("untrusted".equals(r.state)) return Boolean.FALSE;
        return null; // no anchor: not determined, not a result
    }

    static List<String> issuers(Context ctx) {
        // The TreeSet sorts the codes and removes duplicates, so the result is one upper-case code
        // per country, in order.
        TreeSet<String> s = new TreeSet<>();
        for (X509Certificate c : loadAll(ctx)) {
            String cc = countryOf(c).toUpperCase();
            if (!cc.isEmpty()) s.add(cc);
        }
        return new ArrayList<>(s);
    }
}
