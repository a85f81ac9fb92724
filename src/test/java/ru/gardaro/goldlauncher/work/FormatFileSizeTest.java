/*
 * Checks LoadWork.formatFileSize at each unit boundary, and checks that a size below one byte is
 * refused.
 */
package ru.gardaro.goldlauncher.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Locale;

public class FormatFileSizeTest {
    @Test
    public void eachUnitStartsAtItsBoundary() {
        // The US locale fixes the grouping comma and decimal point in the expected strings.
        Locale.setDefault(Locale.US);
        assertEquals("1 B", LoadWork.formatFileSize(1));
        assertEquals("1,023 B", LoadWork.formatFileSize(1023));
        assertEquals("1 KB", LoadWork.formatFileSize(1024));
        assertEquals("1.5 KB", LoadWork.formatFileSize(1536));
        assertEquals("1 MB", LoadWork.formatFileSize(1024L * 1024));
        assertEquals("1 GB", LoadWork.formatFileSize(1024L * 1024 * 1024));
        // One byte short of 2^40 stays in GB and shows as "1,024 GB"; only 2^40 itself switches to
        // TB.
        assertEquals("1,024 GB", LoadWork.formatFileSize(1024L * 1024 * 1024 * 1024 - 1));
        assertEquals("1 TB", LoadWork.formatFileSize(1024L * 1024 * 1024 * 1024));
    }

    @Test
    public void lessThanOneByteIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> LoadWork.formatFileSize(0));
    }
}
