/*
 * Shows an indeterminate spinner in a title-less dialog built in code, with an optional string
 * resource beside it. The message id is read only in onCreate, when the content is first built, so
 * it must be set before that.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A spinning progress indicator, with an optional message beside it. It has no title bar.
 */
public class ProgressDialog extends AppCompatDialog
{
	private int messageResId = 0;
	
	public ProgressDialog(Context context)
	{
		super(context);
		
		// Requested in the constructor because window features must be set before any content is
		// added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Takes effect only when called before show().
	 */
	public void setMessageResId(int messageResId)
	{
		this.messageResId = messageResId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 24 dp converted to pixels, e.g. 72 px at density 3.
		int padding = Math.round(24 * getContext().getResources().getDisplayMetrics().density);
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		
		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);
		
		// With 0 the dialog shows the spinner alone.
		if (messageResId != 0)
		{
			TextView messageView = new TextView(getContext());
			messageView.setText(messageResId);
			messageView.setPadding(padding, 0, 0, 0);
			layout.addView(messageView);
		}
		
		setContentView(layout);
	}
}
