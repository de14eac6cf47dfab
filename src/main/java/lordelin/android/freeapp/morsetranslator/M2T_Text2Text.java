/*
 * Turns Morse typed into one field into plain text in another with MorseUtils.morse2textPro. The
 * dot, dash and gap buttons only append symbols to the Morse field, and conversion happens only
 * when the convert button is pressed. Long-pressing the plain-text field copies its contents to
 * the clipboard while the context menu is being built.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class M2T_Text2Text extends AppCompatActivity {

    EditText ed_plaintext,ed_morsetext;
    Button btn_dot,btn_dash,btn_gap,btn_space;
    private static final String TAG = "MorseTranslate";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2_t__text2_text);

        ed_plaintext = findViewById(R.id.ed_m2t_plaintext);
        ed_morsetext = findViewById(R.id.ed_m2t_morse);
        btn_dot= findViewById(R.id.btn_dot);
        btn_dash= findViewById(R.id.btn_dash);
        btn_gap = findViewById(R.id.btn_shortgap);
        btn_space = findViewById(R.id.btn_mediumtgap);


        // Only the plain-text field gets a context menu, which is where copying happens. That is
        // also why the cast to TextView in onCreateContextMenu holds.
        registerForContextMenu(ed_plaintext);

        Button bt_convert = findViewById(R.id.btn_m2t_convert);
        final MorseUtils mu = new MorseUtils();

        bt_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = ed_morsetext.getText().toString();
                // An empty Morse field leaves the previous result in place.
                if(input ==null || input.isEmpty())
                    return;
                String res = mu.morse2textPro(input);
                ed_plaintext.setText(res);
            }
        });

        btn_dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ed_morsetext.append(".");
            }
        });

        btn_dash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ed_morsetext.append("-");
            }
        });

        btn_gap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single space separates letters. The word-gap button appends " / " with spaces
                // around the slash, so two words read like ".- / -...".
                ed_morsetext.append(" ");
            }
        });

        btn_space.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ed_morsetext.append(" / ");
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The copy happens while the menu is built, not when the item is tapped. The added item
        // carries the view's id, and this class gives it no click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Get the menu option id
            int item_id = v.getId();

            // Add menu item
            menu.add(0,item_id,0,"Copy to clipboard");

            // Copy selected text view value to clipboard
            TextView text_view = (TextView) v;
            // setText on this android.content ClipboardManager puts the field's text on the
            // clipboard as the primary clip.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text_view.getText());
        }
    }

}
