/*
 * Renders OneComment items as chat-style rows, choosing a layout from each item's type. Items are
 * kept in the local comments list as well as in ArrayAdapter's storage. getCount, getItem and
 * getView all read the local list, so items must be added through add or addComment to keep the
 * two in step. Each row is inflated anew, and long message text is capped at three quarters of the
 * width given to the constructor.
 */
package kr.eltaria.coder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisscussArrayAdapter extends ArrayAdapter
{

	//Class Object
	private TextView messageView;
	private TextView timeView;
	private LinearLayout wrapper;
	private LinearLayout systemWrapper;

	//Variable
	private List<OneComment> comments = new ArrayList<OneComment>();
	public Context context;
	public LayoutInflater inflater;
	public Paint paint;
	public int maxWidth;
	public int textWidth;

	@Override
	public void add(Object object)
	{
		addComment((OneComment) object);
	}

	@Override
	public Object getItem(int position)
	{
		return getComment(position);
	}

	public DisscussArrayAdapter(Context context, int textViewResourceId, int maxwidth)
	{
		super(context, R.layout.listitem_discuss_left);
		this.context = context;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		maxWidth = maxwidth;
		// For example, a maxwidth of 800 becomes 600. Integer division truncates, so 801 also
		// gives 600.
		maxWidth = maxWidth * 3 / 4;
	}

	public void addComment(OneComment object)
	{
		{
			comments.add(object);
			super.add(object);
		}
	}

	public int getCount()
	{
		return this.comments.size();
	}

	public OneComment getComment(int index)
	{
		return this.comments.get(index);
	}

	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		OneComment coment = getComment(position);
		// number is treated as seconds and scaled to milliseconds; for example, 90 becomes 90000
		// ms.
		long receivedTime = coment.number * 1000L;
		Date date = new Date(receivedTime);
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd. HH:mm");
		String sendTime = sdf2.format(date);

		// convertView is ignored and replaced by a fresh inflation each time. Types 0 and 3 share
		// the system layout, 1 and 2 use the left and right discussion layouts, 5 the left phone
		// layout, and every other type the right phone layout.
		if(coment.type == 0 || coment.type == 3)
		{
			convertView = inflater.inflate(R.layout.listitem_system, parent, false);
		}
		else if (coment.type == 1)
		{
			convertView = inflater.inflate(R.layout.listitem_discuss_left, parent, false);
			wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
		}
		else if(coment.type == 2)
		{
			convertView = inflater.inflate(R.layout.listitem_discuss_right, parent, false);
			wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
		}
		else if(coment.type == 5)
		{
			convertView = inflater.inflate(R.layout.listitem_phone_left, parent, false);
			wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
		}
		else 
		{	
			convertView = inflater.inflate(R.layout.listitem_phone_right, parent, false);
			wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
		}

		// Only types 0, 1, 2, 3, 5 and 6 get content; any other type returns its inflated row
		// without text or time.
		if(coment.type == 0)
		{
			systemWrapper = (LinearLayout) convertView.findViewById(R.id.systemwraper);
			messageView = (TextView) convertView.findViewById(R.id.systemstatus);
			messageView.setText(coment.content);
			systemWrapper.setGravity(Gravity.LEFT);
		}
		else  if(coment.type == 3)
		{
			systemWrapper = (LinearLayout) convertView.findViewById(R.id.systemwraper);
			messageView = (TextView) convertView.findViewById(R.id.systemstatus);
			messageView.setText(coment.content);
			systemWrapper.setGravity(Gravity.RIGHT);
		}
		else if(coment.type == 1)
		{
			messageView = (TextView) convertView.findViewById(R.id.comment);
			timeView = (TextView) convertView.findViewById(R.id.time);
			messageView.setText(coment.content);
			timeView.setText(sendTime);

			paint = messageView.getPaint();
			// The text is measured with the view's own paint. If it is wider than maxWidth, the
			// view is fixed at maxWidth with wrapping height, so the text breaks onto more lines.
			textWidth = (int) paint.measureText(coment.content);
			if(textWidth > maxWidth)
				messageView.setLayoutParams( new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT) );
		}
		else if(coment.type == 2)
		{
			messageView = (TextView) convertView.findViewById(R.id.comment);
			timeView = (TextView) convertView.findViewById(R.id.time);
			messageView.setText(coment.content);
			timeView.setText(sendTime);
			paint = messageView.getPaint();
			textWidth = (int) paint.measureText(coment.content);
			if(textWidth > maxWidth)
				messageView.setLayoutParams( new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT) );
			wrapper.setGravity(Gravity.RIGHT);
		}
		else if(coment.type == 5)
		{
			timeView = (TextView) convertView.findViewById(R.id.time);
			timeView.setText(sendTime);
			wrapper.setGravity(Gravity.RIGHT);
		}
		else if(coment.type == 6)
		{
			timeView = (TextView) convertView.findViewById(R.id.time);
			timeView.setText(sendTime);
			wrapper.setGravity(Gravity.RIGHT);
		}

		return convertView;
	}

	private static Bitmap decodeImage(byte[] data)
	{
		// BitmapFactory returns null when the bytes cannot be decoded as an image.
		Bitmap bitmapscale = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmapscale;
	}

}
