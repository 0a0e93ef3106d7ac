/*
 * Holds a text label with a normal and a high-quality icon id; toString returns the label.
 */
package com.raldelin.zpush.thumbs;

public class ThumbItem {
    public final int icon;
    public final int iconHq;
    public final String text;  
      
    public ThumbItem(String text, Integer iconHq, Integer icon) 
    {  
        this.text = text;  
        // Integer arguments are unboxed here, so a null icon throws NullPointerException.
        this.iconHq = iconHq;
        this.icon = icon;
    }
    
    public String toString() {
    	return text;
    }
}
