package co.altaro.idinsights.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * General utility class for checking memory statistics on device
 */
public class Memory {
    /**
     * Determine if external memory is available
     *
     * @return True or False, depending if user has external memory or not
     */
    public static boolean externalMemoryAvailable() {
        // Only the mounted state counts. Read-only or removed storage reports false.
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Determine amount of available internal memory
     *
     * @return Formatted string with number of available memory
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Block count times block size is a long product, so multi-gigabyte volumes do not
        // overflow.
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Format number from bytes to Kb or Mb
     *
     * @param size Number to format
     * @return Formatted number as string
     */
    public static String formatSize(long size) {
        String suffix = null;

        // Scales by 1024 with integer division and stops at MB: 1536 gives "1KB", 5,000,000,000
        // gives "4,768MB", and 2 TB gives "2,097,152MB".
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right. Values under 1024 get no suffix, so
        // 512 stays "512".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Check for total internal memory on device
     *
     * @return Formatted string with total memory
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * Method used to determain if user has External storage
     * and if so, how much space there is left
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            // Callers get the literal "ERROR" instead of a size when external storage is not
            // mounted.
            return "ERROR";
        }
    }

    /**
     * Method used to determain if user has External storage
     * and if it so, how much total space there is
     */
    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return formatSize(totalBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Get all memory statistics
     *
     * @return All memory statistics at once
     */
    public static String toStrings() {
        // Builds one line per statistic. The external entries read "ERROR" when storage is not
        // mounted.
        StringBuilder sb = new StringBuilder();
        sb.append("Memory{");

        sb.append("\n");
        sb.append("externalMemoryAvailable(): " + externalMemoryAvailable());
        sb.append("\n");
        sb.append("getAvailableInternalMemorySize(): " + getAvailableInternalMemorySize());
        sb.append("\n");
        sb.append("getTotalInternalMemorySize(): " + getTotalInternalMemorySize());
        sb.append("\n");
        sb.append("getAvailableExternalMemorySize(): " + getAvailableExternalMemorySize());
        sb.append("\n");
        sb.append("getTotalExternalMemorySize(): " + getTotalExternalMemorySize());

        sb.append("\n}");
        return sb.toString();
    }
}
