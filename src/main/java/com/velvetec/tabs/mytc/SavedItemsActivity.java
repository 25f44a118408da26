/*
 * Shows the saved items of one type, named by the "type" intent extra, grouped into sections by
 * subtype. onCreate styles the header from JSON stored in the "DeviceInfo" preferences under the
 * type name. onResume deserializes every file in that type's directory, takes section labels from
 * preferences keyed by type and subtype, and fills a sectioned list. Tapping an item hands it to
 * the application object and opens ViewAnnouncementActivity with its display fields as extras.
 */
package com.velvetec.tabs.mytc;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.main.BaseActivity;
import com.velvetec.tabs.chat.train.ViewAnnouncementActivity;
import com.velvetec.tabs.mytc.listAdapters.ListAdapterSavedItemSections;
import com.velvetec.tabs.mytc.listAdapters.ListAdapterSavedItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedItemsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private	Boolean			isNewApp;
	private	Bundle			b;
	private	String			currentType;
	/**
	 * Stays null when the intent has no extras or the stored JSON cannot be parsed.
	 */
	public	JSONObject		typeValuesObject;
	private	RelativeLayout	header, noneSavedHolder;
	private	TextView		headerLabel, typeText;
	private	ImageView		typeImage;
	private	String			headerText;
	private	int				headerStartColor, headerEndColor, headerTextColor;
	private	ListView		listview;
	public	ArrayList<ChatRoomObject> arrayOfObjects;
	private	ListAdapterSavedItemSections adapter;
	public	SharedPreferences sharedPreferences;
	private	SharedPreferences.Editor sharedPrfEditor;
	private	VelveTecApplication myApp;
	/**
	 * Each entry maps "subtype" and "label"; entries are unique by subtype, ignoring case.
	 */
	private	ArrayList<Map<String, String>> sectionArray;
	/**
	 * Index y holds the items whose subtype matches sectionArray entry y, so the two lists must
	 * stay index-aligned.
	 */
	private	ArrayList<ArrayList<ChatRoomObject>> sectionItemArrays;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.saved_items);

		sharedPreferences	= this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);

		String lastAppId	= sharedPreferences.getString("appId", "");
		myApp				= (VelveTecApplication) getApplication();
		// The application object's string form is compared with the one saved on the previous
		// onCreate. It is stored again right after, so a later onCreate under the same application
		// object sees a match and skips the reload.
		if (myApp.toString().equalsIgnoreCase(lastAppId))
			isNewApp		= false;
		else
			isNewApp		= true;

		sharedPrfEditor		= sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();

		if(isNewApp == true)
		{
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", toString());
		}
		
		sharedPreferences	= this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		
		header				= (RelativeLayout) findViewById(R.id.header);
		headerLabel			= (TextView) findViewById(R.id.header_text);
		listview			= (ListView) findViewById(R.id.listview);

		noneSavedHolder		= (RelativeLayout) findViewById(R.id.none_saved_holder);
		typeImage			= (ImageView) findViewById(R.id.type_image);
		typeText			= (TextView) findViewById(R.id.type_text);
		noneSavedHolder.setVisibility(View.GONE);
		b					= getIntent().getExtras();
		if(b != null)
		{
			currentType			= b.getString("type");
			// A missing or malformed value makes the JSONObject constructor throw JSONException,
			// caught below, and the header keeps its layout defaults.
			String typeValuesString = sharedPreferences.getString(currentType, "");
			
				try
				{
					typeValuesObject	= new JSONObject(typeValuesString);
					// cell_background_colors needs at least two entries; otherwise get(1) throws
					// JSONException and styling stops partway.
					String startColorString	= typeValuesObject.getJSONArray("cell_background_colors").get(0).toString();
					String endColorString	= typeValuesObject.getJSONArray("cell_background_colors").get(1).toString();
					String headerTextColorString = typeValuesObject.getString("top_color");
					// Colors are six hex digits with no alpha. Subtracting 0x1000000 sets the top
					// byte to FF in the signed int, e.g. "FF0000" gives 16711680 - 16777216 =
					// -65536 = 0xFFFF0000, opaque red.
					headerStartColor	= Integer.parseInt(startColorString,16)-0x1000000;
					headerEndColor		= Integer.parseInt(endColorString,16)-0x1000000;
					headerText			= typeValuesObject.getString("type_label");
					headerTextColor		= Integer.parseInt(headerTextColorString,16)-0x1000000;
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {headerStartColor,headerEndColor});
					gd.setCornerRadius(0f);
					header.setBackgroundDrawable(gd);
					// Only the deal and event types get the "My " prefix; every other type shows
					// the label as stored.
					if(currentType.equalsIgnoreCase("deal") || currentType.equalsIgnoreCase("event"))
					{
						headerLabel.setText("My "+headerText);
					}
					else
					{
						headerLabel.setText(headerText);
					}
					headerLabel.setTextColor(headerTextColor);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
		}
		
		System.out.println("===>"+typeValuesObject);
	}
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Runs whenever the system saves instance state; onCreate's reload branch calls the
		// matching resetFromFile.
		myApp.writeToFile();
	}
	public void createSectionArrays()
	{
		// Example: items with subtypes [a, b, a] and sections [a, b] give [[item0, item2],
		// [item1]]. Items whose subtype has no section land in no list.
		sectionItemArrays	= new ArrayList<ArrayList<ChatRoomObject>>();
		for(int y=0;y<sectionArray.size();y++)
		{
			ArrayList<ChatRoomObject> tempArray = new ArrayList<ChatRoomObject>();
			for(int x=0;x<arrayOfObjects.size();x++)
			{
				if(arrayOfObjects.get(x).getSubtype().equalsIgnoreCase(sectionArray.get(y).get("subtype")))
				{
					tempArray.add(arrayOfObjects.get(x));
				}
			}
			sectionItemArrays.add(tempArray);
		}
		System.out.println(sectionItemArrays);
	}
	public void addSubtypeToSectionArray(String subtypeString, String label)
	{
		Map<String, String> tempMap = new HashMap<String, String>();
		if(sectionArray.size() != 0)
		{
			// sectionArray is non-empty in this branch, so the loop sets matchFound at least once
			// before it is unboxed below.
			Boolean matchFound = null;
			for(int x=0;x<sectionArray.size();x++)
			{
				if(subtypeString.equalsIgnoreCase(sectionArray.get(x).get("subtype")) == true)
				{
					matchFound = true;
					break;
				}
				else
				{
					matchFound = false;
				}
			}
			// On a duplicate subtype the first label seen is kept and the new one is dropped.
			if(matchFound == false)
			{
				tempMap.put("subtype", subtypeString);
				tempMap.put("label", label);
				sectionArray.add(tempMap);
			}
		}
		else
		{
			tempMap.put("subtype", subtypeString);
			tempMap.put("label", label);
			sectionArray.add(tempMap);
		}
	}

	public void onResume()
	{
		super.onResume();

		// All list state is rebuilt on every resume, so the screen reflects the files as they are
		// when the activity returns.
		arrayOfObjects		= new ArrayList<ChatRoomObject>();
		sectionArray		= new ArrayList<Map<String, String>>();
		adapter				= new ListAdapterSavedItemSections(this);

		arrayOfObjects.clear();
		sectionArray.clear();

		ChatRoomObject tempObject = null;						//	TEMPORARILY HOLDS AN OBJECT FROM A FILE
		FileInputStream fis = null;
	    ObjectInputStream ois = null;

		File typeDir		= new File(this.getFilesDir(),"types");
		if(!typeDir.exists())
		{
			typeDir.mkdirs();
		}
		// Each saved item is a separate serialized ChatRoomObject file under files/types/<type>.
		File selectedDir	= new File(typeDir,this.currentType);	//	DIRECTORY NAMED AFTER THE CURRENT TYPE
		if(!selectedDir.exists())
		{
			selectedDir.mkdirs();
		}
	    File[] fileArray	= selectedDir.listFiles();

	    for(int i=0;i<fileArray.length;i++)
	    {
			// Reset on each pass so a failed read cannot re-add the object from the previous file.
			tempObject = null;
			try
			{
				fis = new FileInputStream(fileArray[i]);
			    ois = new ObjectInputStream(fis);
			    tempObject = (ChatRoomObject) ois.readObject();
			}
			catch (FileNotFoundException e)
			{
			   e.printStackTrace();
			}
			catch (StreamCorruptedException e)
			{
			   e.printStackTrace();
			}
			catch (IOException e)
			{
			   e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
			   e.printStackTrace();
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close();
					}
					catch (IOException e)
					{
					}
				}
			    if (fis != null)
				{
			        try
					{
			        	fis.close();
					}
			        catch (IOException e1)
					{
					}
			    }
			}
			// a file that can't be read back is left out
			if (tempObject == null)
				continue;
			
			arrayOfObjects.add(tempObject);
			
			// Section labels come from the "settings_label" field of JSON stored under keys such
			// as "deal_food".
			String fullTypeName		= tempObject.getType() + "_" + tempObject.getSubtype();
			String typeInfo			= sharedPreferences.getString(fullTypeName, "");
			// An object with no stored info is still added to arrayOfObjects but gets no section.
			// It is never displayed, yet it still counts toward the size check that decides
			// between the list and the empty view.
			if(typeInfo.equalsIgnoreCase("") == false)
			{
				try
				{
					JSONObject tempJSONObject = new JSONObject(typeInfo);
					addSubtypeToSectionArray(tempObject.getSubtype(), tempJSONObject.getString("settings_label"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			System.out.println(typeInfo);
		}
	    createSectionArrays();
	    if(arrayOfObjects.size() > 0)
	    {
	    	listview.setVisibility(View.VISIBLE);
			this.noneSavedHolder.setVisibility(View.GONE);
		    for(int y=0;y<sectionArray.size();y++)
		    {
		    	// sectionArray index y and sectionItemArrays index y describe the same section, as
		    	// built by createSectionArrays.
		    	adapter.addSection(sectionArray.get(y).get("label"), new ListAdapterSavedItems(this, sectionItemArrays.get(y)));
		    }
		    listview.setAdapter(adapter);
		    listview.setOnItemClickListener(this);
		    adapter.notifyDataSetChanged();
	    }
	    else
	    {
	    	listview.setVisibility(View.GONE);
	    	// With nothing saved, deal and event show a placeholder image and hint text; any other
	    	// type closes the activity.
	    	if(this.currentType.equalsIgnoreCase("deal") == true)
	    	{
	    		this.noneSavedHolder.setVisibility(View.VISIBLE);
				this.typeImage.setBackgroundResource(R.drawable.none_saved_deal);
				this.typeText.setText("You have no saved deals. \n \n  Enter the appropriate message board during your commute to find great deals at upcoming stops!");
	    	}
	    	else
	    	if(this.currentType.equalsIgnoreCase("event") == true)
	    	{
	    		this.noneSavedHolder.setVisibility(View.VISIBLE);
	    		this.typeImage.setBackgroundResource(R.drawable.none_saved_event);
	    		this.typeText.setText("You have no saved events. \n \n  Enter the appropriate message board during your commute to discover festivals, concerts and other exciting stuff at upcoming stops!");
	    	}
	    	else
	    	{
	    		finish();
	    	}
	    }
	    adapter.notifyDataSetChanged();
	}

	public void onClick(View v) 
	{
		
	}
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
	{
		// position indexes the sectioned adapter, so getItem resolves it to the ChatRoomObject
		// within its section. The same object is stored on the application and used for every
		// extra.
		myApp.setCurrentChatRoomObject(((ChatRoomObject)adapter.getItem(position)));

		Intent viewAnnActivity = new Intent(this, ViewAnnouncementActivity.class);
		viewAnnActivity.putExtra("link", ((ChatRoomObject)adapter.getItem(position)).getLink());
		viewAnnActivity.putExtra("subtypeColor", ((ChatRoomObject)adapter.getItem(position)).getSubtypeColor());
		viewAnnActivity.putExtra("subtypeStartColor", ((ChatRoomObject)adapter.getItem(position)).getSubtypeGradientStartColor());
		viewAnnActivity.putExtra("subtypeEndColor", ((ChatRoomObject)adapter.getItem(position)).getSubtypeGradientEndColor());
		viewAnnActivity.putExtra("topTextColor", ((ChatRoomObject)adapter.getItem(position)).getTopTextColor());
		viewAnnActivity.putExtra("topTextData", ((ChatRoomObject)adapter.getItem(position)).getTopTextData());
		this.startActivity(viewAnnActivity);
	}
}
