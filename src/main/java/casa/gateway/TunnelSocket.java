package casa.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection a Gateway runs over, whatever carries it.
 */
public interface TunnelSocket {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
