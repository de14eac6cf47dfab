/*
 * Shows the text handed over in the launching Intent's "text" extra in an editable field and lets
 * the user copy it to the clipboard or share it as plain text. Both buttons act on the `text`
 * field read once in onCreate.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DecodedText extends AppCompatActivity {
    String text;
    EditText ed_text;
    Button btn_share, btn_copy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoded_text);
        ed_text = findViewById(R.id.ed_text);
        btn_share = findViewById(R.id.btn_share);
        btn_copy = findViewById(R.id.btn_copy);

        // If the extra is missing, `text` is null and the field shows empty.
        text = getIntent().getStringExtra("text");
        ed_text.setText(text);
        Log.d("DecodeText", "text:" + text);

        btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the received string, not whatever the user has since typed into ed_text.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setText(text);
                Toast.makeText(getApplicationContext(), "Copied to Clipboard", Toast.LENGTH_LONG).show();
            }
        });
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                // A chooser asks the user to pick a target app each time, titled with the
                // shareusing string.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareusing)));
            }
        });

    }
}
