/*
 * Lists completed clock-in entries from "timesheet/captured" and lets users whose response carries
 * can_confirm approve each open entry. build shows a loading placeholder and swaps it for render's
 * output, or for an error, once the response arrives. A confirm button asks for confirmation,
 * posts the entry id to "timesheet/entry-confirm" and, on success, asks the router to refresh.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CapturedTimesScreen extends BaseScreen {
    @Override public String key(){return "captured-times";}

    @Override public View build(AppActivity activity){
        page(activity,"Erfasste Arbeitszeiten","Gestempelte Zeiten pr\u00fcfen. Erst nach Best\u00e4tigung durch Manager oder h\u00f6her werden sie in den Stundenzettel \u00fcbernommen.");
        LinearLayout loading=loading("Erfasste Arbeitszeiten werden geladen \u2026");
        a.api().get("timesheet/captured",result->a.runOnUiThread(()->{if(!result.ok){replace(loading,UiKit.error(a,result.message));return;}replace(loading,render(result.data));}));
        return page;
    }

    private View render(JSONObject data){
        LinearLayout root=new LinearLayout(a);root.setOrientation(LinearLayout.VERTICAL);
        JSONArray entries=data.optJSONArray("entries");
        boolean canConfirm=UiKit.bool(data,"can_confirm",false);
        // A missing or empty entries array shows a single empty-state card instead of the list.
        if(entries==null||entries.length()==0){LinearLayout empty=UiKit.card(a);empty.addView(UiKit.muted(a,"Keine abgeschlossenen Stempelzeiten vorhanden."));root.addView(empty);return root;}
        for(int i=0;i<entries.length();i++){
            JSONObject entry=entries.optJSONObject(i);if(entry==null)continue;
            LinearLayout card=UiKit.card(a);
            // The name falls back to "Mitarbeiter" when both name parts are empty.
            String name=(entry.optString("first_name")+" "+entry.optString("last_name")).trim();card.addView(UiKit.h3(a,name.isEmpty()?"Mitarbeiter":name));
            card.addView(UiKit.gap(a,4));card.addView(UiKit.body(a,UiKit.fmtDateTime(entry.optString("clock_in"))+" \u2013 "+UiKit.fmtTime(entry.optString("clock_out"))));
            UiKit.addField(card,a,"Objekt",entry.optString("category_name","Arbeitszeit"));UiKit.addField(card,a,"Netto",UiKit.minutes(entry.optInt("net_minutes")));
            String confirmedAt=UiKit.value(entry,"confirmed_at");
            // An empty confirmed_at marks the entry as still open; open entries get a confirm
            // button only when can_confirm is true.
            if(confirmedAt.isEmpty()){
                card.addView(UiKit.pill(a,"Freigabe offen",UiKit.BLUE_SOFT,UiKit.BLUE));
                // The id is passed through optInt, so a missing id becomes 0.
                if(canConfirm){Button confirm=UiKit.primary(a,"F\u00fcr Stundenzettel best\u00e4tigen");confirm.setOnClickListener(v->confirmEntry(entry.optInt("id")));card.addView(UiKit.gap(a,7));card.addView(confirm,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,44)));}
            }else{
                card.addView(UiKit.pill(a,"Best\u00e4tigt",UiKit.BLUE_SOFT,UiKit.BLUE));
                // The confirmer line is added only when a confirmer name is present.
                String by=entry.optString("confirmed_by_name");if(!by.isEmpty())UiKit.addField(card,a,"Best\u00e4tigt von",by+" \u00b7 "+UiKit.fmtDateTime(confirmedAt));
            }
            root.addView(card);root.addView(UiKit.gap(a,8));
        }
        return root;
    }

    private void confirmEntry(int id){
        // The toast shows either the success text or the server message, and only a successful
        // post triggers the refresh.
        confirm("Arbeitszeit best\u00e4tigen","Diese gestempelte Zeit f\u00fcr den Stundenzettel freigeben?",()->{a.api().post("timesheet/entry-confirm",jsonWith("entry_id",id),result->a.runOnUiThread(()->{UiKit.toast(a,result.ok?"Arbeitszeit best\u00e4tigt.":result.message);if(result.ok)a.router().refresh();}));});
    }
}
