package app.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The upload error answer: code 1 makes the upload tasks say "file too big". */
public class ErrorParserTest {

    @Test
    public void readsTheCodeOfTheServersError() throws Exception {
        String body = "{\"errors\":{\"error\":{\"code\":1,\"message\":\"too big\"}}}";
        assertEquals(1, new ErrorParser(new ByteArrayInputStream(body.getBytes())).getErrorCode());
    }
}
