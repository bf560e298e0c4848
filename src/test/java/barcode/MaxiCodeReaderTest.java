package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

/** A key identifier printed as a pure MaxiCode (mode 4) reads back; without the pure-barcode hint none is sought. */
public class MaxiCodeReaderTest {
    private static final String KEY_ID = "KEY 0042 ALICE";

    @Test
    public void readsTheKeyIdentifierFromAPureMaxiCode() throws Exception {
        Result result = new MaxiCodeReader().decode(image(KEY_ID),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals(KEY_ID, result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void looksForNoCodeInAnImageThatIsNotPure() throws Exception {
        new MaxiCodeReader().decode(image(KEY_ID));
    }

    /** The symbol as zxing lays it out: 144 six-bit codewords, Reed-Solomon over GF(64), modules by BITNR. */
    private static BinaryBitmap image(String text) throws Exception {
        int[] cw = new int[144];
        cw[0] = 4;
        for (int k = 1; k <= 93; k++) {
            int value = 33;
            if (k <= text.length()) {
                char c = text.charAt(k - 1);
                value = c == ' ' ? 32 : Character.isDigit(c) ? 48 + c - '0' : c - 'A' + 1;
            }
            cw[k < 10 ? k : k + 10] = value;
        }
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = new int[20];
        System.arraycopy(cw, 0, primary, 0, 10);
        rs.encode(primary, 10);
        System.arraycopy(primary, 10, cw, 10, 10);
        for (int parity = 0; parity < 2; parity++) {
            int[] half = new int[62];
            for (int j = 0; j < 42; j++) {
                half[j] = cw[20 + 2 * j + parity];
            }
            rs.encode(half, 20);
            for (int j = 42; j < 62; j++) {
                cw[20 + 2 * j + parity] = half[j];
            }
        }
        Field field = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        field.setAccessible(true);
        int[][] bitnr = (int[][]) field.get(null);

        int left = 10, top = 10, width = 120, height = 132;
        BitMatrix picture = new BitMatrix(width + 20, height + 20);
        picture.set(left, top);
        picture.set(left + width - 1, top + height - 1);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                if (bit >= 0 && ((cw[bit / 6] >> (5 - bit % 6)) & 1) != 0) {
                    picture.set(left + (x * width + width / 2 + (y & 1) * width / 2) / 30, top + (y * height + height / 2) / 33);
                }
            }
        }
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                pixels[y * picture.getWidth() + x] = picture.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)));
    }
}
