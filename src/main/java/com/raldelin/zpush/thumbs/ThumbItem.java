package com.raldelin.zpush.thumbs;

public class ThumbItem {
    public final int icon;
    public final int iconHq;
    public final String text;  
      
    public ThumbItem(String text, Integer icon, Integer iconToSave) 
    {  
        this.text = text;  
        // The icon argument goes to iconHq, and iconToSave goes to icon.
        this.iconHq = icon;
        this.icon = iconToSave;
    }
    
    public String toString() {
    	return text;
    }
}
