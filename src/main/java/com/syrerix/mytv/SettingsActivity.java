/*
 * Builds the settings screen: it loads optional logo and background images, fills text fields from
 * shared account values and the device model, wires two spinners that persist choices through
 * their listeners, and attaches the logout button.
 */
package com.syrerix.mytv;

import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.Arrays;

public class SettingsActivity extends AppCompatActivity
{
    public ImageView logoView;
    public ImageView backgroundView;
    public Spinner spinner;

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.activity_settings );
        
        logoView = findViewById( R.id.app_logo );
        // An image is requested only when a non-empty location is set; otherwise the layout's
        // default stays.
        if( Global.logo != null && !Global.logo.isEmpty() ) {
            Glide.with( this ).load( Global.logo ).into( logoView );
        }
        backgroundView = findViewById( R.id.background );
        if( Global.bg_settings != null && !Global.bg_settings.isEmpty() ) {
            Glide.with( this ).load( Global.bg_settings ).into( backgroundView );
        }
    
        ((TextView) findViewById( R.id.cfg_code )).setText( Global.code );
        ((TextView) findViewById( R.id.cfg_expire )).setText( Global.expire );
        ((TextView) findViewById( R.id.cfg_mac )).setText( Global.mac );
        ((TextView) findViewById( R.id.cfg_sn )).setText( Global.sn );
        ((TextView) findViewById( R.id.cfg_model )).setText( Build.MODEL );
        
        spinner = findViewById( R.id.spinner_player );
        spinner.setAdapter( new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            Arrays.asList( getResources().getStringArray( R.array.players ) ) ) );
        // The listener is attached before setSelection, so a selection event from restoring the
        // saved position just writes the same value back.
        spinner.setOnItemSelectedListener( new PlayerSpinnerListener() );
        // Global.player must be a valid index into the players array.
        spinner.setSelection( Global.player );
    
        // The field is reused, so after onCreate it refers to the movies spinner.
        spinner = findViewById( R.id.spinner_movies );
        spinner.setAdapter( new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            Arrays.asList( getResources().getStringArray( R.array.movies_per_line ) ) ) );
        spinner.setOnItemSelectedListener( new MoviesSpinnerListener() );
        // The first entry of the list stands for 4 movies per line
        spinner.setSelection( Global.spanCount - 4 );
        
        // The listener keeps this activity so the logout path can later clear the cache and start
        // the login screen from it.
        findViewById( R.id.cfg_disconnect ).setOnClickListener( new DisconnectClickListener( this ) );
    }
}
