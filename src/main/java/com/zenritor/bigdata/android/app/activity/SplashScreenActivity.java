/*
 * Shows a full-screen splash layout for 2000 ms, then opens LoginActivity with a from extra naming
 * this class and finishes, so Back does not return here. Before the delay starts, it records the
 * first launch in shared preferences.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zenritor.bigdata.android.R;

public class SplashScreenActivity extends AppCompatActivity {
    //延迟进入
    protected final int splashDelay = 2000;
    protected final String prefsName = "first_load";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_splash_sreen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        checkFirstLoad();
        // The Handler is created on the main thread, so the delayed Runnable runs there and can
        // start the activity.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                //进入登录界面
                Intent mainIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                Bundle from = new Bundle();
                from.putString("from", "SplashScreenActivity");
                mainIntent.putExtras(from);
                SplashScreenActivity.this.startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, splashDelay);
    }

    /**
     * 检查是否初次登陆
     *
     * @return 初次登陆时为 true
     */
    private boolean checkFirstLoad(){
        boolean isFirst = false;
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing FIRST key defaults to true, so the first launch takes the branch and stores
        // false; commit writes the value synchronously.
        Boolean firstLoad = Boolean.valueOf(settings.getBoolean("FIRST", true));

        if (firstLoad){
            settings.edit().putBoolean("FIRST", false).commit();
            isFirst = true;
        }
        return isFirst;
    }
}
