/*
 * Checks FileWriterReader's addressing by line, then column: writeCharAt pads a short line with
 * spaces and adds missing empty lines, while reads out of range give char 0 or a line of one NUL
 * char.
 */
package com.norvirix.treasuremonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class FileWriterReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeCharAtPadsShortLinesAndAddsMissingOnes() throws IOException {
        File file = folder.newFile();
        FileWriterReader.write(file, "ab\r\n");
        // Column 4 of "ab" lies two past its end, so two spaces go before x.
        FileWriterReader.writeCharAt(file, 'x', 0, 4);
        FileWriterReader.writeCharAt(file, 'y', 2, 1);
        FileWriterReader.writeCharAt(file, 'A', 0, 0);
        assertArrayEquals(new String[] {"Ab  x", "", " y"}, FileWriterReader.read(file));
        FileWriterReader.writeLine(file, "line", 1);
        assertEquals("line", FileWriterReader.readLine(file, 1));
    }

    @Test
    public void readsOutOfRangeGiveCharZeroAndNulLine() throws IOException {
        File file = folder.newFile();
        assertEquals(0, FileWriterReader.readCharAt(file, 0, 0));
        FileWriterReader.write(file, "ab\r\n");
        assertEquals(0, FileWriterReader.readCharAt(file, 0, 2));
        assertEquals(0, FileWriterReader.readCharAt(file, 1, 0));
        assertEquals("\0", FileWriterReader.readLine(file, 1));
        assertEquals('b', FileWriterReader.readCharAt(file, 0, 1));
    }
}
