/*
 * Shows a help text chosen by the device language. onCreate opens one raw text resource (Korean,
 * Japanese or Russian, otherwise English), reads it line by line into a buffer and puts the whole
 * text into the layout's TextView.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Manual  extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual);

        BufferedReader reader = null;
        StringBuffer str = new StringBuffer();
        String line;

        try {
            String language = getResources().getConfiguration().locale.getLanguage();
            // Locale.KOREAN and Locale.JAPANESE turn into the codes "ko" and "ja". Russian has no
            // Locale constant, so it is compared with the literal "ru".
            if (language.equals(Locale.KOREAN.toString())) {
                reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.manual_kr)));
            }
            else if (language.equals(Locale.JAPANESE.toString())) {
                reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.manual_jpn)));
            }
            else if (language.equals("ru")) {
                reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.manual_ru)));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.manual_eng)));
            }

            while( (line = reader.readLine()) != null) {
                // readLine strips line terminators, so "\n" is appended again to keep the text's
                // line breaks.
                str.append(line + "\n");
            }
            reader.close();
        } catch(Exception e) {
            try {
                reader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        TextView textView = (TextView) findViewById( R.id.viewmanual );
        textView.setText( str.toString() );
    }
}
