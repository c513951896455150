/*
 * Displays the terms layout and offers btnCloseClick, a View click handler that ends the activity.
 */
package de.soltavio.timevault;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.soltavio.timevalut.R;

/**
 * Shows the license agreement; its button closes it.
 */
public class TermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
    }

    public void btnCloseClick(View view) {
        finish();
    }
}
