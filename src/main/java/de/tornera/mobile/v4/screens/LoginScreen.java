/*
 * Builds the sign-in form and prefills company code and e-mail from the private "zk_login"
 * preferences. On tap, the handler trims and checks the three fields, then passes them to the
 * activity. saveLoginPreferences is called before login, so the normalized values and both
 * checkbox states are handed over first.
 */
package de.tornera.mobile.v4.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.util.Locale;

public final class LoginScreen extends BaseScreen
{
    @Override public String key() { return "login"; }

    @Override public View build( final AppActivity a )
    {
        page( a, "Anmeldung", "Neue Zeitkommando-Version mit eigenständiger Arbeitszeiterfassung." );
        // Defaults apply when nothing is stored yet: "remember" starts checked and "biometric"
        // starts unchecked.
        final SharedPreferences preferences = a.getSharedPreferences( "zk_login", Context.MODE_PRIVATE );

        LinearLayout card = UiKit.card( a );
        EditText company = UiKit.input( a, "Firmencode" );
        EditText email = UiKit.input( a, "E-Mail" );
        EditText password = UiKit.password( a, "Passwort" );
        email.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );

        // On a first start getString returns the "" default, so both fields begin empty.
        company.setText( preferences.getString( "last_company", "" ) );
        email.setText( preferences.getString( "last_email", "" ) );

        CheckBox remember = new CheckBox( a );
        remember.setText( "Angemeldet bleiben" );
        remember.setTextColor( UiKit.INK );
        remember.setChecked( preferences.getBoolean( "remember", true ) );

        CheckBox bio = new CheckBox( a );
        bio.setText( "Biometrische Freigabe beim Start" );
        bio.setTextColor( UiKit.INK );
        bio.setChecked( preferences.getBoolean( "biometric", false ) );

        // Below API level 28 the box is unchecked and disabled. A stored true is then shown as
        // off, and the click handler passes false on the next save.
        if( Build.VERSION.SDK_INT < 28 ) { bio.setEnabled( false ); bio.setChecked( false ); }

        card.addView( company, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a,52 ) ) );
        card.addView( UiKit.gap( a,10 ) );
        card.addView( email, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a,52 ) ) );
        card.addView( UiKit.gap( a,10 ) );
        card.addView( password, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a,52 ) ) );
        card.addView( UiKit.gap( a,8 ) );
        card.addView( remember );
        card.addView( bio );
        card.addView( UiKit.gap( a,12 ) );

        Button login = UiKit.primary( a, "Anmelden" );
        card.addView( login, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp( a,52 ) ) );
        login.setOnClickListener( v -> {
            // The company code is trimmed and uppercased with Locale.ROOT, so " ab12 " becomes
            // "AB12" whatever the device language. The e-mail is only trimmed, and the password is
            // kept exactly as typed.
            String companyText = company.getText().toString().trim().toUpperCase( Locale.ROOT );
            String emailText = email.getText().toString().trim();
            String passwordText = password.getText().toString();
            // Checks stop at the first empty field, so only one error shows at a time. A password
            // of only spaces passes because it is never trimmed.
            if( companyText.length() == 0 ) { company.setError("Firmencode fehlt."); return; }
            if( emailText.length() == 0 ) { email.setError("E-Mail fehlt."); return; }
            if( passwordText.length() == 0 ) { password.setError("Passwort fehlt."); return; }
            // The normalized company code is stored, not the raw input.
            a.saveLoginPreferences( companyText, emailText, remember.isChecked(), bio.isChecked() );
            a.login( companyText, emailText, passwordText );
        } );

        page.addView( card );
        page.addView( UiKit.gap( a,14 ) );
        page.addView( UiKit.muted( a, "Geschützte Geräte-Sitzung · automatische Token-Erneuerung · Version 4.3.29" ) );
        return page;
    }
}
