/*
 * Finds PDF417 symbols in a binary image with the ZXing detector and decodes each into a Result
 * carrying error-correction, orientation, symbology and segment metadata. Both decode methods ask
 * decodeAll for one symbol and return its first result. The width helpers reduce each symbol's
 * eight points to the width bounds the scanning decoder takes.
 */
package pdf417;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class Pdf417Reader implements Reader {
    /**
     * An empty list returns this shared array; a non-empty one gets a new array.
     */
    private static final Result[] EMPTY_RESULTS = new Result[0];

    private static Result[] decodeAll(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws ChecksumException, FormatException, NotFoundException {
        List<Result> results = new ArrayList<>();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);

        for (ResultPoint[] points : detectorResult.getPoints()) {
            // Points 4 to 7 go to the decoder, with width bounds from all eight; a failure on any
            // symbol throws and drops results already built.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));

            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, decoderResult.getErrorsCorrected());
            result.putMetadata(ResultMetadataType.ERASURES_CORRECTED, decoderResult.getErasures());

            // Segment metadata is attached only when the decoder supplied it.
            Pdf417Metadata seg = (Pdf417Metadata) decoderResult.getOther();
            if (seg != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, seg);
            }

            result.putMetadata(ResultMetadataType.ORIENTATION, detectorResult.getRotation());
            // Modifier 2, for example, gives "]L2".
            result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]L" + decoderResult.getSymbologyModifier());

            results.add(result);
        }

        return results.toArray(EMPTY_RESULTS);
    }

    private static int maxWidth(ResultPoint[] points) {
        // Integer division: spans 34, 36, 30, 18 give max(34, 34, 30, 17) = 34.
        return Math.max(Math.max(calculateWidth(points[0], points[4]),
                        calculateWidth(points[6], points[2]) * 17 / 18),
                Math.max(calculateWidth(points[1], points[5]),
                        calculateWidth(points[7], points[3]) * 17 / 18));
    }

    private static int calculateWidth(ResultPoint start, ResultPoint end) {
        // A missing point counts as 0, so it cannot raise the maximum.
        if (start == null || end == null) {
            return 0;
        }
        return (int) Math.abs(start.getX() - end.getX());
    }

    private static int minWidth(ResultPoint[] points) {
        return Math.min(Math.min(calculateMinWidth(points[0], points[4]),
                        calculateMinWidth(points[6], points[2]) * 17 / 18),
                Math.min(calculateMinWidth(points[1], points[5]),
                        calculateMinWidth(points[7], points[3]) * 17 / 18));
    }

    private static int calculateMinWidth(ResultPoint start, ResultPoint end) {
        if (start == null || end == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(start.getX() - end.getX());
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException, NotFoundException {
        // Requests a single symbol; an empty array means none was found.
        Result[] results = decodeAll(image, hints, false);
        if (results.length != 0 && results[0] != null) {
            return results[0];
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Holds no state between calls, so there is nothing to reset.
     */
    @Override
    public void reset() {
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }
}
