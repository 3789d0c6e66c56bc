/*
 * Checks which file actions FileManageItemGenerator offers for a NAS list type and a file
 * selection, rendering each result as its action names, with a dash after disabled ones. Test
 * files are built from JSON through Gson, so only their name and type are set.
 */
package com.telvelia.yunpan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manage items offered per NAS list type and selection. */
public class FileManageItemGeneratorTest {
    private static OneOSFile file(String type) {
        return new Gson().fromJson("{\"name\":\"f\",\"type\":\"" + type + "\"}", OneOSFile.class);
    }

    /**
     * Joins the actions in list order, for example DOWNLOAD- MOVE for a disabled download followed
     * by an enabled move, then trims the trailing space.
     */
    private static String offered(List<FileManageItem> items) {
        StringBuilder b = new StringBuilder();
        for (FileManageItem i : items) b.append(i.getAction()).append(i.isDisable() ? "- " : " ");
        return b.toString().trim();
    }

    @Test
    public void itemsFollowTheListTypeAndTheSelection() {
        ArrayList<OneOSFile> one = new ArrayList<>(Arrays.asList(file("txt")));
        ArrayList<OneOSFile> withDir = new ArrayList<>(Arrays.asList(file("txt"), file("dir")));
        // An empty selection yields null, not an empty list.
        assertNull(FileManageItemGenerator.generate(OneOSFileType.PRIVATE, new ArrayList<OneOSFile>()));
        assertEquals("DOWNLOAD MOVE COPY DELETE MORE", offered(FileManageItemGenerator.generate(OneOSFileType.PRIVATE, one)));
        // With a folder in the selection DOWNLOAD is still listed but disabled, and the public
        // list offers the same set as the private one.
        assertEquals("DOWNLOAD- MOVE COPY DELETE MORE", offered(FileManageItemGenerator.generate(OneOSFileType.PUBLIC, withDir)));
        assertEquals("RECOVER DELETE", offered(FileManageItemGenerator.generate(OneOSFileType.RECYCLE, one)));
        assertEquals("RENAME ATTR BACK", offered(FileManageItemGenerator.generateMore(OneOSFileType.PRIVATE, one)));
        // With a folder in the selection RENAME and ATTR are disabled, while BACK stays enabled.
        assertEquals("RENAME- ATTR- BACK", offered(FileManageItemGenerator.generateMore(OneOSFileType.PRIVATE, withDir)));
    }
}
