package com.soldenor.wdxuexi;

/**
 * 构建配置（没有 Gradle，手写）：功能开关 1 打开，0 关闭
 */
public final class BuildConfig {
    public static final int INNER_VERSION_CODE = 1;

    public static final int SWITCH_WX_SHARE = 1;
    public static final int SWITCH_FACE = 1;
    public static final int SWITCH_J_PUSH = 1;
    public static final int SWITCH_CHANGE_ENTERPRISE = 1;
}
