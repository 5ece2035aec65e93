package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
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
     * Parallel to TYPE_VALUES: spinner position i submits TYPE_VALUES[i], and typeLabel maps back
     * by the same index. Positions 2 and 3 must stay the sickness types, because the AU selector's
     * visibility tests i>=2.
     */
    private static final String[] TYPE_LABELS = {
            "Urlaub", "Frei", "Krank (bezahlt)", "Krank (unbezahlt)"
    };
    private static final String[] TYPE_VALUES = {
            "vacation", "free", "sick_paid", "sick_unpaid"
    };
    @Override public String key() { return "absences"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Abwesenheiten", "Urlaub, frei oder Krankheit beantragen.");
        Button create = UiKit.primary(this.activity, "Neuen Antrag stellen");
        create.setOnClickListener(v -> createDialog());
        page.addView(create, new LinearLayout.LayoutParams(-1, UiKit.dp(this.activity, 48)));
        page.addView(UiKit.gap(this.activity, 10));
        View loading = loading("Abwesenheiten werden geladen …");
        load(loading);
        return page;
    }
    private void load(View old) {
        // The response arrives off the UI thread. The loading placeholder is swapped for the list
        // or an error view.
        activity.api().get("absences/list", r -> activity.runOnUiThread(() -> {
            View v = r.ok ? render(r.data) : UiKit.error(activity, r.message);
            replace(old, v);
        }));
    }
    private View render(JSONObject d) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        if (UiKit.bool(d, "management_available") && UiKit.bool(d, "can_manage")) {
            Button manage = UiKit.primary(activity, "Abwesenheiten verwalten");
            manage.setTag("absence-management-entry");
            manage.setOnClickListener(v -> activity.open("absences-manage"));
            box.addView(manage, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 48)));
            box.addView(UiKit.gap(activity, 10));
        } else if (!d.has("management_available") && activity.state().roleRank() >= 80) {
            box.addView(UiKit.muted(activity,
                    "Für die Abwesenheitsverwaltung das aktuelle Serverupdate installieren."));
        }
        JSONArray b = d.optJSONArray("leave_balances");
        if (b != null && b.length() > 0) {
            box.addView(UiKit.section(activity, "URLAUBSKONTO")); box.addView(UiKit.gap(activity, 5));
            for (int i=0;i<b.length();i++) { JSONObject bal=b.optJSONObject(i); if (bal==null)continue;
                // A balance without a year is labelled with the current year.
                LinearLayout bc=UiKit.card(activity); bc.addView(UiKit.h3(activity,"Urlaub "+bal.optInt("year",Calendar.getInstance().get(Calendar.YEAR))));
                bc.addView(UiKit.gap(activity,5));
                bc.addView(UiKit.body(activity,"Anspruch "+num(bal,"allowance_days")+" · reserviert "+num(bal,"reserved_days")+" · genommen "+num(bal,"used_days")+" · verfügbar "+num(bal,"available_days")));
                box.addView(bc); box.addView(UiKit.gap(activity,8)); }
        }
        box.addView(UiKit.section(activity,"ANTRÄGE")); box.addView(UiKit.gap(activity,5));
        // Accepts either "absences" or "items" as the list key.
        JSONArray list=d.optJSONArray("absences"); if(list==null)list=d.optJSONArray("items");
        // An empty or missing list shows a placeholder card and skips the entries.
        if(list==null||list.length()==0){ LinearLayout e=UiKit.card(activity); box.addView(e); e.addView(UiKit.muted(activity,"Keine Abwesenheiten.")); return box; }
        for(int i=0;i<list.length();i++){ JSONObject x=list.optJSONObject(i); if(x==null)continue;
            LinearLayout c=UiKit.card(activity); LinearLayout h=UiKit.row(activity);
            h.addView(UiKit.h3(activity,typeLabel(x.optString("type"))),new LinearLayout.LayoutParams(0,-2,1));
            String st=x.optString("status","pending");
            // A sickness entry with a revision above zero is labelled "Gemeldet" whatever its
            // status. The status value still picks the badge styling.
            h.addView(UiKit.status(activity,x.optInt("sickness_revision")>0?"Gemeldet":statusLabel(st),st));
            c.addView(h); c.addView(UiKit.gap(activity,6));
            c.addView(UiKit.body(activity,UiKit.fmtDate(x.optString("starts_on"))+" – "+UiKit.fmtDate(x.optString("ends_on"))));
            UiKit.addField(c,activity,"Begründung / Hinweis",x.optString("reason"));
            // Extension and AU update are offered only for reported sickness entries.
            if(x.optInt("sickness_revision")>0){c.addView(UiKit.muted(activity,"AU: "+("available".equals(x.optString("au_status"))?"liegt vor":"noch ausstehend")));Button extend=UiKit.secondary(activity,"Verlängern / AU aktualisieren");extend.setOnClickListener(v->sickUpdateDialog(x));c.addView(extend,new LinearLayout.LayoutParams(-1,UiKit.dp(activity,48)));}
            // Only pending requests can be withdrawn. The id is read here so the confirm callback
            // deletes this entry.
            if("pending".equals(st)){ Button w=UiKit.danger(activity,"Antrag zurückziehen"); int id=x.optInt("id"); w.setOnClickListener(v->confirm("Antrag zurückziehen?","Der Antrag wird gelöscht.",()->delete(id)));c.addView(w,new LinearLayout.LayoutParams(-1,UiKit.dp(activity,44)));}
            box.addView(c);box.addView(UiKit.gap(activity,8));} return box; }
    private void createDialog(){
        LinearLayout f=new LinearLayout(activity);f.setOrientation(LinearLayout.VERTICAL);f.setPadding(UiKit.dp(activity,20),0,UiKit.dp(activity,20),0);
        Spinner t=new Spinner(activity);t.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,TYPE_LABELS));
        EditText s=UiKit.input(activity,"Beginn"),e=UiKit.input(activity,"Ende"),reason=UiKit.multi(activity,"Begründung / Hinweis",3);
        // Start and end default to today. The fields cannot be focused, so they change only
        // through the date picker and keep the yyyy-MM-dd form.
        String today=new SimpleDateFormat("yyyy-MM-dd",Locale.GERMANY).format(new Date());s.setText(today);e.setText(today);s.setFocusable(false);e.setFocusable(false);
        s.setOnClickListener(v->pickDate(s));e.setOnClickListener(v->pickDate(e));
        Spinner au=new Spinner(activity);au.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"AU liegt noch nicht vor","AU liegt vor"}));
        f.addView(UiKit.muted(activity,"Art"));f.addView(t);f.addView(s);f.addView(e);f.addView(au);f.addView(reason);
        // The AU selector only applies to the sickness types
        t.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){au.setVisibility(i>=2?View.VISIBLE:View.GONE);}public void onNothingSelected(AdapterView<?> p){au.setVisibility(View.GONE);}});
        ScrollView scroll=new ScrollView(activity);scroll.addView(f);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Abwesenheit beantragen").setView(scroll).setNegativeButton("Abbrechen",null).setPositiveButton("Antrag senden",null).create();
        // The click handler is attached after show so that a validation failure or a failed
        // request keeps the dialog open. getButton has no button to return before the dialog is
        // shown.
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String type=TYPE_VALUES[t.getSelectedItemPosition()],start=s.getText().toString().trim(),end=e.getText().toString().trim(),reasonText=reason.getText().toString().trim();
            String problem=AbsenceRequestPolicy.validate(type,start,end,reasonText);if(problem!=null){UiKit.toast(activity,problem);return;}
            // au_status is sent for every type, taken from the selector even while it is hidden.
            JSONObject b=new JSONObject();put(b,"type",type);put(b,"starts_on",start);put(b,"ends_on",end);put(b,"reason",reasonText);put(b,"au_status",au.getSelectedItemPosition()==1?"available":"pending");
            activity.api().post("absences/create",b,r->activity.runOnUiThread(()->{UiKit.toast(activity,r.ok?"Antrag gesendet.":r.message);if(r.ok){dialog.dismiss();activity.router().refresh();}}));
        }));
        dialog.show();
    }
    /**
     * Dates are zero-padded yyyy-MM-dd, so a string comparison orders them by date: "2024-03-09"
     * sorts before "2024-03-10". The button stays disabled while the request runs to block double
     * submits, and is re-enabled only on failure.
     */
    private void sickUpdateDialog(JSONObject item){LinearLayout f=new LinearLayout(activity);f.setOrientation(LinearLayout.VERTICAL);f.setPadding(UiKit.dp(activity,20),0,UiKit.dp(activity,20),0);f.addView(UiKit.body(activity,"Erster Krankheitstag: "+UiKit.fmtDate(item.optString("starts_on"))));EditText end=UiKit.input(activity,"Letzter Krankheitstag");end.setText(item.optString("ends_on"));end.setFocusable(false);end.setOnClickListener(v->pickDate(end));f.addView(end);Spinner au=new Spinner(activity);au.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"AU liegt noch nicht vor","AU liegt vor"}));au.setSelection("available".equals(item.optString("au_status"))?1:0);f.addView(au);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Krankmeldung aktualisieren").setView(f).setNegativeButton("Abbrechen",null).setPositiveButton("Aktualisieren",null).create();dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(end.getText().toString().compareTo(item.optString("ends_on"))<0){UiKit.toast(activity,"Das Enddatum darf nicht verkürzt werden.");return;}JSONObject b=new JSONObject();put(b,"absence_id",item.optInt("id"));put(b,"expected_revision",item.optInt("sickness_revision"));put(b,"ends_on",end.getText().toString());put(b,"au_status",au.getSelectedItemPosition()==1?"available":"pending");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);activity.api().post("absences/sick-update",b,r->activity.runOnUiThread(()->{if(r.ok){dialog.dismiss();activity.router().refresh();}else{UiKit.toast(activity,r.message);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}}));}));dialog.show();}
    /**
     * DatePicker months are zero-based, so m=2 is written as "03". Text that cannot be parsed
     * opens the picker on today.
     */
    private void pickDate(EditText z){Calendar c=Calendar.getInstance();try{Date d=new SimpleDateFormat("yyyy-MM-dd",Locale.GERMANY).parse(z.getText().toString());if(d!=null)c.setTime(d);}catch(Exception ignored){}new DatePickerDialog(activity,(dp,y,m,day)->z.setText(String.format(Locale.GERMANY,"%04d-%02d-%02d",y,m+1,day)),c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();}
    private void delete(int id){JSONObject b=new JSONObject();put(b,"absence_id",id);activity.api().post("absences/delete",b,r->activity.runOnUiThread(()->{UiKit.toast(activity,r.ok?"Antrag zurückgezogen.":r.message);if(r.ok)activity.router().refresh();}));}
    /**
     * Unknown type values are shown as they are. An empty value becomes the generic label.
     */
    private String typeLabel(String value){for(int i=0;i<TYPE_VALUES.length;i++)if(TYPE_VALUES[i].equals(value))return TYPE_LABELS[i];return value.isEmpty()?"Abwesenheit":value;}
    /**
     * Any status other than approved or rejected reads as open. A missing balance field shows as
     * "0".
     */
    private String statusLabel(String value){return "approved".equals(value)?"Genehmigt":"rejected".equals(value)?"Abgelehnt":"Offen";}private String num(JSONObject o,String k){Object v=o.opt(k);return v==null?"0":String.valueOf(v);} }
