/*
 * Describes one chart drawing object: its display name, numeric type code, line color and width,
 * optional level lines, periods and symbol, plus type-specific parameters that ObjectParams
 * decodes from a byte array and can encode back. The type code drives every helper here: the
 * static methods turn a code from 0 to 23 into a localized name, a drawable and a group name, and
 * isLevelBased flags the codes whose objects are treated as level-based. Codes outside 0 to 23
 * give "?" for names and -1 for the icon, so callers must handle those fallbacks.
 */
package com.raldavo.serformance.types;

import android.content.Context;
import android.content.res.Resources;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MQString;

import java.util.List;

/**
 * Object info.
 */
public class ObjectInfo {

    /**
     * One level line of a level-based object: a label, the numeric level value and the color,
     * width and style used to draw it. All fields are public and mutable.
     */
    public static class Level {

        public String name;
        public double level;
        public int color;
        public int width;
        public int style;

        public Level(String name, double level, int color, int width, int style) {
            this.name = name;
            this.level = level;
            this.color = color;
            this.width = width;
            this.style = style;
        }
    }

    public String name;
    public int type;
    public int color;
    public int width;
    public ObjectParams binaryParams;
    public List<Level> levels;
    public int[] periods;
    public String symbol;

    /**
     * The symbol MQString is read with toString before release is called on it, so these two steps
     * must stay in this order; a null symbol leaves the field null. The parameters bytes are
     * decoded according to type, so the same bytes can mean different things for different codes.
     */
    public ObjectInfo(String name, int type, int color, int width, byte[] parameters, List<Level> levels, MQString symbol, int[] periods) {
        this.name = name;
        this.type = type;
        this.color = color;
        this.width = width;
        this.levels = levels;
        this.symbol = symbol == null ? null : symbol.toString();
        if (symbol != null) {
            symbol.release();
        }
        this.periods = periods;
        this.binaryParams = ObjectParams.fromBytes(type, parameters);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Returns the parameters re-encoded by ObjectParams, or null when binaryParams is null, so
     * callers must check for null before sending or storing the bytes.
     */
    public byte[] getBinaryData() {
        if (this.binaryParams == null) {
            return null;
        }
        return this.binaryParams.toBytes();
    }

    /**
     * True only for codes 9 and 13 through 18. The set spans two groups of getGroupName: 9 is in
     * the channel group, while 13 to 18 make up the whole Fibonacci group.
     */
    public final boolean isLevelBased() {

        switch (this.type) {
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 14:
            case 13:
                return true;
        }

        return false;
    }

    /**
     * Maps a type code to a localized string resource. A null context throws NullPointerException
     * and a missing resource throws Resources.NotFoundException; both are caught and, like any
     * code outside 0 to 23, end in the "?" placeholder, so this method does not throw for those
     * cases. Example: 13 returns the object_fibo string, 24 returns "?".
     */
    public static String getObjectName(Context context, int objectType) {

        try {
            switch (objectType) {
                case 5:
                    return context.getString(R.string.object_line_arrowed);

                case 6:
                    return context.getString(R.string.object_channel_equidistant);

                case 4:
                    return context.getString(R.string.object_line_cycle);

                case 10:
                    return context.getString(R.string.object_gann_line);

                case 1:
                    return context.getString(R.string.object_line_horizontal);

                case 3:
                    return context.getString(R.string.object_line_angle);

                case 0:
                    return context.getString(R.string.object_line_vertical);

                case 11:
                    return context.getString(R.string.object_gann_fan);

                case 12:
                    return context.getString(R.string.object_gann_grid);

                case 7:
                    return context.getString(R.string.object_channel_stddev);

                case 8:
                    return context.getString(R.string.object_channel_regression);

                case 9:
                    return context.getString(R.string.object_channel_pitchfork);

                case 13:
                    return context.getString(R.string.object_fibo);

                case 14:
                    return context.getString(R.string.object_fibo_times);

                case 15:
                    return context.getString(R.string.object_fibo_fan);

                case 16:
                    return context.getString(R.string.object_fibo_arc);

                case 17:
                    return context.getString(R.string.object_fibo_channel);

                case 18:
                    return context.getString(R.string.object_fibo_expansion);

                case 2:
                    return context.getString(R.string.object_line_trend);

                case 19:
                    return context.getString(R.string.object_elliott_wave_5);

                case 20:
                    return context.getString(R.string.object_elliott_wave_3);

                case 21:
                    return context.getString(R.string.object_shape_rectangle);

                case 22:
                    return context.getString(R.string.object_shape_triangle);

                case 23:
                    return context.getString(R.string.object_shape_ellipse);

                default:
                    break;
            }
        } catch (Resources.NotFoundException | NullPointerException e) {
            // missing resource or context: fall back to the placeholder
        }
        return "?";
    }

    /**
     * Returns the drawable resource id for a type code, with the same 0 to 23 coverage as
     * getObjectName. Unknown codes return -1, which is not a valid resource id, so callers must
     * test for it before passing the value to any API that loads a drawable.
     */
    public static int getIconRes(int objectType) {

        switch (objectType) {
            case 5:
                return R.drawable.ic_line_arrowed;

            case 6:
                return R.drawable.ic_channel_equidistant;

            case 4:
                return R.drawable.ic_line_cycle;

            case 10:
                return R.drawable.ic_gann_line;

            case 1:
                return R.drawable.ic_line_horisontal;

            case 3:
                return R.drawable.ic_line_angle;

            case 0:
                return R.drawable.ic_line_vertical;

            case 11:
                return R.drawable.ic_gann_fan;

            case 12:
                return R.drawable.ic_gann_grid;

            case 7:
                return R.drawable.ic_channel_stddev;

            case 8:
                return R.drawable.ic_channel_regression;

            case 9:
                return R.drawable.ic_channel_andrews_pitchfork;

            case 13:
                return R.drawable.ic_fibonacci_retracement;

            case 14:
                return R.drawable.ic_fibonacci_time_zones;

            case 15:
                return R.drawable.ic_fibonacci_fan;

            case 16:
                return R.drawable.ic_fibonacci_arcs;

            case 17:
                return R.drawable.ic_fibonacci_channel;

            case 18:
                return R.drawable.ic_fibonacci_expansion;

            case 2:
                return R.drawable.ic_line_trend;

            case 19:
                return R.drawable.ic_elliott_motive_wave;

            case 20:
                return R.drawable.ic_elliott_corrective_wave;

            case 21:
                return R.drawable.ic_shape_rectabgle;

            case 22:
                return R.drawable.ic_shape_triangle;

            case 23:
                return R.drawable.ic_shape_ellipse;

            default:
                return -1;
        }
    }

    /**
     * Groups codes by contiguous ranges: 0 to 5 lines, 6 to 9 channels, 10 to 12 the
     * objects_group_grann string, 13 to 18 Fibonacci, 19 and 20 Elliott, 21 to 23 shapes. A new
     * type code has to be added here as well as in getObjectName and getIconRes, otherwise it
     * shows as "?" in that method. Failure handling matches getObjectName.
     */
    public static String getGroupName(Context context, int objectType) {

        try {
            switch (objectType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return context.getString(R.string.objects_group_lines);

                case 6:
                case 7:
                case 8:
                case 9:
                    return context.getString(R.string.objects_group_channels);

                case 10:
                case 11:
                case 12:
                    return context.getString(R.string.objects_group_grann);

                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    return context.getString(R.string.objects_group_fibonacci);

                case 19:
                case 20:
                    return context.getString(R.string.objects_group_elliott);

                case 21:
                case 22:
                case 23:
                    return context.getString(R.string.objects_group_shapes);

                default:
                    break;
            }
        } catch (Resources.NotFoundException | NullPointerException e) {
            // missing resource or context: fall back to the placeholder
        }

        return "?";
    }
}
