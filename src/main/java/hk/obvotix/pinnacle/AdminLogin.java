/*
 * Asks for a branch password. The branch name from the "cbranch" extra goes into the prompt, and
 * the keyboard opens at once. The login button hands the typed text back to the caller as the
 * "password" extra with RESULT_OK and then finishes. An empty entry shows an alert and leaves the
 * screen open.
 */
package hk.obvotix.pinnacle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class AdminLogin extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty when the activity was started without extras.
		String cbranch = "";
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			cbranch = extras.getString("cbranch");
		}

		setContentView(R.layout.adminlogin);
		
		TextView message = (TextView)findViewById(R.id.message);
		message.setText("請輸入「" + cbranch + "」密碼");
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);	
	}

	public void loginOnClick(View v) {
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		String password = editTextPassword.getText().toString();
		if(password.length()==0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("管理員登入");
			dialog.setMessage("請輸入密碼");
			dialog.setPositiveButton("確定", null);
			dialog.create().show();
		}
		else {
			Intent intent = new Intent();
	        Bundle extras = new Bundle();
	        extras.putString("password", password);
	        intent.putExtras(extras);
	        setResult(RESULT_OK, intent);
	        finish();
		}
	}
}
