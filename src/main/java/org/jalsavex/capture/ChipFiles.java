/*
 * Reads one chip file in bounded chunks, starting after any bytes held from an earlier attempt,
 * and on failure throws an exception that carries every byte that arrived. Partial and its
 * subclass Cancelled let a caller keep those bytes and pass them back as `have` on the next call
 * to read. Budget is a separate deadline that a caller checks between stages, and it throws
 * OverBudget naming the stage.
 */
package org.jalsavex.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.sf.scuba.smartcards.CardFileInputStream;

import org.jmrtd.PassportService;

/**
 * Reads DG files off a chip with two guarantees the passport library
 * does not give you:
 *
 *  1. A failure keeps what was read, so a later attempt can resume
 *     after the bytes already held.
 *  2. A total deadline, checked through [Budget].
 */
public final class ChipFiles {

    /**
     * What we had when a read failed: the file id and every byte that
     * arrived before the failure.
     */
    public static class Partial extends IOException {
        public final short fid;
        /**
         * Holds the bytes from the start of the file up to the failure; a caller passes them back
         * to read as `have` to resume.
         */
        public final byte[] bytes;

        Partial(short fid, byte[] bytes, String msg, Throwable cause) {
            super(msg, cause);
            this.fid = fid;
            this.bytes = bytes;
        }
    }

    /** Thrown when the caller's cancel check returns true mid-file. */
    public static final class Cancelled extends Partial {
        Cancelled(short fid, byte[] bytes) {
            super(fid, bytes, "cancelled", null);
        }
    }

    /**
     * A total deadline, measured on the given clock from construction.
     * [check] throws once the deadline has passed.
     */
    public static final class Budget {
        private final LongSupplier clock;
        private final long deadline;

        public Budget(LongSupplier clock, long budgetMs) {
            this.clock = clock;
            // The deadline is fixed once, from the clock's value at construction; e.g. clock 10000
            // with budgetMs 3000 gives 13000.
            this.deadline = clock.getAsLong() + budgetMs;
        }

        public void check(String dg) throws OverBudget {
            // This is positive only after the deadline, so at exactly the deadline nothing is
            // thrown; e.g. clock 13250 against deadline 13000 throws, reporting 250 ms.
            long over = clock.getAsLong() - deadline;
            if (over > 0) throw new OverBudget(dg, over);
        }
    }

    public static final class OverBudget extends IOException {
        public final String stage;
        OverBudget(String stage, long overMs) {
            super("chip read over budget at " + stage + " by " + overMs + " ms");
            this.stage = stage;
        }
    }

    private ChipFiles() {}

    /**
     * Reads one file. Returns the complete bytes, or throws [Partial]
     * with everything that did arrive. `have` is bytes already held for
     * this file (from an earlier attempt); the read starts after them.
     */
    public static byte[] read(PassportService svc, short fid, int chunk,
                              byte[] have, BooleanSupplier cancelled) throws Partial {
        if (have == null) have = new byte[0];
        final CardFileInputStream in;
        final int total;
        try {
            in = svc.getInputStream(fid, chunk);
            total = in.getLength();
        } catch (Exception e) {
            // A failure before any chunk is read still hands back `have` unchanged, so the caller
            // loses nothing it already held.
            throw new Partial(fid, have, String.valueOf(e.getMessage()), e);
        }
        // The buffer is sized to the whole file, and max keeps a negative length from reaching the
        // constructor.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(total, 0));
        // Held bytes beyond the file's reported length are dropped; e.g. 500 held bytes against a
        // total of 400 keeps 400, and the loop never runs.
        int seek = Math.min(have.length, total);
        out.write(have, 0, seek);
        // The stream is moved past the held bytes so the next read continues where the earlier
        // attempt stopped.
        if (seek > 0) in.skip(seek);
        byte[] buf = new byte[chunk];
        try {
            while (out.size() < total) {
                // The cancel check runs before every chunk, so cancellation lands between reads
                // and Cancelled carries every complete chunk so far.
                if (cancelled != null && cancelled.getAsBoolean())
                    throw new Cancelled(fid, out.toByteArray());
                // A read never asks past the file's end; with chunk 223, total 1000 and 892 bytes
                // held, the last read requests 108.
                int got = in.read(buf, 0, Math.min(chunk, total - out.size()));
                if (got < 0) throw new IOException("file ended at " + out.size() + " of " + total);
                out.write(buf, 0, got);
            }
        } catch (Cancelled c) {
            // Cancelled is a Partial and so an Exception; without this clause the general catch
            // would rewrap it as a plain Partial, and the caller could not tell cancellation from
            // failure.
            throw c;
        } catch (Exception e) {
            // Any other failure, including the early end above, reports the bytes written so far,
            // held bytes included.
            throw new Partial(fid, out.toByteArray(), String.valueOf(e.getMessage()), e);
        }
        return out.toByteArray();
    }
}
