/*
 * Converts between delimiter-separated number strings, primitive arrays and boxed lists, builds
 * Android color ints from "r,g,b" or "r,g,b,a" strings, and picks between older and newer Android
 * calls by SDK level. Parsing runs from string to array through split and per-token parse, then on
 * to a list; writing runs from list to array to a joined string. The class holds no state, so any
 * method can be called on its own in any order.
 */
package gts.dozor_city;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Utilities {

    /***** Color *****/
    public static int stringToColor(String colorString){
        // Same as the two-argument form with no explicit alpha, so alpha comes only from a fourth
        // number in the string.
        return stringToColor(colorString, null);
    }
    /**
     * Builds a "#AARRGGBB" or "#RRGGBB" string and lets Color.parseColor decode it; a null string
     * returns 0 without parsing. For example, "255,0,16" becomes "#ff0010", and "255,0,16,128"
     * becomes "#80ff0010".
     */
    public static int stringToColor(String colorString, String alpha) {
        int color = 0;
        if (colorString != null) {
            int[] rgb = stringToIntegerArray(colorString);
            StringBuilder hex = new StringBuilder("#");
            // An explicit alpha is appended verbatim ahead of the RGB digits, so it must already
            // be two hex digits such as "80", and it overrides any fourth number in the string.
            if (alpha != null && alpha.length() > 0) {
                hex.append(alpha);
            } else {
                if (rgb.length == 4) {
                    String add = Integer.toHexString(rgb[3]);
                    // Values below 16 give a single hex digit, so a leading zero keeps each
                    // channel at two digits; 5 becomes "05", not "5".
                    if (add.length() < 2) hex.append("0");
                    hex.append(add);
                }
            }
            // With fewer than three numbers no RGB digits are written, so the string is only "#"
            // plus any alpha, and Color.parseColor throws IllegalArgumentException for it.
            if (rgb.length >= 3) {
                String add = Integer.toHexString(rgb[0]);
                if (add.length() < 2) hex.append("0");
                hex.append(add);

                add = Integer.toHexString(rgb[1]);
                if (add.length() < 2) hex.append("0");
                hex.append(add);

                add = Integer.toHexString(rgb[2]);
                if (add.length() < 2) hex.append("0");
                hex.append(add);
            }
            color = Color.parseColor(hex.toString());
        }
        return color;
    }

    /***** Integer *****/
    public static List<Integer> integerArrayToList(int[] array){
        // A null or empty array gives an empty mutable list, never null.
        List<Integer> list = new ArrayList<>();
        if (array != null && array.length > 0){
            for (Integer i : array){
                list.add(i);
            }
        }
        return list;
    }
    /**
     * Parses with the default comma delimiter and boxes the result, so "3,7" gives [3, 7] and null
     * gives an empty list.
     */
    public static List<Integer> stringToIntegerList(String string){
        return integerArrayToList(stringToIntegerArray(string));
    }
    public static int[] stringToIntegerArray(String string){
        return stringToIntegerArray(string, ",");
    }
    /**
     * String.split treats the delimiter as a regular expression and drops trailing empty tokens,
     * so "1,2," yields two entries.
     */
    public static int[] stringToIntegerArray(String string, String delimiter){
        int[] array = new int[0];
        if (string != null && string.length() > 0){
            String[] strArray = string.split(delimiter);
            array = new int[strArray.length];
            for (int i=0; i<strArray.length; i++){
                try {
                    // A token that fails to parse, such as "" from "1,,3" or " 2" with a space,
                    // keeps the array default 0, so "1,x,3" gives {1, 0, 3} and the length still
                    // matches the token count.
                    array[i] = Integer.parseInt(strArray[i]);
                } catch (NumberFormatException e){}
            }
        }
        return array;
    }
    /**
     * Returns null for a null list, unlike the array-to-list direction, which returns an empty
     * list.
     */
    public static int[] listToIntegerArray(List<Integer> list){
        if (list != null) {
            int[] array = new int[list.size()];
            for (int i=0; i<array.length; i++){
                array[i] = list.get(i);
            }
            return array;
        }
        return null;
    }
    /**
     * Chooses an overload by the runtime class of the first element only, so [1, 2, 3] gives
     * "1,2,3". A null or empty list, or one whose first element is not an Integer, Float or
     * Double, returns null rather than an empty string.
     */
    public static <T> String toString(List<T> list){
        if (list != null){
            if (!list.isEmpty() && list.get(0).getClass().getName().equals("java.lang.Integer")){
                return toString(listToIntegerArray((List<Integer>) list));
            } else if (!list.isEmpty() && list.get(0).getClass().getName().equals("java.lang.Float")){
                return toString(listToFloatArray((List<Float>) list));
            } else if (!list.isEmpty() && list.get(0).getClass().getName().equals("java.lang.Double")){
                return toString(listToDoubleArray((List<Double>) list));
            }
        }
        return null;
    }
    public static String toString(int[] array){
        return toString(array, ",");
    }
    /**
     * The delimiter is placed only between items, because it is added only after the builder
     * already holds text; {4, 5} gives "4,5", and a null or empty array gives "".
     */
    public static String toString(int[] array, String delimiter){
        StringBuilder builder = new StringBuilder();
        if (array != null && array.length > 0){
            for (int i : array){
                if (builder.length() > 0) builder.append(delimiter);
                builder.append(i);
            }
        }
        return builder.toString();
    }

    /***** Float *****/
    public static List<Float> floatArrayToList(float[] array){
        List<Float> list = new ArrayList<>();
        if (array != null && array.length > 0){
            for (Float i : array){
                list.add(i);
            }
        }
        return list;
    }
    public static List<Float> stringToFloatList(String string){
        return floatArrayToList(stringToFloatArray(string));
    }
    public static float[] stringToFloatArray(String string){
        return stringToFloatArray(string, ",");
    }
    public static float[] stringToFloatArray(String string, String delimiter){
        float[] array = new float[0];
        if (string != null && string.length() > 0){
            String[] strArray = string.split(delimiter);
            array = new float[strArray.length];
            for (int i=0; i<strArray.length; i++){
                try {
                    // Unlike Integer.parseInt, Float.parseFloat ignores leading and trailing
                    // whitespace, so "1, 2.5" parses fully, while a bad token stays 0.0f.
                    array[i] = Float.parseFloat(strArray[i]);
                } catch (NumberFormatException e){}
            }
        }
        return array;
    }
    public static float[] listToFloatArray(List<Float> list){
        if (list != null) {
            float[] array = new float[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = list.get(i);
            }
            return array;
        }
        return null;
    }
    public static String toString(float[] array){
        return toString(array, ",");
    }
    public static String toString(float[] array, String delimiter){
        StringBuilder builder = new StringBuilder();
        if (array != null && array.length > 0){
            for (float i : array){
                if (builder.length() > 0) builder.append(delimiter);
                // StringBuilder.append(float) always writes a decimal part, so {1f, 2.5f} becomes
                // "1.0,2.5".
                builder.append(i);
            }
        }
        return builder.toString();
    }

    /***** Double *****/
    public static List<Double> doubleArrayToList(double[] array){
        List<Double> list = new ArrayList<>();
        if (array != null && array.length > 0){
            for (Double i : array){
                list.add(i);
            }
        }
        return list;
    }
    public static List<Double> stringToDoubleList(String string){
        return doubleArrayToList(stringToDoubleArray(string));
    }
    public static double[] stringToDoubleArray(String string){
        return stringToDoubleArray(string, ",");
    }
    public static double[] stringToDoubleArray(String string, String delimiter){
        double[] array = new double[0];
        if (string != null && string.length() > 0){
            String[] strArray = string.split(delimiter);
            array = new double[strArray.length];
            for (int i=0; i<strArray.length; i++){
                try {
                    // Same failure rule as the int and float parsers: an unparsable token leaves
                    // 0.0 at its index.
                    array[i] = Double.parseDouble(strArray[i]);
                } catch (NumberFormatException e){}
            }
        }
        return array;
    }
    public static double[] listToDoubleArray(List<Double> list){
        if (list != null) {
            double[] array = new double[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = list.get(i);
            }
            return array;
        }
        return null;
    }
    public static String toString(double[] array){
        return toString(array, ",");
    }
    public static String toString(double[] array, String delimiter){
        StringBuilder builder = new StringBuilder();
        if (array != null && array.length > 0){
            for (double i : array){
                if (builder.length() > 0) builder.append(delimiter);
                builder.append(i);
            }
        }
        return builder.toString();
    }

    //API dependents
    public static Point getDisplaySize(Display display){
        // Before API 13, Display.getSize does not exist, so width and height are read separately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return new Point(display.getWidth(), display.getHeight());
        } else {
            Point size = new Point();
            display.getSize(size);
            return size;
        }
    }
    public static void setTextAppearanceTextView(TextView textView, int textAppearance){
        // The single-argument setTextAppearance exists only from API 23; older levels need the
        // Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(textView.getContext(), textAppearance);
        } else {
            textView.setTextAppearance(textAppearance);
        }
    }
    public static void setBackgroundDrawableView(View view, Drawable drawable){
        // View.setBackground exists only from API 16; older levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static String getLocale(Configuration configuration){
        String locale = "";
        // Before API 24, Configuration has a single locale field; later levels read the first
        // entry of the locale list. Locale.toString gives forms such as "en_US".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = configuration.locale.toString();
        } else {
            locale = configuration.getLocales().get(0).toString();
        }
        return locale;
    }

}
