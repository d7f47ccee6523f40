/*
 * Computes MD5 digests of byte arrays and renders them as 32 uppercase hex characters. Bytes go
 * into update, which fills a 64-byte buffer and hands each full 64-byte block to processBlock,
 * updating the four-word chaining state. finishDigest then calls pad to append the 0x80 marker and
 * the 64-bit length, reads the state out as the digest, and resets the object. The instance fields
 * are shared scratch between these steps, so calls on one instance must run in that order.
 */
package unnamed;

/**
 * Class implementing the MD5 hash algorithm. Use the {@code hashToHex} method
 * to generate a code.
 */
public class Md5Digest {
	/**
	 * Filled only by pad, as the four state words laid out low byte first.
	 */
	private byte[] digest;
	private int[] state;
	/**
	 * Total message length so far, in bits; update advances it by 8 per byte or 512 per direct
	 * block.
	 */
	private long bitCount;
	private byte[] buffer;
	/**
	 * Scratch array reused by each processBlock call to hold the block's sixteen 32-bit words.
	 */
	private int[] words;
	private final static byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
	
	public Md5Digest() {
		this.reset();
	}

	private int F(int b, int c, int d) {
		return (b & c) | (~b & d);
	}

	private int G(int b, int c, int d) {
		return (b & d) | (c & ~d);
	}

	private int H(int b, int c, int d) {
		return b ^ c ^ d;
	}

	private int I(int b, int c, int d) {
		return c ^ (b | ~d);
	}

	private int roundF(int a, int b, int c, int d, int x, int s, int t) {
		a += F(b, c, d) + x + t;
		// Rotates left by s bits; the unsigned shift keeps sign bits from leaking into the
		// wrapped-in low bits.
		a = (int) ((a << s) | (a >>> (32 - s)));
		return a + b;
	}

	private int roundG(int a, int b, int c, int d, int x, int s, int t) {
		a += G(b, c, d) + x + t;
		a = (int) ((a << s) | (a >>> (32 - s)));
		return a + b;
	}

	private int roundH(int a, int b, int c, int d, int x, int s, int t) {
		a += H(b, c, d) + x + t;
		a = (int) ((a << s) | (a >>> (32 - s)));
		return a + b;
	}

	private int roundI(int a, int b, int c, int d, int x, int s, int t) {
		a += I(b, c, d) + x + t;
		a = (int) ((a << s) | (a >>> (32 - s)));
		return a + b;
	}

	private void processBlock(byte buffer[], int offset) {
		int a, b, c, d;
		// Reads 64 bytes starting at offset, so the caller must guarantee offset + 64 <=
		// buffer.length.
		int x[] = this.words;

		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];

		for (int i = 0; i < 16; i++) {
			// Assembles each word little-endian: bytes 01 02 03 04 become 0x04030201.
			x[i] = (int) buffer[i * 4 + offset] & 0xff;
			for (int j = 1; j < 4; j++) {
				x[i] += ((int) buffer[i * 4 + j + offset] & 0xff) << (j * 8);
			}
		}
		a = roundF(a, b, c, d, x[0], 7, 0xd76aa478);
		d = roundF(d, a, b, c, x[1], 12, 0xe8c7b756);
		c = roundF(c, d, a, b, x[2], 17, 0x242070db);
		b = roundF(b, c, d, a, x[3], 22, 0xc1bdceee);
		a = roundF(a, b, c, d, x[4], 7, 0xf57c0faf);
		d = roundF(d, a, b, c, x[5], 12, 0x4787c62a);
		c = roundF(c, d, a, b, x[6], 17, 0xa8304613);
		b = roundF(b, c, d, a, x[7], 22, 0xfd469501);
		a = roundF(a, b, c, d, x[8], 7, 0x698098d8);
		d = roundF(d, a, b, c, x[9], 12, 0x8b44f7af);
		c = roundF(c, d, a, b, x[10], 17, 0xffff5bb1);
		b = roundF(b, c, d, a, x[11], 22, 0x895cd7be);
		a = roundF(a, b, c, d, x[12], 7, 0x6b901122);
		d = roundF(d, a, b, c, x[13], 12, 0xfd987193);
		c = roundF(c, d, a, b, x[14], 17, 0xa679438e);
		b = roundF(b, c, d, a, x[15], 22, 0x49b40821);

		a = roundG(a, b, c, d, x[1], 5, 0xf61e2562);
		d = roundG(d, a, b, c, x[6], 9, 0xc040b340);
		c = roundG(c, d, a, b, x[11], 14, 0x265e5a51);
		b = roundG(b, c, d, a, x[0], 20, 0xe9b6c7aa);
		a = roundG(a, b, c, d, x[5], 5, 0xd62f105d);
		d = roundG(d, a, b, c, x[10], 9, 0x02441453);
		c = roundG(c, d, a, b, x[15], 14, 0xd8a1e681);
		b = roundG(b, c, d, a, x[4], 20, 0xe7d3fbc8);
		a = roundG(a, b, c, d, x[9], 5, 0x21e1cde6);
		d = roundG(d, a, b, c, x[14], 9, 0xc33707d6);
		c = roundG(c, d, a, b, x[3], 14, 0xf4d50d87);
		b = roundG(b, c, d, a, x[8], 20, 0x455a14ed);
		a = roundG(a, b, c, d, x[13], 5, 0xa9e3e905);
		d = roundG(d, a, b, c, x[2], 9, 0xfcefa3f8);
		c = roundG(c, d, a, b, x[7], 14, 0x676f02d9);
		b = roundG(b, c, d, a, x[12], 20, 0x8d2a4c8a);

		a = roundH(a, b, c, d, x[5], 4, 0xfffa3942);
		d = roundH(d, a, b, c, x[8], 11, 0x8771f681);
		c = roundH(c, d, a, b, x[11], 16, 0x6d9d6122);
		b = roundH(b, c, d, a, x[14], 23, 0xfde5380c);
		a = roundH(a, b, c, d, x[1], 4, 0xa4beea44);
		d = roundH(d, a, b, c, x[4], 11, 0x4bdecfa9);
		c = roundH(c, d, a, b, x[7], 16, 0xf6bb4b60);
		b = roundH(b, c, d, a, x[10], 23, 0xbebfbc70);
		a = roundH(a, b, c, d, x[13], 4, 0x289b7ec6);
		d = roundH(d, a, b, c, x[0], 11, 0xeaa127fa);
		c = roundH(c, d, a, b, x[3], 16, 0xd4ef3085);
		b = roundH(b, c, d, a, x[6], 23, 0x04881d05);
		a = roundH(a, b, c, d, x[9], 4, 0xd9d4d039);
		d = roundH(d, a, b, c, x[12], 11, 0xe6db99e5);
		c = roundH(c, d, a, b, x[15], 16, 0x1fa27cf8);
		b = roundH(b, c, d, a, x[2], 23, 0xc4ac5665);

		a = roundI(a, b, c, d, x[0], 6, 0xf4292244);
		d = roundI(d, a, b, c, x[7], 10, 0x432aff97);
		c = roundI(c, d, a, b, x[14], 15, 0xab9423a7);
		b = roundI(b, c, d, a, x[5], 21, 0xfc93a039);
		a = roundI(a, b, c, d, x[12], 6, 0x655b59c3);
		d = roundI(d, a, b, c, x[3], 10, 0x8f0ccc92);
		c = roundI(c, d, a, b, x[10], 15, 0xffeff47d);
		b = roundI(b, c, d, a, x[1], 21, 0x85845dd1);
		a = roundI(a, b, c, d, x[8], 6, 0x6fa87e4f);
		d = roundI(d, a, b, c, x[15], 10, 0xfe2ce6e0);
		c = roundI(c, d, a, b, x[6], 15, 0xa3014314);
		b = roundI(b, c, d, a, x[13], 21, 0x4e0811a1);
		a = roundI(a, b, c, d, x[4], 6, 0xf7537e82);
		d = roundI(d, a, b, c, x[11], 10, 0xbd3af235);
		c = roundI(c, d, a, b, x[2], 15, 0x2ad7d2bb);
		b = roundI(b, c, d, a, x[9], 21, 0xeb86d391);

		// The four rounds' result is added to the previous state, so blocks chain.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	public void reset() {
		// Fresh arrays each time, so a digest array already returned is not touched by later use.
		this.state = new int[4]; // state
		this.words = new int[16];
		this.buffer = new byte[64]; // input buffer
		this.digest = new byte[16]; // 128-bit message digest

		bitCount = 0;
		// (columns are endian reversed)
		state[0] = 0x67452301; // A
		state[1] = 0xefcdab89; // B
		state[2] = 0x98badcfe; // C
		state[3] = 0x10325476; // D

		for (int i = 0; i < digest.length; i++) {
			digest[i] = 0;
		}
	}

	private synchronized void update(byte input[], int inputOffset,
			int inputLen) {
		int inLen = inputLen;
		int inPos = inputOffset;
		int index = 0;

		while (inLen > 0) {
			// Bytes already held in the buffer, that is, total bytes modulo 64.
			index = (int) ((bitCount >>> 3) & 0x3f);

			// With an empty buffer and more than 64 bytes left, the block is compressed straight
			// from the input without copying; exactly 64 remaining bytes go byte by byte instead.
			if ((index == 0) && (inLen > 64)) {
				bitCount += 512L;
				processBlock(input, inPos);
				inPos += 64;
				inLen -= 64;
			} else {
				bitCount += 8L;
				buffer[index] = input[inPos];
				// The buffer is full once byte 63 is stored; compressing it here lets the next
				// pass see index 0 again.
				if (index >= 63) {
					processBlock(buffer, 0);
				}
				inPos++;
				inLen--;
			}
		}
	}

	private void pad() {
		byte[] tail = new byte[8];
		int index = 0;
		int padLen = 0;

		for (int i = 0; i < 8; i++) {
			// The length is captured before padding is fed in, because update keeps growing
			// bitCount.
			tail[i] = (byte) ((bitCount >>> (i * 8)) & 0xffL);
		}

		index = (int) (bitCount >> 3) & 0x3f;
		// Pads so the buffer reaches 56 bytes before the 8-byte length: 10 bytes buffered gives 46
		// padding bytes (10 + 46 + 8 = 64), while 60 buffered gives 60 (60 + 60 + 8 = 128, two
		// blocks).
		padLen = (index < 56) ? (56 - index) : (120 - index);
		byte padding[] = new byte[padLen];
		padding[0] = (byte) 0x80;

		update(padding, 0, padding.length);
		update(tail, 0, tail.length);
		// (columns are endian reversed)
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Each state word is emitted low byte first.
				int shifted = (int) ((state[i] >>> (j * 8)) & 0xff);
				digest[i * 4 + j] = (byte) shifted;
			}
		}
	}

	private byte[] finishDigest() {
		pad();
		byte[] ret = new byte[16];
		// Copied out before reset replaces the working arrays, leaving the instance ready for a
		// new message.
		System.arraycopy(digest, 0, ret, 0, 16);
		reset();
		return ret;
	}
	
	/*
	 * Convenience methods.
	 */
	
	/**
	 * Performs the MD5 hash on the input, then converts it to a hexadecimal
	 * string. 
	 * @param input input to hash
	 * @return String, 32 characters long, composed only of the following:
	 * 0123456789ABCDEF
	 */
	public static String hashToHex(byte[] input) {
		Md5Digest md5 = new Md5Digest();
		// A null input fails here on input.length.
		md5.update(input, 0, input.length);
		return new String(toHexChars(md5.finishDigest()));
	}
	
	/**
	 * Converts the first 16 bytes to character pairs representing their hexadecimal form.
	 * @param bs bytes to convert
	 * @return Array of 32 bytes representing each of the first 16 bytes of the input as a 
	 * ASCII hexadecimal pair, in the form of (high nibble, low nibble).
	 */
	public static byte[] toHexChars(byte[] bs) {
		byte[] hex = new byte[32];
		for (int i = 0; i < 16; i++) {
			int b = bs[i];
			// b is the sign-extended byte, so masking after the shift is needed: byte 0xAB is -85,
			// -85 >> 4 is -6, and -6 & 0xF is 0xA. Arrays shorter than 16 bytes cause an index
			// exception.
			hex[i * 2 + 0] = HEX_DIGITS[(b >> 4) & 0xF];
			hex[i * 2 + 1] = HEX_DIGITS[b & 0xF];
		}
		return hex;
	}
}
