package de.tornera.mobile.v4;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import de.tornera.mobile.v4.screens.*;

import java.util.ArrayDeque;

import org.json.JSONObject;

/** Builds the screen for a key and shows it in the activity's content area, keeping a back history. */
public final class Router {
    private final AppActivity activity;
    private final FrameLayout host;
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private Screen shown;

    Router(AppActivity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
    }

    /** The shown screen's own key, or "" before anything is shown. */
    public String current() {
        return shown == null ? "" : shown.key();
    }

    /** Rebuilds the shown screen, keeping its instance and so its selections. */
    public void refresh() {
        if (shown != null) render(shown);
    }

    public void timeAccount(int userId, String month) {
        show(new TimeAccountScreen(userId, month));
    }

    /** Opens the screen for key; an unknown key, or an own time account that is not available, is ignored. */
    void open(String key) {
        Screen screen = create(key == null ? "" : key);
        if (screen != null) show(screen);
    }

    void show(Screen screen) {
        if (shown != null && !"login".equals(shown.key())) history.push(shown);
        if ("login".equals(screen.key()) || "home".equals(screen.key())) history.clear();
        render(screen);
    }

    /** Goes back to the previous screen; false when there is none. */
    boolean back() {
        if (history.isEmpty()) return false;
        render(history.pop());
        return true;
    }

    private void render(Screen screen) {
        shown = screen;
        screen.activity = activity;
        View page = screen.build(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(page);
        host.removeAllViews();
        host.addView(scroll);
        activity.screenShown();
    }

    private Screen create(String key) {
        if (key.startsWith("company-")) return new CompanyScreen(key.substring(8).replace('-', '_'));
        switch (key) {
            case "login": return new LoginScreen();
            case "home": return new HomeScreen();
            case "running-clock": return new RunningClockScreen();
            case "shifts": return new ShiftsScreen();
            case "shift-detail": return new ShiftDetailScreen();
            case "shift-form": return new ShiftFormScreen();
            case "shift-planning": return new PlanningPreviewScreen();
            case "shift-patrol": return new PatrolScreen();
            case "shift-documentation": return new ShiftDocumentationScreen();
            case "shift-swap": return new ShiftSwapScreen();
            case "calendar": return new CalendarScreen();
            case "absences": return new AbsencesScreen();
            case "absences-manage": return new AbsenceManagementScreen();
            case "availability": return new AvailabilityScreen();
            case "timesheet": return new TimesheetScreen();
            case "own-time-account": {
                JSONObject own = activity.state().ownTimeAccountQuery();
                return own == null ? null : new TimeAccountScreen(own.optInt("user_id"), own.optString("month"));
            }
            case "captured-times": return new CapturedTimesScreen();
            case "deviations": return new DeviationsScreen();
            case "manual-time": return new ManualTimeScreen();
            case "reports": return new ReportsScreen();
            case "object-month": return new ObjectMonthScreen();
            case "work-records": return new WorkRecordsScreen();
            case "handovers": return new HandoversScreen();
            case "tasks": return new TasksScreen();
            case "watchbook": return new WatchbookScreen();
            case "incidents": return new WatchbookScreen("incidents");
            case "messages": return new MessagesScreen();
            case "mailbox": return new MailboxScreen();
            case "profile": return new ProfileScreen();
            case "employees": return new EmployeesScreen();
            case "permissions": return new PermissionsScreen();
            case "company": return new CompanyScreen();
            case "accounting": return new AccountingScreen();
            case "customers-invoices": return new CustomersInvoicesScreen();
            case "payroll": return new PayrollScreen();
            case "integrations": return new IntegrationsScreen();
            case "material-signatures": return new MaterialSignaturesScreen();
            case "material-receipts": return new MaterialReceiptsScreen();
            case "service-instructions": return new ServiceInstructionsScreen();
            case "support": return new SupportScreen();
            case "handbooks": return new HandbooksScreen();
            case "tablet": return new TabletScreen();
            case "more": return new MoreScreen();
            default: return null;
        }
    }
}
