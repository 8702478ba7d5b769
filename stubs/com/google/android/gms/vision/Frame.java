/*
 * Stand-in for Google Play services vision's Frame (play-services-vision), which no registry here
 * serves. Only the members the app calls: a YUV (NV21) image buffer with its metadata.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The buffer as given; an NV21 buffer starts with its grey (Y) plane. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Metadata {
        private int format = -1;
        private int width;
        private int height;
        private int id;
        private int rotation;
        private long timestampMillis;

        public int getFormat() {
            return format;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public int getRotation() {
            return rotation;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class Builder {
        private final Metadata metadata = new Metadata();
        private ByteBuffer data;

        /**
         * This stub accepts any buffer size and format without checking them, unlike the vision
         * library, which throws IllegalArgumentException for a buffer smaller than width times
         * height.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            this.data = data;
            metadata.width = width;
            metadata.height = height;
            metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            metadata.id = id;
            return this;
        }

        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Frame build() {
            if (data == null)
                throw new IllegalStateException("Missing image data");
            Frame frame = new Frame();
            frame.data = data;
            frame.metadata.format = metadata.format;
            frame.metadata.width = metadata.width;
            frame.metadata.height = metadata.height;
            frame.metadata.id = metadata.id;
            frame.metadata.rotation = metadata.rotation;
            frame.metadata.timestampMillis = metadata.timestampMillis;
            return frame;
        }
    }
}
