/*
 * Stand-in part of the face image library (libaw_preface): a face profile read from and written
 * to the plain XML of assets/profiles, <profile><field code=".." min=".." preferred=".." max=".."/>,
 * where code is the ProfileField code and min/preferred/max the ValueMode columns 0/1/2.
 */
package com.zenvovo.stubs.face;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FaceProfile {
    static final int EYE_SEPARATION = 1;
    static final int EYE_AXIS_LOCATION_RATIO = 2;
    static final int IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO = 3;
    private static final Pattern FIELD = Pattern.compile(
            "<field\\s+code=\"(\\d+)\"\\s+min=\"([^\"]+)\"\\s+preferred=\"([^\"]+)\"\\s+max=\"([^\"]+)\"\\s*/>");
    private static final Pattern NAME = Pattern.compile("<profile\\s+name=\"([^\"]*)\"");

    final String name;
    final Map<Integer, double[]> fields = new TreeMap<>();

    private FaceProfile(String name) {
        this.name = name;
    }

    /** @return the profile, or null if the data holds no profile */
    static FaceProfile parse(byte[] data) {
        String xml = new String(data, StandardCharsets.UTF_8);
        Matcher nameMatch = NAME.matcher(xml);
        if (!nameMatch.find()) return null;
        FaceProfile profile = new FaceProfile(nameMatch.group(1));
        Matcher m = FIELD.matcher(xml);
        while (m.find()) {
            profile.fields.put(Integer.parseInt(m.group(1)), new double[]{
                    Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
        }
        return profile;
    }

    /** @return the value, or NaN when the profile lacks the field or column */
    double get(int field, int column) {
        double[] values = fields.get(field);
        return values == null || column < 0 || column > 2 ? Double.NaN : values[column];
    }

    boolean set(int field, int column, double value) {
        if (column < 0 || column > 2) return false;
        double[] values = fields.computeIfAbsent(field, k -> new double[]{value, value, value});
        values[column] = value;
        return true;
    }

    double preferred(int field, double fallback) {
        double value = get(field, 1);
        return Double.isNaN(value) ? fallback : value;
    }

    byte[] write() {
        StringBuilder xml = new StringBuilder("<profile name=\"").append(name).append("\">\n");
        for (Map.Entry<Integer, double[]> e : fields.entrySet()) {
            double[] v = e.getValue();
            xml.append("  <field code=\"").append(e.getKey()).append("\" min=\"").append(v[0])
                    .append("\" preferred=\"").append(v[1]).append("\" max=\"").append(v[2]).append("\"/>\n");
        }
        return xml.append("</profile>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The head box the profile asks for in a width x height image: its width is the image width
     * over the preferred width-to-head ratio, its height 1.3 times that, centred horizontally with
     * the eye line at the preferred eye-axis ratio of the height from the bottom.
     *
     * @return {left, top, width, height}
     */
    int[] headBox(int width, int height) {
        double headWidth = width / preferred(IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO, 2.1);
        double headHeight = Math.min(height, headWidth * 1.3);
        double eyeLine = height * (1.0 - preferred(EYE_AXIS_LOCATION_RATIO, 0.6));
        double top = Math.max(0, Math.min(height - headHeight, eyeLine - headHeight * 0.45));
        return new int[]{(int) ((width - headWidth) / 2), (int) top, (int) headWidth, (int) headHeight};
    }
}
