package casa.util.channel;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket channel with a line-based protocol
 * 
 * 
 */
public class LineSocketChannel implements Closeable {
	private static final int SIZE = 1024;
	private static final String EOL = "\r\n";

	private final ByteBuffer writeBuffer = ByteBuffer.allocate(SIZE);
	private final ByteBuffer readBuffer = ByteBuffer.allocate(SIZE);
	private StringBuilder builder = new StringBuilder();
	private final List<String> lines = new ArrayList<String>();

	private SocketChannel channel;
	private boolean inputClosed;

	/**
	 * Connect to a tcp server socket channel
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 * @throws IOException
	 */
	public LineSocketChannel(String host, int port) throws IOException {
		this();
		channel = SocketChannel.open();
		channel.connect(new InetSocketAddress(host, port));
	}
	
	/**
	 * Create a line socket channel from an existing socket channel
	 * @param channel An existing socket channel
	 */
	public LineSocketChannel(SocketChannel channel) {
		this();
		this.channel = channel;
	}

	/**
	 * Default empty constructor.
	 */
	private LineSocketChannel() {

	}

	/**
	 * Close the channel
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * @return Whether the channel is closed or not
	 */
	public boolean isClosed() {
		return !channel.isOpen();
	}

	/**
	 * @return Whether the input of the channel is finished or not
	 */
	public boolean inputIsClosed() {
		return inputClosed;
	}

	/**
	 * Read input lines from the channel
	 * 
	 * @return The line read from the channel
	 * @throws IOException
	 */
	public synchronized String readLine() throws IOException {
		// Lines already split off by an earlier read are handed out first, one per call and in
		// arrival order.
		if (lines.isEmpty())
			readFromChannel();
		if (!lines.isEmpty())
			return lines.remove(0);
		// Null means no complete line is available yet, or the input has ended.
		return null;
	}

	/**
	 * Write text in the channel
	 * 
	 * @param line
	 *            Text to write in the channel
	 * @throws IOException
	 */
	public synchronized void writeLine(String line) throws IOException {
		// The terminator is always CRLF, which the reader also accepts along with a bare LF.
		line += EOL;

		byte[] buffer = line.getBytes();
		int offset = 0;
		int length;

		// The encoded line is sent in chunks of at most SIZE bytes; a 2500 byte line goes as 1024,
		// 1024 and 452.
		while (offset < buffer.length) {
			length = Math.min(buffer.length - offset, SIZE);
			writeBuffer.clear();
			writeBuffer.put(buffer, offset, length);
			writeBuffer.flip();
			// A single write may send only part of the buffer, so it is repeated until the whole
			// chunk is sent.
			while (writeBuffer.hasRemaining())
				channel.write(writeBuffer);
			offset += length;
		}
	}

	private void readFromChannel() throws IOException {
		int count = readFromBuffer();
		// A blocking channel keeps reading until a whole line arrives or end of stream; a
		// non-blocking one reads once.
		if( channel.isBlocking() )
			while (lines.isEmpty() && count>=0)
				count = readFromBuffer();
		// A negative count is end of stream; it is recorded so callers can tell end of input from
		// "nothing yet", and a last line with no terminator is handed out.
		if( count<0 ) {
			inputClosed = true;
			if (builder.length() > 0) {
				lines.add(builder.toString());
				builder = new StringBuilder();
			}
		}
	}

	private int readFromBuffer() throws IOException {
		// Read as many data as the buffer allows
		readBuffer.clear();
		int count = channel.read(readBuffer);
		readBuffer.flip();
		
		if (count > 0) {
			// convert the byte buffer in string
			byte[] bytes = new byte[count];
			readBuffer.get(bytes);
			// Bytes are decoded per chunk, so a multi-byte character split across two reads
			// decodes wrongly.
			String text = new String(bytes);

			// Split the text received to extract the lines; the limit keeps trailing empty lines,
			// and the last fragment is empty when the text ends with a line break
			String[] splitted = text.split("(\r\n|\n)", -1);
			if (splitted.length > 0) {
				// every fragment but the last one ends a line
				for (int i = 0; i < splitted.length - 1; i++) {
					builder.append(splitted[i]);
					lines.add(builder.toString());
					builder = new StringBuilder();
				}

				// The last fragment is kept in the builder until the end of
				// its line is received
				builder.append(splitted[splitted.length - 1]);
			}

		}

		return count;
	}
}
