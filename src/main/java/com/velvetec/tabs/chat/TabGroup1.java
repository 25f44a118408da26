/*
 * Hosts the chat tab. Creation stores the instance in the static parent field, and each resume
 * hands HomePageActivity to startChildActivity under the id "HomePageActivity".
 */
package com.velvetec.tabs.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velvetec.tabs.TabGroupActivity;

public class TabGroup1 extends TabGroupActivity {
    public static Activity parent;

    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        parent = this;

    }

    @Override
    protected void onResume() {
        super.onResume();                               // launch HomePageActivity inside of Tab Group1...
        System.out.println("===> TabActivity resumed");

        // Runs on every resume, not only the first, so the home page is requested again whenever
        // this tab returns to the foreground.
        startChildActivity("HomePageActivity", new Intent(this, HomePageActivity.class));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
