/*
 * Parses JSON text from a character reader or a byte stream by recursive descent over a
 * one-character lookahead held in current. currentEscaped marks a character that follows an
 * unescaped backslash. Each constructor primes the lookahead, and after each value the read
 * methods leave current on the next non-blank character. Integers become Long, other numbers
 * Double, objects JsonObject and arrays JsonArray.
 */
package casa.util.json;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * A class that reads a JSON structure from a stream or a char reader.
 */
public class JsonReader {
	
	private static final boolean DEBUG = false;

	private Reader reader;
	private InputStream in;
	private char current, prev; 
	private boolean currentEscaped, prevEscaped;

	public JsonReader(InputStream in) {
		this.in = in;
		try {
			nextChar(true);
		}
		catch(Exception e) {
			current = '\0';
		}
	}
	
	public JsonReader(Reader reader) {
		this.reader = reader;
		try {
			nextChar(true);
		}
		catch(Exception e) {
			current = '\0';
		}
	}
	
	public JsonReader(String str) {
		this(new StringReader(str));
	}


	public JsonObject readObject() throws Exception {
		JsonObject obj = new JsonObject();

		// If the lookahead is not an opening brace, one more non-blank character is read and
		// checked, so a single leading character before the brace is tolerated.
		try {
			checkCurrent('{');
		}
		catch(Exception e) {
			nextChar(true);
			checkCurrent('{');
		}
		nextChar(true);

		boolean first = true;
		while(current != '}' && !currentEscaped) {
			if(first) first = false;
			else {
				checkCurrent(',');
				nextChar(true);
			}
			String name = readString();
			checkCurrent(':');
			nextChar(true);
			Object value = readValue();
			obj.put(name, value);
		}
		// The closing brace stays in current and nothing after it is read, so a stream that holds
		// several documents is not read past this one.
		return obj;
	}

	/**
	 * A nested object consumes its closing brace here, so the enclosing loop sees the following
	 * comma or closer. End of stream becomes NUL.
	 */
	private JsonObject readEmbeddedObject() throws Exception {
		JsonObject obj = readObject();

		try {
			nextChar(true);
		}
		catch(Exception e) {
			current = '\0';
		}
		return obj;
	}

	public String readString() throws Exception {
		checkCurrent('"');
		StringBuilder builder = new StringBuilder();
		nextChar(false);

		// A quote with currentEscaped set is appended and does not end the string. After u, the
		// four hex digits come straight from readChar, which bypasses escape tracking. End of
		// stream inside the string throws.
		while(current != '"' || currentEscaped) {
			// The backslash that starts an escape is dropped, and the escaped character decoded
			if(currentEscaped && current == 'u')
				builder.append((char)Integer.parseInt("" + readChar() + readChar() + readChar() + readChar(), 16));
			else if(currentEscaped && "bfnrt".indexOf(current) >= 0)
				builder.append("\b\f\n\r\t".charAt("bfnrt".indexOf(current)));
			else if(current != '\\' || currentEscaped)
				builder.append(current);
			nextChar(false);
		}
		try {
			nextChar(true);
		}
		catch(Exception e) {
			current = '\0';
		}
		return builder.toString();
	}

	public JsonArray readArray() throws Exception {
		JsonArray arr = new JsonArray();

		checkCurrent('[');
		nextChar(true);

		boolean first = true;
		while(current != ']' && !currentEscaped) {
			if(first) first = false;
			else {
				checkCurrent(',');
				nextChar(true);
			}
			Object value = readValue();
			arr.add(value);
		}
		try {
			nextChar(true);
		}
		catch(Exception e) {
			current = '\0';
		}
		return arr;
	}

	/**
	 * Example: 42 parses as Long 42. 4.2 fails Long.parseLong and becomes Double 4.2. Text that is
	 * neither throws NumberFormatException.
	 */
	public Number readNumber() throws Exception {
		String str = readText();
		
		// integral values first, floating point otherwise
		try {
			return Long.parseLong(str);
		}
		catch(NumberFormatException e) {
		}
		return Double.parseDouble(str);
	}

	public Boolean readBoolean() throws Exception {
		if(current != 't' && current != 'T'
				&& current != 'f' && current != 'F') {
			throw new Exception("Unexpected character: \"" 
					+ current + "\"");
		}
		String str = readText();
		if("true".equalsIgnoreCase(str)) {
			return true;
		}
		else if("false".equalsIgnoreCase(str)) {
			return false;
		}
		throw new Exception("Unexpected value: \"" + str + "\"");
	}

	/**
	 * Any character not listed goes to readNumber, so stray text such as abc ends in
	 * NumberFormatException. An n token must spell exactly null, while booleans ignore case.
	 */
	private Object readValue() throws Exception {
		switch(current) {
		case '{':
			return readEmbeddedObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
		case 'f':
		case 'T':
		case 'F':
			return readBoolean();
		case 'n':
			String str = readText();
			if("null".equals(str)) {
				return null;
			}
			throw new Exception("Unexpected value: \"" + str + "\"");
		default:
			return readNumber();
		}
	}

	private void checkCurrent(char expected) throws Exception {
		if((expected != current) || currentEscaped) {
			throw new Exception("Unexpected character: \"" 
					+ current + "\". \"" + expected + "\" expected");
		}
	}

	/**
	 * Collects an unquoted token up to whitespace, a comma, a closing bracket or brace, or end of
	 * stream; a colon does not end it. Whitespace after the token is then skipped.
	 */
	private String readText() throws Exception {
		StringBuilder builder = new StringBuilder();
		while(!Character.isWhitespace(current) && current != '\0'
				&& current != ',' && current != ']' && current != '}') {
			builder.append(current);
			try {
				nextChar(false);
			}
			catch(Exception e) {
				current = '\0';
			}
		}
		if(Character.isWhitespace(current)) {
			nextChar(true);
		}
		return builder.toString();
	}

	/**
	 * An escape covers only the character right after an unescaped backslash. Given two
	 * backslashes, the second is marked escaped, so it does not escape the third character.
	 */
	private void nextChar(boolean skipSpace) throws Exception {
		prev = current;
		prevEscaped = currentEscaped;
		currentEscaped = (current == '\\') && !prevEscaped;
		char c;
		do {
			current = c = readChar();
		}
		while(skipSpace && Character.isWhitespace(c));
	}

	/**
	 * A socket timeout propagates unchanged. Any other read error leaves i at -1 and is reported
	 * as end of stream.
	 */
	private char readChar() throws Exception {
		int i = -1;
		try {
			if(reader != null) {
				i = reader.read();
			}
			else {
				i = in.read();
			}
		}
		catch(SocketTimeoutException e) {
			throw e;
		}
		catch(Exception e) {
		}
		if(i == -1) {
			throw new Exception("End of stream reached.");
		}
		return (char)i;
	}
	
	public static void main(String[] args) throws Exception {
		JsonReader reader = new JsonReader(new FileReader(args[0]));
		try {
			Map<String, Object> obj = reader.readObject();
			if(obj != null)
				System.out.println(obj);
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
