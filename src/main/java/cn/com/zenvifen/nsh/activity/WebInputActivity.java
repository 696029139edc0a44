/*
 * Takes a web address in a prefilled text field and, when Next is pressed, opens
 * SewControlActivity with it under the "url" extra.
 */
package cn.com.zenvifen.nsh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.zenvifen.nsh.R;

public class WebInputActivity extends AppCompatActivity {
    EditText etWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_input);
        etWebUrl = findViewById(R.id. et_web_url);
        etWebUrl.setText("http://192.168.1.109:8082/mob/");
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows its own hint as a toast instead of navigating.
                if(etWebUrl.length() > 0 ){
                    Intent intent= new Intent(WebInputActivity.this,SewControlActivity.class);
                    intent.putExtra("url",etWebUrl.getText().toString());
                    startActivity(intent);
                }else{
                    Toast.makeText(WebInputActivity.this,etWebUrl.getHint().toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
