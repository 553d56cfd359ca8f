/*
 * Lets the user point the app at a tab-separated sheet of services, check it, and register it with
 * the server as a "tsv" service entry. onCreate reads the current services array and the index to
 * edit from the intent, fills in the address field and wires up the buttons. The test button
 * downloads the address on a worker thread into tsvFile. testTsvFile then turns that text into a
 * row count held in loadedNServicesNumber. shareService proceeds only once that count is positive,
 * and any edit to the address resets it to zero, so a changed address must be tested again before
 * it can be sent.
 */
package com.evverex.hire.localguide;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteServices extends BaseActivity {

    private static final String TAG = "PromoteServices";
    /**
     * Raw text of the sheet, taken from the "tsvFile" extra or from the last download; null when
     * nothing is loaded.
     */
    private String tsvFile;
    private EditText serviceUrlDocs;
    private TextView loadedNServices;
    /**
     * Data rows found by the last successful check; zero makes shareService refuse to send.
     */
    private int loadedNServicesNumber;
    /**
     * Services already registered, as passed in the "services" extra; shareService edits this same
     * array and sends all of it.
     */
    private JSONArray services;
    /**
     * Index in services that the new entry replaces; -1, the default when the extra is absent,
     * makes shareService append instead.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote_services);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Position is read only if the services extra parses; otherwise both fields keep their
        // defaults, null and 0.
        try {
            services = new JSONArray(getIntent().getStringExtra("services"));
            position = getIntent().getIntExtra("position", -1);
        } catch (Exception e) {
        }

        View watchVideoTutorial = findViewById(R.id.watchVideoTutorial);
        watchVideoTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial is opened through the server's visit page, with the target address
                // URL-encoded and the login provider and access token appended; if building that
                // address throws, the direct address is opened instead.
                String url = "https://www.youtube.com/watch?v=DhEN5q_iovQ&feature=youtu.be";
                try {
                    url = MyApplication.getAppContext().getString(R.string.serverUrl) +
                            "/visit.php?url=" + URLEncoder.encode(url,"UTF-8") +
                            "&provider=" + LoginManager.getInstance().getLoginTypeString() +
                            "&access_token=" + LoginManager.getInstance().getAccessToken();
                } catch (Exception e) {
                }

                // Opens the address in a Chrome Custom Tab whose toolbar takes the app's primary
                // color.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                // Set the toolbar color to our own color
                int color = ContextCompat.getColor(PromoteServices.this, R.color.colorPrimary);
                builder.setToolbarColor(color);

                CustomTabsIntent customTabsIntent = builder.build();

                customTabsIntent.launchUrl(PromoteServices.this, Uri.parse(url));
            }
        });

        serviceUrlDocs = findViewById(R.id.serviceUrlDocs);
        // When editing an existing entry, its stored "url" is shown; a missing entry or key leaves
        // the field empty.
        if( position >=0 )
        {
            try {
                String url = services.getJSONObject(position).getString("url");
                serviceUrlDocs.setText(url);
            } catch (Exception e) {
            }
        }
        // A sheet handed to the app (Home's tsvFile/tsvUrl) comes with its address and text.
        Uri tsvUrl = getIntent().getParcelableExtra("tsvUrl");
        // Runs after the entry's address is filled in, so an incoming sheet address takes
        // precedence over the stored one.
        if (tsvUrl != null)
            serviceUrlDocs.setText(tsvUrl.toString());
        tsvFile = getIntent().getStringExtra("tsvFile");
        // Attached only after the field is filled in, so those initial setText calls do not reset
        // the count.
        serviceUrlDocs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadedNServices.setText(getString(R.string.loadedXServices, 0));
                loadedNServicesNumber = 0;
            }
        });
        loadedNServices = findViewById(R.id.loadedNServices);
        // A sheet passed in as text is counted right away, so it can be shared without pressing
        // test.
        loadedNServicesNumber = testTsvFile();
        loadedNServices.setText(getString(R.string.loadedXServices, loadedNServicesNumber));

        View test = findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner started here is stopped either by setError or by the success branch,
                // both on the UI thread.
                startAnimation(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so the null check below reflects only this download.
                        tsvFile = null;
                        try {
                            // A bad address or a network error is logged and leaves tsvFile null,
                            // because downloadFromUrl assigns it only at the end.
                            downloadFromUrl(serviceUrlDocs.getText().toString().trim());
                        } catch (Exception e) {
                            MyLogcat.e(TAG, e.getMessage(), e);
                        }
                        // tsvFile holds only this download's text, so a failed download is an
                        // error even after a good one.
                        if (tsvFile == null)
                            setError();
                        else {
                            final int resultNumber = testTsvFile();
                            // A sheet with only a header, or with a header that has no tab, counts
                            // as 0 and is reported as a failure.
                            if (resultNumber <= 0)
                                setError();
                            else {
                                // Written from the worker thread; only the label update is posted
                                // back to the UI thread.
                                loadedNServicesNumber = resultNumber;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopAnimation();

                                        loadedNServices.setText(getString(R.string.loadedXServices, resultNumber));
                                    }
                                });
                            }
                        }
                    }
                }).start();


            }
        });

        View openThisSheet = findViewById(R.id.openThisSheet);
        openThisSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens nothing; errors while launching the tab are logged.
                String url = serviceUrlDocs.getText().toString();
                if (url.length() != 0) {
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                        // Set the toolbar color to our own color
                        int color = ContextCompat.getColor(PromoteServices.this, R.color.colorPrimary);
                        builder.setToolbarColor(color);

                        CustomTabsIntent customTabsIntent = builder.build();

                        customTabsIntent.launchUrl(PromoteServices.this, Uri.parse(url));
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                }
            }
        });

        View openTemplate = findViewById(R.id.openTemplate);
        openTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed template spreadsheet in a Custom Tab styled like the others.
                String url = "https://docs.google.com/spreadsheets/d/1W90gC3YgGRv-wDEdDnOkFBX3u2wehlcRVCqyEveC_QE";

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                // Set the toolbar color to our own color
                int color = ContextCompat.getColor(PromoteServices.this, R.color.colorPrimary);
                builder.setToolbarColor(color);

                CustomTabsIntent customTabsIntent = builder.build();

                customTabsIntent.launchUrl(PromoteServices.this, Uri.parse(url));
            }
        });

        View shareServices = findViewById(R.id.shareServices);
        shareServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareService();
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from the test worker thread; it marks the
     * address field with the load-failure message and stops the spinner.
     */
    private void setError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serviceUrlDocs.setError(getString(R.string.Loadfailure));
                stopAnimation();
            }
        });
    }

    /**
     * Requires a positive tested count, then writes {"url": trimmed address, "provider": "tsv"}
     * into the services list and sends the whole list with Rapi.servicesUpdate on a worker thread.
     */
    private void shareService() {
        if( loadedNServicesNumber <= 0 )
        {
            Toast.makeText(this, R.string.testBeforeSubmit, Toast.LENGTH_SHORT).show();
        }
        else {
            JSONArray data=new JSONArray();
            if(services!=null){
                // data then refers to the same array object as services, so the edit below also
                // changes services.
                data=services;
            }
            String url=serviceUrlDocs.getText().toString().trim();
            JSONObject tsvElement = new JSONObject();
            try {
                tsvElement.put("url", url);
                tsvElement.put("provider", "tsv");
            } catch (Exception e) {
            }
            // With position 2 in a list of three, the third entry is replaced; with position -1
            // the entry is added at the end, as the fourth.
            if(position>=0) {
                try {
                    data.put(position,tsvElement);
                } catch (JSONException e) {
                }
            } else {
                data.put(tsvElement);
            }
            startAnimation(null);
            // Copied into a final local so the worker thread's anonymous class can capture it.
            final JSONArray finalData = data;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JsonNode resp = Rapi.servicesUpdate(finalData);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopAnimation();

                            // A non-null response counts as success: a toast reports the tested
                            // number of services and the screen closes; otherwise an alert is
                            // shown and the screen stays open.
                            if( resp != null ) {
                                Toast.makeText(PromoteServices.this, getString(R.string.readyServices, loadedNServicesNumber), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else
                                Library.securedAlert(PromoteServices.this, getString(R.string.errorImportingData), getString(R.string.close),getString(R.string.shareServices), false, null);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Turns each row after the header into {"item": {...}, "provider": "item"}, reading columns by
     * fixed position: id 0, range 1, price 2, currency 3, title 4, description 5, bannerUrl 6, url
     * 7, language 8, imageUrl 9, homeAdvertising 10. range, price and homeAdvertising are parsed
     * as numbers. A row with fewer than eleven columns or a non-numeric value in those throws, is
     * logged and skipped. Because split drops trailing empty strings, a row ending in empty cells
     * also has too few columns.
     */
    private JSONArray parseTsv()
    {
        JSONArray data = new JSONArray();
        String [] rows = tsvFile.split("\n");
        for( int i = 1; i < rows.length; ++i )
        {
            String [] columns = rows[i].split("\t");
            try {
                JSONObject item = new JSONObject();
                item.put("id", columns[0]);
                item.put("range", Integer.parseInt(columns[1]));
                item.put("price", Double.parseDouble(columns[2]));
                item.put("currency", columns[3]);
                item.put("title", columns[4]);
                item.put("description", columns[5]);
                item.put("bannerUrl", columns[6]);
                item.put("imageUrl", columns[9]);
                item.put("homeAdvertising", Integer.parseInt(columns[10]));
                item.put("url", columns[7]);
                item.put("language", columns[8]);
                JSONObject itemForArray = new JSONObject();
                itemForArray.put("item", item);
                itemForArray.put("provider", "item");
                data.put(itemForArray);
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
        }
        return data;
    }

    /**
     * Counts data rows: the text "a\tb\nx\ty\nz\tw" has three lines and a two-column header,
     * giving 2. A trailing newline adds nothing, because split drops trailing empty strings. Null
     * text, a single line or a header without a tab all give 0. The data rows themselves are not
     * checked.
     */
    private int testTsvFile()
    {
        int rowCount = 0;
        if( tsvFile != null )
        {
            String [] lines = tsvFile.split("\n");
            if( lines.length >= 2 )
            {
                String [] headerColumns = lines[0].split("\t");
                if( headerColumns.length >= 2 )
                    rowCount = lines.length-1;
            }
        }
        return rowCount;
    }

    /**
     * Fetches the address synchronously with OkHttp, so it must run off the UI thread; an invalid
     * address or a network error throws. The response body is copied into memory in 10 KB chunks
     * and stored in tsvFile, decoded with the platform default charset.
     */
    private void downloadFromUrl(String fileUrl) throws Exception {//this is the downloader method
        InputStream inputStream = null;
        OutputStream outputStream = null;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        Response response = client.newCall(request).execute();
        inputStream= response.body().byteStream();
        if (inputStream != null) {
            BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
            outputStream = new ByteArrayOutputStream();
            byte[] data = new byte[10*1024];
            int count;
            while ((count = bufferedInput.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
            outputStream.close();
            bufferedInput.close();
            tsvFile = outputStream.toString();
        }
    }
}
