/*
 * Checks AudioCacheMap under Robolectric in three cases: eviction once the map grows past its
 * size, with the removal callback and deletion of the stored file; the choice of file names that
 * clash with nothing on disk or in the map; and merging two maps, then a write to bytes and a read
 * back that keeps every field of an entry.
 */
package com.dalvofen.melody200.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void anEntryPastTheSizeEvictsTheEldestAndDeletesItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The map holds at most two entries, and the callback records the key, path and success
        // flag of each removal as one string, so the test can compare them with one equality.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File file = File.createTempFile("eldest", ".mp3");
        map.setFile("http://a/1.mp3", file.getPath());
        map.setStored("http://a/1.mp3", true);
        map.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        // The third key takes the map past its size of two, so the eldest entry, the stored 1.mp3,
        // is evicted: its file is deleted and the callback reports that deletion with success
        // true.
        map.setStatus("http://a/3.mp3", CacheItem.Status.QUEUED);
        assertFalse(map.isLoaded("http://a/1.mp3"));
        assertTrue(map.isLoaded("http://a/2.mp3") && map.isLoaded("http://a/3.mp3"));
        assertFalse(file.exists());
        assertEquals(List.of("http://a/1.mp3 " + file.getPath() + " true"), deleted);
    }

    @Test
    public void createFilenameNeverNamesAnExistingOrUsedFile() throws IOException {
        // No callback is given because nothing in this test is evicted.
        AudioCacheMap map = new AudioCacheMap(16, null);
        new File(map.getDirectory()).mkdirs();
        String first = map.createFilename("http://a/b/song.mp3?x=1");
        // The query string is dropped and the last path segment names the file inside the cache
        // directory.
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        assertTrue(new File(first).createNewFile());
        // Same last segment, but song.mp3 now exists on disk, so a different name must come back.
        String second = map.createFilename("http://c/song.mp3");
        assertNotEquals(first, second);
        // The second name is never created on disk, only recorded in the map, so the third name
        // must avoid it as well as the file on disk.
        map.setFile("http://c/song.mp3", second);
        String third = map.createFilename("http://d/song.mp3");
        assertNotEquals(first, third);
        assertNotEquals(second, third);
        assertTrue(third.endsWith(".mp3"));
    }

    @Test
    public void mergeReplacesSameKeysAndAWrittenMapReadsBack() throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setStatus("kept", CacheItem.Status.ERROR);
        map.setStatus("both", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setSizeAndStatus("both", 5, CacheItem.Status.DOWNLOADED);
        other.setStored("both", true);
        other.setFile("both", "/music/both.mp3");
        // After the merge, "kept", which only this map holds, is unchanged, and "both" takes the
        // other map's values.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getItem("kept").status);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(16, null);
        // The round trip goes through a byte array, and the checks below cover the size, status,
        // stored flag and file path.
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem both = read.getItem("both");
        assertEquals(CacheItem.Status.ERROR, read.getItem("kept").status);
        assertEquals(5, both.size);
        assertEquals(CacheItem.Status.DOWNLOADED, both.status);
        assertTrue(both.stored);
        assertEquals("/music/both.mp3", both.file);
    }
}
