/*
 * Converts between byte arrays and Base64 text through two lookup tables built once in the static
 * block. encode turns each three bytes into four characters and pads a short last group with '='.
 * decode strips whitespace, checks length and characters, rebuilds the bytes four characters at a
 * time, and returns null instead of throwing on malformed input.
 */
package com.teltazo.tcgooutdriver.crypto;

public final class Base64Codec {

	private static char paddingChar = '=';

	/**
	 * Output has four characters per started three-byte group; e.g. 4 bytes are 32 bits, so
	 * encodeUnits is 1, paddingBits is 8 and 8 characters come out, the last two '='.
	 */
	public static String encode(byte[] raw) {
		if (raw == null)
			return null;
		int bitsPerDataUnit = raw.length * 8;
		if (bitsPerDataUnit == 0)
			return "";
		int paddingBits = bitsPerDataUnit % 24;
		int encodeUnits = bitsPerDataUnit / 24;
		int totalDataUnits = paddingBits == 0 ? encodeUnits : encodeUnits + 1;
		char encoded[] = new char[totalDataUnits * 4];
		for (int i = 0; i < encodeUnits; i++) {
			byte b1 = raw[i * 3];
			byte b2 = raw[i * 3 + 1];
			byte b3 = raw[i * 3 + 2];
			byte b2_4bit = (byte) (b2 & 0xf);
			byte b1_2bit = (byte) (b1 & 0x3);
			// Bytes are signed and >> copies the sign bit, so the XOR clears the copied bits and
			// keeps the index within 0..63; e.g. 0xF0 is -16, -16 >> 2 is 0xfffffffc, and the XOR
			// gives 60.
			byte b1_6bit = (b1 & 0xffffff80) != 0 ? (byte) ((b1 >> 2) ^ 0xffffffc0)
					: (byte) (b1 >> 2);
			byte b2_tmp = (b2 & 0xffffff80) != 0 ? (byte) ((b2 >> 4) ^ 0xfffffff0)
					: (byte) (b2 >> 4);
			byte b2_6bit = (byte) (b2_tmp | b1_2bit << 4);
			// b3_6bit keeps the top two bits of b3.
			byte b3_6bit = (b3 & 0xffffff80) != 0 ? (byte) ((b3 >> 6) ^ 0xfffffffc)
					: (byte) (b3 >> 6);
			byte b4_6bit = (byte) (b3 & 0x3f);
			encoded[i * 4] = encodeTable[b1_6bit];
			encoded[i * 4 + 1] = encodeTable[b2_6bit];
			encoded[i * 4 + 2] = encodeTable[b3_6bit | b2_4bit << 2];
			encoded[i * 4 + 3] = encodeTable[b4_6bit];
		}

		// One leftover byte yields two characters, with its low two bits moved to the top of the
		// second, plus two pads; two leftover bytes yield three characters and one pad.
		if (paddingBits == 8) {
			byte b1 = raw[encodeUnits * 3];
			byte b1_2bit = (byte) (b1 & 3);
			byte b1_6bit = (b1 & 0xffffff80) != 0 ? (byte) ((b1 >> 2) ^ 0xffffffc0)
					: (byte) (b1 >> 2);
			byte b2_6bit = (byte) (b1_2bit << 4);
			encoded[encodeUnits * 4] = encodeTable[b1_6bit];
			encoded[encodeUnits * 4 + 1] = encodeTable[b2_6bit];
			encoded[encodeUnits * 4 + 2] = paddingChar;
			encoded[encodeUnits * 4 + 3] = paddingChar;
		} else if (paddingBits == 16) {
			byte b1 = raw[encodeUnits * 3];
			byte b2 = raw[encodeUnits * 3 + 1];
			byte b2_4bit = (byte) (b2 & 0xf);
			byte b1_2bit = (byte) (b1 & 3);
			byte b1_6bit = (b1 & 0xffffff80) != 0 ? (byte) ((b1 >> 2) ^ 0xffffffc0)
					: (byte) (b1 >> 2);
			byte b2_tmp = (b2 & 0xffffff80) != 0 ? (byte) ((b2 >> 4) ^ 0xfffffff0)
					: (byte) (b2 >> 4);
			byte b2_6bit = (byte) (b2_tmp | b1_2bit << 4);
			byte b3_6bit = (byte) (b2_4bit << 2);
			encoded[encodeUnits * 4] = encodeTable[b1_6bit];
			encoded[encodeUnits * 4 + 1] = encodeTable[b2_6bit];
			encoded[encodeUnits * 4 + 2] = encodeTable[b3_6bit];
			encoded[encodeUnits * 4 + 3] = paddingChar;
		}
		return new String(encoded);
	}

	public static byte[] decode(String s) {
		if (s == null)
			return null;
		char orig[] = s.toCharArray();
		int origLength = stripWhitespace(orig);
		// After whitespace is compacted out, only the first origLength entries of orig are
		// meaningful.
		if (origLength % 4 != 0)
			return null;
		int numEncodedUnits = origLength / 4;
		if (numEncodedUnits == 0)
			return new byte[0];
		byte decoded[] = new byte[numEncodedUnits * 3];
		int origCounter = 0;
		int decodedCounter = 0;
		// The last group is left for below, since only it may hold padding.
		for (int i = 0; i < numEncodedUnits - 1; i++) {
			char c1 = orig[origCounter++];
			char c2 = orig[origCounter++];
			char c3 = orig[origCounter++];
			char c4 = orig[origCounter++];
			if (!isBase64Char(c1) || !isBase64Char(c2) || !isBase64Char(c3)
					|| !isBase64Char(c4))
				return null;
			byte b1 = decodeTable[c1];
			byte b2 = decodeTable[c2];
			byte b3 = decodeTable[c3];
			byte b4 = decodeTable[c4];
			decoded[decodedCounter++] = (byte) (b1 << 2 | b2 >> 4);
			decoded[decodedCounter++] = (byte) ((b2 & 0xf) << 4
					| b3 >> 2 & 0xf);
			decoded[decodedCounter++] = (byte) (b3 << 6 | b4);
		}

		char c1 = orig[origCounter++];
		char c2 = orig[origCounter++];
		char c3 = orig[origCounter++];
		char c4 = orig[origCounter++];
		if (!isBase64Char(c1) || !isBase64Char(c2))
			return null;
		byte b1 = decodeTable[c1];
		byte b2 = decodeTable[c2];
		if (isBase64Char(c3) && isBase64Char(c4)) {
			byte b3 = decodeTable[c3];
			byte b4 = decodeTable[c4];
			decoded[decodedCounter++] = (byte) (b1 << 2 | b2 >> 4);
			decoded[decodedCounter++] = (byte) ((b2 & 0xf) << 4
					| b3 >> 2 & 0xf);
			decoded[decodedCounter++] = (byte) (b3 << 6 | b4);
			return decoded;
		}
		if (isPadding(c3) && isPadding(c4)) {
			// With two pads only the top two bits of b2 carry data, so nonzero low bits are
			// treated as malformed.
			if ((b2 & 0xf) != 0)
				return null;
			// decodedCounter equals numEncodedUnits * 3 - 3 here, so the one extra byte lands
			// right after the full groups.
			byte tmp[] = new byte[numEncodedUnits * 3 - 2];
			System.arraycopy(decoded, 0, tmp, 0, numEncodedUnits * 3 - 3);
			tmp[decodedCounter] = (byte) (b1 << 2 | b2 >> 4);
			return tmp;
		}
		if (isBase64Char(c3) && isPadding(c4)) {
			byte b3 = decodeTable[c3];
			if ((b3 & 3) != 0) {
				return null;
			} else {
				byte tmp[] = new byte[numEncodedUnits * 3 - 1];
				System.arraycopy(decoded, 0, tmp, 0, numEncodedUnits * 3 - 3);
				tmp[decodedCounter++] = (byte) (b1 << 2 | b2 >> 4);
				tmp[decodedCounter] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
				return tmp;
			}
		} else {
			// Reached when c3 is '=' but c4 is not, or when either is neither padding nor an
			// alphabet character.
			return null;
		}
	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	private static boolean isPadding(char octet) {
		return octet == paddingChar;
	}

	private static boolean isBase64Char(char octet) {
		// The range check keeps chars of 128 and above from indexing past the decode table.
		return octet < '\200' && decodeTable[octet] != -1;
	}

	// Compacts non-whitespace chars to the front of the array and returns their count
	private static int stripWhitespace(char data[]) {
		int newSize = 0;
		if (data != null) {
			for (int index = 0; index < data.length; index++) {
				char element = data[index];
				if (!isWhitespace(element))
					data[newSize++] = element;
			}

		}
		return newSize;
	}

	private static byte decodeTable[];
	private static char encodeTable[];

	static {
		// Codes left at -1 count as invalid in isBase64Char, '=' included, so padding is
		// recognized only through isPadding.
		decodeTable = new byte[128];
		encodeTable = new char[64];
		for (int i = 0; i < 128; i++)
			decodeTable[i] = -1;

		for (int zIndex = 90; zIndex >= 65; zIndex--)
			decodeTable[zIndex] = (byte) (zIndex - 65);

		for (int zIndex = 122; zIndex >= 97; zIndex--)
			decodeTable[zIndex] = (byte) ((zIndex - 97) + 26);

		for (int zIndex = 57; zIndex >= 48; zIndex--)
			decodeTable[zIndex] = (byte) ((zIndex - 48) + 52);

		decodeTable[43] = 62;
		decodeTable[47] = 63;
		char character = 65;
		for (int i = 0; i <= 25; i++)
			encodeTable[i] = character++;

		character = 97;
		int i = 26;
		while (i <= 51) {
			encodeTable[i++] = character++;
		}
		character = 48;
		for (i = 52; i <= 61;)
			encodeTable[i++] = character++;

		encodeTable[62] = 43;
		encodeTable[63] = 47;
	}
}
