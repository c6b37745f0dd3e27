/*
 * Rates device hardware in tiers and reports model, platform and storage facts. setMemoryClass
 * must run first: it stores the given memory class and combines it with the CPU core count and the
 * total RAM read from /proc/meminfo. It keeps the lowest of three ratings from 1 to 3, then lets a
 * fast CPU, read from sysfs, raise a middle rating. getLevel returns that stored tier, and 0
 * before any call. The model checks match Build.MODEL against fixed name lists, and the API checks
 * compare Build.VERSION.SDK_INT with 18.
 */
package com.elvaren.android.engine.base.common;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {

    /**
     * Last value passed to setMemoryClass; getMemoryLevel compares it against
     * MEDIUM_LEVEL_HARDWARE and HIGH_LEVEL_HARDWARE.
     */
    private static int memoryClass = 0;
    /**
     * Stays 0 until setMemoryClass runs; after that it is 1, 2 or 3.
     */
    private static int memoryLevel = 0;
    private static Boolean cachedState;

    public static void setMemoryClass(int memoryClass) {
        DeviceInfo.memoryClass = memoryClass;

        // The weakest resource decides the tier. Example: memory class 3000 gives 2, 8 cores give
        // 3 and 1800000 kB of RAM gives 2, so the minimum is 2.
        memoryLevel = Math.min(Math.min(getMemoryLevel(), getCpuCoreLevel()), getTotalMemLevel());

        // cpufreq reports kHz, so this raises tier 2 to 3 when CPU 0 peaks above 2 GHz; in the
        // example, 2200000 turns 2 into 3. A failed read returns 0 and never raises.
        if(2 == memoryLevel && 2000000L < getCpuMaxFreq()) {
            memoryLevel = 3;
        }
    }

    public static int getLevel() {
        return memoryLevel;
    }

    /**
     * Below 2048 gives 1, 2048 to 4095 gives 2, and 4096 or more gives 3.
     */
    private static int getMemoryLevel() {
        int level = 1;

        if(MEDIUM_LEVEL_HARDWARE > memoryClass) {
            level = 1;
        }
        else if(HIGH_LEVEL_HARDWARE > memoryClass) {
            level = 2;
        }
        else {
            level = 3;
        }

        return level;
    }

    /**
     * One core (or fewer) gives 1, two or three cores give 2, and four or more give 3.
     */
    public static int getCpuCoreLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        int level = 1;

        if(CORE_LEVEL_1 >= cores) {
            level = 1;
        }
        else if(CORE_LEVEL_2 > cores) {
            level = 2;
        }
        else {
            level = 3;
        }

        return level;
    }

    /**
     * Thresholds are in the same kB units as getTotalMemKb; a failed read yields 0 and so tier 1.
     */
    private static int getTotalMemLevel() {
        long totalMem = getTotalMemKb();
        int level = 1;

        if(TOTAL_MEM_LEVEL_1 > totalMem) {
            level = 1;
        }
        else if(TOTAL_MEM_LEVEL_2 > totalMem) {
            level = 2;
        }
        else {
            level = 3;
        }

        return level;
    }

    public static long getCpuMaxFreq() {
        String maxFreqString = "";
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            reader.close();

            // Keeps only the digit characters of the first line, so any text around the number is
            // dropped before parsing.
            for(int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);

                if('0' <= ch && '9' >= ch) {
                    maxFreqString += ch;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // An empty or unparsable digit string returns 0 instead of throwing.
        try {
            return Long.parseLong(maxFreqString);
        } catch(Exception e) {
            return 0;
        }
    }

    public static long getTotalMemKb() {
        String totalMemString = "";
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");

            String line = reader.readLine();
            reader.close();

            // Collects every digit on the first line, so a line such as "MemTotal: 1843200 kB"
            // becomes 1843200.
            for(int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);

                if('0' <= ch && '9' >= ch) {
                    totalMemString += ch;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Returns 0 when nothing numeric was read, which getTotalMemLevel treats as the lowest
        // tier.
        try {
            return Long.parseLong(totalMemString);
        } catch(Exception e) {
            return 0;
        }
    }

    public static boolean isLgLowEnd() {
        // String.matches needs the whole model to match, so each list entry acts as a
        // case-insensitive prefix: any model that starts with a listed name matches.
        return Build.MODEL.matches("(?i)("+LG_LOWEND+").*");
    }

    public static boolean isLgMidRange() {
        return Build.MODEL.matches("(?i)("+LG_MIDRANGE+").*");
    }

    public static boolean isLgF310() {
        return Build.MODEL.matches("(?i)("+LG_F310+").*");
    }

    public static boolean isIm870() {
        return Build.MODEL.matches("(?i)("+IM_870+").*");
    }

    public static boolean isIm850() {
        return Build.MODEL.matches("(?i)("+IM_850+").*");
    }

    public static boolean isIm860() {
        return Build.MODEL.matches("(?i)(" + IM_860 + ").*");
    }

    public static boolean isNexus() {
        return Build.MODEL.matches("(?i)(Nexus).*");
    }


    /**
     * True when the model starts with a name from any of the six LG or IM lists; EngineBase uses
     * this to turn off supportsFastPath.
     */
    public static boolean isSpecialDevice() {
        if(isLgLowEnd() || isLgMidRange() || isLgF310() || isIm870() || isIm850() || isIm860()) {
            return true;
        }
        return false;
    }

    public static boolean isNexusDevice() {
        return isNexus();
    }

    public static boolean hasApi18() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isSupportedApi() {
        return hasApi18Support();
    }


    public static boolean hasApi18Feature() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean hasApi18Support() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static int getSdkInt() {
    	return Build.VERSION.SDK_INT;
    }

    private static Boolean cached64Bit = null;

    /**
     * Reads the os.arch property once and caches whether it contains "64" for later calls.
     */
    public static boolean is64BitArch() {
        if (cached64Bit == null) {
            cached64Bit = System.getProperty("os.arch").contains("64");
        }
        return cached64Bit;
    }

    static public float getAvailableMegabytes(File file) {
        // API 18 and later use the long-returning StatFs getters; older releases use the int
        // getters, whose results are widened to long here before multiplying.
        if (getSdkInt() >= 18) {
            StatFs stat = new StatFs(file.getPath());
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            // Available bytes divided by 1048576; for example, 1000 blocks of 4096 bytes give
            // about 3.91 MB.
            return (availableBlocks * blockSize) / (1024f * 1024f);
        } else {
            StatFs stat = new StatFs(file.getPath());
            long availableBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            return (availableBlocks * blockSize) / (1024f * 1024f);
        }
    }

    public static boolean isSamsungSpecial() {
        if(Build.MODEL.matches("(?i)("+SAMSUNG_MODEL+").*")) {
            return true;
        }
        return false;
    }

    private static final String LG_LOWEND = "LG-E973|LG-E975|LG-E977|LG-E971|LG-E970|LG-LS970|" +
                                            "L-01E|LG-F180|LG-F180S|LG-F180K|LG-F180L";
    private static final String LG_MIDRANGE = "LG-F240S|LG-F240K|LG-F240L|LG-F220K|L-04E|LG_E985T|LG-E980|LG-E988|LG-E975";
    private static final String LG_F310 = "LG-F310L";
    private static final String IM_870 = "IM-A870S|IM-A870K|IM-A870L";
    private static final String IM_850 = "IM-A850S|IM-A850K|IM-A850L";
    private static final String IM_860 = "IM-A860S|IM-A860K|IM-A860L";

    private static final String SAMSUNG_MODEL = "SM-G850S|SM-G850K|SM-G850L|SM-G850A|SM-G8508S|" +
                                                "SM-J500M|SM-J500F|" + "SM-J510MN";

    /**
     * Thresholds for the value passed to setMemoryClass.
     */
    public static final int MEDIUM_LEVEL_HARDWARE  = 2048;
    public static final int HIGH_LEVEL_HARDWARE    = 4096;
    public static final int CORE_LEVEL_1           = 1;
    public static final int CORE_LEVEL_2           = 4;
    /**
     * Total-memory thresholds in kB, compared with getTotalMemKb.
     */
    public static final int TOTAL_MEM_LEVEL_1      = 1500000;
    public static final int TOTAL_MEM_LEVEL_2      = 2000000;
}
