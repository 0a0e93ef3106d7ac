/*
 * Final first-start step, where the user enters a nickname and picks either a preset thumb image
 * or a camera photo. Done records the choice through Util, starts a GoTask and finishes the host
 * activity. The selection lives in static fields, so it survives the fragment's view being
 * rebuilt, and onResume redraws the image button from it. A photo returned to onActivityResult is
 * scaled to 100x100, shown, and written as a JPEG into the media store. imageTaken decides which
 * setFirstStartDone overload runs, so the photo's Uri is used whenever a photo was taken after the
 * last thumb pick.
 */
package com.raldelin.zpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raldelin.zpush.connection.GoTask;
import com.raldelin.zpush.thumbs.ThumbItem;

import java.io.OutputStream;

public class FirstStartFragment3 extends Fragment {

    private static int selectedImage = R.drawable.ic_contact_picture;

    /**
     * Index into items of the chosen thumb, passed to Util when no photo was taken; 0 is the first
     * entry.
     */
    private static int selectedImageId = 0;

    /**
     * Large image drawn on the button by onResume when no photo is set.
     */
    private static int selectedImageHQ = R.drawable.ic_contact_hq;

    /**
     * Static handle to the inflated layout that the click handlers and onResume use to find views;
     * each onCreateView replaces it.
     */
    private static LinearLayout linearLayout = null;

    /**
     * Set true by a successful capture and cleared whenever a dialog item is picked.
     */
    private static boolean imageTaken = false;
    
    private static Bitmap bitmap = null;
    
    private static Uri uri = null;
    
    private ImageButton imageButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
        linearLayout = (LinearLayout) inflater.inflate(R.layout.firststart_fragment3, container, false);
        Button doneButton = (Button) linearLayout.findViewById(R.id.first_start_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText nickname = (EditText) linearLayout.findViewById(R.id.nickname);
                // Whitespace-only nicknames are rejected, but the untrimmed text is what gets
                // stored.
                if (nickname.getText().toString().trim().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Please select a valid nickname.").setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).show();
                } else {
                    // A taken photo is recorded by its media store Uri; otherwise the thumb index
                    // is passed.
                    if (imageTaken) {
                        Util.setFirstStartDone(getActivity(), nickname.getText().toString(), uri);
                    } else {
                        Util.setFirstStartDone(getActivity(), nickname.getText().toString(), selectedImageId);
                    }
                    GoTask goTask = new GoTask(FirstStartFragment3.this.getActivity());
                    goTask.execute();
                    FirstStartFragment3.this.getActivity().finish();
                }
            }
        });
        // A position in this array is both the dialog row and the value kept in selectedImageId,
        // so reordering entries changes which index gets stored.
        final ThumbItem[] items = new ThumbItem[] { new ThumbItem("Boring", R.drawable.ic_contact_hq,
                R.drawable.ic_contact_picture), new ThumbItem("Big in Japan", R.drawable.thumb_hq_1, R.drawable.thumb_1),
                new ThumbItem("I am kewl", R.drawable.thumb_hq_2, R.drawable.thumb_2), new ThumbItem("The good die young",
                        R.drawable.thumb_hq_3, R.drawable.thumb_3), new ThumbItem("I would if I could",
                        R.drawable.thumb_hq_4, R.drawable.thumb_4), new ThumbItem("WTF is that!", R.drawable.thumb_hq_5,
                        R.drawable.thumb_5), new ThumbItem("Be sublime!", R.drawable.hq_photo, R.drawable.photo) };
        final ListAdapter adapter = new ArrayAdapter<ThumbItem>(getActivity(), android.R.layout.select_dialog_item,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // Puts the item's small icon to the left of its label.
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                float scale = FirstStartFragment3.this.getResources().getDisplayMetrics().density;
                // Converts 5dp to pixels with rounding. At density 2.0, 5*2+0.5 = 10.5 truncates
                // to 10 px; at 1.5, 8.0 gives 8 px.
                int padding = (int) (5 * scale + 0.5f);
                tv.setCompoundDrawablePadding(padding);
                return v;
            }
        };

        imageButton = (ImageButton) linearLayout.findViewById(R.id.user_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nickname = (EditText) linearLayout.findViewById(R.id.nickname);
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is closed before the dialog opens so it does not cover the
                // list.
                mgr.hideSoftInputFromWindow(nickname.getWindowToken(), 0);
                new AlertDialog.Builder(getActivity()).setTitle("Select thumbprint").setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                imageTaken = false;
                                if (item == 9999999) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    FirstStartFragment3.this.startActivityForResult(intent, 0);
                                } else {
                                    // Updates the button and all three static selections together;
                                    // imageTaken was cleared just above, so Done uses this thumb.
                                    imageButton.setImageResource(items[item].iconHq);
                                    selectedImageId = item;
                                    selectedImage = items[item].icon;
                                    selectedImageHQ = items[item].iconHq;
                                }
                            }
                        }).show();
            }
        });
        return linearLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the capture started from the dialog.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                imageTaken = true;
                // Without an output Uri, the image-capture result carries a small thumbnail Bitmap
                // in the "data" extra.
                bitmap = (Bitmap) data.getExtras().get("data");
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int newWidth = 100;
                int newHeight = 100;
                // calculate the scale
                float scaleWidth = ((float) newWidth) / width;
                // Each axis is scaled on its own, so the aspect ratio is not kept: a 160x120
                // thumbnail gives scales 0.625 and 0.833 and ends at 100x100.
                float scaleHeight = ((float) newHeight) / height;
                // create a matrix for the manipulation
                Matrix matrix = new Matrix();
                // resize the bit map
                matrix.postScale(scaleWidth, scaleHeight);
                // recreate the new Bitmap
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                imageButton.setImageBitmap(bitmap);
                // storing will happen when display name entered, using Util
                // methods
                // we store URI here
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "title");
                values.put(MediaStore.Images.Media.BUCKET_ID, "test");
                values.put(MediaStore.Images.Media.DESCRIPTION, "test Image taken");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Insert creates a media store entry and returns its Uri; the JPEG is then written
                // into that entry at quality 100.
                uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    OutputStream outstream = getActivity().getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                    // Errors while writing are caught and ignored; uri and imageTaken stay set
                    // either way.
                    outstream.close();
                } catch (Exception e) {
                    // long story short: do nothing
                }
                // at this point, someone might select on image, but it gets
                // ignored in favor of photo
            }
        }
    }

    @Override
    public void onResume() {
        // Shows the photo taken, else the last thumb chosen. Both survive view recreation because
        // the fields are static.
        ImageButton imageButton = (ImageButton) linearLayout.findViewById(R.id.user_image);
        if (imageTaken) {
            imageButton.setImageBitmap(bitmap);
        } else {
            imageButton.setImageResource(selectedImageHQ);
        }
        super.onResume();
    }
}
