/*
 * Shows the user's personal documents. It fetches "mailbox/list" and renders one card per
 * document, each with an open button and a share button. A tap downloads the file by its id and
 * hands it to another app through a FileProvider content URI. Every network callback is posted
 * back to the UI thread before views are touched. Card building, download and MIME choice all read
 * the same JSON entry from the list response, so id, file name and type come from there rather
 * than from the download.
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

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mobile-Postfach der Android-App v4.
 *
 * Der Screen listet die persönlichen Dokumente und öffnet oder teilt sie über den FileProvider.
 */
public final class MailboxScreen extends BaseScreen
{
    @Override public String key() { return "mailbox"; }

    @Override public View build( final AppActivity a )
    {
        page( a,
            "Postfach",
            "Persönliche Dokumente wie Entgeltabrechnungen, Bescheinigungen und andere vertrauliche Unterlagen."
        );
        // The placeholder is swapped by replace, exactly once per request, for either an error
        // view or the rendered list.
        final LinearLayout body = loading( "Postfach wird geladen …" );
        a.api().get( "mailbox/list", res -> a.runOnUiThread( () -> {
            if( !res.ok )
            {
                replace( body, UiKit.error( a, res.message ) );
                return;
            }

            replace( body, render( res.data ) );
        } ) );
        return page;
    }

    private View render( final JSONObject data )
    {
        // A missing "documents" key and an empty array both lead to the empty-state card below.
        final JSONArray docs = data.optJSONArray( "documents" );

        final LinearLayout box = new LinearLayout( a );
        box.setOrientation( LinearLayout.VERTICAL );

        if( docs == null || docs.length() == 0 )
        {
            final LinearLayout card = UiKit.card( a );
            card.addView( UiKit.h3( a, "Postfach ist leer" ) );
            card.addView( UiKit.gap( a, 4 ) );
            card.addView( UiKit.muted(
                a,
                "Sobald dir ein persönliches Dokument bereitgestellt wurde, erscheint es hier."
            ) );
            box.addView( card );
            return box;
        }

        // The noun is singular only for exactly one, e.g. 1 gives "1 Dokument" and 3 gives "3
        // Dokumente". The count includes entries that the loop later skips.
        box.addView( UiKit.muted( a, docs.length() + " " + ( docs.length() == 1 ? "Dokument" : "Dokumente" ) + " im persönlichen Postfach" ) );
        box.addView( UiKit.gap( a, 10 ) );

        for( int index = 0; index < docs.length(); index++ )
        {
            final JSONObject doc = docs.optJSONObject( index );
            if( doc == null ) continue;

            box.addView( card( doc ) );
            // Gaps go only between cards, keyed on the index, so none is added after the last
            // index.
            if( index < docs.length() - 1 ) box.addView( UiKit.gap( a, 9 ) );
        }

        return box;
    }

    private View card( final JSONObject doc )
    {
        final int id = doc.optInt( "id", 0 );
        final String category = clean( doc.optString( "category", "" ) );
        final String title = clean( doc.optString( "title", "" ) );
        final String originalName = clean( doc.optString( "original_name", "" ) );
        final String documentDate = clean( doc.optString( "document_date", "" ) );
        final String notes = clean( doc.optString( "notes", "" ) );

        String headline = title;
        // The headline falls back from title to category, then to the original file name, then to
        // a fixed label. For example, with no title and category "Lohn" the headline is "Lohn",
        // and the pill repeats it.
        if( headline.isEmpty() ) headline = !category.isEmpty() ? category : ( !originalName.isEmpty() ? originalName : "Postfach-Dokument" );

        final LinearLayout card = UiKit.card( a );
        final LinearLayout top = UiKit.row( a );
        // Zero width with weight 1 gives the headline all remaining row width, which keeps the
        // pill at the right edge.
        top.addView( UiKit.h3( a, headline ), new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
        if( !category.isEmpty() ) top.addView( UiKit.pill( a, category, UiKit.BLUE_SOFT, UiKit.BLUE ) );
        card.addView( top );

        // The document date is preferred. created_at is shown only when no document date is
        // present.
        if( !documentDate.isEmpty() )
        {
            card.addView( UiKit.gap( a, 5 ) );
            card.addView( UiKit.muted( a, "Dokumentdatum: " + UiKit.fmtDate( documentDate ) ) );
        }
        else
        {
            final String createdAt = clean( doc.optString( "created_at", "" ) );
            if( !createdAt.isEmpty() )
            {
                card.addView( UiKit.gap( a, 5 ) );
                card.addView( UiKit.muted( a, "Bereitgestellt: " + UiKit.fmtDateTime( createdAt ) ) );
            }
        }

        if( !originalName.isEmpty() )
        {
            card.addView( UiKit.gap( a, 4 ) );
            // The size suffix is dropped when file_size is missing or zero.
            final long fileSize = doc.optLong( "file_size", 0 );
            card.addView( UiKit.muted(
                a,
                originalName + ( fileSize > 0 ? " · " + formatSize( fileSize ) : "" )
            ) );
        }

        if( !notes.isEmpty() )
        {
            card.addView( UiKit.gap( a, 8 ) );
            card.addView( UiKit.body( a, notes ) );
        }

        card.addView( UiKit.gap( a, 12 ) );
        final LinearLayout actions = UiKit.row( a );

        final Button open = UiKit.primary( a, "Öffnen" );
        // A missing id reads as 0 and disables both buttons. download checks the id again.
        open.setEnabled( id > 0 );
        open.setOnClickListener( v -> download( doc, false ) );
        actions.addView( open, new LinearLayout.LayoutParams( 0, UiKit.dp( a, 46 ), 1 ) );

        // Both buttons take weight 1 and so split the row equally; this one adds an 8dp left
        // margin.
        final LinearLayout.LayoutParams secondaryPosition = new LinearLayout.LayoutParams( 0, UiKit.dp( a, 46 ), 1 );
        secondaryPosition.leftMargin = UiKit.dp( a, 8 );
        final Button share = UiKit.secondary( a, "Speichern / teilen" );
        share.setEnabled( id > 0 );
        share.setOnClickListener( v -> download( doc, true ) );
        actions.addView( share, secondaryPosition );

        card.addView( actions );

        return card;
    }

    private void download(
        final JSONObject doc,
        final boolean shareDialog
    )
    {
        final int id = doc.optInt( "id", 0 );
        if( id <= 0 )
        {
            UiKit.toast( a, "Dokument konnte nicht eindeutig zugeordnet werden." );
            return;
        }

        final String originalName = clean( doc.optString( "original_name", "" ) );
        // With no original name the file is named from the id, e.g. id 17 gives "postfach-17".
        final String suggestedName = !originalName.isEmpty() ? originalName : "postfach-" + id;

        a.api().downloadFile(
            "mailbox/document-file",
            jsonWith( "id", id ),
            suggestedName,
            ( res, file ) -> a.runOnUiThread( () -> {
            if( !res.ok || file == null )
            {
                // The server message is preferred when it is non-empty; otherwise fixed text is
                // shown.
                UiKit.toast( a, res.message.isEmpty() ? "Dokument konnte nicht geladen werden." : res.message );
                return;
            }

            // The MIME type comes from the list entry, not from the download response.
            final String mimeType = mime( doc );
            if( shareDialog ) shareFile( file, mimeType, suggestedName );
            else openFile( file, mimeType );
        } )
        );
    }

    private void openFile(
        final File file,
        final String mimeType
    )
    {
        try
        {
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // provider matches or the file lies outside its configured paths, and the catch below
            // handles that with the same toast as a missing viewer app.
            final Uri uri = FileProvider.getUriForFile( a, a.getPackageName() + ".fileprovider", file );
            final Intent i = new Intent( Intent.ACTION_VIEW );
            i.setDataAndType( uri, mimeType );
            // The read grant lets the receiving app open the content URI without any storage
            // permission.
            i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            a.startActivity( i );
        }
        catch( Exception e )
        {
            UiKit.toast( a, "Für diesen Dokumenttyp ist keine passende App installiert." );
        }
    }

    private void shareFile(
        final File file,
        final String mimeType,
        final String title
    )
    {
        try
        {
            final Uri uri = FileProvider.getUriForFile( a, a.getPackageName() + ".fileprovider", file );
            final Intent i = new Intent( Intent.ACTION_SEND );
            i.setType( mimeType );
            i.putExtra( Intent.EXTRA_STREAM, uri );
            i.putExtra( Intent.EXTRA_TITLE, title );
            i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            // createChooser always shows the picker. EXTRA_TITLE carries the suggested file name.
            a.startActivity( Intent.createChooser( i, "Dokument speichern oder teilen" ) );
        }
        catch( Exception e )
        {
            UiKit.toast( a, "Dokument konnte nicht an Android übergeben werden." );
        }
    }

    /**
     * This is the null-safe trim used for every text field read from the JSON.
     */
    private static String clean( final String value ) { return value == null ? "" : value.trim(); }

    private static String mime( final JSONObject doc )
    {
        final String mimeType = clean( doc.optString( "mime_type", "" ) );
        // Unknown types fall back to a generic binary type, so any installed app that accepts all
        // files can be offered.
        return !mimeType.isEmpty() ? mimeType : "application/octet-stream";
    }

    /**
     * Sizes use 1024-based steps with German decimal commas. For example, 500 gives "500 B", 1536
     * gives "1,5 KB", and 3145728 gives "3,0 MB". Anything larger stays in MB.
     */
    private static String formatSize( final long bytes )
    {
        if( bytes < 1024 ) return bytes + " B";

        final double kb = bytes / 1024.0;
        if( kb < 1024 ) return String.format( Locale.GERMANY,"%.1f KB",kb );

        return String.format( Locale.GERMANY,"%.1f MB",kb / 1024.0 );
    }
}
