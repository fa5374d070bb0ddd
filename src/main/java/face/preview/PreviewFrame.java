package face.preview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Class for frame containing the preview
 * 
 */
public class PreviewFrame extends FrameLayout
{
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PreviewFrame(Context context)
	{
		// Construct base
		super(context);
	}
}
