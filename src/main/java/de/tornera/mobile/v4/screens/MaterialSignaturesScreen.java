/*
 * Fetches pending material hand-over requests from the API, shows one card per request and opens a
 * signature dialog when a card is tapped or when a request is preselected in shared activity
 * state. build shows a loading placeholder, and load swaps it for the list or an error once the
 * asynchronous GET answers on the UI thread. sign checks the request, shows its items and a
 * SignatureView, then posts the drawing with the role. After a successful post the router
 * refreshes, so the list is loaded again.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists pending material hand-over signatures and lets the user sign them as issuer or recipient. */
public final class MaterialSignaturesScreen extends BaseScreen {
    @Override public String key() { return "material-signatures"; }

    /**
     * Returns right away with only the loading view; load fills in the real content later.
     */
    @Override public View build(AppActivity activity) {
        page(activity, "Material unterschreiben", "Offene Materialübergaben als Herausgeber oder Empfänger prüfen und persönlich unterschreiben.");
        View content = loading("Materialanforderungen werden geladen …");
        load(content);
        return page;
    }

    /**
     * The API callback hops to the UI thread before touching views; old is the placeholder that
     * gets swapped for the result.
     */
    private void load(View old) {
        activity.api().get("material/signatures/pending", result -> activity.runOnUiThread(() -> {
            // On failure the placeholder becomes an error view and nothing is retried.
            if (!result.ok) { replace(old, UiKit.error(activity, result.message)); return; }
            JSONArray rows = result.data.optJSONArray("requests");
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            // A missing "requests" array and an empty one both lead to the same empty-state card.
            if (rows == null || rows.length() == 0) {
                LinearLayout empty = UiKit.card(activity);
                empty.addView(UiKit.h3(activity, "Keine offene Unterschrift"));
                empty.addView(UiKit.gap(activity, 5)); empty.addView(UiKit.muted(activity, "Wenn du eine Materialausgabe als Herausgeber oder Empfänger unterschreiben sollst, erscheint sie hier."));
                list.addView(empty); replace(old, list); return;
            }
            // Read once before the loop; a value of 0 or less means nothing is preselected.
            final int expectedId = activity.state().selectedMaterialRequestId;
            // A preselected request opens its signature dialog automatically once.
            for (int i = 0; i < rows.length(); i++) { JSONObject request = rows.optJSONObject(i); if (request != null) { View card = card(request); list.addView(card); if (i < rows.length()-1) list.addView(UiKit.gap(activity, 10)); if (expectedId > 0 && request.optInt("id") == expectedId) { card.postDelayed(() -> sign(request), 250); activity.state().selectedMaterialRequestId = 0; } } }
            replace(old, list);
        }));
    }

    private View card(JSONObject request) {
        LinearLayout card = UiKit.card(activity);
        // A missing snapshot becomes an empty object, so the lookups below fall back to their
        // defaults instead of failing.
        JSONObject context = request.optJSONObject("snapshot"); if (context == null) context = new JSONObject();
        JSONObject target = context.optJSONObject("target");
        // Title order: the snapshot target's label, else the flat target_snapshot string, else the
        // generic "Materialübergabe".
        String title = target == null ? request.optString("target_snapshot", "Materialübergabe") : target.optString("label", "Materialübergabe");
        String role = request.optString("role_label", "Empfänger");
        // Width 0 with weight 1 lets the title take the leftover space and keeps the status badge
        // at the right.
        LinearLayout top = UiKit.row(activity); TextView label = UiKit.h3(activity, title); top.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); top.addView(UiKit.status(activity,role+" · offen","open")); card.addView(top);
        // Example: name "Helm", quantity "2", unit "Stk", no inventory number and serial "S1"
        // gives "• Helm · 2 Stk · S1". The identity part is trimmed, so when both numbers are
        // missing it is empty and left out.
        JSONArray items = context.optJSONArray("items"); if (items != null) { card.addView(UiKit.gap(activity,8)); for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item!=null){ String qty=item.optString("quantity","")+" "+item.optString("unit",""); String identity=(item.optString("inventory_number","")+" "+item.optString("serial_number","")).trim(); card.addView(UiKit.body(activity,"• "+item.optString("name","Material")+" · "+qty+(identity.isEmpty()?"":" · "+identity))); } } }
        // Object and shift come from a nested "context" object inside the snapshot; each line
        // appears only when its text is non-empty.
        String object = context.optJSONObject("context")==null?"":context.optJSONObject("context").optString("object",""); String shift=context.optJSONObject("context")==null?"":context.optJSONObject("context").optString("shift",""); if(!object.isEmpty()){card.addView(UiKit.gap(activity,6));card.addView(UiKit.muted(activity,"Objekt: "+object));} if(!shift.isEmpty()){card.addView(UiKit.gap(activity,3));card.addView(UiKit.muted(activity,"Einsatz: "+shift));}
        card.addView(UiKit.gap(activity,12)); Button sign=UiKit.primary(activity,"Prüfen & unterschreiben"); sign.setOnClickListener(v->sign(request)); card.addView(sign,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(activity,48))); return card;
    }

    private void sign(JSONObject request) {
        // optInt yields 0 for a missing id, so such requests are rejected here. Unlike card, sign
        // refuses a request without a snapshot. The role defaults to "recipient".
        int id=request.optInt("id"); String role=request.optString("role","recipient"); String roleLabel=request.optString("role_label","Empfänger"); JSONObject context=request.optJSONObject("snapshot"); if(id<=0||context==null){UiKit.toast(activity,"Materialanforderung ist unvollständig.");return;}
        LinearLayout box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UiKit.dp(activity,20),0,UiKit.dp(activity,20),0);
        JSONObject target=context.optJSONObject("target"); box.addView(UiKit.h3(activity,target==null?"Materialübernahme":target.optString("label","Materialübernahme"))); box.addView(UiKit.gap(activity,8));
        // Uses the same item line format as the card, so the signer confirms the list exactly as
        // it was shown.
        JSONArray items=context.optJSONArray("items"); if(items!=null) for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null){String qty=item.optString("quantity","")+" "+item.optString("unit",""); String identity=(item.optString("inventory_number","")+" "+item.optString("serial_number","")).trim(); box.addView(UiKit.body(activity,"• "+item.optString("name","Material")+" · "+qty+(identity.isEmpty()?"":" · "+identity)));} }
        box.addView(UiKit.gap(activity,12)); box.addView(UiKit.muted(activity,"Rolle: "+roleLabel+". Mit deiner Unterschrift bestätigst du exakt die oben angezeigte Materialliste. Der Beleg wird abgeschlossen, sobald Herausgeber und Empfänger unterschrieben haben."));
        box.addView(UiKit.gap(activity,12)); SignatureView pad=new SignatureView(activity); box.addView(pad,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(activity,250))); box.addView(UiKit.gap(activity,8));
        Button clear=UiKit.secondary(activity,"Unterschrift löschen"); clear.setOnClickListener(v->pad.clear()); box.addView(clear,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(activity,46)));
        // The positive button gets a null listener here as a placeholder; its real handler is
        // attached when the dialog is shown.
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Material als "+roleLabel+" unterschreiben").setView(box).setNegativeButton("Abbrechen",null).setPositiveButton("Verbindlich unterschreiben",null).create();
        // The positive button is rebound after showing so the dialog stays open on validation or request errors.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { if(pad.isEmpty()){UiKit.toast(activity,"Bitte zuerst unterschreiben.");return;} dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); JSONObject body=new JSONObject(); put(body,"signature_data",pad.dataUrl()); put(body,"role",role);
            // The button is disabled before the post so it cannot be submitted twice, and
            // re-enabled when the answer arrives. On error only a toast shows and the drawn
            // signature stays for a retry. A "signed" status means both parties have signed; any
            // other status is reported as still awaiting the second signature.
            activity.api().post("material/signatures/"+id+"/sign", body, result -> activity.runOnUiThread(()->{dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); if(!result.ok){UiKit.toast(activity,result.message);return;} dialog.dismiss(); String status=result.data.optString("status",""); UiKit.toast(activity,status.equals("signed")?"Beide Unterschriften liegen vor. Der Materialbeleg wurde abgeschlossen.":"Unterschrift gespeichert. Die zweite Unterschrift ist noch offen."); activity.router().refresh();}));
        })); dialog.show();
    }
}
