/*
 * Shows a horizontal row made of a left arrow, a set of inflated circles and a right arrow, and
 * follows a PaginationLayout through its delegate callbacks. didFinishLayout rebuilds the children
 * when the pager's page count differs from totalPages. onScrollChanged moves the active page, and
 * updateColorStates then shows or hides the arrows and dims every circle except the active one.
 * The active page is carried across instance-state save and restore in SavedState.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

public class PageIndicator extends ViewGroup implements PaginationLayout.PaginationLayoutDelegate {

	private static final String TAG = PageIndicator.class.getSimpleName();
	
	/**
	 * Created lazily by getCircles and refilled on every rebuild.
	 */
	private Vector<View> circles;
	private LayoutInflater inflater;
	/**
	 * Inflated once and re-added on every rebuild.
	 */
	private Arrow leftArrow;
	private Arrow rightArrow;
	
	/**
	 * Includes one extra page when _twitterEnabled is set.
	 */
	private int totalPages = 0;

	private boolean _twitterEnabled;
	
	/**
	 * When false, updateColorStates hides the whole indicator.
	 */
	private boolean enabled = true;
	
	public PageIndicator(Context context, AttributeSet attrs) {	
		super(context, attrs);
		initPageIndicator(context);
	}
	
	  /**
     * Constructor used by the xml inflater; defStyle is not used.
     */
   public PageIndicator(Context context, AttributeSet attrs,
           int defStyle) {	
       super(context, attrs);
       initPageIndicator(context);
   }
	
	
	public PageIndicator(Context context, View masterView) {
		super(context);
		
	    initPageIndicator(context);
	}
	
	/**
	 * 
	 * init view.
	 * 
	 * @param context
	 */
	protected void initPageIndicator(Context context) {
		inflater = LayoutInflater.from(context);
		
		leftArrow = (Arrow) inflater.inflate(R.layout.arrow_left, null);
		rightArrow = (Arrow) inflater.inflate(R.layout.arrow_right, null);
		
		// At construction totalPages is 0, so this adds one circle between the arrows and then
		// hides the view.
		initChildren();
	}
	
	
	Vector<View> getCircles()
	{
		if (circles == null)
		{
			circles = new Vector<View>();
		}
		
		return circles;
	}

	public void setTotalPages(int pages) {
		totalPages = _twitterEnabled ? pages + 1 : pages;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int totalWidth = 0;
		int totalHeight = 0;
		int count = getChildCount();
		
		int size = 0;
		float margin = 0;
		
		if (getResources() != null) {
    		// Turned into an EXACTLY spec so every child is forced to the same size on both axes.
    		size = (int) getResources().getDimension(R.dimen.page_indicator_width);
			size = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			margin = getResources().getDimension(R.dimen.padding_standard);
		}
		
		for (int i = 0; i < count; i++)
		{
			View view = getChildAt(i);
			if (view != null)
			{
				view.measure(size, size);
			
				// Each child adds its width plus a margin, truncated to int. Three 40 px children
				// with an 8 px margin give 144, and trimming the final margin gives 136.
				totalWidth += view.getMeasuredWidth() + margin;
				totalHeight = Math.max(totalHeight, view.getMeasuredHeight());
			}
		}
		
		/*
		 * Remove the trailing padding after the last child
		 */
		if (totalWidth > 0)
		{
			totalWidth -= margin;
		}
		
		setMeasuredDimension(totalWidth, totalHeight);

	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
			
		int x = 0;
		int count = getChildCount();
				
		float margin = 0;
		
		if (getResources() != null) {
			margin = getResources().getDimension(R.dimen.padding_standard);
		}
		
		for(int i = 0; i < count; i++)
		{
			View view = getChildAt(i);
			
			if (view != null && view.getVisibility() != View.GONE)
			{
				// Centres the child vertically within the indicator's measured height.
				int yOffset = (int) getOffsetY(view);
				// Each child was measured with one exact spec for both axes, so its measured
				// height is used as its width here.
				view.layout(x, yOffset, x + view.getMeasuredHeight(), yOffset + view.getMeasuredWidth());
				
	    
				x += view.getMeasuredWidth() + margin;
			}
			
		}
	
	}
	
	public void onPageChanged(int page) {
		// Recolours only when the page actually changes.
		if(page != activePage) {
			activePage = page;
			updateColorStates(activePage);
		}
	}
	
	@Override
	public void onScrollChanged(PaginationLayout pager) {
		onPageChanged(pager.getActivePage());
	}

	
	@Override
	public void didFinishLayout(PaginationLayout pager) {
		// totalPages may include the extra page, so it is compared against the pager's raw count.
		if(totalPages != pager.getTotalPages()) {
			setTotalPages(pager.getTotalPages());
			activePage = pager.getActivePage();
			initChildren();
			// we have to post measuring back on the ui thread
			 post(new Runnable() {
				  public void run() {
				    requestLayout();
				  }
			 });
		}
	}
		
	 /**
	  * Children are always re-added in the order left arrow, circles, right arrow; the loop adds
	  * totalPages + 1 circles.
	  */
	 protected synchronized void initChildren() {

		removeAllViews();
		getCircles().clear();
        
	    addView(leftArrow);
	    
        for(int i = 0; i <= totalPages; i++) {	
            View circleLayout = inflater.inflate(R.layout.view_circle, null);
        	
        	circles.add(circleLayout);
        	addView(circleLayout);   	
        }
        	
        addView(rightArrow);
        
        // With _twitterEnabled, page 1 is shown as active regardless of the stored page.
        int activePageToShow = activePage;
	   	if ( _twitterEnabled) {
	   		activePageToShow = 1;
	   	}
	   	
        updateColorStates(activePageToShow);
	}
    
        
    /**
     * Read by initChildren and written to the saved instance state.
     */
    int activePage = 0;
    
	 /**
	  * The parameter shadows the field. With totalPages 2 there are three circles: on page 0 the
	  * left arrow is hidden, and on page 2 the right arrow is hidden.
	  */
	 public void updateColorStates(int activePage){
		 
		 if (enabled && totalPages > 0) {
			 setVisibility(VISIBLE);
		
			 if (activePage == 0) {
				 leftArrow.setVisibility(INVISIBLE);
			 } else {
				 leftArrow.setVisibility(VISIBLE);
			 }
								
			 if (activePage < totalPages) {
				 rightArrow.setVisibility(VISIBLE);
			 } else {
				 rightArrow.setVisibility(INVISIBLE);
			 }
				
			 Circle circleView;
			 for (int i = 0; i < circles.size(); i++) {
				// Each inflated circle layout must contain a Circle with the id circle_indicator.
				circleView = (Circle) circles.get(i).findViewById(R.id.circle_indicator);
							
				if (i == activePage) {
					circleView.setAlpha(1.0f);
				} else {				
					circleView.setAlpha(0.5f);					
				}
						
			 }	
		 } else {
			setVisibility(GONE);
		 }
		 
	}
	

	float getOffsetY(View item){
		// A 48 px indicator and a 32 px child give an offset of 8.
		float view_height = getMeasuredHeight();
		float item_height = item.getMeasuredHeight();
		float y = (view_height - item_height)/2.0f;
		return y;
	}
	
	
	/**
	 *  Save and restore the active page
	 */
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		/*
		 * The framework handles the saving of
		 * the internal views, but doesn't take care of our
		 * own state, so the active page is stored in a SavedState
		 */
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.activePage = activePage;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The circles are not recoloured here; the restored page takes effect at the next rebuild
		// or colour update.
		this.activePage = ss.activePage;
	}

	/**
	 * SavedState implementation that keeps the active page
	 *
	 */
	public static class SavedState extends BaseSavedState
	{
		
		int activePage = 0;
	
		/**
		 * Constructor called from {@link #CREATOR}
		 * @param parcel The parcel to read the state from
		 */
		private SavedState(Parcel parcel )
		{
			super( parcel );
			// Must read the fields in the same order that writeToParcel writes them.
			activePage = parcel.readInt();
		
		}

		/**
		 * Constructor called from {@link PageIndicator#onSaveInstanceState()}
		 */
		public SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(activePage);
		}

		/**
		 * Required by Parcelable to rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel( Parcel in )
			{
				return new SavedState(in);
			}

			public SavedState[] newArray( int size )
			{
				return new SavedState[size];
			}
		};
		
		@Override
		public String toString()
		{
			String objectInformation = super.toString();
			return objectInformation + "activePage = " + activePage;
		}
	}


}
