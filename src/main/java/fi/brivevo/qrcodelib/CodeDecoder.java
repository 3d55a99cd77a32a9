/*
 * Turns a raw camera preview frame into a ZXing Result, or null when nothing usable is found.
 * Every overload wraps the bytes as a luminance plane covering the whole width-by-height frame,
 * binarizes it with HybridBinarizer, and passes it to a reader. Decoder exceptions are swallowed
 * and become null. The format-restricted overloads build a MultiFormatReader carrying a
 * POSSIBLE_FORMATS hint, then also discard results that have empty text or a format outside the
 * requested set.
 */
package fi.brivevo.qrcodelib;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CodeDecoder {
    public static Result decode(byte[] imageData, Collection<BarcodeFormat> allowedFormats, int imageWidth, int imageHeight) {
        BinaryBitmap bbm = createBinaryBitmap(imageData, imageWidth, imageHeight);

        Result result = readResult(bbm, getReaderForBarcodeFormats(allowedFormats));

        // A result is kept only with non-empty text and a format in allowedFormats; e.g. a QR_CODE
        // hit with allowedFormats {EAN_13} returns null.
        if(result == null || result.getText().length() <= 0 || (!allowedFormats.contains(result.getBarcodeFormat()))) {
            result = null;
        }

        return result;
    }

    public Result decode(byte[] imageData, BarcodeFormat barcodeFormat, int imageWidth, int imageHeight) {
        BinaryBitmap bbm = createBinaryBitmap(imageData, imageWidth, imageHeight);

        Result result = readResult(bbm, getReaderForBarcodeFormat(barcodeFormat));

        // Comparing ordinals of the same enum type is equivalent to comparing the format constants
        // themselves.
        if(result == null || result.getText().length() <= 0 || (result.getBarcodeFormat().ordinal() != barcodeFormat.ordinal())) {
            result = null;
        }

        return result;
    }

    /**
     * The caller's reader is used as given, with no hints added and no filtering of the result.
     */
    public static Result decode(byte[] imageData, Reader codeReader, int imageWidth, int imageHeight) {
        BinaryBitmap bbm = createBinaryBitmap(imageData, imageWidth, imageHeight);

        return readResult(bbm, codeReader);
    }

    /**
     * A hint-less MultiFormatReader tries every format it supports, and empty text is not filtered
     * out here.
     */
    public static Result decode(byte[] imageData, int imageWidth, int imageHeight) {
        BinaryBitmap bbm = createBinaryBitmap(imageData, imageWidth, imageHeight);

        return readResult(bbm, new MultiFormatReader());
    }

    /**
     * Overload resolution picks this method for MultiFormatReader arguments; decodeWithState keeps
     * the hints set in getReaderForBarcodeFormats, whereas plain decode would reset them.
     */
    private static Result readResult(BinaryBitmap bbm, MultiFormatReader reader) {
        Result result = null;

        try {
            result = reader.decodeWithState(bbm);
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    private static Result readResult(BinaryBitmap bbm, Reader reader) {
        Result result = null;

        try {
            // Any failure, including the usual not-found case for frames without a code, leaves
            // result null.
            result = reader.decode(bbm);
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    private static MultiFormatReader getReaderForBarcodeFormat(BarcodeFormat format) {
        return getReaderForBarcodeFormats(Collections.singleton(format));
    }

    private static MultiFormatReader getReaderForBarcodeFormats(Collection<BarcodeFormat> allowedFormats) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(getDecoderHints(allowedFormats));
        return reader;
    }

    private static Map<DecodeHintType, Collection<BarcodeFormat>> getDecoderHints(Collection<BarcodeFormat> formats) {
        Map<DecodeHintType, Collection<BarcodeFormat>> hints = new HashMap<DecodeHintType, Collection<BarcodeFormat>>();
        // The collection is stored directly, not copied, so the reader sees the caller's instance.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        return hints;
    }

    private static BinaryBitmap createBinaryBitmap(byte[] imageData, int imageWidth, int imageHeight) {
        // The crop starts at (0,0) with the full width and height, with no horizontal flip. The
        // first width*height bytes of imageData are read as luminance.
        LuminanceSource source = new PlanarYUVLuminanceSource(imageData, imageWidth, imageHeight, 0, 0, imageWidth, imageHeight, false);
        final BinaryBitmap bbm = new BinaryBitmap(new HybridBinarizer(source));
        return bbm;
    }
}
