/*
 * Builds the absences page: a button that opens a request dialog, then a loading placeholder that
 * is swapped for the server's absences/list result. render turns that result into an optional
 * management entry, leave balance cards and one card per request. Each card can offer withdrawal
 * of a pending request or an update of a reported sickness. Every server call answers in a
 * callback and returns to the UI thread with runOnUiThread before touching views. Successful
 * writes refresh the whole screen through the router rather than patching single cards.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import de.tornera.mobile.v4.AbsenceRequestPolicy;
import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AbsencesScreen extends BaseScreen {
    /**
     * Display labels, index-aligned with TYPE_VALUES: spinner position i in the create dialog
     * picks TYPE_VALUES[i], and typeLabel maps back the same way, so both arrays must change
     * together.
     */
    private static final String[] TYPE_LABELS = {
            "Urlaub", "Frei", "Krank (bezahlt)", "Krank (unbezahlt)"
    };
    /**
     * Values sent as "type"; positions 2 and 3 are the two sickness types, which the create
     * dialog's AU selector depends on through its i >= 2 check.
     */
    private static final String[] TYPE_VALUES = {
            "vacation", "free", "sick_paid", "sick_unpaid"
    };
    @Override public String key() { return "absences"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Abwesenheiten", "Urlaub, frei oder Krankheit beantragen.");
        Button create = UiKit.primary(this.activity, "Neuen Antrag stellen");
        create.setOnClickListener(v -> createDialog());
        page.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this.activity, 48)));
        page.addView(UiKit.gap(this.activity, 10));
        // The placeholder is kept so that load can replace exactly this view once the response
        // arrives.
        View loading = loading("Abwesenheiten werden geladen …");
        load(loading);
        return page;
    }
    private void load(View old) {
        // The response callback is not assumed to run on the main thread, so the view swap is
        // posted to the UI thread; on failure the placeholder becomes an error view with the
        // server message.
        activity.api().get("absences/list", r -> activity.runOnUiThread(() -> {
            replace(old, r.ok ? render(r.data) : UiKit.error(activity, r.message));
        }));
    }
    private View render(JSONObject data) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        // The management entry needs both flags to be true; a missing key counts as false here.
        if (UiKit.bool(data, "management_available") && UiKit.bool(data, "can_manage")) {
            Button manage = UiKit.primary(activity, "Abwesenheiten verwalten");
            manage.setTag("absence-management-entry");
            manage.setOnClickListener(v -> activity.open("absences-manage"));
            box.addView(manage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
            box.addView(UiKit.gap(activity, 10));
        } else if (!data.has("management_available") && activity.state().roleRank() >= 80) {
            box.addView(UiKit.muted(activity,
                    "Für die Abwesenheitsverwaltung das aktuelle Serverupdate installieren."));
        }
        JSONArray balances = data.optJSONArray("leave_balances");
        if (balances != null && balances.length() > 0) {
            box.addView(UiKit.section(activity, "URLAUBSKONTO")); box.addView(UiKit.gap(activity, 5));
            for (int i=0;i<balances.length();i++) { JSONObject balance=balances.optJSONObject(i); if (balance==null)continue;
                // A balance without "year" is labelled with the device's current calendar year.
                LinearLayout balanceCard=UiKit.card(activity); balanceCard.addView(UiKit.h3(activity,"Urlaub "+balance.optInt("year",Calendar.getInstance().get(Calendar.YEAR))));
                balanceCard.addView(UiKit.gap(activity,5));
                // num prints whatever value the server sent, for example 12.5 becomes "12.5" and a
                // missing key becomes "0", so no rounding happens here.
                balanceCard.addView(UiKit.body(activity,"Anspruch "+num(balance,"allowance_days")+" · reserviert "+num(balance,"reserved_days")+" · genommen "+num(balance,"used_days")+" · verfügbar "+num(balance,"available_days")));
                box.addView(balanceCard); box.addView(UiKit.gap(activity,8)); }
        }
        box.addView(UiKit.section(activity,"ANTRÄGE")); box.addView(UiKit.gap(activity,5));
        // Requests are read from "absences", falling back to "items" when that key is absent.
        JSONArray list=data.optJSONArray("absences"); if(list==null)list=data.optJSONArray("items");
        // With no requests the method returns early after a single placeholder card.
        if(list==null||list.length()==0){ LinearLayout empty=UiKit.card(activity); box.addView(empty); empty.addView(UiKit.muted(activity,"Keine Abwesenheiten.")); return box; }
        for(int i=0;i<list.length();i++){ JSONObject absence=list.optJSONObject(i); if(absence==null)continue;
            LinearLayout card=UiKit.card(activity); LinearLayout header=UiKit.row(activity);
            header.addView(UiKit.h3(activity,typeLabel(absence.optString("type"))),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // A missing status counts as pending, which also makes the withdraw button appear.
            String status=absence.optString("status","pending");
            // A sickness with a revision above zero is labelled "Gemeldet", while the raw status
            // is still passed as the badge's second argument.
            header.addView(UiKit.status(activity,absence.optInt("sickness_revision")>0?"Gemeldet":statusLabel(status),status));
            card.addView(header); card.addView(UiKit.gap(activity,6));
            card.addView(UiKit.body(activity,UiKit.fmtDate(absence.optString("starts_on"))+" – "+UiKit.fmtDate(absence.optString("ends_on"))));
            UiKit.addField(card,activity,"Begründung / Hinweis",absence.optString("reason"));
            // Only reported sicknesses (revision above zero) get the AU line and the extend
            // button; the whole item is handed to sickUpdateDialog, which reads its id, revision,
            // dates and AU state.
            if(absence.optInt("sickness_revision")>0){card.addView(UiKit.muted(activity,"AU: "+("available".equals(absence.optString("au_status"))?"liegt vor":"noch ausstehend")));Button extend=UiKit.secondary(activity,"Verlängern / AU aktualisieren");extend.setOnClickListener(v->sickUpdateDialog(absence));card.addView(extend,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(activity,48)));}
            // Withdrawal is offered only for pending requests and goes through a confirmation
            // before delete posts the id captured here.
            if("pending".equals(status)){ Button withdraw=UiKit.danger(activity,"Antrag zurückziehen"); int id=absence.optInt("id"); withdraw.setOnClickListener(v->confirm("Antrag zurückziehen?","Der Antrag wird gelöscht.",()->delete(id)));card.addView(withdraw,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(activity,44)));}
            box.addView(card);box.addView(UiKit.gap(activity,8));} return box; }
    private void createDialog(){
        LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(UiKit.dp(activity,20),0,UiKit.dp(activity,20),0);
        Spinner typeSpinner=new Spinner(activity);typeSpinner.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,TYPE_LABELS));
        EditText startInput=UiKit.input(activity,"Beginn"),endInput=UiKit.input(activity,"Ende"),reason=UiKit.multi(activity,"Begründung / Hinweis",3);
        // Both dates start as today in yyyy-MM-dd, the format pickDate parses and writes. The
        // fields are not focusable, so taps open the date picker instead of the keyboard.
        String today=new SimpleDateFormat("yyyy-MM-dd",Locale.GERMANY).format(new Date());startInput.setText(today);endInput.setText(today);startInput.setFocusable(false);endInput.setFocusable(false);
        startInput.setOnClickListener(v->pickDate(startInput));endInput.setOnClickListener(v->pickDate(endInput));
        // Position 1 means the certificate is available; on submit it becomes "available" and any
        // other position becomes "pending".
        Spinner au=new Spinner(activity);au.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"AU liegt noch nicht vor","AU liegt vor"}));
        form.addView(UiKit.muted(activity,"Art"));form.addView(typeSpinner);form.addView(startInput);form.addView(endInput);form.addView(au);form.addView(reason);
        // The AU selector only applies to the sickness types
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View v,int i,long id){au.setVisibility(i>=2?View.VISIBLE:View.GONE);}public void onNothingSelected(AdapterView<?> parent){au.setVisibility(View.GONE);}});
        ScrollView scroll=new ScrollView(activity);scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Abwesenheit beantragen").setView(scroll).setNegativeButton("Abbrechen",null).setPositiveButton("Antrag senden",null).create();
        // The positive button's listener is replaced after the dialog is shown because AlertDialog
        // otherwise dismisses on every click. This way a validation failure only shows a toast and
        // keeps the form open.
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String type=TYPE_VALUES[typeSpinner.getSelectedItemPosition()],start=startInput.getText().toString().trim(),end=endInput.getText().toString().trim(),reasonText=reason.getText().toString().trim();
            // A non-null message from validate stops the submit and is shown as a toast.
            String problem=AbsenceRequestPolicy.validate(type,start,end,reasonText);if(problem!=null){UiKit.toast(activity,problem);return;}
            // au_status is sent for every type, including the non-sickness ones whose AU selector
            // is hidden.
            JSONObject body=new JSONObject();put(body,"type",type);put(body,"starts_on",start);put(body,"ends_on",end);put(body,"reason",reasonText);put(body,"au_status",au.getSelectedItemPosition()==1?"available":"pending");
            // On failure the dialog stays open with the server message so the request can be
            // corrected and resent; on success it closes and the screen reloads.
            activity.api().post("absences/create",body,r->activity.runOnUiThread(()->{UiKit.toast(activity,r.ok?"Antrag gesendet.":r.message);if(r.ok){dialog.dismiss();activity.router().refresh();}}));
        }));
        dialog.show();
    }
    /**
     * Lets a reported sickness be extended and its AU state changed. The end date may only move
     * later: plain string comparison works because both values are zero-padded yyyy-MM-dd, so
     * year, month and day compare in that order. The request carries the card's sickness_revision
     * as expected_revision. The submit button stays disabled while the call runs and is re-enabled
     * only on failure.
     */
    private void sickUpdateDialog(JSONObject item){LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(UiKit.dp(activity,20),0,UiKit.dp(activity,20),0);form.addView(UiKit.body(activity,"Erster Krankheitstag: "+UiKit.fmtDate(item.optString("starts_on"))));EditText end=UiKit.input(activity,"Letzter Krankheitstag");end.setText(item.optString("ends_on"));end.setFocusable(false);end.setOnClickListener(v->pickDate(end));form.addView(end);Spinner au=new Spinner(activity);au.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"AU liegt noch nicht vor","AU liegt vor"}));au.setSelection("available".equals(item.optString("au_status"))?1:0);form.addView(au);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Krankmeldung aktualisieren").setView(form).setNegativeButton("Abbrechen",null).setPositiveButton("Aktualisieren",null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(end.getText().toString().compareTo(item.optString("ends_on"))<0){UiKit.toast(activity,"Das Enddatum darf nicht verkürzt werden.");return;}JSONObject body=new JSONObject();put(body,"absence_id",item.optInt("id"));put(body,"expected_revision",item.optInt("sickness_revision"));put(body,"ends_on",end.getText().toString());put(body,"au_status",au.getSelectedItemPosition()==1?"available":"pending");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);activity.api().post("absences/sick-update",body,r->activity.runOnUiThread(()->{if(r.ok){dialog.dismiss();activity.router().refresh();}else{UiKit.toast(activity,r.message);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}}));}));dialog.show();}
    /**
     * Presets the picker from the field's yyyy-MM-dd text; text that does not parse leaves it on
     * today. The picker's month is zero-based, so year y, month index 0 and day 5 are written back
     * as y-01-05.
     */
    private void pickDate(EditText field){Calendar calendar=Calendar.getInstance();try{Date date=new SimpleDateFormat("yyyy-MM-dd",Locale.GERMANY).parse(field.getText().toString());if(date!=null)calendar.setTime(date);}catch(Exception ignored){}new DatePickerDialog(activity,(picker,y,m,day)->field.setText(String.format(Locale.GERMANY,"%04d-%02d-%02d",y,m+1,day)),calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();}
    /**
     * Posts the absence id for deletion and reloads the screen only on success; a failure shows
     * the server message.
     */
    private void delete(int id){JSONObject body=new JSONObject();put(body,"absence_id",id);activity.api().post("absences/delete",body,r->activity.runOnUiThread(()->{UiKit.toast(activity,r.ok?"Antrag zurückgezogen.":r.message);if(r.ok)activity.router().refresh();}));}
    /**
     * Known values map to their label; an unknown type is shown as sent, and an empty one
     * (optString yields "" for a missing key) becomes "Abwesenheit".
     */
    private String typeLabel(String value){for(int i=0;i<TYPE_VALUES.length;i++)if(TYPE_VALUES[i].equals(value))return TYPE_LABELS[i];return value.isEmpty()?"Abwesenheit":value;}
    /**
     * Any status other than approved or rejected, including pending or unknown values, reads
     * "Offen".
     */
    private String statusLabel(String value){return "approved".equals(value)?"Genehmigt":"rejected".equals(value)?"Abgelehnt":"Offen";}private String num(JSONObject object,String key){Object value=object.opt(key);return value==null?"0":String.valueOf(value);} }
