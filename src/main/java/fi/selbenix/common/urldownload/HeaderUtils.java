/*
 * Helpers for HTTP headers: merging multi-valued headers into single strings, and reducing strings
 * to characters allowed in a header.
 */
package fi.selbenix.common.urldownload;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderUtils
{

    /**
     * Values of one name are joined with ", ", so ["a", "b"] becomes "a, b" and an empty list
     * becomes "".
     */
    public static Map<String, String> getFlattenedHeaderFields(Map<String, List<String>> multiValueHasMap)
    {
        Map<String, String> flatenedMap = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header_field_single : multiValueHasMap.entrySet()) {
            final StringBuilder header_field_values = new StringBuilder();
            Iterator<String> header_field_value_it = header_field_single.getValue().iterator();
            if (header_field_value_it.hasNext()) {
                header_field_values.append(header_field_value_it.next());
                while (header_field_value_it.hasNext()) {
                    header_field_values.append(", ");
                    header_field_values.append(header_field_value_it.next());
                }
            }
            flatenedMap.put(header_field_single.getKey(), header_field_values.toString());
        }
        return flatenedMap;
    }

    /**
     * NFD splits accented letters into a base letter plus marks, and only tab and printable ASCII
     * from 0x20 to 0x7E are kept, so "Größe" becomes "Groe".
     */
    public static String lossyConvertToAscii(final String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        String output = "";
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == 0x09 || (ch > 0x1F && ch < 0x7F)) {
                output += ch;
            }
        }
        return output;
    }

}
