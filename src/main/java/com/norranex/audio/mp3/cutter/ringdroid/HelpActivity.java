/*
 * Plays a scripted walkthrough of the trimming screen over a pretend 5000 ms track, then lets the
 * user replay it or close. The steps run as a chain. A delayed handler message starts step one.
 * Each step's shake animation ends by calling the next step. Two worker threads advance the shared
 * playPercent field and post seek-bar and clock updates to the UI thread. Every step reads
 * playPercent to place thumbs and format times, so the steps must run in this chained order for
 * the displayed times to line up.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.waveview.WaveView;
import com.norranex.audio.mp3.cutter.waveview.WaveViewController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class HelpActivity extends AppCompatActivity {

    /**
     * Length of the pretend track. Every displayed time is durationMs times playPercent over 100,
     * so 20 percent shows 1000 ms.
     */
    long durationMs=5000;
    WaveView waveView;
    WaveViewController waveAnimator;
    WindowedSeekBar seekBar;
    private TextView startText;
    private TextView endText;
    SimpleDateFormat shortFormat=new SimpleDateFormat("mm:ss");
    SimpleDateFormat millisFormat=new SimpleDateFormat("mm:ss:S");
    SimpleDateFormat centisFormat=new SimpleDateFormat("mm:ss:SS");
    SimpleDateFormat hundredthsFormat=new SimpleDateFormat("mm:ss.SSS");
    SimpleDateFormat[] formats={shortFormat, millisFormat, centisFormat, hundredthsFormat};
    private int borderColor = Color.parseColor("#44FFFFFF");
    private int borderWidth = 10;
    View firstHand;
    ImageView playButton;
    View secondHand;
    /**
     * Demo playback position as a percent of durationMs. The threads in showSecondHelp and
     * showFourthHelp write it, and runnables on the UI thread read it.
     */
    double playPercent;
    TextView playSeconds;
    int primaryColor;
    private TextView increaseStartText;
    private TextView increaseEndText;
    private TextView decreaseEndText;
    private TextView decreaseStartText;

    /**
     * Any message delivered here starts the walkthrough from step one. initViews posts what=1 and
     * onDestroy removes what=1.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showFirstHelp();
        }
    };

    /**
     * Converts the default display's pixel size to dp, truncating, and stores it in screenWidthDp
     * and screenHeightDp.
     */
    void updateScreenSize() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        screenWidthDp = dpFromPixels(displayMetrics.widthPixels);
        screenHeightDp = dpFromPixels(displayMetrics.heightPixels);
        System.out.println("heigth : " + displayMetrics.heightPixels);
        System.out.println("width : " + displayMetrics.widthPixels);
    }
    int screenWidthDp;
    int screenHeightDp;

    /**
     * Divides by density and truncates toward zero, so 1080 px at density 3.0 gives 360 dp, and
     * 1081 px also gives 360.
     */
    private int dpFromPixels(int px) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

    }



    /**
     * Builds the layout in a resting state: both pointers gone, the four adjust labels invisible,
     * the start label blank and the seek bar locked. The wave controller created here is started
     * in onResume, which runs after onCreate.
     */
    void initViews(){
        setContentView(R.layout.help);
        primaryColor=getResources().getColor(R.color.primary);
        playButton=(ImageView)findViewById(R.id.playbutton);
        playSeconds=(TextView)findViewById( R.id.playseconds2 );
        updateScreenSize();
        waveView = (WaveView) findViewById(R.id.wave);
        waveView.setBorder(borderWidth, borderColor);
        waveAnimator = new WaveViewController(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setBorder(0, 0);
        waveView.setShowWave(true);

        waveView.setWaveColor(Color.parseColor("#006064"), Color.parseColor("#80deea"));

        seekBar=(WindowedSeekBar)findViewById(R.id.windowedseekbar);
        // Locks the seek bar so only the scripted calls below move it.
        seekBar.locked=true;
        firstHand=findViewById(R.id.hand1);
        secondHand=findViewById(R.id.hand3);

        firstHand.setVisibility(View.GONE);
        secondHand.setVisibility(View.GONE);

        startText=(TextView)findViewById(R.id.starttext);
        startText.setText("");
        increaseStartText = (TextView)findViewById(R.id.increasestart);
        decreaseStartText = (TextView)findViewById(R.id.descreasestart);
        increaseEndText = (TextView)findViewById(R.id.increaseend);
        decreaseEndText = (TextView)findViewById(R.id.descreaseend);

        endText=(TextView)findViewById(R.id.endtext);


        increaseStartText.setVisibility(View.INVISIBLE);
        decreaseStartText.setVisibility(View.INVISIBLE);
        decreaseEndText.setVisibility(View.INVISIBLE);
        increaseEndText.setVisibility(View.INVISIBLE);
        findViewById( R.id.ok ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Start the demo after a short pause.
        handler.sendEmptyMessageDelayed(1,1000);
    }


    /**
     * Step one shows the first pointer, sets the full 0–100 selection with play at 20 percent, and
     * sets the clock to "00:01.00". When the pointer's shake ends it sets play to 30 and calls
     * showSecondHelp. replayHelp also enters here, so the start and end labels are blanked again.
     */
    void showFirstHelp(){
        firstHand.setVisibility(View.VISIBLE);
        seekBar.setThumbPositions(0,100);
        seekBar.setPlayPercent(20);
        startText.setText("");
        endText.setText("");
        playPercent=20;
        ((TextView)findViewById(R.id.helptext1)).setText(R.string.help1);
        playSeconds.setText(formatTime((long)(durationMs*playPercent/100),0));
        Animation animation= AnimationUtils.loadAnimation(this,R.anim.shakeendless2);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set just before showSecondHelp, which immediately puts play back at 20 and
                // animates it upward.
                seekBar.setPlayPercent(30);
                showSecondHelp();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        firstHand.startAnimation(animation);
    }

    /**
     * Formats millis as minutes, seconds and milliseconds in UTC, so no local zone offset shifts
     * the minutes, then drops the last digit to show hundredths. For example, 1000 ms becomes
     * "00:01.000", then "00:01.00".
     */
    String formatTime(long millis, int flags) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        hundredthsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = hundredthsFormat.format(calendar.getTime());
        text=text.substring(0, text.length()-1);
        return text;
    }
    /**
     * Step two swaps the play icon to stop. On a worker thread it moves playPercent from 20 to 30
     * in 0.5 steps with 50 ms sleeps, which is 20 steps or about one second, and each step posts a
     * seek-bar and clock update. After the loop it highlights and shakes the rewind button, and
     * the end of that shake runs steps three and four back to back.
     */
    void showSecondHelp(){
        firstHand.setVisibility(View.INVISIBLE);
        firstHand.invalidate();
        playButton.setImageResource(R.drawable.stop);
        playPercent=20;
        ((TextView)findViewById(R.id.helptext1)).setText(R.string.help2);
        seekBar.setPlayPercent(20);
        new Thread(){
            @Override
            public void run() {
                while (playPercent<30){
                    playPercent+=0.5;
                    // The posted runnable reads the field when it runs, not when it is posted, so
                    // a late runnable can show a later value than the step that posted it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setPlayPercent(playPercent);
                            playSeconds.setText(formatTime((long) (durationMs*playPercent/100), 0));
                        }
                    });
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the loop exits, so playPercent is at least 30 when rewind is
                // highlighted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View rew=findViewById(R.id.rew);
                        rew.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation animation= AnimationUtils.loadAnimation(HelpActivity.this,R.anim.shakeendless2);
                        TextView rewTextView = (TextView)findViewById(R.id.rewtextview);
                        rewTextView.setTextColor(primaryColor);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showThirdHelp();
                                showFourthHelp();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        rew.startAnimation(animation);
                    }
                });
            }
        }.start();
    }

    /**
     * Clears any animation and restores the normal background and black label, undoing the red
     * background and primary-colored text set when a button is shaken.
     */
    void resetButtonStyle(View v, TextView tv) {
        v.setAnimation(null);
        v.setBackgroundResource(R.drawable.buttonbg);
        tv.setTextColor(Color.BLACK);
    }

    void resetRewButton() {
        resetButtonStyle(findViewById(R.id.rew), (TextView)findViewById(R.id.rewtextview));
    }

    void resetFfwdButton() {
        resetButtonStyle(findViewById(R.id.ffwd), (TextView)findViewById(R.id.fwdtextview));
    }

    /**
     * Step three runs with playPercent at 30. It shows the start adjust labels, sets the start
     * time to "00:01.50", moves the start thumb to just past 30 percent and un-highlights rewind.
     */
    void showThirdHelp(){
        ((TextView)findViewById(R.id.helptext1)).setText(R.string.help3);
        increaseStartText.setVisibility(View.VISIBLE);
        decreaseStartText.setVisibility(View.VISIBLE);
        startText.setText(formatTime((long)(durationMs*playPercent/100),0));
        seekBar.setThumbPositions(30.000001907348633,100);
        resetRewButton();
    }
    /**
     * Step four shows the second pointer. On a new worker thread it advances playPercent from 30
     * to 70 in whole steps, which is 40 steps of 50 ms or about two seconds. It then highlights
     * and shakes fast-forward, and the end of that shake shows the final state and enables replay
     * and OK.
     */
    void showFourthHelp(){
        secondHand.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                while (playPercent<70){
                    playPercent+=1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setPlayPercent(playPercent);
                            playSeconds.setText(formatTime((long) (durationMs*playPercent/100), 0));
                        }
                    });
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View ffwd=findViewById(R.id.ffwd);
                        ffwd.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation animation= AnimationUtils.loadAnimation(HelpActivity.this,R.anim.shakeendless2);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showEndHelp();
                                showReplayAndOk();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        ffwd.startAnimation(animation);
                        TextView ffwdTextView = (TextView)findViewById(R.id.fwdtextview);
                        ffwdTextView.setTextColor(primaryColor);
                    }
                });
            }
        }.start();
    }

    /**
     * Disables replay first so another tap can't start a second run while this one plays. Then it
     * hides the four adjust labels and restarts at step one.
     */
    void replayHelp() {
        disableReplay();
        increaseStartText.setVisibility(View.INVISIBLE);
        decreaseStartText.setVisibility(View.INVISIBLE);
        decreaseEndText.setVisibility(View.INVISIBLE);
        increaseEndText.setVisibility(View.INVISIBLE);

        showFirstHelp();
    }

    /**
     * Colors replay and OK with the primary color, binds replay to replayHelp and binds OK to
     * finish.
     */
    void showReplayAndOk() {
        TextView replay = (TextView)findViewById(R.id.replay);
        replay.setTextColor(getResources().getColor(R.color.primary));
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayHelp();
            }
        });
        TextView ok = (TextView)findViewById(R.id.ok);
        ok.setTextColor(getResources().getColor(R.color.primary));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Greys replay and gives it a listener that ignores taps, until showReplayAndOk binds it
     * again.
     */
    void disableReplay() {
        TextView replay = (TextView)findViewById(R.id.replay);
        replay.setTextColor(0xffAAAAAA);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Final state, with playPercent at 70. The end time reads "00:03.50", the selection spans from
     * just past 30 to 70 percent, and play returns to 0 with the play icon back.
     */
    void showEndHelp(){
        resetFfwdButton();
        playButton.setImageResource(R.drawable.play);
        increaseEndText.setVisibility(View.VISIBLE);
        decreaseEndText.setVisibility(View.VISIBLE);
        endText.setText(formatTime((long)(durationMs*playPercent/100),0));
        seekBar.setThumbPositions(30.000001907348633,70);
        seekBar.setPlayPercent(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A demo start still pending when the screen closes early is dropped.
     */
    @Override
    protected void onDestroy() {
        handler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the wave animation on every resume. waveAnimator exists by then because initViews
        // runs in onCreate.
        waveAnimator.start();
    }
}
