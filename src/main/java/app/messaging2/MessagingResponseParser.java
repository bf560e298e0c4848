/*
 * Parses a messaging server's XML response with SAX as soon as it is constructed. Every error
 * element found is kept in document order as a ServerError holding its code and message
 * attributes. Parse failures are logged rather than thrown, so errors collected before the failure
 * remain available. getFirstError gives the first error, or null when none was found.
 */
package app.messaging2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Log2;

public final class MessagingResponseParser extends DefaultHandler {
    private ArrayList<ServerError> errors = new ArrayList<>();

    public MessagingResponseParser(byte[] respXmlMsg) {
        InputStream responseMsgInputStream = new ByteArrayInputStream(respXmlMsg);
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(responseMsgInputStream, this);
        } catch (Exception ex) {
            Log2.logError("Unable to parse messaging response ", ex);
        }
    }

    public final MessagingResponseParser.ServerError getFirstError() {
        // An empty list, including after a parse that failed before any error element, yields
        // null.
        return this.errors.size() > 0 ? this.errors.get(0) : null;
    }

    // external entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Matched on the qualified tag name, ignoring case, so <error code="7" message="x"/>
        // becomes ServerError(7, "x").
        if ("error".equalsIgnoreCase(name)) {
            int errorCode = -1;

            try {
                // A missing or non-numeric code leaves -1, since parseInt throws
                // NumberFormatException for both.
                errorCode = Integer.parseInt(attributes.getValue("code"));
            } catch (NumberFormatException ex) {
            }

            ServerError error = new ServerError(errorCode, attributes.getValue("message"));
            this.errors.add(error);
        }
    }

    final class ServerError {
        private int code;
        private String message;

        public ServerError(int errorCode, String errorText) {
            this.code = errorCode;
            this.message = errorText;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }
    }
}
