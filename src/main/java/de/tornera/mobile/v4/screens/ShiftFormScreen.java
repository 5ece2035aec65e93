/*
 * Builds the form that creates, edits or duplicates a shift. It first loads the create-options,
 * then the shift detail when editing, and renders the form only after that. Dialogs and the save
 * handler share state through the options, current, selectedEmployees, requirements and
 * repeatWeekdays fields. Dates are shown as dd.MM.yyyy HH:mm and sent as yyyy-MM-dd'T'HH:mm.
 * Saving validates the input, builds one JSON body from the widgets and posts it to shifts/update
 * or shifts/create.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.ShiftRecurrencePolicy;
import de.tornera.mobile.v4.UiKit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen registered under the key "shift-form"; one instance keeps its selection state across the
 * dialogs it opens.
 */
public final class ShiftFormScreen extends BaseScreen {
    /**
     * One minimum-qualification row: a qualification name and how many staff need it. Every place
     * that creates one clamps the count to at least 1.
     */
    private static final class Requirement {
        String name; int count;
        Requirement(String n,int c){name=n;count=c;}
    }

    /**
     * The create-options response, holding categories, shift leaders, employees, check-in points
     * and qualification names. It is read by render and requirementDialog, and is set before
     * either runs.
     */
    private JSONObject options = new JSONObject();
    /**
     * The shift being edited. For a new shift it stays empty, so every optX read in render falls
     * back to its default.
     */
    private JSONObject current = new JSONObject();
    /**
     * A value above 0 means edit mode. The duplicate button sets it to 0, so the save handler
     * takes the create path.
     */
    private int shiftId;
    /**
     * Insertion-ordered and duplicate-free; its order becomes the order of assigned_user_ids.
     */
    private final Set<Integer> selectedEmployees = new LinkedHashSet<>();
    private final ArrayList<Requirement> requirements = new ArrayList<>();
    /**
     * Once true, the save handler sends documentation_mode "none" and an empty documentation_items
     * list. Nothing in this class sets it back to false.
     */
    private boolean duplicateMode = false;
    /**
     * Weekday numbers 1 (Montag) to 7 (Sonntag), taken from the dialog's zero-based index plus
     * one.
     */
    private final Set<Integer> repeatWeekdays = new LinkedHashSet<>();

    @Override public String key(){return "shift-form";}

    /**
     * Returns the page at once with a loading placeholder. Every network callback moves to the UI
     * thread before replacing that placeholder with either an error view or the rendered form.
     */
    @Override public View build(AppActivity app){
        shiftId=app.state().selectedShiftId;
        page(app, shiftId>0 ? "Einsatz bearbeiten" : "Einsatz anlegen", "Alle Angaben werden direkt über die bestehende Zeitkommando-Schnittstelle gespeichert.");
        LinearLayout loadingHost=loading("Einsatzdaten werden geladen …");
        // If the options request fails, the error replaces the placeholder and the detail request
        // is never made.
        a.api().get("shifts/create-options", optionsResult -> a.runOnUiThread(() -> {
            if(!optionsResult.ok){replace(loadingHost, UiKit.error(a,optionsResult.message));return;}
            options=optionsResult.data;
            if(shiftId>0){
                // The detail request is nested inside the options callback so that options is set
                // before render runs.
                a.api().get("shifts/detail", jsonWith("id",shiftId), detailResult -> a.runOnUiThread(() -> {
                    // The response may wrap the shift in a "shift" object or be the shift itself.
                    // seedCurrent runs before render so the employee count and the requirement
                    // list show the loaded data.
                    if(!detailResult.ok) replace(loadingHost, UiKit.error(a,detailResult.message));
                    else { current=detailResult.data.optJSONObject("shift")!=null?detailResult.data.optJSONObject("shift"):detailResult.data; seedCurrent(); replace(loadingHost, render()); }
                }));
            } else { replace(loadingHost, render()); }
        }));
        return page;
    }

    /**
     * Creates every widget from options and current, lays them out in cards, and attaches a save
     * handler that reads the widgets only when clicked.
     */
    private View render(){
        LinearLayout stackHost=new LinearLayout(a);stackHost.setOrientation(LinearLayout.VERTICAL);
        final JSONArray categories=options.optJSONArray("categories");
        final JSONArray leaders=options.optJSONArray("shift_leaders");
        final JSONArray users=options.optJSONArray("employees");
        final JSONArray points=options.optJSONArray("checkin_points");
        // Without categories, only a message card is returned and there is no save button. The
        // save handler indexes categories by spinner position, so it needs this array.
        if(categories==null || categories.length()==0){
            LinearLayout empty=UiKit.card(a);empty.addView(UiKit.body(a,"Keine aktiven Objekte / Kategorien verfügbar."));stackHost.addView(empty);return stackHost;
        }
        // This spinner has no "none" entry, so its positions equal indices in categories. If the
        // id is missing or not found, the first category stays selected.
        final Spinner category=spinner(categories, "name", "Objekt / Kategorie");selectById(category,categories,current.optInt("category_id"));
        // An empty or unparsable starts_at leaves the field blank, and saving is then refused
        // until a value is picked.
        final EditText starts=dateTimeField("Beginn · TT.MM.JJJJ HH:MM");starts.setText(displayDateTime(current.optString("starts_at")));
        final EditText ends=dateTimeField("Ende · TT.MM.JJJJ HH:MM");ends.setText(displayDateTime(current.optString("ends_at")));
        final EditText location=UiKit.input(a,"Ort");location.setText(current.optString("location",""));
        // The displayed slots are at least 1 and the break is at least 0, whatever the loaded
        // values are.
        final EditText slots=UiKit.number(a,"Plätze");slots.setText(String.valueOf(Math.max(1,current.optInt("slots",1))));
        final EditText breakMinutes=UiKit.number(a,"Pause in Minuten");breakMinutes.setText(String.valueOf(Math.max(0,current.optInt("break_minutes",0))));
        final EditText notes=UiKit.multi(a,"Hinweise",3);notes.setText(current.optString("notes",""));
        final CheckBox openForApplications=checkBox("Bewerbungen erlauben",UiKit.bool(current,"applications_open",true));
        // Always starts unchecked, and it is only added to the layout for new shifts.
        final CheckBox recurringShift=checkBox("Wiederkehrende Einsätze erstellen",false);
        final EditText repeatUntil=UiKit.input(a,"Wiederholung bis · TT.MM.JJJJ");
        repeatUntil.setFocusable(false);repeatUntil.setClickable(true);
        // DatePickerDialog months are zero-based, hence month+1. Day 5 with month index 2 becomes
        // "05.03." followed by the four-digit year.
        repeatUntil.setOnClickListener(v -> {Calendar calendar=Calendar.getInstance();new DatePickerDialog(a,(picker,year,month,day)->repeatUntil.setText(String.format(Locale.GERMANY,"%02d.%02d.%04d",day,month+1,year)),calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();});
        Button recurringDays=UiKit.secondary(a,"Wochentage auswählen");
        // The checks are rebuilt from repeatWeekdays each time the dialog opens. Each toggle
        // updates the set at once, and both buttons only close the dialog.
        recurringDays.setOnClickListener(v -> {String[] labels={"Montag","Dienstag","Mittwoch","Donnerstag","Freitag","Samstag","Sonntag"};boolean[] checked=new boolean[7];for(int index=0;index<7;index++)checked[index]=repeatWeekdays.contains(index+1);new AlertDialog.Builder(a).setTitle("Wiederholungstage").setMultiChoiceItems(labels,checked,(dialog,index,value)->{if(value)repeatWeekdays.add(index+1);else repeatWeekdays.remove(index+1);}).setPositiveButton("Übernehmen",null).setNegativeButton("Abbrechen",null).show();});
        final CheckBox checkinManualEnabled=checkBox("Manuelles Einstempeln erlaubt",UiKit.bool(current,"checkin_manual_enabled",true));
        final CheckBox gpsRequired=checkBox("GPS-Prüfung erforderlich",UiKit.bool(current,"gps_required",false));
        final EditText gpsCoordinates=UiKit.input(a,"GPS-Koordinaten · lat,lng");gpsCoordinates.setText(current.optString("gps_coordinates",""));
        // Default radius is 150 metres, the same fallback the save handler uses.
        final EditText gpsRadius=UiKit.number(a,"GPS-Radius in Metern");gpsRadius.setText(String.valueOf(current.optInt("gps_radius_m",150)));
        // Point spinners put an empty entry at position 0, so filtered row i sits at position i+1.
        // selectPoint and selectedPointId must use the same filteredPoints order.
        final Spinner qr=pointSpinner(points,"qr","Kein QR-Punkt");selectPoint(qr,filteredPoints(points,"qr"),current.optInt("qr_checkin_point_id"));
        final Spinner nfc=pointSpinner(points,"nfc","Kein NFC-Punkt");selectPoint(nfc,filteredPoints(points,"nfc"),current.optInt("nfc_checkin_point_id"));
        // Leader spinners likewise start with "Keine" at position 0, which maps to id 0 on save.
        final Spinner leader1=leaderSpinner(leaders),leader2=leaderSpinner(leaders);
        selectLeader(leader1,leaders,current.optInt("shift_leader_id"));selectLeader(leader2,leaders,current.optInt("shift_leader2_id"));
        final LinearLayout requirementList=new LinearLayout(a);requirementList.setOrientation(LinearLayout.VERTICAL);renderRequirements(requirementList);
        // Positions 0, 1 and 2 correspond to the API values none, optional and required.
        final Spinner documentationMode=new Spinner(a);documentationMode.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,new String[]{"Keine Dokumentation","Dokumentation optional","Dokumentation verpflichtend"}));
        String currentDocumentationMode=current.optString("documentation_mode","none");
        // Any value other than required or optional, including a missing one, selects position 0.
        documentationMode.setSelection("required".equals(currentDocumentationMode)?2:"optional".equals(currentDocumentationMode)?1:0);
        // Shown with a default of 90; the save handler clamps it to the range 1 to 90.
        final EditText documentationRetentionDays=UiKit.number(a,"Speicherdauer in Tagen · max. 90");documentationRetentionDays.setText(String.valueOf(current.optInt("documentation_retention_days",90)));
        final EditText documentationItems=UiKit.multi(a,"Dokumentationspunkte · ein Punkt pro Zeile",4);documentationItems.setText(documentationItemsText(current));
        LinearLayout planCard=UiKit.card(a);planCard.addView(UiKit.section(a,"PLANUNG"));planCard.addView(UiKit.gap(a,6));addLabel(planCard,"Objekt / Kategorie");planCard.addView(category);gap(planCard);addInput(planCard,starts);addInput(planCard,ends);addInput(planCard,location);addInput(planCard,slots);addInput(planCard,breakMinutes);addInput(planCard,notes);
        // Recurrence controls exist only for new shifts. After duplicating, render does not run
        // again, so recurringShift stays hidden and unchecked.
        if(shiftId<=0){planCard.addView(recurringShift);planCard.addView(recurringDays,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,44)));addInput(planCard,repeatUntil);}
        // The label holds the count from render time; employeeDialog and the duplicate button
        // rewrite it.
        Button selectEmployees=UiKit.secondary(a,"Mitarbeiter auswählen ("+selectedEmployees.size()+")");
        selectEmployees.setOnClickListener(v -> employeeDialog(users, selectEmployees));planCard.addView(selectEmployees,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,48)));
        stackHost.addView(planCard);stackHost.addView(UiKit.gap(a,10));
        LinearLayout leaderCard=UiKit.card(a);leaderCard.addView(UiKit.section(a,"EINSATZLEITUNG & STEMPELPUNKTE"));leaderCard.addView(UiKit.gap(a,7));addLabel(leaderCard,"Einsatzleitung");leaderCard.addView(leader1);gap(leaderCard);addLabel(leaderCard,"2. Einsatzleitung");leaderCard.addView(leader2);gap(leaderCard);leaderCard.addView(openForApplications);leaderCard.addView(checkinManualEnabled);gap(leaderCard);addLabel(leaderCard,"QR-Punkt");leaderCard.addView(qr);gap(leaderCard);addLabel(leaderCard,"NFC-Punkt");leaderCard.addView(nfc);gap(leaderCard);leaderCard.addView(gpsRequired);addInput(leaderCard,gpsCoordinates);addInput(leaderCard,gpsRadius);stackHost.addView(leaderCard);stackHost.addView(UiKit.gap(a,10));
        LinearLayout qualificationCard=UiKit.card(a);qualificationCard.addView(UiKit.section(a,"MINDESTQUALIFIKATIONEN"));qualificationCard.addView(UiKit.gap(a,7));qualificationCard.addView(requirementList);Button addRequirement=UiKit.secondary(a,"Mindestqualifikation hinzufügen");addRequirement.setOnClickListener(v -> requirementDialog(requirementList));qualificationCard.addView(UiKit.gap(a,7));qualificationCard.addView(addRequirement,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,46)));stackHost.addView(qualificationCard);stackHost.addView(UiKit.gap(a,10));
        LinearLayout documentationCard=UiKit.card(a);documentationCard.addView(UiKit.section(a,"EINSATZDOKUMENTATION"));documentationCard.addView(UiKit.gap(a,5));documentationCard.addView(UiKit.muted(a,"Optional oder verpflichtend. Fotos werden komprimiert; Speicherdauer maximal 90 Tage."));documentationCard.addView(UiKit.gap(a,8));documentationCard.addView(documentationMode);gap(documentationCard);addInput(documentationCard,documentationRetentionDays);addInput(documentationCard,documentationItems);stackHost.addView(documentationCard);stackHost.addView(UiKit.gap(a,12));
        Button save=UiKit.primary(a,shiftId>0?"Änderungen speichern":"Einsatz anlegen");
        if(shiftId>0){
            // Switches to create mode in place, without re-rendering. Assigned employees are
            // cleared and documentation is dropped on save. All other fields, including
            // requirements, keep their values.
            Button duplicate=UiKit.secondary(a,"Einsatz duplizieren");
            duplicate.setOnClickListener(v -> {
                shiftId=0;duplicateMode=true;selectedEmployees.clear();selectEmployees.setText("Mitarbeiter auswählen (0)");save.setText("Neuen Einsatz anlegen");
                // Resetting the shared selectedShiftId keeps other screens from treating the copy
                // as the original shift.
                a.state().selectedShiftId=0;UiKit.toast(a,"Kopie vorbereitet. Mitarbeiterzuweisungen und Dokumentation werden nicht übernommen.");
            });
            planCard.addView(duplicate,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,46)));
        }
        stackHost.addView(save,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,52)));
        save.setOnClickListener(v -> {
            // Checks run in this order: start, end, end after start, then the body is built, then
            // the category is checked.
            String apiStart=apiDateTime(starts.getText().toString());String apiEnd=apiDateTime(ends.getText().toString());
            if(apiStart.isEmpty()){UiKit.toast(a,"Bitte einen gültigen Beginn im Format TT.MM.JJJJ HH:MM auswählen.");return;}
            if(apiEnd.isEmpty()){UiKit.toast(a,"Bitte ein gültiges Ende im Format TT.MM.JJJJ HH:MM auswählen.");return;}
            if(!endAfterStart(apiStart,apiEnd)){UiKit.toast(a,"Das Einsatzende muss nach dem Beginn liegen.");return;}
            // shift_id is sent only for updates; creates omit it.
            JSONObject body=new JSONObject();if(shiftId>0)put(body,"shift_id",shiftId);
            // Spinner position maps directly to the categories index; a missing row yields 0,
            // which is refused below.
            JSONObject selectedCategory=categories.optJSONObject(category.getSelectedItemPosition());put(body,"category_id",selectedCategory==null?0:selectedCategory.optInt("id"));
            put(body,"starts_at",apiStart);put(body,"ends_at",apiEnd);put(body,"location",location.getText().toString().trim());put(body,"slots",parse(slots,1));put(body,"break_minutes",parse(breakMinutes,0));put(body,"notes",notes.getText().toString().trim());put(body,"applications_open",openForApplications.isChecked());put(body,"shift_leader_id",selectedLeaderId(leader1,leaders));put(body,"shift_leader2_id",selectedLeaderId(leader2,leaders));put(body,"checkin_manual_enabled",checkinManualEnabled.isChecked());
            // Point ids are resolved against freshly filtered arrays, built in the same order as
            // the spinners.
            put(body,"qr_checkin_point_id",selectedPointId(qr,filteredPoints(points,"qr")));put(body,"nfc_checkin_point_id",selectedPointId(nfc,filteredPoints(points,"nfc")));put(body,"gps_required",gpsRequired.isChecked());put(body,"gps_coordinates",gpsCoordinates.getText().toString().trim());put(body,"gps_radius_m",parse(gpsRadius,150));put(body,"assigned_user_ids",idsArray());put(body,"qualification_requirements",requirementArray());
            String docMode=documentationMode.getSelectedItemPosition()==2?"required":documentationMode.getSelectedItemPosition()==1?"optional":"none";
            // A duplicate always sends "none", whatever mode is selected.
            put(body,"documentation_mode", duplicateMode ? "none" : docMode);
            if(duplicateMode)put(body,"documentation_items",new JSONArray());
            // Clamped to the range 1 to 90. For example, 0 becomes 1, 365 becomes 90, and
            // non-numeric text falls back to 90.
            int retentionDays=parse(documentationRetentionDays,90);put(body,"documentation_retention_days",Math.min(90,Math.max(1,retentionDays)));
            put(body,"documentation_items",duplicateMode ? new JSONArray() : documentationItems(documentationItems.getText().toString()));
            // Category 0 or below means nothing valid was chosen, so nothing is sent.
            if(body.optInt("category_id")<=0){UiKit.toast(a,"Bitte ein Objekt auswählen.");return;}
            if(shiftId>0){
                // The button stays disabled until the callback, which blocks double submits. On
                // success the id is stored so shift-detail opens this shift.
                save.setEnabled(false);a.api().post("shifts/update", body, result -> a.runOnUiThread(() -> {save.setEnabled(true);if(!result.ok)UiKit.toast(a,result.message);else{UiKit.toast(a,"Einsatz aktualisiert.");a.state().selectedShiftId=shiftId;a.open("shift-detail");}}));
            } else {
                // The recurrence fields are validated only when the box is checked. Both the date
                // range and the weekday checks are delegated to ShiftRecurrencePolicy.
                if(recurringShift.isChecked()){
                if(repeatUntil.getText().toString().trim().isEmpty()||repeatWeekdays.isEmpty()){UiKit.toast(a,"Bitte Enddatum und mindestens einen Wochentag auswählen.");return;}
                String repeatUntilIso=ShiftRecurrencePolicy.toIsoDate(repeatUntil.getText().toString());
                // apiStart has the form yyyy-MM-dd'T'HH:mm, so its first 10 characters are the
                // start date.
                if(!ShiftRecurrencePolicy.validUntil(apiStart.substring(0,10),repeatUntilIso)||!ShiftRecurrencePolicy.validWeekdays(repeatWeekdays)){UiKit.toast(a,"Das Enddatum muss zwischen Einsatzbeginn und maximal einem Jahr danach liegen; bitte gültige Wochentage auswählen.");return;}
                // The server may report several created shifts. The toast shows the count when it
                // is above 1, then the shift list opens.
                put(body,"repeat_until",repeatUntilIso);JSONArray days=new JSONArray();for(Integer day:repeatWeekdays)days.put(day);put(body,"repeat_weekdays",days);}save.setEnabled(false);a.api().post("shifts/create", body, result -> a.runOnUiThread(() -> {save.setEnabled(true);if(!result.ok)UiKit.toast(a,result.message);else{int createdCount=Math.max(1,result.data.optInt("created_count",1));UiKit.toast(a,createdCount>1?createdCount+" wiederkehrende Einsätze angelegt.":"Einsatz gespeichert.");a.open("shifts");}}));
            }
        });return stackHost;
    }

    /**
     * Clears both collections before filling, so loading again does not accumulate entries.
     * Assignees come from assigned_people or else assigned_users, using user_id or else id, and
     * ids of 0 or below are skipped. Requirement names fall back to qualification_name, and counts
     * are clamped to at least 1.
     */
    private void seedCurrent(){selectedEmployees.clear();requirements.clear();JSONArray people=current.optJSONArray("assigned_people");if(people==null)people=current.optJSONArray("assigned_users");if(people!=null)for(int i=0;i<people.length();i++){JSONObject row=people.optJSONObject(i);if(row!=null){int id=row.optInt("user_id",row.optInt("id"));if(id>0)selectedEmployees.add(id);}}JSONArray qualifications=current.optJSONArray("qualification_requirements");if(qualifications!=null)for(int i=0;i<qualifications.length();i++){JSONObject row=qualifications.optJSONObject(i);if(row!=null)requirements.add(new Requirement(row.optString("name",row.optString("qualification_name","")),Math.max(1,row.optInt("min_count",1))));}}
    /**
     * One label per row with no leading empty entry, so positions equal array indices. A null row
     * shows the empty text.
     */
    private Spinner spinner(JSONArray rows,String field,String empty){String[] labels=new String[rows.length()];for(int i=0;i<labels.length;i++){JSONObject row=rows.optJSONObject(i);labels[i]=row==null?empty:row.optString(field,empty);}Spinner spinner=new Spinner(a);spinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));return spinner;}
    /**
     * Position 0 is "Keine". Names are first and last name trimmed; if both are blank, the "name"
     * field is used instead.
     */
    private Spinner leaderSpinner(JSONArray rows){int count=rows==null?0:rows.length();String[] labels=new String[count+1];labels[0]="Keine";for(int i=0;i<count;i++){JSONObject row=rows.optJSONObject(i);String name=row==null?"Eintrag":(row.optString("first_name")+" "+row.optString("last_name")).trim();if(name.isEmpty()&&row!=null)name=row.optString("name","Eintrag");labels[i+1]=name;}Spinner spinner=new Spinner(a);spinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));return spinner;}
    /**
     * Keeps rows whose kind matches case-insensitively, in their original order. A null input
     * gives an empty array.
     */
    private JSONArray filteredPoints(JSONArray points,String kind){JSONArray result=new JSONArray();if(points!=null)for(int i=0;i<points.length();i++){JSONObject row=points.optJSONObject(i);if(row!=null&&kind.equalsIgnoreCase(row.optString("kind")))result.put(row);}return result;}
    /**
     * The label is the point name plus " · location" when a location exists. The rows are never
     * null because filteredPoints skips nulls.
     */
    private Spinner pointSpinner(JSONArray points,String kind,String empty){JSONArray filtered=filteredPoints(points,kind);String[] labels=new String[filtered.length()+1];labels[0]=empty;for(int i=0;i<filtered.length();i++){JSONObject row=filtered.optJSONObject(i);labels[i+1]=row.optString("name","Punkt")+(row.optString("location","").isEmpty()?"":" · "+row.optString("location",""));}Spinner spinner=new Spinner(a);spinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));return spinner;}
    /**
     * An id of 0 or below, or an id that is not found, leaves the spinner at position 0.
     */
    private void selectById(Spinner spinner,JSONArray rows,int target){if(target<=0)return;for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null&&row.optInt("id")==target){spinner.setSelection(i);return;}}}
    /**
     * Selects i+1 to step over the "Keine" entry.
     */
    private void selectLeader(Spinner spinner,JSONArray rows,int target){if(rows==null||target<=0)return;for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null&&row.optInt("id")==target){spinner.setSelection(i+1);return;}}}
    /**
     * Position 0 ("Keine") becomes -1 and returns id 0.
     */
    private int selectedLeaderId(Spinner spinner,JSONArray rows){int position=spinner.getSelectedItemPosition()-1;if(position<0||rows==null)return 0;JSONObject row=rows.optJSONObject(position);return row==null?0:row.optInt("id");}
    /**
     * Selects i+1 to step over the empty first entry, mirroring selectedPointId.
     */
    private void selectPoint(Spinner spinner,JSONArray rows,int target){if(target<=0)return;for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null&&row.optInt("id")==target){spinner.setSelection(i+1);return;}}}
    /**
     * Position 0 returns 0. The rows come from filteredPoints and are therefore never null.
     */
    private int selectedPointId(Spinner spinner,JSONArray rows){int position=spinner.getSelectedItemPosition()-1;if(position<0)return 0;JSONObject row=rows.optJSONObject(position);return row==null?0:row.optInt("id");}
    /**
     * Toggles change only the local checked array. The positive button's listener is replaced in
     * onShow, so selectedEmployees is rebuilt only on "Fertig" and "Abbrechen" discards the
     * changes. Ids that are not in users are dropped on rebuild.
     */
    private void employeeDialog(JSONArray users,Button button){if(users==null||users.length()==0){UiKit.toast(a,"Keine Mitarbeiter verfügbar.");return;}String[] labels=new String[users.length()];boolean[] checked=new boolean[users.length()];for(int i=0;i<users.length();i++){JSONObject row=users.optJSONObject(i);int id=row==null?0:row.optInt("id");checked[i]=selectedEmployees.contains(id);String name=row==null?"Mitarbeiter":(row.optString("first_name")+" "+row.optString("last_name")).trim();if(name.isEmpty()&&row!=null)name=row.optString("name","Mitarbeiter");labels[i]=name;}AlertDialog dialog=new AlertDialog.Builder(a).setTitle("Mitarbeiter auswählen").setMultiChoiceItems(labels,checked,(d,which,value)->checked[which]=value).setNegativeButton("Abbrechen",null).setPositiveButton("Fertig",null).create();dialog.setOnShowListener(view->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{selectedEmployees.clear();for(int i=0;i<checked.length;i++)if(checked[i]){JSONObject row=users.optJSONObject(i);if(row!=null)selectedEmployees.add(row.optInt("id"));}button.setText("Mitarbeiter auswählen ("+selectedEmployees.size()+")");dialog.dismiss();}));dialog.show();}
    /**
     * Qualification names may be plain values or objects with a "name" field. Each confirm appends
     * one entry, even for a name already listed, with a count of at least 1, then redraws the
     * list.
     */
    private void requirementDialog(LinearLayout list){JSONArray names=options.optJSONArray("qualification_names");if(names==null||names.length()==0){UiKit.toast(a,"Keine Qualifikationen hinterlegt.");return;}String[] labels=new String[names.length()];for(int i=0;i<labels.length;i++){Object value=names.opt(i);labels[i]=value instanceof JSONObject?((JSONObject)value).optString("name","Qualifikation"):String.valueOf(value);}Spinner spinner=new Spinner(a);spinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));EditText count=UiKit.number(a,"Mindestanzahl");count.setText("1");LinearLayout body=new LinearLayout(a);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(UiKit.dp(a,20),0,UiKit.dp(a,20),0);body.addView(spinner);body.addView(UiKit.gap(a,8));body.addView(count,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,52)));new AlertDialog.Builder(a).setTitle("Mindestqualifikation").setView(body).setNegativeButton("Abbrechen",null).setPositiveButton("Hinzufügen",(d,w)->{requirements.add(new Requirement(labels[spinner.getSelectedItemPosition()],Math.max(1,parse(count,1))));renderRequirements(list);}).show();}
    /**
     * Rebuilds the whole list every time. Each remove button captures its index and triggers a
     * full redraw, so the indices stay aligned with requirements.
     */
    private void renderRequirements(LinearLayout list){list.removeAllViews();if(requirements.isEmpty()){list.addView(UiKit.muted(a,"Keine Mindestqualifikationen festgelegt."));return;}for(int i=0;i<requirements.size();i++){Requirement item=requirements.get(i);LinearLayout row=UiKit.row(a);row.addView(UiKit.body(a,item.name+" · mindestens "+item.count),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));Button remove=UiKit.danger(a,"Entfernen");final int index=i;remove.setOnClickListener(v->{requirements.remove(index);renderRequirements(list);});row.addView(remove,new LinearLayout.LayoutParams(UiKit.dp(a,105),UiKit.dp(a,40)));list.addView(row);if(i<requirements.size()-1)list.addView(UiKit.gap(a,5));}}
    private JSONArray idsArray(){JSONArray result=new JSONArray();for(Integer id:selectedEmployees)result.put(id);return result;}
    /**
     * Each entry carries the name under both qualification_name and name.
     */
    private JSONArray requirementArray(){JSONArray result=new JSONArray();for(Requirement item:requirements){JSONObject row=new JSONObject();put(row,"qualification_name",item.name);put(row,"name",item.name);put(row,"min_count",item.count);result.put(row);}return result;}
    /**
     * Splits on LF or CRLF, trims each line and skips blank ones. For example, "A\r\n\r\n B "
     * gives [{label:"A"},{label:"B"}].
     */
    private JSONArray documentationItems(String text){JSONArray result=new JSONArray();for(String line:text.split("\\r?\\n")){String clean=line.trim();if(!clean.isEmpty()){JSONObject item=new JSONObject();put(item,"label",clean);result.put(item);}}return result;}
    /**
     * Reads documentation_items or else documentation.items. Entries may be objects with a label
     * or plain strings; non-empty labels are joined with newlines.
     */
    private String documentationItemsText(JSONObject source){JSONArray items=source.optJSONArray("documentation_items");if(items==null){JSONObject documentation=source.optJSONObject("documentation");if(documentation!=null)items=documentation.optJSONArray("items");}if(items==null)return "";StringBuilder builder=new StringBuilder();for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);String label=item==null?items.optString(i):item.optString("label","");if(!label.isEmpty()){if(builder.length()>0)builder.append('\n');builder.append(label);}}return builder.toString();}
    private CheckBox checkBox(String label,boolean checked){CheckBox box=new CheckBox(a);box.setText(label);box.setTextColor(UiKit.INK);box.setTextSize(15);box.setChecked(checked);return box;}
    private void addLabel(LinearLayout host,String text){host.addView(UiKit.muted(a,text));host.addView(UiKit.gap(a,3));}
    /**
     * Fields with more than one minimum line get 100dp, others 52dp, and a gap follows each field.
     */
    private void addInput(LinearLayout host,EditText input){int height=input.getMinLines()>1?UiKit.dp(a,100):UiKit.dp(a,52);host.addView(input,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));gap(host);}
    private void gap(LinearLayout host){host.addView(UiKit.gap(a,9));}
    /**
     * Any failure, including empty text, returns the fallback; negative numbers pass through
     * unchanged.
     */
    private int parse(EditText input,int fallback){try{return Integer.parseInt(input.getText().toString().trim());}catch(Exception ex){return fallback;}}

    /**
     * Not focusable, so no keyboard opens; a click opens the date-then-time picker instead.
     */
    private EditText dateTimeField(String hint){EditText input=UiKit.input(a,hint);input.setFocusable(false);input.setCursorVisible(false);input.setLongClickable(false);input.setClickable(true);input.setOnClickListener(v->pickDateTime(input));return input;}

    /**
     * Starts from the field's current value, or from now. The date picker opens the time picker,
     * and only the time callback writes the text, in 24-hour format with seconds and milliseconds
     * zeroed.
     */
    private void pickDateTime(EditText target){Calendar selected=calendarFromDisplay(target.getText().toString());new DatePickerDialog(a,(picker,year,month,day)->{selected.set(Calendar.YEAR,year);selected.set(Calendar.MONTH,month);selected.set(Calendar.DAY_OF_MONTH,day);new TimePickerDialog(a,(timePicker,hour,minute)->{selected.set(Calendar.HOUR_OF_DAY,hour);selected.set(Calendar.MINUTE,minute);selected.set(Calendar.SECOND,0);selected.set(Calendar.MILLISECOND,0);target.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMANY).format(selected.getTime()));},selected.get(Calendar.HOUR_OF_DAY),selected.get(Calendar.MINUTE),true).show();},selected.get(Calendar.YEAR),selected.get(Calendar.MONTH),selected.get(Calendar.DAY_OF_MONTH)).show();}

    /**
     * Strict parsing; empty or invalid text gives the current time.
     */
    private Calendar calendarFromDisplay(String value){Calendar fallback=Calendar.getInstance();String clean=value==null?"":value.trim();if(clean.isEmpty())return fallback;try{SimpleDateFormat format=new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMANY);format.setLenient(false);Date date=format.parse(clean);if(date!=null)fallback.setTime(date);}catch(ParseException ignored){}return fallback;}

    /**
     * Tries the four API formats in order, strictly, and reformats the first match for display.
     * For example, a value ending "T08:30:00" is shown ending " 08:30". If none matches, it
     * returns an empty string.
     */
    private String displayDateTime(String value){String clean=value==null?"":value.trim();if(clean.isEmpty())return "";String[] apiFormats={"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd'T'HH:mm"};for(String apiFormat:apiFormats){try{SimpleDateFormat source=new SimpleDateFormat(apiFormat,Locale.GERMANY);source.setLenient(false);Date date=source.parse(clean);if(date!=null)return new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMANY).format(date);}catch(ParseException ignored){}}return "";}

    /**
     * Converts display text to the API format without seconds. Empty or invalid input returns an
     * empty string, which the save handler treats as missing.
     */
    private String apiDateTime(String value){String clean=value==null?"":value.trim();if(clean.isEmpty())return "";try{SimpleDateFormat source=new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMANY);source.setLenient(false);Date date=source.parse(clean);if(date==null)return "";SimpleDateFormat api=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.GERMANY);return api.format(date);}catch(ParseException ignored){return "";}}

    /**
     * The end must be strictly later than the start, so equal times and parse failures return
     * false.
     */
    private boolean endAfterStart(String start,String end){try{SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.GERMANY);format.setLenient(false);Date startDate=format.parse(start);Date endDate=format.parse(end);return startDate!=null&&endDate!=null&&endDate.after(startDate);}catch(ParseException ignored){return false;}}
}
