/*
 * Checks the folder layout FilePaths builds on external storage under Robolectric. Each account
 * gets its own folder below its server in the root's bases folder. Trade and mail base files sit
 * in those folders, deleting an account folder leaves its server folder, and journal logs lie
 * under the root path. Without mounted storage the getters return null. Every test starts from
 * mounted storage, and the last test removes it within its own run.
 */
package com.raldavo.serformance.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePathsTest {

    @Before
    public void mountStorage() {
        // The path getters depend on the storage state, so each test starts mounted, whatever an
        // earlier test set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachAccountHasItsOwnFolderUnderItsServer() {
        String folder = FilePaths.getAccountFolder("Demo-Server", 12345).toString();
        assertTrue(folder.startsWith(FilePaths.getRootPath() + "/bases/Demo-Server/"));
        assertTrue(folder.endsWith("/12345/"));
        // The test never creates this folder, so the getter makes the directory itself.
        assertTrue(new File(folder).isDirectory());
        assertFalse(folder.equals(FilePaths.getAccountFolder("Demo-Server", 12346).toString()));
        assertFalse(folder.equals(FilePaths.getAccountFolder("Live-Server", 12345).toString()));

        // Trade bases are per account, while mail bases are per server: the server's mail folder
        // plus "12345.dat".
        assertEquals(folder + "trades.dat", FilePaths.getTradeBasePath("Demo-Server", 12345).toString());
        assertEquals(FilePaths.getMailFolder("Demo-Server") + "12345.dat",
                FilePaths.getMailBasePath("Demo-Server", 12345).toString());
    }

    @Test
    public void deletingAnAccountFolderRemovesWhatItHolds() throws Exception {
        String folder = FilePaths.getAccountFolder("Demo-Server", 777).toString();
        // createNewFile returns true only for a new file, so delete below gets a folder that is
        // not empty.
        assertTrue(new File(folder + "selected.dat").createNewFile());
        FilePaths.delete(new File(folder));
        assertFalse(new File(folder).exists());
        // The delete removes the account folder and its contents but not the server folder above
        // it.
        assertTrue(new File(FilePaths.getServerPath("Demo-Server").toString()).isDirectory());
    }

    @Test
    public void journalLogsLieUnderTheRootPathSoTheyCanBeShared() {
        assertTrue(Journal.getLogDirectory().startsWith(FilePaths.getRootPath() + "/"));
    }

    @Test
    public void withoutStorageTheBasesHaveNoPath() {
        // With storage removed, the getters return null rather than a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FilePaths.isStorageAvailable());
        assertNull(FilePaths.getAccountFolder("Demo-Server", 12345));
        assertNull(FilePaths.getChartsPath());
    }
}
