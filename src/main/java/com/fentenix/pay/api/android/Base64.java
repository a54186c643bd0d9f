/*
 * Base64 encoding and decoding with the standard alphabet, using two lookup tables filled once in
 * the static initializer. decodeBase64 drops every byte that is neither an alphabet character nor
 * '=' and decodes the rest in groups of four characters. encodeBase64 turns each three input bytes
 * into four characters, pads the tail with '=', and can optionally insert CRLF after every 76
 * output characters. decode(String) decodes twice, discarding the first 40 characters of the
 * intermediate text, and isArrayByteBase64 validates input while ignoring whitespace.
 */
package com.fentenix.pay.api.android;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Base64 {
  /**
   * getBytes uses the platform default charset. For ASCII-compatible charsets this gives the two
   * bytes CR and LF.
   */
  private static byte[] lineSeparator = "\r\n".getBytes();

  private static byte[] decodeTable;
  private static byte[] encodeTable;

  static {
    // Indexed by character value, with -1 meaning not in the alphabet. For example, 'A' maps to 0,
    // 'a' to 26, '0' to 52, '+' to 62 and '/' to 63.
    decodeTable = new byte[255];
    Arrays.fill(decodeTable, (byte) -1);
    for (int i = 'Z'; i >= 'A'; i--)
      decodeTable[i] = (byte) (i - 'A');
    for (int i = 'z'; i >= 'a'; i--)
      decodeTable[i] = (byte) (i - 'a' + 26);
    for (int i = '9'; i >= '0'; i--)
      decodeTable[i] = (byte) (i - '0' + 52);
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;

    // The inverse of decodeTable: it maps each 6-bit value from 0 to 63 to its character.
    encodeTable = new byte[64];
    for (int i = 0; i <= 25; i++)
      encodeTable[i] = (byte) ('A' + i);
    for (int i = 0, j = 26; i <= 25; i++, j++)
      encodeTable[j] = (byte) ('a' + i);
    for (int i = 0, j = 52; i <= 9; i++, j++)
      encodeTable[j] = (byte) ('0' + i);
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  private static boolean isBase64Char(byte data) {
    // The data >= 0 test runs first, so a negative byte never indexes the table. '=' is accepted
    // so that padding survives the filter in decodeBase64.
    return (data == (byte) '=') || (data >= 0 && decodeTable[data] != -1);
  }

  public static String decode(String data) throws UnsupportedEncodingException {
    String decodeData = "";
    // Input shorter than 40 characters returns "" without decoding. Otherwise the whole text is
    // decoded once into a platform-charset string, its first 40 characters are dropped, and the
    // remainder is decoded again.
    if(data.length()<40)
        return decodeData;
    try{
        String firstPass = new String(Base64.decode(data.getBytes("UTF-8")));
        String payload = firstPass.substring(40, firstPass.length());
        decodeData = new String(Base64.decode(payload.getBytes("UTF-8")));
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return decodeData;
  }
  
  public static byte[] decode(byte[] data) {
    return decodeBase64(data);
  }

  public static byte[] decodeBase64(byte[] data) {
    int i = 0;
    // Copies only alphabet characters and '=' into a compact array, so line breaks and spaces are
    // skipped; for example, "TWFu\r\n" is decoded as "TWFu".
    byte[] temp = new byte[data.length];
    int tempLen = 0;
    for (i = 0; i < data.length; i++) {
      if (isBase64Char(data[i])) {
        temp[tempLen++] = data[i];
      }
    }
    byte[] encodeData = new byte[tempLen];
    System.arraycopy(temp, 0, encodeData, 0, tempLen);

    if (encodeData.length == 0) {
      return new byte[0];
    }
    // Only complete groups of four characters are decoded; leftover characters at the end are
    // ignored.
    int numberQuadruple = encodeData.length / 4;
    byte decodeData[] = null;

    // The output size is the count of characters before any trailing '=' minus one per group. For
    // example, "TWFu" gives 4 - 1 = 3 bytes and "TQ==" gives 2 - 1 = 1 byte. Input made up only of
    // '=' returns an empty array.
    i = encodeData.length;
    while (true) {
      if (encodeData[i - 1] != '=') {
        decodeData = new byte[i - numberQuadruple];
        break;
      }
      i--;
      if (i == 0) {
        return new byte[0];
      }
    }
    int index = 0;
    for (i = 0; i < numberQuadruple; i++) {
      int j = i << 2;
      byte d3 = encodeData[j + 2];
      byte d4 = encodeData[j + 3];
      byte d1 = decodeTable[encodeData[j]];
      byte d2 = decodeTable[encodeData[j + 1]];
      // d3 and d4 still hold raw characters here, so they are compared with '=' before the table
      // lookup. A full group yields three bytes: "TWFu" gives 19, 22, 5 and 46, which become 77,
      // 97 and 110 ("Man"). '=' in the third position yields one byte and '=' in the fourth yields
      // two.
      if ((d3 != '=') && (d4 != '=')) {
        d3 = decodeTable[d3];
        d4 = decodeTable[d4];

        decodeData[index] = (byte) ((d1 << 2) | (d2 >> 4));
        decodeData[index + 1] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
        decodeData[index + 2] = (byte) ((d3 << 6) | d4);
      } else if (d3 == '=') {
        decodeData[index] = (byte) ((d1 << 2) | (d2 >> 4));
      } else if (d4 == '=') {
        d3 = decodeTable[d3];
        decodeData[index] = (byte) ((d1 << 2) | (d2 >> 4));
        decodeData[index + 1] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
      }
      index += 3;
    }
    return decodeData;
  }

  public static byte[] encode(byte[] data) {
    return encodeBase64(data, false);
  }

  public static byte[] encodeBase64(byte[] data) {
    return encodeBase64(data, false);
  }

  public static byte[] encodeBase64(byte[] data, boolean isChunked) {
    // The remainder in bits is always 0, 8 or 16. For example, 5 bytes are 40 bits: one full
    // triplet, a 16-bit remainder, and (1 + 1) * 4 = 8 output characters.
    int lengthDataBits = data.length << 3;

    int fewerThan24bits = lengthDataBits % 24;
    int numberTriplets = lengthDataBits / 24;

    byte encodedData[] = null;
    int encodedDataLength = 0;
    int nbrChunks = 0;

    if (fewerThan24bits != 0)
      encodedDataLength = (numberTriplets + 1) << 2;
    else
      encodedDataLength = numberTriplets << 2;

    if (isChunked) {
      // One separator is added per started 76-character line; the 8 characters above give ceil(8 /
      // 76) = 1 separator and 10 bytes in total.
      nbrChunks = (lineSeparator.length == 0 ? 0 : (int) Math.ceil((float) encodedDataLength / 76));
      encodedDataLength += lineSeparator.length * nbrChunks;
    }

    encodedData = new byte[encodedDataLength];

    byte k;
    byte l;
    byte b1;
    byte b2;
    byte b3;

    int i = 0;
    int encodedIndex = 0;
    int nextSeparatorIndex = 76;
    int chunksSoFar = 0;

    for (i = 0; i < numberTriplets; i++) {
      b1 = data[i * 3];
      b2 = data[i * 3 + 1];
      b3 = data[i * 3 + 2];

      l = (byte) (b2 & 0xf);
      k = (byte) (b1 & 0x3);

      // Right-shifting a negative byte copies its sign bit into the high bits. The XOR clears
      // those copied bits so the index stays between 0 and 63. For example, 0xFF >> 2 is -1, and
      // -1 ^ 0xC0 gives 63.
      byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ (byte) 0xc0);
      byte val2 = ((b2 & -128) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ (byte) 0xf0);
      byte val3 = ((b3 & -128) == 0) ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ (byte) 0xfc);

      encodedData[encodedIndex] = encodeTable[val1];
      // k carries the low 2 bits of b1 into the top of the second character, and l carries the low
      // 4 bits of b2 into the third character.
      encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
      encodedData[encodedIndex + 2] = encodeTable[(l << 2) | val3];
      encodedData[encodedIndex + 3] = encodeTable[b3 & 0x3f];
      encodedIndex += 4;

      // If line chunk requested and appropriate length is reached, insert
      // separator
      if (isChunked && (encodedIndex == nextSeparatorIndex)) {
        // Insert the current separator
        System.arraycopy(lineSeparator, 0, encodedData, encodedIndex, lineSeparator.length);
        chunksSoFar++;
        // Increment index of next chunk separator
        nextSeparatorIndex = (chunksSoFar + 1) * 76 + (chunksSoFar * lineSeparator.length);
        encodedIndex += lineSeparator.length;
      }
    }
    // i now points at the first input byte not covered by a full triplet.
    i *= 3;

    // One leftover byte gives two characters plus "=="; two leftover bytes give three characters
    // plus "=".
    if (fewerThan24bits == 8) {
      b1 = data[i];
      k = (byte) (b1 & 0x3);
      byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ (byte) 0xc0);
      encodedData[encodedIndex] = encodeTable[val1];
      encodedData[encodedIndex + 1] = encodeTable[k << 4];
      encodedData[encodedIndex + 2] = (byte) '=';
      encodedData[encodedIndex + 3] = (byte) '=';
    } else if (fewerThan24bits == 16) {
      b1 = data[i];
      b2 = data[i + 1];
      l = (byte) (b2 & 0x0f);
      k = (byte) (b1 & 0x03);

      byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ (byte) 0xc0);
      byte val2 = ((b2 & -128) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ (byte) 0xf0);

      encodedData[encodedIndex] = encodeTable[val1];
      encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
      encodedData[encodedIndex + 2] = encodeTable[l << 2];
      encodedData[encodedIndex + 3] = (byte) '=';
    }

    if (isChunked) {
      // If the last line ends at the end of data, we don't have to add a
      // line marker at the end
      if (chunksSoFar < nbrChunks)
        System.arraycopy(lineSeparator, 0, encodedData, encodedDataLength - lineSeparator.length,
                lineSeparator.length);
    }
    return encodedData;
  }

  public static byte[] encodeBase64Chunked(byte[] data) {
    return encodeBase64(data, true);
  }

  /**
   * Tab, LF, CR and space are skipped; empty or all-whitespace input returns true. Otherwise every
   * remaining byte must be an alphabet character or '='. Length and the position of padding are
   * not checked.
   */
  public static boolean isArrayByteBase64(byte[] data) {
    byte[] octects = new byte[data.length];
    int octectLen = 0;
    byte b;
    for (int i = 0; i < data.length; i++) {
      b = data[i];
      switch (b) {
        case 9:
        case 10:
        case 13:
        case 32:
          break;
        default:
          octects[octectLen++] = data[i];
          break;
      }
    }
    byte[] baseData = new byte[octectLen];
    System.arraycopy(octects, 0, baseData, 0, octectLen);
    long slen = baseData.length;
    if (slen == 0) {
      return true;
    }

    for (int i = 0; i < slen; i++) {
      if (!isBase64Char(baseData[i])) {
        return false;
      }
    }

    return true;

  }

  public static void main(String[] args) {
    try {
      // Runs decode(String) on a fixed sample and prints the result. An encoding exception is
      // printed, not rethrown.
      System.out.println(Base64.decode("N0U0MDA5RjkwRjJBMUNCREMwOEJEMEQ5QzBGMDdGOEIyMDkyNDU3Qk1UVTJPVGN5TnpnMU16RTNOak0yTlRVMk1Ea3JNVGMxTlRrME9URTFPREEwT1RZeU1URXhORFF3TnprMk9EZ3pORFUxTmpBM05UYzFPVEk1"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }
}
