/*
 * Turns a shop selection string into a list of shop ids. A range is checked first, so a string
 * containing both ".." and "," is read as a range, and a comma inside an endpoint usually makes
 * the prefixes differ and throws. A range's two ends are parsed into prefix, number and digit
 * count, and the ids between them are rebuilt in ascending order.
 */
package cc.garnorel.nrm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses shop selection syntax.
 *
 * <p>Supported forms:
 * <ul>
 *   <li>single id: {@code Shop01}</li>
 *   <li>comma-separated list: {@code Shop01,Shop02,OffHand01}</li>
 *   <li>range with matching prefix and padding: {@code Shop00..Shop05}</li>
 * </ul>
 */
public final class ShopSelection {
    private ShopSelection() {}

    public static List<String> parse(String input) {
        input = input.trim();
        if (input.contains("..")) {
            // The split drops trailing empty pieces, so "Shop01.." yields one part and is
            // rejected, and "A..B..C" yields three parts and is rejected.
            String[] parts = input.split("\\.\\.");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid range: " + input);
            }
            return expandRange(parts[0].trim(), parts[1].trim());
        }
        if (input.contains(",")) {
            List<String> out = new ArrayList<>();
            // Empty pieces are skipped, so "Shop01,,Shop02," gives [Shop01, Shop02]; duplicates
            // are kept.
            for (String p : input.split(",")) {
                String s = p.trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out;
        }
        // No validation is done here, so blank input returns a list holding one empty string.
        return List.of(input);
    }

    private static List<String> expandRange(String a, String b) {
        Parsed pa = parseShop(a);
        Parsed pb = parseShop(b);

        // pad is the digit count, so Shop1..Shop05 is rejected even though the numbers are
        // compatible.
        if (!pa.prefix.equals(pb.prefix) || pa.pad != pb.pad) {
            throw new IllegalArgumentException("Range must share prefix/pad: " + a + ".." + b);
        }

        int start = pa.index;
        int end = pb.index;
        // Reversed ends are swapped, so Shop05..Shop02 yields Shop02 through Shop05.
        if (end < start) {
            int tmp = start;
            start = end;
            end = tmp;
        }

        List<String> out = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            // Pads with zeros to the start's width; for example, Shop00..Shop02 gives Shop00,
            // Shop01, Shop02.
            out.add(pa.prefix + String.format("%0" + pa.pad + "d", i));
        }
        return out;
    }

    private record Parsed(String prefix, int index, int pad) {}

    private static Parsed parseShop(String s) {
        // The lazy prefix lets the digit group take every trailing digit, so "OffHand01" becomes
        // prefix "OffHand", number 1, pad 2. A digit run too long for an int throws
        // NumberFormatException from parseInt.
        Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("Expected suffix number: " + s);
        }
        String prefix = m.group(1);
        String num = m.group(2);
        return new Parsed(prefix, Integer.parseInt(num), num.length());
    }
}
