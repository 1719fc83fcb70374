/*
 * Recognises a bazaar chart by its title, then reads its text lines into normalized data. It finds
 * the y-axis label rows, reads marker characters between them as points, and takes the time axis
 * from a line below; any failed check makes parse return null rather than a partial chart.
 * segments later turns those points into drawable lines. clean and isChart are also used by the
 * catalog and target classes to strip formatting and reject chart titles.
 */
package com.jalvaren.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative parser for text-rendered SkyBlock bazaar graphs. */
public record BazaarChart(List<Point> points, List<Label> labels, List<String> times,
                          int columns, int rows) {
    /** A plotted observation in normalized chart coordinates. */
    public record Point(double x, double y) {}

    /** A drawable polyline segment in normalized chart coordinates. */
    public record Segment(Point from, Point to) {}

    /**
     * Converts plotted points into connected line segments.
     * Points outside the normalized range are skipped, and only adjacent points
     * separated horizontally by no more than {@code maxPlotGap} are connected.
     */
    public static List<Segment> segments(List<Point> points, double maxPlotGap) {
        // A NaN, infinite, zero or negative gap makes every connection test meaningless, so no
        // segments are produced at all.
        if (!Double.isFinite(maxPlotGap) || maxPlotGap <= 0.0) return List.of();
        ArrayList<Segment> lines = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            Point from = points.get(i - 1);
            Point to = points.get(i);
            if (!validPoint(from) || !validPoint(to)) continue;
            double gap = to.x() - from.x();
            // Only forward steps within the gap are joined; with maxPlotGap 0.1, x 0.30 to 0.35
            // connects, but 0.30 to 0.50 and a backward jump such as 0.9 to 0.1 (the start of the
            // next row when points come from parse) do not.
            if (gap >= 0.0 && gap <= maxPlotGap) lines.add(new Segment(from, to));
        }
        return List.copyOf(lines);
    }

    private static boolean validPoint(Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y())
                && point.x() >= 0.0 && point.x() <= 1.0
                && point.y() >= 0.0 && point.y() <= 1.0;
    }

    public record Label(double y, String text, double value) {}
    /**
     * Matches a y-axis label at the start of a line: optional border characters, a number that may
     * contain commas, spaces or vertical bars and a k, m or b suffix, then an axis tick character.
     * Group 1 is the number, and end() is where that row's plot columns begin.
     */
    private static final Pattern VALUE = Pattern.compile(
            "^[\\s·│┃║|]*([0-9][0-9, .│┃║|]*(?:[kKmMbB])?)\\s*[+┼├╋]", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Matches time-axis tokens such as "2d", "1.5 h", "30m" or "now", ignoring case.
     */
    private static final Pattern TIME = Pattern.compile(
            "(?i)(?:\\d+(?:\\.\\d+)?\\s*[dhm]|now)");
    /**
     * Minecraft section-sign formatting codes: colours 0-f, styles k-o and reset r, in either
     * case.
     */
    private static final Pattern FORMAT = Pattern.compile("§[0-9a-fk-orA-FK-OR]");
    /**
     * isChart compares with startsWith, so a title may carry extra text after one of these
     * prefixes.
     */
    private static final List<String> TITLES = List.of(
            "Instant Buy Volume", "Instant Sell Volume", "Buy Orders Volume",
            "Sell Offers Volume", "Instant Buy Moving Coins",
            "Instant Sell Moving Coins", "Buy Price", "Sell Price");

    public static String clean(String value) {
        // The indexOf check skips the regex when no formatting code can be present.
        return value == null ? "" : (value.indexOf('§') < 0
                ? value : FORMAT.matcher(value).replaceAll(""));
    }

    public static boolean isChart(String title) {
        String clean = clean(title);
        return TITLES.stream().anyMatch(clean::startsWith);
    }

    public static BazaarChart parse(String rawTitle, List<String> rawLines) {
        // The line cap, like the 4096-character line cap below, bounds the work done on oversized
        // input.
        if (!isChart(rawTitle) || rawLines == null || rawLines.size() > 256) return null;
        List<String> lines = rawLines.stream().map(BazaarChart::clean).toList();
        // A TreeMap keeps label rows in line order, so firstKey and lastKey are the top and bottom
        // of the axis.
        TreeMap<Integer, Matcher> valueLines = new TreeMap<>();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).length() > 4096) return null;
            Matcher matcher = VALUE.matcher(lines.get(i));
            if (matcher.find()) valueLines.put(i, matcher);
        }
        if (valueLines.size() < 2) return null;
        int firstRow = valueLines.firstKey();
        int lastRow = valueLines.lastKey();
        int rows = lastRow - firstRow;
        if (rows < 1 || rows > 128) return null;
        // Rows without a label start their plot at the column where the top label ends.
        int startColumn = valueLines.get(firstRow).end();
        // Width comes from the bottom label line with trailing borders stripped: length 70 with
        // the label ending at 10 gives 60 columns.
        int columns = stripRight(lines.get(lastRow)).length() - valueLines.get(lastRow).end();
        if (columns < 8 || columns > 2048) return null;

        ArrayList<Label> labels = new ArrayList<>();
        for (var entry : valueLines.entrySet()) {
            double value;
            try {
                value = number(entry.getValue().group(1));
            } catch (NumberFormatException ex) {
                return null;
            }
            if (!Double.isFinite(value)) return null;
            labels.add(new Label((entry.getKey() - firstRow) / (double) rows,
                    shortNumber(value), value));
        }
        // y grows downward with the line index, so the top label must be larger than the bottom
        // one; flat or inverted axes are rejected.
        if (labels.getFirst().value() <= labels.getLast().value()) return null;

        ArrayList<Point> points = new ArrayList<>();
        for (int row = firstRow; row <= lastRow; row++) {
            String line = stripRight(lines.get(row));
            Matcher value = valueLines.get(row);
            int offset = value == null ? startColumn : value.end();
            for (int column = offset; column < line.length(); column++) {
                if ("xX×✕✖●*".indexOf(line.charAt(column)) >= 0) {
                    // Dividing by columns - 1 maps offset 0 to 0 and offset 59 of 60 columns to 1;
                    // markers past the bottom line's width give x above 1 and are dropped.
                    double x = (column - offset) / (double) (columns - 1);
                    if (x < 0.0 || x > 1.0) continue;
                    points.add(new Point(x, (row - firstRow) / (double) rows));
                }
            }
        }
        if (points.isEmpty() || points.size() > 16384) return null;

        List<String> times = List.of();
        // The time axis is the first line after the bottom label that holds at least two time
        // tokens including "now"; spaces are removed, so "1 h" becomes "1h".
        for (int i = lastRow + 1; i < lines.size(); i++) {
            Matcher matcher = TIME.matcher(lines.get(i));
            ArrayList<String> found = new ArrayList<>();
            while (matcher.find()) found.add(matcher.group().replace(" ", ""));
            if (found.size() >= 2
                    && found.stream().anyMatch(value -> value.equalsIgnoreCase("now"))) {
                times = found;
                break;
            }
        }
        if (times.size() < 2 || times.size() > 12) return null;
        return new BazaarChart(List.copyOf(points), List.copyOf(labels), List.copyOf(times),
                columns, rows);
    }

    private static String stripRight(String value) {
        // Removes trailing whitespace and vertical border bars so that line lengths measure only
        // the plotted area.
        return value.replaceFirst("[\\s│┃║|]+$", "");
    }

    /**
     * Drops commas and spaces, reads any vertical bar as a decimal point, then applies the suffix:
     * "1,234" gives 1234.0 and "2│5k" gives 2500.0. A NumberFormatException is turned into a null
     * chart by parse.
     */
    static double number(String raw) {
        String value = raw.trim().replace(",", "").replace(" ", "")
                .replace('│', '.').replace('┃', '.')
                .replace('║', '.').replace('|', '.');
        double multiplier = switch (Character.toLowerCase(value.charAt(value.length() - 1))) {
            case 'k' -> 1e3;
            case 'm' -> 1e6;
            case 'b' -> 1e9;
            default -> 1.0;
        };
        // The suffix letter is removed only when it was recognised, so plain numbers keep their
        // last digit.
        if (multiplier != 1.0) value = value.substring(0, value.length() - 1);
        return Double.parseDouble(value) * multiplier;
    }

    static String shortNumber(double value) {
        // Uses the largest suffix whose threshold is reached: 1234567 gives "1.23m", and 999 gives
        // "999".
        if (value >= 1e9) return trim(value / 1e9) + "b";
        if (value >= 1e6) return trim(value / 1e6) + "m";
        if (value >= 1e3) return trim(value / 1e3) + "k";
        return trim(value);
    }

    private static String trim(double value) {
        // ROOT locale keeps '.' as the separator so the regex can strip trailing zeros and a bare
        // point: 2.50 gives "2.5" and 3.00 gives "3".
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceFirst("\\.?0+$", "");
    }
}
