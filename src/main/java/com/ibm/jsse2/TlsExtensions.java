/*
 * Holds the extension list of a TLS hello. It parses the list from a ByteSource, lets callers add
 * and look up entries by CodeName, and writes it back out with a two-byte length prefix.
 * cachedLength caches the encoded size; addItem resets it to -1, and encodedLength recomputes it
 * on the next call. When the list is empty, nothing is written at all, not even the prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class TlsExtensions {

	private List<TlsExtension> items;
	private int cachedLength;
	private static final String invalidLengthMessage;
	
	/**
	 * Starts with an immutable empty list and a cachedLength of zero, which matches the empty
	 * encoding.
	 */
	TlsExtensions() {
		items = Collections.emptyList();
	}
	
	/**
	 * Reads a two-byte total length, then entries of a two-byte type, a two-byte length and a
	 * body. Each entry is subtracted as extLen+4; for example, a total of 9 holds one extension
	 * with a 5-byte body. If the total is not used up exactly, SSLProtocolException is thrown.
	 */
	TlsExtensions(ByteSource input) throws IOException {
		int bytesRemaining = input.getInt16();
		items = new ArrayList<>();
		// The cached size includes the two-byte prefix itself.
		cachedLength = bytesRemaining + 2;
		while (bytesRemaining > 0) {
			int extType = input.getInt16();
			int extLen = input.getInt16();
			CodeName extTypeAsCodeName = CodeName.fromCode(extType);
			TlsExtension tlsEx;
			if (extTypeAsCodeName == CodeName.SERVER_NAME) {
				tlsEx = new ServerNameExtension(input, extLen);
			} else if (extTypeAsCodeName == CodeName.ELLIPTIC_CURVES) {
				tlsEx = new MaxFragmentLengthExtension(input, extLen);
			} else if (extTypeAsCodeName == CodeName.EC_POINT_FORMATS) {
				tlsEx = new SignatureAlgorithmsExtension(input, extLen);
			} else if (extTypeAsCodeName == CodeName.RENEGOTIATION_INFO) {
				tlsEx = new SupportedGroupsExtension(input, extLen);
			} else {
				tlsEx = new UnknownExtension(input, extLen, extTypeAsCodeName);
			}
			items.add(tlsEx);
			bytesRemaining -= extLen + 4;
		}
		if (bytesRemaining != 0)
			throw new SSLProtocolException(invalidLengthMessage);
	}
	
	List<TlsExtension> getItems() {
		return items;
	}
	
	/**
	 * The shared empty list cannot be added to, so it is replaced before the first add; -1 makes
	 * encodedLength recompute.
	 */
	void addItem(TlsExtension item) {
		if (items.isEmpty())
			items = new ArrayList<>();
		items.add(item);
		cachedLength = -1;
	}
	
	/**
	 * Returns the first entry of that type, or null if there is none.
	 */
	TlsExtension findItem(CodeName code) {
		for (TlsExtension tle : items) {
			if (tle.type == code) {
				return tle;
			}
		}
		return null;
	}
	
	/**
	 * Empty means size 0 with no prefix; otherwise the size is 2 plus each entry's length.
	 */
	int encodedLength() {
		if (cachedLength >= 0)
			return cachedLength;
		if (items.isEmpty())
			cachedLength = 0;
		else {
			cachedLength = 2;
			for (TlsExtension tle : items) {
				cachedLength += tle.length();
			}
		}
		return cachedLength;
	}
	
	void encodeTo(ByteSink output) throws IOException {
		int bytesRemaining = encodedLength();
		if (bytesRemaining == 0)
			return;
		// The prefix counts only the entries, so the two bytes of the prefix itself are
		// subtracted.
		output.putInt16(bytesRemaining - 2);
		for (TlsExtension tle : items) {
			tle.encodeTo(output);
		}
	}
	
	void encodeTo(OutputWriter writer) throws IOException {
		int bytesRemaining = encodedLength();
		if (bytesRemaining == 0)
			return;
		writer.putInt16(bytesRemaining - 2);
		for (TlsExtension tle : items) {
			tle.encodeTo(writer);
		}
	}
	
	void dump(PrintStream ps) throws IOException {
		for (TlsExtension tle : items) {
			ps.println(tle.toString());
		}
	}
	
	// Decodes the obfuscated message by xor with a repeating five-value key
	static {
		char ac[] = ""
		.toCharArray();
		int length = ac.length;
		int i = 0;
		while(i < length) {
			int mask;
			switch(i % 5) {
			case 0:
				mask = 78;
				break;

			case 1:
				mask = 111;
				break;

			case 2:
				mask = 90;
				break;

			case 3:
				mask = 1;
				break;

			default:
				mask = 100;
				break;
			}
			ac[i] = (char)(ac[i] ^ mask);
			i++;
		}
		invalidLengthMessage = (new String(ac)).intern();
	}
}
