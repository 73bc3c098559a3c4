/*
 * Collects a property listing from a localized form and posts it as a multipart request, showing
 * upload progress and then the server's verdict. onChangeLocale builds the screen and stores the
 * activity reference. sendOnClick checks six required fields and, if all are filled, starts
 * uploadTask. The task reads every form widget, URL-encodes the text values, and adds a timestamp
 * and a hash of it as parts of the request body. The first line of the response decides between a
 * success dialog, which finishes the activity with RESULT_OK, and an error dialog.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Listing extends ABActivity {
	
	/**
	 * Set in onChangeLocale and read by uploadTask for its dialogs and for finishing, so the task
	 * needs onChangeLocale to have run first.
	 */
	private Activity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
	    // Rebuilds the whole screen for the current language: the title, a fresh content view and
	    // every label, so text typed before the call is not kept.
	    super.onChangeLocale();
	    
	    this.setTitle(Language.MyLocalizedString(this, R.string.Listing));
	    this.setContentView(R.layout.listing);
	    
	    this.activity = this;
	  		
	  	//prevent keyboard auto show
	  	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	  		
	  	TextView mustInputLabel = (TextView) findViewById(R.id.mustinput);
	  	TextView addressLabel = (TextView) findViewById(R.id.address);
	  	TextView propertyNameLabel = (TextView) findViewById(R.id.propertyname);
	  	TextView saleableLabel = (TextView) findViewById(R.id.saleable);
	  	TextView nameLabel = (TextView) findViewById(R.id.name);
	  	TextView telLabel = (TextView) findViewById(R.id.phone);
	  	TextView priceLabel = (TextView) findViewById(R.id.price);
	  	
	  	
	  	// Html.fromHtml renders any markup inside the localized label strings instead of showing
	  	// the tags as literal text.
	  	mustInputLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Must_Input)));
	  	addressLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Address)));
	  	propertyNameLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Property_Name)));
	  	saleableLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Saleable)));
	  	nameLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Name)));
	  	telLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Tel)));
	  	priceLabel.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Price)));
	}
	
	/**
	 * Button handler that validates the form before any network work starts. Only the fields
	 * checked here are required; fax, email, block, floor, unit and remarks may be left empty.
	 */
	public void sendOnClick(View view) {
		String msg = "";
		
		EditText propaddressEditText = (EditText) findViewById(R.id.editTextPropaddress);
        EditText buildingEditText = (EditText) findViewById(R.id.editTextBuilding);
        EditText sizeEditText = (EditText) findViewById(R.id.editTextSize);
        EditText priceEditText = (EditText) findViewById(R.id.editTextPrice);
        EditText nameEditText = (EditText) findViewById(R.id.editTextName);
        EditText telEditText = (EditText) findViewById(R.id.editTextTel);
        
        String propaddress = propaddressEditText.getText().toString();
        String building = buildingEditText.getText().toString();
        String size = sizeEditText.getText().toString();
        String price = priceEditText.getText().toString();
        String name = nameEditText.getText().toString();
        String tel = telEditText.getText().toString();

        // The checks run in on-screen order and only the first empty field is reported. For
        // example, with the address filled but both building and size empty, the user sees only
        // the building message.
        if(propaddress.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Address);
        } else if(building.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Bname);
        } else if(size.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Area);
        } else if(price.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Price);
        } else if(name.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Name);
        } else if(tel.length() == 0) {
        	msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Tel);
        }
	
		// An empty msg means every required field passed, so the dialog and early return are
		// skipped and the upload starts.
		if(msg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(Language.MyLocalizedString(this, R.string.Listing));
            builder.setMessage(msg);
            builder.setPositiveButton("OK", null);
        
            builder.show();
            
            return;
		}
		
		// A new task instance is needed for each send, because an AsyncTask can be executed only
		// once. It is started with no arguments.
		new uploadTask().execute();
	}
	
	/**
	 * Runs the upload off the UI thread. onPreExecute and onProgressUpdate drive a horizontal
	 * progress dialog, and onPostExecute turns the returned first response line into a dialog.
	 */
	protected class uploadTask extends AsyncTask<HttpResponse, Integer, String> {
    	ProgressDialog pd;
        /**
         * Byte length of the whole request body. It is the divisor in the progress listener, so it
         * is assigned before the request is executed.
         */
        long totalSize;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_Sending));
            // Non-cancelable, so the user cannot leave the form during a send; the dialog is
            // closed only in onPostExecute.
            pd.setCancelable(false);
            pd.show();
        }
        
        @Override
        protected String doInBackground(HttpResponse... params) {
        	try {
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext httpContext = new BasicHttpContext();
				
				// The target path includes the agent directory taken from the app's string
				// resources.
				HttpPost httpPost = new HttpPost("https://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/listing.php");
				
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								int progress = (int) ((num / (float) totalSize) * 100);
								publishProgress(progress);
							}
						});
				
				EditText nameEditText = (EditText) findViewById(R.id.editTextName);
		        EditText telEditText = (EditText) findViewById(R.id.editTextTel);
		        EditText faxEditText = (EditText) findViewById(R.id.editTextFax);
		        EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
		        EditText addressEditText = (EditText) findViewById(R.id.editTextAddress);
		        
		        
		        Spinner regionSpinner =  (Spinner) findViewById(R.id.spinnerRegion);
		        Spinner lstypeSpinner =  (Spinner) findViewById(R.id.spinnerLstype);
		        
		        EditText propaddressEditText = (EditText) findViewById(R.id.editTextPropaddress);
		        EditText buildingEditText = (EditText) findViewById(R.id.editTextBuilding);
		        EditText blockEditText = (EditText) findViewById(R.id.editTextBlock);
		        EditText floorEditText = (EditText) findViewById(R.id.editTextFloor);
		        EditText unitEditText = (EditText) findViewById(R.id.editTextUnit);
		        EditText sizeEditText = (EditText) findViewById(R.id.editTextSize);
		        EditText priceEditText = (EditText) findViewById(R.id.editTextPrice);
		        
		        Spinner bedroomsSpinner =  (Spinner) findViewById(R.id.spinnerBedrooms);
		        Spinner bathroomsSpinner =  (Spinner) findViewById(R.id.spinnerBathrooms);
		        
		        EditText remarksEditText = (EditText) findViewById(R.id.editTextRemarks);
		        
		        
		        // Each free-text field follows the same rule. A non-empty value is URL-encoded as
		        // UTF-8 (for example "A B" becomes "A+B"), and an empty value or a failed encoding
		        // yields "". The encoded string is what goes into the form part.
		        String name_s = nameEditText.getText().toString();
		        
		        if(name_s.length() > 0)
                	try {
						name_s = URLEncoder.encode(name_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						name_s = "";
						e.printStackTrace();
					}
                else
                	name_s = "";
                
                String tel_s = telEditText.getText().toString();
                
                if(tel_s.length() > 0)
                	try {
						tel_s = URLEncoder.encode(tel_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						tel_s = "";
						e.printStackTrace();
					}
                else
                	tel_s = "";
                
                String fax_s = faxEditText.getText().toString();
                
                if(fax_s.length() > 0)
                	try {
						fax_s = URLEncoder.encode(fax_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						fax_s = "";
						e.printStackTrace();
					}
                else
                	fax_s = "";
                
                String email_s = emailEditText.getText().toString();
                
                if(email_s.length() > 0)
                	try {
						email_s = URLEncoder.encode(email_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
                		email_s = "";
						e.printStackTrace();
					}
                else
                	email_s = "";
                
                String address_s = addressEditText.getText().toString();
                
                if(address_s.length() > 0)
                	try {
                		address_s = URLEncoder.encode(address_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						address_s = "";
						e.printStackTrace();
					}
                else
                	address_s = "";
                
                
                String lstype_s = "";
                
                // Spinner positions 0 to 2 map to fixed listing-type labels, and any other
                // position, including -1 when nothing is selected, maps to "--". This mapping must
                // stay in step with the order of the spinner's entries.
                switch(lstypeSpinner.getSelectedItemPosition()) {
                case 0:
                	lstype_s = "放售";
                	break;
                case 1:
                	lstype_s = "放租";
                	break;
                case 2:
                	lstype_s = "放售/放租";
                	break;
                default:
                	lstype_s = "--";
                	break;
                }
                
                
		        // Every switch branch sets a non-empty string, so this check always passes. Unlike
		        // the text fields, a failed encoding here leaves the raw label in place rather
		        // than "".
		        if(lstype_s.length() > 0)
                	try {
                		lstype_s = URLEncoder.encode(lstype_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                
                String region_s = "";
                
                // Maps the region spinner by position in the same way as the listing type: 0 to 2
                // get a fixed label, and anything else becomes "--".
                switch(regionSpinner.getSelectedItemPosition()) {
                case 0:
                	region_s = "香港島";
                	break;
                case 1:
                	region_s = "九龍";
                	break;
                case 2:
                	region_s = "新界";
                	break;
                default:
                	region_s = "--";
                	break;
                }
                
                if(region_s.length() > 0)
                	try {
                		region_s = URLEncoder.encode(region_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                
                String propaddress_s = propaddressEditText.getText().toString();
                
                if(propaddress_s.length() > 0)
                	try {
                		propaddress_s = URLEncoder.encode(propaddress_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						propaddress_s = "";
						e.printStackTrace();
					}
                else
                	propaddress_s = "";
                
                String building_s = buildingEditText.getText().toString();
                
                if(building_s.length() > 0)
                	try {
						building_s = URLEncoder.encode(building_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						building_s = "";
						e.printStackTrace();
					}
                else
                	building_s = "";
                
                String block_s = blockEditText.getText().toString();
                
                if(block_s.length() > 0)
                	try {
						block_s = URLEncoder.encode(block_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						block_s = "";
						e.printStackTrace();
					}
                else
                	block_s = "";
                
                String floor_s = floorEditText.getText().toString();
                
                if(floor_s.length() > 0)
                	try {
                		floor_s = URLEncoder.encode(floor_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						floor_s = "";
						e.printStackTrace();
					}
                else
                	floor_s = "";
                
                String unit_s = unitEditText.getText().toString();
                
                if(unit_s.length() > 0)
                	try {
                		unit_s = URLEncoder.encode(unit_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						unit_s = "";
						e.printStackTrace();
					}
                else
                	unit_s = "";
                
                String size_s = sizeEditText.getText().toString();
                
                if(size_s.length() > 0)
                	try {
                		size_s = URLEncoder.encode(size_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						size_s = "";
						e.printStackTrace();
					}
                else
                	size_s = "";
                
                
                String price_s = priceEditText.getText().toString();
                
                if(price_s.length() > 0)
                	try {
                		price_s = URLEncoder.encode(price_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						price_s = "";
						e.printStackTrace();
					}
                else
                	price_s = "";
                
                String bedrooms_s;
                
                // Position 0 has no case of its own, so it shares the "--" default with
                // out-of-range positions. Positions 1 to 5 become a count label; for example,
                // position 3 is sent as the encoded form of "3 間".
                switch(bedroomsSpinner.getSelectedItemPosition()) {
                case 1:
                	bedrooms_s = "1 間";
                	break;
                case 2:
                	bedrooms_s = "2 間";
                	break;
                case 3:
                	bedrooms_s = "3 間";
                	break;
                case 4:
                	bedrooms_s = "4 間";
                	break;
                case 5:
                	bedrooms_s = "5 間";
                	break;
                default:
                	bedrooms_s = "--";
                	break;
                }
                
                if(bedrooms_s.length() > 0)
            		try {
            			bedrooms_s = URLEncoder.encode(bedrooms_s, "UTF-8");
            		} catch (UnsupportedEncodingException e) {
            			e.printStackTrace();
            		}
                
                String bathrooms_s;
                
                // Uses the same position-to-label mapping as bedrooms.
                switch(bathroomsSpinner.getSelectedItemPosition()) {
                case 1:
                	bathrooms_s = "1 間";
                	break;
                case 2:
                	bathrooms_s = "2 間";
                	break;
                case 3:
                	bathrooms_s = "3 間";
                	break;
                case 4:
                	bathrooms_s = "4 間";
                	break;
                case 5:
                	bathrooms_s = "5 間";
                	break;
                default:
                	bathrooms_s = "--";
                	break;
                }
                
                if(bathrooms_s.length() > 0)
            		try {
						bathrooms_s = URLEncoder.encode(bathrooms_s, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                
                String remarks_s = remarksEditText.getText().toString();
            		
                if(remarks_s.length() > 0)
                	try {
                		remarks_s = URLEncoder.encode(remarks_s,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						remarks_s = "";
						e.printStackTrace();
					}
                else
                	remarks_s = "";
                
                // A local-time stamp of 14 digits, from year down to seconds. The same ts string
                // is sent as its own part further down, so the hash and the timestamp it was built
                // from travel together.
                String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // cid is the MD5 of the timestamp followed by a fixed suffix, so its value changes
                // every second along with ts.
                String cid = Utils.md5(ts + "YOUR_SECRET_SALT");
                
                //check security
                multipartContent.addPart("cid", new StringBody(cid));
                
				// The part names written here are the field names the server receives, so renaming
				// one changes the request format.
				multipartContent.addPart("propaddress", new StringBody(propaddress_s));
				multipartContent.addPart("building", new StringBody(building_s));
				multipartContent.addPart("block", new StringBody(block_s));
				multipartContent.addPart("floor", new StringBody(floor_s));
				multipartContent.addPart("unit", new StringBody(unit_s));
				multipartContent.addPart("region", new StringBody(region_s));
				multipartContent.addPart("lstype", new StringBody(lstype_s));
				multipartContent.addPart("size", new StringBody(size_s));
				multipartContent.addPart("price", new StringBody(price_s));
				multipartContent.addPart("bedrooms", new StringBody(bedrooms_s));
				multipartContent.addPart("bathrooms", new StringBody(bathrooms_s));
				multipartContent.addPart("remarks", new StringBody(remarks_s));
				multipartContent.addPart("name", new StringBody(name_s));
				multipartContent.addPart("tel", new StringBody(tel_s));
				multipartContent.addPart("fax", new StringBody(fax_s));
				multipartContent.addPart("email", new StringBody(email_s));
				multipartContent.addPart("address", new StringBody(address_s));
				multipartContent.addPart("ts", new StringBody(ts));
				
				// The length is read only after the last addPart, so it covers every part, and
				// before execute, so the listener's first call already divides by the full size.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				
				HttpResponse response;
				response = httpClient.execute(httpPost, httpContext);
				
				// Only the first line of the response body is read as UTF-8, and that line alone
				// is returned as the result.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String responseLine = reader.readLine();
				httpClient.getConnectionManager().shutdown();
				
				return responseLine;
    		} catch(Exception e) {
    			return "Error";
    		}
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the percentage published from the listener in
            // doInBackground.
            pd.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first, whatever the result, so it never stays on
            // screen behind the result dialog.
            pd.dismiss();
            try {
                // Success needs an exact match with this token; a null result or any other first
                // line, including "Error", goes to the error branch.
                if(result != null && result.equals("UPLOADCOMPLETE_200")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_SendSuccess));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete),
                            new DialogInterface.OnClickListener() {
                                // Closing the success dialog returns RESULT_OK and an empty intent
                                // to the calling activity, then closes this form.
                                public void onClick(DialogInterface dialog, int which) {
                    		        Intent mIntent = new Intent();
                                    activity.setResult(RESULT_OK, mIntent);
                    		        
                                    activity.finish();
                                }
                            }); 
 
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
             
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch(Exception e) {
            	
            }
        }
    }
	
}
