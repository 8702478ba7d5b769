package bytes.buffer;

/**
 * A collection of bytes in memory: a circularly-linked list of segments, starting at
 * {@code head}, holding {@code size} bytes in total.
 */
final class Buffer2 {
  Segment head;
  long size;
}
