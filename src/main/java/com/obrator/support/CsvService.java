/*
 * Parses delimited text into one map per data row, keyed by the trimmed names on the first line.
 * Values are trimmed, and empty values are left out of the map. Rows that end up with no entries
 * are dropped. An empty or null input gives an empty list.
 */
package com.obrator.support;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@BeanComponent
public class CsvService {

    private static final String DEFAULT_LIST_SEPARATOR = ",";
    /**
     * A regex matching LF or CRLF, so files with either line ending split the same way.
     */
    private static final String LINE_SEPARATOR = "\\r?\\n";

    public List<Map<String, String>> read(String text) {
        return read(text, DEFAULT_LIST_SEPARATOR);
    }

    public List<Map<String, String>> read(String text, String listSeparator) {
        List<Map<String, String>> result = new ArrayList<>();

        if (!StringUtils.isNullOrEmpty(text)) {
            // String.split drops trailing empty strings, so blank lines at the end vanish. A blank
            // line in the middle yields one empty value and is skipped later.
            String[] lines = text.split(LINE_SEPARATOR);
            // The separator is used as a regex by split, so characters such as | or . need
            // escaping.
            String[] headers = lines[0].split(listSeparator);

            for (int i = 1; i < lines.length; i++) {
                String[] values = lines[i].split(listSeparator);
                Map<String, String> entries = new HashMap<>();

                for (int j = 0; j < headers.length; j++) {
                    // Short rows leave trailing headers absent, and values beyond the header count
                    // are ignored. For example, header "a,b" with row "1" gives {a=1}.
                    if (j < values.length) {
                        String header = StringUtils.trim(headers[j]);
                        String value = StringUtils.trim(values[j]);

                        if (!StringUtils.isNullOrEmpty(value)) {
                            if (entries.containsKey(header)) {
                                throw new RuntimeException(String.format("Csv data with header = %s in line %s is already existed", header, i));
                            }
                            entries.put(header, value);
                        }
                    }
                }

                if (entries.size() > 0) {
                    result.add(entries);
                }
            }
        }

        return result;
    }
}
