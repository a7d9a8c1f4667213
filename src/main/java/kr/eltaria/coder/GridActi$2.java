package kr.eltaria.coder;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Positive-button handler for the close dialog.
 */
final class GridActi$2 implements DialogInterface.OnClickListener
{
	final GridActi owner;

	GridActi$2(GridActi bsActi)
	{
		owner=bsActi;
	}

	@Override
	public final void onClick(DialogInterface dlg, int sumthin)
	{
		SharedPreferences coderPrefs = owner.getSharedPreferences("codertwo", 0);
		int adShow=coderPrefs.getInt("codertwo1", 0);
		int adHide=coderPrefs.getInt("codertwo2", 0);
		int adTime=coderPrefs.getInt("codertwo3", 0);
		// show the interstitial unless the stored ad counters rule it out
		if((adHide!=adShow+1)||(adShow-adTime<=1800))
		{
			owner.showInterstitialAd();
		}
		owner.finish();
	}
}
