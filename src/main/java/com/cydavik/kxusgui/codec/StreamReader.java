/*
 * Reads an input stream to its end and turns the collected bytes into text, either decoded with a
 * named charset or encoded as Base64, by handing a ByteConverter lambda to one shared reader.
 * Instances carry an exit code and output text and are returned by the command runners used in
 * ManagedDrive. Static helpers also test for empty strings, join strings with a delimiter and wrap
 * text at spaces.
 */
package com.cydavik.kxusgui.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

public class StreamReader {
    public int exitCode;
    public String output;

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String readStream(InputStream is, ByteConverter converter) throws IOException {
        // Reads in chunks of up to 1000 bytes. Conversion waits until every byte is collected, so
        // a multi-byte character split across two chunks still decodes whole.
        byte[] buff = new byte[1000];
        int numChars;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while((numChars = is.read(buff, 0, buff.length)) != -1 ) {
            baos.write(buff, 0, numChars);
        }
        baos.flush();
        String encoded = converter.convert(baos.toByteArray());
        baos.close();
        return encoded;
    }

    public static String readCharset(InputStream is, String charset) throws IOException {
        return readStream(is, bytes -> new String(bytes, charset));
    }

    public static String readBase64(InputStream is) throws IOException {
        return readStream(is, bytes -> Base64.getEncoder().encodeToString(bytes));
    }

    public static String readUtf8(InputStream is) throws IOException {
        return readCharset(is, "UTF-8");
    }

    public static String joinIterable(Iterable<String> strings, String delimeter) {
        String str = "";
        for(String item : strings) {
            // The delimiter goes in only once the result is non-empty, so leading empty items add
            // no delimiter.
            if(str.length() > 0)
                str += delimeter;
            str += item;
        }
        return str;
    }

    public static String joinArray(String[] strings, String delimeter) {
        return joinIterable(Arrays.asList(strings), delimeter);
    }

    public static String wrapLines(String text, int maxCharacters) {
        if(text == null)
            return null;
        // A limit of -1 keeps trailing empty strings, so trailing newlines survive the rejoin.
        String[] lines = text.split("\n", -1);
        if(lines.length == 1) {
            StringBuilder parsedText = new StringBuilder(text);
            int startFrom = 0;
            // Each search starts maxCharacters past the last break, and the first space found
            // there becomes a newline. For "aaa bbb ccc" with 4, the search from index 4 finds the
            // space at 7, giving "aaa bbb\nccc". Lines can therefore run past maxCharacters.
            while ((startFrom = parsedText.indexOf(" ", startFrom + maxCharacters)) != -1) {
                parsedText.replace(startFrom, startFrom + 1, "\n");
            }
            return parsedText.toString();
        }
        else {
            for(int i = 0; i < lines.length; i++)
                lines[i] = wrapLines(lines[i], maxCharacters);
            return String.join("\n", lines);
        }
    }
}
