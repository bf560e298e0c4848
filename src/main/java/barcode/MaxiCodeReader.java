package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * No location points are reported, since the code is sampled from its enclosing rectangle, not
   * detected.
   */
  private static final ResultPoint[] emptyPoints = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   * 
   * @return the decoded result
   * @throws NotFoundException if a MaxiCode cannot be found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(final BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(final BinaryBitmap image, final Map<DecodeHintType,?> hints) throws NotFoundException,
      ChecksumException, FormatException {
    // Only pure images are supported. Without the PURE_BARCODE hint nothing is searched and
    // NotFound is thrown.
    if (hints==null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }
    final BitMatrix bits = extractPureBits(image.getBlackMatrix());
    final DecoderResult decoderResult = decoder.decode(bits);
    final Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), emptyPoints,
        BarcodeFormat.MAXICODE);
    final String ecLevel = decoderResult.getECLevel();
    if (ecLevel!=null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * Samples the modules of a code in a "pure" image -- that is, an unrotated,
   * unskewed code with some white border around it.
   */
  private static BitMatrix extractPureBits(final BitMatrix image) throws NotFoundException {

    final int[] enclosingRectangle = image.getEnclosingRectangle();
    // Null when the image has no black pixel at all.
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    final int left = enclosingRectangle[0];
    final int top = enclosingRectangle[1];
    final int width = enclosingRectangle[2];
    final int height = enclosingRectangle[3];

    // Now just read off the bits
    final BitMatrix bits = new BitMatrix(30, 33);
    // Samples a fixed 30 x 33 module grid at the centre of each module.
    for (int y = 0; y < 33; y++) {
      // Example: height 330 gives modules 10 high, so row 0 samples top + 5 and row 1 samples top
      // + 15.
      final int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // odd rows are shifted by half a module
        final int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
