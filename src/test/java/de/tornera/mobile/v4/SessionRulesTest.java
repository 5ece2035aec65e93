package de.tornera.mobile.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.tornera.updates.VerifiedUpdatePackage;
import stubs.PlatformStub;

/** Rules of the stored session, the scoped local storage, the token refresh and the update download. */
public class SessionRulesTest extends AppDriver {
    @Test public void sessionStoreKeepsTheOfflineOwnerWithinOneLogin() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        long login = store.beginLogin();
        assertFalse(store.saveIfCurrent(login - 1, "DEMO", "a1", "r1", null, null));
        assertNull(store.load());
        assertTrue(store.saveIfCurrent(login, "DEMO", "a1", "r1", null, null));
        String scope = store.load().offlineScope;
        assertTrue(OfflineReadPolicy.owner(scope, 7));
        assertFalse(store.bindOfflineOwner(login, scope, "ANDERE", 7));
        assertTrue(store.bindOfflineOwner(login, scope, " demo ", 7));
        assertFalse(store.bindOfflineOwner(login, scope, "DEMO", 8));
        assertTrue(store.saveIfCurrent(login, "DEMO", "a2", "r2", null, null));
        SessionStore.Session refreshed = store.load();
        assertEquals("a2 " + scope + " 7", refreshed.access + " " + refreshed.offlineScope + " " + refreshed.offlineUserId);
        assertFalse(store.invalidateOfflineOwner(login, "0".repeat(32)));
        assertTrue(store.invalidateOfflineOwner(login, scope));
        SessionStore.Session rotated = store.load();
        assertEquals("a2 0", rotated.access + " " + rotated.offlineUserId);
        assertNotEquals(scope, rotated.offlineScope);
        assertTrue(store.saveIfCurrent(login, "ANDERE", "a3", "r3", null, null));
        assertNotEquals(rotated.offlineScope, store.load().offlineScope);
        long fresh = store.beginLogin();
        assertTrue(store.saveIfCurrent(fresh, "DEMO", "a4", "r4", null, null));
        String next = store.load().offlineScope;
        assertFalse(store.invalidateOfflineOwner(login, next) || store.bindOfflineOwner(login, next, "DEMO", 7));
        store.clear();
        assertEquals(fresh + 1, store.generation());
        assertNull(store.load());
    }

    @Test public void scopedStorageKeepsOwnersApartAndUnreadableFilesIntact() throws Exception {
        File dir = Files.createTempDirectory("zk-storage").toFile();
        SecretKey key = new SecretKeySpec(new byte[32], "AES"), other = new SecretKeySpec("x".repeat(32).getBytes(), "AES");
        ScopedWorkRecordStorage.Keys none = (alias, create) -> { throw new AssertionError("key asked for " + alias); };
        assertEquals("[]", new ScopedWorkRecordStorage(dir, "DEMO", 7, none, "a").read());
        new ScopedWorkRecordStorage(dir, "DEMO", 7, (alias, create) -> key, "a").write("[1]");
        assertEquals("[1]", new ScopedWorkRecordStorage(dir, " demo ", 7, (alias, create) -> key, "a").read());
        assertEquals("[]", new ScopedWorkRecordStorage(dir, "DEMO", 7, none, "b").read());
        assertEquals("[]", new ScopedWorkRecordStorage(dir, "DEMO", 8, none, "a").read());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        byte[] sealed = Files.readAllBytes(files[0].toPath());
        assertThrows(AEADBadTagException.class, () -> new ScopedWorkRecordStorage(dir, "DEMO", 7, (alias, create) -> other, "a").read());
        assertArrayEquals(sealed, Files.readAllBytes(files[0].toPath()));
    }

    @Test public void expiredAccessIsRefreshedAndARefusedRefreshEndsTheSession() throws Exception {
        signInAsEmployee();
        SessionStore store = activity.session();
        String before = store.load().access;
        PlatformStub.expireAccess();
        open("shifts");
        waitFor("Empfangsdienst Süd");
        assertEquals("shifts", activity.router().current());
        assertEquals(1, requests("POST", "auth/refresh").size());
        assertNotEquals(before, store.load().access);
        assertTrue(store.saveIfCurrent(store.generation(), store.load().company, "abgelaufen", "verbraucht", null, null));
        long generation = store.generation();
        open("home");
        waitUntil(() -> store.load() == null, "session cleared after the refused refresh");
        assertEquals(2, requests("POST", "auth/refresh").size());
        assertTrue(store.generation() > generation);
    }

    @Test public void updatePackagesAreRefusedUnlessAddressHashAndSizeHold() throws Exception {
        JSONObject manifest = new JSONObject(Files.readString(Path.of("stubs/files/zeitkommando-117.json")));
        String url = manifest.getString("url"), sha = manifest.getString("sha256");
        File cache = Files.createTempDirectory("zk-cache").toFile();
        String[][] cases = {{url.replace("https:", "http:"), sha, "92", "Die Update-Adresse ist ungültig."},
            {url, sha.substring(1), "92", "Die Prüfsumme des Updates fehlt oder ist ungültig."},
            {url, sha, "93", "Das Update wurde unvollständig geladen."}, {url, sha, "91", "Das Update ist größer als erwartet."}};
        for (String[] c : cases) {
            VerifiedUpdatePackage update = new VerifiedUpdatePackage(c[0], c[1], Long.parseLong(c[2]));
            assertEquals(c[3], assertThrows(Exception.class, () -> update.download(cache, "Zeitkommando-Test")).getMessage());
        }
        assertEquals(0, cache.list().length);
        assertEquals(2, requests("GET", "/updates/zeitkommando-117.apk").size());
    }
}
