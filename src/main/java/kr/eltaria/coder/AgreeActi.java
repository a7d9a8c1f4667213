/*
 * Shows an agreement text picked by the device language from raw resources and returns the user's
 * answer to the caller. Both buttons finish with RESULT_OK and an int extra "result", 1 for agree
 * and 0 for disagree, so callers must read that extra rather than the result code.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class AgreeActi extends Activity{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agree_acti);
        StringBuffer sb = new StringBuffer();
        
        BufferedReader br = null;
        try {
              // Only the language is compared: "ko" gives manual_kr, "ja" manual_jpn, "ru"
              // manual_ru, and any other language, such as "en" or "de", manual_eng.
              String language = this.getResources().getConfiguration().locale.getLanguage();

              if( language.equals(Locale.KOREAN.toString())){
            	  br = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(R.raw.manual_kr)));
            } else if( language.equals(Locale.JAPANESE.toString())){
            	br = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(R.raw.manual_jpn)));
            } else if( language.equals("ru")){
            	br = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(R.raw.manual_ru)));
            } else br = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(R.raw.manual_eng)));
            // Appends "\n" after every line, so the shown text ends with a newline; a read error
            // keeps whatever was read before it.
            while(true) {
                String s = br.readLine();
                if( s == null) break;
                sb.append(s+"\n");
            }
            br.close();
         } catch(Exception e) {    	
                  try { br.close(); }
                  catch(IOException e1) { e1.printStackTrace(); }
            	 }
        final TextView agreeText = (TextView)findViewById(R.id.agreemanual);      
        agreeText.setText(sb.toString());        
        Button agreeBtn = (Button)findViewById(R.id.agreebtn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {       
            	 Intent i = new Intent();
                 i.putExtra("result",1);
                 setResult(RESULT_OK, i);
                 finish();
            }
        });
        
        Button disagreeBtn = (Button)findViewById(R.id.agree_cancel);
        disagreeBtn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {       
            	 Intent i = new Intent();
                 i.putExtra("result",0);
                 // Disagreeing still uses RESULT_OK and only the extra differs; pressing Back
                 // instead leaves the default RESULT_CANCELED with no data.
                 setResult(RESULT_OK, i);
                 finish();
            }
        });
    }
}
