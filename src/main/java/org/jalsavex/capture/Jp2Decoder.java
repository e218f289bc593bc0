/*
 * Decodes an in-memory JPEG 2000 image into an Android ARGB_8888 Bitmap using the JJ2000 library.
 * decode wraps the bytes in a random-access stream and, when a JP2 file wrapper is present, moves
 * to the codestream inside it. It then reads the main header and chains the decoding stages, from
 * the bitstream reader through entropy decoding, ROI de-scaling, dequantisation and the inverse
 * wavelet transform to the inverse component transform, with each stage pulling data from the one
 * before it. Next it visits every tile and scales each component sample to 8 bits, writing it into
 * an int pixel buffer: as gray when the image has fewer than three components, and as separate R,
 * G and B channels otherwise. defaultParameters builds the option list that the stages read.
 */
package org.jalsavex.capture;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodificador JPEG2000 (.jp2 / .j2k) usando JJ2000.
 * Devuelve la imagen como Bitmap ARGB_8888.
 */
final class Jp2Decoder {
    private Jp2Decoder() {
    }

    /** Decodifica un JP2/J2K completo a Bitmap. Lanza Exception si el decode falla. */
    static Bitmap decode(byte[] data) throws Exception {
        // The option list has to exist before header decoding starts, because the header decoder
        // and every stage created below read their settings from it.
        ParameterList params = defaultParameters();
        // The whole array is exposed as one stream of length data.length; a null array fails here
        // with a NullPointerException.
        RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data), data.length, 1, data.length);

        // Detectar y saltar la cabecera JP2 (si aplica) para dejar el stream apuntando al codestream
        in.read();
        // Moving back to offset 0 means the file-format reader always starts from the first byte.
        in.seek(0);
        FileFormatReader ffr = new FileFormatReader(in);
        ffr.readFileFormat();
        // Only when a JP2 wrapper is found does the stream jump to the first codestream; the
        // header decoder reads from the current position, so this seek has to happen before it is
        // created.
        if (ffr.JP2FFUsed) {
            in.seek(ffr.getFirstCodeStreamPos());
        }

        HeaderInfo hi = new HeaderInfo();
        HeaderDecoder hd = new HeaderDecoder(in, params, hi);

        int numComps = hd.getNumComps();
        DecoderSpecs decSpec = hd.getDecoderSpecs();

        // The original bit depth of each component is needed later by the dequantiser and the
        // inverse component transform.
        int[] oribps = new int[numComps];
        for (int c = 0; c < numComps; c++) {
            oribps[c] = hd.getOriginalBitDepth(c);
        }

        BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, params, decSpec, false, hi);
        EntropyDecoder entdDec = hd.createEntropyDecoder(breader, params);
        ROIDeScaler roiDsc = hd.createROIDeScaler(entdDec, params, decSpec);
        Dequantizer dequantizer = hd.createDequantizer(roiDsc, oribps, decSpec);
        InverseWT wt = InverseWT.createInstance(dequantizer, decSpec);
        wt.setImgResLevel(breader.getImgRes());
        ImgDataConverter converter = new ImgDataConverter(wt, 0);
        InvCompTransf invCompTransf = new InvCompTransf(converter, decSpec, oribps, params);

        int width = invCompTransf.getImgWidth();
        int height = invCompTransf.getImgHeight();
        // The product is computed as a long so that it cannot overflow int before the comparison.
        // For example, 5000×4000 = 20,000,000 is rejected, while 4000×4000 = 16,000,000 is
        // accepted and fits the int array size used below.
        if (width <= 0 || height <= 0 || (long) width * height > 16_000_000L) {
            throw new IllegalStateException("bad-dimensions");
        }
        int[] pixels = new int[width * height];
        // alpha
        for (int i = 0; i < pixels.length; i++) {
            // Every pixel starts as opaque black, so any area that no tile or component writes
            // stays opaque black.
            pixels[i] = 0xFF000000;
        }

        // Iterar sobre tiles
        Coord nTiles = invCompTransf.getNumTiles(null);
        // Componentes que vamos a tratar: definimos R,G,B según el conteo
        int maxComps = numComps < 3 ? 1 : Math.min(numComps, 3);
        // One or two components are written as gray from the first; a second (alpha) is not
        // drawn. With three or more, only the first three become R, G and B, and the rest are
        // ignored.
        boolean grayScale = numComps < 3;

        // Tiles are visited row by row, and setTile has to be called before any component data of
        // that tile is read.
        for (int ty = 0; ty < nTiles.y; ty++) {
            for (int tx = 0; tx < nTiles.x; tx++) {
                invCompTransf.setTile(tx, ty);
                for (int c = 0; c < maxComps; c++) {
                    // solo tratamos componentes con subsampling 1 (simplificación)
                    if (invCompTransf.getCompSubsX(c) != 1 || invCompTransf.getCompSubsY(c) != 1) continue;
                    int tileW = invCompTransf.getTileCompWidth(invCompTransf.getTileIdx(), c);
                    int tileH = invCompTransf.getTileCompHeight(invCompTransf.getTileIdx(), c);
                    // With subsampling 1 the division has no effect, so the offset is the
                    // component's upper-left corner minus the image's upper-left corner; positions
                    // outside the image are clipped in the loops below.
                    int offX = invCompTransf.getCompULX(c) - invCompTransf.getImgULX() / invCompTransf.getCompSubsX(c);
                    int offY = invCompTransf.getCompULY(c) - invCompTransf.getImgULY() / invCompTransf.getCompSubsY(c);
                    DataBlkInt blk = (DataBlkInt) invCompTransf.getInternCompData(new DataBlkInt(0, 0, tileW, tileH), c);
                    int fp = invCompTransf.getFixedPoint(c);
                    int range = invCompTransf.getNomRangeBits(c);
                    // Samples come out signed and centred on zero. Shifting out the fixed-point
                    // bits, adding dcOff and clamping maps them to 0..max; for example, range 8
                    // gives dcOff 128 and max 255, so a sample of -200 ends up as 0.
                    int dcOff = 1 << (range - 1);
                    int max = (1 << range) - 1;
                    // ajuste: JJ2000 entrega valores con fixed point; queremos 8 bits por componente
                    int bitShift = range - 8; // si range=8 no hay shift
                    int[] d = blk.data;
                    int scanw = blk.scanw;
                    for (int y = 0; y < tileH; y++) {
                        // Rows are located through scanw and the block offset rather than tileW,
                        // because the block's internal row stride can be larger than the tile
                        // width.
                        int lo = blk.offset + scanw * y;
                        int dstY = offY + y;
                        if (dstY < 0 || dstY >= height) continue;
                        for (int x = 0; x < tileW; x++) {
                            int dstX = offX + x;
                            if (dstX < 0 || dstX >= width) continue;
                            int v = d[lo + x];
                            if (fp > 0) v = v >> fp;
                            v += dcOff;
                            if (v < 0) v = 0;
                            else if (v > max) v = max;
                            // escalar a 8 bits
                            if (bitShift > 0) v >>= bitShift;
                            else if (bitShift < 0) v <<= -bitShift;
                            int idx2d = dstY * width + dstX;
                            int prev = pixels[idx2d];
                            // Gray mode writes the same value into all three channels. In colour
                            // mode each component replaces only its own byte and keeps the others,
                            // so the passes over the components build up the full colour while the
                            // alpha byte stays 0xFF.
                            if (grayScale) {
                                pixels[idx2d] = 0xFF000000 | (v << 16) | (v << 8) | v;
                            } else if (c == 0) {
                                pixels[idx2d] = (prev & ~0x00FF0000) | (v << 16);
                            } else if (c == 1) {
                                pixels[idx2d] = (prev & ~0x0000FF00) | (v << 8);
                            } else {
                                pixels[idx2d] = (prev & ~0x000000FF) | v;
                            }
                        }
                    }
                }
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The defaults come from each stage's parameter-info table, where column 0 is the name and
     * column 3 the default value; null tables, rows with fewer than four entries and null defaults
     * are skipped.
     */
    private static ParameterList defaultParameters() {
        ParameterList p = new ParameterList();
        String[][][] infos = new String[][][] {
                BitstreamReaderAgent.getParameterInfo(),
                EntropyDecoder.getParameterInfo(),
                ROIDeScaler.getParameterInfo(),
                Dequantizer.getParameterInfo(),
                InvCompTransf.getParameterInfo(),
                HeaderDecoder.getParameterInfo()
        };
        for (String[][] inf : infos) {
            if (inf == null) continue;
            for (String[] row : inf) {
                if (row == null || row.length < 4) continue;
                String def = row[3];
                if (def != null) p.put(row[0], def);
            }
        }
        // These pairs are put after the table defaults, so they replace any value already set
        // under the same name.
        String[][] defaults = new String[][] {
                {"u","off"}, {"v","off"}, {"verbose","off"},
                {"rate","-1"}, {"nbytes","-1"}, {"parsing","on"},
                {"ncb_quit","-1"}, {"l_quit","-1"}, {"m_quit","-1"},
                {"poc_quit","off"}, {"one_tp","off"}, {"comp_transf","on"},
                {"debug","off"}, {"cdstr_info","off"}, {"nocolorspace","on"},
                {"colorspace_debug","off"}
        };
        for (String[] nv : defaults) p.put(nv[0], nv[1]);
        // The collected settings are returned wrapped in a new ParameterList built from p.
        return new ParameterList(p);
    }
}
