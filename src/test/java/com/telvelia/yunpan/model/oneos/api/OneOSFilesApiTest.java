/*
 * Tests file listing, file management, categories and search against the NAS server, working on
 * disk under the NAS1 folder from the settings. Each test uses its own folder named from
 * System.nanoTime below user 10001's home, filled through write and removed from both home and
 * public by clean after the test. Paths that start with a slash are user paths mapped into
 * home/10001, and other paths are relative to the device folder. The helpers list and names turn
 * an API answer into a space-separated string of names for comparison.
 */
package com.telvelia.yunpan.model.oneos.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Listing rules, the manage actions through the recycle roots, categories with paging, search. */
public class OneOSFilesApiTest extends NasApiTestBase {
    private final AtomicReference<Object[]> r = new AtomicReference<>();
    /**
     * The nanoTime suffix keeps runs apart, so files left by another run do not show up in these
     * listings.
     */
    private final String work = "/api67-" + System.nanoTime() + "/";

    private File local(String path) {
        // Example: "/x/a.txt" maps to home/10001/x/a.txt, while "public/x" stays public/x under
        // the device folder.
        return new File(settings.get("device.NAS1.folder"), path.startsWith("/") ? "home/10001" + path : path);
    }

    private File write(String path, int size) throws Exception {
        File f = local(path);
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @After
    public void clean() throws Exception {
        for (File f : new File[]{local(work), local("public" + work)}) {
            if (f.exists()) {
                // Deleting in reverse path order removes children before their parent folder.
                Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    private String names(Object files) {
        StringBuilder out = new StringBuilder();
        for (OneOSFile f : (List<OneOSFile>) files) out.append(f.getName()).append(' ');
        return out.toString().trim();
    }

    private String list(Object path, String order, String filter) throws Exception {
        // A String lists one folder, while a list of strings lists several folders together, as
        // done for the recycle roots.
        OneOSListDirAPI api = path instanceof String ? new OneOSListDirAPI(session, (String) path)
                : new OneOSListDirAPI(session, (ArrayList<String>) path);
        api.setOnFileListListener(listener(OneOSListDirAPI.OnFileListListener.class, r));
        api.setOrder(order);
        api.list(filter);
        // The file list is the second argument the listener kept.
        return names(await(r)[1]);
    }

    @Test
    public void listsPutFoldersFirstInTheChosenOrderAndShowHiddenOnlyWhenSet() throws Exception {
        Files.createDirectories(local(work + "sub").toPath());
        write(work + "b.txt", 3);
        write(work + "a.txt", 10);
        write(work + ".h", 1);
        // The folder comes first in every order; sizes 10 and 3 put a.txt before b.txt under
        // SIZE_DESC, and .h stays hidden until hidden files are shown.
        assertEquals("sub a.txt b.txt", list(work, "SIZE_DESC", null));
        assertEquals("sub b.txt a.txt", list(work, "NAME_DESC", null));
        // The dir filter leaves only folders.
        assertEquals("sub", list(work, "NAME_ASC", "dir"));
        // The setting is read from the session's user settings when listing, so the change applies
        // to the next list call.
        session.getUserSettings().setShowHiddenFiles(true);
        assertEquals("sub .h a.txt b.txt", list(work, "NAME_ASC", null));
    }

    @Test
    public void manageActionsGoThroughTheRecycleRoots() throws Exception {
        // Its 300000 bytes are checked again by attr at the end of the test.
        write(work + "a.txt", 300000);
        write("public" + work + "p.txt", 5);
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        // Events arrive from the event thread, so they are collected in a thread-safe list; the
        // thread is restarted and given half a second before the copy starts.
        EventMsgManager.getInstance().setOnEventMsgListener(events::add);
        EventMsgManager.getInstance().tryRestartThread();
        Thread.sleep(500);

        OneOSFileManageAPI api = new OneOSFileManageAPI(session.getIp(), session.getPort(), session.getSession());
        api.setOnFileManageListener(listener(OneOSFileManageAPI.OnFileManageListener.class, r));
        api.mkdir(work + "d");
        assertEquals(work + "d", new JSONObject((String) await(r)[1]).getString("path"));
        api.copy(work + "d/", new ArrayList<>(Collections.singletonList(work + "a.txt")));
        await(r);
        // Waits up to five seconds for a last event whose content has an empty src_path, which
        // this test takes as the end of the copy; the last event's state must then be 1.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (events.isEmpty() || !events.get(events.size() - 1).getJSONObject("content").getString("src_path").isEmpty()); ) {
            Thread.sleep(20);
        }
        assertEquals("copy", events.get(0).getString("action"));
        assertEquals(1, events.get(events.size() - 1).getJSONObject("content").getInt("state"));
        // rename takes an OneOSFile that has only its path set, as built by file.
        api.rename(file(work + "d/a.txt"), "c.txt");
        await(r);
        api.move(work, new ArrayList<>(Collections.singletonList(work + "d/c.txt")));
        await(r);
        // After a.txt is copied into d, the copy renamed and moved up, the work folder holds d,
        // a.txt and c.txt.
        assertEquals("d a.txt c.txt", list(work, "NAME_ASC", null));

        // Deleting with false sends both files to recycle folders: listing the three recycle roots
        // together then shows c.txt and p.txt.
        api.delete(new ArrayList<>(Arrays.asList(file(work + "c.txt"), file("public" + work + "p.txt"))), false);
        await(r);
        ArrayList<String> bins = new ArrayList<>(Arrays.asList("/.recycle/", "public/.recycle/", "/sata/download/.recycle/"));
        String binned = list(bins, "NAME_ASC", null);
        assertTrue(binned, binned.contains("c.txt") && binned.contains("p.txt"));
        // Recovering /.recycle/c.txt puts it back in the work folder.
        api.recover(new ArrayList<>(Collections.singletonList(file("/.recycle/c.txt"))));
        await(r);
        assertEquals("d a.txt c.txt", list(work, "NAME_ASC", null));
        api.cleanRecycle();
        await(r);
        assertEquals("", list(bins, "NAME_ASC", null));
        // Deleting with true leaves the recycle roots empty, so the file is removed directly.
        api.delete(new ArrayList<>(Collections.singletonList(file(work + "c.txt"))), true);
        await(r);
        assertEquals("", list(bins, "NAME_ASC", null));
        api.attr(file(work));
        JSONObject attr = new JSONObject((String) await(r)[1]);
        // The work folder now holds the empty folder d and a.txt, giving one folder, one file and
        // 300000 bytes.
        assertEquals("1 1 300000", attr.getInt("dirs") + " " + attr.getInt("files") + " " + attr.getLong("size"));
    }

    private static OneOSFile file(String path) {
        OneOSFile f = new OneOSFile();
        f.setPath(path);
        return f;
    }

    @Test
    public void categoriesPageAndTheFilesAreFoundByWordDayAndCity() throws Exception {
        // 101 pictures, q000 to q100, make the picture category span more than one page of 100.
        for (int i = 0; i <= 100; i++) write(work + String.format("q%03d.jpg", i), 1);
        write(work + "r.pdf", 1);
        write(work + "s.txt", 1);
        OneOSListDBAPI pics = new OneOSListDBAPI(session, OneOSFileType.PICTURE);
        pics.setOnFileListListener(listener(OneOSListDBAPI.OnFileDBListListener.class, r));
        pics.list(1);
        Object[] page1 = await(r);
        int total = (Integer) page1[1];
        // Page 1 holds what follows the first 100: with a total of 105 it holds 5 files, the page
        // count is (105 + 99) / 100 = 2, and the page number 1 comes back.
        assertEquals(Arrays.asList(total - 100, (total + 99) / 100, 1), Arrays.asList(((List<?>) page1[4]).size(), page1[2], page1[3]));
        // list(0, 1) answers the whole category, total files, in one list.
        pics.list(0, 1);
        assertEquals(total, ((List<?>) await(r)[4]).size());
        OneOSListDBAPI docs = new OneOSListDBAPI(session, OneOSFileType.DOC);
        docs.setOnFileListListener(listener(OneOSListDBAPI.OnFileDBListListener.class, r));
        // Restricting the document type to pdf keeps r.pdf and drops s.txt.
        docs.setDocumentType(new ArrayList<>(Collections.singletonList("pdf")));
        docs.list(0);
        String pdfs = names(await(r)[4]);
        assertTrue(pdfs.contains("r.pdf") && !pdfs.contains("s.txt"));

        OneOSListRecentAPI recent = new OneOSListRecentAPI(session);
        recent.setOnRecentListListener(listener(OneOSListRecentAPI.OnRecentListListener.class, r));
        recent.recentList(0);
        assertTrue(names(await(r)[3]).contains("q100.jpg"));
        OneOSSearchAPI search = new OneOSSearchAPI(session);
        search.setOnFileListListener(listener(OneOSSearchAPI.OnSearchFileListener.class, r));
        // The word q05 matches q050 to q059, ten names.
        search.search(OneOSFileType.PICTURE, "q05");
        assertEquals(10, ((List<?>) await(r)[0]).size());

        OneOSTimelineAPI timeline = new OneOSTimelineAPI(session);
        timeline.setListener(listener(OneOSTimelineAPI.OnTimelineListListener.class, r));
        timeline.list();
        // Every file written here has today's time, so the first timeline entry is today in
        // yyyyMMdd form.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, ((List<?>) await(r)[0]).get(0));
        OneOSListTimeFileAPI day = new OneOSListTimeFileAPI(session);
        day.setOnFileListListener(listener(OneOSListTimeFileAPI.OnFileListListener.class, r));
        day.list(0, today, 1000, 0);
        assertTrue(names(await(r)[0]).contains("q000.jpg"));
        OneOSListCityFileAPI city = new OneOSListCityFileAPI(session);
        city.setOnFileListListener(listener(OneOSListCityFileAPI.OnFileListListener.class, r));
        // The city listing returns files already present in the device folder, not files written
        // by this test.
        city.list(0, "Hangzhou", 1000, 0);
        String hangzhou = names(await(r)[0]);
        assertTrue(hangzhou, hangzhou.contains("sunrise.png") && hangzhou.contains("family.png"));

        OneOSUsbAPI usb = new OneOSUsbAPI(session);
        usb.setListener(listener(OneOSUsbAPI.OnUsbListener.class, r));
        // The first USB action succeeds, and a second one fails with -40004.
        usb.action();
        await(r);
        usb.action();
        assertArrayEquals(new Object[]{"failure", -40004}, await(r));
    }
}
