/*
 * Encrypts and decrypts TLS record data in place with one symmetric cipher. It adds block padding
 * before encryption and strips and checks it after decryption. getInstance either returns the
 * shared pass-through nullCipher or builds a cipher fixed to one direction, key, IV and protocol
 * version. encrypt and decrypt come in byte-array and ByteBuffer forms. Callers that need to size
 * a buffer use paddedLength, which applies the same arithmetic as addPadding. dispose finishes the
 * cipher and releases a P11Key when one was supplied.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class BulkCipher {

    /**
     * Shared instance with null cipher and key; every encrypt or decrypt on it returns the input
     * length unchanged, and the ByteBuffer forms only move position to limit.
     */
    static final BulkCipher nullCipher = new BulkCipher();
    private static final Debug debug;
    
    private final ProtocolVersion protocolVersion;
    private final Cipher cipher;
    private final SecretKey key;
    /**
     * Zero means no padding is added or removed; the constructor sets it from the cipher and maps
     * a block size of 1 to 0.
     */
    private int blockSize;
    
    private BulkCipher() {
	protocolVersion = ProtocolVersion.DEFAULT;
	cipher = null;
	key = null;
    }
    
    private BulkCipher(ProtocolVersion protocolVersion, CipherSuites.CipherSuite cipherSuite, SecretKey key, IvParameterSpec iv,
	    boolean encrypt) throws NoSuchAlgorithmException {
	try {
	    this.protocolVersion = protocolVersion;
	    cipher = CipherFactory.getCipher(cipherSuite.algorithm);
	    int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	    this.key = key;
	    // The mode is fixed here, so an instance only ever encrypts or only ever decrypts.
	    cipher.init(mode, key, iv);
	    if (debug != null && Debug.isOn(strings[9]))
		System.out.println((new StringBuilder()).append(strings[8]).append(cipherSuite.algorithm).append(strings[11])
			.append(cipher.getProvider()).toString());
	    blockSize = cipher.getBlockSize();
	    // A block size of 1 is treated as no blocking, so stream-like ciphers skip addPadding and
	    // removePadding.
	    if (blockSize == 1)
		blockSize = 0;
	} catch (NoSuchAlgorithmException e) {
		throw e;
	} catch(Exception e) {
	    throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[10]).append(cipherSuite).toString(), e);
	} catch(ExceptionInInitializerError e) {
	    throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[10]).append(cipherSuite).toString(), e);
	}
    }

    static BulkCipher getInstance(ProtocolVersion protocolVersion, CipherSuites.CipherSuite cipherSuite, SecretKey key, IvParameterSpec iv,
	    boolean encrypt) throws NoSuchAlgorithmException {
	    // Unsupported suites are rejected before NULL_CIPHER is checked, so a suite must be marked
	    // supported even to get the pass-through instance.
	    if(!cipherSuite.supported)
		throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[14]).append(cipherSuite).toString());

	if (cipherSuite == CipherSuites.NULL_CIPHER)
	    return nullCipher;
	else
	    return new BulkCipher(protocolVersion, cipherSuite, key, iv, encrypt);
    }

    /**
     * buf must have spare room after offset+len for the padding, or addPadding throws
     * IllegalArgumentException; returns the padded length, which is also the ciphertext length.
     */
    int encrypt(byte buf[], int offset, int len) {
    	if(cipher == null)
    		return len;
	int newLen;
	try {
	    if(blockSize != 0)
    		newLen = addPadding(buf, offset, len, blockSize);
	    else
		newLen = len;
    
	    if(debug != null && Debug.isOn(strings[1]))
		try {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    System.out.println((new StringBuilder()).append(strings[4]).append(newLen).toString());
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		    hd.encodeBuffer(new ByteArrayInputStream(buf, offset, newLen), bOut);
		    System.out.println(bOut.toString(strings[3]));
		} catch(IOException ioexception) { }
	
	    // Encrypts in place; the padded data is a whole number of blocks, so the cipher is
	    // expected to return exactly newLen bytes, and any other count is an error.
	    int k = cipher.update(buf, offset, newLen, buf, offset);
	    if(k != newLen)
    		throw new RuntimeException((new StringBuilder()).append(strings[2]).append(cipher.getProvider().getName()).toString());
	    else
	    	return k;
	}
	catch (ShortBufferException e) {
		// A too-small output buffer is reported as ArrayIndexOutOfBoundsException.
		throw new ArrayIndexOutOfBoundsException(e.toString());
	}
    }
    
    /**
     * Encrypts from position to limit in place; on return the buffer's limit covers the added
     * padding.
     */
    int encrypt(ByteBuffer bb) {
    	int newLen;
    	int initialPos;
    	int len = bb.remaining();
    	
    	if(cipher == null) {
    		bb.position(bb.limit());
    		return len;
    	}
    	
    	try {
    		initialPos = bb.position();
		    if(blockSize != 0) {
	    		newLen = addPadding(bb, blockSize);
	    		// addPadding leaves position at the end of the padding, so it is moved back to
	    		// cover the whole padded span for the cipher.
	    		bb.position(initialPos);
		    }
		    else
		    	newLen = len;
		    
		    if(debug != null && Debug.isOn(strings[1])) {
			try {
			    HexDumpEncoder hd = new HexDumpEncoder();
			    System.out.println((new StringBuilder()).append(strings[4]).append(newLen).toString());
			    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			    hd.encodeBuffer(bb, bOut);
			    System.out.println(bOut.toString(strings[3]));
			} catch(IOException ioexception) { }
		    bb.position(initialPos);
		    }
		
		    // The duplicate shares content with bb, so the cipher reads plaintext through
		    // clearCopy and writes ciphertext over it through bb, and both positions should
		    // advance by the same amount.
		    ByteBuffer clearCopy = bb.duplicate();
		    int k = cipher.update(clearCopy, bb);
		    
		    if(bb.position() != clearCopy.position())
		    	throw new RuntimeException(strings[15]);

		    if(k != newLen)
	    		throw new RuntimeException((new StringBuilder()).append(strings[2]).append(cipher.getProvider().getName()).toString());
		    else
		    	return k;
		}
		catch (ShortBufferException e) {
			RuntimeException newE = new RuntimeException(e.toString());
			newE.initCause(e);
			throw newE;
		}
    }

    /**
     * Decrypts in place and returns the length with padding removed; if block padding is in use, a
     * BadPaddingException comes from removePadding.
     */
    int decrypt(byte buf[], int offset, int len) throws BadPaddingException {
    	if(cipher == null)
    		return len;
	
    	try {
	    // In place, the cipher must return exactly len bytes; a different count is treated as a
	    // provider error.
	    int k = cipher.update(buf, offset, len, buf, offset);
	    if(k != len)
			throw new RuntimeException((new StringBuilder()).append(strings[2]).append(cipher.getProvider().getName()).toString());
		if(debug != null && Debug.isOn(strings[1]))
			try {
			    HexDumpEncoder hd = new HexDumpEncoder();
			    System.out.println((new StringBuilder()).append(strings[0]).append(k).toString());
			    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			    hd.encodeBuffer(new ByteArrayInputStream(buf, offset, k), bOut);
			    System.out.println(bOut.toString(strings[3]));
			} catch(IOException ioexception) { }
		
		if(blockSize != 0) {
		    k = removePadding(buf, offset, k, blockSize, protocolVersion);
		}
		return k;
	}
    	catch (ShortBufferException e) {
    		throw new ArrayIndexOutOfBoundsException(e.toString());
    	}
    }
    
    /**
     * Decrypts from position to limit in place; when padding is in use, position and limit end at
     * the end of the unpadded data.
     */
    int decrypt(ByteBuffer bb) throws BadPaddingException {
    	int initialPos;
    	int len = bb.remaining();
    	
    	if(cipher == null) {
    		bb.position(bb.limit());
    		return len;
    	}
    	
    	try {
    		initialPos = bb.position();
	    	
		    ByteBuffer clearCopy = bb.duplicate();
		    int k = cipher.update(clearCopy, bb);
		    
		    if(k != len)
				throw new RuntimeException((new StringBuilder()).append(strings[2]).append(cipher.getProvider().getName()).toString());
			if(debug != null && Debug.isOn(strings[1])) {
			    bb.position(initialPos);
				try {
				    HexDumpEncoder hd = new HexDumpEncoder();
				    System.out.println((new StringBuilder()).append(strings[0]).append(k).toString());
				    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				    hd.encodeBuffer(bb, bOut);
				    System.out.println(bOut.toString(strings[3]));
				} catch(IOException ioexception) { }
			}
			
			if(blockSize != 0) {
				// The cipher update advanced position past the data, so it is reset to let
				// removePadding see the whole decrypted span as remaining.
				bb.position(initialPos);
			    k = removePadding(bb, blockSize, protocolVersion);
			}
			return k;
		}
		catch (ShortBufferException e) {
	    	RuntimeException newE = new RuntimeException(e.toString());
	    	newE.initCause(e);
	    	throw newE;
    	}
    }

    /**
     * Always adds at least one byte and rounds up to a whole block. Each added byte holds the pad
     * count minus one. For example, len 10 with blockSize 8 gives newLen 11, then 11 + (8-1-2) =
     * 16, so 6 bytes each holding 5 are written. With len 7, newLen 8 is already whole, so one
     * byte holding 0 is added.
     */
    private static int addPadding(byte buf[], int offset, int len, int blockSize) {
      int newLen = len + 1;
       if(newLen % blockSize != 0)
           newLen += blockSize - 1 - (newLen - 1) % blockSize;
        byte pad = (byte)(newLen - len);
        // The check runs before anything is written, so a short buffer is left untouched.
        if(buf.length < newLen + offset)
            throw new IllegalArgumentException(strings[12]);
        offset += len;
        for(int j = 0; j < pad; j++)
        	buf[offset++] = (byte)(pad - 1);

        return newLen;
    }
    
	/**
	 * Uses bb's remaining bytes as the data and extends limit to make room, so capacity must allow
	 * offset+newLen; on return position and limit both sit at the end of the padding.
	 */
	private static int addPadding(ByteBuffer bb, int blockSize) {
		final int len = bb.remaining();
		final int offset = bb.position();
	      int newLen = len + 1;
	       if(newLen % blockSize != 0)
	           newLen += blockSize - 1 - (newLen - 1) % blockSize;
	        byte pad = (byte)(newLen - len);
	        
	        bb.limit(offset + newLen);
	        int putPos = offset + len;
	        
	        for(int j = 0; j < pad; j++) {
	        	bb.put(putPos++, (byte)(pad - 1));
	        }
	        
	        // Move the position to the end
	        bb.position(putPos);
	        bb.limit(putPos);
	        
	        return newLen;
	    }

    /**
     * Same rounding as addPadding, so callers can size buffers in advance; for example 10 becomes
     * 16 with blockSize 8, and the length is returned unchanged when blockSize is 0.
     */
    int paddedLength(int len) {
        if(blockSize != 0) {
            len++;
            if(len % blockSize != 0)
                len += blockSize - 1 - (len - 1) % blockSize;
        }
        return len;
    }

    /**
     * The last byte gives padLen and the data length becomes len-padLen-1. For example, len 16
     * ending in 5 gives 10.
     */
    private static int removePadding(byte[] buf, int offset, int len, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
        offset += len - 1;
        int padLen = buf[offset] & 255;
        int newLen = len - (padLen + 1);
        // In TLS every pad byte must equal padLen; the loop runs over up to 255 preceding bytes
        // whatever padLen is. mask is -1 only while i <= padLen, so only bytes inside the padding
        // add to diff.
        if(protocolVersion.value >= ProtocolVersion.TLS10.value) {
            int diff = 0;
            for(int i = 1; i <= 255 && i < len; i++) {
                int mask = (i - padLen - 1) >> 31;
                diff |= ((buf[offset - i] & 255) ^ padLen) & mask;
            }
            if(newLen < 0 || diff != 0)
                throw new BadPaddingException("Invalid TLS padding data");

        } else {
            if(newLen < 0) {
				throw new BadPaddingException((new StringBuilder()).append(strings[7]).append(padLen).toString());
            }
            if(padLen > blockSize) {
	    		throw new BadPaddingException((new StringBuilder()).append(strings[5]).append(padLen).toString());
            }
        }
        return newLen;
    }
    
    /**
     * Same checks as the array form over position to limit. On success position and limit both
     * move to initialPos+newLen, so nothing remains and limit marks the end of the plaintext.
     */
    private static int removePadding(ByteBuffer bb, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
    	int len = bb.remaining();
    	int initialPos = bb.position();
        int offset = bb.position() + len - 1;
        int padLen = bb.get(offset) & 255;
        int newLen = len - (padLen + 1);
        
        if(protocolVersion.value >= ProtocolVersion.TLS10.value) {
            int diff = 0;
            for(int i = 1; i <= 255 && i < len; i++) {
                int mask = (i - padLen - 1) >> 31;
                diff |= ((bb.get(offset - i) & 255) ^ padLen) & mask;
            }
            if(newLen < 0 || diff != 0)
                throw new BadPaddingException("Invalid TLS padding data");
        	// Clears the padding-length byte in the buffer after it has been checked.
        	bb.put(offset, (byte)(0));
        } else {
            if(newLen < 0) {
				throw new BadPaddingException((new StringBuilder()).append(strings[7]).append(padLen).toString());
            }
            if(padLen > blockSize) {
	    		throw new BadPaddingException((new StringBuilder()).append(strings[5]).append(padLen).toString());
            }
        }
        // Move the position to the end
        bb.position(initialPos + newLen);
        bb.limit(initialPos + newLen);
        
        return newLen;
    }

    /**
     * Returns null instead of throwing if the cipher fails, including on nullCipher, whose cipher
     * is null.
     */
    byte[] doFinal(byte data[]) {
    	try {
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
    }

    /**
     * Finishes the cipher and, for a P11Key, calls rm on it; every exception is swallowed, so
     * calling it more than once does not throw.
     */
    void dispose() {
    	try {
		    if(cipher != null)
				cipher.doFinal();
		    if(key != null && key instanceof P11Key) {
		    	if(debug != null && Debug.isOn(strings[9]))
					System.out.println(strings[13]);
		    	((P11Key) key).rm();
		    }
		}
		catch (Exception e) {
		}
    }

	// First step of decoding an obfuscated string: single characters get an extra mask
	private static char[] prepare(String s) {
		// A string of any length other than one is returned unchanged; only a single character is
		// XORed with a fixed value, and the loop body runs once.
		char chars[] = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if(length != 1)
				return chars;
		} while(length == 0);
		chars[0] ^= 0x5b;
		return chars;
	}

	// Second step of decoding an obfuscated string: xor with a repeating five-value key
	private static String decode(char chars[]) {
		// XORs each character with one of five fixed values picked by index mod 5, then interns
		// the result.
		int length = chars.length;
		int i = 0;
		while(i < length) {
			int mask;
			switch(i % 5) {
			case 0:
				mask = 86;
				break;

			case 1:
				mask = 123;
				break;

			case 2:
				mask = 106;
				break;

			case 3:
				mask = 26;
				break;

			default:
				mask = 91;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		return (new String(chars)).intern();
	}

	/**
	 * Message and option strings used by this class, indexed by their position in the static
	 * initializer.
	 */
	private static final String strings[];
	static {
		String s[] = new String[16];
		s[0] = decode(prepare(""));
		s[1] = decode(prepare(""));
		s[2] = decode(prepare(""));
		s[3] = decode(prepare(""));
		s[4] = decode(prepare(""));
		s[5] = decode(prepare(""));
		s[6] = decode(prepare(""));
		s[7] = decode(prepare(""));
		s[8] = decode(prepare(""));
		s[9] = decode(prepare(""));
		s[10] = decode(prepare(""));
		s[11] = decode(prepare(""));
		s[12] = decode(prepare(""));
		s[13] = decode(prepare(""));
		s[14] = decode(prepare(""));
		s[15] = decode(prepare(""));
		strings = s;
		debug = Debug.getInstance(decode(prepare("")));
	}
}
