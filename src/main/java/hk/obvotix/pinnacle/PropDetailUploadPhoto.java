/*
 * Shows a picked photo and uploads it for one property. onCreate reads the image path, ref and web
 * server host from the extras and shows a downscaled preview. The upload button starts UploadTask,
 * which gets a local file (copying content URIs to the cache), posts it as multipart data with a
 * progress dialog fed by CustomMultipartEntity, and finishes with RESULT_OK only on the server's
 * success token.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class PropDetailUploadPhoto extends ABActivity {

	/**
	 * The preview is halved again only while halving would still leave a side of at least this
	 * many pixels.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;

	private Activity activity;

	private String pImagePath;
	private String pRef;
	private String pWebser;

	UploadTask uploadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propdetailuploadphoto);
		setTitle("上傳相片");

		pImagePath = "";
		pRef = "";
		pWebser = "";

		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			pImagePath = extras.getString("imagePath", "");
			pRef = extras.getString("ref", "");
			pWebser = extras.getString("webser", "");
		}

		activity = this;

		Bitmap bitmap = decodeImage();
		if(bitmap != null) {
			ImageView imageView = (ImageView) findViewById(R.id.imageUploadPhoto);
			imageView.setImageBitmap(bitmap);
		}
	}

	// imagePath 可以是 file:// (相機) 或 content:// (相簿) 的 Uri
	private boolean isLocalFile() {
		String scheme = Uri.parse(pImagePath).getScheme();
		return scheme == null || scheme.equalsIgnoreCase("file");
	}

	private File getLocalFile() {
		Uri uri = Uri.parse(pImagePath);
		if(uri.getScheme() == null)
			return new File(pImagePath);
		return new File(uri.getPath());
	}

	private InputStream openImage() throws IOException {
		if(isLocalFile())
			return new FileInputStream(getLocalFile());
		InputStream in = getContentResolver().openInputStream(Uri.parse(pImagePath));
		if(in == null)
			throw new IOException("Can't open " + pImagePath);
		return in;
	}

	private Bitmap decodeImage() {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = openImage();
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int sampleSize = 1;
			// For a 4000x3000 photo, 4000/2 = 2000 ≥ 1024 gives sample 2; then 4000/4 = 1000 and
			// 3000/4 = 750 are both below 1024, so it stops and the picture decodes at 2000x1500.
			while(options.outWidth / (sampleSize * 2) >= MAX_IMAGE_SIZE
					|| options.outHeight / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
				sampleSize *= 2;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = openImage();
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = null;
			return b;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
				}
			}
		}
	}

	// 相簿的相片先複製到 cache 才上傳
	private File getUploadFile() throws IOException {
		if(isLocalFile())
			return getLocalFile();

		// FileBody needs a real file, so a content URI's bytes are copied to a fixed cache file
		// that each upload overwrites.
		File file = new File(getCacheDir(), "upload_photo.jpg");
		InputStream in = openImage();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	public void uploadOnClick(View view) {
		uploadTask = new UploadTask();
		uploadTask.execute();
	}

	public void cancelOnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected class UploadTask extends AsyncTask<HttpResponse, Integer, String> {
		ProgressDialog pd;
		long totalSize;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("上傳中...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(HttpResponse... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				File file = getUploadFile();

				HttpPost httpPost = new HttpPost("http://" + pWebser + "/" + getResources().getString(R.string.app_agent_dir) + "/rss/prop_upload_photo.php");

				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// totalSize is set from getContentLength before the request runs,
								// and nothing is published while it is not positive. For example,
								// 250,000 of 1,000,000 bytes publishes 25.
								if(totalSize > 0) {
									int progress = (int) ((num / (float) totalSize) * 100);
									publishProgress(progress);
								}
							}
						});

				multipartContent.addPart("agtcode", new StringBody(getResources().getString(R.string.app_agtcode)));
				multipartContent.addPart("ref", new StringBody(pRef));
				multipartContent.addPart("photo", new FileBody(file, "image/jpeg"));

				totalSize = multipartContent.getContentLength();

				httpPost.setEntity(multipartContent);

				HttpResponse response = httpClient.execute(httpPost);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line = reader.readLine();
				reader.close();

				// Only the first line of the reply is read and trimmed; onPostExecute compares it
				// with the success token.
				return line != null ? line.trim() : "";
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception becomes "Error", which onPostExecute handles like any other
				// non-success reply.
				return "Error";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// dismiss can throw if the window is gone; that is swallowed so the result is still
			// handled.
			try {
				pd.dismiss();
			} catch(Exception e) {
			}

			// Anything other than exactly UPLOADCOMPLETE_200 shows the error dialog and keeps the
			// screen open for another try.
			if(result != null && result.equals("UPLOADCOMPLETE_200")) {
				Toast.makeText(activity, "相片上傳成功", Toast.LENGTH_SHORT).show();
				activity.setResult(RESULT_OK);
				activity.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
				builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

}
