/*
 * Lists device brands as constants, plus COMMON_DEFAULT.
 */
package com.tormerel.dental.camera.model;

public enum DeviceBrandEnum {
    COMMON_DEFAULT,
    HUAWEI,
    HONOR,
    REDMI,
    VIVO,
    XIAOMI,
    OPPO,
    MEIZU
}
