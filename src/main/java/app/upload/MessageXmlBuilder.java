/*
 * Serializes one outgoing message into the XML string that OpenSlotWorker posts as its request
 * body. The constructor only stores the values. toXml builds the document anew on each call,
 * encrypting the sender, recipient and file size through StringCipher and writing the preview
 * size, both keys and the payload as given.
 */
package app.upload;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.core.StringCipher;

public final class MessageXmlBuilder {
    private final int fileSize;
    private final int previewSize;
    private final String sender;
    private final String recipient;
    private final String senderKey;
    private final String recipientKey;
    private final String payload;

    public MessageXmlBuilder(String senderName, String recipientName, int dataSize,
                             int previewSize, String senderKey, String recipientKey, String payload) {
        this.sender = senderName;
        this.recipient = recipientName;
        this.fileSize = dataSize;
        this.previewSize = previewSize;
        this.senderKey = senderKey;
        this.recipientKey = recipientKey;
        this.payload = payload;
    }

    /**
     * Produces <m f to v="2" tech="false"><a s><pr s/></a><p sk rk><in>payload</in></p></m> after
     * a UTF-8 standalone declaration. Any exception from serializing or encrypting is printed and
     * turned into a null return.
     */
    final String toXml() {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // Each attribute must be written right after its startTag and before any child tag or
            // text. Each endTag must name the innermost open tag, so moving a call in this chain
            // breaks the document or throws.
            serializer.startTag("", "m")
                    .attribute("", "f", StringCipher.encryptWithRandomIv(this.sender))
                    .attribute("", "to", StringCipher.encryptWithRandomIv(this.recipient))
                    .attribute("", "v", String.valueOf(2))
                    .attribute("", "tech", String.valueOf(false))
                    .startTag("", "a")
                    .attribute("", "s",
                        StringCipher.encryptWithRandomIv(String.valueOf(this.fileSize)))
                    .startTag("", "pr")
                    .attribute("", "s", String.valueOf(previewSize))
                    .endTag("", "pr")
                    .endTag("", "a")
                    .startTag("", "p")
                    .attribute("", "sk", this.senderKey)
                    .attribute("", "rk", this.recipientKey)
                    .startTag("", "in")
                    .text(this.payload)
                    .endTag("", "in")
                    .endTag("", "p")
                    .endTag("", "m")
                    .endDocument();

            return writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
