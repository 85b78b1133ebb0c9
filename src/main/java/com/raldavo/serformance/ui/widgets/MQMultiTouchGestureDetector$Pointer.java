package com.raldavo.serformance.ui.widgets;

import android.graphics.PointF;

/**
 * Helper class representing a pointer
 */
class MQMultiTouchGestureDetector$Pointer extends PointF {}
