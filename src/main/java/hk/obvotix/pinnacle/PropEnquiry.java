/*
 * An enquiry form for one property. sendOnClick checks that name, phone and message are not blank
 * and reports the first missing one. Otherwise SendTask posts them URL-encoded, with the agent
 * code and property ref, to the host given in the webser extra. Only the trimmed reply
 * ENQUIRYCOMPLETE_200 leads to a success dialog whose button finishes the activity with RESULT_OK.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PropEnquiry extends ABActivity {

	private Activity activity;

	private String pRef;
	private String pWebser;

	SendTask sendTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propenquiry);
		setTitle("物業查詢");

		// Absent extras leave empty strings, so the URL and form fields never hold null.
		pRef = "";
		pWebser = "";

		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			pRef = extras.getString("ref", "");
			pWebser = extras.getString("webser", "");
		}

		activity = this;

		//prevent keyboard auto show
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void sendOnClick(View view) {
		String msg = "";

		EditText nameEditText = (EditText) findViewById(R.id.editTextEnquiryName);
		EditText phoneEditText = (EditText) findViewById(R.id.editTextEnquiryPhone);
		EditText messageEditText = (EditText) findViewById(R.id.editTextEnquiryMessage);

		String name = nameEditText.getText().toString().trim();
		String phone = phoneEditText.getText().toString().trim();
		String message = messageEditText.getText().toString().trim();

		// Checks run in form order and stop at the first blank field, so one message shows at a
		// time; since values are trimmed, whitespace-only input counts as blank.
		if(name.length() == 0) {
			msg = "請輸入姓名";
		} else if(phone.length() == 0) {
			msg = "請輸入電話";
		} else if(message.length() == 0) {
			msg = "請輸入查詢內容";
		}

		if(msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("物業查詢");
			builder.setMessage(msg);
			builder.setPositiveButton("確定", null);

			builder.show();

			return;
		}

		sendTask = new SendTask();
		// The order matters: doInBackground reads params[0], params[1] and params[2] as name,
		// phone and message.
		sendTask.execute(name, phone, message);
	}

	protected class SendTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(activity);
			pd.setMessage("傳送中...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			DefaultHttpClient httpClient = new DefaultHttpClient();

			try {
				HttpPost httpPost = new HttpPost("http://" + pWebser + "/" + getResources().getString(R.string.app_agent_dir) + "/rss/prop_enquiry.php");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("agtcode", getResources().getString(R.string.app_agtcode)));
				nameValuePairs.add(new BasicNameValuePair("ref", pRef));
				nameValuePairs.add(new BasicNameValuePair("name", params[0]));
				nameValuePairs.add(new BasicNameValuePair("phone", params[1]));
				nameValuePairs.add(new BasicNameValuePair("message", params[2]));
				// The form is encoded as UTF-8 so Chinese names and messages reach the server
				// intact.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpEntity entity = httpClient.execute(httpPost).getEntity();
				// A reply with no entity leaves result empty, which counts as failure.
				if(entity != null) {
					result = EntityUtils.toString(entity, "UTF-8").trim();
				}
			} catch(Exception e) {
				e.printStackTrace();
				// A network or HTTP failure becomes "Error", which is also treated as failure.
				result = "Error";
			} finally {
				// The connection manager is shut down whether the request worked or not, releasing
				// the client's connections.
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				pd.dismiss();
			} catch(Exception e) {
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("物業查詢");

			if(result != null && result.equals("ENQUIRYCOMPLETE_200")) {
				builder.setMessage("查詢已成功發送,我們會盡快與你聯絡。");
				// The dialog can't be cancelled, so the only way out is the button that sets
				// RESULT_OK and finishes.
				builder.setCancelable(false);
				builder.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.setResult(RESULT_OK);
								activity.finish();
							}
						});
			} else {
				builder.setMessage("發送失敗,請稍後再試。");
				// On failure the dialog simply closes and the form keeps its input for another
				// try.
				builder.setPositiveButton("確定", null);
			}

			builder.create().show();
		}
	}

}
