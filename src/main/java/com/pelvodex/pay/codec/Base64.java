package com.pelvodex.pay.codec;

/**
 * base64编码解码类
 *
 */
public final class Base64 {
	private static final char[] encodeTable = new char[64];

	private static final byte[] decodeTable = new byte[128];

	static {
		for (int i = 0; i < 128; i++) {
			decodeTable[i] = (byte) -1;
		}
		for (int i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (char) ('A' + i);
		}
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (char) ('a' + j);
		}
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (char) ('0' + j);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';

	}

	private static boolean isWhitespace(char c) {
		return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
	}

	private static boolean isPadding(char c) {
		return (c == '=');
	}

	private static boolean isBase64Char(char c) {
		return (c < 128) && (decodeTable[c] != -1);
	}

	private static int stripWhitespace(char[] data) {
		int pos = 0;

		if (data != null) {
			int end = data.length;
			for (int i = 0; i < end; i++) {
				if (!isWhitespace(data[i])) {
					data[pos++] = data[i];
				}
			}
		}
		return pos;
	}

	/**
	 * 将字节数组按照base64进行编码
	 *
	 */
	public static String encode(byte[] data) {

		if (data == null) {
			return null;
		} else if (data.length == 0) {
			return "";
		}

		int j = 0;
		int rest = (data.length * 8) % 24;
		int triplets = (data.length * 8) / 24;
		int chars = triplets;

		if (rest != 0) {
			chars += 1;
		}

		char[] out = new char[chars * 4];

		int temp;
		byte b1;
		byte b2;
		byte b3;
		byte d1;
		byte d2;
		byte d3;
		byte d4;

		for (int i = 0; i < triplets; i++) {
			b1 = data[j++];
			b2 = data[j++];
			b3 = data[j++];
			d4 = (byte) (b2 & 0x0f);
			d1 = (byte) (b1 & 3);

			temp = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);

			d2 = ((b2 & 0xffffff80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);

			d3 = ((b3 & 0xffffff80) == 0) ? (byte) (b3 >> 6) : (byte) ((b3 >> 6) ^ 0xfc);

			out[i * 4] = encodeTable[temp];
			out[i * 4 + 1] = encodeTable[(d1 << 4) | d2];
			out[i * 4 + 2] = encodeTable[(d4 << 2) | d3];
			out[i * 4 + 3] = encodeTable[b3 & 0x3f];

		}

		switch (rest) {
		case 8:
			b1 = data[j];
			d1 = (byte) (b1 & 3);

			temp = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);

			out[out.length - 4] = encodeTable[temp];
			out[out.length - 3] = encodeTable[d1 << 4];
			out[out.length - 2] = '=';
			out[out.length - 1] = '=';
			break;
		case 16:
			b1 = data[j++];
			b2 = data[j++];
			d1 = (byte) (b1 & 3);
			d4 = (byte) (b2 & 0x0f);

			temp = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);

			d2 = ((b2 & 0xffffff80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);

			out[out.length - 4] = encodeTable[temp];
			out[out.length - 3] = encodeTable[(d1 << 4) | d2];
			out[out.length - 2] = encodeTable[d4 << 2];
			out[out.length - 1] = '=';
			break;
		}

		return new String(out);

	}

	/**
	 * 将base64格式的字符串解码
	 *
	 */
	public static byte[] decode(String value) {
		if (value != null) {
			byte[] out = null;
			char[] data = value.toCharArray();

			int len = stripWhitespace(data);

			if ((len % 4) != 0) {
				return null;// should be divisible by four
			}

			int divisible = (len / 4);

			if (divisible == 0) {
				return new byte[0];
			}

			int length = divisible * 3;

			int end = divisible - 1;
			byte b1;
			byte b2;
			byte b3;
			byte b4;

			out = new byte[length];
			int j = 0, i, k;

			for (i = 0, k = 0; i < end; i++) {
				char d11 = data[k++];
				char d22 = data[k++];
				char d33 = data[k++];
				char d44 = data[k++];
				if (!isBase64Char(d11) || !isBase64Char(d22) || !isBase64Char(d33) || !isBase64Char(d44)) {
					return null;
				}

				b1 = decodeTable[d11];
				b2 = decodeTable[d22];
				b3 = decodeTable[d33];
				b4 = decodeTable[d44];
				out[j++] = (byte) ((b1 << 2) | (b2 >> 4));
				out[j++] = (byte) ((b2 << 4) | ((b3 >> 2) & 0xf));
				out[j++] = (byte) ((b3 << 6) | (b4));
			}

			char d1a = data[k++];
			char d2a = data[k++];
			if (!isBase64Char(d1a) || !isBase64Char(d2a)) {
				return null;
			}

			b1 = decodeTable[d1a];
			b2 = decodeTable[d2a];

			char d3a = data[k++];
			char d4a = data[k++];

			if (!isBase64Char(d3a) || !isBase64Char(d4a)) {
				if (isPadding(d3a) && isPadding(d4a)) {
					if ((b2 & 0xf) != 0) {
						return null;
					}

					byte[] tmp = new byte[i * 3 + 1];
					System.arraycopy(out, 0, tmp, 0, i * 3);
					tmp[j] = (byte) ((b1 << 2) | (b2 >> 4));
					return tmp;
				} else if (!isPadding(d3a) && isPadding(d4a)) {
					b3 = decodeTable[d3a];
					if ((b3 & 3) != 0) {
						return null;
					}

					byte[] tmp = new byte[i * 3 + 2];
					System.arraycopy(out, 0, tmp, 0, i * 3);
					tmp[j++] = (byte) ((b1 << 2) | (b2 >> 4));
					tmp[j] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
					return tmp;
				} else {

					return null;
				}
			} else { // No PAD e.g 3cQl
				b3 = decodeTable[d3a];
				b4 = decodeTable[d4a];
				out[j++] = (byte) ((b1 << 2) | (b2 >> 4));
				out[j++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
				out[j++] = (byte) ((b3 << 6) | b4);
			}

			return out;
		}
		return null;
	}
}
