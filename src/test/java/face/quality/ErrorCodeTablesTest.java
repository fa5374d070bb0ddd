/*
 * Checks that PrefaceError.fromCode and ErrorCode.fromValue give each constant back for its own
 * code, which fails if two constants share one. The test also expects null for 209 and -7.
 */
package face.quality;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belvaza.video.ErrorCode;

import org.junit.Test;

public class ErrorCodeTablesTest {

    /** Library codes are read back through these tables; an unknown code gives null. */
    @Test
    public void everyCodeRoundTripsAndUnknownCodesGiveNull() {
        for (PrefaceError error : PrefaceError.values()) {
            assertSame(error, PrefaceError.fromCode(error.getCode()));
        }
        for (ErrorCode code : ErrorCode.values()) {
            assertSame(code, ErrorCode.fromValue(code.getValue()));
        }
        assertNull(PrefaceError.fromCode(209));
        assertNull(ErrorCode.fromValue(-7));
    }
}
