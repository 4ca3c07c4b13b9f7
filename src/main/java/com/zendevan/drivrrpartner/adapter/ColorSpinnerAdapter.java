/*
 * Spinner adapter that shows a color name beside a swatch of that color, with position 0 reserved
 * as a prompt row. The entry stored at index 0 is never displayed: its row shows the
 * text_plese_selectColor string with a white swatch. Callers should therefore put a placeholder
 * first and the real colors from index 1. From index 1 on, getColorView maps each name to a color
 * through the paired text_color_X and color_X string resources. getView and getDropDownView both
 * use it, so the closed spinner and the popup look alike.
 */
package com.zendevan.drivrrpartner.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendevan.drivrrpartner.prefs.EmptyHolder;
import com.taxiecaudor.driver.R;

import java.util.List;

public class ColorSpinnerAdapter extends ArrayAdapter<String>
{
     private Activity activity;
     private  List<String> colors;

    LayoutInflater inflater;
    EmptyHolder selector = null;

    /**
     * colors is a raw List expected to hold Strings, shared by ArrayAdapter and this class.
     */
    public ColorSpinnerAdapter(Activity activitySpinner, int textViewResourceId, List colors)
    {
        super(activitySpinner, textViewResourceId, colors);
        activity = activitySpinner;
        this.colors = colors;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A fresh row is inflated for every call, and convertView is not reused.
     */
    public View getColorView( int position, View convertView, ViewGroup parent )
    {
        // Inflating the layout for the custom Spinner
        View layout = inflater.inflate( R.layout.spinner_rows, parent, false );

        // Declaring and Typecasting the textview in the inflated layout
        TextView tv = ( TextView ) layout.findViewById( R.id.colorname );

        ImageView colorImage = (ImageView) layout.findViewById(R.id.colorimage);
        String colorname="";
        // Example: for the list [placeholder, Red, Blue], position 0 shows the prompt whatever its
        // entry holds, and position 1 shows the text_color_Red label with the color_Red swatch.
        if (position == 0) {
            tv.setText(activity.getResources().getString(R.string.text_plese_selectColor));
            // Hard-coded white, so the prompt row skips the resource lookup.
            colorname = "#ffffff";
        } else {

            tv.setText(colors.get(position).toString());

            if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Red))) {
                colorname = activity.getResources().getString(R.string.color_Red);
            } else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Blue))) {
                colorname = activity.getResources().getString(R.string.color_Blue);
            } else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Green))) {
                colorname = activity.getResources().getString(R.string.color_Green);
            } else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_White))) {
                colorname = activity.getResources().getString(R.string.color_White);

            }else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Black))) {
                colorname = activity.getResources().getString(R.string.color_Black);

            }else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Grey))) {
                colorname = activity.getResources().getString(R.string.color_Grey);

            }else if (colors.get(position).toString().equals(activity.getResources().getString(R.string.text_color_Orange))) {
                colorname = activity.getResources().getString(R.string.color_Orange);

            } else {
                // Unmatched name: the text stays set, and the swatch is left as the layout defines
                // it, avoiding parseColor on an empty string.
                return layout;
            }
        }
        // parseColor throws IllegalArgumentException if a color_ resource is malformed.
        colorImage.setBackgroundColor(Color.parseColor(colorname));

        // Returning the layout
        return layout;
    }

    // It gets a View that displays in the drop down popup the data at the specified position
    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        return getColorView( position, convertView, parent );
    }

    // It gets a View that displays the data at the specified position
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        return getColorView( position, convertView, parent );
    }
}
