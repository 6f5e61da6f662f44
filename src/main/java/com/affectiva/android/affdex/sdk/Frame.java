package com.affectiva.android.affdex.sdk;

import android.graphics.Bitmap;

/**
 * An image handed to a detector: either raw bytes in a known color format or an Android Bitmap.
 */
public abstract class Frame {
    public enum COLOR_FORMAT {
        /**
         * Four bytes per pixel: red, green, blue, alpha.
         */
        RGBA,
        /**
         * The camera preview format: a full-size Y plane, then interleaved V and U at quarter size.
         */
        YUV_NV21,
        /**
         * A full-size Y plane, then interleaved U and V at quarter size.
         */
        YUV_NV12,
        /**
         * A full-size Y plane, then the U plane and the V plane at quarter size.
         */
        YUV_I420
    }

    /**
     * How far the image must be turned clockwise to stand upright.
     */
    public enum ROTATE {
        NO_ROTATION,
        BY_90_CW,
        BY_180,
        BY_90_CCW;

        /**
         * Any multiple of 90 degrees, so 450 gives BY_90_CW.
         */
        public static ROTATE fromDegrees(int degrees) {
            return values()[(degrees / 90) % 4];
        }
    }

    private ROTATE targetRotation = ROTATE.NO_ROTATION;

    public ROTATE getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(ROTATE targetRotation) {
        this.targetRotation = targetRotation;
    }

    public static class ByteArrayFrame extends Frame {
        private final byte[] byteArray;
        private final int width;
        private final int height;
        private final COLOR_FORMAT colorFormat;

        public ByteArrayFrame(byte[] byteArray, int width, int height, COLOR_FORMAT colorFormat) {
            this.byteArray = byteArray;
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
        }

        public byte[] getByteArray() {
            return byteArray;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public COLOR_FORMAT getColorFormat() {
            return colorFormat;
        }
    }

    public static class BitmapFrame extends Frame {
        private final Bitmap bitmap;

        public BitmapFrame(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Copies the pixels into a new RGBA frame with the same target rotation.
         */
        public ByteArrayFrame toByteArrayFrame() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            byte[] rgba = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; i++) {
                rgba[i * 4] = (byte) (pixels[i] >> 16);
                rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
                rgba[i * 4 + 2] = (byte) pixels[i];
                rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
            }

            ByteArrayFrame frame = new ByteArrayFrame(rgba, width, height, COLOR_FORMAT.RGBA);
            frame.setTargetRotation(getTargetRotation());
            return frame;
        }
    }
}
