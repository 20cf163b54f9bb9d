/*
 * A LinearLayout of dot images that marks the current page. initialize builds the dots, addDot and
 * removeDot change how many there are, and setCurrentDot swaps the on and off drawables. numOfDots
 * and currentDot must stay in step with the child views, because dots are found by child index.
 */
package com.bradatix.showup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class NavigationDots extends LinearLayout {

    private Context context;
    private NavigationDots mNavigationDots;
    public NavigationDots(Context context) {
        super(context);
    }
    
    public NavigationDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    private int currentDot = 0;
    private int numOfDots = 0;
    
    /**
     * Clears existing children before adding numberOfDots dots. Each dot's view id is its index,
     * only startDot gets the on image, and dotSize is in dp.
     */
    public void initialize(Context context, int numberOfDots, int startDot, int dotSize) {
        mNavigationDots = this;
        this.context = context;
        numOfDots = numberOfDots;
        currentDot = startDot;
        
        removeAllViews();
        for (int i=0; i<numberOfDots; i++){
            ImageView dot = new ImageView(context);
            dot.setAdjustViewBounds(true);
            // Minimum and maximum are set to the same value so each dot is exactly dotSize dp,
            // with 14 dp of right padding.
            dot.setMinimumWidth(pxFromDp(dotSize));
            dot.setMinimumHeight(pxFromDp(dotSize));
            dot.setMaxWidth(pxFromDp(dotSize));
            dot.setMaxHeight(pxFromDp(dotSize));
            dot.setPadding(0,0,pxFromDp(14),0);
           
           
            dot.setId(i);
            if (i == startDot) {
                dot.setImageResource(R.drawable.tut_dot_on);
            } else dot.setImageResource(R.drawable.tut_dot_off);
            addView(dot);
        }
    }
    
    /**
     * Multiplies by screen density and truncates; for example, 30 dp at density 1.5 gives 45 px.
     */
    private int pxFromDp(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }
    
    /**
     * Uses the context stored by initialize, so initialize must run first. New dots are fixed at
     * 30 dp with 10 dp of padding and start in the off state.
     */
    public void addDot() {
        ImageView dot = new ImageView(context);
        dot.setAdjustViewBounds(true);
        dot.setMinimumWidth(pxFromDp(30));
        dot.setMaxWidth(pxFromDp(30));
        dot.setMinimumHeight(pxFromDp(30));
        dot.setMaxHeight(pxFromDp(30));
        dot.setPadding(0, 0, pxFromDp(10), 0);
        dot.setId(numOfDots);
        dot.setImageResource(R.drawable.tut_dot_off);
        addView(dot);
        
        numOfDots++;
    }
    
    /**
     * Requires at least one dot. It always removes the last one; if that was the current dot, the
     * new last dot becomes current.
     */
    public void removeDot() {
        removeViewAt(numOfDots-1);
        numOfDots--;
        // The numOfDots > 0 check avoids reading a child after the only dot has been removed.
        if (currentDot == numOfDots && numOfDots > 0) {
            currentDot = numOfDots-1;
            ((ImageView)this.getChildAt(currentDot)).setImageResource(R.drawable.tut_dot_on);
        }
    }
    
    public int getNumOfDots () {
        return numOfDots;
    }
    
    public void setCurrentDot(int dot){
        if (dot != currentDot){
            // An index past the end is clamped to the last dot; for example, 7 with 5 dots selects
            // 4.
            if (dot >= this.numOfDots) {dot = numOfDots-1;}
            ((ImageView)this.getChildAt(currentDot)).setImageResource(R.drawable.tut_dot_off);
            ((ImageView)this.getChildAt(dot)).setImageResource(R.drawable.tut_dot_on);
            currentDot = dot;
        }
    }
    
    public int getCurrentDot(){
        return currentDot;
    }
}
