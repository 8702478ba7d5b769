package bytes.buffer;

import java.util.Arrays;

/**
 * A ByteString that's represented internally as an array of segments, each of
 * which is a byte array.
 */
final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;

  /**
   * A map of the segments in {@code segments}. This array has twice as many
   * elements as {@code segments}. The first half holds the end offset of each
   * segment within this byte string. The second half holds the position at
   * which each segment's data starts in its byte array.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer2 buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];
    offset = 0;
    int segmentCount2 = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      this.segments[segmentCount2] = s.data;
      offset += s.limit - s.pos;
      // Despite sharing more bytes, only report having up to byteCount.
      // Truncation is necessary if we're sharing the head segment.
      directory[segmentCount2] = Math.min(offset, byteCount);
      directory[segmentCount + segmentCount2] = s.pos;
      s.shared = true;
      segmentCount2++;
    }
  }

  private ByteString asByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String utf8() {
    return asByteString().utf8();
  }

  @Override public String base64() {
    return asByteString().base64();
  }

  @Override public ByteString toAsciiLowercase() {
    return asByteString().toAsciiLowercase();
  }

  @Override public ByteString toAsciiUppercase() {
    return asByteString().toAsciiUppercase();
  }

  @Override public ByteString unmodifiable() {
    return asByteString().unmodifiable();
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (o instanceof ByteString) {
      ByteString s = (ByteString) o;
      if (s.size() == size() && rangeEquals(0, s, 0, size())) {
        return true;
      }
    }
    return false;
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString reverse() {
    return asByteString().reverse();
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentCount = segments.length;
    for (int s = 0, pos = 0; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentStartPos = directory[s];
      int segmentSize = nextSegmentStartPos - pos;
      System.arraycopy(segments[s], segmentPos, result, pos, segmentSize);
      pos += segmentSize;
    }
    return result;
  }

  @Override public int hashCode() {
    int result = hash;
    if (result != 0) return result;

    result = 1;
    int segmentCount = segments.length;
    for (int s = 0, pos = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextSegmentStartPos = directory[s];
      int segmentSize = nextSegmentStartPos - pos;
      pos += segmentSize;
      for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
        result = result * 31 + segment[i];
      }
    }
    hash = result;
    return result;
  }

  @Override public String hex() {
    return asByteString().hex();
  }

  @Override public String toString() {
    return asByteString().toString();
  }

  /** Returns the index of the segment that contains the byte at {@code pos}. */
  private int segmentIndex(int pos) {
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return asByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1L);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override void write(Buffer2 buffer) {
    int s = 0;
    int pos = 0;
    for (int segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentStartPos = directory[s];

      Segment segment = new Segment(segments[s], segmentPos, segmentPos + nextSegmentStartPos - pos);
      if (buffer.head == null) {
        buffer.head = segment.next = segment.prev = segment;
      } else {
        buffer.head.prev.insertAfter(segment);
      }
      pos = nextSegmentStartPos;
    }
    buffer.size += pos;
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;

    // Go segment-by-segment through this segmented byte string, comparing each
    // segment to the corresponding bytes in the other byte string.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = directory[s] - segmentOffset;

      // Intersect the [offset..offset+byteCount) and
      // [segmentOffset..segmentOffset+size) ranges.
      int count = (int) Math.min(byteCount, segmentOffset + segmentSize - offset);
      int segmentPos = directory[segments.length + s];
      int segmentLimit = segmentPos + offset - segmentOffset;
      if (!other.rangeEquals(otherOffset, segments[s], segmentLimit, count)) return false;

      offset += count;
      otherOffset += count;
      byteCount -= count;
    }

    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go segment-by-segment through this segmented byte string, comparing each
    // segment to the corresponding bytes in the other byte string.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = directory[s] - segmentOffset;

      // Intersect the [offset..offset+byteCount) and
      // [segmentOffset..segmentOffset+size) ranges.
      int count = (int) Math.min(byteCount, segmentOffset + segmentSize - offset);
      int segmentPos = directory[segments.length + s];
      int segmentLimit = segmentPos + offset - segmentOffset;
      if (!Util.arrayRangeEquals(segments[s], segmentLimit, other, otherOffset, count)) {
        return false;
      }

      offset += count;
      otherOffset += count;
      byteCount -= count;
    }

    return true;
  }
}
