package casa.util.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

/**
 * Checks LineSocketChannel against a raw SocketChannel peer on loopback. Lines end in CRLF or LF
 * and may be split across writes; writeLine adds CRLF. End of input is reported separately from
 * closing the channel, and on a non-blocking channel a line far larger than one write must still
 * arrive whole.
 */
public class LineSocketChannelTest {

	@Test
	public void readsCrlfAndLfLinesSplitAcrossWritesUntilEndOfInput() throws IOException {
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				LineSocketChannel client = new LineSocketChannel("127.0.0.1", server.socket().getLocalPort());
				SocketChannel peer = server.accept()) {
			// "thr" has no line end, so the third line can only be completed by a later write.
			peer.write(ByteBuffer.wrap("one\r\ntwo\nthr".getBytes()));
			assertEquals("one", client.readLine());
			assertEquals("two", client.readLine());
			peer.write(ByteBuffer.wrap("ee\n".getBytes()));
			assertEquals("three", client.readLine());

			client.writeLine("hello");
			final ByteBuffer received = ByteBuffer.allocate(7);
			while (received.hasRemaining())
				peer.read(received);
			// writeLine adds CRLF, so "hello" becomes 5 + 2 = 7 bytes; the loop reads until all 7
			// have arrived.
			assertEquals("hello\r\n", new String(received.array()));

			// "four\n\n" gives "four" followed by an empty line, and the empty line is only read
			// after the peer closes.
			peer.write(ByteBuffer.wrap("four\n\n".getBytes()));
			assertEquals("four", client.readLine());
			peer.write(ByteBuffer.wrap("last".getBytes()));
			assertFalse(client.inputIsClosed());
			// After the peer closes, the buffered empty line and the unterminated "last" still
			// come out before null. inputIsClosed turns true only then, and the channel itself
			// stays open.
			peer.close();
			assertEquals("", client.readLine());
			assertEquals("last", client.readLine());
			assertNull(client.readLine());
			assertTrue(client.inputIsClosed());
			assertFalse(client.isClosed());
		}
	}

	@Test
	public void nonBlockingChannelWritesWholeLines() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress());
				SocketChannel peer = server.accept()) {
			channel.configureBlocking(false);
			// 4 << 20 is 4 MiB. The reader starts 200 ms late, so the non-blocking writer meets a
			// full send buffer and must go on until the whole line has been written.
			final String line = "x".repeat(4 << 20);
			final CompletableFuture<Long> received = CompletableFuture.supplyAsync(() -> {
				try {
					Thread.sleep(200);
					return peer.socket().getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

			new LineSocketChannel(channel).writeLine(line);
			channel.shutdownOutput();
			// shutdownOutput lets transferTo see end of stream. The count is the line plus its
			// 2-byte CRLF.
			assertEquals(line.length() + 2, (long) received.get());
		}
	}
}
