/*
 * Shows a nine-cell launcher grid whose cells open other screens, a mail composer or the store
 * page, and may show an interstitial ad when the user confirms leaving. onCreate fills the
 * parallel lists iconBitmaps and labels, hands them to GridAdapter, wires clicks by position and
 * starts loading the ad. showInterstitialAd later shows the ad only if loading has finished. The
 * back key opens a confirmation dialog whose positive button is CloseConfirmListener, which reads
 * counters from shared preferences, may show the ad and then finishes the activity.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class GridActi extends Activity
{
	/**
	 * Outer reference that GridAdapter uses to reach getSystemService.
	 */
	Activity activity=this;
	/**
	 * Entry i of iconBitmaps and entry i of labels describe cell i, and onItemClick branches on
	 * that same index, so all three must be changed together.
	 */
	ArrayList<Bitmap> iconBitmaps=new ArrayList<Bitmap>();
	GridView gridView;
	ArrayList<String> labels = new ArrayList<String>();
	// Interstitial ad
	public final static String adUnitId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private InterstitialAd interstitialAd;
    public AdRequest adRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		setContentView(R.layout.grid_acti);
		
		Bitmap b;
		// The first three cells get distinct icons; cells 3 through 8 all reuse manual_50.
		b = BitmapFactory.decodeResource(getResources(), R.drawable.sp_green_200);
		this.iconBitmaps.add(b);
		
		b = BitmapFactory.decodeResource(getResources(), R.drawable.email_green_200);
		this.iconBitmaps.add(b);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_settings);
		this.iconBitmaps.add(b);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);
		
		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);
		
		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.manual_50);
		this.iconBitmaps.add(b);

		// Nine labels, one per bitmap above. If the two lists differ in length, getView indexes
		// past the end of the shorter one.
		labels.add(getResources().getString(R.string.grid_voice));
		labels.add(getResources().getString(R.string.grid_text));
		
		labels.add(getResources().getString(R.string.grid_setting));
		labels.add(getResources().getString(R.string.grid_manual));
		labels.add(getResources().getString(R.string.grid_level));
		labels.add(getResources().getString(R.string.grid_mail));
		labels.add(getResources().getString(R.string.grid_system));
		labels.add(getResources().getString(R.string.grid_update));
		labels.add(getResources().getString(R.string.grid_license));

		gridView = (GridView)findViewById(R.id.grid_view);
		gridView.setAdapter(new GridAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is the cell index from the adapter, and each branch starts exactly
				// one target.
				if(position == 0)
				{
					Intent intent = new Intent(GridActi.this, CustomViewActi.class);
					startActivity(intent);
				}
				else if(position == 1)
				{
					Intent intent = new Intent(GridActi.this, TextTestActi.class);
					startActivity(intent);
				}
				else if(position == 2)
				{
					Intent intent = new Intent(GridActi.this, PrefActi.class);
					// Launched for a result with request code 30.
					startActivityForResult(intent, 30);
				}
				else if(position == 3)
				{
					Intent intent = new Intent(GridActi.this, Manual.class);
					startActivity(intent);
				}
				else if(position == 4)
				{
					Intent intent = new Intent(GridActi.this, AudiActi.class);
					startActivity(intent);
				}
				else if(position == 5)
				{
					// Mail is offered only when preference "coder1" holds a positive number, which
					// goes into the subject line. With the default 0, an error toast appears
					// instead.
					SharedPreferences coderPrefs = getSharedPreferences("coder1", 0);
					int myNumber=coderPrefs.getInt("coder1", 0);
					if(myNumber>0)
					{
						Intent mailIntent = new Intent(Intent.ACTION_SEND);
						mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
						mailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Coder is "+Integer.toString(myNumber)+".");
				      	mailIntent.setType("message/rfc822");
				      	// createChooser lets the user pick any app that handles the message/rfc822
				      	// type.
				      	startActivity(Intent.createChooser(mailIntent, "Choose an Email client :"));
					}
					else
					{
						Toast.makeText(GridActi.this, getResources().getString(R.string.err_networkerror), Toast.LENGTH_LONG).show();
					}
				}
				else if(position == 6)
				{
					Intent intent = new Intent(GridActi.this, SystemActi.class);
					startActivity(intent);
				}
				else if(position == 7)
				{
					Intent storeIntent = new Intent(Intent.ACTION_VIEW);
					// The market: scheme opens this package's store listing.
					storeIntent.setData(Uri.parse("market://details?id=kr.eltaria.coder"));
					startActivity(storeIntent);
				}
				else if(position == 8)
				{
					Intent intent = new Intent(GridActi.this, License.class);
					startActivity(intent);
				}
			}
		});
		
		// Interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        // Loading starts in onCreate so the ad may already be ready when the user leaves.
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
	}
    /**
     * Does nothing if the ad has not loaded yet, so leaving never waits for it.
     */
    public final void showInterstitialAd()
    {
        if (interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

	/**
	 * Declared as an inner class so getView can read the activity's two lists directly.
	 */
	public class GridAdapter extends BaseAdapter
    {
    	LayoutInflater inflater;

    	public GridAdapter()
    	{
    		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		@Override
		public int getCount()
		{
			// The count follows iconBitmaps, so labels must have at least as many entries.
			return iconBitmaps.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return iconBitmaps.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View itemView = convertView;

			// Reuses a recycled view when the grid supplies one; only new cells are inflated.
			if(itemView == null)
				itemView = inflater.inflate(R.layout.grid_item, parent, false);

			ImageView iconView = (ImageView)itemView.findViewById(R.id.imageView1);
			TextView labelView = (TextView)itemView.findViewById(R.id.textView1);

			iconView.setImageBitmap(iconBitmaps.get(pos));
			labelView.setText(labels.get(pos));

			return itemView;
		}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the down event of the back key opens the dialog. Every key, back included, returns
		// false without calling super.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(keyCode)
			{
			// Back Button
			case KeyEvent.KEYCODE_BACK:
				showCloseDialog();
				break;
			default:
				break;
			}
		}
		return false;
	}
	/**
	 * Confirmation before leaving; "yes" runs CloseConfirmListener, which may show the ad and then
	 * finishes the activity.
	 */
	private void showCloseDialog()
	{
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.window_close))
						.setMessage(getResources().getString(R.string.window_close_msg))
						.setCancelable(true)
						.setNegativeButton(getResources().getString(R.string.window_close_no), null)
						.setPositiveButton(getResources().getString(R.string.window_close_yes),
						new CloseConfirmListener(this)).show();
	}

	/**
	 * Static, so it reaches the activity through owner instead of an implicit outer reference.
	 */
	static final class CloseConfirmListener implements DialogInterface.OnClickListener
	{
		final GridActi owner;

		CloseConfirmListener(GridActi owner)
		{
			this.owner=owner;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			// Three ints from the preferences file "codertwo", each 0 when absent.
			SharedPreferences coderPrefs = owner.getSharedPreferences("codertwo", 0);
			int adShow=coderPrefs.getInt("codertwo1", 0);
			int adHide=coderPrefs.getInt("codertwo2", 0);
			int adTime=coderPrefs.getInt("codertwo3", 0);
			// show the interstitial unless the stored ad counters rule it out
			if((adHide!=adShow+1)||(adShow-adTime<=1800))
			{
				// Reached unless codertwo2 equals codertwo1 plus one and codertwo1 minus codertwo3
				// also exceeds 1800. With all three at 0, the first test (0 != 1) already holds,
				// so the ad is tried.
				owner.showInterstitialAd();
			}
			// Runs whether or not the ad was shown.
			owner.finish();
		}
	}
}
