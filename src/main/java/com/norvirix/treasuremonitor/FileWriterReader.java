/*
 * Static helpers that treat a file in the app's private files directory as an array of text lines.
 * Each read loads every line after a separate pass that counts them. Each edit reads all the
 * lines, changes one in memory, and then rebuilds the whole file with \r\n line endings. Writing
 * to a line beyond the end first pads the array with empty lines.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileWriterReader {

    private FileWriterReader() {
    }

    /**
     * Creates the file empty if it is absent, so that later reads do not fail on a missing file.
     */
    public static File getFile(Context context, final String fileName) throws IOException {
        File file = new File(context.getFilesDir().getPath() + "/" + fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static String[] read(final File file) throws IOException {
        String[] ret = new String[getNumberOfLines(file)];
        for (int i = 0; i < ret.length; i++) {
            // Slots start as "" because each line is appended with +=, and appending to null would
            // produce the text "null" in front of the line.
            ret[i] = "";
        }
        try (FileReader reader = new FileReader(file)) {
            try ( BufferedReader br = new BufferedReader(reader)) {
                int index = 0;
                while (br.ready()) {
                    ret[index] += br.readLine();
                    index++;
                }
            }
        }
        return ret;
    }

    public static int getNumberOfLines(final File file) throws IOException {
        int ret = 0;
        try (FileReader reader = new FileReader(file)) {
            try ( BufferedReader br = new BufferedReader(reader)) {
                int index = 0;
                while (br.ready()) {
                    br.readLine();
                    index++;
                }
                ret = index;
            }
        }
        return ret;
    }

    public static void write(final File file, final String text) throws IOException {
        // Opens in append mode, so the editing methods delete and recreate the file before writing
        // it line by line.
        try (FileWriter writer = new FileWriter(file, true)) {
            try ( BufferedWriter bw = new BufferedWriter(writer)) {
                bw.write(text);
            }
        }
    }

    /**
     * Example: if the line is "ab", writing 'x' at position 4 gives "ab  x", with spaces filling
     * positions 2 and 3. A line past the end is added after empty lines.
     */
    public static void writeCharAt(final File file, final char character, final int line,
            final int position) throws IOException {
        String[] readLines = read(file);
        if (line >= readLines.length) {
            String[] temporary = new String[line + 1];
            System.arraycopy(readLines, 0, temporary, 0, readLines.length);
            for (int i = readLines.length; i < temporary.length; i++) {
                temporary[i] = "";
            }
            readLines = temporary;
        }
        StringBuilder sb = new StringBuilder(readLines[line]);
        if (position < sb.length()) {
            sb.setCharAt(position, character);
        } else {
            String spaces = "";
            for (int i = sb.length(); i < position; i++) {
                spaces += " ";
            }
            sb = new StringBuilder(readLines[line] + spaces + character);
        }
        readLines[line] = new String(sb);
        // The file is rebuilt from scratch, with each line appended through a separate open of the
        // file.
        file.delete();
        file.createNewFile();
        for (final String readLine : readLines) {
            write(file, readLine + "\r\n");
        }
    }

    public static void writeLine(final File file, final String text, final int line)
            throws IOException {
        String[] readLines = read(file);
        if (line >= readLines.length) {
            String[] temporary = new String[line + 1];
            System.arraycopy(readLines, 0, temporary, 0, readLines.length);
            for (int i = readLines.length; i < temporary.length; i++) {
                temporary[i] = "";
            }
            readLines = temporary;
        }
        readLines[line] = text;
        file.delete();
        file.createNewFile();
        for (final String readLine : readLines) {
            write(file, readLine + "\r\n");
        }
    }

    public static char readCharAt(final File file, final int line, final int position)
            throws IOException {
        String[] readLines = read(file);
        // A line or position out of range returns char 0 instead of throwing.
        if (line >= readLines.length) {
            return 0;
        }
        if (position >= readLines[line].length()) {
            return 0;
        }
        return readLines[line].charAt(position);
    }

    public static String readLine(final File file, final int line) throws IOException {
        String[] readLines = read(file);
        if (line >= readLines.length) {
            // A missing line returns a string holding a single '\0' char, not null or "".
            return "\0";
        }
        return readLines[line];
    }
}
