/*
 * A home-screen fragment with three image buttons, a grid of featured properties and a background
 * load of an XML feed that fills the grid. onViewCreated wires the buttons and starts InitTask,
 * which parses each "item" element of the feed into the parallel d* arrays. onPostExecute then
 * binds HostListAdapter to those arrays, and a tap on a grid cell reaches openItem with the same
 * index. The fragment instance and its inflated root view are kept across recreation, so the
 * arrays and view outlive a configuration change. The activity and imageDownloader fields are only
 * set in onViewCreated, so the button handlers and the adapter depend on it having run first.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainPage extends Fragment {

    /**
     * Parallel arrays: index i of each one describes the i-th "item" element of the feed. They are
     * reallocated by InitTask and read by the adapter and openItem.
     */
    String[] dRef;
    String[] dDistrict;
    String[] dBuilding;
    String[] dSize;
    String[] dPrice;
    String[] dRent;
    String[] dThumbnail;
    /**
     * Cached so onCreateView can hand back the same view when the retained fragment is recreated.
     */
    View rootView;
    Activity activity;
    ImageDownloader imageDownloader;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and so its fields, alive across configuration changes
        // instead of building a new one.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A retained fragment can be asked for its view again, and this returns the existing tree
        // instead of inflating a fresh, empty one.
        if(rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.main_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored for call() and onRequestPermissionsResult, which need a Context for the
        // permission check and the toast.
        activity = getActivity();

        imageDownloader = new ImageDownloader();
        // The mode is set before the adapter can call download, since the grid is only bound after
        // InitTask finishes.
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        ImageView btnlisting = (ImageView)rootView.findViewById(R.id.btnlisting);
        btnlisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listingOnClick();
            }
        });

        ImageView btncontact = (ImageView)rootView.findViewById(R.id.btncontact);
        btncontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });

        ImageView moreListButton = (ImageView)rootView.findViewById(R.id.moreproperty);
        moreListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreListOnClick();
            }
        });
        // Runs every time the view is created, so the feed is fetched again even when the cached
        // rootView is reused.
        new InitTask().execute(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows valueNotDefine when value is empty, so "" with "N/A" displays "N/A" and "500" displays
     * "500".
     */
    public void setTextView(int resource, String value, String valueNotDefine){
        TextView textView = (TextView) rootView.findViewById(resource);

        if(value.length() == 0){
            textView.setText(valueNotDefine);
        }else{
            textView.setText(value);
        }

    }

    /**
     * position indexes the parallel arrays, so it matches the grid order. An item whose feed entry
     * had no ref child keeps the "" default and does not open.
     */
    public void openItem(int position) {
        if(dRef[position].length() ==0)
            return;
        Intent intent = new Intent(getActivity(), PropDetail.class);
        Bundle bundle = new Bundle();
        bundle.putString("ref", dRef[position]);
        bundle.putString("cestate", "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the property list filtered by the given building name under the "building" key.
     */
    public void searchItem(String buildings){

        Intent intent = new Intent(getActivity(), PropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("building", buildings);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void listingOnClick() {
        Intent intent = new Intent(getActivity(), Listing.class);
        startActivity(intent);
    }

    /**
     * Uses the same "building" key as searchItem but with an empty value.
     */
    public void moreListOnClick(){
        Intent intent = new Intent(getActivity(), PropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("building", "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Passed with the permission request and matched in onRequestPermissionsResult to route the
     * answer back to call().
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;
    /**
     * Without CALL_PHONE, the first tap only asks for the permission. onRequestPermissionsResult
     * calls call() again once it is granted, and that second pass dials. Exceptions from starting
     * the call are dropped.
     */
    public void call(){
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
        }else{
            try {
                String number = "21234567";
                if(!number.equals("")) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so the first grant result is the only one checked. An
        // empty array, as when the request is interrupted, counts as a denial.
        if(REQUEST_PERMISSIONS_PHONE_CALL == requestCode){
            if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                call();
            }else{
                Toast.makeText(activity, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Holds a cell's child views on the cell through setTag, so recycled cells skip the
     * findViewById lookups.
     */
    private static class ViewHolderHostlist {
        TextView textViewBldg;
        TextView textViewArea;
        TextView textViewPrice;
        ImageView photoView;
    }

    /**
     * Binds four parallel arrays to grid cells. getCount uses the bldg length, so each of the
     * other arrays must be at least that long.
     */
    public class HostListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;
        private final String[] bldg;
        private final String[] area;
        private final String[] price;
        private final String[] photo;
        private HostListAdapter(Context context,String[] bldg, String[] area, String[] price, String[] photo){
            this.context = context;
            this.bldg = bldg;
            this.area = area;
            this.price = price;
            this.photo = photo;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderHostlist holder;
            // Inflates and builds a holder only when there is no recycled view. Otherwise it
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
                inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.hotlistitem, null);
                holder = new ViewHolderHostlist();
                holder.textViewBldg = (TextView) convertView.findViewById(R.id.textBuilding);
                holder.textViewArea = (TextView) convertView.findViewById(R.id.textArea);
                holder.textViewPrice = (TextView) convertView.findViewById(R.id.textPrice);
                holder.photoView = (ImageView) convertView.findViewById(R.id.imagePhoto);
                convertView.setTag(holder);
            }
            else holder = (ViewHolderHostlist)convertView.getTag();

            holder.textViewBldg.setTag(position);
            holder.textViewArea.setTag(position);
            holder.textViewPrice.setTag(position);
            holder.textViewBldg.setText(bldg[position]);
            holder.textViewArea.setText(area[position]);
            holder.textViewPrice.setText(price[position]);
            // An empty thumbnail sets the placeholder image. This also clears a recycled cell's
            // image from an earlier position, which would otherwise stay visible.
            if(photo[position].length() >0){
                imageDownloader.download(photo[position], holder.photoView);
            }else{
                holder.photoView.setImageResource(R.drawable.placeholder);
            }
            return  convertView;
        }

        @Override
        public int getCount() {
            return bldg.length;
        }

        @Override
        public Object getItem(int position) {
            return bldg[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. The click listener goes by position, so ids are never used.
            return 0;
        }
    }

    // Loads the hot list feed and fills the grid with it
    private class InitTask extends AsyncTask<Context, Integer, String> {

        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * Builds the feed address from the app_agent_dir string resource, parses the response with
         * DOM and returns "OK" or "ERROR" for onPostExecute.
         */
        protected String doInBackground(final Context... items) {
            String result = "";

            try {
                URL sourceUrl = new URL("https://app.agency-feed.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlistv2.php?os=android");
                InputSource inputSource = new InputSource(sourceUrl.openStream());
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                Document doc = db.parse(inputSource);
                doc.getDocumentElement().normalize();

                NodeList nodeList = doc.getElementsByTagName("item");

                // Every array is sized to the item count, so a feed with zero items yields empty
                // arrays and an empty grid.
                dRef = new String[nodeList.getLength()];
                dDistrict = new String[nodeList.getLength()];
                dBuilding = new String[nodeList.getLength()];
                dSize = new String[nodeList.getLength()];
                dPrice = new String[nodeList.getLength()];
                dRent = new String[nodeList.getLength()];
                dThumbnail = new String[nodeList.getLength()];

                Node node, child;
                for (int i = 0; i < nodeList.getLength(); i += 1) {
                    node = nodeList.item(i);
                    // Only ref and thumbnail get a "" default, which the length checks in openItem
                    // and getView rely on. The other fields stay null when an item lacks that
                    // child.
                    dRef[i] = dThumbnail[i] = "";

                    NodeList nl = node.getChildNodes();
                    for (int j = 0; j < nl.getLength(); j += 1) {
                        child = nl.item(j);
                        // Elements with no content are skipped, and so are the whitespace text
                        // nodes between elements, since those have no children.
                        if (child.getFirstChild() == null) continue;
                        String name = child.getNodeName();

                        // Tag names match regardless of case and values are trimmed. If a tag
                        // repeats within one item, the later value overwrites the earlier one.
                        if (name.equalsIgnoreCase("building"))
                            dBuilding[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("ref"))
                            dRef[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("district"))
                            dDistrict[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("size"))
                            dSize[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("price"))
                            dPrice[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("rent"))
                            dRent[i] = child.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("thumbnail"))
                            dThumbnail[i] = child.getFirstChild().getNodeValue().trim();
                    }
                }
                result = "OK";
            } catch (Exception e) {
                // Any failure in fetching or parsing shows the connection-failure dialog and marks
                // the result "ERROR", so no grid is bound.
                Dialog.connectionFailed(getActivity());
                System.out.println("XML Pasing Excpetion = " + e);
                result = "ERROR";
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(!result.equals("ERROR")){
                try {
                    GridView gridView = (GridView) rootView.findViewById(R.id.hotListGridView);
                    // The cells show building, size as area, price and thumbnail. Rent and
                    // district are parsed but not displayed here.
                    gridView.setAdapter(new HostListAdapter(getActivity(), dBuilding, dSize, dPrice, dThumbnail));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            openItem(position);
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
