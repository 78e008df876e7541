/*
 * Measures heart rate from the microphone. A background thread reads 16-bit mono PCM at 8000 Hz,
 * runs a 512-point real FFT and passes the mean magnitude of three low-frequency bins to a peak
 * detector. Accepted peaks are paired into beat intervals, whose rates are averaged and shown
 * through heartBeatHandler. Meanwhile testRun ticks once a second through a 4-second ready phase
 * and a 19-second measuring phase. StartTest calls StopTest before starting, so the previous
 * recorder, thread, counters and timer are torn down; StopTest also runs at the end of a test, on
 * stop taps and in onDestroy. A finished reading can be saved to BPMData from a dialog, and an
 * interstitial ad may come before a test.
 */
package com.obvorio.realbpm;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jtransforms.fft.FloatFFT_1D;

public class MainActivity extends AppCompatActivity {


    /**
     * Sample rate in Hz for recording; with 512 FFT points each bin spans 8000/512 = 15.625 Hz.
     */
    private static final int sampleRate = 8000;
    /**
     * Set by AudioConf from AudioRecord.getMinBufferSize; it sizes data and fftres and is the
     * count passed to each read.
     */
    private int bufferSize;

    private AudioRecord audio;

    /**
     * Raw samples from the latest read, overwritten on each pass of the audio thread.
     */
    short[] data;

    /**
     * Number of beat intervals recorded in this test; it indexes bpmArr as a ring and, once above
     * its length, lets an average be published. StopTest resets it.
     */
    int bpmcount;

    /**
     * prevtime is when the last peak was accepted and enforces the 400 ms gap; prevstatstime marks
     * the same moment and is used to drop maximum after 1500 ms without a peak.
     */
    long prevtime,prevstatstime;

    static final int MY_PERMISSIONS_REQUEST_MIC = 1;
    /**
     * Ring index into treshArr; StopTest does not reset it, so it keeps counting across tests.
     */
    int samplesCnt=0;
    /**
     * Message codes: what 1 shows the heart icon, 2 hides it, 3 writes bpmval into the rate text.
     */
    static Handler heartBeatHandler;
    /**
     * testHandler runs testRun once a second; removeCallbacksAndMessages in StopTest breaks that
     * chain.
     */
    static Handler testHandler;
    static Runnable testRun;
    ImageView hearBeat;
    Button start;
    private InterstitialAd mInterstitialAd;

    View bpm_layout,btn_layout,history,stop;
    /**
     * Published average rate; 0 means no reading yet, which the stop handlers check before
     * offering the dialog.
     */
    int bpmval;
    TextView bpm,start_txt;
    private Thread thread;

    double maximum=0;
    /**
     * bpmArr holds the latest per-interval rates and treshArr the latest recorded peak magnitudes;
     * StartTest replaces both with zeroed arrays.
     */
    double[] bpmArr,treshArr;

    BPMData bpmData;

    /**
     * Time of the previous beat, meaningful only while STATE is 1.
     */
    long prevBeat;
    /**
     * Beat pairing state: 0 waits for a first beat to time from, 1 has a previous beat and
     * measures intervals.
     */
    int STATE=0;

    /**
     * Phase lengths in one-second ticks; a full test runs readySeconds + testSeconds = 23 ticks
     * before the tick that ends it.
     */
    final int testSeconds = 19;
    final int readySeconds = 4;
    /**
     * Set from the RECORD_AUDIO check or the request result; StartTest asks again while it is
     * false.
     */
    boolean permissionsGranted = false;
    ColorfulRingProgressView progressView;
    /**
     * Ticks run so far; testRun uses it to choose the phase and the progress.
     */
    int testCount=0;

    int MAXSERIES=4;
    final int bpmHistoryCount = 10;

    /**
     * True between StartTest and StopTest; a start tap while it is true restarts the test without
     * the ad.
     */
    boolean started = false;


    @Override
    protected void onResume() {

        super.onResume();

    }


    /**
     * 512-point real FFT plan; fftres is the float buffer it transforms in place.
     */
    FloatFFT_1D mFFT;
    float[] fftres;
    /**
     * Runs once microphone permission is granted, from CheckForPermissions or the permission
     * callback. It sizes the buffers the audio thread reuses, and failures are only logged.
     */
    private void AudioConf(){

        try {

            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mFFT = new FloatFFT_1D(512);

            this.data = new short[this.bufferSize];
            this.fftres = new float[this.bufferSize];



        } catch (Exception e) {
            Log.e("TrackingFlow", "Exception", e);
        }
    }

    /**
     * Creates a fresh recorder for each test, since StopTest releases the previous one, then
     * starts the reader thread.
     */
    private void StartAudioRec() {

        this.audio = new AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        audio.startRecording();

        // The loop ends once StopTest interrupts this thread, even when a restart has already put
        // a new thread in the field. audio.read blocks, so each pass waits for fresh samples.
        thread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {

                    readAudioBuffer();
                }
            }
        });
        thread.start();

    }

    /**
     * One analysis pass on the audio thread: read, transform, reduce to a single low-frequency
     * energy value and hand it to handleData.
     */
    private void readAudioBuffer() {


        try {

            audio.read(this.data, 0, this.bufferSize);

            // Copies into the float array because realForward works in place on floats; this
            // overwrites the previous pass's transform output.
            for (int i = 0; i < bufferSize; i++) {


                fftres[i] = this.data[i];
            }

            mFFT.realForward(fftres);

            float distance = 0;

            // average magnitude of the lowest frequency bins 1..3
            for (int i = 1; i < 4; i++) {

                // realForward stores the real and imaginary parts of bin k at 2k and 2k+1 for k >=
                // 1; at 15.625 Hz per bin, bins 1 to 3 sit near 15.6, 31.3 and 46.9 Hz.
                float real = fftres[2 * i];
                float imagen = fftres[2 * i + 1];

                distance += (float) Math.sqrt((real * real + imagen * imagen));
            }

            distance = distance / 3;

            // handleData runs on this background thread, so its results reach the views only
            // through heartBeatHandler messages.
            handleData(distance);

        } catch (Exception e) {
            // Errors are printed and swallowed so the loop goes on reading on the next pass.
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the recorder and reader thread so they don't outlive the activity.
        StopTest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_MIC) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only a grant configures audio; a denial leaves permissionsGranted false, so the
                // next start tap asks again.
                permissionsGranted=true;
                AudioConf();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // about opens SettingsActivity, help reopens the intro, and share sends a text message
            // with the store page through a chooser.
            case R.id.about:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.help:
                Intent h = new Intent(this, IntroActivity.class);
                startActivity(h);
                break;

            case R.id.share:
                Intent t=new Intent();
                t.setAction(Intent.ACTION_SEND);
                t.putExtra(Intent.EXTRA_TEXT,getString(R.string.sharemsg)+
                        "http://play.google.com/store/apps/details?id=" + "com.obvorio.realbpm");
                t.setType("text/plain");
                startActivity(Intent.createChooser(t, null));

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");


        bpm=findViewById(R.id.peakcount);
        hearBeat=findViewById(R.id.heartbeat);
        start=findViewById(R.id.start_btn);
        progressView = findViewById(R.id.progressBar);
        btn_layout = findViewById(R.id.btn_layout);
        bpm_layout = findViewById(R.id.bpmLayout);
        start_txt= findViewById(R.id.start_txt);
        history = findViewById(R.id.history_btn);
        stop = findViewById(R.id.stop);

        // Zeroed rings for the first test; StartTest replaces them again before recording.
        bpmArr = new double[bpmHistoryCount];
        treshArr = new double[10];

        bpmData=new BPMData(this);

        // Requests the microphone if needed; when it is already granted, this configures audio at
        // once.
        CheckForPermissions();


        // Created here on the main thread, so it handles messages on the UI thread even when the
        // audio thread sends them.
        heartBeatHandler =new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        hearBeat.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        hearBeat.setVisibility(View.INVISIBLE);
                        break;

                    case 3:

                        bpm.setText(String.valueOf(bpmval));

                        break;

                }
                return true;
            }
        });

        testHandler = new Handler();
        testRun = new Runnable() {
            @Override
            public void run() {
                // Ready phase, testCount 0 to 3: the first tick shows get_ready, then readySeconds
                // - testCount counts down 3, 2, 1.
                if(testCount<readySeconds) {
                    bpm_layout.setVisibility(View.GONE);
                    btn_layout.setVisibility(View.VISIBLE);
                    if (testCount == 0) {
                        start_txt.setText(getString(R.string.get_ready));
                    } else {
                        start_txt.setText(String.valueOf(readySeconds - testCount));
                    }

                    testHandler.postDelayed(testRun, 1000);
                }else if(testCount<readySeconds+testSeconds){
                    bpm_layout.setVisibility(View.VISIBLE);
                    btn_layout.setVisibility(View.GONE);
                    progressView.setStartAngle(0);
                    progressView.stopAnimateIndeterminate();
                    progressView.setPercent((testCount-readySeconds)*100/testSeconds);
                    testHandler.postDelayed(testRun, 1000);
                }else{
                    // At testCount 23 the test ends: StopTest cancels further ticks, the result
                    // dialog opens and message 3 refreshes the shown rate.
                    StopTest();
                    ShowBPMDialog();
                    heartBeatHandler.sendEmptyMessageDelayed(3,0);

                }

                // Counts this tick after the branch, so the final tick leaves 1 after StopTest's
                // reset; the next StartTest clears it again through StopTest.
                testCount++;
            }
        };

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts directly when a test is running or BPMData reports no ad is due;
                // otherwise the ad path starts the test, on close or at once when no ad is loaded.
                if(started||!bpmData.showAd()) {

                    StartTest();
                }else {

                    ShowInterstitialAd();
                }
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the test early; the dialog is offered only if an average had already been
                // published.
                StopTest();
                if(bpmval>0)
                    ShowBPMDialog();
            }
        });

        bpm_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reading area also ends the test, with the same condition for the
                // dialog.
                StopTest();

                if(bpmval>0)
                    ShowBPMDialog();
            }
        });

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(v.getContext(), BPMHistory.class);
                startActivity(i);

            }
        });

        // Opens the intro on top when BPMData asks for it; setup below still runs.
        if(bpmData.showIntro()){

            Intent i = new Intent(this, IntroActivity.class);
            startActivity(i);

        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        initializeADs();

    }

    /**
     * Sets permissionsGranted from the current RECORD_AUDIO state; when missing, it requests it
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void CheckForPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted=false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_MIC);

        }else{
            permissionsGranted=true;
            AudioConf();
        }
    }

    /**
     * Loads the banner and an interstitial; the interstitial listener is what starts a test once
     * an ad is dismissed.
     */
    private void initializeADs() {
        AdView mAdView = findViewById(R.id.adView);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.Interstitial));

        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);

        AdRequest adRequest2 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest2);
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Loads the next interstitial before starting the test, so a later start tap can
                // have one ready.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                StartTest();

            }

        });
    }

    /**
     * When loaded, the ad is shown and onAdClosed starts the test; otherwise the test starts
     * immediately, so a missing ad does not hold it up.
     */
    private void ShowInterstitialAd() {

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {

            Log.d("TAG", "The interstitial wasn't loaded yet.");
            StartTest();
        }
    }

    /**
     * Without microphone permission this only asks for it again; the user must tap start once more
     * afterwards.
     */
    private void StartTest() {

        if(permissionsGranted) {

            // Tears down any previous run first, so the old recorder and thread are stopped and
            // all counters start from zero.
            StopTest();

            stop.setVisibility(View.VISIBLE);
            started = true;

            bpmval = 0;

            // Message 3 shows the reset value 0 at once.
            heartBeatHandler.sendEmptyMessageDelayed(3, 0);

            // Spins indeterminately during the ready phase; testRun switches to fixed progress
            // once measuring starts.
            progressView.setPercent(25);
            progressView.animateIndeterminate();

            // The first tick runs immediately, and each tick schedules the next.
            testHandler.postDelayed(testRun, 0);

            bpmArr = new double[bpmHistoryCount];
            treshArr = new double[10];

            StartAudioRec();

        }else{
            CheckForPermissions();
        }
    }

    /**
     * Returns views and detection state to idle; it also works when nothing is running, because
     * the null checks skip the thread and recorder.
     */
    private void StopTest() {
        started = false;
        testHandler.removeCallbacksAndMessages(null);
        bpm_layout.setVisibility(View.GONE);
        btn_layout.setVisibility(View.VISIBLE);
        start_txt.setText(getString(R.string.start));
        progressView.stopAnimateIndeterminate();
        progressView.setStartAngle(0);
        progressView.setPercent(100);
        // Clearing maximum, prevtime, STATE and bpmcount makes the next run start peak detection
        // and interval pairing afresh.
        maximum=0;
        prevtime=0;
        STATE=0;
        bpmcount=0;
        testCount=0;

        if (thread != null){
            // Interrupting ends that thread's read loop after its current pass.
            thread.interrupt();
            thread = null;
        }
        try {
            if (audio != null) {
                // stop then release frees the microphone; failures are printed, so the view reset
                // below still runs.
                audio.stop();
                audio.release();
                audio = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        stop.setVisibility(View.INVISIBLE);
    }

    /**
     * Called for each accepted peak; it pairs the peak with the previous beat to get one rate
     * sample.
     */
    private void BPMTapCall() {

        switch(STATE) {
            case 0:
                // A first beat only sets the reference time, because no interval exists yet.
                prevBeat=System.currentTimeMillis();
                STATE = 1;
                break;
            case 1:

                // Flashes the heart icon: show now, hide after 200 ms.
                heartBeatHandler.sendEmptyMessageDelayed(1, 0);
                heartBeatHandler.sendEmptyMessageDelayed(2, 200);

                long cur = System.currentTimeMillis();
                long diff = cur - prevBeat;
                prevBeat = cur;
                // A gap over 2000 ms, below 30 BPM, returns to STATE 0, so the next peak is
                // treated as a first beat again.
                if (diff > 2000) {
                    STATE = 0;

                } else {

                    // Converts the interval to a rate: 750 ms gives 60000/750 = 80 BPM, stored in
                    // slot bpmcount mod 10.
                    bpmArr[bpmcount++ % bpmArr.length] = 60000.0 / diff;
                    // Publishes only after 11 intervals, when every slot holds a real sample; each
                    // later beat updates the average of the last 10.
                    if (bpmcount > bpmArr.length) {
                        bpmval = (int) getAvg(bpmArr);
                        heartBeatHandler.sendEmptyMessageDelayed(3, 0);
                    }
                }
                break;
        }



    }

    /**
     * Peak threshold, 80 percent of the mean recorded peak; it starts at 0, so the first positive
     * value passes.
     */
    double graphthreshold;

    /**
     * A value above graphthreshold at least 400 ms after the last peak counts as a beat, which
     * caps detection at 150 per minute.
     */
    private void handleData(double sum) {

        long curtime = System.currentTimeMillis();
        long diff = curtime-prevtime;

        if(sum>graphthreshold && diff>400) {
            BPMTapCall();

            prevtime=curtime;

            prevstatstime=System.currentTimeMillis();
        }


        // A new running maximum enters the treshArr ring and the threshold is recomputed; entries
        // summing to 500 give mean 50 and threshold 50 - 10 = 40.
        if(sum>maximum) {
            maximum=sum;
            treshArr[samplesCnt++ % treshArr.length] = maximum;

            graphthreshold=getAvg(treshArr)-getAvg(treshArr)/5;
        }
        // After 1500 ms without a peak the running maximum drops to 0, so later values can again
        // enter the ring and the threshold can adapt downward.
        if(curtime-prevstatstime>1500)
            maximum=0;
    }

    /**
     * Divides by the full length, so unfilled zero slots pull the mean down; one 60 among ten
     * slots gives 6.
     */
    private double getAvg(double[] arr) {
        double res=0;
        for(int i=0;i<arr.length;i++)
            res+=arr[i];

        return res/arr.length;
    }

    /**
     * Shows the result and lets the user save it under a name; the timestamp is taken when the
     * dialog opens, not when saving.
     */
    private void ShowBPMDialog() {


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.your_bpm_diloag);
        dialog.setCanceledOnTouchOutside(false);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button dialogYesButton = dialog.findViewById(R.id.dialog_yes_btn);
        Button dialogNoButton = dialog.findViewById(R.id.dialog_no_btn);

        TextView bpmres = dialog.findViewById(R.id.bpmres);
        bpmres.setText(String.valueOf(bpmval));

        EditText name=dialog.findViewById(R.id.name);
        String currentDateandTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());

        dialogYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the entry from the current bpmval before clearing it; its id comes from
                // BPMData.GetLastID.
                BPMEntry entry =new BPMEntry();

                entry.setId(bpmData.GetLastID());
                entry.setBpm(bpmval);
                entry.setName(name.getText().toString());
                entry.setDate(currentDateandTime);
                bpmData.AddnewBPM(entry);

                // Clearing bpmval stops the stop handlers from reopening the dialog for the same
                // reading.
                bpmval=0;

                dialog.dismiss();
            }
        });

        dialogNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bpmval=0;

            }
        });
        // Keeps the keyboard hidden on open, although the dialog has a name field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
