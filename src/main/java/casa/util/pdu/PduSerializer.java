/*
 * Contract for writing a Pdu as bytes, reading it back, and predicting the encoded size.
 */
package casa.util.pdu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PduSerializer {

    int read(Pdu pdu, InputStream in) throws IOException;

    void write(Pdu pdu, OutputStream out) throws IOException;

    int getSerializedSize(Pdu pdu);
}
