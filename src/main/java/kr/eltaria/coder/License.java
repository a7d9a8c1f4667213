package kr.eltaria.coder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the licence text bundled as a raw resource in a scrolling view.
 */
public class License extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual);

        // On a read error, the text read so far is still shown.
        StringBuffer str = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.license)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back and the text
                // always ends with one.
                str.append(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
        }
        ((TextView) findViewById(R.id.viewmanual)).setText(str.toString());
    }
}
