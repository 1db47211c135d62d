/*
 * Integer codes for preset banner positions, passed as positionCode to banner placement.
 */
package com.wellevex.ad.sdk;

/**
 * AdView位置常量
 */
public interface AdPosition {

    int Top = 0;

    int Bottom = 1;

    int TopLeft = 2;

    int TopRight = 3;

    int BottomLeft = 4;

    int BottomRight = 5;

    int Center = 6;

}
