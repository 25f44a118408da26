/*
 * Tab group host that starts MyTCActivity as the child "Favorites" on every resume, not only once
 * in onCreate.
 */
package com.velvetec.tabs.mytc;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velvetec.tabs.TabGroupActivity;

public class TabGroup3 extends TabGroupActivity 
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        startChildActivity("Favorites", new Intent(this,MyTCActivity.class));
    }
}
