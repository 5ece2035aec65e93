/*
 * A form for adding missed working time. It loads employees and categories from
 * "timesheet/manual-options" and fills one spinner with each. On save, ManualTimePolicy validates
 * the employee, start, end, pause and reason before "clock/manual-create" is posted. The two
 * arrays are fields because the save handler looks up its selection by spinner position, and
 * labels are built one per array index so positions and indices line up.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.ManualTimePolicy;
import de.tornera.mobile.v4.UiKit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManualTimeScreen extends BaseScreen
{
    /**
     * Both arrays start empty and are replaced after loading, so form never reads a null array.
     */
    private JSONArray employees = new JSONArray();
    private JSONArray categories = new JSONArray();

    @Override public String key() { return "manual-time"; }

    @Override public View build( final AppActivity a )
    {
        page( a, "Arbeitszeit nachbuchen", "Unter Stundenzettel: fehlende Arbeitszeit mit Begründung nachtragen." );
        final LinearLayout loading = loading( "Auswahldaten werden geladen …" );
        a.api().get( "timesheet/manual-options", res -> a.runOnUiThread( () -> {
            final View content;
            if( !res.ok ) content = UiKit.error( a, res.message );
            else
            {
                // optJSONArray returns null when the key is missing or not an array, so the next
                // lines reset to empty arrays.
                employees = res.data.optJSONArray( "employees" );
                categories = res.data.optJSONArray( "categories" );
                if( employees == null ) employees = new JSONArray();
                if( categories == null ) categories = new JSONArray();
                content = form();
            }

            replace( loading, content );
        } ) );
        return page;
    }

    private View form()
    {
        final LinearLayout card = UiKit.card( a );

        final String[] employeeLabels = new String[ employees.length() ];
        for( int i = 0; i < employeeLabels.length; i++ )
        {
            final JSONObject employee = employees.optJSONObject( i );
            // The label adds " · " and the personnel number only when it is non-empty. optString
            // without a default returns "" for a missing key.
            employeeLabels[ i ] = fullName( employee ) + ( employee != null && !employee.optString( "personnel_number" ).isEmpty()
                ? " · " + employee.optString( "personnel_number" )
                : "" );
        }

        final Spinner employeeSpinner = new Spinner( a );
        employeeSpinner.setAdapter( new ArrayAdapter<>( a, android.R.layout.simple_spinner_dropdown_item, employeeLabels ) );
        card.addView( UiKit.muted( a, "Mitarbeiter" ) );
        card.addView( employeeSpinner );
        card.addView( UiKit.gap( a, 8 ) );

        final String[] categoryLabels = new String[ categories.length() ];
        for( int i = 0; i < categoryLabels.length; i++ )
        {
            final JSONObject category = categories.optJSONObject( i );
            // Non-object entries still get the placeholder "Objekt", which keeps every label at
            // its array index.
            categoryLabels[ i ] = category != null ? category.optString( "name", "Objekt" ) : "Objekt";
        }

        final Spinner categorySpinner = new Spinner( a );
        categorySpinner.setAdapter( new ArrayAdapter<>( a, android.R.layout.simple_spinner_dropdown_item, categoryLabels ) );
        card.addView( UiKit.muted( a, "Objekt (bei freier Nachbuchung)" ) );
        card.addView( categorySpinner );
        card.addView( UiKit.gap( a, 8 ) );

        // The date comes from the device clock in yyyy-MM-dd. Start and end default to that date
        // plus "T08:00" and "T16:00", matching the hinted YYYY-MM-DDTHH:MM form.
        final String today = new SimpleDateFormat( "yyyy-MM-dd", Locale.GERMANY ).format( new Date() );
        final EditText start = UiKit.input( a, "Beginn · YYYY-MM-DDTHH:MM" );
        final EditText end = UiKit.input( a, "Ende · YYYY-MM-DDTHH:MM" );
        final EditText pause = UiKit.number( a, "Pause in Minuten" );
        final EditText reason = UiKit.multi( a, "Begründung", 3 );
        start.setText( today + "T08:00" );
        end.setText( today + "T16:00" );

        for( final EditText input : new EditText[] { start, end, pause, reason } )
        {
            // The reason field is 90dp tall and the single-line fields are 50dp.
            card.addView( input, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, input == reason ? UiKit.dp( a, 90 ) : UiKit.dp( a, 50 ) ) );
            card.addView( UiKit.gap( a, 8 ) );
        }

        final Button save = UiKit.primary( a, "Arbeitszeit nachbuchen" );
        save.setOnClickListener( v -> {
            // With an empty list the spinner reports position -1, optJSONObject returns null, and
            // employeeId 0 is passed to validate.
            final JSONObject selectedEmployee = employees.optJSONObject( employeeSpinner.getSelectedItemPosition() );
            final JSONObject selectedCategory = categories.optJSONObject( categorySpinner.getSelectedItemPosition() );
            final int employeeId = selectedEmployee == null ? 0 : selectedEmployee.optInt( "id" );
            final ManualTimePolicy.Validation validation = ManualTimePolicy.validate(
                employeeId,
                start.getText().toString(),
                end.getText().toString(),
                pause.getText().toString(),
                reason.getText().toString()
            );

            // An invalid form only shows the policy's message; nothing is sent.
            if( !validation.valid ) { UiKit.toast( a, validation.message ); return; }

            final JSONObject payload = new JSONObject();
            put( payload, "employee_id", employeeId );
            // The category id is 0 when the list is empty or the entry is not an object. Times,
            // pause and reason are the validated values, not the raw text.
            put( payload, "category_id", selectedCategory != null ? selectedCategory.optInt( "id" ) : 0 );
            put( payload, "clock_in", validation.clockIn );
            put( payload, "clock_out", validation.clockOut );
            put( payload, "break_minutes", validation.breakMinutes );
            put( payload, "reason", validation.reason );
            a.api().post( "clock/manual-create", payload, res -> a.runOnUiThread( () -> {
                UiKit.toast( a, res.ok ? "Arbeitszeit nachgebucht." : res.message );
                // After success only the reason is cleared; times, pause and selections stay for
                // the next entry.
                if( res.ok ) reason.setText( "" );
            } ) );
        } );
        card.addView( save, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a, 48 ) ) );
        return card;
    }
}
