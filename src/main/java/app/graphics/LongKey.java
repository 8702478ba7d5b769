package app.graphics;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Key wrapping one long. Equal values give equal keys, equal digest input and equal hash codes.
 */
public final class LongKey implements com.bumptech.glide.load.Key {

    private long value;

    public LongKey(final long value) {
        // Store value
        this.value = value;
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest) {
        // Convert value to byte array
        final byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();

        // Update message digest
        messageDigest.update(bytes);
    }

    @Override
    public boolean equals(Object other) {
        // Check if we're being compared to self
        if (this == other)
            return true;

        // Check whether the object has a compatible type
        if (!(other instanceof LongKey))
            return false;

        // Going to compare to another LongKey instance
        final LongKey casted = (LongKey) other;
        return !(value != casted.value);

    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, as Long.hashCode does, then times 31.
        return 31 * ((int)(value ^ (value >>> 32)));
    }
}
