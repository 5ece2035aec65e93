package de.tornera.mobile.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Rules of check-in links, the workspace, location fixes, offline reads, patrols and PDF signature slots. */
public class SecurityRulesTest {
    private static final String HEX = "AB".repeat(32), LOW = "ab".repeat(32);

    private static void refused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test public void checkinLinksNeedTheirHostAndAToken() throws Exception {
        CheckinLink bare = CheckinLink.parse(" " + HEX + " ", "nfc");
        assertEquals(LOW + "/nfc/", bare.token + "/" + bare.kind + "/" + bare.company);
        CheckinLink link = CheckinLink.parse("https://www.timeclock.example/?token=" + "cd".repeat(32) + "&point=" + HEX
                + "&point=x&kind=NFC&company=%20Demo%20", "qr");
        assertEquals(LOW + "/nfc/Demo", link.token + "/" + link.kind + "/" + link.company);
        assertEquals("qr", CheckinLink.parse("zeitkommando://checkin?token=" + HEX + "&kind=ble", "nfc").kind);
        refused("Dieser Stempelpunkt gehört nicht zu Zeitkommando.", () -> CheckinLink.parse("https://checkin?token=" + HEX, "qr"));
        refused("Der Stempel-Link ist ungültig.", () -> CheckinLink.parse("ftp://timeclock.example/?token=" + HEX, "qr"));
        refused("Der Stempel-Link enthält keinen gültigen Token.", () -> CheckinLink.parse("https://timeclock.example/?token=" + HEX + "0", "qr"));
    }

    @Test public void workspaceAllowsOnlyItsOwnPagesWithoutSecrets() {
        assertTrue(CompanyWorkspacePolicy.allowed(CompanyWorkspacePolicy.START));
        assertTrue(CompanyWorkspacePolicy.allowed("https://www.workspace-portal.example:443/a?view=POINT_CHECKIN"));
        for (String url : new String[]{"http://workspace-portal.example/", "https://workspace-portal.example:8443/",
                "https://user@workspace-portal.example/", "https://portal.example/", "https://workspace-portal.example/a/../b",
                "https://workspace-portal.example/platform/x", "https://workspace-portal.example/?%74oken=1",
                "https://workspace-portal.example/?Refresh_Token", "https://workspace-portal.example/?view=qr_checkin", "https://a b/"})
            assertFalse(url, CompanyWorkspacePolicy.allowed(url));
        SessionStore.Session one = new SessionStore.Session("DEMO", "a", "r", "", "", "", 0, 1);
        assertTrue(CompanyWorkspacePolicy.sameSession(one, new SessionStore.Session("DEMO", "a", "r", "", "", "", 0, 2)));
        assertFalse(CompanyWorkspacePolicy.sameSession(one, new SessionStore.Session("DEMO", "a", "r2", "", "", "", 0, 1)));
        SessionStore.Session empty = new SessionStore.Session("DEMO", "", "", "", "", "", 0, 1);
        assertFalse(CompanyWorkspacePolicy.sameSession(empty, empty) || CompanyWorkspacePolicy.sameSession(one, null));
    }

    @Test public void locationFixesAreFreshForThirtySecondsInclusive() {
        long now = 100_000_000_000L, limit = 30_000_000_000L;
        assertTrue(LocationFreshness.usable(90, -180, now, now - limit));
        assertFalse(LocationFreshness.usable(52, 13, now, now - limit - 1));
        assertFalse(LocationFreshness.usable(52, 13, now, now + 1));
        assertFalse(LocationFreshness.usable(52, 13, limit, 0));
        assertFalse(LocationFreshness.usable(90.5, 13, now, now) || LocationFreshness.usable(Double.NaN, 13, now, now));
    }

    @Test public void offlineReadsCoverListedRoutesAndNetworkFailuresOnly() {
        assertTrue(OfflineReadPolicy.allowed("shifts/list") && !OfflineReadPolicy.allowed("shifts/create"));
        assertTrue(OfflineReadPolicy.authorizationDenied(403, null) && OfflineReadPolicy.authorizationDenied(200, "AUTH_X"));
        assertTrue(OfflineReadPolicy.fallback(0, "NETWORK") && OfflineReadPolicy.fallback(504, null));
        assertFalse(OfflineReadPolicy.fallback(0, null) || OfflineReadPolicy.fallback(503, "MFA_REQUIRED") || OfflineReadPolicy.fallback(404, null));
        assertTrue(OfflineReadPolicy.owner("0123456789abcdef".repeat(2), 1));
        assertFalse(OfflineReadPolicy.owner("0123456789ABCDEF".repeat(2), 1) || OfflineReadPolicy.owner("0123456789abcdef".repeat(2), 0));
        Map<String, String> ab = new LinkedHashMap<>(), ba = new LinkedHashMap<>(), joined = new LinkedHashMap<>();
        ab.put("a", "b"); ab.put("c", "d"); ba.put("c", "d"); ba.put("a", "b"); joined.put("a", "b\nc=d");
        String key = OfflineReadPolicy.key("tasks/list", ab);
        assertEquals(key, OfflineReadPolicy.key("tasks/list", ba));
        assertNotEquals(key, OfflineReadPolicy.key("tasks/list", joined));
        refused("Route has no offline read contract.", () -> OfflineReadPolicy.key("tasks/save", null));
    }

    @Test public void patrolRolesRoutesAndDecisions() {
        assertTrue(PatrolViewPolicy.allowed("employee", true));
        assertFalse(PatrolViewPolicy.allowed("admin", false) || PatrolViewPolicy.allowed("guest", true));
        assertTrue(PatrolViewPolicy.lead("manager", true, true));
        assertFalse(PatrolViewPolicy.lead("employee", true, true) || PatrolViewPolicy.lead("manager", true, false));
        assertTrue(PatrolViewPolicy.route(true, "patrol/create") && PatrolViewPolicy.route(false, "patrol/history"));
        assertFalse(PatrolViewPolicy.route(false, "patrol/create") || PatrolViewPolicy.route(true, "patrol/windows"));
        assertTrue(PatrolViewPolicy.decision("cancelled", "scheduled", true, true) && PatrolViewPolicy.decision("evaluate", "missed", false, true));
        assertFalse(PatrolViewPolicy.decision("cancelled", "missed", true, false) || PatrolViewPolicy.decision("evaluate", "missed", true, false));
        assertTrue(PatrolViewPolicy.decision("acknowledged", "missed", true, false));
        assertFalse(PatrolViewPolicy.decision("acknowledged", "missed", true, true) || PatrolViewPolicy.decision("acknowledged", "cancelled", true, false));
        assertTrue(PatrolViewPolicy.error(404).startsWith("Die Rundgangsaktion wurde abgelehnt."));
        assertEquals(PatrolViewPolicy.error(0), PatrolViewPolicy.error(500));
        assertTrue(PatrolViewPolicy.uncertain(0) && PatrolViewPolicy.uncertain(503) && !PatrolViewPolicy.uncertain(409));
        assertTrue(PatrolViewPolicy.actor(5, 5, 0, 9) && !PatrolViewPolicy.actor(5, 5, 8, 9) && !PatrolViewPolicy.actor(5, 6, 9, 9));
    }

    @Test public void patrolCodesMustNameThisServerAndKind() {
        String base = "https://patrol.example/app/", query = "/app/index.php?view=point_checkin&kind=nfc&point=" + HEX;
        assertEquals(LOW, PatrolViewPolicy.normalizeToken(HEX, "nfc", base, "demo"));
        assertEquals(LOW, PatrolViewPolicy.normalizeToken("https://www.patrol.example" + query + "&company=DEMO", "nfc", base, "demo"));
        for (String code : new String[]{"https://other.example" + query, "https://patrol.example:8443" + query,
                "https://patrol.example/index.php?view=point_checkin&kind=nfc&point=" + HEX, "https://patrol.example" + query + "&kind=nfc",
                "https://patrol.example" + query + "&company=andere", "https://patrol.example" + query + "#x", "%"})
            refused("Der Code passt nicht zu diesem Kontrollpunkttyp oder Server.", () -> PatrolViewPolicy.normalizeToken(code, "nfc", base, "demo"));
        refused("Der Code passt nicht zu diesem Kontrollpunkttyp oder Server.", () -> PatrolViewPolicy.normalizeToken(HEX, "ble", base, "demo"));
    }

    @Test public void signatureSlotsAreConvertedFittedAndChecked() {
        PdfSignatureGeometry.Rect slot = PdfSignatureGeometry.resolve(595, 842, 0.1f, 0.8f, 0.3f, 0.1f);
        assertArrayEquals(new float[]{59.5f, 84.2f, 178.5f, 84.2f}, new float[]{slot.x, slot.y, slot.width, slot.height}, 0.01f);
        refused("Unterschriftsfeld liegt außerhalb der PDF-Seite", () -> PdfSignatureGeometry.resolve(595, 842, 400, 0, 200, 50));
        refused("Unterschriftsfeld ungültig", () -> PdfSignatureGeometry.resolve(595, 842, Float.NaN, 0, 200, 50));
        PdfSignatureGeometry.Rect box = PdfSignatureGeometry.resolve(200, 100, 0, 50, 200, 50);
        PdfSignatureGeometry.Rect image = PdfSignatureGeometry.fitImage(box, 400, 200);
        assertArrayEquals(new float[]{50, 0, 100, 50}, new float[]{image.x, image.y, image.width, image.height}, 0.01f);
        PdfSignatureGeometry.Rect turned = PdfSignatureGeometry.fitImage(box, 400, 200, -90);
        assertArrayEquals(new float[]{25, 50}, new float[]{turned.width, turned.height}, 0.01f);
        refused("PDF-Seitendrehung ungültig", () -> PdfSignatureGeometry.fitImage(box, 400, 200, 45));
        assertArrayEquals(new float[]{0, 50, -200, 0, 200, 0}, PdfSignatureGeometry.imageMatrix(box, 450), 0.01f);
        PdfSignatureGeometry.TextLayout text = PdfSignatureGeometry.fitText(PdfSignatureGeometry.resolve(100, 20, 0, 0, 100, 20), 0, 2.5f, 0.8f, -0.2f);
        assertEquals(10.5f, text.fontSize, 0.01f);
        assertArrayEquals(new float[]{1, 0, 0, 1, 2, 6.85f}, text.matrix, 0.01f);
        PdfSignatureGeometry.Rect small = PdfSignatureGeometry.resolve(20, 10, 0, 0, 20, 10);
        assertEquals(7, PdfSignatureGeometry.fitText(small, 0, 2.5f, 0.8f, -0.2f).fontSize, 0.01f);
        refused("PDF-Textfeld zu klein. Bitte den Bereich in der Dienstanweisung vergrößern.",
                () -> PdfSignatureGeometry.fitText(small, 90, 2.5f, 0.8f, -0.2f));
    }
}
