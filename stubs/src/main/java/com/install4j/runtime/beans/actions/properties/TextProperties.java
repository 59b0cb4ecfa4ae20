// Stand-in for the installer runtime's com.install4j.runtime.beans.actions.properties.TextProperties (not the real product): only the members this project calls.
package com.install4j.runtime.beans.actions.properties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the text of the file they were read from: on writing, comments, blank
 * lines and the order of the entries stay as they were; changed entries are rewritten in place,
 * removed ones dropped and new ones appended.
 */
public class TextProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private final transient List<String> lines = new ArrayList<>();

    public TextProperties() {
    }

    public void read(File file, PropertiesFileParameters parameters) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        clear();
        lines.clear();
        load(new StringReader(text));
        lines.addAll(text.lines().toList());
    }

    public void write(File file, PropertiesWriteParameters parameters) throws IOException {
        List<String> output = new ArrayList<>();
        Set<Object> written = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            StringBuilder logical = new StringBuilder(lines.get(i));
            int first = i;
            while (endsWithContinuation(logical) && i + 1 < lines.size()) {
                logical.setLength(logical.length() - 1);
                logical.append(lines.get(++i).stripLeading());
            }
            String trimmed = logical.toString().stripLeading();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                output.add(lines.get(first));
                continue;
            }
            Properties single = new Properties();
            single.load(new StringReader(logical.toString()));
            if (single.isEmpty()) {
                continue;
            }
            Object key = single.keys().nextElement();
            if (!containsKey(key) || !written.add(key)) {
                continue;
            }
            Object value = get(key);
            if (value.equals(single.get(key))) {
                for (int j = first; j <= i; j++) {
                    output.add(lines.get(j));
                }
            } else {
                output.add(entryLine(key, value));
            }
        }
        for (Map.Entry<Object, Object> entry : entrySet()) {
            if (!written.contains(entry.getKey())) {
                output.add(entryLine(entry.getKey(), entry.getValue()));
            }
        }
        Files.write(file.toPath(), output, StandardCharsets.ISO_8859_1);
        lines.clear();
        lines.addAll(output);
    }

    private static boolean endsWithContinuation(CharSequence line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    private static String entryLine(Object key, Object value) throws IOException {
        Properties single = new Properties();
        single.put(key, value);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        single.store(bytes, null);
        for (String line : bytes.toString(StandardCharsets.ISO_8859_1).lines().toList()) {
            if (!line.startsWith("#")) {
                return line;
            }
        }
        return key + "=" + value;
    }
}
