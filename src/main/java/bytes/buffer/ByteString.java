package bytes.buffer;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An immutable sequence of bytes.
 */
class ByteString {
  static final char[] HEX_DIGITS =
      { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  final byte[] data;
  transient int hash; // Lazily computed; 0 if unknown.

  ByteString(byte[] data) {
    this.data = data; // Trusted internal constructor doesn't clone data.
  }

  /** Constructs a new {@code String} by decoding the bytes as UTF-8. */
  public String utf8() {
    return new String(data, Charset.forName("UTF-8"));
  }

  /** Returns this byte string encoded as Base64. */
  public String base64() {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  /** Returns this byte string encoded in hexadecimal. */
  public String hex() {
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  /** Returns a byte string equal to this with ASCII {@code A-Z} in lowercase. */
  public ByteString toAsciiLowercase() {
    byte[] lowercase = data.clone();
    for (int i = 0; i < lowercase.length; i++) {
      byte c = lowercase[i];
      if (c >= 'A' && c <= 'Z') lowercase[i] = (byte) (c - ('A' - 'a'));
    }
    return new ByteString(lowercase);
  }

  /** Returns a byte string equal to this with ASCII {@code a-z} in uppercase. */
  public ByteString toAsciiUppercase() {
    byte[] uppercase = data.clone();
    for (int i = 0; i < uppercase.length; i++) {
      byte c = uppercase[i];
      if (c >= 'a' && c <= 'z') uppercase[i] = (byte) (c - ('a' - 'A'));
    }
    return new ByteString(uppercase);
  }

  /** Returns a byte string that keeps its own copy of the bytes. */
  public ByteString unmodifiable() {
    return new ByteString(data.clone());
  }

  /** Returns a byte string with the bytes of this in reverse order. */
  public ByteString reverse() {
    byte[] reversed = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      reversed[i] = data[data.length - 1 - i];
    }
    return new ByteString(reversed);
  }

  /** Returns a byte string that is a substring of this byte string. */
  public ByteString substring(int beginIndex, int endIndex) {
    if (beginIndex < 0) throw new IllegalArgumentException("beginIndex < 0");
    if (endIndex > data.length) {
      throw new IllegalArgumentException("endIndex > length(" + data.length + ")");
    }
    int subLen = endIndex - beginIndex;
    if (subLen < 0) throw new IllegalArgumentException("endIndex < beginIndex");
    if ((beginIndex == 0) && (endIndex == data.length)) return this;
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  /** Returns the byte at {@code pos}. */
  public byte getByte(int pos) {
    return data[pos];
  }

  /** Returns the number of bytes in this ByteString. */
  public int size() {
    return data.length;
  }

  /** Returns a byte array containing a copy of the bytes in this {@code ByteString}. */
  public byte[] toByteArray() {
    return data.clone();
  }

  /** Appends the bytes of this to {@code buffer}, sharing the array. */
  void write(Buffer2 buffer) {
    Segment segment = new Segment(data, 0, data.length);
    if (buffer.head == null) {
      buffer.head = segment.next = segment.prev = segment;
    } else {
      buffer.head.prev.insertAfter(segment);
    }
    buffer.size += data.length;
  }

  /**
   * Returns true if the bytes of this in {@code [offset..offset+byteCount)} equal the bytes of
   * {@code other} in {@code [otherOffset..otherOffset+byteCount)}.
   */
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    return other.rangeEquals(otherOffset, this.data, offset, byteCount);
  }

  /**
   * Returns true if the bytes of this in {@code [offset..offset+byteCount)} equal the bytes of
   * {@code other} in {@code [otherOffset..otherOffset+byteCount)}.
   */
  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    return o instanceof ByteString
        && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override public int hashCode() {
    int result = hash;
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  @Override public String toString() {
    return "[size=" + data.length + " hex=" + hex() + "]";
  }
}
