/*
 * Checks that the data-file helper builds its path under external storage, writes each saved
 * string as a UTF-8 line ending in "\n", and appends when reopened with true, giving three lines
 * from two writes and one appended write.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.velvefen.customer.utils.SaveDataFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveDataFileTest extends AppTest {

    @Test
    public void writesLinesUnderExternalStorageAndAppendsWhenAsked() throws Exception {
        SaveDataFile file = new SaveDataFile("/save", "orders.txt");
        // The leading slash in "/save" still yields a directory under external storage, not at the
        // filesystem root.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "save/orders.txt").getPath(), file.getFullPath());
        // Opening with false starts the file fresh, so earlier runs leave nothing behind.
        file.openFile(false);
        file.saveDataToFile("第一行");
        file.saveDataToFile("second");
        file.closeFile();
        file.openFile(true);
        file.saveDataToFile("third");
        file.closeFile();
        assertEquals("第一行\nsecond\nthird\n", new String(Files.readAllBytes(new File(file.getFullPath()).toPath()), "UTF-8"));
    }
}
