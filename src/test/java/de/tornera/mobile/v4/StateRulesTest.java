/*
 * Unit tests of AppState and WorkingTimeHintStore, run under Robolectric without the app driver.
 * Each AppState is built bare with a bootstrap parsed from lenient JSON text that has unquoted
 * keys and single quotes. The tests cover permission lookup, the own time-account query,
 * tablet-mode updates and role rank. The hint tests use the Robolectric application context, whose
 * shared preferences persist claims across store instances.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of AppState's authorisation, own account, tablet mode and role rank, and of the hint store. */
@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
    /**
     * Builds a state from the bootstrap alone, with no session or server, so each rule sees only
     * the JSON given.
     */
    private static AppState state(String bootstrap) throws Exception {
        AppState state = new AppState();
        state.bootstrap = new JSONObject(bootstrap);
        return state;
    }

    /**
     * With neither capabilities nor permissions, can() allows everything, yet nothing counts as
     * explicitly allowed. A capability flag of false, named with an underscore for the dot, beats
     * a listed permission. Once a permission list exists, unlisted keys are denied. Permissions
     * may also be an object of truthy strings, where 'ja' allows and '0' denies. Capabilities
     * alone leave can() open.
     */
    @Test public void permissionsFollowTheirLookupOrder() throws Exception {
        AppState none = state("{}");
        assertTrue(none.can("tasks.edit") && none.can(""));
        assertFalse(none.explicitlyAllowed("tasks.edit") || none.explicitlyAllowed(""));
        AppState flags = state("{capabilities:{tasks_edit:false},permissions:['tasks.edit','calendar']}");
        assertFalse(flags.can("tasks.edit") || flags.explicitlyAllowed("tasks.edit"));
        assertTrue(flags.can("calendar") && flags.explicitlyAllowed("calendar"));
        assertFalse(flags.can("timesheet") || flags.explicitlyAllowed("timesheet"));
        AppState object = state("{capabilities:{},permissions:{calendar:'ja',tasks:'0'}}");
        assertTrue(object.explicitlyAllowed("calendar"));
        assertFalse(object.can("tasks"));
        AppState capabilitiesOnly = state("{capabilities:{calendar:true}}");
        assertTrue(capabilitiesOnly.can("timesheet"));
        assertFalse(capabilitiesOnly.explicitlyAllowed("timesheet"));
    }

    /**
     * A permission fragment with a trailing comma, so own() can splice it into the bootstrap text.
     */
    private static final String T = "permissions:['timesheet'],";

    /**
     * A query comes back only with an explicit timesheet permission, a user_id equal to the
     * employee id, a valid month and available set to true. 4294967303 is 2^32 + 7 and lies beyond
     * int range; it must also give null.
     */
    @Test public void ownTimeAccountNeedsExplicitRightAndOwnUser() throws Exception {
        JSONObject query = own(T, "7", "true,user_id:7,month:'2024-05'");
        // The expected string fixes both the key order and the numeric type of user_id.
        assertEquals("{\"user_id\":7,\"month\":\"2024-05\"}", query.toString());
        assertNull(own(T, "7", "true,user_id:8,month:'2024-05'"));
        assertNull(own(T, "7", "true,user_id:7,month:'2024-13'"));
        assertNull(own(T, "4294967303", "true,user_id:4294967303,month:'2024-05'"));
        assertNull(own("", "7", "true,user_id:7,month:'2024-05'"));
        assertNull(own(T, "7", "false,user_id:7,month:'2024-05'"));
    }

    /**
     * For example, own(T, "7", "true,user_id:7,month:...") builds
     * {employee:{id:7},permissions:['timesheet'],own_time_account:{available:true,user_id:7,month:...}}.
     */
    private static JSONObject own(String permissions, String id, String account) throws Exception {
        return state("{employee:{id:" + id + "}," + permissions + "own_time_account:{available:" + account + "}}").ownTimeAccountQuery();
    }

    /**
     * running:false outweighs a tablet mode, and mode SETUP outweighs a kiosk lock. The mode name
     * matches without regard to case. A non-blank locked_at or a truthy tablet_locked activates
     * the mode, while null or blank lock fields do not. A null payload resets it. The return value
     * tracks tabletModeActive.
     */
    @Test public void tabletModePrecedence() throws Exception {
        AppState state = new AppState();
        assertFalse(state.updateTabletMode(new JSONObject("{running:false,mode:'tablet'}")));
        assertFalse(state.updateTabletMode(new JSONObject("{mode:'SETUP',device:{kiosk_locked:true}}")));
        assertTrue(state.updateTabletMode(new JSONObject("{mode:'Tablet'}")));
        assertTrue(state.tabletModeActive);
        assertTrue(state.updateTabletMode(new JSONObject("{device:{locked_at:'2024-05-01 08:00'}}")));
        assertFalse(state.updateTabletMode(new JSONObject("{device:{locked_at:null,kiosk_locked_at:'  '}}")));
        assertTrue(state.updateTabletMode(new JSONObject("{device:{tablet_locked:1}}")));
        assertFalse(state.updateTabletMode(null));
        assertFalse(state.tabletModeActive);
    }

    @Test public void roleRankReadsUserRoleFirst() throws Exception {
        // user.role wins over the top-level role: shift_leader gives 60, although admin would give
        // 90.
        assertEquals(60, state("{user:{role:'shift_leader'},role:'admin'}").roleRank());
        assertEquals(90, state("{user:{name:'Kai'},role:'admin'}").roleRank());
        assertEquals(50, state("{profile:{role:'accountant'}}").roleRank());
        // An unknown role falls to the lowest rank, 10.
        assertEquals(10, state("{user:{role:'hausmeister'}}").roleRank());
    }

    /**
     * The scope is 64 lowercase hex characters. Its key ignores surrounding spaces and case, and a
     * different user id changes it. A blank base URL, a null key or user id 0 yields an empty
     * scope, which claims nothing.
     */
    @Test public void hintsAreClaimedOncePerScope() throws Exception {
        String scope = WorkingTimeHintStore.scope("https://backend.example/api", "ab ", 42);
        assertTrue(scope.matches("[0-9a-f]{64}"));
        assertEquals(scope, WorkingTimeHintStore.scope("https://backend.example/api", "AB", 42));
        assertNotEquals(scope, WorkingTimeHintStore.scope("https://backend.example/api", "AB", 43));
        assertEquals("", WorkingTimeHintStore.scope(" ", "AB", 42) + WorkingTimeHintStore.scope("https://backend.example/api", null, 42)
            + WorkingTimeHintStore.scope("https://backend.example/api", "AB", 0));

        Context context = RuntimeEnvironment.getApplication();
        JSONArray hints = new JSONArray("[{id:'h1',message:'Bitte Pause nehmen'},{id:'',message:'Ohne Kennung'},"
            + "{id:'h2',message:'  '},{id:'" + "x".repeat(257) + "',message:'Zu lang'},'Text',{id:'h3',message:'Ruhezeit beachten'}]");
        // Only h1 and h3 qualify. Entries with an empty id, a blank message or an id over 256
        // characters are skipped, and so are non-objects.
        JSONArray claimed = new WorkingTimeHintStore(context).claim(scope, hints);
        assertEquals(2, claimed.length());
        assertEquals("h3", claimed.getJSONObject(1).getString("id"));
        assertEquals(0, new WorkingTimeHintStore(context).claim(scope, hints).length());
        // h2 was skipped earlier for its blank message and so never stored. With a real message it
        // is claimed now.
        assertEquals(1, new WorkingTimeHintStore(context).claim(scope, new JSONArray("[{id:'h2',message:'Jetzt Pause'}]")).length());
        // Claims are kept per scope, so the same hints under user 43 are new again.
        assertEquals(2, new WorkingTimeHintStore(context).claim(WorkingTimeHintStore.scope("https://backend.example/api", "AB", 43), hints).length());
        assertEquals(0, new WorkingTimeHintStore(context).claim("", hints).length());
        long stored = context.getSharedPreferences("zk_working_time_popup_v2", Context.MODE_PRIVATE).getAll().keySet()
            .stream().filter(key -> key.startsWith(scope + ":")).count();
        // Three keys under this scope, one each for h1, h3 and h2, prefixed with the scope and a
        // colon.
        assertEquals(3, stored);
    }
}
