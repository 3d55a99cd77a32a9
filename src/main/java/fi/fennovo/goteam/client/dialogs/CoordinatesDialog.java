/*
 * Lets the user type a latitude and longitude, prefilled from optional initial values, and passes
 * the parsed coordinate to the location manager's moveTo when accepted. The setters chain and must
 * run before the view is created. The dialog has no title and can only be closed with its two
 * buttons.
 */
package fi.fennovo.goteam.client.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

import java.text.NumberFormat;
import java.util.Locale;

public class CoordinatesDialog extends BaseDialog {
    private ILocationManager mResultHandler = null;
    private EditText mLatitude;
    private EditText mLongitude;

    /**
     * Boxed so that null means no initial value and the field is left empty.
     */
    private Double mInitLat = null;
    private Double mInitLon = null;

    public CoordinatesDialog setResultHandler(ILocationManager result) {
        this.mResultHandler = result;
        return this;
    }

    public CoordinatesDialog setInitial(double lat, double lon) {
        this.mInitLat = lat;
        this.mInitLon = lon;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dialog =inflater.inflate(R.layout.view_dialog_coordinates, container, false);
        assert(dialog != null);

        // Locale.US so the text can be read back with Double.parseDouble
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        // For example, 60.1234567 is shown as 60.12346.
        nf.setMaximumFractionDigits(5); // roughly about a meter's accuracy

        mLatitude = (EditText) dialog.findViewById(R.id.view_coordinate_latitude);
        if (mInitLat != null)
            mLatitude.setText(nf.format(mInitLat));
        mLongitude = (EditText) dialog.findViewById(R.id.view_coordinate_longitude);
        if (mInitLon != null)
            mLongitude.setText(nf.format(mInitLon));

        dialog.findViewById(R.id.dialog_message_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double lat;
                double lon;
                // If either field is not a valid number, the click is ignored and the dialog stays
                // open with the text as typed.
                try {
                    lat = Double.parseDouble(mLatitude.getText().toString());
                    lon = Double.parseDouble(mLongitude.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Requires a result handler set through setResultHandler before accept is pressed.
                mResultHandler.moveTo(new GeoCoordinate(lat, lon));
                dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_message_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back button and touches outside do not close it, so accept and dismiss are the only
        // exits.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
