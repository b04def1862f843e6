/*
 * Fetches a JSON document from a remote endpoint on a background thread and uses it to start a
 * video stream, fill three about paragraphs and store five social link URLs. onCreate finds the
 * views, sets click handling and then launches the fetch task. The task's onPostExecute runs on
 * the UI thread and passes the body to parseStreamFile, which splits it into the "stream",
 * "social" and "about" arrays. Three buttons switch which of three content panels is visible, and
 * the social buttons open the stored URLs in another app. The link fields stay null until a fetch
 * has been parsed.
 */
package com.lansanix.bayutv;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The fetch appends "jsonapi/v1" to this base, so it must keep its trailing slash.
     */
    public String BIMA_API_DN = "https://api.tvstation.example/index.php/";

    private VideoView videoView;
    private MediaController mediaController;

    AppBarLayout appBarBayu;
    Button LiveStreamAction,SocialAction,AboutMeAction;
    ImageButton socialFacebook,socialInstagram,socialYoutube,socialTwitter,socialWeb;
    LinearLayout Lnrcontent_aboutme,Lnrcontent_social,Lnrcontent_stream;
    TextView about1,about2,about3;
    /**
     * Assigned only by the JSON parse; before that completes they are null, and a social button
     * click passes that null to openUrl.
     */
    String STREAM_FILE,LINK_FACEBOOK,LINK_TWITTER,LINK_INSTAGRAM,LINK_YOUTUBE,LINK_WEBSITE;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initUI();
        initAction();
        // Only the exact extra value "y" hides the app bar. Calling equals on the literal keeps a
        // missing extra (null) from throwing.
        String fullscreen_ind = getIntent().getStringExtra("fullScreenInd");
        if ("y".equals(fullscreen_ind)){
            appBarBayu.setVisibility(View.GONE);
        }

        // The tag "STREAM_FILE" is what onPostExecute compares against to choose the parse step,
        // so the two strings must stay in step.
        new bayuTVApi("STREAM_FILE").execute(BIMA_API_DN + "jsonapi/v1");


    }

    private void initUI() {
        // Hide both the navigation bar and the status bar.
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars; an edge swipe shows them
        // briefly and they hide again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        videoView = findViewById(R.id.videoView);
        appBarBayu = findViewById(R.id.appBarBayu);

        LiveStreamAction = findViewById(R.id.LiveStreamAction);
        SocialAction = findViewById(R.id.SocialAction);
        AboutMeAction = findViewById(R.id.AboutMeAction);

        Lnrcontent_stream = findViewById(R.id.Lnrcontent_stream);
        Lnrcontent_social = findViewById(R.id.Lnrcontent_social);
        Lnrcontent_aboutme = findViewById(R.id.Lnrcontent_aboutme);

        socialFacebook = findViewById(R.id.socialFacebook);
        socialInstagram = findViewById(R.id.socialInstagram);
        socialYoutube = findViewById(R.id.socialYoutube);
        socialTwitter = findViewById(R.id.socialTwitter);
        socialWeb = findViewById(R.id.socialWeb);

        about1 = findViewById(R.id.about1);
        about2 = findViewById(R.id.about2);
        about3 = findViewById(R.id.about3);
    }

    private void initAction() {
        LiveStreamAction.setOnClickListener(this);
        SocialAction.setOnClickListener(this);
        AboutMeAction.setOnClickListener(this);

        socialFacebook.setOnClickListener(this);
        socialInstagram.setOnClickListener(this);
        socialYoutube.setOnClickListener(this);
        socialTwitter.setOnClickListener(this);
        socialWeb.setOnClickListener(this);

    }

    /**
     * Any exception from parsing the URI or starting the viewer, such as no installed app able to
     * handle it, is shown as a short toast instead of ending the activity.
     */
    private void openUrl(String webUrl){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }catch (Exception e){
            Toast.makeText(this, "Error: "+ e.getMessage(),  Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three arrays are read before any of them is applied, so if any one key is missing the
     * JSONException is caught here and none of the stream, social or about sections is used.
     */
    private void parseStreamFile(String mStrJSON) {
        try {
            JSONObject jsonObj = new JSONObject(mStrJSON);

            // Getting JSON Array node
            JSONArray stream = jsonObj.getJSONArray("stream");
            JSONArray social = jsonObj.getJSONArray("social");
            JSONArray about = jsonObj.getJSONArray("about");


            Stream(stream);
            SocialLink(social);
            About(about);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry replaces the video URI and restarts playback with a new controller, so with
     * several entries the last one ends up playing; an empty array leaves the video untouched.
     */
    private void Stream(JSONArray streamList) {
        try {

            for (int s = 0; s < streamList.length(); s++) {
                JSONObject c = (JSONObject) streamList.get(s);

                // Also kept in the field, so after the loop it holds the last entry's location.
                STREAM_FILE = c.getString("StreamFileLocation");

                Uri uri = Uri.parse(STREAM_FILE);

                try {
                    videoView.setVideoURI(uri);

                    mediaController = new FullScreenMediaController(this);

                    mediaController.setAnchorView(videoView);

                    videoView.setMediaController(mediaController);

                    videoView.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Playback setup errors are reported per entry and the loop goes on to the
                    // next one.
                    Toast.makeText(this, "Error: "+ e.getMessage(),  Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();

        }catch (Exception e){
        }

    }

    /**
     * Each entry overwrites all five fields, so the last object wins. A missing key stops the loop
     * partway: with no "Twitter" key, Facebook and Instagram take the new values while Twitter,
     * Youtube and Website keep whatever they held before.
     */
    private void SocialLink(JSONArray socialList) {
        try {

            for (int s = 0; s < socialList.length(); s++) {
                JSONObject c = (JSONObject) socialList.get(s);

                LINK_FACEBOOK = c.getString("Facebook");
                LINK_INSTAGRAM = c.getString("Instagram");
                LINK_TWITTER = c.getString("Twitter");
                LINK_YOUTUBE = c.getString("Youtube");
                LINK_WEBSITE = c.getString("Website");

            }
        } catch (JSONException e) {

            e.printStackTrace();

        }
    }

    /**
     * As with the social links, the last entry's text stays in the views, and a missing paragraph
     * key leaves the later views unchanged.
     */
    private void About(JSONArray aboutList) {
        try{

            for (int a = 0; a < aboutList.length(); a++) {
                JSONObject c = (JSONObject) aboutList.get(a);

                about1.setText(c.getString("paragraph1"));
                about2.setText(c.getString("paragraph2"));
                about3.setText(c.getString("paragraph3"));

            }
        }catch (JSONException e) {

            e.printStackTrace();

        }
    }

    /**
     * The three section buttons each show one panel and hide the other two; the social buttons
     * open the matching stored link.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.LiveStreamAction:
                Lnrcontent_stream.setVisibility(View.VISIBLE);
                Lnrcontent_social.setVisibility(View.GONE);
                Lnrcontent_aboutme.setVisibility(View.GONE);
                break;
            case R.id.SocialAction:
                Lnrcontent_stream.setVisibility(View.GONE);
                Lnrcontent_social.setVisibility(View.VISIBLE);
                Lnrcontent_aboutme.setVisibility(View.GONE);
                break;
            case R.id.AboutMeAction:
                Lnrcontent_stream.setVisibility(View.GONE);
                Lnrcontent_social.setVisibility(View.GONE);
                Lnrcontent_aboutme.setVisibility(View.VISIBLE);
                break;


            case R.id.socialFacebook:
                openUrl(LINK_FACEBOOK);
                break;
            case R.id.socialInstagram:
                openUrl(LINK_INSTAGRAM);
                break;
            case R.id.socialYoutube:
                openUrl(LINK_YOUTUBE);
                break;
            case R.id.socialTwitter:
                openUrl(LINK_TWITTER);
                break;
            case R.id.socialWeb:
                openUrl(LINK_WEBSITE);
                break;

        }

    }


    /**
     * Network task whose constructor tag decides what onPostExecute does with the downloaded text.
     */
    private class bayuTVApi extends AsyncTask<String, String, String> {

        /**
         * Compared case-insensitively, so "stream_file" would also select the stream parse.
         */
        String JSON_PARSER;

        public bayuTVApi(String mParser) {

            JSON_PARSER = mParser;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        /**
         * Reads the whole response body line by line and appends "\n" after each line, so the
         * result always ends with a newline. A malformed URL or any I/O failure, including an HTTP
         * error status that makes getInputStream throw, leads to a null result.
         */
        @Override
        protected String doInBackground(String... args) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                // StringBuffer is synchronized; the buffer is only used on this worker thread.
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // The finally block still runs after this return, disconnecting and closing the
                // reader.
                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released first and the reader closed second; a failure while
                // closing is only logged.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                super.onPostExecute(result);

                if (JSON_PARSER.equalsIgnoreCase("STREAM_FILE")) {
                    Log.e("JSON", result.toString());
                    parseStreamFile(result);
                }
            }catch (Exception e){
                Toast.makeText(MainActivity.this, "Error: "+ e.getMessage(),  Toast.LENGTH_SHORT).show();
            }

        }
    }

}
