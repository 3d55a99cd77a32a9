/*
 * Tests CodeDecoder.decode on synthetic NV21 frames. nv21Frame builds a white frame with neutral
 * chroma and draws a ZXing-generated QR matrix into its luma plane. The three tests check a
 * decoded text and format, no result on a frame without a code, and no result when QR_CODE is not
 * among the allowed formats.
 */
package fi.brivevo.qrcodelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The decoding path of ScannerView: a camera frame in NV21 (Y plane first) is decoded with only
 * the formats the scanner allows, QR_CODE in the app (QRCodeScannerFragment).
 */
public class CodeDecoderTest {
    /**
     * Every frame is 320 by 240 pixels.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final Collection<BarcodeFormat> QR_ONLY = Collections.singletonList(BarcodeFormat.QR_CODE);

    @Test
    public void decodesQrCodeInFrame() throws Exception {
        // A 200 by 200 matrix fits inside the 320 by 240 frame.
        byte[] frame = nv21Frame(new QRCodeWriter().encode("goteam:checkpoint/42", BarcodeFormat.QR_CODE, 200, 200));

        Result result = CodeDecoder.decode(frame, QR_ONLY, WIDTH, HEIGHT);

        assertNotNull(result);
        assertEquals("goteam:checkpoint/42", result.getText());
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
    }

    @Test
    public void rejectsFrameWithoutCode() {
        byte[] frame = nv21Frame(null);
        // A soft gradient, like an out-of-focus wall, holds no code.
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Luma rises from 96 at x 0 to 175 at x 319, since 319 / 4 is 79, and the rows
                // repeat. The frame has neither edges nor dark modules.
                frame[y * WIDTH + x] = (byte) (96 + x / 4);
            }
        }

        // A frame without a code gives null, not an exception.
        assertNull(CodeDecoder.decode(frame, QR_ONLY, WIDTH, HEIGHT));
    }

    @Test
    public void rejectsQrCodeWhenQrIsNotAllowed() throws Exception {
        byte[] frame = nv21Frame(new QRCodeWriter().encode("not wanted", BarcodeFormat.QR_CODE, 200, 200));

        // The frame holds a readable QR code, but only CODE_128 and EAN_13 are allowed, so the
        // result must be null.
        assertNull(CodeDecoder.decode(frame, Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.EAN_13), WIDTH, HEIGHT));
    }

    /**
     * A white NV21 frame with the code (if any) centred in the Y plane; the chroma plane is neutral.
     */
    private static byte[] nv21Frame(BitMatrix code) {
        // Luma takes width times height bytes and interleaved chroma takes half as many again:
        // 76800 plus 38400 gives 115200.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // A luma of 255 makes the background white.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        // 128 is the zero point of each chroma value, so the frame has no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        if (code != null) {
            // The matrix is centred: left (320 - 200) / 2 = 60 and top (240 - 200) / 2 = 20.
            int left = (WIDTH - code.getWidth()) / 2;
            int top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Set modules become black; unset ones stay white.
                        frame[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
