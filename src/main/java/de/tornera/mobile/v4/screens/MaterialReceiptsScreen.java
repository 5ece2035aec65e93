/*
 * Lists the user's signed material receipts from "material/receipts" as cards showing the receipt
 * number, target label, signing time and item lines. Each card downloads its PDF and opens it in a
 * viewer app through a FileProvider content URI. If app state holds selectedMaterialReceiptId, the
 * matching receipt opens automatically after rendering, and the state is reset so this happens
 * once.
 */
package de.tornera.mobile.v4.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialReceiptsScreen extends BaseScreen
{
    @Override public String key() { return "material-receipts"; }

    @Override public View build( final AppActivity a )
    {
        page( a, "Meine Materialbelege", "Dauerhaft gespeicherte, unterschriebene Materialübergaben." );
        final LinearLayout body = loading( "Materialbelege werden geladen …" );
        a.api().get( "material/receipts", res -> a.runOnUiThread( () -> {
            final View content;
            if( !res.ok ) content = UiKit.error( a, res.message );
            else content = render( res.data.optJSONArray( "receipts" ) );
            replace( body, content );
        } ) );
        return page;
    }

    private View render( final JSONArray receipts )
    {
        final LinearLayout box = new LinearLayout( a );
        box.setOrientation( LinearLayout.VERTICAL );

        if( receipts == null || receipts.length() == 0 )
        {
            final LinearLayout empty = UiKit.card( a );
            empty.addView( UiKit.h3( a, "Noch keine Materialbelege" ) );
            empty.addView( UiKit.gap( a, 4 ) );
            empty.addView( UiKit.muted( a, "Nach einer unterschriebenen Materialübernahme erscheint der Beleg automatisch hier." ) );
            box.addView( empty );
            return box;
        }

        // The id is copied once before the loop, because the state field is reset inside it.
        final int selectedId = a.state().selectedMaterialReceiptId;
        for( int i = 0; i < receipts.length(); i++ )
        {
            final JSONObject receipt = receipts.optJSONObject( i );
            if( receipt == null ) continue;

            final View card = card( receipt );
            box.addView( card );
            if( i < receipts.length() - 1 ) box.addView( UiKit.gap( a, 10 ) );

            if( selectedId > 0 && receipt.optInt( "id" ) == selectedId )
            {
                // The open call is queued on the card with a 250 ms delay, so the list appears
                // first. The state is cleared at once so that rebuilding the screen does not open
                // the receipt again.
                card.postDelayed( () -> open( receipt ), 250 );
                a.state().selectedMaterialReceiptId = 0;
            }
        }

        return box;
    }

    private View card( final JSONObject receipt )
    {
        final LinearLayout card = UiKit.card( a );
        final JSONObject snapshot = receipt.optJSONObject( "snapshot" );
        // The label sits at snapshot.target.label. It falls back to "Materialübergabe" when either
        // level or the key itself is missing.
        final JSONObject target = ( snapshot != null ) ? snapshot.optJSONObject( "target" ) : null;
        final String targetLabel = target != null ? target.optString( "label", "Materialübergabe" ) : "Materialübergabe";

        card.addView( UiKit.h3( a, receipt.optString( "receipt_number", "Materialbeleg" ) ) );
        card.addView( UiKit.gap( a, 4 ) );
        card.addView( UiKit.body( a, targetLabel ) );
        card.addView( UiKit.gap( a, 4 ) );
        card.addView( UiKit.muted( a, "Unterschrieben: " + UiKit.dateTime( receipt.optString( "signed_at", "" ) ) ) );

        final JSONArray items = snapshot != null ? snapshot.optJSONArray( "items" ) : null;
        if( items != null )
        {
            card.addView( UiKit.gap( a, 8 ) );
            for( int i = 0; i < items.length(); i++ )
            {
                final JSONObject item = items.optJSONObject( i );
                if( item != null )
                {
                    // Each item becomes one line, e.g. "• Kabel · 5 m". A missing quantity or unit
                    // leaves blanks.
                    card.addView( UiKit.muted(
                        a,
                        "• " + item.optString( "name", "Material" ) + " · " + item.optString( "quantity", "" ) + " " + item.optString( "unit", "" )
                    ) );
                }
            }
        }

        card.addView( UiKit.gap( a, 12 ) );
        final Button pdf = UiKit.primary( a, "PDF-Beleg öffnen" );
        pdf.setOnClickListener( v -> open( receipt ) );
        card.addView( pdf, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a, 46 ) ) );
        return card;
    }

    private void open( final JSONObject receipt )
    {
        // A missing id reads as 0 and is rejected before any download.
        final int id = receipt.optInt( "id" );
        if( id <= 0 ) { UiKit.toast( a, "Beleg konnte nicht zugeordnet werden." ); return; }

        // The name is the receipt number plus ".pdf". Without a number, id 12 gives
        // "materialbeleg-12.pdf".
        final String filename = receipt.optString( "receipt_number", "materialbeleg-" + id ) + ".pdf";
        // The id travels in the path, so no body is sent.
        a.api().downloadFile( "material/receipts/" + id + "/file", null, filename, ( res, file ) -> a.runOnUiThread( () -> {
            if( !res.ok || file == null )
            {
                UiKit.toast( a, res.message.isEmpty() ? "Beleg konnte nicht geladen werden." : res.message );
                return;
            }

            try
            {
                final Uri uri = FileProvider.getUriForFile( a, a.getPackageName() + ".fileprovider", file );
                final Intent intent = new Intent( Intent.ACTION_VIEW );
                // The MIME type is fixed to PDF whatever the server sends.
                intent.setDataAndType( uri, "application/pdf" );
                intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                a.startActivity( intent );
            }
            catch( Exception e )
            {
                // This covers both a FileProvider failure and a device without an app that views
                // PDFs.
                UiKit.toast( a, "Keine PDF-App gefunden." );
            }
        } ) );
    }
}
