/*
 * Shows the tutorial page in a WebView.
 */
package lordelin.android.freeapp.morsetranslator;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Instructions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        LinearLayout adContainer = findViewById(R.id.layout_ad);
        WebView wv_instructions = findViewById(R.id.wv_instructions);
        // The page address comes from the tutorial string resource, so it can change without
        // touching code.
        wv_instructions.loadUrl(getString(R.string.tutorial));
    }
}
