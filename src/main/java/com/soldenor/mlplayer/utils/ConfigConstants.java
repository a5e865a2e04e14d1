/*
 * Builds the Fresco image pipeline configuration: a bitmap memory cache sized from the heap limit,
 * plus two disk caches, one for normal images and one for small ones. getImagePipelineConfig
 * creates this configuration on its first call and keeps it in a static field for later calls.
 * getImageDecodeOptions supplies decode options on its own and does not use that field.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;

/**
 * Fresco配置
 */
public class ConfigConstants {

    private static final String IMAGE_PIPELINE_CACHE_DIR = "fresco_normal";  // 存储普通图片的目录名
    private static final String IMAGE_PIPELINE_SMALL_CACHE_DIR = "fresco_small"; // 存储thumbnail文件的目录名

    /**
     * Disk limits step down as free space shrinks: 50, 30 and 10 MB for normal images, and 20, 10
     * and 5 MB for small ones.
     */
    public static final int MAX_DISK_CACHE_SIZE = 50 * ByteConstants.MB;
    /**
     * The long from maxMemory is narrowed to int, so this expects a heap limit below
     * Integer.MAX_VALUE bytes.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime()
            .maxMemory();
    /**
     * A quarter of the heap limit, e.g. a 256 MB heap gives 64 MB; the same figure also caps the
     * bytes waiting for eviction.
     */
    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;

    public static final int MAX_DISK_CACHE_LOW_SIZE = 30 * ByteConstants.MB;  // SD卡空间过低时允许占用的磁盘缓存大小
    public static final int MAX_DISK_CACHE_VERYLOW_SIZE = 10 * ByteConstants.MB;  // SD卡空间严重过低时允许占用的磁盘缓存大小

    public static final int MAX_SMALL_DISK_CACHE_SIZE = 20 * ByteConstants.MB;  // thumbnails允许占用的磁盘缓存大小
    public static final int MAX_SMALL_DISK_LOW_CACHE_SIZE = 10 * ByteConstants.MB;  // SD卡空间过低时允许占用的磁盘缓存大小
    public static final int MAX_SMALL_DISK_VERYLOW_CACHE_SIZE = 5 * ByteConstants.MB;  // SD卡空间严重过低时允许占用的磁盘缓存大小

    /**
     * Set by the first getImagePipelineConfig call and returned as is afterwards.
     */
    private static ImagePipelineConfig sImagePipelineConfig;

    private ConfigConstants() {

    }

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        // Built only once, so the configuration carries the context from the first call and later
        // context arguments are ignored.
        if (sImagePipelineConfig == null) {
            sImagePipelineConfig = configureCaches(context);
        }
        return sImagePipelineConfig;
    }

    private static ImagePipelineConfig configureCaches(Context context) {
        // Counts and the per-image size are Integer.MAX_VALUE, so only the two byte totals
        // actually bound the memory cache.
        final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
                ConfigConstants.MAX_MEMORY_CACHE_SIZE,// 内存缓存中总图片的最大大小,以字节为单位。
                Integer.MAX_VALUE,  // 内存缓存中图片的最大数量。
                ConfigConstants.MAX_MEMORY_CACHE_SIZE, // 内存缓存中准备清除但尚未被删除的总图片的最大大小,以字节为单位。
                Integer.MAX_VALUE, // 内存缓存中准备清除的总图片的最大数量。
                Integer.MAX_VALUE); // 内存缓存中单个图片的最大大小。
        // Hands out the same params object on every request, so the limits stay fixed for the life
        // of the process.
        Supplier<MemoryCacheParams> bitmapCacheParamsSupplier = new Supplier<MemoryCacheParams>() {
            public MemoryCacheParams get() {
                return bitmapCacheParams;
            }
        };

        // 小图缓存
        DiskCacheConfig diskSmallCacheConfig = DiskCacheConfig.newBuilder(context).setBaseDirectoryPath(FileUtils.getImageCacheDir())   // 缓存图片基路径
                .setBaseDirectoryName(IMAGE_PIPELINE_SMALL_CACHE_DIR)        // 文件夹名
                .setMaxCacheSize(MAX_SMALL_DISK_CACHE_SIZE)     // 默认缓存的最大大小
                .setMaxCacheSizeOnLowDiskSpace(MAX_SMALL_DISK_LOW_CACHE_SIZE)   // 缓存的最大大小, 低磁盘空间设备
                .setMaxCacheSizeOnVeryLowDiskSpace(MAX_SMALL_DISK_VERYLOW_CACHE_SIZE) // 缓存的最大大小, 极低磁盘空间的设备
                .build();
        // 普通缓存
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context).setBaseDirectoryPath(FileUtils.getImageCacheDir())   // 缓存图片基路径
                .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR)        // 文件夹名
                .setMaxCacheSize(MAX_DISK_CACHE_SIZE)     // 默认缓存的最大大小
                .setMaxCacheSizeOnLowDiskSpace(MAX_DISK_CACHE_LOW_SIZE)   // 缓存的最大大小, 低磁盘空间设备
                .setMaxCacheSizeOnVeryLowDiskSpace(MAX_DISK_CACHE_VERYLOW_SIZE) // 缓存的最大大小, 极低磁盘空间的设备
                .build();

        // Combines the fixed memory supplier with the two disk configs above; both caches use
        // FileUtils' base path and differ only in folder name and limits.
        return ImagePipelineConfig
                .newBuilder(context)
                .setBitmapMemoryCacheParamsSupplier(bitmapCacheParamsSupplier)
                .setMainDiskCacheConfig(    // 普通图片磁盘缓存配置
                        diskCacheConfig
                )
                .setSmallImageDiskCacheConfig(  // 小图磁盘缓存配置
                        diskSmallCacheConfig
                )
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY) // 图片数据放在 ByteBuffer 中，不依赖 native 库
                .setDownsampleEnabled(true) // 采样
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig()) // 支持图片进行加载过程中渐进式的显示
                .build();
    }

    /**
     * 返回ImageDecodeOptions
     */
    public static ImageDecodeOptions getImageDecodeOptions() {
        // A new options object is built on every call; nothing is kept.
        ImageDecodeOptionsBuilder builder = ImageDecodeOptions.newBuilder();
        // Animated images use their last frame, not the first, as the preview.
        builder.setUseLastFrameForPreview(true);
        return builder.build();
    }
}
