/*
 * Keeps the layout square by measuring its height with the width spec, except when
 * AppConfig.isParrotDevice() reports true and the parent is a ViewGroup.
 */
package vue.activite.tile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import app.config.AppConfig;

public class SquareRelativeLayout extends RelativeLayout
{
	public SquareRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		ViewParent parent = getParent();

		// By default the height follows the width, keeping the view square.
		int height = widthMeasureSpec;

		// In that case the height is exactly half the parent's current height minus 1.5 times 4dp:
		// a 400px parent at density 2 gives 200 - 12 = 188px.
		if (parent instanceof ViewGroup && AppConfig.isParrotDevice())
		{
			height = View.MeasureSpec.makeMeasureSpec(
					(int) (((ViewGroup) parent).getHeight() / 2d - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) * 1.5f),
					View.MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, height);

	}
}
